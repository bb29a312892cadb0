/*
 * Base class for device data containers. translateData turns a raw map of device keys to values
 * into a map of result items keyed by configuration id. The configuration item type picks the
 * conversion: select and bit values are looked up in selection tables, fields become Value
 * objects, timestamps become Dates shifted by the default zone offset, time-of-day seconds become
 * a UTC Date, and LVALDATE maps are wrapped. Subclasses supply processBoilerData, isEmpty and
 * convertToBoilerData on top of this, and share the old-data flag.
 */
package nl.peldevel.servicetoolapp.data;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

/**
 * Abstract data.
 */
public abstract class Data extends MetaData {

    public static final String TYPE_SELECT = "select";
    public static final String TYPE_BIT = "bit";
    public static final String TYPE_FIELD = "field";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_TIMESTAMP_TIME = "timestamp_time";
    public static final String TYPE_TIMESTAMP_DATE = "timestamp_date";
    public static final String TYPE_LVALDATE = "LVALDATE";
    public static final String TYPE_LVALTOD = "LVALTOD";
    public static final String TYPE_LTSPRG = "LTSPRG";
    public static final String TYPE_HEADER = "header";
	
	public static final String LABEL = "label";
	public static final String VALUE = "trending.value";
	public static final String MIN_VALUE = "min";
	public static final String MAX_VALUE = "max";
	public static final String MIN_TEXT = "min.nr";
	public static final String MAX_TEXT = "max.nr";
	public static final String ERROR_VALUE = "trending.error_value";
	public static final String ORIGINAL_VALUE = "original.value";
    public static final String NAME_NR = "name.nr";
    public static final String ID = "id";
    public static final String DESCRIPTION_NR = "description.nr";
    public static final String GROUP_NR = "group.nr";
    public static final String UNIT_NR = "unit.nr";

    /**
     * Configuration item names whose Integer field values are packed versions, shown through
     * parseVersion instead of as a number.
     */
    private final String[] names = new String[] { "parApDeviceInfoSoftwareVersion", "parApDeviceInfoDeviceObdVersion", "parApDeviceInfoGlobalObdVersion", "parApDeviceInfoHardwareVersion" };
    /**
     * Starts true; only setOldData changes it here.
     */
    private boolean m_isOldData = true;

    /**
     * An empty prefix means the reformatting of error strings in the field branch is never
     * applied.
     */
    protected Map<String, Object> translateData(Map<String, Object> a_data, Map<String, Object> a_configuration, Map<String, Object> a_selections) {
        return translateData(a_data,a_configuration, a_selections, "");
    }

