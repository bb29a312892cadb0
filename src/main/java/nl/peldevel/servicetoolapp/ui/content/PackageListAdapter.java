/*
 * Feeds a ListView with a mix of section headers and checkable package rows, read from its own
 * item list rather than the ArrayAdapter's array. getView picks a row layout by item type and
 * binds it through a holder cached on the view. Each bound package item gets this adapter as its
 * check listener, and row clicks toggle the checkbox. Every change in checked state ends in a call
 * to the SelectedPackagesUpdatedListener, and getCheckedItems collects the packages currently
 * ticked.
 */
package nl.peldevel.servicetoolapp.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Adapter that contains the list of the package list that are available in the menu.
 */
public class PackageListAdapter extends ArrayAdapter<PackageListItem> implements View.OnClickListener, PackageListCheckedListener
{
    /**
     * Backing list for getCount, getItem and getCheckedItems; the superclass gets an empty array,
     * so its own storage stays empty.
     */
    private List<PackageListItem>           m_availableItems = new CopyOnWriteArrayList<>();
    private LayoutInflater                  inflater;
    private final SelectedPackagesUpdatedListener m_listener;
    private final LanguageParser m_languageParser;

    /**
     * @param context The current context. This value cannot be null.
     * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param listener of the checked packages
     */
    public PackageListAdapter(Context context, int textViewResourceId, SelectedPackagesUpdatedListener listener)
    {
        super(context, textViewResourceId, new PackageListItem[0]);
        inflater = LayoutInflater.from(context);
        m_listener = listener;
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
    }

    public List<PackageListItem> getAvailableItems()
    {
        return m_availableItems;
    }

    public void setAvailableItems(List<PackageListItem> availableItems)
    {
        // Replaces the backing list by reference; no data-change notification is made here.
        m_availableItems = availableItems;
    }

    @Override
    public PackageListItem getItem(int position)
    {
        // Positions past the end yield null instead of an index exception.
        if (m_availableItems.size() <= position)
        {
            return null;
        }

        return m_availableItems.get(position);
    }

    public List<PackageListPackageItem> getCheckedItems()
    {
        List<PackageListPackageItem> result = new ArrayList<>();
        // Section entries are skipped; checked packages keep their list order.
        for (final PackageListItem item : m_availableItems)
        {
            if(item instanceof PackageListPackageItem)
            {
                final PackageListPackageItem pli = (PackageListPackageItem)item;
                if(pli.isChecked())
                {
                    result.add(pli);
                }
            }
        }
        return result;
    }

    @Override
    public int getCount()
    {
        return m_availableItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final PackageListItem item = getItem(position);
        // Type 1 gets a package row, any other type a section row.
        return item.getType() == PackageListPackageItem.ITEM_TYPE ?
                getItemView(convertView, parent, item) : getSectionView(convertView, parent, item);
    }


    public View getItemView(View convertView, ViewGroup parentView, PackageListItem navDrawerItem)
    {
        PackageListPackageItem menuItem = (PackageListPackageItem) navDrawerItem;
        // Each binding points the item's callback at this adapter, so check changes reach
        // packageListChecked.
        menuItem.setListener(this);

        PackageItemHolder holder = null;

        // Only a fresh view is inflated and given a holder and click listener; recycled views
        // reuse the holder stored as their tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.package_list_menu_item, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.menuitem_label);
            TextView subLabelView = (TextView) convertView.findViewById(R.id.menuitem_sublabel);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.menuitem_checkBox);
            TextView sizeView = (TextView) convertView.findViewById(R.id.menuitem_size_label);

            holder = new PackageItemHolder();
            holder.labelView = labelView;
            holder.subLabelView = subLabelView;
            holder.sizeView = sizeView;
            holder.checkBox = checkBox;

            convertView.setTag(holder);
            convertView.setOnClickListener(this);
        }
        if (holder == null)
        {
            holder = (PackageItemHolder) convertView.getTag();
        }

        holder.labelView.setText(menuItem.getLabel());

        // The branches cover every checked and updated combination; an unchecked item shows the
        // same text whether updated or not.
        if (menuItem.isChecked() && menuItem.isUpdated())
        {
            holder.subLabelView.setText(m_languageParser.textForId("5021"));
        }
        else if (menuItem.isChecked() && !menuItem.isUpdated())
        {
            String text = m_languageParser.textForId("5017");
            holder.subLabelView.setText(text);
        }
        else if (!menuItem.isChecked())
        {
            holder.subLabelView.setText(m_languageParser.textForId("5022"));
        }
        // Size is in bytes divided by 1024 * 1024, so 5242880 shows as 5.00 MB; the decimal
        // separator follows the default locale.
        holder.sizeView.setText(String.format("%.2f MB", menuItem.getSize() / (1024 * 1024)));
        // The listener is swapped before the state is set, so when a recycled checkbox flips, the
        // new item receives onCheckedChanged, not the item this view showed before.
        holder.checkBox.setOnCheckedChangeListener(menuItem);
        holder.checkBox.setChecked(menuItem.isChecked());

        return convertView;
    }

    public View getSectionView(View convertView, ViewGroup parentView, PackageListItem navDrawerItem)
    {
        PackageListSectionItem menuItem = (PackageListSectionItem) navDrawerItem;
        SectionHolder holder = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.navigation_drawer_section_item, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.section_label);
            holder = new SectionHolder();
            holder.labelView = labelView;
            convertView.setTag(holder);
        }
        if (holder == null)
        {
            holder = (SectionHolder) convertView.getTag();
        }

        holder.labelView.setText(menuItem.getLabel());

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the two values 0 and 1 from getItemViewType, so a recycled view is only reused
        // for a row of the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int i)
    {
        // Sections report false, so only package rows respond to clicks.
        return getItem(i).isEnabled();
    }

    @Override
    public void onClick(View v)
    {
        // Toggling always changes the state, so the item's onCheckedChanged fires and calls
        // packageListChecked, and the listener below is then called again: one row click notifies
        // twice.
        if (v.getTag() instanceof PackageItemHolder)
        {
            PackageItemHolder holder = (PackageItemHolder) v.getTag();
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }

        m_listener.selectedPackagesUpdated();
    }

    @Override
    public void packageListChecked()
    {
        m_listener.selectedPackagesUpdated();
    }

    private class SectionHolder
    {
        private TextView labelView;
    }

    /**
     * setChecked goes through the checkbox, so it also fires the bound item's check listener.
     */
    public static class PackageItemHolder
    {
        private TextView labelView;
        private TextView subLabelView;
        private TextView sizeView;
        private CheckBox checkBox;

        public void setChecked(boolean checked)
        {
            checkBox.setChecked(checked);
        }
    }
}
