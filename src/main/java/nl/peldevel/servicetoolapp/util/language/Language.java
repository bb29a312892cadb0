package nl.peldevel.servicetoolapp.util.language;

public class Language {

    /**
     * the language code.
     */
	private final String m_languageCode;

    /**
     * the language name.
     */
	private final String m_languageName;

	/**
	 * Constructor.
	 * @param languageCode The language code.
	 * @param languageName The language name.
	 */
	public Language(String languageCode, String languageName) {
		this.m_languageCode = languageCode;
		this.m_languageName = languageName;
	}

	/**
	 * Getter for the languageCode.
	 * @return The language code.
	 */
	public String getLanguageCode() {
		return m_languageCode;
	}

	/**
	 * Getter for the languageName.
	 * @return The name of the language.
	 */
	public String getLanguageName() {
		return m_languageName;
	}
}
