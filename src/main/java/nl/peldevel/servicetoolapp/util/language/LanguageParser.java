/*
 * Loads translated app texts and OBD texts from XML files into two string maps that the lookup
 * methods read. The constructor fills the OBD fallback table and the lists of available languages
 * and countries from JSON assets. The current language and country come from preferences, then the
 * system locale, then a fixed default. Each load builds pairs of candidate files, a downloaded
 * copy on the device and a bundled asset, and tries fallback pairs in turn. processLanguageFiles
 * reads each candidate's version, drops files that cannot be opened, sorts the highest version
 * first and parses until one file is complete. Setting a new language reloads both maps before
 * listeners are notified.
 */
package nl.peldevel.servicetoolapp.util.language;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

public class LanguageParser
{
    private static final String TAG = "LanguageParser";

    /**
     * Element and attribute names of the app language XML, a language element holding text
     * elements with id and value attributes; element names are compared ignoring case.
     */
    public static final String LANGUAGE               = "language";
    public static final String TEXT                   = "text";
    public static final String TEXT_ID                = "id";
    public static final String TEXT_VALUE             = "value";

    /**
     * Element and attribute names of the OBD translations XML; element names are compared ignoring
     * case, while attribute names are looked up exactly.
     */
    public static final String TRANSLATIONS           = "Translations";
    public static final String OBD_VERSION            = "ObdVersion";
    public static final String METADATA_POINT         = "MetaDataPoint";
    public static final String METADATA_POINT_NAME    = "Name";
    public static final String PROPERTY               = "Property";
    public static final String PROPERTY_NAME          = "Name";
    public static final String PROPERTY_VALUE         = "Value";
    public static final String ERROR_CATEGORY         = "ErrorCategory";
    public static final String CODE                   = "Code";
    public static final String ERROR_CODE             = "ErrorCode";
    public static final String SHORT_DESCRIPTION      = "ShortDescription";
    public static final String MEDIUM_DESCRIPTION     = "MediumDescription";
    public static final String LONG_DESCRIPTION       = "LongDescription";
    public static final String ENUM                   = "Enum";
    public static final String ENUM_NAME              = "Name";
    public static final String ENUM_VALUE             = "EnumValue";
    public static final String ENUM_VALUE_VALUE       = "Value";
    public static final String ENUM_VALUE_DESCRIPTION = "Description";

    /**
     * Remote paths are handed to inputStreamFromLocalFile as they are, while local paths get
     * ".xml" appended and are opened as assets, e.g. "Language/language-nl" becomes
     * "Language/language-nl.xml".
     */
    public static final String REMOTE_LANGUAGE_PARTIAL_FILEPATH  = "languages_";
    public static final String LOCAL_LANGUAGE_PARTIAL_FILEPATH   = "Language/language";
    public static final String LOCAL_FALLBACK_LANGUAGE_FILEPATH  = LOCAL_LANGUAGE_PARTIAL_FILEPATH + "-en";

    /**
     * OBD names combine language and country, e.g. "obdlanguages_nl-BE" on the device and
     * "ObdLanguage/BDR_OBD_Translations_nl-BE" in the assets.
     */
    public static final String OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH  = "obdlanguages_";
    public static final String OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH   = "ObdLanguage/BDR_OBD_Translations";
    public static final String OBD_LOCAL_FALLBACK_LANGUAGE_FILEPATH  = OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH + "_en-GB";

    /**
     * Preference group set up in the constructor, and the keys under which the chosen language and
     * country codes are saved.
     */
    private static final String PREFERENCES_LANGUAGE = "preferences.language";
    private static final String PREFERENCES_CURRENT_LANGUAGE = "preferences.current.language";
    private static final String PREFERENCES_CURRENT_COUNTRY = "preferences.current.country";

    /**
     * Last-resort codes, used when neither the saved preference nor the system locale matches an
     * available entry.
     */
    private static final String FALLBACK_LANGUAGE = "en";
    private static final String FALLBACK_COUNTRY = "GB";

