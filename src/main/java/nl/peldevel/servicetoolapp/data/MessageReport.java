package nl.peldevel.servicetoolapp.data;

import java.util.Map;

/**
 * Tracks whether any processed report signalled an invalid gateway. Once set, the flag stays true.
 */
public class MessageReport
{
	private static final String MESSAGE_REPORT_TYPE = "messageReportType";
	private static final int MESSAGE_REPORT_TYPE_FAULT = 1;
	private static final String MESSAGE_REPORT_LEVEL = "messageReportLevel";
	private static final int MESSAGE_REPORT_LEVEL_ERROR = 3;
	private static final String MESSAGE_REPORT_TEXT = "messageReportText";
	private static final int FAULTCODE_INDEX = 10;
	private static final int FAULTCODE_INVALID_GATEWAY = 1;

	private boolean m_isInvalidGatewayDetected = false;

	/**
	 * This methods processes a MessageReport from the boiler. It checks whether the messageReport indicates that an invalid gateway is detected.
	 * The invalid gateway detection is then reflected by the isInvalidGatewayDetected() method result.
	 *
	 * @param messageReport A map containing the received data from the boiler.
	 */
	public void processMessageReport(Map<String, Object> messageReport)
	{
		// equals against an int boxes it to Integer, so a type stored as Long or Double never
		// matches.
		if (messageReport.get(MESSAGE_REPORT_TYPE) != null && messageReport.get(MESSAGE_REPORT_TYPE).equals(MESSAGE_REPORT_TYPE_FAULT))
		{
			if (messageReport.get(MESSAGE_REPORT_LEVEL) != null && messageReport.get(MESSAGE_REPORT_LEVEL).equals(MESSAGE_REPORT_LEVEL_ERROR))
			{
				String messageText = (String) messageReport.get(MESSAGE_REPORT_TEXT);
				// The fault code is the single character at index 10 of the text. The text needs
				// at least 11 characters with a digit there, or parsing throws.
				int faultCodeNumber = Integer.parseInt(messageText.substring(FAULTCODE_INDEX, FAULTCODE_INDEX +1));
				if (faultCodeNumber == FAULTCODE_INVALID_GATEWAY) { m_isInvalidGatewayDetected = true; }
			}
		}
	}


	/**
	 * @return Returns true if an invalid gateway is detected.
	 */
	public boolean isInvalidGatewayDetected()
	{
		return m_isInvalidGatewayDetected;
	}

}
