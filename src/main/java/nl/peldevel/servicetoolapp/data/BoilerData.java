/*
 * Carries one message from the boiler side: a device id, a data identifier, a data map and a
 * metadata map. The Data subclasses build it with identifiers such as "counter", "error" and
 * "configuration.nr". convertToMap and processMap flatten it to the keys "deviceId",
 * "dataIdentifier", "data" and "metadata" and restore it from them. Every field is null until it
 * is set.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;

/**
 * This class models the data coming from the boiler-service side.
 */
public class BoilerData {

    public static final String COUNTER = "counter";
    public static final String PARAMETER = "parameter";
    public static final String DFDU = "df.du";
    public static final String SERVICE_CODE = "service.code";
    /**
     * The constant names differ from the identifier strings they carry; TRENDING is "sample",
     * BLOCKING is "error" and LOCKING is "failure".
     */
    public static final String TRENDING = "sample";
    public static final String EVENT = "event";
    public static final String CONFIGURATION_NR = "configuration.nr";
    public static final String BLOCKING = "error";
    public static final String LOCKING = "failure";
    public static final String IDENTIFICATION = "identification";
    public static final String DISCOVERY = "discovery";
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    public static final String COMMAND = "command";

    private String m_deviceId;
    private String m_dataIdentifier;
    private Map<String, Object> m_data;
    private Map<String, Object> m_metadata;

    public BoilerData() {
        this(null);
    }

    public BoilerData(String deviceId) {
        this.m_deviceId = deviceId;
    }

    /**
     * @return	The device id
     */
    public String getDeviceId() {
        return m_deviceId;
    }

    /**
     * @return	The data identifier (i.e. counters, blockings, configuration
     *             numbers, trending)
     */
    public String getDataIdentifier() {
        return m_dataIdentifier;
    }

    /**
     * Sets the data identifier.
     *
     * @param dataIdentifier value for the data identifier.
     */
    public void setDataIdentifier(String dataIdentifier) {
        m_dataIdentifier = dataIdentifier;
    }

    /**
     * @return	The data
     */
    public Map<String, Object> getData() {
        return m_data;
    }

    /**
     * Sets the data.
     *
     * @param data specifies the data.
     */
    public void setData(Map<String, Object> data) {
        m_data = data;
    }

    /**
     * @return	The metadata
     */
    public Map<String, Object> getMetaData() {
        return m_metadata;
    }

    /**
     * Sets the metadata.
     *
     * @param metadata specifies the metadata.
     */
    public void setMetaData(final Map<String, Object> metadata) {
        m_metadata = metadata;
    }

    /**
     * The map holds the same data and metadata maps, not copies, and null fields appear as null
     * values.
     */
    public Map<String, Object> convertToMap() {
        Map<String, Object> boilerDataMap = new HashMap<>();
        boilerDataMap.put("deviceId", m_deviceId);
        boilerDataMap.put("dataIdentifier", m_dataIdentifier);
        boilerDataMap.put("data", m_data);
        boilerDataMap.put("metadata", m_metadata);
        return boilerDataMap;
    }

    /**
     * A missing key sets its field to null. A deviceId or dataIdentifier that is not a String
     * throws ClassCastException.
     */
    public void processMap(Map<String, Object> boilerDataMap) {
        m_deviceId = (String) boilerDataMap.get("deviceId");
        m_dataIdentifier = (String) boilerDataMap.get("dataIdentifier");
        m_data = (Map<String, Object>) boilerDataMap.get("data");
        m_metadata = (Map<String, Object>) boilerDataMap.get("metadata");
    }

    /**
     * All four fields of the argument are dereferenced, so they must be non-null. Data and
     * metadata are compared by map equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoilerData)) {
            return false;
        }

        BoilerData boilerDataToCheck = (BoilerData) obj;
        return (boilerDataToCheck.m_deviceId.equals(this.m_deviceId)
                && boilerDataToCheck.m_dataIdentifier.equals(this.m_dataIdentifier)
                && boilerDataToCheck.m_data.equals(this.m_data)
                && boilerDataToCheck.m_metadata.equals(this.m_metadata)) ? true : false;
    }

    @Override
    public int hashCode() {
        // The four hash codes are multiplied with int wraparound, so a zero hash in any field
        // makes the result zero. All fields must be non-null.
        return m_deviceId.hashCode() * m_dataIdentifier.hashCode() * m_data.hashCode() * m_metadata.hashCode();
    }
}
