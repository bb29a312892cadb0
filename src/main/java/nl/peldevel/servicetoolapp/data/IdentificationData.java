/*
 * Collects identification values for display, nested as group id, then item id, then translated
 * entry maps, together with the metadata received alongside them. newConfiguration sets the
 * identification configuration and selection sets that translateData uses; until it is called both
 * stay null. processBoilerData picks a layout by protocol: DDR data arrives grouped and is merged
 * per group and item, while other data arrives flat and is sorted into groups by its group.nr
 * under item "0". Groups and metadata build up across calls rather than being replaced.
 * convertToBoilerData reduces the nested entries back to id-value pairs.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentificationData extends Data
{
	private Map<String, Object> m_identificationGroups = new ConcurrentHashMap<>();
	private Map<String, Object> m_metadata = new ConcurrentHashMap<>();
	private Map<String, Object> m_configuration;
	private Map<String, Object> m_selections;

	public IdentificationData()
	{
	}

	/**
	 * The map copies are shallow, so the nested group and item maps are shared with the source,
	 * and a change to an item through one instance shows in the other.
	 */
	public IdentificationData(IdentificationData identificationData)
	{
		if (identificationData.m_configuration != null)
		{
			m_configuration = new HashMap(identificationData.m_configuration);
		}
		if (identificationData.m_selections != null)
		{
			m_selections = new HashMap(identificationData.m_selections);
		}
		m_metadata = new ConcurrentHashMap(identificationData.m_metadata);
		m_identificationGroups = new ConcurrentHashMap(identificationData.m_identificationGroups);
		setOldData(identificationData.isOldData());
	}

	public void newConfiguration(Map<String, Object> configuration)
	{
		// The configuration must contain a ViewModelItems map; only its identification section is
		// kept.
		m_configuration = (Map<String, Object>) ((Map<String, Object>) configuration.get("ViewModelItems")).get("identification");
		m_selections = (Map<String, Object>) configuration.get("Selections");
	}

	@Override
	public void processBoilerData(BoilerData boilerData)
	{
		// Without discovery data the protocol cannot be checked, so this overload always takes the
		// non-DDR path.
		processBoilerData(boilerData, null);
	}

	public void processBoilerData(BoilerData boilerData, DiscoveryData discoveryData)
	{
		if (boilerData.getMetaData() != null)
		{
			// Metadata is merged, so keys from earlier calls survive unless the new metadata
			// overwrites them.
			m_metadata.putAll(boilerData.getMetaData());
		}
		Map<String, Object> data = boilerData.getData();
		// DDR boilers deliver the data per group, other protocols deliver translatable items carrying a group.nr
		if (data != null)
		{
			// Calling equals on Integer.valueOf avoids unboxing a protocol number that may be
			// null.
			if (discoveryData != null && Integer.valueOf(DiscoveryData.PROTOCOL_NR_DDR).equals(discoveryData.getProtocolNumber()))
			{
				handleDDRIdentification(data);
			}
			else
			{
				handleRegularIdentification(data);
			}
		}
	}

	/**
	 * handleDDRIdentification method, translate identificationData for ddr boiler and setup data containers
	 * @param identificationData set items to display on identification screen
	 */
	private void handleDDRIdentification(Map<String, Object> identificationData)
	{
		for (String groupId : identificationData.keySet())
		{
			Map<String, Object> groupData = (Map<String, Object>) identificationData.get(groupId);
			// An existing group map is reused, so a second read of the same group updates its
			// items instead of replacing the whole group.
			Map<String, Object> identificationGroupData = (Map<String, Object>) m_identificationGroups.get(groupId);

			if (identificationGroupData == null)
			{
				identificationGroupData = new HashMap<>();
			}

			if (groupData == null)
			{
				// Skip identification groups with no data
				continue;
			}
			for (String itemId : groupData.keySet())
			{
				Map<String, Object> valueData = (Map<String, Object>) groupData.get(itemId);
				if (valueData == null)
				{
					// Skip identification items with no value data
					continue;
				}
				// Each item's value map is translated on its own, and its entries are then merged
				// into any entries already stored for that item; stored {a: 1} plus new {b: 2}
				// gives {a: 1, b: 2}.
				valueData = translateData(valueData, m_configuration, m_selections);

				Map<String, Object> existingIdentificationItems = (Map<String, Object>) identificationGroupData.get(itemId);
				if (existingIdentificationItems == null)
				{
					existingIdentificationItems = new HashMap<>();
				}
				for (String identificationItemId : valueData.keySet())
				{
					existingIdentificationItems.put(identificationItemId, valueData.get(identificationItemId));
				}

				identificationGroupData.put(itemId, existingIdentificationItems);
			}

			m_identificationGroups.put(groupId, identificationGroupData);
		}
	}

	/**
	 * handleRegularIdentification method, translate identificationData for non-DDR boilers and setup data containers
	 * @param identificationData set items to display on identification screen
	 */
	private void handleRegularIdentification(Map<String, Object> identificationData)
	{
		Map<String, Object> translatedData = translateData(identificationData, m_configuration, m_selections);
		// Each translated item is read as a map, and items without a group.nr are dropped.
		for (String identificationDataItemNumber : translatedData.keySet())
		{
			Map<String, Object> translatedDataItem = (Map<String, Object>) translatedData.get(identificationDataItemNumber);
			// group.nr must be a String; a value of another type fails this cast.
			String groupNr = (String) translatedDataItem.get("group.nr");
			if (groupNr == null)
			{
				continue;
			}
			Map<String, Object> identificationGroupData = (Map<String, Object>) m_identificationGroups.get(groupNr);
			if (identificationGroupData == null)
			{
				identificationGroupData = new HashMap<>();
				// Non-DDR groups get the single item "0", so getDevicesItems and
				// convertToBoilerData see the same group, item and entry nesting as for DDR data.
				// For example, item "17" with group.nr "2" is stored at group "2", item "0", key
				// "17".
				identificationGroupData.put("0", new HashMap<>());
			}
			Map<String, Object> identificationItemData = (Map<String, Object>) identificationGroupData.get("0");
			identificationItemData.put(identificationDataItemNumber, translatedDataItem);
			identificationGroupData.put("0", identificationItemData);
			m_identificationGroups.put(groupNr, identificationGroupData);
		}
	}

	public Map<String, Object> getDevicesItems(String groupId)
	{
		// Returns the stored map of the group, not a copy, or null when the group is unknown.
		return (Map<String, Object>) m_identificationGroups.get(groupId);
	}

	public Map<String, Object> getIdentificationGroups()
	{
		return m_identificationGroups;
	}

	/**
	 * Replaces the groups map with the caller's map; later reads, merges and isEmpty all work on
	 * that map.
	 */
	public void setIdentificationItems(Map<String, Object> identificationItems)
	{
		m_identificationGroups = identificationItems;
	}

	public Map<String, Object> getMetaData()
	{
		return m_metadata;
	}

	@Override
	public BoilerData convertToBoilerData()
	{
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("identification");
		Map<String, Object> newIdentificationGroups = new HashMap<>();
		for (String id : m_identificationGroups.keySet())
		{
			Map<String, Object> group = (Map<String, Object>) m_identificationGroups.get(id);
			Map<String, Object> newIdentificationData = new HashMap<>();
			for (String identificationDataId : group.keySet())
			{
				Map<String, Object> identificationData = (Map<String, Object>) group.get(identificationDataId);
				Map<String, Object> newValues = new HashMap<>();
				for (String identificationGroupId : identificationData.keySet())
				{
					Map<String, Object> identificationGroupData = (Map<String, Object>) identificationData.get(identificationGroupId);
					// Entries without an id, or without both original.value and trending.value,
					// are left out of the output.
					if ((identificationGroupData.get("original.value") == null && identificationGroupData.get("trending.value") == null) || identificationGroupData.get("id") == null)
					{
						continue;
					}
					// original.value wins over trending.value. A trending Value object is reduced
					// to its originalValue(), and any other trending value is passed through
					// unchanged.
					if (identificationGroupData.get("original.value") != null)
					{
						newValues.put(identificationGroupData.get("id").toString(), identificationGroupData.get("original.value"));
					}
					else if (identificationGroupData.get("trending.value") instanceof Value)
					{
						newValues.put(identificationGroupData.get("id").toString(), ((Value) identificationGroupData.get("trending.value")).originalValue());
					}
					else
					{
						newValues.put(identificationGroupData.get("id").toString(), identificationGroupData.get("trending.value"));
					}
				}
				// Items whose entries were all skipped still appear, as empty maps.
				newIdentificationData.put(identificationDataId, newValues);
			}
			newIdentificationGroups.put(id, newIdentificationData);
		}
		boilerData.setData(newIdentificationGroups);
		return boilerData;
	}

	public boolean isEmpty()
	{
		return m_identificationGroups.size() == 0;
	}
}
