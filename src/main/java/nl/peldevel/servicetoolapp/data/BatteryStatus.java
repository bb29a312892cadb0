/*
 * Parses the battery level and the charging flag out of a status report map and keeps them between
 * reports. Each value is read as a string. A missing value or a value of the wrong type resets the
 * field. A value that cannot be parsed keeps the previous result.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Map;

import timber.log.Timber;

/**
 * This class represents the battery status of a MiGo.
 * The values of status report key-value pairs are presented as a string.
 */
public class BatteryStatus {

    private static final String GTW_BATTERY_LEVEL = "gtwbattery";
    private static final String GTW_BATTERY_CHARGING = "gtwbatteryIsCharging";
    private static final String YES = "Yes";
    private static final String NO = "No";

    /**
     * Null means no usable level has been received yet.
     */
    private Integer m_batteryLevel;
    private Boolean m_batteryCharging;

    /**
     * The charging flag starts at false and is only ever set to true or false, so
     * isBatteryCharging never returns null.
     */
    public BatteryStatus() {
        m_batteryLevel = null;
        m_batteryCharging = false;
    }

    public void processConnectionStatusReport(Map<String, Object> statusReport) {
        // battery level
        if (statusReport.get(GTW_BATTERY_LEVEL) != null) {
            if (statusReport.get(GTW_BATTERY_LEVEL) instanceof String) {
                String tempBatteryLevel = (String) statusReport.get(GTW_BATTERY_LEVEL);
                if (tempBatteryLevel != null && tempBatteryLevel.length() > 0) {
                    try {
                        // Every character that is not a digit or a dot is removed, then the result
                        // is parsed as a double and truncated. For example, "85%" gives 85 and
                        // "47.9 V" gives 47.
                        m_batteryLevel = Double.valueOf(tempBatteryLevel.replaceAll("[^\\d.]", "")).intValue();
                    } catch (NumberFormatException e) {
                        Timber.e("Incoming battery level cannot be parsed!");
                    }
                }
            } else {
                Timber.e("Incoming battery level is not of the right type!");
                m_batteryLevel = null;
            }
        } else {
            m_batteryLevel = null;
        }
        // battery status
        if (statusReport.get(GTW_BATTERY_CHARGING) != null) {
            if (statusReport.get(GTW_BATTERY_CHARGING) instanceof String) {
                String tempIsCharging = (String) statusReport.get(GTW_BATTERY_CHARGING);
                if (tempIsCharging != null && tempIsCharging.length() > 0) {
                    if (tempIsCharging.equals(NO)) {
                        m_batteryCharging = false;
                    } else if (tempIsCharging.equals(YES)) {
                        m_batteryCharging = true;
                    } else {
                        Timber.e("Incoming battery status cannot be parsed!");
                    }
                }
            } else {
                Timber.e("Incoming battery status is not of the right type!");
                m_batteryCharging = false;
            }
        } else {
            m_batteryCharging = false;
        }
    }

    public Integer getBatteryLevel() {
        return m_batteryLevel;
    }

    public Boolean isBatteryCharging() {
        return m_batteryCharging;
    }

}
