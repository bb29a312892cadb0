package nl.peldevel.servicetoolapp.util.documentation.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML Parser for parsing a language XML file.
 */
public class FaultTreeLanguageFileParser {
	private static final String TAG = "FaultTreeLanguageFileParser";

	// XML element, attribute names and values.
	public static final String TEXT = "text";
	public static final String TEXT_ID = "id";
	public static final String TEXT_VALUE = "value";

	private final Logger m_logger;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a text element without an id or value
	 * attribute throws NullPointerException, which is not caught below and ends the parse.
	 */
	private final Map<String, String> m_textStrings = new ConcurrentHashMap<String, String>();

	public FaultTreeLanguageFileParser(final Logger logger) {
		m_logger = logger;
	}

	/**
	 * Returns the language in use; always the default "en".
	 */
	public String getCurrentLanguage() {
		return "en";
	}

	/**
	 * Returns a translation (or whatever text we'd like to return) for a given textId found in the language file.
	 * @param textId	e.g. "C0FC000I005".
	 * @return			The value of the id from the xml file or null if <code>parseLanguageFile()</code> hasn't found it or wasn't able to parse the XML file.
	 *
	 */
	public String textForId(final String textId) {
		return m_textStrings.get(textId);
	}

	/**
	 * Parses the given language file. After that one can call <code>textForId(String id)</code>.
	 * @param languageFileStream		InputStream to language file.
	 *
	 */
	public void parseLanguageFile(final InputStream languageFileStream) {
		// The map is never cleared, so repeated parses accumulate entries and a later entry with
		// the same id replaces the earlier value.
		try {
			// Create pull parser.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xmlPullParser = factory.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			xmlPullParser.setInput(languageFileStream, null);

			// Parse the XML file.
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events; it is only dereferenced inside the START_TAG
				// branch.
				String currentTag = xmlPullParser.getName();

				// Handle starting tags.
				if (eventType == XmlPullParser.START_TAG) {
					// Every event is walked, so text elements nested in any other element are
					// still picked up.
					if (currentTag.equalsIgnoreCase(TEXT)) {
						// The empty namespace matches plain attributes because namespace awareness
						// is off.
						String id = xmlPullParser.getAttributeValue("", TEXT_ID);
						String value = xmlPullParser.getAttributeValue("", TEXT_VALUE);
						m_textStrings.put(id, value);
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			m_logger.errorLog(TAG, "Exception while parsing devices fault tree documentation", e);
		} catch (IOException e) {
			m_logger.errorLog(TAG, "Exception while parsing devices fault tree documentation", e);
		}
	}
}
