/*
 * parse makes a SqlQuery and runs a private Parser over it: the Parser's constructor tokenizes the
 * whole text, then parseStatement descends through the grammar and writes the table query,
 * operation and ? parameters straight into the SqlQuery being built. Any ParseException, from the
 * tokenizer or from the grammar, makes parse drop that model and keep the text alone with
 * operation OTHER. Equality and hashing use the text only, so the model never affects them.
 */
package DorneBex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement as the engine hands it in: its text and, where it parses, its model. The model
 * covers SELECT on one table (or the table function NativeQuery), INSERT ... VALUES and DELETE;
 * any other text parses to a query with no table query, which runs as written.
 */
public class SqlQuery {

    private final String sql;
    private OperationType operation = OperationType.OTHER;
    /**
     * Null both for text outside the model and for a query made with the constructor, which does
     * not parse.
     */
    private TableQuery tableQuery;
    // The ? marks of the model, in the order of the text, so that each binding replaces the last.
    private final List<ConstantExpression> parameters = new ArrayList<ConstantExpression>();

    public SqlQuery(String sql) {
        this.sql = sql;
    }

    public static SqlQuery parse(String sql) throws Exception {
        SqlQuery query = new SqlQuery(sql);
        try {
            new Parser(sql, query).parseStatement();
        } catch (ParseException e) {
            // Text outside the model keeps no partial model.
            query.tableQuery = null;
            // The reset is needed because the operation and table query are set before the
            // statement's end is checked: SELECT a FROM t x sets both, then fails on the trailing
            // x.
            query.operation = OperationType.OTHER;
            query.parameters.clear();
        }
        return query;
    }

    /**
     * The options are ignored; this is parse(sql).
     */
    public static SqlQuery parse(String sql, ParseOptions options) throws Exception {
        return parse(sql);
    }

    public String getSql() {
        return this.sql;
    }

    public OperationType getOperation() {
        return this.operation;
    }

    public TableQuery getTableQuery() {
        return this.tableQuery;
    }

    /**
     * Each of these returns null unless the model is of its kind, which includes every query
     * outside the model.
     */
    public SelectQuery getSelect() {
        return this.tableQuery instanceof SelectQuery ? (SelectQuery) this.tableQuery : null;
    }

    public InsertQuery getInsert() {
        return this.tableQuery instanceof InsertQuery ? (InsertQuery) this.tableQuery : null;
    }

    public DeleteQuery getDelete() {
        return this.tableQuery instanceof DeleteQuery ? (DeleteQuery) this.tableQuery : null;
    }

    /**
     * The list itself, holding the same ConstantExpression objects the model refers to.
     */
    List<ConstantExpression> getParameters() {
        return this.parameters;
    }

    // Two queries of the same text are the same query, so rows of one statement share a batch.
    @Override
    public boolean equals(Object other) {
        // The model is ignored and the text compared exactly, so select 1 and SELECT 1 are
        // different queries.
        return other instanceof SqlQuery && this.sql.equals(((SqlQuery) other).sql);
    }

    @Override
    public int hashCode() {
        return this.sql.hashCode();
    }

    private static class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    /**
     * STRING comes from single or double quotes, QUOTED from backticks, PARAM from ?, and END
     * closes every token list.
     */
    private enum Kind { WORD, QUOTED, STRING, NUMBER, SYMBOL, PARAM, END }

    private static class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /**
     * A recursive descent parser over the tokens of one statement. Anything it doesn't know ends
     * the parse, and parse() then keeps the text alone.
     */
    private static class Parser {
        /**
         * Always ends with one END token, which lets peek look ahead without a bounds check.
         */
        private final List<Token> tokens = new ArrayList<Token>();
        private final SqlQuery query;
        private int position;

        /**
         * Tokenizes at once, so an unterminated quote throws from here, inside parse's try.
         */
        Parser(String sql, SqlQuery query) throws ParseException {
            this.query = query;
            tokenize(sql);
        }

