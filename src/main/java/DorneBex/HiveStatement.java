/*
 * Carries one QueryRequest and its connection context as given, plus a native-query flag that
 * starts false and changes only through the package-private setNativeQuery, so code outside the
 * package can read it but not set it.
 */
package DorneBex;

/**
 * A statement of HiveDataContext.
 */
class HiveStatement implements QueryStatement {

    private final ConnectionContext context;
    private final QueryRequest request;
    private boolean nativeQuery;

    HiveStatement(ConnectionContext context, QueryRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public QueryRequest getRequest() {
        return this.request;
    }

    @Override
    public boolean isNativeQuery() {
        return this.nativeQuery;
    }

    void setNativeQuery(boolean nativeQuery) {
        this.nativeQuery = nativeQuery;
    }
}
