package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * A device configuration as stored by PersistentContentStorage. It is identified by its device
 * id alone, so a list of stored configurations "contains" an incoming one with the same id.
 */
public class DeviceConfiguration extends ContentItem {

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceConfiguration)) {
            return false;
        }
        String otherId = ((DeviceConfiguration) obj).getDeviceId();
        return m_deviceId == null ? otherId == null : m_deviceId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return m_deviceId == null ? 0 : m_deviceId.hashCode();
    }
}
