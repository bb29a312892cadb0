package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new locking (failure history) data has been read.
 */
public interface LockingListener {
    void newLockingsData();
}