    /**
     * Appended to a meta point name or error-code key to form OBD text keys, e.g.
     * "error.code_773_short".
     */
    public static final String LONG_SUFFIX   = "_long";
    public static final String MEDIUM_SUFFIX = "_medium";
    public static final String SHORT_SUFFIX  = "_short";

    /**
     * Filled only by the constructor, in the order the JSON object reports its names; the getters
     * hand out these lists themselves.
     */
    private final List<Language>               m_availableLanguages   = new ArrayList<>();
    private final List<Country>                m_availableCountries   = new ArrayList<>();

    /**
     * Copy-on-write lists, so each notification loop walks a snapshot and a listener that adds or
     * removes itself during the callback does not disturb the loop.
     */
    private final List<LanguageUpdatedListener> m_languageUpdatedListeners = new CopyOnWriteArrayList<>();
    private final List<CountryUpdatedListener> m_countryUpdatedListeners = new CopyOnWriteArrayList<>();

    private final Preferences                  m_preferences;

    // Map with fallback languages
    private JSONObject fallbackLanguages = new JSONObject();
    // Current OBD-language version
    private String m_obdLangaugeVersion = null;

    // RSL texts: Stores all loaded texts for the current language
    private Map<String, String>  m_textStrings = new ConcurrentHashMap<>();
    // OBD texts: Stores all loaded texts for the current language and current country
    private Map<String, String>  m_obdTextString = new ConcurrentHashMap<>();

    /**
     * Also used by the inner file classes to open downloaded files and bundled assets.
     */
    private final AssetProvider m_assetProvider;

    public LanguageParser(Logger logger, AssetProvider assetProvider, Preferences preferences)
    {
        m_assetProvider = assetProvider;
        m_preferences = preferences;
        // Runs before this class reads or saves any preference.
        m_preferences.initializePreferences(PREFERENCES_LANGUAGE);

        // Read the fallback languages json
        try
        {
            // If reading or parsing fails, fallbackLanguages stays the empty object, so
            // getFallbackOBD then finds no entry for any language.
            String fallBack = m_assetProvider.getStringFromAsset("I18n/fallback_languages.json");
            fallbackLanguages = new JSONObject(fallBack);
        }
        catch (IOException e)
        {
            logger.errorLog(TAG, "Could not read the fallback json", e);
        }
        catch (JSONException e)
        {
            logger.errorLog(TAG, "Could not parse the fallback json", e);
        }

        // Read the available languages json
        try
        {
            String languages = m_assetProvider.getStringFromAsset("I18n/available_languages.json");
            JSONObject json = new JSONObject(languages);
            // Each top-level key is a code, paired with the string stored under it; a JSON error
            // partway through keeps the entries added before it.
            JSONArray jsonArray = json.names();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String languageCode = jsonArray.getString(i);
                m_availableLanguages.add(new Language(languageCode, json.getString(languageCode)));
            }
        }
        catch (IOException e)
        {
            logger.errorLog(TAG, "Could not read the languages json", e);
        }
        catch (JSONException e)
        {
            logger.errorLog(TAG, "Could not parse the languages json", e);
        }

