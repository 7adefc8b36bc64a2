package DorneBex;

/**
 * What the engine asks to run: the query, its parameters, the most rows wanted and its options.
 */
public class QueryRequest {

    private final SqlQuery query;
    private final ParameterList parameters;
    private final int maxRows;
    private final Object options;

    public QueryRequest(SqlQuery query, ParameterList parameters, int maxRows, Object options) {
        this.query = query;
        this.parameters = parameters;
        this.maxRows = maxRows;
        this.options = options;
    }

    public SqlQuery getQuery() {
        return this.query;
    }

    public ParameterList getParameters() {
        return this.parameters;
    }

    public int getMaxRows() {
        return this.maxRows;
    }

    public Object getOptions() {
        return this.options;
    }
}
