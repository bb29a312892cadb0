/*
 * Holds the lockings read from a device, with each locking id mapped to a list of translated data
 * entries. newConfiguration sets the failure configuration and selection sets used by
 * processBoilerData, which replaces all lockings on every call. convertToBoilerData reduces each
 * entry back to an id-value pair under lockings, then the locking id, then locking.data.
 * getStartingId and getHighestId give the numeric range of the locking ids.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockingData extends Data
{
	private Map<String, List<Map<String, Object>>> m_lockings = new ConcurrentHashMap<>();
	private Map<String, Object> m_configuration;
	private Map<String, Object> m_selections;

	public LockingData()
	{
	}

	/**
	 * The copy is shallow: the entry lists are shared with the source.
	 */
	public LockingData(LockingData lockingData)
	{
		if (lockingData.m_configuration != null)
		{
			m_configuration = new HashMap(lockingData.m_configuration);
		}
		if (lockingData.m_selections != null)
		{
			m_selections = new HashMap(lockingData.m_selections);
		}
		m_lockings = new ConcurrentHashMap(lockingData.m_lockings);
		setOldData(lockingData.isOldData());
	}

	public void newConfiguration(Map<String, Object> configuration)
	{
		m_configuration = (Map<String, Object>) ((Map<String, Object>) configuration.get("ViewModelItems")).get("failure");
		m_selections = (Map<String, Object>) configuration.get("Selections");
	}

	@Override
	public void processBoilerData(BoilerData boilerData)
	{
		// getData() must return a map; a missing lockings key only leaves the lockings empty.
		Map<String, Object> lockings = (Map<String, Object>) boilerData.getData().get("lockings");
		m_lockings = new ConcurrentHashMap<>();
		if (lockings != null)
		{
			for (String id : lockings.keySet())
			{
				Map<String, Object> locking = (Map<String, Object>) lockings.get(id);
				// Each locking must carry a locking.data map. It is translated with the failure
				// configuration and selections, and with the extra argument "E" passed to
				// translateData.
				Map<String, Object> lockDatas = (Map<String, Object>) locking.get("locking.data");
				lockDatas = translateData(lockDatas, m_configuration, m_selections, "E");
				List<Map<String, Object>> lockingDatas = new ArrayList<>();
				// The entries lose their keys here and keep only the iteration order of the
				// translated map; convertToBoilerData rebuilds the keys from each entry's id.
				for (String lockDataId : lockDatas.keySet())
				{
					lockingDatas.add((Map<String, Object>) lockDatas.get(lockDataId));
				}
				m_lockings.put(id, lockingDatas);
			}
		}
	}

	@Override
	public BoilerData convertToBoilerData()
	{
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("failure");
		Map<String, Object> newlockings = new HashMap<>();
		Map<String, Object> lockings = new HashMap<>();
		for (String id : m_lockings.keySet())
		{
			Map<String, Object> locking = new HashMap<>();
			Map<String, Object> lockDatas = new HashMap<>();
			for (Map<String, Object> lockingData : m_lockings.get(id))
			{
				// Entries without an id, or without both original.value and trending.value, are
				// skipped. Otherwise original.value is preferred, and a trending Value is reduced
				// to its originalValue().
				if ((lockingData.get("original.value") == null && lockingData.get("trending.value") == null) || lockingData.get("id") == null)
				{
					continue;
				}
				if (lockingData.get("original.value") != null)
				{
					lockDatas.put(lockingData.get("id").toString(), lockingData.get("original.value"));
				}
				else if (lockingData.get("trending.value") instanceof Value)
				{
					lockDatas.put(lockingData.get("id").toString(), ((Value) lockingData.get("trending.value")).originalValue());
				}
				else
				{
					lockDatas.put(lockingData.get("id").toString(), lockingData.get("trending.value"));
				}
			}
			locking.put("locking.data", lockDatas);
			lockings.put(id, locking);
		}
		newlockings.put("lockings", lockings);
		boilerData.setData(newlockings);
		return boilerData;
	}

	public void setLockings(Map<String, List<Map<String, Object>>> lockings)
	{
		m_lockings = lockings;
	}

	public List<Map<String, Object>> lockingForId(String id)
	{
		return m_lockings.get(id);
	}

	public int getAmountOfLockings()
	{
		return m_lockings.size();
	}

	public String getStartingId()
	{
		// Keys are parsed as integers so that the minimum is numeric: keys "3" and "12" give "3",
		// whereas string order would give "12". A non-numeric key throws NumberFormatException,
		// and with no lockings the result is "2147483647".
		int lowestId = Integer.MAX_VALUE;
		for (String key : m_lockings.keySet())
		{
			Integer id = Integer.valueOf(key);
			if (id <= lowestId)
			{
				lowestId = id;
			}
		}
		return Integer.valueOf(lowestId).toString();
	}

	public String getHighestId()
	{
		// With no lockings the result is "-2147483648".
		int highestId = Integer.MIN_VALUE;
		for (String key : m_lockings.keySet())
		{
			Integer id = Integer.valueOf(key);
			if (id >= highestId)
			{
				highestId = id;
			}
		}
		return Integer.valueOf(highestId).toString();
	}

	public boolean isEmpty()
	{
		return m_lockings.isEmpty();
	}
}
