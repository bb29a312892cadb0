package nl.peldevel.servicetoolapp.util.json;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The collection counterpart of MapToJSON.jsonObjectFromMap.
 */
public class CollectionToJSON {

    /**
     * Create a {@link JSONArray} from a {@link Collection}. Maps and collections inside it are
     * converted too.
     * @param collection the collection to create the {@link JSONArray} from.
     * @return the {@link JSONArray}.
     * @throws JSONException when a value type is not supported.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray jsonArrayFromCollection(Collection<?> collection) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object value : collection) {
            if (value instanceof Map) {
                jsonArray.put(MapToJSON.jsonObjectFromMap((Map<String, Object>) value));
            } else if (value instanceof Collection) {
                jsonArray.put(jsonArrayFromCollection((Collection<?>) value));
            } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                jsonArray.put(value);
            } else {
                throw new JSONException("Object type not supported: " + value.getClass().toString());
            }
        }
        return jsonArray;
    }
}
