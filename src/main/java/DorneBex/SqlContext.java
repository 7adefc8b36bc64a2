package DorneBex;

/**
 * What the engine's SQL model needs from a source: how values are written into its SQL.
 */
public interface SqlContext {

    ValueEncoder getEncoder();
}
