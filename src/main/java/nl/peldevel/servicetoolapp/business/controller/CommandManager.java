/*
 * Scans a received configuration for a command parameter named SystemDateTime and keeps a
 * SystemDateTime object built from it for getSystemDateTime. Afterwards it tells the controller
 * that new commands are available.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.data.SystemDateTime;

/**
 * The Class CommandManager.
 */
public class CommandManager {

    private Map<String, Object> m_configuration;
    private SystemDateTime m_systemDateTime;
    private final Controller m_controller;


    /**
     * Instantiates a new command manager.
     *
     * @param controller the controller
     */
    public CommandManager(Controller controller) {

        m_controller = controller;
    }


    /**
     * Called when a new configuration is received.
     *
     * @param configuration the new configuration to use
     */
    @SuppressWarnings("unchecked")
    public void newConfiguration(Map<String, Object> configuration) {
        // Cleared first, so a configuration that is null or has no matching parameter leaves
        // getSystemDateTime returning null.
        m_systemDateTime = null;
        m_configuration = configuration;
        if (m_configuration != null) {
            String FUNCTIONS = "Commands";

            // Commands must map each command name to a map of parameters, and each parameter to a
            // map of fields; the casts throw ClassCastException if these are not HashMaps.
            if (m_configuration.containsKey(FUNCTIONS)) {
                HashMap<String, Object> functions = (HashMap<String, Object>) m_configuration.get(FUNCTIONS);
                for (String function : functions.keySet()) {
                    HashMap<String, Object> functionParameters = (HashMap<String, Object>) functions.get(function);
                    if (functionParameters != null) {
                        for (String param : functionParameters.keySet()) {
                            HashMap<String, Object> fields = (HashMap<String, Object>) functionParameters.get(param);

                            // check for SystemDateTime
                            if (fields.containsKey("NameTxt")) {
                                // If several parameters match, each match replaces the previous
                                // object, so the last one visited in HashMap order wins.
                                if (fields.get("NameTxt").equals("SystemDateTime")) {
                                    m_systemDateTime = new SystemDateTime();
                                    m_systemDateTime.newConfiguration(param, (HashMap<String, Object>) functionParameters.get(param));

                                }
                            }

                        }
                    }

                }
            }
        }

        // The controller is notified even when the configuration is null.
        m_controller.newCommand();

    }

    /**
     * Returns the SystemDateTime object from the configuration.
     *
     * @return m_systemDateTime
     */
    public SystemDateTime getSystemDateTime() {
        return m_systemDateTime;
    }

}
