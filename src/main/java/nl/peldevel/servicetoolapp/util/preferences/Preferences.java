/*
 * Declares a named key-value store with typed save and retrieve pairs for strings, integers,
 * booleans, longs and maps with object values. Each save takes the value first and the key second;
 * for saveString both are strings, so swapped arguments still compile. Every scalar retrieve also
 * has an overload that takes a default.
 */
package nl.peldevel.servicetoolapp.util.preferences;

import java.util.Map;

/**
 * Named key-value storage. initializePreferences chooses the store and must come first.
 */
public interface Preferences {
    void initializePreferences(String preferencesName);

    void saveString(String toSave, String key);

    String retrieveString(String key);

    String retrieveString(String key, String defaultValue);

    void saveInteger(Integer toSave, String key);

    Integer retrieveInteger(String key);

    Integer retrieveInteger(String key, Integer defaultValue);

    void saveBoolean(Boolean toSave, String key);

    Boolean retrieveBoolean(String key);

    Boolean retrieveBoolean(String key, Boolean defaultValue);

    void saveLong(Long toSave, String key);

    Long retrieveLong(String key);

    Long retrieveLong(String key, Long defaultValue);

    void saveMap(Map<String, Object> toSave, String key);

    Map<String, Object> retrieveMap(String key);

    void removeValue(String key);
}
