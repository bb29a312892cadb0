/*
 * Reads the devices configuration XML from the content manager's path and builds a map from
 * protocol number to a per-protocol map. Each protocol map holds its number, its name and a nested
 * map from boiler code to a boiler-type map with code, manufacturer number and config name.
 * Parsing is one forward XmlPullParser pass that reacts only to start tags, keeping the current
 * protocol in local variables so each boilertype attaches to the latest protocol. Parse and I/O
 * errors are logged and whatever was built so far is returned. The stream is closed whenever it
 * was opened.
 */
package nl.peldevel.servicetoolapp.util.configuration.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Configuration parser
public class DeviceConfigurationsConfigurationParser
{
	// String constants
	private static final String TAG = "DevicesConfigurationParser";
	// Xml configuration: Protocolnummers/boilertypen te gebruiken
	public static final String DEVICE_CONFIG = "DeviceConfiguration";
	public static final String PROTOCOL = "protocol";
	public static final String PROTOCOL_NAME = "name";
	public static final String PROTOCOL_NR = "protocol.nr";
	public static final String BOILERTYPES = "boilertypes";
	public static final String BOILERTYPE = "boilertype";
	public static final String BOILERCODE = "boilercode";
	public static final String MANUFACTURER_NR = "manufacturer.nr";
	public static final String CONFIGNAME = "configname";

	private final Logger m_logger;

	// Constructor
	public DeviceConfigurationsConfigurationParser(Logger logger)
	{
		m_logger = logger;
	}

	/**
	 * Returns null when the file cannot be opened; otherwise returns a map, which may be only
	 * partly filled if a parse or I/O error stopped the loop. An absent or non-numeric
	 * protocol.nr, boilercode or manufacturer.nr makes Integer.parseInt throw
	 * NumberFormatException, which is not caught here, though the finally block still closes the
	 * stream.
	 */
	public Map<Integer, Object> parseDeviceConfigurationsConfiguration(AssetProvider assetProvider, ContentManager contentManager)
	{

		Map<Integer, Object> devices = new HashMap<Integer, Object>();
		InputStream devicesConfigurationsStream = null;
		try
		{

			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(false);
			XmlPullParser xpp = f.newPullParser();
			devicesConfigurationsStream = assetProvider.inputStreamFromLocalFile(contentManager.getDevicesConfigurationPath());
			if (devicesConfigurationsStream == null)
			{
				// Returning here still runs the finally block, which skips the close because the
				// stream is null.
				return null;
			}

			// A null encoding lets the parser detect the encoding from the document itself.
			xpp.setInput(devicesConfigurationsStream, null);

			Map<String, Object> currentProtocol = null;
			Map<String, Object> currentBoilertype = null;
			Integer currentProtocolCode = null;
			Integer currentBoilertypeCode = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// getName is null for text and other non-tag events, but it is only read inside
				// the START_TAG branch.
				String tagName = xpp.getName();

				// Start of tag
				if (eventType == XmlPullParser.START_TAG)
				{
					// Protocol configuration
					if (tagName.equalsIgnoreCase(PROTOCOL))
					{
						currentProtocol = new HashMap<String, Object>();
						currentProtocolCode = Integer.parseInt(xpp.getAttributeValue("", PROTOCOL_NR));
						currentProtocol.put(PROTOCOL_NR, currentProtocolCode);
						currentProtocol.put(PROTOCOL_NAME, xpp.getAttributeValue("", PROTOCOL_NAME));

						// Collect connected boiler types in dictionary (or map)
						currentProtocol.put(BOILERTYPES, new HashMap<Integer, Object>());

						// A second protocol with the same number replaces the first one, along
						// with its boiler types.
						devices.put(currentProtocolCode, currentProtocol);
					}
					// Supported boiler type
					else if (tagName.equalsIgnoreCase(BOILERTYPE) && (currentProtocolCode != null))
					{
						currentBoilertype = new HashMap<String, Object>();
						currentBoilertypeCode = Integer.parseInt(xpp.getAttributeValue("", BOILERCODE));
						currentBoilertype.put(BOILERCODE, currentBoilertypeCode);
						currentBoilertype.put(MANUFACTURER_NR, Integer.parseInt(xpp.getAttributeValue("", MANUFACTURER_NR)));
						currentBoilertype.put(CONFIGNAME, xpp.getAttributeValue("", CONFIGNAME));
						((Map<Integer, Object>) currentProtocol.get(BOILERTYPES)).put(currentBoilertypeCode, currentBoilertype);
					}
				}

				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
			m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
		}
		catch (IOException e)
		{
			m_logger.errorLog(TAG, "Exception while parsing devices configuration", e);
		}
		finally
		{
			if (devicesConfigurationsStream != null)
			{
				try
				{
					devicesConfigurationsStream.close();
				}
				catch (IOException e)
				{
					m_logger.errorLog(TAG, "Exception while closing devices configuration", e);
				}
			}
		}

		return devices;
	}
}
