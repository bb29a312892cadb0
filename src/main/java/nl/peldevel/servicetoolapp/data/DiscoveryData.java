/*
 * Holds the result of a discovery read: a protocol number and the list of devices found, each
 * keyed by its device id. processBoilerData fills both from the "common" and "devices" sections of
 * a BoilerData map, and convertToBoilerData rebuilds that same two-section shape from the current
 * state, so the two round-trip. equals and hashCode depend on list order and include device ids.
 * isDeviceEqual and isDeviceTypeEqual ignore order and ids, and compare devices by their
 * unit-level or type-level fields.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.Objects;

public class DiscoveryData extends Data
{
	// JSON Constants
	public static final String COMMON = "common";
	public static final String PROTOCOL_NR = "protocol.nr";
	public static final String DEVICES = "devices";

	// Protocol number constants
	public static final int PROTOCOL_NR_DDR = 1;
	public static final int PROTOCOL_NR_CAN = 6;

	private Integer m_protocolNumber;
	/**
	 * A CopyOnWriteArrayList can be iterated while another thread replaces or appends devices
	 * without a ConcurrentModificationException. setDevices can still store any List, or null.
	 */
	private List<DiscoveryDevice> m_devices = new CopyOnWriteArrayList();

	public DiscoveryData()
	{
	}

	/**
	 * Copies the protocol number and builds a new list holding a copy of each device, so later
	 * changes to the source's list do not reach this instance.
	 */
	public DiscoveryData(DiscoveryData discoveryData)
	{
		setProtocolNumber(discoveryData.getProtocolNumber());
		m_devices = new CopyOnWriteArrayList();
		for (DiscoveryDevice discoveryDeviceOld : discoveryData.getDevices())
		{
			m_devices.add(new DiscoveryDevice(discoveryDeviceOld));
		}
	}

	public Integer getProtocolNumber()
	{
		return m_protocolNumber;
	}

	public void setProtocolNumber(Integer protocolNumber)
	{
		m_protocolNumber = protocolNumber;
	}

	public List<DiscoveryDevice> getDevices()
	{
		return m_devices;
	}

	public void setDevices(List<DiscoveryDevice> devices)
	{
		m_devices = devices;
	}

	@Override
	public void processBoilerData(BoilerData boilerData)
	{
		Map<String, Object> data = boilerData.getData();
		// The protocol number is only overwritten when a common section exists; without one the
		// previous number stays, while the device list below is always replaced. A common section
		// without protocol.nr sets the number to null.
		Map<String, Object> commonData = (Map<String, Object>) data.get(COMMON);
		if (commonData != null)
		{
			m_protocolNumber = (Integer) commonData.get(PROTOCOL_NR);
		}

		m_devices = new CopyOnWriteArrayList();
		Map<String, Object> devicesData = (Map<String, Object>) data.get(DEVICES);
		if (devicesData != null)
		{
			// Each key of the devices section is a device id and its value the field map read by
			// DiscoveryDevice; for example {"3": {...}} yields one device with id "3".
			for (String deviceId : devicesData.keySet())
			{
				Map<String, Object> deviceData = (Map<String, Object>) devicesData.get(deviceId);
				m_devices.add(new DiscoveryDevice(deviceId, deviceData));
			}
		}
	}

	@Override
	public BoilerData convertToBoilerData()
	{
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("discovery");
		Map<String, Object> commonData = new HashMap<>();
		// Both sections are always written, as empty maps when there is no protocol number or no
		// devices, so a later processBoilerData finds them present.
		if (getProtocolNumber() != null)
		{
			commonData.put(PROTOCOL_NR, getProtocolNumber());
		}
		Map<String, Object> devicesData = new HashMap<>();
		for (DiscoveryDevice discoveryDevice : getDevices())
		{
			// Devices sharing an id overwrite each other here, and the one later in list order
			// wins.
			devicesData.put(discoveryDevice.getDeviceId(), discoveryDevice.getDeviceData());
		}

		Map<String, Object> data = new HashMap<>();
		data.put(COMMON, commonData);
		data.put(DEVICES, devicesData);

		boilerData.setData(data);
		return boilerData;
	}

	public boolean isEmpty()
	{
		// A null device list counts as empty, since setDevices may store null.
		return getProtocolNumber() == null && (getDevices() == null || getDevices().size() == 0);
	}

	/**
	 * This method determines whether the DiscoveryData is equal or not depending on the Boiler Data.
	 * @param object the DiscoveryData to compare with. If the properties are the same it returns true else it returns false.
	 * @return boolean true means the DiscoveryData is equal or false means the DiscoveryData is not equal.
	 */
	public boolean isDeviceEqual(Object object)
	{
		if (!(object instanceof DiscoveryData))
		{
			return false;
		}
		DiscoveryData discoveryData = (DiscoveryData) object;

		if (!propertyEqual(getProtocolNumber(), discoveryData.getProtocolNumber()))
		{
			return false;
		}
		// Devices are matched regardless of order and device id; devicesEqual describes how
		// duplicates are treated.
		return devicesEqual(getDevices(), discoveryData.getDevices());
	}

	public boolean isDeviceTypeEqual(Object object)
	{
		if (!(object instanceof DiscoveryData))
		{
			return false;
		}
		DiscoveryData discoveryData = (DiscoveryData) object;

		if (!propertyEqual(getProtocolNumber(), discoveryData.getProtocolNumber()))
		{
			return false;
		}
		return devicesTypeEqual(getDevices(), discoveryData.getDevices());
	}

	/**
	 * Two nulls are equal, one null against a value is not, otherwise Integer.equals decides.
	 */
	private boolean propertyEqual(Integer property, Integer propertyToCompare)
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

	private boolean devicesEqual(List<DiscoveryDevice> devices, List<DiscoveryDevice> devicesToCompare)
	{
		if (!listsOfEqualSize(devices, devicesToCompare))
		{
			return false;
		}

		// Each device only needs some match in the other list, and matches are not used up. With
		// equal sizes, [A, A] and [A, B] therefore compare equal, because both A's match the A in
		// the second list.
		for (DiscoveryDevice discoveryDevice : devices)
		{
			boolean deviceEqual = false;
			for (DiscoveryDevice discoveryDeviceToCompare : devicesToCompare)
			{
				if (discoveryDevice.isDeviceEqual(discoveryDeviceToCompare))
				{
					deviceEqual = true;
				}
			}
			if (!deviceEqual)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same matching as devicesEqual, but through DiscoveryDevice.isDeviceTypeEqual, which
	 * ignores serial number and OBD version.
	 */
	private boolean devicesTypeEqual(List<DiscoveryDevice> devices, List<DiscoveryDevice> devicesToCompare)
	{
		if (!listsOfEqualSize(devices, devicesToCompare))
		{
			return false;
		}

		for (DiscoveryDevice discoveryDevice : devices)
		{
			boolean deviceEqual = false;
			for (DiscoveryDevice discoveryDeviceToCompare : devicesToCompare)
			{
				if (discoveryDevice.isDeviceTypeEqual(discoveryDeviceToCompare))
				{
					deviceEqual = true;
				}
			}
			if (!deviceEqual)
			{
				return false;
			}
		}
		return true;
	}

	private boolean listsOfEqualSize(List<DiscoveryDevice> list, List<DiscoveryDevice> listToCompare)
	{
		if (list == null && listToCompare == null)
		{
			return true;
		}
		if (list == null && listToCompare != null)
		{
			return false;
		}
		if (list != null && listToCompare == null)
		{
			return false;
		}
		return list.size() == listToCompare.size();
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
		if (object == null || getClass() != object.getClass())
		{
			return false;
		}
		DiscoveryData that = (DiscoveryData) object;
		// Unlike isDeviceEqual, List.equals requires the same devices in the same order, and
		// DiscoveryDevice.equals also compares device ids.
		return Objects.equals(m_protocolNumber, that.m_protocolNumber) &&
				Objects.equals(m_devices, that.m_devices);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_protocolNumber, m_devices);
	}
}
