/*
 * toSql picks the statement by the query's class and writes it from the model: tables through
 * formatTable, conditions through the mutual recursion of formatCondition and formatOperand, and
 * every other expression through formatExpression, which recurses into function arguments and sort
 * keys. Identifiers are quoted by the SqlOptions and constant values are written by the
 * ValueEncoder. setQuery must be called before toSql, which reads the query unconditionally; the
 * other setters are optional.
 */
package DorneBex;

/**
 * Writes the SQL of a query model. The select items, WHERE and ORDER BY set on the builder stand
 * in for those of its query, and the table set on it for the query's table.
 */
public class SqlBuilder {

    protected final ValueEncoder encoder;
    private SqlOptions options;
    /**
     * Only InsertQuery, DeleteQuery and SelectQuery are handled; toSql casts any other query to
     * SelectQuery.
     */
    private TableQuery query;
    private TableRef table;
    /**
     * Null means the query's own list or condition is used.
     */
    private ItemList selectItems;
    private Condition where;
    private ItemList orderBy;

    public SqlBuilder(ValueEncoder encoder, SqlOptions options) {
        this.encoder = encoder;
        this.options = options;
    }

    public void setOptions(SqlOptions options) {
        this.options = options;
    }

    public void setQuery(TableQuery query) {
        this.query = query;
    }

    public void setTable(TableRef table) {
        this.table = table;
    }

    public void setSelectItems(ItemList items) {
        this.selectItems = items;
    }

    public void setWhere(Condition where) {
        this.where = where;
    }

