/*
 * Describes one subscreen by name and type and holds its configuration items in named groups, each
 * a map from key to ConfigurationItem. Groups can be read one at a time or merged into one map.
 * Two subscreens are equal when name, type and all groups match.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;

public class Subscreen {

	private String m_subscreenName;
	private String m_subscreenType;
	private Map<String, Map<String, ConfigurationItem>> m_subscreenGroups = new HashMap<>();
	
	public String getSubscreenName() {
		return m_subscreenName;
	}
	
	public void setSubscreenName(String name) {
		this.m_subscreenName = name;
	}
	
	public String getSubscreenType() {
		return m_subscreenType;
	}
	
	public void setSubscreenType(String type) {
		this.m_subscreenType = type;
	}
	
	public void setSubscreenGroup(String key, Map<String, ConfigurationItem> group) {
		m_subscreenGroups.put(key, group);
	}
	
	public Map<String, ConfigurationItem> getSubscreenGroup(String key) {
		return m_subscreenGroups.get(key);
	}
	
	/**
	 * Builds a new map from all groups; when two groups share a key, whichever group comes later
	 * in HashMap order wins.
	 */
	public Map<String, ConfigurationItem> getAllSubscreenGroups() {
		Map<String, ConfigurationItem> result = new HashMap<>();
		for (String key : new ArrayList<>(m_subscreenGroups.keySet())) {
			result.putAll(getSubscreenGroup(key));
		}
		return result;
	}
	
	public Set<String> getGroupNames() {
		// The returned set is a live view of the group map, so removing a name from it removes
		// that group.
		return m_subscreenGroups.keySet();
	}
	
    @Override
    public boolean equals(Object object) {
    	if (!(object instanceof Subscreen)) {
    		return false;
    	}
    	Subscreen other = (Subscreen) object;
    	return other.m_subscreenName.equals(m_subscreenName) && other.m_subscreenType.equals(m_subscreenType) && other.m_subscreenGroups.equals(m_subscreenGroups);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the three fields equals compares, so equal subscreens hash alike.
        return m_subscreenName.hashCode() + m_subscreenType.hashCode() + m_subscreenGroups.hashCode();
    } 
    
}
