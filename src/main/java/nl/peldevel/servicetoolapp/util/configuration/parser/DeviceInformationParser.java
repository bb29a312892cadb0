/*
 * Reads the brand devices XML from the content manager's path into a ConcurrentHashMap of
 * DeviceInformation objects keyed by a running device number. A single XmlPullParser pass tracks
 * two pieces of state: the protocol number set by an open protocol tag, and the device opened by a
 * device tag. Both are cleared at their end tags. Device tags create entries only inside a
 * protocol, and deviceapp and property tags only fill the currently open device. Parse and I/O
 * errors are logged and the entries read so far are returned.
 */
package nl.peldevel.servicetoolapp.util.configuration.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceInformationParser
{
	// String constants
	private static final String TAG               = "DeviceConfigurationParser";
	// Xml configuration: Devicenummers/device settings te gebruiken
	public static final String DEVICES_CONFIG     = "BrandDevicesConfiguration";
	public static final String PROTOCOL           = "protocol";
	public static final String PROTOCOL_NR        = "protocol.nr";
	public static final String DEVICE             = "device";
	public static final String DEVICE_MANUFACTURER_NR  = "manufacturer.nr";
	public static final String DEVICE_DU          = "du";
	public static final String DEVICE_DF          = "df";
	public static final String DEVICE_BOILERCODE  = "boilercode";
	public static final String DEVICE_APP         = "deviceapp";
	public static final String DEVICE_NAME        = "name";
	public static final String DEVICE_IMG         = "deviceimage";
	public static final String DEVICE_PROPERTY    = "property";
	public static final String DEVICE_PROPERTY_NAME    = "name";
	public static final String DEVICE_PROPERTY_VALUE    = "value";
	public static final String DEVICE_PARAMETER_NR ="parameter";

	private final Logger       m_logger;

	public DeviceInformationParser(Logger logger)
	{
		m_logger = logger;
	}

	public Map<String, Object> parseDevicesConfiguration(AssetProvider assetProvider, ContentManager contentManager)
	{
		// Keys are the running number as a string, "1", "2", "3" and so on, in document order.
		Map<String, Object> devices = new ConcurrentHashMap<String, Object>();
		InputStream devicesConfigurationsStream = null;
		try
		{
			// Start
			int deviceId = 0;
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(false);
			XmlPullParser xpp = f.newPullParser();
			devicesConfigurationsStream = assetProvider.inputStreamFromLocalFile(contentManager.getBrandDevicesConfigurationPath());

			// A null encoding lets the parser detect the encoding from the document.
			xpp.setInput(devicesConfigurationsStream, null);

			// States
			Integer protocolNumber = null;
			DeviceInformation deviceInfo = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String tagName = xpp.getName();

				// Start of tag
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// Protocol
						if (tagName.equalsIgnoreCase(PROTOCOL))
						{
							// Without a protocol.nr attribute the protocol number stays as it was,
							// which is null after a previous protocol closed, so devices inside
							// are then skipped.
							if (xpp.getAttributeValue("", PROTOCOL_NR) != null)
							{
								protocolNumber = Integer.parseInt(xpp.getAttributeValue("", PROTOCOL_NR));
							}
						}
						// Device
						else if (tagName.equalsIgnoreCase(DEVICE))
						{
							if (protocolNumber != null)
							{
								deviceInfo = new DeviceInformation();
								// Pre-increment makes the first device 1; the same number becomes
								// the map key below.
								deviceInfo.setDeviceId(++deviceId);
								deviceInfo.setProtocolNumber(protocolNumber);
								// manufacturer.nr and boilercode must be present and numeric, or
								// parsing throws NumberFormatException, which this method does not
								// catch.
								deviceInfo.setManufacturerNumber(Integer.parseInt(xpp.getAttributeValue("", DEVICE_MANUFACTURER_NR)));
								deviceInfo.setBoilerCode(Long.parseLong(xpp.getAttributeValue("", DEVICE_BOILERCODE)));
								// du, df and parameter must be present, since length() is called
								// on each returned value. An empty du or df is stored as "x".
								String deviceDu = xpp.getAttributeValue("", DEVICE_DU);
								if (deviceDu.length() > 0)
								{
									deviceInfo.setdU(deviceDu);
								}
								else
								{
									deviceInfo.setdU("x");
								}
								String deviceDf = xpp.getAttributeValue("", DEVICE_DF);
								if (deviceDf.length() > 0)
								{
									deviceInfo.setdF(deviceDf);
								}
								else
								{
									deviceInfo.setdF("x");
								}
								// An empty value or "x" leaves the parameter number null, so
								// getParameterNumber reports -1. For example, du="" df="7"
								// parameter="x" gives dU "x", dF "7" and parameter -1.
								String parameterNumber = xpp.getAttributeValue("", DEVICE_PARAMETER_NR);
								if (parameterNumber.length() > 0 && !parameterNumber.equals("x"))
								{
									deviceInfo.setParameterNumber(Long.parseLong(parameterNumber));
								}
								
								devices.put(Integer.toString(deviceId), deviceInfo);
							}
						}
						// Device settings
						else if (tagName.equalsIgnoreCase(DEVICE_APP))
						{
							if (deviceInfo != null)
							{
								// deviceapp fills the name and image of the open device; a second
								// deviceapp inside the same device overwrites both and sets the
								// in-language flag to false again.
								deviceInfo.setDeviceName(xpp.getAttributeValue("", DEVICE_NAME));
								deviceInfo.setDeviceNameInLanguage(false);
								deviceInfo.setDeviceImageName(xpp.getAttributeValue("", DEVICE_IMG));
							}
						}
						// Device properties
						else if (tagName.equalsIgnoreCase(DEVICE_PROPERTY))
						{
							if (deviceInfo != null)
							{
								// A repeated property name overwrites the earlier value for this
								// device.
								deviceInfo.getProperties().put(xpp.getAttributeValue("", DEVICE_PROPERTY_NAME), xpp.getAttributeValue("", DEVICE_PROPERTY_VALUE));
							}
						}
						break;

					case XmlPullParser.END_TAG:
						// Clearing state at end tags stops devices outside a protocol from being
						// recorded, and stops deviceapp or property tags outside a device from
						// being applied.
						if (tagName.equalsIgnoreCase(PROTOCOL))
						{
							protocolNumber = null;
						}
						// Device
						else if (tagName.equalsIgnoreCase(DEVICE))
						{
							deviceInfo = null;
						}
						break;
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

		// May be only partly filled after a logged parse or I/O error.
		return devices;
	}
}
