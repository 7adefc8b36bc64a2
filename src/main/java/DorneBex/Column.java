/*
 * Carries one column's description as a value fixed at construction. The full constructor stores
 * each argument, and the shorter one fills the base table and base column with the table and
 * column names. DescribeTypeParser builds it with a java.sql.Types code and the size, precision
 * and scale it derived from the type text. Example prints only the name and the data type code.
 */
package DorneBex;

import java.util.Hashtable;

/**
 * A column of a table or a result, as the engine describes it.
 */
public class Column {

    private final int displayPosition;
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    /**
     * The shorter constructor sets baseTableName equal to tableName, and likewise baseColumnName
     * equal to name.
     */
    private final String baseTableName;
    private final String name;
    private final String baseColumnName;
    /**
     * Holds a java.sql.Types code. DescribeTypeParser stores Types.VARCHAR for a char(n) column,
     * since it maps CHAR to VARCHAR.
     */
    private final int dataType;
    private final int size;
    private final int precision;
    private final int scale;
    private final boolean autoIncrement;
    private final boolean readOnly;
    private final boolean hidden;
    private final boolean nullable;
    private final boolean unique;
    private final boolean key;
    private final boolean generated;
    private final String description;
    private final String foreignKeyReferences;
    /**
     * Kept as the same Hashtable the caller passed, and getProperties returns that reference as
     * is. It may therefore be null, and changes made through it show in this column.
     */
    private final Hashtable properties;

    public Column(int displayPosition, String catalogName, String schemaName, String tableName,
                  String baseTableName, String name, String baseColumnName, int dataType,
                  int size, int precision, int scale, boolean autoIncrement, boolean readOnly,
                  boolean hidden, boolean nullable, boolean unique, boolean key, boolean generated,
                  String description, String foreignKeyReferences, Hashtable properties) {
        this.displayPosition = displayPosition;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.baseTableName = baseTableName;
        this.name = name;
        this.baseColumnName = baseColumnName;
        this.dataType = dataType;
        this.size = size;
        this.precision = precision;
        this.scale = scale;
        this.autoIncrement = autoIncrement;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.nullable = nullable;
        this.unique = unique;
        this.key = key;
        this.generated = generated;
        this.description = description;
        this.foreignKeyReferences = foreignKeyReferences;
        this.properties = properties;
    }

    // A column whose base table and column are the table and the column itself.
    public Column(int displayPosition, String catalogName, String schemaName, String tableName,
                  String name, int dataType, int size, int precision, int scale,
                  boolean autoIncrement, boolean readOnly, boolean hidden, boolean nullable,
                  boolean unique, boolean key, boolean generated,
                  String description, String foreignKeyReferences, Hashtable properties) {
        // For example, a table t and name id store t as both table and base table, and id as both
        // name and base column name.
        this(displayPosition, catalogName, schemaName, tableName, tableName, name, name, dataType,
                size, precision, scale, autoIncrement, readOnly, hidden, nullable, unique, key,
                generated, description, foreignKeyReferences, properties);
    }

    public String getName() {
        return this.name;
    }

    public int getDataType() {
        return this.dataType;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getScale() {
        return this.scale;
    }

    public Hashtable getProperties() {
        return this.properties;
    }
}
