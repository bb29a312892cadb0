/*
 * Abstract, serializable base for per-device content: it holds the device id, remote and local
 * locations, last-changed date and an install Status, all as plain mutable fields behind getters
 * and setters.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

import java.io.Serializable;

public abstract class ContentItem implements Serializable {

	protected String m_deviceId;
	protected String m_remoteUrl;
	protected String m_lastChangedDate;
	protected String m_localUrl;
	/**
	 * Uses ConfigItem.Status even though ContentItem does not extend ConfigItem; it stays null
	 * until setStatus is called.
	 */
	protected ConfigItem.Status m_status;
	
	public String getDeviceId() {
        return m_deviceId;
    }

    public void setDeviceId(String deviceId) {
        m_deviceId = deviceId;
    }

    public String getRemoteUrl() {
        return m_remoteUrl;
    }

    public void setRemoteUrl(String url) {
        m_remoteUrl = url;
    }

    public String getLastChangedDate() {
        return m_lastChangedDate;
    }

    public void setLastChangedDate(String cd) {
        m_lastChangedDate = cd;
    }

    public String getLocalUrl() {
        return m_localUrl;
    }

    public void setLocalUrl(String url) {
        m_localUrl = url;
    }

    public ConfigItem.Status getStatus() {
        return m_status;
    }

    public void setStatus(ConfigItem.Status status) {
        m_status = status;
    }
}
