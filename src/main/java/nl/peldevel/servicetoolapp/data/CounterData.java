/*
 * Keeps counter items keyed by id plus metadata gathered from the reports. Call newConfiguration
 * first so that processBoilerData translates with the "counter" configuration. Each processed item
 * replaces any item with the same id, while metadata only accumulates. convertToBoilerData sends
 * the items back as an id-to-value map under the "counter" identifier.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CounterData extends Data {
    private Map<String,Object> m_configuration = null;
    private Map<String,Object> m_selections = null;
    private List<Map<String,Object>> m_counterItems = new CopyOnWriteArrayList<>();
    /**
     * Metadata is only added to or overwritten, so keys from earlier reports persist.
     * ConcurrentHashMap rejects null keys and values.
     */
    private Map<String,Object> m_metadata= new ConcurrentHashMap<>();

    public CounterData() {}

    /**
     * Makes new containers that still share the same item maps, so changing an item is visible in
     * both copies.
     */
    public CounterData(CounterData counterData) {
        if (counterData.m_configuration != null) {
            m_configuration = new HashMap<>(counterData.m_configuration);
        }
        if (counterData.m_selections != null) {
            m_selections = new HashMap<>(counterData.m_selections);
        }
        m_metadata = new ConcurrentHashMap<>(counterData.m_metadata);
        m_counterItems = new CopyOnWriteArrayList<Map<String,Object>>(counterData.m_counterItems);
        setOldData(counterData.isOldData());
    }

    public void newConfiguration(Map<String, Object> json) {
        this.m_configuration = (Map<String, Object>) ((Map<String, Object>) json.get("ViewModelItems")).get("counter");
        this.m_selections = (Map<String, Object>) json.get("Selections");
    }

    @Override
    public void processBoilerData(BoilerData data){
        // A report without metadata leaves the stored metadata unchanged.
        if(data.getMetaData() != null){
            Map<String,String> metadata = translateMetaData(data,m_configuration, m_selections);
            m_metadata.putAll(metadata);
        }
        Map<String, Object> counterData = translateData(data.getData(),m_configuration, m_selections);
        for(String key: counterData.keySet()){
            Map<String, Object> item = (Map<String, Object>) counterData.get(key);
            // Removes every item with the same id before appending, so an updated counter moves to
            // the end of the list.
            for(Map<String, Object> itemCheck : m_counterItems){
                if(itemCheck.get("id").equals(item.get("id"))){
                    m_counterItems.remove(itemCheck);
                }
            }
            m_counterItems.add(item);
        }
    }

    @Override
    public boolean isEmpty(){
        return m_counterItems.isEmpty();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Map<String,Object>> getCounterItems(){
        return m_counterItems;
    }

    /**
     * processBoilerData removes items while iterating this list. The default CopyOnWriteArrayList
     * allows that, while a fail-fast list can throw ConcurrentModificationException.
     */
    public void setCounterItems(List<Map<String,Object>> counterItems){
        m_counterItems = counterItems;
    }

    /**
     * Linear scan that returns the first match or null. Ids are compared with equals, so an id
     * stored as an Integer never matches the String argument.
     */
    public Map<String,Object> getCounterItem(String id) {
        for(Map<String, Object> item : m_counterItems){
            if(item.get("id").equals(id)) return item;
        }
        return null;
    }

    public Map<String,Object> getMetaData(){
        return m_metadata;
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData retVal = new BoilerData();
        retVal.setDataIdentifier("counter");

        Map<String,Object> data = new HashMap<>();

        for (Map<String,Object> counter : m_counterItems){
            // original.value takes precedence over trending.value; items with no value or no id
            // are left out.
            if(counter.get("original.value") != null || counter.get("trending.value") != null){
                if(counter.get("id") != null){
                    if(counter.get("original.value") != null){
                        data.put(counter.get("id").toString(), counter.get("original.value"));
                    } else {
                        if (counter.get("trending.value") instanceof Value){
                            data.put(counter.get("id").toString(), ((Value)counter.get("trending.value")).originalValue());
                        } else {
                            data.put(counter.get("id").toString(), counter.get("trending.value"));
                        }
                    }
                }
            }
        }
        retVal.setData(data);
        return retVal;
    }
}
