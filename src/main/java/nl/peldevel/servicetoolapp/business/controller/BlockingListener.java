package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new blocking (error history) data has been read.
 */
public interface BlockingListener {
    void newBlockingData();
}
