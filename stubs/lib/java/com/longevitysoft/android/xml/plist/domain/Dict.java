// Stand-in for the longevitysoft plist parser's <dict> (not served by any registry): values by key,
// in the order the file lists them.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<>();

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }

    public PListObject getConfigurationObject(java.lang.String key) {
        return configMap.get(key);
    }

    /** The <string> under key; null when key is missing (a value of another kind throws). */
    public String getConfiguration(java.lang.String key) {
        return (String) configMap.get(key);
    }

    /** The <integer> under key; null when key is missing (a value of another kind throws). */
    public Integer getConfigurationInteger(java.lang.String key) {
        return (Integer) configMap.get(key);
    }
}
