/*
 * Serializable content package for one device, keyed by device id, df, du and language; it adds
 * country, device name, an updated flag and size and downloaded-byte counters to ContentItem's
 * fields.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

import java.io.Serializable;

public class Package extends ContentItem implements Serializable {

	private static final long serialVersionUID = 3300084791004408600L;

	private String m_df;
	private String m_du;
	private String m_language;
	private String m_country;
	private String m_deviceName;
	private Boolean m_updated;
	private Integer m_size;
	private Integer m_bytesDownloaded;

	/**
	 * The counters start at 0 rather than null, so getSize and getDownloaded return a number
	 * before any set; m_updated stays null.
	 */
	public Package() {
		super();

		m_size = 0;
		m_bytesDownloaded = 0;
	}

	public String getDf() {
		return m_df;
	}

	public void setDf(String df) {
		m_df = df;
	}

	public String getDu() {
		return m_du;
	}

	public void setDu(String du) {
		m_du = du;
	}

	public String getLanguage() {
		return m_language;
	}

	public void setLanguage(String lang) {
		m_language = lang;
	}

	public String getCountry() {
		return m_country;
	}

	public void setCountry(String country) {
		m_country = country;
	}

	public String getDeviceName() {
		return m_deviceName;
	}

	public void setDeviceName(String deviceName) {
		m_deviceName = deviceName;
	}

	public void setUpdated(Boolean updated) {
		m_updated = updated;
	}

	/**
	 * Returns the boxed value, null until setUpdated is called, so unboxing it in a condition
	 * would throw.
	 */
	public Boolean isUpdated() {
		return m_updated;
	}

	public Integer getSize() {
		return m_size;
	}

	public void setSize(Integer size) {
		m_size = size;
	}

	public void setBytesDownloaded(Integer bytes) {
		m_bytesDownloaded = bytes;
	}

	public Integer getDownloaded() {
		return m_bytesDownloaded;
	}

	/**
	 * Equal when device id, df, du and language all match; country, size, status and URLs are
	 * ignored. Each comparison calls equals on the other package's value, so a null in any of
	 * those four fields of other throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Package))
			return false;

		Package other = (Package) obj;

		if (other.getDeviceId().equals(m_deviceId)
				&& other.getDf().equals(m_df)
				&& other.getDu().equals(m_du)
				&& other.getLanguage().equals(m_language))
			return true;

		return false;
	}

	/**
	 * Sums the four key hash codes, matching equals; int overflow simply wraps. A null key field
	 * throws NullPointerException.
	 */
	public int hashCode() {
		return m_deviceId.hashCode() + m_df.hashCode() + m_du.hashCode()
				+ m_language.hashCode();
	}
}
