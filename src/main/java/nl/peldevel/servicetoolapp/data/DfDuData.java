package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The df/du data.
 */
public class DfDuData extends Data {

    private List<Map<String, Object>> m_DfDuItems;
    private Map<String, Object> m_configuration = null;
    private Map<String, Object> m_selections = null;

    /**
     * Default constructor.
     */
    public DfDuData () {
        // CopyOnWriteArrayList lets processBoilerData remove entries while iterating, because each
        // iterator works on a snapshot.
        m_DfDuItems = new CopyOnWriteArrayList<Map<String, Object>>();
    }

    /**
     * Copy constructor.
     *
     * @param a_data the df/du data to copy.
     */
    public DfDuData (DfDuData a_data) {
        // The maps and list are new, but the item maps inside are shared with the source, so
        // setDfDu on a copy also changes the original's items.
        if (a_data.m_configuration != null) {
            m_configuration = new HashMap<>(a_data.m_configuration);
        }
        if (a_data.m_selections != null) {
            m_selections = new HashMap<>(a_data.m_selections);
        }
        m_DfDuItems = new CopyOnWriteArrayList<>(a_data.m_DfDuItems);
        setOldData(a_data.isOldData());
    }

    public void newConfiguration(Map<String, Object> a_configuration) {
        // Takes only the "df.du" part of ViewModelItems, plus the shared Selections used for
        // select items.
        m_configuration = (Map<String, Object>) ((Map<String, Object>) a_configuration.get("ViewModelItems")).get("df.du");
        m_selections = (Map<String, Object>) a_configuration.get("Selections");
    }

    @Override
    public void processBoilerData(BoilerData a_data) {
        Map<String, Object> t_items = translateData(a_data.getData(), m_configuration, m_selections);
        for (String key : t_items.keySet()) {
            Map<String, Object> t_item = (Map<String, Object>) t_items.get(key);
            // Any earlier item with the same id is replaced, so each id appears at most once.
            for (Map<String, Object> item : m_DfDuItems) {
                if (item.get(ID).equals(t_item.get(ID))) {
                    m_DfDuItems.remove(item);
                }
            }
            m_DfDuItems.add(t_item);
        }
    }

    @Override
    public BoilerData convertToBoilerData() {
        BoilerData t_boilerData = new BoilerData();
        t_boilerData.setDataIdentifier("df.du");
        Map<String, Object> t_itemData = new HashMap<>();

        for (Map<String, Object> item : m_DfDuItems) {
            // && binds tighter than ||. An item is skipped when it has no id, or when it has
            // neither an original value nor a value.
            if (item.get(ORIGINAL_VALUE) == null && item.get(VALUE) == null || item.get(ID) == null) {
                continue;
            }
            // The raw value is preferred so the device gets back what it sent.
            if (item.get(ORIGINAL_VALUE) != null) {
                t_itemData.put(item.get(ID).toString(), item.get(ORIGINAL_VALUE));
            } else if (item.get(VALUE) instanceof Value) {
                t_itemData.put(item.get(ID).toString(), ((Value) item.get(VALUE)).originalValue());
            } else {
                t_itemData.put(item.get(ID).toString(), item.get(VALUE));
            }
        }

        t_boilerData.setData(t_itemData);
        return t_boilerData;
    }

    /**
     * Checks whether the container is empty.
     *
     * @return <code>true</code> if the container is empty, <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean isEmpty() {
        return m_DfDuItems.isEmpty();
    }

    /**
     * @return All df/du items.
     */
    public List<Map<String, Object>> getDfDuItems() {
        return m_DfDuItems;
    }

    /**
     * Sets all the df/du items.
     *
     * @param m_DfDuItems the df/du items to set.
     */
    public void setDfDuItems(List<Map<String, Object>> m_DfDuItems) {
        // The given list is stored as is, not copied.
        this.m_DfDuItems = m_DfDuItems;
    }

    /**
     * Retrieves the df/du item with the given id.
     *
     * @param a_id the id of the item to retrieve.
     * @return the df/du item with the corresponding id, or null if it was not
     *         found.
     */
    public Map<String, Object> getDfDuItem(String a_id) {
        for (Map<String, Object> item : m_DfDuItems) {
            if (item.get(ID).equals(a_id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Retrieves the DF value.
     *
     * @return the df value, or null if it was not found.
     */
    public Long getDfValue() {
        for (Map<String, Object> item : m_DfDuItems) {
            if (item.get(LABEL).equals("DF")) {
                // Rounds half up, so 2.5 becomes 3. The original value must be a Double.
                return Math.round((Double)((Value) item.get(VALUE)).originalValue());
            }
        }
        return null;
    }

    /**
     * Retrieves the DU value.
     *
     * @return the du value, or null if it was not found.
     */
    public Long getDuValue() {
        for (Map<String, Object> item : m_DfDuItems) {
            if (item.get(LABEL).equals("DU")) {
                return Math.round((Double)((Value) item.get(VALUE)).originalValue());
            }
        }
        return null;
    }

    public void setDfDu(Double a_df, Double a_du) {
        for (Map<String, Object> item : m_DfDuItems) {
            if (item.get(LABEL).equals("DF")) {
                item.put(Data.VALUE, new Value(a_df, null, null, null,
                        null, 0));
                // ORIGINAL_VALUE is updated too, because convertToBoilerData prefers it over
                // VALUE.
                item.put(Data.ORIGINAL_VALUE, a_df);
            }
            if (item.get(LABEL).equals("DU")) {
                item.put(Data.VALUE, new Value(a_du, null, null, null,
                        null, 0));
                item.put(Data.ORIGINAL_VALUE, a_du);
            }
        }
    }

}
