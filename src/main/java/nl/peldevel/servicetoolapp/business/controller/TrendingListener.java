package nl.peldevel.servicetoolapp.business.controller;

import java.util.Set;

/**
 * Receives the ids of the sample values that were read.
 */
public interface TrendingListener {
    void newTrendingData(Set<String> changedVariables);
}