        private void tokenize(String sql) throws ParseException {
            int i = 0;
            int n = sql.length();
            while (i < n) {
                char c = sql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                    // A -- comment runs to the line end; the newline itself is then skipped as
                    // whitespace.
                    while (i < n && sql.charAt(i) != '\n') {
                        i++;
                    }
                } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                    int end = sql.indexOf("*/", i + 2);
                    i = end < 0 ? n : end + 2;
                } else if (c == '\'' || c == '"' || c == '`') {
                    // Single and double quotes both make a STRING, so "x" is a string literal, not
                    // a name; only backticks make a quoted name.
                    StringBuilder text = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new ParseException("unterminated quote"); //$NON-NLS-1$
                        }
                        char d = sql.charAt(i);
                        // A backslash takes the next character literally except inside backticks,
                        // so 'it\'s' reads as it's.
                        if (d == '\\' && c != '`' && i + 1 < n) {
                            text.append(sql.charAt(i + 1));
                            i += 2;
                        } else if (d == c && i + 1 < n && sql.charAt(i + 1) == c) {
                            // A doubled closing quote stands for one, so 'it''s' also reads as
                            // it's.
                            text.append(c);
                            i += 2;
                        } else if (d == c) {
                            i++;
                            break;
                        } else {
                            text.append(d);
                            i++;
                        }
                    }
                    this.tokens.add(new Token(c == '`' ? Kind.QUOTED : Kind.STRING, text.toString()));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                    // Digits and dots are taken together, then an optional exponent with its sign,
                    // so 1.5e-3 is one token; the leading-dot case admits .5.
                    int start = i;
                    while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                        i++;
                        if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) {
                            i++;
                        }
                        while (i < n && Character.isDigit(sql.charAt(i))) {
                            i++;
                        }
                    }
                    this.tokens.add(new Token(Kind.NUMBER, sql.substring(start, i)));
                } else if (Character.isLetter(c) || c == '_') {
                    // Keywords are ordinary words here; only the parser's case-insensitive checks
                    // tell them apart.
                    int start = i;
                    while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                        i++;
                    }
                    this.tokens.add(new Token(Kind.WORD, sql.substring(start, i)));
                } else if (c == '?') {
                    this.tokens.add(new Token(Kind.PARAM, "?")); //$NON-NLS-1$
                    i++;
                } else {
                    // The four two-character operators are matched first, so <= is one token; any
                    // other character, = included, is a one-character symbol.
                    String two = i + 1 < n ? sql.substring(i, i + 2) : ""; //$NON-NLS-1$
                    if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        this.tokens.add(new Token(Kind.SYMBOL, two));
                        i += 2;
                    } else {
                        this.tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                        i++;
                    }
                }
            }
            this.tokens.add(new Token(Kind.END, "")); //$NON-NLS-1$
        }

        private Token peek() {
            return this.tokens.get(this.position);
        }

        /**
         * Advances even over END; every caller that can consume END throws ParseException at once,
         * so nothing reads past it.
         */
        private Token next() {
            return this.tokens.get(this.position++);
        }

        /**
         * Only unquoted words match, ignoring case, so select matches SELECT but `select` never
         * does.
         */
        private boolean isWord(String word) {
            return peek().kind == Kind.WORD && peek().text.equalsIgnoreCase(word);
        }

        private boolean isSymbol(String symbol) {
            return peek().kind == Kind.SYMBOL && peek().text.equals(symbol);
        }

        /**
         * Consumes the token only on a match, which lets optional clauses be probed.
         */
        private boolean acceptWord(String word) {
            if (isWord(word)) {
                this.position++;
                return true;
            }
            return false;
        }

        private boolean acceptSymbol(String symbol) {
            if (isSymbol(symbol)) {
                this.position++;
                return true;
            }
            return false;
        }

        private void expectWord(String word) throws ParseException {
            if (!acceptWord(word)) {
                throw new ParseException("expected " + word); //$NON-NLS-1$
            }
        }

        private void expectSymbol(String symbol) throws ParseException {
            if (!acceptSymbol(symbol)) {
                throw new ParseException("expected " + symbol); //$NON-NLS-1$
            }
        }

        /**
         * Any word, keywords included, or any backtick name is accepted.
         */
        private String identifier() throws ParseException {
            Token token = next();
            if (token.kind != Kind.WORD && token.kind != Kind.QUOTED) {
                throw new ParseException("expected a name"); //$NON-NLS-1$
            }
            return token.text;
        }

        void parseStatement() throws ParseException {
            // The operation is recorded only after the sub-parse returns. An optional ; may end
            // the statement, and anything after it fails the parse, so two statements in one text
            // stay text only.
            if (acceptWord("SELECT")) { //$NON-NLS-1$
                this.query.tableQuery = parseSelect();
                this.query.operation = OperationType.SELECT;
            } else if (acceptWord("INSERT")) { //$NON-NLS-1$
                this.query.tableQuery = parseInsert();
                this.query.operation = OperationType.INSERT;
            } else if (acceptWord("DELETE")) { //$NON-NLS-1$
                this.query.tableQuery = parseDelete();
                this.query.operation = OperationType.DELETE;
            } else {
                throw new ParseException("not in the model"); //$NON-NLS-1$
            }
            acceptSymbol(";"); //$NON-NLS-1$
            if (peek().kind != Kind.END) {
                throw new ParseException("unexpected " + peek().text); //$NON-NLS-1$
            }
        }

        /**
         * Clauses are taken once each in the fixed order WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET;
         * one out of order, such as LIMIT 5 ORDER BY a, is left over and fails the END check.
         */
        private SelectQuery parseSelect() throws ParseException {
            ItemList<SelectItem> items = new ItemList<SelectItem>();
            // At least one item is required, with commas between items.
            do {
                items.add(parseSelectItem());
            } while (acceptSymbol(",")); //$NON-NLS-1$
            expectWord("FROM"); //$NON-NLS-1$
            SelectQuery select = new SelectQuery(parseTable());
            select.setSelectItems(items);
            if (acceptWord("WHERE")) { //$NON-NLS-1$
                select.setWhere(parseCondition());
            }
            if (acceptWord("GROUP")) { //$NON-NLS-1$
                expectWord("BY"); //$NON-NLS-1$
                ItemList<Expression> groupBy = new ItemList<Expression>();
                do {
                    groupBy.add(parseOperand());
                } while (acceptSymbol(",")); //$NON-NLS-1$
                select.setGroupBy(groupBy);
            }
            if (acceptWord("ORDER")) { //$NON-NLS-1$
                expectWord("BY"); //$NON-NLS-1$
                ItemList<SelectQuery.OrderItem> orderBy = new ItemList<SelectQuery.OrderItem>();
                do {
                    Expression key = parseOperand();
                    // ASC is consumed but, like no keyword, leaves the key ascending.
                    boolean descending = acceptWord("DESC"); //$NON-NLS-1$
                    if (!descending) {
                        acceptWord("ASC"); //$NON-NLS-1$
                    }
                    orderBy.add(new SelectQuery.OrderItem(key, descending));
                } while (acceptSymbol(",")); //$NON-NLS-1$
                select.setOrderBy(orderBy);
            }
            if (acceptWord("LIMIT")) { //$NON-NLS-1$
                select.setLimit(parseOperand());
            }
            if (acceptWord("OFFSET")) { //$NON-NLS-1$
                select.setOffset(parseOperand());
            }
            return select;
        }

        private SelectItem parseSelectItem() throws ParseException {
            // * is taken only as a whole item; t.* fails because the name after the dot must be a
            // word or a backtick name.
            if (acceptSymbol("*")) { //$NON-NLS-1$
                return new AllColumnsItem();
            }
            Expression expression = parseOperand();
            // An alias needs AS; a bare alias such as SELECT a b FROM t is left over, and the FROM
            // check fails on it.
            String alias = acceptWord("AS") ? identifier() : null; //$NON-NLS-1$
            if (expression instanceof FunctionItem) {
                FunctionItem function = (FunctionItem) expression;
                // Rebuilt to carry the alias, with the name and arguments of the parsed function.
                return new FunctionItem(function.getName(), alias, function.getArguments(), false, null);
            }
            if (expression instanceof ColumnExpression) {
                ColumnExpression column = (ColumnExpression) expression;
                return new SelectItem(column.getTable(), column.getName(), alias, null);
            }
            // Constants, parameters and other operands are refused, so SELECT 1 FROM t is kept as
            // text only.
            throw new ParseException("only columns and functions are select items"); //$NON-NLS-1$
        }

        // A table is [catalog.][schema.]name, or a table function such as NativeQuery('...').
        private TableRef parseTable() throws ParseException {
            List<String> parts = new ArrayList<String>();
            parts.add(identifier());
            // Only a single-part name may be a table function, as in NativeQuery('...').
            if (isSymbol("(")) { //$NON-NLS-1$
                return new TableRef(parseFunction(parts.get(0)));
            }
            while (acceptSymbol(".")) { //$NON-NLS-1$
                parts.add(identifier());
            }
            if (parts.size() > 3) {
                throw new ParseException("too many name parts"); //$NON-NLS-1$
            }
            // Parts are read from the right: a.b.c gives catalog a, schema b and table c, b.c
            // gives schema b with no catalog, and a fourth part fails.
            String name = parts.get(parts.size() - 1);
            String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
            String catalog = parts.size() > 2 ? parts.get(0) : null;
            return new TableRef(catalog, schema, name);
        }

        private InsertQuery parseInsert() throws ParseException {
            expectWord("INTO"); //$NON-NLS-1$
            InsertQuery insert = new InsertQuery(parseTable());
            List<String> names = new ArrayList<String>();
            // The column list is optional; without it the rows' widths are not checked.
            if (acceptSymbol("(")) { //$NON-NLS-1$
                do {
                    names.add(identifier());
                } while (acceptSymbol(",")); //$NON-NLS-1$
                expectSymbol(")"); //$NON-NLS-1$
            }
            expectWord("VALUES"); //$NON-NLS-1$
            ItemList<Expression[]> rows = new ItemList<Expression[]>();
            do {
                expectSymbol("("); //$NON-NLS-1$
                List<Expression> row = new ArrayList<Expression>();
                do {
                    row.add(parseOperand());
                } while (acceptSymbol(",")); //$NON-NLS-1$
                expectSymbol(")"); //$NON-NLS-1$
                // With named columns every row must have exactly one value per column, so (a, b)
                // VALUES (1) fails.
                if (!names.isEmpty() && row.size() != names.size()) {
                    throw new ParseException("the values don't match the columns"); //$NON-NLS-1$
                }
                rows.add(row.toArray(new Expression[row.size()]));
            } while (acceptSymbol(",")); //$NON-NLS-1$
            // Named columns carry the values of the first row.
            ItemList<SelectItem> items = new ItemList<SelectItem>();
            for (int i = 0; i < names.size(); i++) {
                // rows holds at least one row of the right width here, so index i is always
                // present.
                items.add(new SelectItem(null, names.get(i), null, rows.get(0)[i]));
            }
            insert.setItems(items);
            insert.setValueRows(rows);
            return insert;
        }

        private DeleteQuery parseDelete() throws ParseException {
            expectWord("FROM"); //$NON-NLS-1$
            DeleteQuery delete = new DeleteQuery(parseTable());
            if (acceptWord("WHERE")) { //$NON-NLS-1$
                delete.setCondition(parseCondition());
            }
            return delete;
        }

        /**
         * OR binds loosest, then AND, then NOT, and chains group to the left: p OR q OR r becomes
         * (p OR q) OR r.
         */
        private Condition parseCondition() throws ParseException {
            Condition left = parseAnd();
            while (acceptWord("OR")) { //$NON-NLS-1$
                left = new Condition(left, "OR", parseAnd(), false); //$NON-NLS-1$
            }
            return left;
        }

        private Condition parseAnd() throws ParseException {
            Condition left = parseNot();
            while (acceptWord("AND")) { //$NON-NLS-1$
                left = new Condition(left, "AND", parseNot(), false); //$NON-NLS-1$
            }
            return left;
        }

        private Condition parseNot() throws ParseException {
            if (acceptWord("NOT")) { //$NON-NLS-1$
                Condition inner = parseNot();
                // NOT flips the inner condition's flag rather than wrapping it, so NOT NOT p comes
                // out unnegated, and NOT (p AND q) negates that whole joined condition.
                return new Condition(inner.getLeft(), inner.getOperator(), inner.getRight(), !inner.isNegated());
            }
            if (acceptSymbol("(")) { //$NON-NLS-1$
                Condition inner = parseCondition();
                expectSymbol(")"); //$NON-NLS-1$
                // The parentheses leave no node of their own; the tree's shape keeps the grouping,
                // and SqlBuilder brackets nested conditions again.
                return inner;
            }
            Expression left = parseOperand();
            if (acceptWord("IS")) { //$NON-NLS-1$
                // IS NULL and IS NOT NULL have no right side.
                boolean not = acceptWord("NOT"); //$NON-NLS-1$
                expectWord("NULL"); //$NON-NLS-1$
                return new Condition(left, not ? "IS NOT NULL" : "IS NULL", null, false); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // After an operand, NOT is accepted only as NOT LIKE.
            if (acceptWord("NOT")) { //$NON-NLS-1$
                expectWord("LIKE"); //$NON-NLS-1$
                return new Condition(left, "NOT LIKE", parseOperand(), false); //$NON-NLS-1$
            }
            if (acceptWord("LIKE")) { //$NON-NLS-1$
                return new Condition(left, "LIKE", parseOperand(), false); //$NON-NLS-1$
            }
            Token op = next();
            // Only the plain comparisons end a condition; IN, BETWEEN and the like fail the parse.
            if (op.kind != Kind.SYMBOL || !(op.text.equals("=") || op.text.equals("<>") || op.text.equals("!=") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    || op.text.equals("<") || op.text.equals(">") || op.text.equals("<=") || op.text.equals(">="))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                throw new ParseException("expected a comparison"); //$NON-NLS-1$
            }
            return new Condition(left, op.text, parseOperand(), false);
        }

        private Expression parseOperand() throws ParseException {
            Token token = next();
            switch (token.kind) {
                case PARAM:
                    // A ? becomes a constant with no value, which SqlBuilder writes back as a ?
                    // mark.
                    ConstantExpression parameter = new ConstantExpression(null);
                    this.query.parameters.add(parameter);
                    return parameter;
                case NUMBER:
                    // BigDecimal keeps the number exact, whatever its size or scale.
                    return new ConstantExpression(new ConstantValue(ValueType.NUMBER, new BigDecimal(token.text)));
                case STRING:
                    return new ConstantExpression(new ConstantValue(ValueType.STRING, token.text));
                case SYMBOL:
                    // A minus is taken only directly before a number, so -5 is the constant -5
                    // while -x fails.
                    if (token.text.equals("-") && peek().kind == Kind.NUMBER) { //$NON-NLS-1$
                        return new ConstantExpression(new ConstantValue(ValueType.NUMBER, new BigDecimal(next().text).negate()));
                    }
                    throw new ParseException("unexpected " + token.text); //$NON-NLS-1$
                case WORD:
                    if (token.text.equalsIgnoreCase("NULL")) { //$NON-NLS-1$
                        return new ConstantExpression(new ConstantValue(ValueType.NULL, null));
                    }
                    if (token.text.equalsIgnoreCase("TRUE") || token.text.equalsIgnoreCase("FALSE")) { //$NON-NLS-1$ //$NON-NLS-2$
                        // Boolean.valueOf ignores case, so true, TRUE and True all give true.
                        return new ConstantExpression(new ConstantValue(ValueType.BOOLEAN, Boolean.valueOf(token.text)));
                    }
                    // DATE or TIMESTAMP followed by a string becomes a typed constant holding that
                    // string unchecked; without a following string the word goes on to be a
                    // function call or a column.
                    if ((token.text.equalsIgnoreCase("DATE") || token.text.equalsIgnoreCase("TIMESTAMP")) //$NON-NLS-1$ //$NON-NLS-2$
                            && peek().kind == Kind.STRING) {
                        ValueType type = token.text.equalsIgnoreCase("DATE") ? ValueType.DATE : ValueType.TIMESTAMP; //$NON-NLS-1$
                        return new ConstantExpression(new ConstantValue(type, next().text));
                    }
                    if (isSymbol("(")) { //$NON-NLS-1$
                        return parseFunction(token.text);
                    }
                    // fall through: a column
                case QUOTED:
                    // One qualifier at most: t.c names column c of a table known by its name only.
                    if (acceptSymbol(".")) { //$NON-NLS-1$
                        return new ColumnExpression(new TableRef(null, null, token.text), identifier());
                    }
                    return new ColumnExpression(null, token.text);
                // Only END reaches here, since every other token kind has its own case.
                default:
                    throw new ParseException("unexpected end"); //$NON-NLS-1$
            }
        }

        private FunctionItem parseFunction(String name) throws ParseException {
            expectSymbol("("); //$NON-NLS-1$
            ItemList<Expression> arguments = new ItemList<Expression>();
            // An empty list is allowed, so NOW() parses, and * is accepted as an argument, as in
            // COUNT(*).
            if (!acceptSymbol(")")) { //$NON-NLS-1$
                do {
                    if (acceptSymbol("*")) { //$NON-NLS-1$
                        arguments.add(new AllColumnsItem());
                    } else {
                        arguments.add(parseOperand());
                    }
                } while (acceptSymbol(",")); //$NON-NLS-1$
                expectSymbol(")"); //$NON-NLS-1$
            }
            return new FunctionItem(name, arguments);
        }
    }
}
