package nl.peldevel.servicetoolapp.util.language;

public class Country {

    /**
     * the country code.
     */
	private final String m_countryCode;

    /**
     * the country name.
     */
	private final String m_countryName;

	/**
	 * Constructor.
	 * @param countryCode The country code.
	 * @param countryName The country name.
	 */
	public Country(String countryCode, String countryName) {
		this.m_countryCode = countryCode;
		this.m_countryName = countryName;
	}

	/**
	 * Getter for the countryCode.
	 * @return The country code.
	 */
	public String getCountryCode() {
		return m_countryCode;
	}

	/**
	 * Getter for the countryName.
	 * @return The name of the country.
	 */
	public String getCountryName() {
		return m_countryName;
	}
}
