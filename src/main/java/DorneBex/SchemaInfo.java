/*
 * Holds a schema's catalog, name and description, fixed at construction since every field is
 * final; the catalog and name have getters.
 */
package DorneBex;

/**
 * A schema (a Hive database) in its catalog.
 */
public class SchemaInfo {

    private final String catalog;
    private final String name;
    private final String description;

    public SchemaInfo(String catalog, String name, String description) {
        this.catalog = catalog;
        this.name = name;
        this.description = description;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getName() {
        return this.name;
    }
}
