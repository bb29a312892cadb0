/*
 * Lists discovered Bluetooth devices, one row per item, each showing its label. addItem checks a
 * set for an equal item before adding the new one to the ordered list. clear empties both
 * collections, and both methods send the change notice. Equality uses only the label, so two
 * devices that report the same name collapse into one row. Two unnamed devices also collapse into
 * one.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import java.util.Objects;
import nl.peldevel.servicetoolapp_android.R;

class DevicesBtAdapter extends ArrayAdapter<DevicesBtAdapter.BleDeviceItem> {

    private Set<BleDeviceItem> m_deviceItemSet = new HashSet<>();
    private List<BleDeviceItem> m_deviceItems = new CopyOnWriteArrayList<>();

    public DevicesBtAdapter(Context context) {
        super(context, 0);
    }

    public void addItem(BleDeviceItem deviceItem) {
        // Set.add returns false for an item equal to one already held. A repeat label is therefore
        // skipped, and rows keep the order in which each label first arrived.
        if (m_deviceItemSet.add(deviceItem)) {
            m_deviceItems.add(deviceItem);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        // The set and the list are cleared together. Otherwise a label from the old scan would
        // still be in the set and would be rejected on the next addItem.
        m_deviceItems.clear();
        m_deviceItemSet.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_deviceItems.size();
    }

    @Override
    public BleDeviceItem getItem(int position) {
        return m_deviceItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleDeviceItem item = m_deviceItems.get(position);

        Context context = parent.getContext();
        View view;

        // Every row uses the same layout, so no view type is checked here.
        view = LayoutInflater.from(context).inflate(R.layout.device_bt_list_item, parent, false);

        TextView nameTextView = view.findViewById(nl.peldevel.ble.R.id.text);
        nameTextView.setText(item.getLabel());

        return view;
    }

    static class BleDeviceItem {

        private String m_label;

        private BluetoothDevice bleDevice;

        public BleDeviceItem(String name, BluetoothDevice physicalDevice) {
            m_label = name;
            bleDevice = physicalDevice;
        }

        public String getLabel() {

            // A null name falls back to localized text looked up by id from the app's language
            // parser. equals still compares the raw null, so all unnamed devices count as equal.
            if (m_label == null) {
                return MainApplication.getMainApplication().getLanguageParser().textForId("1638");
            } else {
                return m_label;
            }
        }

        public BluetoothDevice getBleDevice() {
            return bleDevice;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BleDeviceItem that = (BleDeviceItem) o;
            // The BluetoothDevice is not compared. Two different devices with the same label are
            // equal.
            return Objects.equals(m_label, that.m_label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_label);
        }
    }

}
