package DorneBex;

import java.util.Map;

/**
 * The context of a pooled connection: the engine keys the pool's HTTP connections by its pool key.
 */
public class PooledConnectionContext extends ConnectionContext {

    private final String poolKey;

    public PooledConnectionContext(Map<String, String> properties, String catalog, ContextLogger logger, String poolKey) {
        super(properties, catalog, logger);
        this.poolKey = poolKey;
    }

    public String getPoolKey() {
        return this.poolKey;
    }
}
