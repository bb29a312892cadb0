/*
 * Contract for carrying out a single StlTask action request when handed one.
 */
package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;

public interface ActionRequestExecutor {
    void executeActionRequest(StlTask action);
}
