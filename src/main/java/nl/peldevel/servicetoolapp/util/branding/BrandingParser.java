/*
 * Loads brand settings in the constructor from the bundled asset
 * BrandedConfiguration/BrandConfiguration.xml and serves them through lookup methods. A pull
 * parser walks the document; the brand tag sets the brand id, and each property, color or password
 * start tag stores an attribute pair in one of three string maps. These maps are kept together in
 * a concurrent map keyed by section name. The getters cast the maps back and look up a key, and
 * getColorString also turns the stored decimal triple into a hex colour. Parse or read errors are
 * logged, which leaves whatever was gathered before the failure.
 */
package nl.peldevel.servicetoolapp.util.branding;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BrandingParser {

    private static final String TAG = "BrandingParser";

    public static final String PROPERTIES = "properties";
    public static final String COLORS = "colors";
    public static final String PASSWORDS = "passwords";

    public static final String BRAND = "brand";
    public static final String BRAND_ID = "id";

    public static final String PROPERTY = "property";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_IDENTIFIER = "identifier";
    public static final String PROPERTY_VALUE = "value";

    public static final String COLOR = "color";
    public static final String COLOR_ID = "id";
    public static final String COLOR_RGB = "rgb";

    public static final String PASSWORD = "password";
    public static final String USER_LEVEL = "userlevel";
    public static final String PASSWORD_VALUE = "value";

    /**
     * Holds the three section maps under PROPERTIES, COLORS and PASSWORDS. These entries are set
     * once in the constructor and never replaced, while the inner HashMaps are filled during
     * parsing.
     */
    private final Map<String, Object> m_brandingInformation = new ConcurrentHashMap<>();
    /**
     * Null until a brand tag is seen; if there are several, the last one wins.
     */
    private String m_brandId;

    public BrandingParser(AssetProvider assetProvider, Logger logger) {
        final Map<String, String> propertyMap = new HashMap<>();
        final Map<String, String> colorMap = new HashMap<>();
        final Map<String, String> passwordMap = new HashMap<>();
        // The maps are registered before parsing, so lookups still work, returning null, even if
        // the asset cannot be read.
        m_brandingInformation.put(PROPERTIES, propertyMap);
        m_brandingInformation.put(COLORS, colorMap);
        m_brandingInformation.put(PASSWORDS, passwordMap);

        InputStream inputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, attributes are looked up below with an empty namespace string.
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            inputStream = assetProvider.getAsset("BrandedConfiguration/BrandConfiguration.xml");

            // A null encoding lets the parser determine it from the input itself.
            xpp.setInput(inputStream, null);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is used only for START_TAG events, where it is non-null.
                String tagName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Tag names match case-insensitively, and other tags are skipped. A
                        // repeated name, id or user level overwrites the earlier value.
                        if (tagName.equalsIgnoreCase(BRAND)) {
                            m_brandId = xpp.getAttributeValue("", BRAND_ID);
                        } else if (tagName.equalsIgnoreCase(PROPERTY)) {
                            String name = xpp.getAttributeValue("", PROPERTY_NAME);
                            String value = xpp.getAttributeValue("", PROPERTY_VALUE);
                            propertyMap.put(name, value);
                        } else if (tagName.equalsIgnoreCase(COLOR)) {
                            String id = xpp.getAttributeValue("", COLOR_ID);
                            String rgb = xpp.getAttributeValue("", COLOR_RGB);
                            colorMap.put(id, rgb);
                        } else if (tagName.equalsIgnoreCase(PASSWORD)) {
                            String userLevel = xpp.getAttributeValue("", USER_LEVEL);
                            String password = xpp.getAttributeValue("", PASSWORD_VALUE);
                            passwordMap.put(userLevel, password);
                        }
                        break;
                }
                // Advances to the next event; text and end-tag events pass through the switch
                // untouched.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException pullParserException) {
            logger.errorLog(TAG, "Exception while parsing devices configuration", pullParserException);
        } catch (IOException e) {
            logger.errorLog(TAG, "Exception while parsing devices configuration", e);
        } finally {
            // Closing here releases the asset stream after success and after a parse or read error
            // alike.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // Nothing more to do once parsing has finished.
                }
            }
        }
    }

    public String getBrandId() {
        return m_brandId;
    }

    public String getProperty(String identifier) {
        // Unchecked cast of the map stored under PROPERTIES; an unknown identifier gives null.
        final Map<String, String> propertyMap = (Map<String, String>) m_brandingInformation.get(PROPERTIES);
        return propertyMap.get(identifier);
    }

    public String getColorString(String identifier) {
        final Map<String, String> colorMap = (Map<String, String>) m_brandingInformation.get(COLORS);
        String rgbValue = colorMap.get(identifier);

        // Expects the stored value to hold at least three comma-separated decimal numbers. For
        // "255,8,0" the hex parts are "ff", "8" and "0", which are padded below to give "#ff0800".
        String[] splittedValues = rgbValue.split(",");
        String r = Integer.toHexString(Integer.parseInt(splittedValues[0]));
        String g = Integer.toHexString(Integer.parseInt(splittedValues[1]));
        String b = Integer.toHexString(Integer.parseInt(splittedValues[2]));

        //Add possible padding zeros
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;

        rgbValue = "#" + r + g + b;

        return rgbValue;
    }

    public String getPassword(String identifier) {
        // Keys are the user levels read from the password tags.
        final Map<String, String> passwordMap = (Map<String, String>) m_brandingInformation.get(PASSWORDS);
        return passwordMap.get(identifier);
    }
}
