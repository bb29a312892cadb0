/*
 * Supplies the reset-counters list rows from its own item list instead of the ArrayAdapter's
 * array. Each row's label and checkbox are bound to one ResetCounterItem. Each checkbox reports
 * changes directly to its item, so getCheckedItems only scans the items' flags.
 */
package nl.peldevel.servicetoolapp.ui.edit;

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

import nl.peldevel.servicetoolapp_android.R;

public class ResetCountersListAdapter extends ArrayAdapter<ResetCounterItem>
{
    private List<ResetCounterItem> m_availableItems = new CopyOnWriteArrayList<>();

    private LayoutInflater inflater;

    public ResetCountersListAdapter(Context context, int textViewResourceId)
    {
        // The superclass gets an empty array; getCount and getItem are overridden to read
        // m_availableItems.
        super(context, textViewResourceId, new ResetCounterItem[0]);
        inflater = LayoutInflater.from(context);
    }

    public List<ResetCounterItem> getAvailableItems()
    {
        return m_availableItems;
    }

    /**
     * Replaces the list reference without notifying observers; the fragment sets it before
     * attaching the adapter.
     */
    public void setAvailableItems(List<ResetCounterItem> availableItems) {
        this.m_availableItems = availableItems;
    }

    @Override
    public ResetCounterItem getItem(int position)
    {
        // A position past the end yields null instead of an exception.
        if (m_availableItems.size() <= position)
            return null;

        return m_availableItems.get(position);
    }

    public List<ResetCounterItem> getCheckedItems()
    {
        List<ResetCounterItem> checkedItems = new ArrayList<>();
        for (ResetCounterItem item : m_availableItems) {
            if (item.isChecked())
                checkedItems.add(item);
        }

        return checkedItems;
    }

    @Override
    public int getCount()
    {
        return m_availableItems.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ResetCounterItem item = getItem(position);

        ResetCounterItemHolder holder = null;
        // New rows are inflated and given a holder in their tag; recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reset_counter_list_item, parent, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.reset_counter_label);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.reset_counter_checkBox);
            holder = new ResetCounterItemHolder();
            holder.labelView = labelView;
            holder.checkBox = checkBox;

            convertView.setTag(holder);
        }

        if (holder == null)
            holder = (ResetCounterItemHolder) convertView.getTag();

        holder.labelView.setText(item.getLabel());
        holder.checkBox.setTag(position);
        // The listener is switched to this item before setChecked, so the state update reaches
        // this item; in the opposite order a recycled checkbox would pass this row's state to the
        // item it showed before.
        holder.checkBox.setOnCheckedChangeListener(item);
        holder.setChecked(item.isChecked());

        return convertView;
    }

    public static class ResetCounterItemHolder {

        private TextView labelView;
        private CheckBox checkBox;

        public void setChecked(boolean checked)
        {
            checkBox.setChecked(checked);
        }
    }
}
