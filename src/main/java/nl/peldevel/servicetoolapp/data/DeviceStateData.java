package nl.peldevel.servicetoolapp.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

/**
 * The device state container.
 */
public class DeviceStateData extends Data {
	
    public static final String STATE = "STATUS";
    public static final String SUB_STATE = "SUBSTATUS";
    public static final String LOCKING = "LOCKING";
    public static final String BLOCKING = "BLOCKING";
    public static final String BDR_ERROR = "GENERIC_ERROR";
    public static final String BDR_ERROR_GROUP = "GENERIC_ERROR_GROUP";
    public static final String BDR_CUSTOM_ERROR_TYPE = "CUSTOM_ERROR_TYPE";
    public static final String BDR_CUSTOM_ERROR = "CUSTOM_ERROR";
    /**
     * Maps the raw custom error type to the letter used as the error prefix. Codes not listed give
     * null, which means no error.
     */
    private static final Map<String, String> ERROR_CODE_MAP;
    static
    {
        Map<String,String> aMap = new HashMap<>();
        aMap.put("0", "E");
        aMap.put("3", "H");
        aMap.put("6", "A");
        ERROR_CODE_MAP = Collections.unmodifiableMap(aMap);
    }

    /**
     * The device state error state.
     */
    public enum DeviceState {
        BOILERSTATE_NONE,
        BOILERSTATE_BLOCK,
        BOILERSTATE_LOCK,
        BOILERSTATE_WARNING
    }

    /**
     * The device error state container.
     */
    public class DeviceStateContainer {
        private LocalizedString m_deviceState;
        private String m_deviceError;

        /**
         * Default constructor.
         */
        public DeviceStateContainer () {
        }

        /**
         * Gets the device state.
         *
         * @return the state of the device.
         */
        public LocalizedString getDeviceState () {
            return m_deviceState;
        }

        /**
         * Gets the device error.
         *
         * @return the error of the device.
         */
        public String getDeviceError () {
            return m_deviceError;
        }
    }
	
	/**
	 * Trending data holding the state and error items.
	 */
	private TrendingData m_trendingData;

    /**
     * The id of the device.
     */
    private String m_deviceId;

    /**
     * State of the device, e.g. locked/blocked/warning.
     */
    private DeviceState m_deviceErrorState;

    /**
     * DeviceStateContainer has the proper combined error state: main error state and if available substate.
     */
    private DeviceStateContainer m_deviceState;

    /**
     * Sub state of the device.
     */
    private LocalizedString m_deviceSubState;

	/**
	 * The error description key.
	 */
	private String m_errorDescription;

    /**
     * Default constructor.
     */
    public DeviceStateData () {
		m_trendingData = new TrendingData();

		m_deviceState = new DeviceStateContainer();
	}

    /**
     * Copy constructor.
     *
     * @param a_deviceStateData the device state data to copy.
     */
    public DeviceStateData (DeviceStateData a_deviceStateData) {
        m_deviceId = a_deviceStateData.m_deviceId;
        m_deviceErrorState = a_deviceStateData.m_deviceErrorState;
        // The state container is copied so each instance keeps its own state and error text.
        m_deviceState = new DeviceStateContainer();
        m_deviceState.m_deviceState = a_deviceStateData.m_deviceState.m_deviceState;
        m_deviceState.m_deviceError = a_deviceStateData.m_deviceState.m_deviceError;
        m_deviceSubState = a_deviceStateData.m_deviceSubState;
        // Trending data is copied so each instance processes its own items.
        m_trendingData = new TrendingData(a_deviceStateData.m_trendingData);
        m_errorDescription = a_deviceStateData.m_errorDescription;
    }

    /**
     * Sets the new configuration.
     *
     * @param a_configuration the new configuration to use.
     */
    public void newConfiguration(Map<String, Object> a_configuration) {
		m_trendingData.newConfiguration(a_configuration);
	}

    /**
     * Checks whether this container is empty.
     *
     * @return <code>true</code> if the container is empty, <code>false</code> otherwise.
     */
	@Override
    public boolean isEmpty () {
		return m_trendingData.isEmpty();
	}
	
