/*
 * Holds one catalog name as the metadata calls list it.
 */
package DorneBex;

/**
 * A catalog, as the engine lists it.
 */
public class CatalogInfo {

    private final String name;

    public CatalogInfo(String name) {
        this.name = name;
    }

    /**
     * Wraps each name in order, and an empty array gives an empty result.
     */
    public static CatalogInfo[] fromNames(String[] names) {
        CatalogInfo[] result = new CatalogInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new CatalogInfo(names[i]);
        }
        return result;
    }

    public String getName() {
        return this.name;
    }
}
