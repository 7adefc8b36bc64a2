package DorneBex;

/**
 * A statement the engine created on a data context.
 */
public interface QueryStatement {

    QueryRequest getRequest();

    // A native statement runs its text as written.
    boolean isNativeQuery();
}