    /**
     * Translates the retrieved data using the configuration.
     *
     * @return the new data in a new and different format.
     */
    protected Map<String, Object> translateData(Map<String, Object> a_data, Map<String, Object> a_configuration, Map<String, Object> a_selections, String prefix) {
        // A null configuration yields an empty map, but a_data itself must not be null.
        Map<String, Object> t_result = new HashMap<String, Object>();
        ConfigurationItem t_configurationItem;
        if (a_configuration == null ) {
            return t_result;
        }
        // Raw keys with no configuration item, or an item without a type, are skipped and leave no
        // entry in the result.
        for (String key : a_data.keySet()) {
            Map<String, Object> t_resultItem = new HashMap<String, Object>();
            t_configurationItem = (ConfigurationItem) a_configuration.get(key);
            Object t_dataValue = a_data.get(key);
            if (t_configurationItem == null || t_configurationItem.getType() == null){
                continue;
            }
            // The raw value is turned into a string key for the selection lookup, so Boolean true
            // becomes "1", Integer 3 becomes "3" and Double 2.0 becomes "2.0".
            if (t_configurationItem.getType().equals(Data.TYPE_SELECT) || t_configurationItem.getType().equals(Data.TYPE_BIT)) {
                String t_value;

                if (t_configurationItem.getSelectionsSet() != null) {
                    // The resolved selection table is stored on the configuration item itself, so
                    // it stays set for later calls; a_selections must be non-null whenever a set
                    // name is configured.
                    t_configurationItem.setSelections((Map<String, Object>) a_selections.get(t_configurationItem.getSelectionsSet()));
                }
                if (t_dataValue instanceof Boolean) {
                    if ((Boolean) t_dataValue) {
                        t_value = "1";
                    } else {
                        t_value = "0";
                    }
                } else if (t_dataValue instanceof Integer) {
                    t_value = ((Integer) t_dataValue).toString();
                } else if (t_dataValue instanceof Double) {
                    t_value = ((Double) t_dataValue).toString();
                } else {
                    t_value = (String) t_dataValue;
                }

                Map<String, Object> selections = t_configurationItem.getSelections();
                if (selections != null) {
                    // VALUE is only set when a matching selection entry exists, while
                    // ORIGINAL_VALUE is kept whenever a table is present, so callers can still
                    // read the raw code.
                    LocalizedString t_selectionItem = (LocalizedString) selections.get(t_value);
                    if ( t_selectionItem != null) {
                        t_resultItem.put(Data.VALUE, t_selectionItem);
                    }
                    t_resultItem.put(Data.ORIGINAL_VALUE, t_value);
                }
            } else if (t_configurationItem.getType().equals(Data.TYPE_FIELD)) {
                if (t_dataValue instanceof String) {
                    // Applies only on the BDR platform with a non-empty prefix, and only to the
                    // item whose localized name has the fixed original value shown. A value of two
                    // space-separated parts, each at most two characters, is rewritten: prefix "E"
                    // with "3 7" gives "E03.07".
                    if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && !prefix.equals("")) {
                        if (t_configurationItem.getLocalizedName().originalValue().equals("11510")) {
                            String[] errorString = ((String) t_dataValue).split(" ");
                            if (errorString.length == 2 && errorString[0].length() <= 2 && errorString[1].length() <= 2) {

                                Integer major = tryParse(errorString[0]);
                                Integer minor = tryParse(errorString[1]);

                                if (major != null && minor != null) {

                                    t_dataValue = String.format("%s%02d.%02d", prefix, major, minor);

                                }

                                // Stored whenever the split has the right shape, so either part
                                // may be null when it is not numeric; in that case the value keeps
                                // its raw text.
                                t_resultItem.put(Data.ERROR_VALUE, new Pair<>(major, minor));
                            }
                        }
                    }
                    t_resultItem.put(Data.VALUE, new Value((String) t_dataValue, t_configurationItem.getMaxValue(), t_configurationItem.getMinValue(), t_configurationItem.getMaxText(), t_configurationItem.getMinText()));
                } else {
                    // sometimes we get an int value for a field in stead of a double
                    if (t_dataValue instanceof Integer && selectVersion(t_configurationItem)) {
                        String t_val = parseVersion((Integer) t_dataValue);
                        t_resultItem.put(Data.VALUE, new Value(t_val, t_configurationItem.getMaxValue(), t_configurationItem.getMinValue(), t_configurationItem.getMaxText(), t_configurationItem.getMinText()));
                    } else {
                        // Anything that is not a String or an Integer is cast to Double here.
                        Double d = (t_dataValue instanceof Integer) ? (double) ((Integer) t_dataValue) : (Double) t_dataValue;

                        t_resultItem.put(Data.VALUE, new Value(d, t_configurationItem.getMaxValue(), t_configurationItem.getMinValue(), t_configurationItem.getMaxText(), t_configurationItem.getMinText(), t_configurationItem.getPrecision()));
                    }
                }
                // Holds the string as possibly rewritten above, not the text as received.
                t_resultItem.put(Data.ORIGINAL_VALUE, t_dataValue);
            } else if (t_configurationItem.getType().equals(Data.TYPE_TIMESTAMP) || t_configurationItem.getType().equals(Data.TYPE_TIMESTAMP_DATE) || t_configurationItem.getType().equals(Data.TYPE_TIMESTAMP_TIME)) {
                if (t_dataValue instanceof String) {
                    // The string must be a plain decimal number of milliseconds; Long.valueOf
                    // throws otherwise.
                    long timestamp = Long.valueOf((String) t_dataValue);
                    // Shift the timestamp by the offset of the default time zone
                    timestamp -= TimeZone.getDefault().getOffset(timestamp);
                    t_resultItem.put(Data.VALUE, new Date(timestamp));
                } else {
                    long timestamp;
                    if (t_dataValue instanceof Integer) {
                        timestamp = ((Integer) t_dataValue).longValue();
                    } else {
                        // Any value that is neither a String nor an Integer must be a Long.
                        timestamp = (Long) t_dataValue;
                    }
                    timestamp -= TimeZone.getDefault().getOffset(timestamp);
                    t_resultItem.put(Data.VALUE, new Date(timestamp));
                }
            } else if (t_configurationItem.getType().equals(Data.TYPE_LVALTOD)) {
                // The number of seconds may arrive as Integer, Long or Double.
                Integer t_numSeconds;
                // Long is narrowed and Double is truncated toward zero by intValue.
                if (t_dataValue instanceof Integer) {
                    t_numSeconds = (Integer) t_dataValue;
                } else if (t_dataValue instanceof Long) {
                    t_numSeconds = ((Long) t_dataValue).intValue();
                } else {
                    t_numSeconds = ((Double) t_dataValue).intValue();
                }
                // The calendar starts at the current instant, so the result keeps today's UTC date
                // and only its time of day comes from the device.
                Calendar t_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // Set to UTC because the result should not be translated to the timezone of the app!

                // First the fields used should be reset, in order to get a new resulting Date.
                t_calendar.set(Calendar.MILLISECOND, 0);
                t_calendar.set(Calendar.SECOND, 0);
                t_calendar.set(Calendar.MINUTE, 0);
                // HOUR_OF_DAY is set after HOUR so the calendar resolves to midnight whatever the
                // AM_PM field holds.
                t_calendar.set(Calendar.HOUR, 0);
                t_calendar.set(Calendar.HOUR_OF_DAY, 0);

                // Set the seconds to the number of seconds from the device.
                t_calendar.set(Calendar.SECOND, t_numSeconds.intValue());

                // The default calendar is lenient, so seconds beyond 59 roll over when the time is
                // computed: 3,661 seconds gives 01:01:01 UTC.
                t_resultItem.put(Data.VALUE, t_calendar.getTime());

            } else if (t_configurationItem.getType().equals(Data.TYPE_LVALDATE)) {
                // The raw value must be a HashMap for LVALDate to be built from it.
                t_resultItem.put(Data.VALUE, new LVALDate((HashMap<String, Object>) t_dataValue));
            } else if (t_configurationItem.getType().equals(Data.TYPE_LTSPRG)) {
                // Passed through unchanged.
                t_resultItem.put(Data.VALUE, t_dataValue);
            }
            // The metadata is added for every configured key, including types that match no branch
            // above, which then carry no VALUE.
            t_resultItem.put(Data.ID, t_configurationItem.getConfigurationId());
            if (t_configurationItem.getLocalizedName() != null) {
                t_resultItem.put(Data.NAME_NR, t_configurationItem.getLocalizedName());
            }
            if (t_configurationItem.getLabel() != null) {
                t_resultItem.put(Data.LABEL, t_configurationItem.getLabel());
            }
            if (t_configurationItem.getDescription() != null) {
                t_resultItem.put(Data.DESCRIPTION_NR, t_configurationItem.getDescription());
            }
            if (t_configurationItem.getGroup() != null) {
                t_resultItem.put(Data.GROUP_NR, t_configurationItem.getGroup());
            }

            // The result is keyed by configuration id, so two raw keys with the same id leave only
            // the one processed last, in HashMap order.
            t_result.put(t_configurationItem.getConfigurationId(), t_resultItem);
        }

