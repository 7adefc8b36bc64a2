/*
 * Lists what a data context reports about its source: catalogs, schemas, tables, columns,
 * procedures, indexes, privileges, version columns and exported keys. Each call takes catalog,
 * schema and name or pattern arguments, returns an array, and may throw. Example passes null for
 * the catalog in its listings.
 */
package DorneBex;

/**
 * The metadata a data context serves to the engine.
 */
public interface DataMetaData {

    CatalogInfo[] getCatalogs() throws Exception;

    SchemaInfo[] getSchemas(String catalogName) throws Exception;

    Column[] getColumns(String tableCatalogName, String tableSchemaName, String tableName,
                        String columnNamePattern) throws Exception;

    ProcedureInfo[] getProcedures(String tableCatalogName, String tableSchemaName,
                                  String procedureNamePattern) throws Exception;

    IndexInfo[] getIndexInfo(String tableCatalogName, String tableSchemaName, String tableName,
                             int kind) throws Exception;

    /**
     * tableTypes is a list of type names, such as the comma-split fourth word of Example's tables
     * command, or null when none is given.
     */
    TableInfo[] getTables(String tableCatalogName, String tableSchemaName, String tableNamePattern,
                          String[] tableTypes) throws Exception;

    TablePrivilege[] getTablePrivileges(String tableCatalogName, String tableSchemaName,
                                        String tableNamePattern) throws Exception;

    VersionColumn[] getVersionColumns(String tableCatalogName, String tableSchemaName,
                                      String tableNamePattern) throws Exception;

    ForeignKeyInfo[] getExportedKeys(String tableCatalogName, String tableSchemaName,
                                     String tableNamePattern) throws Exception;
}
