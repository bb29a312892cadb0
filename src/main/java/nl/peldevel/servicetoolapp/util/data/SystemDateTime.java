/*
 * Builds a "set_system_datetime" command whose data, keyed by the caller's command key, carries an
 * epoch shifted toward local wall-clock seconds.
 */
package nl.peldevel.servicetoolapp.util.data;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemDateTime {

	private final String commandKey;
	private long epoch;

	public SystemDateTime(String commandKey, long epoch) {
		this.commandKey = commandKey;

		TimeZone timeZone = TimeZone.getDefault();
		// The zone's offset at that instant is added, then the DST savings are removed if the
		// current moment is in daylight time. In UTC+1 with one hour of DST, a summer instant
		// moves forward one hour.
		epoch += timeZone.getOffset(epoch);
		if (timeZone.inDaylightTime(new Date())) epoch -= timeZone.getDSTSavings();
		this.epoch = epoch;
	}

	public JSONObject getParameterObject() {
		String json = null;
		try {

			json = "{\n" +
					"    \"name\": \"set_system_datetime\",\n" +
					"    \"id\": 0,\n" +
					"    \"args\": {\n" +
					"        \"data\": {\n" +
					"            \"" + commandKey + "\": {\n" +
					"                \"type\": \"DATETIME\",\n" +
					"                \"sse\": \"" + (int) (epoch / 1000L) + "\"\n" +
					"            }\n" +
					"        }\n" +
					"    }\n" +
					"}";
			return new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
