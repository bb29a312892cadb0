/*
 * Keeps a boiler's service code items, one map per item. newConfiguration selects the
 * "service.code" section and the selections. processBoilerData translates incoming data with them
 * and replaces stored items by id. convertToBoilerData turns the items back into an id-to-value
 * map tagged "service.code". Two lookups split the items by label: the first labelled
 * "SERVICE_CODE", or the first with any other label or none.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceCodeData extends Data {

	private Map<String, Object> m_configuration = null;
	private Map<String, Object> m_selections = null;
	private List<Map<String, Object>> m_serviceCodeItems = new CopyOnWriteArrayList<>();
	
	public ServiceCodeData() {
	}
	
	/**
	 * The collections are new, but the item maps are shared with the source.
	 */
	public ServiceCodeData(ServiceCodeData serviceCodeData) {
		if (serviceCodeData.m_configuration != null) {
			m_configuration = new HashMap<>(serviceCodeData.m_configuration);
		}
		if (serviceCodeData.m_selections != null) {
			m_selections = new HashMap<>(serviceCodeData.m_selections);
		}
		m_serviceCodeItems = new CopyOnWriteArrayList<>(serviceCodeData.m_serviceCodeItems);
		setOldData(serviceCodeData.isOldData());
	}

	@SuppressWarnings("unchecked")
	public void newConfiguration(Map<String, Object> configuration) {
		
		// From config find this ViewModelItems
		Map<String, Object> model = (Map<String, Object>) configuration.get("ViewModelItems");

		m_configuration = (Map<String, Object>) model.get("service.code");
		m_selections = (Map<String, Object>) configuration.get("Selections");
	}

	@SuppressWarnings({ "unchecked" })
	public void processBoilerData(BoilerData boilerData) {

		// Unlike the parameter and sample handlers, no metadata is read and every translated item
		// is kept, whether or not it has a group number.
		Map<String, Object> translatedData = translateData(boilerData.getData(), m_configuration, m_selections);

		for (String key : translatedData.keySet()) {
			Map<String, Object> serviceCode = (Map<String, Object>) translatedData.get(key);

			// The loop reads a snapshot, so removing within it is allowed; every stored item is
			// expected to carry an "id".
			for (Map<String, Object> sc : m_serviceCodeItems) {
				if (sc.get("id").equals(serviceCode.get("id"))) {
					m_serviceCodeItems.remove(sc);
				}
			}
			m_serviceCodeItems.add(serviceCode);
		}
	}
	
	public void setServiceCodeItems(List<Map<String, Object>> serviceCodeItems) {
		m_serviceCodeItems = serviceCodeItems;
	}

	@Override
	public BoilerData convertToBoilerData() {
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("service.code");
		
		Map<String, Object> serviceCodeItems = new HashMap<>();
		
		for (Map<String, Object> item : m_serviceCodeItems) {
			// Example: an item {id: 12, trending.value: a Value holding 3.0} becomes the entry
			// "12" -> 3.0; an "original.value" on the same item would be used instead.
			if ((item.get("original.value") != null || item.get("trending.value") != null) && item.get("id") != null) {
	
				if (item.get("original.value") != null) {
					serviceCodeItems.put(item.get("id").toString(), item.get("original.value"));
				} else if (item.get("trending.value") instanceof Value) {
					Value value = (Value)item.get("trending.value");
					serviceCodeItems.put(item.get("id").toString(), value.originalValue());
				} else {
					serviceCodeItems.put(item.get("id").toString(), item.get("trending.value"));
				}
			}
		}
		
		boilerData.setData(serviceCodeItems);
		
		return boilerData;
	}
	
	@Override
	public boolean isEmpty() {
		return m_serviceCodeItems.isEmpty();
	}

	public Map<String, Object> getNextServiceCodeItem() {
		for (Map<String, Object> item : m_serviceCodeItems) {
			if (item.get("label") != null && item.get("label").equals("SERVICE_CODE")) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first item whose label is missing or differs from "SERVICE_CODE", or null when
	 * every item has that label or the list is empty.
	 */
	public Map<String, Object> getCancellPossibleItem() {
		for (Map<String, Object> item : m_serviceCodeItems) {
			if (item.get("label") != null && item.get("label").equals("SERVICE_CODE")) {
			} else 
				return item;
		}
		return null;
	}

}
