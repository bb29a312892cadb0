package nl.peldevel.servicetoolapp.business.controller;

import java.util.Set;

/**
 * Receives the ids of the parameters that were read.
 */
public interface ParametersListener {
    void newParameters(Set<String> updatedParameters);
}
