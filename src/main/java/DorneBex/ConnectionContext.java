package DorneBex;

import java.util.Map;
import java.util.TreeMap;

/**
 * What the engine hands a data context: the connection's properties (names ignore case), its
 * catalog and its logger.
 */
public class ConnectionContext {

    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final String catalog;
    private final ContextLogger logger;

    public ConnectionContext(Map<String, String> properties, String catalog, ContextLogger logger) {
        this.properties.putAll(properties);
        this.catalog = catalog;
        this.logger = logger;
    }

    public String getProperty(String name) {
        return this.properties.get(name);
    }

    public void setProperty(String name, String value) {
        this.properties.put(name, value);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public ContextLogger getLogger() {
        return this.logger;
    }
}