        // Read the available countries json
        try
        {
            // Same format as the language file; each of the three blocks has its own try, so one
            // failing file does not stop the others.
            String languages = m_assetProvider.getStringFromAsset("I18n/available_countries.json");
            JSONObject json = new JSONObject(languages);
            JSONArray jsonArray = json.names();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String countryCode = jsonArray.getString(i);
                m_availableCountries.add(new Country(countryCode, json.getString(countryCode)));
            }
        }
        catch (IOException e)
        {
            logger.errorLog(TAG, "Could not read the countries json", e);
        }
        catch (JSONException e)
        {
            logger.errorLog(TAG, "Could not parse the countries json", e);
        }
    }

    /**
     * An unknown id yields a visible placeholder such as "Missing: 42" instead of null.
     */
    public String textForId(final String nr)
    {
        String txt = m_textStrings.get(nr);
        if (txt == null)
        {
            return String.format("Missing: %s", nr);
        }

        return txt;
    }

    /**
     * Returns null when the key is unknown; LocalizedString.translateValue then falls back to its
     * literal text.
     */
    public String obdTextForId(final String obdTxt) {
        return m_obdTextString.get(obdTxt);
    }

    public List<Language> getAvailableLanguages() { return m_availableLanguages; }

    public List<Country> getAvailableCountries() { return m_availableCountries; }

    /**
     * Parses the OBD files on first use; the value stays null when no loaded file has an
     * ObdVersion property, so each such call parses again.
     */
    public String getObdLanguageVersion()
    {
        if(m_obdLangaugeVersion == null)
        {
            parseObdFileForSystemLanguage();
        }

        return m_obdLangaugeVersion;
    }

    /**
     * Both maps are reloaded before the listeners run, so listeners read texts of the new
     * language.
     */
    private void languageUpdated()
    {
        parseFileForSystemLanguage();
        parseObdFileForSystemLanguage();

        for (LanguageUpdatedListener listener : m_languageUpdatedListeners)
        {
            listener.languageUpdated();
        }
    }

    /**
     * No file is parsed here; listeners are only notified.
     */
    private void countryUpdated()
    {
        for (CountryUpdatedListener listener : m_countryUpdatedListeners)
        {
            listener.countryUpdated();
        }
    }

    /**
     * Resolution order: saved code, then the system locale's language, then "en". E.g. saved "xx"
     * not listed and locale "de" listed returns the "de" entry. Returns null only when none of the
     * three codes is listed.
     */
    public Language getCurrentLanguage()
    {
        Language currentLanguage = null;

        String currentLanguageCode = m_preferences.retrieveString(PREFERENCES_CURRENT_LANGUAGE, null);
        currentLanguage = languageForCode(currentLanguageCode);

        if (currentLanguage == null)
        {
            // As fallback language we take language based system locale
            String defaultLocale = Locale.getDefault().getLanguage();
            currentLanguage = languageForCode(defaultLocale);

            if (currentLanguage == null)
            {
                // Else return the default fallback language
                currentLanguage = languageForCode(FALLBACK_LANGUAGE);
            }
        }

        return currentLanguage;
    }

    /**
     * The code is saved first because languageUpdated reads it back through getCurrentLanguage
     * when it builds file names.
     */
    public void setCurrentLanguage(final String languageCode)
    {
        m_preferences.saveString(languageCode, PREFERENCES_CURRENT_LANGUAGE);
        languageUpdated();
    }

    /**
     * Linear search by exact, case-sensitive code; a null code returns null without scanning.
     */
    private Language languageForCode(String languageCode)
    {
        if(languageCode == null)
        {
            return null;
        }

        for (Language language : m_availableLanguages)
        {
            if (language.getLanguageCode().equals(languageCode))
            {
                return language;
            }
        }
        return null;
    }

    /**
     * Same order as getCurrentLanguage, using the locale's country and then "GB".
     */
    public Country getCurrentCountry()
    {
        Country currentCountry = null;

        String currentCountryCode = m_preferences.retrieveString(PREFERENCES_CURRENT_COUNTRY, null);
        currentCountry = countryForCode(currentCountryCode);

        if (currentCountry == null)
        {
            // As fallback country we take country based system locale
            String defaultLocale = Locale.getDefault().getCountry();
            currentCountry = countryForCode(defaultLocale);

            if (currentCountry == null)
            {
                // Else return the default fallback country
                currentCountry = countryForCode(FALLBACK_COUNTRY);
            }
        }

        return currentCountry;
    }

    /**
     * The code is saved, then listeners are notified; the OBD texts are not reloaded by this
     * method.
     */
    public void setCurrentCountry(String countryCode)
    {
        m_preferences.saveString(countryCode, PREFERENCES_CURRENT_COUNTRY);
        countryUpdated();
    }

    private Country countryForCode(String countryCode)
    {
        if(countryCode == null)
        {
            return null;
        }

        for (Country country : m_availableCountries)
        {
            if (country.getCountryCode().equals(countryCode))
            {
                return country;
            }
        }
        return null;
    }

    /**
     * Two rounds: files for the current language, then the "en" pair if neither of the first pair
     * parsed completely. Entries are added to m_textStrings, which is never cleared here, so keys
     * from an earlier load stay unless a new file redefines them.
     */
    public void parseFileForSystemLanguage()
    {
        Timber.v("parseFileForSystemLanguage()");

        String remoteFilePath = String.format("%s%s", REMOTE_LANGUAGE_PARTIAL_FILEPATH, getCurrentLanguage().getLanguageCode());
        String fileName = String.format("%s-%s", LOCAL_LANGUAGE_PARTIAL_FILEPATH, getCurrentLanguage().getLanguageCode());

        // Copied into a LinkedList because processFileVersions removes entries through an
        // iterator, which the fixed-size list from Arrays.asList does not allow.
        List<LanguageFileMeta> possibleLanguageFiles = Arrays.asList(new AppLanguageFileMeta(remoteFilePath, true), new AppLanguageFileMeta(fileName, false));
        if (!processLanguageFiles(new LinkedList<>(possibleLanguageFiles)))
        {
            remoteFilePath = String.format("%s%s", REMOTE_LANGUAGE_PARTIAL_FILEPATH, FALLBACK_LANGUAGE);
            possibleLanguageFiles = Arrays.asList(new AppLanguageFileMeta(remoteFilePath, true), new AppLanguageFileMeta(LOCAL_FALLBACK_LANGUAGE_FILEPATH, false));
            if (!processLanguageFiles(new LinkedList<>(possibleLanguageFiles)))
            {
                Timber.e("None of the provided language files can be parsed!");
            }
        }
    }

    /**
     * Three rounds, each trying a device file and a bundled asset: language plus country, e.g.
     * "nl-BE"; then the fallback configured for the language in fallback_languages.json; then
     * "en-GB".
     */
    public void parseObdFileForSystemLanguage()
    {
        Timber.v("parseObdFileForSystemLanguage()");

        // Retrieve the preferred OBD file
        String remoteFilePath = String.format("%s%s-%s", OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH, getCurrentLanguage().getLanguageCode(),  getCurrentCountry().getCountryCode());
        String fileName = String.format("%s_%s-%s", OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH, getCurrentLanguage().getLanguageCode(),  getCurrentCountry().getCountryCode());
        List<LanguageFileMeta> possibleObdLanguageFiles = Arrays.asList(new OBDLanguageFileMeta(remoteFilePath, true), new OBDLanguageFileMeta(fileName, false));
        if (!processLanguageFiles(new LinkedList<>(possibleObdLanguageFiles)))
        {
            // Configured fallback for the current language
            String obdFallBackLanguage = getFallbackOBD(getCurrentLanguage().getLanguageCode());

            // Second attempt: Try to retrieve the configured fallback language
            remoteFilePath = String.format("%s%s", OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH, obdFallBackLanguage);
            fileName = String.format("%s_%s", OBD_LOCAL_LANGUAGE_PARTIAL_FILEPATH, obdFallBackLanguage);
            possibleObdLanguageFiles = Arrays.asList(new OBDLanguageFileMeta(remoteFilePath, true), new OBDLanguageFileMeta(fileName, false));
            if (!processLanguageFiles(new LinkedList<>(possibleObdLanguageFiles)))
            {
                // Third attempt: Try to retrieve the English-GB file
                remoteFilePath = String.format("%s%s", OBD_REMOTE_LANGUAGE_PARTIAL_FILEPATH, "en-GB");
                possibleObdLanguageFiles = Arrays.asList(new OBDLanguageFileMeta(remoteFilePath, true), new OBDLanguageFileMeta(OBD_LOCAL_FALLBACK_LANGUAGE_FILEPATH, false));
                if (!processLanguageFiles(new LinkedList<>(possibleObdLanguageFiles)))
                {
                    // If also this doesn't work, the OBD translations won't be available in the application
                    Timber.e("None of the provided language files can be parsed!");
                }
            }
        }
    }

    /**
     * JSONObject.getString throws when the key is missing or the JSON was never loaded; that case
     * is logged and null is returned.
     */
    private String getFallbackOBD(final String language)
    {
        String fallBackOBD = null;

        try
        {
            fallBackOBD = fallbackLanguages.getString(language);
        }
        catch (JSONException e)
        {
            Timber.e("Could not obtain preferred fallback OBD language: %s", e);
        }

        return fallBackOBD;
    }

    /**
     * Returns true at the first candidate that opens and parses completely. Because the list is
     * sorted first, a higher version wins and, at equal versions, the device copy wins over the
     * bundled asset. Each file is opened twice, once to read its version and once to parse it, and
     * both streams are closed.
     */
    private boolean processLanguageFiles(List<LanguageFileMeta> languageList)
    {
        processFileVersions(languageList);

        for (LanguageFileMeta languageFile : languageList)
        {
            InputStream is = languageFile.getAssetInputStream();

            // The && skips parsing when the stream is null, e.g. when a file can no longer be
            // opened at the second open.
            boolean parsed = is != null && languageFile.parseXmlLanguageFile(is);
            closeQuietly(is);
            if(parsed)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes the given list in place: each candidate gets the version read from its own content,
     * and candidates that cannot be opened are removed. Sorting with reverseOrder on compareTo
     * puts the highest version first, e.g. bundled 1.5 ahead of remote 1.4, and remote 1.4 ahead
     * of bundled 1.4.
     */
    @SuppressWarnings("Java8ListSort")
    private void processFileVersions(List<LanguageFileMeta> languageList)
    {
        // Read the version of every available language file
        Iterator<LanguageFileMeta> iterator = languageList.iterator();
        while (iterator.hasNext())
        {
            LanguageFileMeta languageFile = iterator.next();

            InputStream is = languageFile.getAssetInputStream();
            if (is != null)
            {
                String version = languageFile.getLanguageVersion(is);
                closeQuietly(is);
                Timber.v("Found file:%s, version: %s", languageFile.path, version);
                languageFile.setVersion(version);
            }
            else
            {
                // The file is not available, remove it from the list of files to be processed
                iterator.remove();
            }
        }

        // Sort list to get the highest version on index 0
        Collections.sort(languageList, Collections.<LanguageFileMeta>reverseOrder());
    }

    /**
     * Close errors are ignored because the content has already been read or abandoned by then.
     */
    private static void closeQuietly(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Plain list add; a listener added twice is notified twice, and remove drops only one
     * occurrence.
     */
    public void setLanguageUpdatedListener(LanguageUpdatedListener languageUpdatedListener) {
        this.m_languageUpdatedListeners.add(languageUpdatedListener);
    }

    public void removeLanguageUpdatedListener(LanguageUpdatedListener languageUpdatedListener) {
        this.m_languageUpdatedListeners.remove(languageUpdatedListener);
    }

    public void setCountryUpdatedListener(CountryUpdatedListener countryUpdatedListener) {
        this.m_countryUpdatedListeners.add(countryUpdatedListener);
    }

    public void removeCountryUpdatedListener(CountryUpdatedListener countryUpdatedListener) {
        this.m_countryUpdatedListeners.remove(countryUpdatedListener);
    }

    /**
     * Inner class, not static, so it can reach m_assetProvider and the text maps of the enclosing
     * parser. Natural order compares major version, then minor version, then ranks remote above
     * bundled.
     */
    private abstract class LanguageFileMeta implements Comparable<LanguageFileMeta>
    {
        /** Language file path */
        protected final String path;
        /** Is this file a remotely stored file on the device */
        private final Boolean remote;
        /** Version of the language file */
        @SuppressWarnings("FieldCanBeLocal")
        private Pair<Integer, Integer> version;

        public LanguageFileMeta(String filePath, Boolean remoteFile)
        {
            path = filePath;
            // Starts at (0,0), so a file whose version is never set or cannot be read sorts below
            // any file with a real version.
            version = new Pair<>(0, 0);
            remote = remoteFile;
        }

        /**
         * "2.10" gives (2,10); any other number of dot-separated parts, including "" from a failed
         * version read, gives (0,0).
         */
        public void setVersion(String serviceToolVersion)
        {
            String[] versionParts = serviceToolVersion.split("\\.");
            version = versionParts.length == 2 ? new Pair<>(Integer.parseInt(versionParts[0]), Integer.parseInt(versionParts[1])) : new Pair<>(0, 0);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public int compareTo(LanguageFileMeta langFileMeta)
        {
            // Compares as numbers, not text: 1.10 against 1.2 compares minors 10 and 2 and returns
            // 1, so 1.10 sorts ahead after the reverse sort. At equal versions, a remote file
            // returns 1 and a bundled one -1 against a remote, so the remote copy comes first.
            if (version.first.equals(langFileMeta.version.first))
            {
                return version.second.equals(langFileMeta.version.second) ? remote ? 1 : langFileMeta.remote ? -1 : 0 : Integer.compare(version.second, langFileMeta.version.second);
            }
            else
            {
                return Integer.compare(version.first, langFileMeta.version.first);
            }
        }

        /**
         * Remote files are read from device storage by the path as given; bundled ones as an asset
         * with ".xml" appended, where a missing asset's IOException becomes null, which
         * processFileVersions treats as an absent file.
         */
        public InputStream getAssetInputStream()
        {
            if (remote)
            {
                return m_assetProvider.inputStreamFromLocalFile(path);
            }
            else
            {
                try
                {
                    return m_assetProvider.getAsset(String.format("%s.xml", path));
                }
                catch (IOException e)
                {
                    // File not found
                    return null;
                }
            }
        }

        /**
         * Each subclass supplies how its XML format stores a version and how its entries are
         * loaded.
         */
        public abstract String getLanguageVersion(InputStream inputStream);
        public abstract boolean parseXmlLanguageFile(InputStream inputStream);
    }

    /**
     * Reads app language files: text elements with id and value attributes inside a language
     * element, stored into m_textStrings.
     */
    private class AppLanguageFileMeta extends LanguageFileMeta
    {
        public AppLanguageFileMeta(String filePath, Boolean remoteFile)
        {
            super(filePath, remoteFile);
        }

        /**
         * The version is the value attribute of the text element whose id is "1"; scanning stops
         * there. Returns "" when no such element exists or parsing fails, which setVersion turns
         * into (0,0).
         */
        @Override
        public String getLanguageVersion(InputStream inputStream)
        {
            try
            {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(inputStream, null);

                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;)
                {
                    String name = parser.getName();
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            if(name.equalsIgnoreCase(TEXT))
                            {
                                String id = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, TEXT_ID);
                                if(id.equals("1"))
                                {
                                    return parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, TEXT_VALUE);
                                }
                            }
                            break;
                    }
                    event = parser.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Stores every text element as it is read. The file counts as valid only once the closing
         * language tag is reached, so a truncated file returns false even though its entries have
         * already been stored.
         */
        @Override
        public boolean parseXmlLanguageFile(InputStream inputStream)
        {
            try
            {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(inputStream, null);
                boolean isFileValid = false;
                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;)
                {
                    String name = parser.getName();
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                        {
                            if (name.equalsIgnoreCase(TEXT))
                            {
                                String id = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, TEXT_ID);
                                String value = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, TEXT_VALUE);

                                // The two-character sequence backslash-n in the attribute becomes
                                // a CRLF line break.
                                value = value.replace("\\n", "\r\n");
                                m_textStrings.put(id, value);
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG:
                            if(parser.getName().equalsIgnoreCase(LANGUAGE))
                            {
                                isFileValid = true;
                            }
                            break;
                    }
                    event = parser.next();
                }
                return isFileValid;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Reads OBD translation files, filling m_obdTextString with description and enum texts and
     * setting the OBD version.
     */
    private class OBDLanguageFileMeta extends LanguageFileMeta
    {
        public OBDLanguageFileMeta(String filePath, Boolean remoteFile)
        {
            super(filePath, remoteFile);
        }

        /**
         * The version is the Value attribute of the Property element whose Name is exactly
         * "ObdVersion"; "" when absent or on a parse error.
         */
        @Override
        public String getLanguageVersion(InputStream inputStream)
        {
            try
            {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(inputStream, null);

                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;)
                {
                    String name = parser.getName();
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                            if(name.equalsIgnoreCase(PROPERTY))
                            {
                                String propertyName = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, PROPERTY_NAME);
                                if(propertyName.equals(OBD_VERSION))
                                {
                                    return parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, PROPERTY_VALUE);
                                }
                            }
                            break;
                    }
                    event = parser.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Parsing keeps state across elements: the current key, set by MetaDataPoint or ErrorCode,
         * is used by the description elements that follow it. Entries go into the shared map as
         * they are read, and the file counts as valid only when the closing Translations tag is
         * reached.
         */
        @Override
        public boolean parseXmlLanguageFile(InputStream inputStream)
        {
            try
            {
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(false);
                XmlPullParser parser = pullParserFactory.newPullParser();

                parser.setInput(inputStream, null);

                boolean isFileValid = false;
                String metaPointName = null;
                String enumName = null;
                // Stays 0 until the first ErrorCategory element, so error codes before any
                // category get keys from the code alone.
                int currentErrorCategory = 0;

                for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;)
                {
                    String name = parser.getName();
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                        {
                            if (name.equalsIgnoreCase(METADATA_POINT)) // Metadatapoint has been detected
                            {
                                metaPointName = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, METADATA_POINT_NAME);
                            }
                            else if (name.equalsIgnoreCase(ERROR_CATEGORY)) // Error category detected
                            {
                                currentErrorCategory = Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, CODE));
                            }
                            else if (name.equalsIgnoreCase(ERROR_CODE)) // Error code detected
                            {
                                int errorCode = Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, CODE));
                                // Category in the upper bits, code in the low 8 bits: category 3,
                                // code 5 gives 3<<8 = 768, then 768|5 = 773, key "error.code_773".
                                // Codes keep distinct keys only within 0 to 255.
                                int shiftedErrorCode = currentErrorCategory << 8;
                                int combinedErrorCode = shiftedErrorCode | errorCode;
                                metaPointName = String.format("error.code_%d", combinedErrorCode);
                            }
                            else if (name.equalsIgnoreCase(SHORT_DESCRIPTION)) // Short description detected
                            {
                                // Descriptions seen before any MetaDataPoint or ErrorCode are
                                // skipped.
                                if(metaPointName != null)
                                {
                                    // nextText returns the element's text and moves the parser to
                                    // its end tag, so the next() at the end of the loop moves past
                                    // that element.
                                    m_obdTextString.put(metaPointName + SHORT_SUFFIX, parser.nextText());
                                }
                            }
                            else if (name.equalsIgnoreCase(MEDIUM_DESCRIPTION)) // Medium description detected
                            {
                                if(metaPointName != null)
                                {
                                    m_obdTextString.put(metaPointName + MEDIUM_SUFFIX, parser.nextText());
                                }
                            }
                            else if (name.equalsIgnoreCase(LONG_DESCRIPTION)) // Long description detected
                            {
                                if(metaPointName != null)
                                {
                                    m_obdTextString.put(metaPointName + LONG_SUFFIX, parser.nextText());
                                }
                            }
                            else if (name.equalsIgnoreCase(ENUM)) // Enum-info detected
                            {
                                enumName = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, ENUM_NAME);
                            }
                            else if (name.equalsIgnoreCase(ENUM_VALUE)) // Enum value info detected
                            {
                                String enumValue = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, ENUM_VALUE_VALUE);
                                String enumValueDescription = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, ENUM_VALUE_DESCRIPTION);

                                // Keyed by the most recent Enum name plus the value, e.g. enum
                                // "Mode" with value "2" gives "Mode_2".
                                m_obdTextString.put(enumName + "_" + enumValue, enumValueDescription);
                            }
                            else if (name.equalsIgnoreCase(PROPERTY))
                            {
                                String propertyName = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, PROPERTY_NAME);
                                if (propertyName.equalsIgnoreCase(OBD_VERSION))
                                {
                                    // Sets the shared version that getObdLanguageVersion returns;
                                    // here the property name is matched ignoring case.
                                    m_obdLangaugeVersion = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, PROPERTY_VALUE);
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG:
                            if(parser.getName().equalsIgnoreCase(TRANSLATIONS))
                            {
                                isFileValid = true;
                            }
                            break;
                    }
                    event = parser.next();
                }
                return isFileValid;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }
}
