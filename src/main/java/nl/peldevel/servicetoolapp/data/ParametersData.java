/*
 * Keeps a boiler's parameter items, one map per item, plus merged metadata. newConfiguration picks
 * the "parameter" section and the selections from a configuration map. processBoilerData passes
 * those to the translation helpers, drops any stored item with the same id and appends the new
 * one. convertToBoilerData reverses the path, turning stored items into an id-to-value map tagged
 * "parameter". The list and metadata use concurrent collections, so readers can iterate while new
 * data is merged.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParametersData extends Data {
	
	/**
	 * Each entry is one translated item map with keys such as "id", "group.nr", "original.value"
	 * and "trending.value".
	 */
	private List<Map<String, Object>> m_parameters = new CopyOnWriteArrayList<>();
	private Map<String, Object> m_metadata = new ConcurrentHashMap<>();
	private Map<String, Object> m_configuration;
	private Map<String, Object> m_selections;
	
	public ParametersData() {
	}
	
	/**
	 * The configuration, selections, metadata and list are new collections, but the item maps
	 * inside the list are the same objects as in the source.
	 */
	public ParametersData(ParametersData parameterData) {
		if (parameterData.m_configuration != null) {
			m_configuration = new HashMap<>(parameterData.m_configuration);
		}
		if (parameterData.m_selections != null) {
			m_selections = new HashMap<>(parameterData.m_selections);
		}
		m_metadata = new ConcurrentHashMap<>(parameterData.m_metadata);
		m_parameters = new CopyOnWriteArrayList<>(parameterData.m_parameters);
		setOldData(parameterData.isOldData());
	}
	
	@SuppressWarnings("unchecked")
	public void newConfiguration(Map<String, Object> configuration) {
		Map<String, Object> model = (Map<String, Object>) configuration.get("ViewModelItems");
		
		// processBoilerData hands these two maps to translateData and translateMetaData, so this
		// must run before data arrives.
		m_configuration = (Map<String, Object>) model.get("parameter");
		m_selections = (Map<String, Object>) configuration.get("Selections");
	}
	
	@Override
	public void processBoilerData(BoilerData boilerData) {
		
		if (boilerData.getMetaData() != null) {
			Map<String, String> tr = translateMetaData(boilerData, m_configuration, m_selections);
			// Metadata accumulates across calls; a key seen again overwrites its earlier value.
			m_metadata.putAll(tr);
		}
		
		// Parse data
		Map<String, Object> translatedData = translateData(boilerData.getData(), m_configuration, m_selections);
		
		for (String key : translatedData.keySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> transParameters = (Map<String, Object>) translatedData.get(key);
			
			// Items without a group number are dropped, so every item stored here has "group.nr",
			// which getParametersForGroup relies on.
			if (transParameters.get("group.nr") == null)
				continue;
			
			// The copy-on-write iterator reads a snapshot, so removing a match inside the loop
			// does not throw; a replaced item moves to the end of the list.
			for (Map<String, Object> p : m_parameters) {
				if (p.get("id").equals(transParameters.get("id"))) {
					m_parameters.remove(p);
				}
			}
			m_parameters.add(transParameters);
		}
		
	}
	
	@Override
	public BoilerData convertToBoilerData() {
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("parameter");
		
		Map<String, Object> parameters = new HashMap<>();
		
		for (Map<String, Object> item : m_parameters) {
			// "original.value" takes precedence over "trending.value", a trending Value is
			// unwrapped to its raw number or string, and items lacking an id or both values are
			// left out.
			if ((item.get("original.value") != null || item.get("trending.value") != null) && item.get("id") != null) {
	
				if (item.get("original.value") != null) {
					parameters.put(item.get("id").toString(), item.get("original.value"));
				} else if (item.get("trending.value") instanceof Value) {
					Value value = (Value)item.get("trending.value");
					parameters.put(item.get("id").toString(), value.originalValue());
				} else {
					parameters.put(item.get("id").toString(), item.get("trending.value"));
				}
			}
		}
		
		boilerData.setData(parameters);
		
		return boilerData;
	}
	
	public boolean isEmpty() {
		return m_parameters.isEmpty();
	}
	
	public List<Map<String, Object>> getParameters() {
		return m_parameters;
	}
	
	public void setParameters(List<Map<String, Object>> parameters) {
		m_parameters = parameters;
	}
	
	public List<Map<String, Object>> getParametersForGroup(String groupName) {
		List<Map<String, Object>> parametersForGroup = new ArrayList<>();
		
		for (Map<String, Object> item : m_parameters) {
			if (item.get("group.nr").equals(groupName)) {
				parametersForGroup.add(item);
			}
		}
		return parametersForGroup;
	}
	
	public Map<String, Object> getMetaData() {
		return m_metadata;
	}
	
}
