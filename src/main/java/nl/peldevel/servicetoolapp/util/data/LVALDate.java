/*
 * Holds a date, a time or a date-time read from a nested map whose "DATETIME" entry has seconds
 * since epoch ("sse") and a "type". The constructor stores the value in milliseconds, format
 * renders it in UTC with a pattern picked by type, and getParameterObject writes it back in the
 * same shape.
 */
package nl.peldevel.servicetoolapp.util.data;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LVALDate {

	private String type = null;
	private long epoch;

	/**
	 * If "DATETIME", "sse" or "type" is missing, type stays null and epoch stays 0, so isValid is
	 * false and format falls through to the date-time pattern.
	 */
	public LVALDate(HashMap data) {
		if (data.containsKey("DATETIME")) {
			HashMap<String, Object> dateTimeObject = (HashMap<String, Object>) data.get("DATETIME");

			if (dateTimeObject.containsKey("sse") && dateTimeObject.containsKey("type")) {
				type = (String) dateTimeObject.get("type");

				Object sse = dateTimeObject.get("sse");
				if (sse instanceof Integer) {
					epoch = ((Integer) sse) * 1000L;
				} else if (sse instanceof String){
					// Non-numeric text throws NumberFormatException here, and multiplying by 1000L
					// widens the value to long before scaling.
					epoch = Integer.parseInt((String) sse) * 1000L;
				}
			}
		}
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	public String format() {
		SimpleDateFormat simpleDateFormat;
		if (isTime()) {
			simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else if (isDate()) {
			simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		} else {
			simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		}
		// UTC applies no zone shift, so sse 3600 with type "time" formats as "01:00" on every
		// device.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(epoch);
	}

	public boolean isValid() {
		return type != null;
	}

	public boolean isDate() {
		return isValid() && type.equalsIgnoreCase("date");
	}

	public boolean isTime() {
		return isValid() && type.equalsIgnoreCase("time");
	}

	public boolean isDateTime() {
		return isValid() && type.equalsIgnoreCase("datetime");
	}

	public JSONObject getParameterObject() {
		String json = null;
		try {
			// Dividing by 1000 drops the milliseconds, and sse is written as a quoted string,
			// which the constructor's String branch reads back.
			json = "{\n" +
					"    \"DATETIME\": {\n" +
					"        \"sse\": \"" + (int) (epoch / 1000L) + "\",\n" +
					"        \"type\": \"" + type + "\"\n" +
					"    }\n" +
					"}";
			return new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
