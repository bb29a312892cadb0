/*
 * Turns each view model it receives into a list of Subscreen objects, one for each key of the
 * "ViewModelItems" map, and tells registered listeners when that list changes. newViewModel
 * attaches each configuration item's named selection set from the "Selections" map, then files the
 * item into a group of its subscreen through insertConfigurationItem. The new list replaces
 * m_currentSubscreens only when it differs from the stored one. Listeners are notified without
 * arguments and read the result through getCurrentSubscreens.
 */
package nl.peldevel.servicetoolapp.business.subscreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.ViewModelListener;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;

public class SubscreenController implements ViewModelListener
{
    /**
     * A copy-on-write list, so a listener may add or remove itself during newSubscreens; the
     * iterator below walks a snapshot taken before the loop.
     */
    private final List<SubscreensListener> m_listeners;
    /**
     * Null until the first view model arrives, so getCurrentSubscreens returns null before then.
     */
    private List<Subscreen> m_currentSubscreens;

    public SubscreenController()
    {
        m_listeners = new CopyOnWriteArrayList<>();
        m_currentSubscreens = null;
    }

    public void setNewSubscreenListener(SubscreensListener l)
    {
        m_listeners.add(l);
    }

    public void removeNewSubscreenListener(SubscreensListener l)
    {
        m_listeners.remove(l);
    }

    @Override
    public void newViewModel(Map<String, Object> newViewModel)
    {
        Map<String, Object> items = (Map<String, Object>) newViewModel.get("ViewModelItems");
        Map<String, Map<String, Object>> selectionsMap = (Map<String, Map<String, Object>>) newViewModel.get("Selections");

        List<Subscreen> subscreenlist = new ArrayList<>();

        Set<String> subscreenkeyset = items.keySet();
        for (String subscreenitem : subscreenkeyset)
        {
            Subscreen subscreen = new Subscreen();
            subscreen.setSubscreenName(getLanguageIdForSubscreenType(subscreenitem));
            subscreen.setSubscreenType(subscreenitem);

            Map<String, Object> configurationsitems = (Map) items.get(subscreenitem);

            Set<String> members = configurationsitems.keySet();
            for (String m : members)
            {
                ConfigurationItem configurationItem = (ConfigurationItem) configurationsitems.get(m);

                // Items without a selections set keep whatever selections they already had; a set
                // name missing from selectionsMap stores null.
                if (configurationItem.getSelectionsSet() != null)
                {
                    Map<String, Object> selections = selectionsMap.get(configurationItem.getSelectionsSet());
                    configurationItem.setSelections(selections);
                }

                insertConfigurationItem(configurationItem, subscreen);
            }

            subscreenlist.add(subscreen);
        }

        // List.equals compares elements pairwise with Subscreen.equals, so sending a view model
        // equal to the last one keeps the old list and notifies nobody.
        if (m_currentSubscreens == null || !m_currentSubscreens.equals(subscreenlist))
        {
            m_currentSubscreens = subscreenlist;
            Iterator<SubscreensListener> i = m_listeners.iterator();

            while (i.hasNext())
            {
                SubscreensListener subscreensListener = i.next();
                subscreensListener.newSubscreens();
            }


        }
    }

    public List<Subscreen> getCurrentSubscreens()
    {
        return m_currentSubscreens;
    }

    /**
     * Items without a group share the "noGroup" bucket, and groups are created on first use. An
     * item whose configuration id matches an earlier one in the same group replaces it.
     */
    private void insertConfigurationItem(ConfigurationItem item, Subscreen subscreen)
    {
        String subscreenGroupName = item.getGroup();
        if (subscreenGroupName == null)
        {
            subscreenGroupName = "noGroup";
        }

        Map<String, ConfigurationItem> subscreenGroup = subscreen.getSubscreenGroup(subscreenGroupName);
        if (subscreenGroup == null)
        {
            subscreenGroup = new HashMap<>();
            subscreen.setSubscreenGroup(subscreenGroupName, subscreenGroup);
        }

        subscreenGroup.put(item.getConfigurationId(), item);
    }

    /**
     * Maps a subscreen type key to a fixed id string used as the subscreen name. Matching is exact
     * and case-sensitive. Any other type, such as "Sample", returns the four-letter string "null",
     * not a null reference.
     */
    private String getLanguageIdForSubscreenType(String subscreenType)
    {
        if (subscreenType.equals("sample"))
        {
            return "1961";
        }
        else if (subscreenType.equals("identification"))
        {
            return "2000";
        }
        else if (subscreenType.equals("counter"))
        {
            return "1782";
        }
        else if (subscreenType.equals("parameter"))
        {
            return "1088";
        }
        else if (subscreenType.equals("error"))
        {
            return "1483";
        }
        else if (subscreenType.equals("failure"))
        {
            return "1482";
        }
        else if (subscreenType.equals("df.du"))
        {
            return "1962";
        }
        else if (subscreenType.equals("service.code"))
        {
            return "2050";
        }

        return "null";
    }
}
