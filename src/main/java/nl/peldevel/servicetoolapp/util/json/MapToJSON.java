package nl.peldevel.servicetoolapp.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.util.data.LVALDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapToJSON {

    /**
     * Create a {@link JSONObject} from a {@link Map}.
     * @param map the map to create the {@link JSONObject} from.
     * @return the {@link JSONObject}.
     * @throws JSONException when a value type is not supported.
     */
    public static JSONObject jsonObjectFromMap(Map<String, Object> map) throws JSONException {
        // Put all items in the map in the JSONObject.
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            // Add values the same type as the value its is in the map.
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject) {
                jsonObject.put(key, value);
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> valueMap = (Map<String, Object>) value;
                jsonObject.put(key, jsonObjectFromMap(valueMap));
            } else if (value instanceof Collection) {
                jsonObject.put(key, CollectionToJSON.jsonArrayFromCollection((Collection<?>) value));
            } else if (value instanceof Date) {
                jsonObject.put(key, ((Date) value).getTime());
            } else if (value instanceof LVALDate) {
                // LVAL date stores the value of the date in a parameterObject.
                jsonObject.put(key, ((LVALDate) value).getParameterObject());
            } else {
                // Nulls are allowed objects, we just skip throwing an exception in those cases.
                if (value != null) {
                    throw new JSONException("Object type not supported: " + value.getClass().toString());
                }
            }
        }
        return jsonObject;
    }

    /**
     * Create a {@link Map} from a {@link JSONObject}.
     * @param jsonObject the {@link JSONObject}.
     * @return the {@link Map}.
     * @throws JSONException when a value type is not supported.
     */
    public static Map<String, Object> mapFromJSONObject(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // Get the value.
            final Object value = jsonObject.get(key);

            if (jsonObject.isNull(key)) {
            	map.put(key, null);
            } else {
	            // If value is a basic type just add to the map.
	            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
	                map.put(key, value);
	            } else if (value instanceof JSONObject) {
	                // If it's a JSONObject we recursively convert it to a map.
	            	Map<String, Object> newMap = mapFromJSONObject((JSONObject) value);
	            	map.put(key, newMap);
	            } else if (value instanceof JSONArray) {
	            	JSONArray jsonArray = (JSONArray) value;
	            	List<Object> list = new ArrayList<>();

	            	for(int i = 0; i < jsonArray.length(); i++) {
	            		if (jsonArray.get(i) instanceof JSONObject) {
	            			JSONObject jsonObject2 = jsonArray.getJSONObject(i);
	            			Map<String, Object> newMap = mapFromJSONObject(jsonObject2);
	            			list.add(newMap);
	            		}
	            		else {
	            			list.add(jsonArray.get(i));
	            		}
	            	}

	            	map.put(key, list);
                } else {
	                // In any other case we should throw an exception as we do not support this.
	                throw new JSONException("Object type not supported: " + value.getClass().toString());
	            }
            }
        }
        return map;
    }

}
