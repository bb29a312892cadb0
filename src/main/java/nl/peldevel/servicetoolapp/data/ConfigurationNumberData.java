/*
 * Keeps configuration-number items keyed by id in a copy-on-write list. Call newConfiguration
 * first so that processBoilerData can translate reports with the "configuration.nr" configuration.
 * Each processed item replaces any item with the same id. The CONFIG1 and CONFIG2 items can be
 * read as rounded numbers or overwritten, and convertToBoilerData sends the items back as an
 * id-to-value map.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationNumberData extends Data {
    private Map<String, Object> m_configuration = null;
    private Map<String, Object> m_selections = null;
    /**
     * The copy-on-write list lets processBoilerData remove items while it iterates, because each
     * iterator reads a snapshot.
     */
    private List<Map<String, Object>> m_ConfigurationNumberItems = new CopyOnWriteArrayList<Map<String, Object>>();

    public void newConfiguration(Map<String, Object> json) {
        this.m_configuration = (Map<String, Object>) ((Map<String, Object>) json.get("ViewModelItems")).get("configuration.nr");
        this.m_selections = (Map<String, Object>) json.get("Selections");
    }

    @Override
    public void processBoilerData(BoilerData data) {
        Map<String, Object> configurationNumberData = translateData(data.getData(), m_configuration, m_selections);
        for(String key: configurationNumberData.keySet()){
            Map<String, Object> item = (Map<String, Object>) configurationNumberData.get(key);
            // Every stored item with the same id is removed and the new one is appended, so an
            // update moves the item to the end. For example, [id 1, id 2] plus a new id 1 becomes
            // [id 2, id 1].
            for(Map<String, Object> itemCheck : m_ConfigurationNumberItems){
                // The stored items must have a non-null id.
                if(itemCheck.get("id").equals(item.get("id"))){
                    m_ConfigurationNumberItems.remove(itemCheck);
                }
            }
            m_ConfigurationNumberItems.add(item);
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData retVal = new BoilerData();
        retVal.setDataIdentifier("configuration.nr");

        Map<String,Object> data = new HashMap<>();

        for (Map<String,Object> livedataItem : m_ConfigurationNumberItems){
            // original.value takes precedence; items with no value or no id are left out.
            if(livedataItem.get("original.value") != null || livedataItem.get("trending.value") != null){
                if(livedataItem.get("id") != null){
                    if(livedataItem.get("original.value") != null){
                        data.put(livedataItem.get("id").toString(), livedataItem.get("original.value"));
                    } else {
                        if (livedataItem.get("trending.value") instanceof Value){
                            data.put(livedataItem.get("id").toString(), ((Value)livedataItem.get("trending.value")).originalValue());
                        } else {
                            data.put(livedataItem.get("id").toString(), livedataItem.get("trending.value"));
                        }
                    }
                }
            }
        }
        retVal.setData(data);
        return retVal;
    }

    @Override
    public boolean isEmpty(){
        return m_ConfigurationNumberItems.isEmpty();
    }

    /**
     * Every item scanned must have a non-null label. The matching trending.value must be a Value
     * wrapping a Double, which is rounded half up, so 12.5 gives 13. Returns null when no CONFIG1
     * item exists.
     */
    public Long getCN1Value(){
        for(Map<String,Object> cn_item : m_ConfigurationNumberItems){
            if(cn_item.get("label").equals("CONFIG1")){
                return Math.round((Double)((Value)cn_item.get("trending.value")).originalValue());
            }
        }
        return null;
    }

    public Long getCN2Value(){
        for(Map<String,Object> cn_item : m_ConfigurationNumberItems){
            if(cn_item.get("label").equals("CONFIG2")){
                return Math.round((Double)((Value)cn_item.get("trending.value")).originalValue());
            }
        }
        return null;
    }

    /**
     * Both labels are updated in one pass, and items whose label matches neither are untouched.
     * original.value is set as well, so convertToBoilerData, which prefers it, sends the new
     * numbers.
     */
    public void setConfigurationNumbers(Double cn1, Double cn2){
        for(Map<String,Object> cn_item : m_ConfigurationNumberItems){
            if(cn_item.get("label").equals("CONFIG1")){
                cn_item.put("trending.value", new Value(cn1, null, null, null, null, 0));
                cn_item.put("original.value", cn1);
            }
            if(cn_item.get("label").equals("CONFIG2")){
                cn_item.put("trending.value", new Value(cn2, null, null, null, null, 0));
                cn_item.put("original.value", cn2);
            }
        }
    }

}