        return t_result;
    }
    /**
     * Exact, case-sensitive match of the item's name against the version list.
     */
    private boolean selectVersion(ConfigurationItem a_configurationItem) {
        for (String name : names) {
            if(name.equals(a_configurationItem.getName())) return true;
        }
        return false;
    }

    /**
     * The high byte of the low 16 bits is the major part and the low byte the minor part; higher
     * bits are ignored. For example, 0x0203 (515) gives "02.03".
     */
    private String parseVersion(Integer a_value) {
        int major = (a_value >> 8) & 0xFF;
        int minor =  (a_value & 0xFF);
        return String.format("%02d.%02d", major, minor);
    }

    /**
     * Returns null instead of throwing for text that is not numeric; null text also ends here,
     * since parseInt throws NumberFormatException for it.
     */
    public static Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }

    }


	/**
     * Process the given data.
     *
     * @param a_data the data to process.
     */
	public abstract void processBoilerData (BoilerData a_data);

    /**
     * Checks whether this data is empty.
     *
     * @return <code>true</code> if the data is empty, <code>false</code> otherwise.
     */
    public abstract boolean isEmpty ();

    /**
     * Converts the current data to boiler data.
     *
     * @return the boiler data.
     */
    public abstract BoilerData convertToBoilerData ();

    /**
     * Check if the data is old.
     *
     * @return <code>true</code> if the data is old, <code>false</code> otherwise.
     */
    public boolean isOldData () {
        return m_isOldData;
    }

    /**
     * Sets if the data is old.
     *
     * @param a_isOld <code>true</code> if the data is old, <code>false</code> otherwise.
     */
    public void setOldData (boolean a_isOld) {
        // DfDuData's copy constructor carries this flag over through this setter.
        m_isOldData = a_isOld;
    }
			
}
