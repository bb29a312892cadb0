/*
 * Keeps trend samples and metadata for the selected boiler, one map per sample item.
 * newConfiguration takes the "sample" section and the selections. processBoilerData ignores data
 * from any other device, merges translated metadata and replaces stored items by id.
 * convertToBoilerData rebuilds an id-to-value map tagged "sample". Readers fetch items by group or
 * label, or test whether any item lies outside group "0"; concurrent collections let them iterate
 * during updates.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;

public class TrendingData extends Data {

	private Map<String, Object> m_configuration = null;
	private Map<String, Object> m_selections = null;
	private Map<String, Object> m_metadata = new ConcurrentHashMap<>();
	private List<Map<String, Object>> m_trendingItems = new CopyOnWriteArrayList<>();
	
	public TrendingData() {
	}
	
	/**
	 * New collections around the same item maps as the source.
	 */
	public TrendingData(TrendingData trendingData) {
		if (trendingData.m_configuration != null) {
			m_configuration = new HashMap<>(trendingData.m_configuration);
		}
		if (trendingData.m_selections != null) {
			m_selections = new HashMap<>(trendingData.m_selections);
		}
		m_metadata = new ConcurrentHashMap<>(trendingData.m_metadata);
		m_trendingItems = new CopyOnWriteArrayList<>(trendingData.m_trendingItems);
		setOldData(trendingData.isOldData());
	}

	@SuppressWarnings("unchecked")
	public void newConfiguration(Map<String, Object> configuration) {

		// From config find this ViewModelItems
		Map<String, Object> model = (Map<String, Object>) configuration.get("ViewModelItems");

		m_configuration = (Map<String, Object>) model.get("sample");
		m_selections = (Map<String, Object>) configuration.get("Selections");
	}

	@SuppressWarnings("unchecked")
	public void processBoilerData(BoilerData boilerData) {

		//prevent the data from the wrong device being processed
		if (!MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getDeviceId()
				.equals(boilerData.getDeviceId())) {
			// The check comes before metadata is merged, so data from another device changes
			// neither items nor metadata.
			return;
		}

		if (boilerData.getMetaData() != null) {
			Map<String, String> tr = translateMetaData(boilerData, m_configuration, m_selections);
			m_metadata.putAll(tr);
		}

		// Parse data
		Map<String, Object> translatedData = translateData(boilerData.getData(), m_configuration, m_selections);

		// Unlike the parameter handler, items without a group number are kept here.
		for (String key : translatedData.keySet()) {
			Map<String, Object> trendingItem = (Map<String, Object>) translatedData.get(key);

			for (Map<String, Object> ti : m_trendingItems) {
				// A stored item without an id is never replaced; the loop reads a snapshot, so
				// removing inside it is allowed.
				if (ti.get("id") != null && ti.get("id").equals(trendingItem.get("id"))) {
					m_trendingItems.remove(ti);
				}
			}
			m_trendingItems.add(trendingItem);
		}
	}

	@Override
	public BoilerData convertToBoilerData() {
		BoilerData boilerData = new BoilerData();
		boilerData.setDataIdentifier("sample");
		
		Map<String, Object> trendingItems = new HashMap<>();
		
		for (Map<String, Object> item : m_trendingItems) {
			// Same precedence as the other handlers: "original.value", then an unwrapped trending
			// Value, then the raw trending value.
			if ((item.get("original.value") != null || item.get("trending.value") != null) && item.get("id") != null) {
	
				if (item.get("original.value") != null) {
					trendingItems.put(item.get("id").toString(), item.get("original.value"));
				} else if (item.get("trending.value") instanceof Value) {
					Value value = (Value)item.get("trending.value");
					trendingItems.put(item.get("id").toString(), value.originalValue());
				} else {
					trendingItems.put(item.get("id").toString(), item.get("trending.value"));
				}
			}
		}
		
		boilerData.setData(trendingItems);
		
		return boilerData;
	}
	
	public boolean isEmpty() {
		return m_trendingItems.isEmpty();
	}

	/**
	 * Gives false as soon as one item has a group other than "0". An empty list, or items only in
	 * group "0" or with no group, give true. Example: groups "0" and "3" give false, only "0"
	 * gives true.
	 */
	public boolean isEmptyWithoutState() {
		for(Map<String, Object> trendingItem : m_trendingItems) {
			if (trendingItem.get("group.nr") != null && !trendingItem.get("group.nr").equals("0")) {
				return false;
			}
		}

		return true;
	}
	
	public List<Map<String, Object>> getTrendingItems() {
		return m_trendingItems;
	}
	
	public void setTrendingItems(List<Map<String, Object>> trendingItems) {
		m_trendingItems = trendingItems;
	}
	
	public List<Map<String, Object>> getTrendingItemsInGroup(String group) {
		List<Map<String, Object>> trendingItems = new ArrayList<>();

		for (Map<String, Object> item : m_trendingItems) {
			if (item.get("group.nr") != null && item.get("group.nr").equals(group)) {
				trendingItems.add(item);
			}
		}
		return trendingItems;
	}
	
	/**
	 * The first match in list order wins; because replaced items move to the end, the match for a
	 * shared label can change after an update.
	 */
	public Map<String, Object> getTrendingItemWithLabel(String label) {
		for (Map<String, Object> item : m_trendingItems) {
			if (item.get("label") != null && item.get("label").equals(label)) {
				return item;
			}
		}
		return null;
	}

	public Map<String, Object> getMetaData() {
		return m_metadata;
	}
	
	public Map<String, Object> getConfiguration() {
		// Returns the stored "sample" section itself, not a copy.
		return m_configuration;
	}

}
