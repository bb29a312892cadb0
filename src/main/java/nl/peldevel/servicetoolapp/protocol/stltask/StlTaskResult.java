/*
 * Failure callbacks shared by task results, one per non-success result code.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

public interface StlTaskResult
{
    void responseResultError();
    void responseCommunicationError(String message);
    void responseAborted();
}
