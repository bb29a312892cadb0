/*
 * Base class that derives a display status for each configured value in a boiler read.
 * translateMetaData walks each data key, looks up its ConfigurationItem and starts from the status
 * the boiler sent in the metadata. Select and bit items are then checked against their selection
 * set, and field items against their min and max. Raw byte, short and integer limit values are
 * reported as NotConfigured. The result maps configuration ids to status strings.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public abstract class MetaData
{
	public static final String OK = "Ok";
	public static final String OUT_OF_RANGE = "OutOfRange";
	public static final String ERROR = "Error";
	public static final String NOT_CONFIGURED = "NotConfigured";

	protected Map<String, String> translateMetaData(BoilerData boilerData, Map<String, Object> configuration, Map<String, Object> selections)
	{
		Map<String, Object> data = boilerData.getData();
		Map<String, Object> metaData = boilerData.getMetaData();
		Map<String, String> translationMap = new HashMap<>();

		// Without a configuration no item can be resolved, so an empty map is returned.
		if(configuration == null)
		{
			return translationMap;
		}

		for (String key : data.keySet())
		{
			ConfigurationItem configurationItem = (ConfigurationItem) configuration.get(key);
			// The status starts as the boiler's own metadata status for this key and is only
			// overridden by the checks below. getMetaData() must return a map, and a key missing
			// from it leaves the status null.
			String status = (String) metaData.get(key);
			Object value = data.get(key);
			if (configurationItem == null || configurationItem.getType() == null)
			{
				continue;
			}
			if (configurationItem.getType().equals("select") || configurationItem.getType().equals("bit"))
			{
				if (configurationItem.getSelectionsSet() != null)
				{
					// Attaches the named selection set to the item, which also changes the shared
					// ConfigurationItem for later calls.
					configurationItem.setSelections((Map<String, Object>) selections.get(configurationItem.getSelectionsSet()));
				}

				String valueString;
				// The value is turned into a selection key: true gives "1", the Integer 7 gives
				// "7", and a String is used as it is.
				if (value instanceof Boolean)
				{
					valueString = (Boolean) value ? "1" : "0";
				}
				else if (value instanceof Integer)
				{
					valueString = value.toString();
				}
				else if (value instanceof Double)
				{
					valueString = value.toString();
				}
				else
				{
					valueString = (String) value;
				}
				Map<String, Object> selectionsMap = configurationItem.getSelections();
				if (selectionsMap != null)
				{
					LocalizedString returnValue = (LocalizedString) selectionsMap.get(valueString);

					Double parsedDouble = parseDouble(valueString);
					// Limit markers are checked before the lookup, so 255 with precision 0 gives
					// NotConfigured even when a selection "255" exists. A value with no selection
					// entry gives OutOfRange, and otherwise the metadata status stays.
					if (valueAbsMax(parsedDouble, configurationItem.getPrecision()) || valueAbsMin(parsedDouble, configurationItem.getPrecision()))
					{
						status = NOT_CONFIGURED;
					}
					else if (returnValue == null)
					{
						status = OUT_OF_RANGE;
					}
				}
			}
			else if (configurationItem.getType().equals("field"))
			{

				// String field values keep the metadata status.
				if (!(value instanceof String))
				{
					Double doubleValue;
					if (value instanceof Integer)
					{
						doubleValue = ((Integer) value).doubleValue();
					}
					else
					{
						// A null value also ends up here, which gives a null doubleValue and
						// therefore status Ok.
						doubleValue = (Double) value;
					}

					if (doubleValue != null && configurationItem.getMinValue() != null && configurationItem.getMaxValue() != null)
					{

						if (valueAbsMax(doubleValue, configurationItem.getPrecision()) || valueAbsMin(doubleValue, configurationItem.getPrecision()))
						{
							status = NOT_CONFIGURED;
						}
						else if (doubleValue > configurationItem.getMaxValue() || doubleValue < configurationItem.getMinValue())
						{
							status = OUT_OF_RANGE;
						}
					}
					else
					{
						//Do not warn of invalid value because the application has no min/max,
						//so no range can be determined
						status = OK;
					}
				}
			}
			// Items of any other type still appear in the result with the metadata status
			// unchanged.
			translationMap.put(configurationItem.getConfigurationId(), status);
		}

		return translationMap;
	}

	private Double parseDouble(String valueString)
	{
		try
		{
			return Double.parseDouble(valueString);
		}
		catch (Exception e)
		{
			// Any parse failure, including a null string, gives null, and the marker checks treat
			// null as not a marker.
			return null;
		}
	}

	// Signed byte, short and integer minimum values mark an unconfigured value
	private boolean valueAbsMin(Double value, Integer precision)
	{
		boolean result = false;
		if (value != null && precision != null)
		{
			// Dividing a raw marker by 10^precision gives its displayed form: 65535.0 with
			// precision 1 gives 6553.5.
			double scale = Math.pow(10.0, precision.intValue());
			// The comparison is exact, so the value must equal the quotient exactly; a null value
			// or null precision gives false.
			result = (value == -128.0 / scale ||
					value == -32768.0 / scale ||
					value == -2147483648.0 / scale);
		}
		return result;
	}

	// Unsigned byte, short and integer maximum values mark an unconfigured value
	private boolean valueAbsMax(Double value, Integer precision)
	{
		boolean result = false;
		if (value != null && precision != null)
		{
			// Precision 0 gives scale 1, so only the raw values 255, 65535 and 4294967295 match.
			double scale = Math.pow(10.0, precision.intValue());
			result = (value == 255.0 / scale ||
					value == 65535.0 / scale ||
					value == 4294967295.0 / scale);
		}
		return result;
	}
}