	@Override
	public void processBoilerData(BoilerData a_data) {
        m_deviceId = a_data.getDeviceId();
        // Trending data must be updated first because every error helper below reads its labels
        // from it.
        m_trendingData.processBoilerData(a_data);

        boolean t_foundBDRError = false;

		if(MainApplication.getMainApplication().getAppModeController().isBDRPlatform()) {
            // Only the selected device gets full state and error text. Other devices update only
            // the severity and return before state or substate change.
            if (MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getDeviceId().equals(a_data.getDeviceId())) {
                t_foundBDRError = processBDRErrorData();
            }else{
                processBDRBackgroundErrorData(a_data.getData());
                return;
            }
		} else {
            t_foundBDRError = processLegacyErrorData();
		}

        // No error found: the severity goes back to NONE even if processBDRErrorData already set
        // it, and the error text is cleared.
        if (!t_foundBDRError) {
            m_deviceErrorState = DeviceState.BOILERSTATE_NONE;
            if(m_trendingData.getTrendingItemWithLabel(STATE) != null)
                m_deviceState.m_deviceState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(STATE).get(Data.VALUE);
            // Device sub state, retrieve it if it is present
            if(m_trendingData.getTrendingItemWithLabel(SUB_STATE) != null)
                m_deviceSubState= (LocalizedString) m_trendingData.getTrendingItemWithLabel(SUB_STATE).get(Data.VALUE);
			m_deviceState.m_deviceError = null;
        }
	}

    private boolean processBDRErrorData() {
        Map<String, Object> t_bdrErrorData = m_trendingData.getTrendingItemWithLabel(BDR_ERROR);
        Map<String, Object> t_bdrErrorGroupData = m_trendingData.getTrendingItemWithLabel(BDR_ERROR_GROUP);

        Map<String, Object> t_bdrErrorTypeData = m_trendingData.getTrendingItemWithLabel(BDR_CUSTOM_ERROR_TYPE);

        // All three error items must be present; otherwise the method reports no error and the
        // caller resets the state.
        if(t_bdrErrorTypeData == null || t_bdrErrorData == null || t_bdrErrorGroupData == null) {
            return false;
        }

        Map<String, Object> t_statusData = m_trendingData.getTrendingItemWithLabel(STATE);
        Map<String, Object> t_subStatusData = m_trendingData.getTrendingItemWithLabel(SUB_STATE);

        if(t_statusData != null)
            m_deviceState.m_deviceState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(STATE).get(Data.VALUE);

        // Device sub state, retrieve it if it is present
        if(t_subStatusData != null)
            m_deviceSubState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(SUB_STATE).get(Data.VALUE);

        String t_errorType = ERROR_CODE_MAP.get(t_bdrErrorTypeData.get("original.value"));
        // The severity is set before the null check, so an unknown type passes through as NONE.
        processSeverityToBoilerState(t_errorType);

        // An unknown error type is not reported as an error.
        if(t_errorType == null) return false;

        // Returns true once the type is known, even if these numbers do not parse. In that case
        // the description and error text keep their earlier values.
        Integer major = tryParse((String) t_bdrErrorData.get(Data.ORIGINAL_VALUE));
        Integer minor = tryParse((String) t_bdrErrorGroupData.get(Data.ORIGINAL_VALUE));

        if(major != null && minor != null) {

            // The group goes in the high byte and the error in the low byte. Error 4 in group 2
            // gives 516, so the key is "error.code_516" and the text is "E02.04", group first.
            int errorNumber = (minor << 8) | (major);

            m_errorDescription = String.format("error.code_%d",errorNumber);
            m_deviceState.m_deviceError = String.format("%s%02d.%02d", t_errorType, minor,major);
        }

        return true;
    }

    private void processBDRBackgroundErrorData(Map<String, Object> t_errorData) {
        // Only a payload with exactly one entry is read; its value is taken as the error type
        // code.
        if(t_errorData.size() == 1){
            String t_errorType = ERROR_CODE_MAP.get(t_errorData.values().toArray()[0].toString());
            processSeverityToBoilerState(t_errorType);
        }
    }

