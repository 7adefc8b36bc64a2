package DorneBex;

/**
 * The type of a constant or parameter value.
 */
public enum ValueType {
    NULL, STRING, NUMBER, BOOLEAN, DATE, TIME, TIMESTAMP
}
