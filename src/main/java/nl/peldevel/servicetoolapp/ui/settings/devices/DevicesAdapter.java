/*
 * Backs a device list that mixes selectable device rows with non-selectable section headers. The
 * whole backing list is replaced through setDeviceItems, which swaps the list and fires the change
 * notice on the main thread. Count, item lookup, enabled state and row views all read that one
 * list. Each row picks its layout from the item's type and shows the item's label. Item equality
 * compares label, connection type and device information.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.Objects;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController.ConnectionType;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp_android.R;

class DevicesAdapter extends ArrayAdapter<DevicesAdapter.DeviceItem> {

    private Set<DeviceItem> m_deviceItemSet = new HashSet<>();
    /**
     * Starts empty, so getCount is 0 until the first posted setDeviceItems has run.
     */
    private List<DeviceItem> m_deviceItems = new CopyOnWriteArrayList<>();

    public DevicesAdapter(Context context) {
        super(context, 0);
    }

    /**
     * The list is kept by reference, not copied. It is set together with the change notice on the
     * main looper, so this may be called from any thread.
     */
    public void setDeviceItems(List<DeviceItem> deviceItems) {
        // The swap runs later on the main thread, so getCount and getItem keep using the old list
        // until that message is handled.
        new Handler(Looper.getMainLooper()).post(() -> {
            m_deviceItems = deviceItems;
            notifyDataSetChanged();
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers return false here, so the list treats those rows as not selectable or
        // clickable.
        return m_deviceItems.get(position).isEnabled();
    }

    @Override
    public int getCount() {
        return m_deviceItems.size();
    }

    @Override
    public DeviceItem getItem(int position) {
        return m_deviceItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call, so the layout always fits this position's type
        // whatever view was passed in for reuse.
        DeviceItem item = m_deviceItems.get(position);

        Context context = parent.getContext();
        View view;
        if (item.getType() == DeviceItem.TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.device_list_section, parent, false);
        }

        // Both row layouts must contain a view with this id from the BLE library's resources, or
        // findViewById gives null and setText throws.
        TextView nameTextView = view.findViewById(nl.peldevel.ble.R.id.text);
        nameTextView.setText(item.getLabel());

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types match the two item kinds, TYPE_ITEM (0) and TYPE_SECTION (1).
        return 2;
    }

    /**
     * A header row with connection type NONE and no device information. It is always disabled.
     */
    static class DeviceSection extends DeviceItem {
        public DeviceSection(String label) {
            super(label, ConnectionType.NONE);
        }

        @Override
        public int getType() {
            return DeviceItem.TYPE_SECTION;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * One selectable row with a label and a connection type. Its device information stays null
     * until setDeviceInformation is called.
     */
    static class DeviceItem {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SECTION = 1;

        private String m_label;
        private ConnectionType m_connectionType;

        private DeviceInformation m_deviceInformation;

        public DeviceItem(String label, ConnectionType connectionType) {
            m_label = label;
            m_connectionType = connectionType;
        }

        public String getLabel() {
            return m_label;
        }

        public ConnectionType getConnectionType() {
            return m_connectionType;
        }

        public DeviceInformation getDeviceInformation() {
            return m_deviceInformation;
        }

        public void setDeviceInformation(DeviceInformation deviceInformation) {
            m_deviceInformation = deviceInformation;
        }

        public int getType() {
            return TYPE_ITEM;
        }

        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because classes are compared exactly, a DeviceSection never equals a plain
            // DeviceItem, even when label and connection type match.
            if (o == null || getClass() != o.getClass()) return false;
            DeviceItem that = (DeviceItem) o;
            return Objects.equals(m_label, that.m_label) &&
                    m_connectionType == that.m_connectionType &&
                    Objects.equals(m_deviceInformation, that.m_deviceInformation);
        }

        @Override
        public int hashCode() {
            // The hash uses the same three fields as equals. Changing the device information after
            // an item is stored in a hash-based set changes its hash.
            return Objects.hash(m_label, m_connectionType, m_deviceInformation);
        }
    }

}