    public void setOrderBy(ItemList orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * A fresh, empty settings object on every call; nothing of the query is carried in it.
     */
    public ResultSettings getResultSettings() {
        return new ResultSettings();
    }

    /**
     * The statement: a whole SELECT or DELETE; an INSERT up to its VALUES, which its callers
     * write (INSERT INTO `t` followed by a space).
     */
    public String toSql() throws Exception {
        TableRef target = this.table != null ? this.table : this.query.getTable();
        StringBuilder sql = new StringBuilder();
        if (this.query instanceof InsertQuery) {
            sql.append("INSERT INTO ").append(formatTable(target)).append(' '); //$NON-NLS-1$
        } else if (this.query instanceof DeleteQuery) {
            sql.append("DELETE FROM ").append(formatTable(target)); //$NON-NLS-1$
            // The WHERE override applies to DELETE as well as to SELECT.
            Condition condition = this.where != null ? this.where : ((DeleteQuery) this.query).getCondition();
            if (condition != null) {
                sql.append(" WHERE ").append(formatCondition(condition)); //$NON-NLS-1$
            }
        } else {
            SelectQuery select = (SelectQuery) this.query;
            ItemList items = this.selectItems != null ? this.selectItems : select.getSelectItems();
            sql.append("SELECT "); //$NON-NLS-1$
            for (int i = 0; i < items.size(); i++) {
                // Each select item is cast to SelectItem; its alias, when present, is quoted like
                // a column name.
                SelectItem item = (SelectItem) items.get(i);
                sql.append(i > 0 ? ", " : "").append(formatExpression(item)); //$NON-NLS-1$ //$NON-NLS-2$
                if (item.getAlias() != null) {
                    sql.append(" AS ").append(this.options.quoteIdentifier(item.getAlias())); //$NON-NLS-1$
                }
            }
            sql.append(" FROM ").append(formatTable(target)); //$NON-NLS-1$
            Condition condition = this.where != null ? this.where : select.getWhere();
            if (condition != null) {
                sql.append(" WHERE ").append(formatCondition(condition)); //$NON-NLS-1$
            }
            // GROUP BY has no override on the builder and always comes from the query.
            appendList(sql, " GROUP BY ", select.getGroupBy()); //$NON-NLS-1$
            appendList(sql, " ORDER BY ", this.orderBy != null ? this.orderBy : select.getOrderBy()); //$NON-NLS-1$
            // LIMIT and OFFSET come after ORDER BY, each written as an expression, so a ? limit
            // stays a ? mark.
            if (select.getLimit() != null) {
                sql.append(" LIMIT ").append(formatExpression(select.getLimit())); //$NON-NLS-1$
            }
            if (select.getOffset() != null) {
                sql.append(" OFFSET ").append(formatExpression(select.getOffset())); //$NON-NLS-1$
            }
        }
        return sql.toString();
    }

    private void appendList(StringBuilder sql, String keyword, ItemList items) throws Exception {
        // A null or empty list writes nothing, keyword included.
        if (items == null || items.isEmpty()) {
            return;
        }
        sql.append(keyword);
        for (int i = 0; i < items.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(formatExpression((Expression) items.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    // With table names only, the catalog is left out.
    protected String formatTable(TableRef table) throws Exception {
        // A table function such as NativeQuery('...') is written as the function call itself, with
        // no name quoting.
        if (table.isFunction()) {
            return formatExpression(table.getFunction());
        }
        StringBuilder name = new StringBuilder();
        if (!this.options.isTableNameOnly() && !CoreUtils.isEmpty(table.getCatalog())) {
            name.append(this.options.quoteIdentifier(table.getCatalog())).append('.');
        }
        if (!CoreUtils.isEmpty(table.getSchema())) {
            name.append(this.options.quoteIdentifier(table.getSchema())).append('.');
        }
        // With a backtick quote, catalog c, schema s and name t give `c`.`s`.`t`, or `s`.`t` when
        // table names only is set; an empty part adds no dot.
        return name.append(this.options.quoteIdentifier(table.getName())).toString();
    }

    protected String formatCondition(Condition condition) throws Exception {
        StringBuilder text = new StringBuilder(formatOperand(condition.getLeft())).append(' ').append(condition.getOperator());
        // The right side is null for IS NULL and IS NOT NULL, which then end at the operator.
        if (condition.getRight() != null) {
            text.append(' ').append(formatOperand(condition.getRight()));
        }
        return condition.isNegated() ? "NOT (" + text + ")" : text.toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Joined conditions are parenthesised, so that the text keeps the model's grouping.
    private String formatOperand(Expression operand) throws Exception {
        // Negated operands skip this because their NOT (...) already brackets them. For an AND
        // whose left side is an OR condition and right side a comparison, both sides are
        // conditions, so the text takes the shape (p OR q) AND (r).
        if (operand instanceof Condition && !((Condition) operand).isNegated()) {
            return "(" + formatCondition((Condition) operand) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return formatExpression(operand);
    }

    protected String formatExpression(Expression expression) throws Exception {
        if (expression instanceof Condition) {
            return formatCondition((Condition) expression);
        }
        // Literal text is written as it stands, with no encoding.
        if (expression instanceof QueryLiteral) {
            return ((QueryLiteral) expression).getText();
        }
        if (expression instanceof ConstantExpression) {
            // A ? mark with nothing bound stays a mark.
            ConstantValue value = expression.getConstant();
            return value == null ? "?" : this.encoder.encode(value.getType(), value.getValue()); //$NON-NLS-1$
        }
        if (expression instanceof AllColumnsItem) {
            return "*"; //$NON-NLS-1$
        }
        // Order items, functions and the all-columns item are all SelectItems (the parser returns
        // the last two as select items), so they must be tested before the final cast, which would
        // otherwise write them as plain columns.
        if (expression instanceof SelectQuery.OrderItem) {
            SelectQuery.OrderItem key = (SelectQuery.OrderItem) expression;
            return formatExpression(key.getExpression()) + (key.isDescending() ? " DESC" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (expression instanceof FunctionItem) {
            FunctionItem function = (FunctionItem) expression;
            // The function name is written unquoted and each argument is formatted in turn, so
            // COUNT with an all-columns argument becomes COUNT(*).
            StringBuilder text = new StringBuilder(function.getName()).append('(');
            ItemList arguments = function.getArguments();
            for (int i = 0; i < arguments.size(); i++) {
                text.append(i > 0 ? ", " : "").append(formatExpression((Expression) arguments.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return text.append(')').toString();
        }
        // Anything else is taken as a column; only the table's name qualifies it, never its schema
        // or catalog.
        SelectItem column = (SelectItem) expression;
        String name = this.options.quoteIdentifier(column.getName());
        return column.getTable() == null ? name : this.options.quoteIdentifier(column.getTable().getName()) + "." + name; //$NON-NLS-1$
    }
}
