/*
 * Mutable holder for one device entry read from a device list: its id, protocol and manufacturer
 * numbers, boiler code, du and df codes, an optional parameter number, display name, image name
 * and a map of free-form properties. Fields are filled through setters, mostly by
 * DeviceInformationParser. The properties map is created once and is filled by callers through its
 * getter.
 */
package nl.peldevel.servicetoolapp.util.configuration.data;

import java.util.HashMap;
import java.util.Map;

public class DeviceInformation
{
	/**
	 * Primitive flag, so it reads false until it is set.
	 */
	private boolean m_deviceNameInLanguage;
	private Integer                  m_deviceId;
	private Integer                  m_protocolNumber;
	private Integer                  m_manufacturerNumber;
	private Long                     m_boilerCode;
	private String                   m_dU;
	private Long					 m_parameterNumber;
	private String                   m_dF;
	private String                   m_deviceName;
	private String                   m_deviceIdentifier;
	private String                   m_deviceImageName;
	/**
	 * Final with no setter: getProperties hands out this same map, and callers add entries to it
	 * directly; a repeated key overwrites the earlier value.
	 */
	private final Map<String, Object> m_properties = new HashMap<String, Object>();

	public DeviceInformation()
	{}

	public boolean isDeviceNameInLanguage()
	{
		return m_deviceNameInLanguage;
	}

	public void setDeviceNameInLanguage(boolean deviceNameInLanguage)
	{
		m_deviceNameInLanguage = deviceNameInLanguage;
	}

	public Integer getDeviceId()
	{
		return m_deviceId;
	}

	public void setDeviceId(Integer deviceId)
	{
		m_deviceId = deviceId;
	}

	public Integer getProtocolNumber()
	{
		return m_protocolNumber;
	}

	public void setProtocolNumber(Integer protocolNumber)
	{
		m_protocolNumber = protocolNumber;
	}

	public Integer getManufacturerNumber()
	{
		return m_manufacturerNumber;
	}

	public void setManufacturerNumber(Integer manufacturerNumber)
	{
		m_manufacturerNumber = manufacturerNumber;
	}

	public Long getBoilerCode()
	{
		return m_boilerCode;
	}

	public void setBoilerCode(Long boilerCode)
	{
		m_boilerCode = boilerCode;
	}

	public String getdU()
	{
		return m_dU;
	}

	public void setdU(String dU)
	{
		m_dU = dU;
	}

	public Long getParameterNumber()
	{
		// An unset parameter number comes back as -1 rather than null, so callers cannot tell an
		// unset value from a stored -1. The int literal is widened to long and boxed.
		return m_parameterNumber != null ? m_parameterNumber : -1;
	}

	public void setParameterNumber(Long parameterNumber)
	{
		this.m_parameterNumber = parameterNumber;
	}

	public String getdF()
	{
		return m_dF;
	}

	public void setdF(String dF)
	{
		m_dF = dF;
	}

	public String getDeviceName()
	{
		return m_deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		m_deviceName = deviceName;
	}

	public String getDeviceIdentifier()
	{
		return m_deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier)
	{
		this.m_deviceIdentifier = deviceIdentifier;
	}

	public String getDeviceImageName()
	{
		return m_deviceImageName;
	}

	public void setDeviceImageName(String deviceImageName)
	{
		m_deviceImageName = deviceImageName;
	}

	public Map<String, Object> getProperties()
	{
		return m_properties;
	}
}
