package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new DF/DU data has been read.
 */
public interface DfDuListener {
    void newDfDuData();
}
