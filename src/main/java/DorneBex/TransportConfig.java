package DorneBex;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings a transport is built with, in one section. With ignoreCase, "UseSSL" and "usessl"
 * name the same setting.
 */
class TransportConfig {

    final ConfigSection section;
    private final boolean ignoreCase;
    private final Map<String, String> values = new HashMap<String, String>();

    TransportConfig(ConfigSection section, boolean ignoreCase) {
        this.section = section;
        this.ignoreCase = ignoreCase;
    }

    // A null value removes the setting.
    void set(String name, String value) {
        if (value == null) {
            this.values.remove(key(name));
        } else {
            this.values.put(key(name), value);
        }
    }

    void put(String name, String value) {
        set(name, value);
    }

    String get(String name) {
        return this.values.get(key(name));
    }

    private String key(String name) {
        return this.ignoreCase ? name.toLowerCase() : name;
    }
}
