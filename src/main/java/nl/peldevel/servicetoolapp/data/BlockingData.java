/*
 * Holds blocking records grouped by a numeric string key, each as a list of item maps. Call
 * newConfiguration first so that processBoilerData can pass the configuration and selections to
 * translateData. processBoilerData replaces every group from the incoming report.
 * convertToBoilerData turns the groups back into a "blockings" map with the "error" identifier.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BlockingData extends Data {
    private Map<String, Object> m_configuration;
    private Map<String, Object> m_selections;
    private Map<String, List<Map<String, Object>>> m_blockings;

    public BlockingData() {
        // Configuration and selections stay null until newConfiguration is called.
        this.m_blockings = new ConcurrentHashMap<>();
    }

    /**
     * Copies the top-level maps only, so the item lists and item maps are shared with the source.
     */
    public BlockingData(BlockingData blockingData){
        if (blockingData.m_configuration != null) {
            m_configuration = new HashMap<>(blockingData.m_configuration);
        }
        if (blockingData.m_selections != null) {
            m_selections = new HashMap<>(blockingData.m_selections);
        }

        m_blockings = new ConcurrentHashMap<>(blockingData.m_blockings);
        setOldData(blockingData.isOldData());
    }

    public void newConfiguration(Map<String, Object> json) {
        // The json must hold a "ViewModelItems" map, otherwise the get on its result throws
        // NullPointerException.
        this.m_configuration = (Map<String, Object>) ((Map<String, Object>) json.get("ViewModelItems")).get("error");
        this.m_selections = (Map<String, Object>) json.get("Selections");
    }

    @Override
    public void processBoilerData(BoilerData boilerData) {
        Map<String, Object> blockings = (Map<String, Object>) boilerData.getData().get("blockings");
        // A fresh map is made on each call, so groups missing from the new report disappear, and a
        // report without "blockings" leaves this object empty.
        m_blockings = new ConcurrentHashMap<>();
        if (blockings != null) {
            for (String key : (Set<String>) blockings.keySet()) {
                // Each group must be a map holding its items under "blocking.data".
                Map<String, Object> blockingData = (Map<String, Object>) ((Map<String, Object>) blockings.get(key)).get("blocking.data");

                blockingData = translateData(blockingData, m_configuration, m_selections, "H");

                List<Map<String, Object>> blocking = new ArrayList<>();
                // The item order follows the iteration order of the translated map.
                for (String id : blockingData.keySet()) {
                    blocking.add((Map<String, Object>) blockingData.get(id));
                }
                m_blockings.put(key, blocking);
            }
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData retVal = new BoilerData();
        retVal.setDataIdentifier("error");

        Map<String, Object> data = new HashMap<>();

        Map<String, Object> blockings = new HashMap<>();

        for (String blockingId : m_blockings.keySet()) {
            Map<String, Object> blocking = new HashMap<>();
            Map<String, Object> blockingData = new HashMap<>();
            List<Map<String, Object>> blockingList = m_blockings.get(blockingId);
            for (Map<String, Object> livedataItem : blockingList) {
                // Items with neither value, or without an id, are left out. original.value takes
                // precedence over trending.value, and a Value is unwrapped to its original value.
                if (livedataItem.get("original.value") != null || livedataItem.get("trending.value") != null) {
                    if (livedataItem.get("id") != null) {
                        if (livedataItem.get("original.value") != null) {
                            blockingData.put(livedataItem.get("id").toString(), livedataItem.get("original.value"));
                        } else {
                            if (livedataItem.get("trending.value") instanceof Value) {
                                blockingData.put(livedataItem.get("id").toString(), ((Value) livedataItem.get("trending.value")).originalValue());
                            } else {
                                blockingData.put(livedataItem.get("id").toString(), livedataItem.get("trending.value"));
                            }
                        }
                    }
                }
            }
            // Rebuilds the shape processBoilerData reads: blockings, then key, then
            // "blocking.data", then id mapped to value.
            blocking.put("blocking.data", blockingData);
            blockings.put(blockingId, blocking);
        }
        data.put("blockings", blockings);
        retVal.setData(data);
        return retVal;
    }

    /**
     * The given map is stored as is, not copied.
     */
    public void setBlockings(Map<String, List<Map<String, Object>>> blockingMap) {
        this.m_blockings = blockingMap;
    }

    public List<Map<String, Object>> blockingForId(String id) {
        return m_blockings.get(id);
    }

    public int getAmountOfBlockings() {
        return m_blockings.size();
    }

    /**
     * Keys are compared as integers, so with keys "3", "12" and "7" the result is "3". A
     * non-numeric key throws NumberFormatException. With no groups the result is "2147483647".
     */
    public String getStartingId() {
        int lowestId = Integer.MAX_VALUE;
        for (String id : m_blockings.keySet()) {
            int intId = Integer.valueOf(id).intValue();
            if (intId <= lowestId) {
                lowestId = intId;
            }
        }
        Integer iLowestId = lowestId;
        return iLowestId.toString();
    }

    /**
     * With no groups the result is "-2147483648".
     */
    public String getHighestId() {
        int highestId = Integer.MIN_VALUE;
        for (String id : m_blockings.keySet()) {
            int intId = Integer.valueOf(id).intValue();
            if (intId >= highestId) {
                highestId = intId;
            }
        }
        Integer iHighestId = highestId;
        return iHighestId.toString();
    }

    @Override
    public boolean isEmpty() {
        return m_blockings.isEmpty();
    }
}
