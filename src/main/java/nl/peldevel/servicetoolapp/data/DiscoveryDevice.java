/*
 * Immutable description of one discovered device, built either from its JSON field map or field by
 * field, with numbers normalised to Long or Integer. getDeviceData writes the fields back under
 * the same keys that the map constructor reads. Equality is layered: isDeviceTypeEqual compares
 * the type fields, isDeviceEqual adds serial number and OBD version, and equals adds the device
 * id. The name takes part in none of them.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryDevice
{
	// JSON Constants
	public static final String BOILERCODE = "boilercode";
	public static final String MANUFACTURER_NR = "manufacturer.nr";
	public static final String PARAMETER_NR = "parameter.nr";
	public static final String DF_NR = "dF";
	public static final String DU_NR = "dU";
	public static final String SERIAL_NUMBER = "serial.number";
	public static final String NAME = "name";
	public static final String OBD_VERSION = "device.obd.version";

	private final String m_deviceId;
	private final Long m_boilerCode;
	private final Integer m_manufacturerNumber;
	private final Long m_parameterNumber;
	private final Integer m_dfNumber;
	private final Integer m_duNumber;
	private final Long m_serialNumber;
	private final String m_name;
	private final String m_obdVersion;

	/**
	 * Values are cast to Number rather than to a concrete type, so a parser that yields Integer,
	 * Long or Double for the same field works, and a missing key gives null. A value of another
	 * type, such as a numeric string, fails the cast with a ClassCastException.
	 */
	public DiscoveryDevice(String deviceId, Map<String, Object> deviceData)
	{
		this(deviceId, (Number) deviceData.get(BOILERCODE), (Number) deviceData.get(MANUFACTURER_NR), (Number) deviceData.get(PARAMETER_NR), (Number) deviceData.get(DF_NR),
				(Number) deviceData.get(DU_NR), (Number) deviceData.get(SERIAL_NUMBER), (String) deviceData.get(NAME), (String) deviceData.get(OBD_VERSION));
	}

	public DiscoveryDevice(DiscoveryDevice discoveryDevice)
	{
		this(discoveryDevice.getDeviceId(), discoveryDevice.getBoilerCode(), discoveryDevice.getManufacturerNumber(), discoveryDevice.getParameterNumber(), discoveryDevice.getDfNumber(),
				discoveryDevice.getDuNumber(), discoveryDevice.getSerialNumber(), discoveryDevice.getName(), discoveryDevice.getObdVersion());
	}

	/**
	 * Each nullable Number is narrowed with longValue or intValue, so a Double 3.7 becomes 3 and a
	 * null stays null.
	 */
	public DiscoveryDevice(String deviceId, Number boilerCode, Number manufacturerNumber, Number parameterNumber, Number df, Number du, Number serialNumber, String name,
			String obdVersion)
	{
		m_deviceId = deviceId;
		m_boilerCode = boilerCode != null ? boilerCode.longValue() : null;
		m_manufacturerNumber = manufacturerNumber != null ? manufacturerNumber.intValue() : null;
		m_parameterNumber = parameterNumber != null ? parameterNumber.longValue() : null;
		m_dfNumber = df != null ? df.intValue() : null;
		m_duNumber = du != null ? du.intValue() : null;
		m_serialNumber = serialNumber != null ? serialNumber.longValue() : null;
		m_name = name;
		m_obdVersion = obdVersion;
	}

	/**
	 * Always returns all eight keys, with null for absent fields, since HashMap allows null
	 * values. The device id is not included, because DiscoveryData uses it as the outer key.
	 */
	public Map<String, Object> getDeviceData()
	{
		Map<String, Object> deviceData = new HashMap<>();
		deviceData.put(BOILERCODE, getBoilerCode());
		deviceData.put(MANUFACTURER_NR, getManufacturerNumber());
		deviceData.put(PARAMETER_NR, getParameterNumber());
		deviceData.put(DF_NR, getDfNumber());
		deviceData.put(DU_NR, getDuNumber());
		deviceData.put(SERIAL_NUMBER, getSerialNumber());
		deviceData.put(NAME, getName());
		deviceData.put(OBD_VERSION, getObdVersion());
		return deviceData;
	}

	public String getDeviceId()
	{
		return m_deviceId;
	}

	public Long getBoilerCode()
	{
		return m_boilerCode;
	}

	public Integer getManufacturerNumber()
	{
		return m_manufacturerNumber;
	}

	public Long getParameterNumber()
	{
		return m_parameterNumber;
	}

	public Integer getDfNumber()
	{
		return m_dfNumber;
	}

	public Integer getDuNumber()
	{
		return m_duNumber;
	}

	public Long getSerialNumber()
	{
		return m_serialNumber;
	}

	public String getName()
	{
		return m_name;
	}

	public String getObdVersion()
	{
		return m_obdVersion;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!isDeviceEqual(object))
		{
			return false;
		}
		// isDeviceEqual has already returned false for anything that is not a DiscoveryDevice, so
		// this cast cannot fail.
		DiscoveryDevice that = (DiscoveryDevice) object;
		return propertyEqual(getDeviceId(), that.getDeviceId());
	}

	@Override
	public int hashCode()
	{
		// Hashing on the device id alone is consistent with equals, because devices that are equal
		// share an id.
		return getDeviceId().hashCode();
	}

	public boolean isDeviceEqual(Object object)
	{
		if (!isDeviceTypeEqual(object))
		{
			return false;
		}
		DiscoveryDevice that = (DiscoveryDevice) object;
		// Serial number and OBD version tell apart two units of the same type; two boilers with
		// the same boiler code but different serials are type-equal yet not device-equal.
		return propertyEqual(getSerialNumber(), that.getSerialNumber()) && propertyEqual(getObdVersion(), that.getObdVersion());
	}

	public boolean isDeviceTypeEqual(Object object)
	{
		if (!(object instanceof DiscoveryDevice))
		{
			return false;
		}
		DiscoveryDevice that = (DiscoveryDevice) object;
		// Boxed values compare with equals, so the boxed type must match as well as the number;
		// the constructor normalises each field to one type, which makes this hold.
		return propertyEqual(getBoilerCode(), that.getBoilerCode()) && propertyEqual(getManufacturerNumber(), that.getManufacturerNumber())
				&& propertyEqual(getParameterNumber(), that.getParameterNumber()) && propertyEqual(getDfNumber(), that.getDfNumber())
				&& propertyEqual(getDuNumber(), that.getDuNumber());
	}

	/**
	 * Two nulls are equal, one null against a value is not, otherwise the values' own equals
	 * decides.
	 */
	private boolean propertyEqual(Object property, Object propertyToCompare)
	{
		if (property == null && propertyToCompare == null)
		{
			return true;
		}
		if (property == null && propertyToCompare != null)
		{
			return false;
		}
		if (property != null && propertyToCompare == null)
		{
			return false;
		}
		return property.equals(propertyToCompare);
	}
}
