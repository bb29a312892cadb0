package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when the commands of a new view model are known (CommandManager).
 */
public interface CommandListener {
    void newCommand();
}