    private void processSeverityToBoilerState(String t_errorType) {
        if(t_errorType == null || t_errorType.isEmpty()) {
            m_deviceErrorState = DeviceState.BOILERSTATE_NONE;
            return;
        }

        // E locks, H blocks and A warns. Any other letter leaves the current state unchanged.
        if(t_errorType.equals("E"))m_deviceErrorState = DeviceState.BOILERSTATE_LOCK;
        else if(t_errorType.equals("H"))m_deviceErrorState = DeviceState.BOILERSTATE_BLOCK;
        else if(t_errorType.equals("A"))m_deviceErrorState = DeviceState.BOILERSTATE_WARNING;

    }

    private boolean processLegacyErrorData() {
        //Retrieve the locking and blocking items
        Map<String,Object> t_lockData = m_trendingData.getTrendingItemWithLabel(LOCKING);

        Object t_lock = null;
        if(t_lockData != null){
            // The raw ORIGINAL_VALUE is preferred; VALUE is the fallback for items without one.
            if(m_trendingData.getTrendingItemWithLabel(LOCKING).get("original.value") != null)
                t_lock = m_trendingData.getTrendingItemWithLabel(LOCKING).get("original.value");
            else
                t_lock = m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.VALUE);
        }
        Object t_block = null;

        //check if it isn't null
        if (m_trendingData.getTrendingItemWithLabel(BLOCKING) != null ){
            if(m_trendingData.getTrendingItemWithLabel(BLOCKING).get("original.value") != null)
                t_block = (m_trendingData.getTrendingItemWithLabel(BLOCKING).get("original.value"));
            else
                t_block= (m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.VALUE));
        }

        // The lock and block values may arrive as a LocalizedString, String or Integer. All of
        // them are reduced to a numeric string.
        String lockString = null;
        if(t_lock != null) {
            if(t_lock instanceof LocalizedString) {
                LocalizedString t_locked = (LocalizedString) t_lock;
                lockString = t_locked.originalValue();
            } else if (t_lock instanceof String){
                lockString = (String) t_lock;
            } else if (t_lock instanceof Integer) {
                lockString = ((Integer) t_lock).toString();
            }
        }
        String blockString = null;
        if(t_block != null){
            if(t_block instanceof LocalizedString) {
                LocalizedString t_blocked = (LocalizedString) t_block;
                blockString = t_blocked.originalValue();
            } else if (t_block instanceof String){
                blockString = (String) t_block;
            } else if (t_block instanceof Integer) {
                blockString = ((Integer) t_block).toString();
            }
        }

        // A value other than 255 indicates an active lock or block.
        if(t_lock != null && Integer.valueOf(lockString) != 255){
            m_deviceErrorState = DeviceState.BOILERSTATE_LOCK;
            m_deviceState.m_deviceState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.NAME_NR);
            m_deviceSubState= (LocalizedString) m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.VALUE);
            return true;
        } else if(t_block != null && Integer.valueOf(blockString) != 255){
            m_deviceErrorState = DeviceState.BOILERSTATE_BLOCK;
            m_deviceState.m_deviceState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.NAME_NR);
            m_deviceSubState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.VALUE);
            return true;
        }
        return false;
    }

    public String getDeviceId() {
        return m_deviceId;
    }


    /**
     * Gets the device state.
     *
     * @return the state of the device.
     */
    public DeviceState getDeviceErrorState () {
        return m_deviceErrorState;
    }

    /**
     * Gets the device state container.
     *
     * @return the state of the device state container.
     */
    public DeviceStateContainer getDeviceState () {
        return m_deviceState;
    }

    /**
     * Gets the device substate.
     *
     * @return the substate of the device.
     */
    public LocalizedString getDeviceSubState () {
        return m_deviceSubState;
    }

	/**
	 * Gets the error description key.
	 * 
	 * @return the error description key, or null if none was set.
	 */
	public String getErrorDescription() {
		return m_errorDescription;
	}

    @Override
    public BoilerData convertToBoilerData() {
        return m_trendingData.convertToBoilerData();
    }

}
