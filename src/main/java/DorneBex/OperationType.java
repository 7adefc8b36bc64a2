package DorneBex;

/**
 * What a SQL statement does.
 */
public enum OperationType {
    SELECT, INSERT, DELETE, OTHER
}
