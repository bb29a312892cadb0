/*
 * Stores and reads typed values in Android SharedPreferences under string keys, with maps stored
 * as JSON text converted through MapToJSON. initializePreferences must be called first: until then
 * every save and remove does nothing and every retrieve returns null. Each write opens an editor,
 * puts one value and commits before returning.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPreferences implements Preferences {
    private static final String LOG_TAG = "AndroidPreferences";
    private final Context m_context;
    /**
     * Null until initializePreferences runs; every accessor checks it.
     */
    private SharedPreferences m_preferences;

    public AndroidPreferences(Context context) {
        m_context = context;
    }

    @Override
    public void initializePreferences(String preferencesName) {
        // Calling this again with another name points all later reads and writes at that other
        // preferences file.
        m_preferences = m_context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    @Override
    public void saveString(String toSave, String key) {
        if (m_preferences == null)
            return;

        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(key, toSave);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    @Override
    public String retrieveString(String key) {
        // A missing key yields an empty string here, not null.
        return retrieveString(key,"");
    }

    @Override
    public String retrieveString(String key, String defaultValue) {
        // Null signals an uninitialized store rather than a missing key, which would yield
        // defaultValue.
        if (m_preferences == null)
            return null;

        return m_preferences.getString(key, defaultValue);
    }

    @Override
    public void saveInteger(Integer toSave, String key) {
        if (m_preferences == null)
            return;

        SharedPreferences.Editor editor = m_preferences.edit();
        // toSave is unboxed, so a null Integer throws NullPointerException; the same holds for the
        // other typed saves.
        editor.putInt(key, toSave);
        editor.commit();
    }

    @Override
    public Integer retrieveInteger(String key) {
        return retrieveInteger(key, 0);
    }

    @Override
    public Integer retrieveInteger(String key, Integer defaultValue) {
        if (m_preferences == null)
            return null;

        // A key that holds a value of another type makes getInt throw ClassCastException.
        return m_preferences.getInt(key, defaultValue);
    }

    @Override
    public void saveBoolean(Boolean toSave, String key) {
        if (m_preferences == null)
            return;

        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean(key, toSave);
        editor.commit();
    }

    @Override
    public Boolean retrieveBoolean(String key) {
        return retrieveBoolean(key, false);
    }

    @Override
    public Boolean retrieveBoolean(String key, Boolean defaultValue) {
        if (m_preferences == null)
            return null;

        return m_preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void saveLong(Long toSave, String key) {
        if (m_preferences == null)
            return;

        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putLong(key, toSave);
        editor.commit();
    }

    @Override
    public Long retrieveLong(String key) {
        return retrieveLong(key, 0L);
    }

    @Override
    public Long retrieveLong(String key, Long defaultValue) {
        if (m_preferences == null)
            return null;

        return m_preferences.getLong(key, defaultValue);
    }

    @Override
    public void saveMap(Map<String, Object> toSave, String key) {
        if (m_preferences == null)
            return;

        try {
            // A map such as {a=1} is stored as the string {"a":1}.
            final String jsonMap = MapToJSON.jsonObjectFromMap(toSave).toString();

            SharedPreferences.Editor editor = m_preferences.edit();
            editor.putString(key, jsonMap);
            editor.commit();
        }
        catch(JSONException e)
        {
            // Nothing is written here, so any earlier value under key stays.
            Log.e(LOG_TAG, "JSONException during save map", e);
        }
    }

    @Override
    public Map<String, Object> retrieveMap(String key) {
        if (m_preferences == null)
            return null;

        // The empty default means a missing key and a stored empty string both return null below.
        final String jsonMap = m_preferences.getString(key, "");
        if (jsonMap == null || jsonMap.isEmpty())
            return null;

        try
        {
            // Text under key that is not valid JSON ends in the catch block and yields null.
            return MapToJSON.mapFromJSONObject(new JSONObject(jsonMap));
        }
        catch(JSONException e)
        {
            Log.e(LOG_TAG, "JSONException during retrieve map", e);
            return null;
        }
    }

    @Override
    public void removeValue(String key) {
        if (m_preferences == null)
            return;

        SharedPreferences.Editor editor = m_preferences.edit();
        // Later retrieves of this key return their defaults.
        editor.remove(key);
        editor.commit();
    }
}
