package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new counter data has been read.
 */
public interface CounterListener {
    void newCounterData();
}
