package DorneBex;

/**
 * The size, precision and scale of a column's SQL type.
 */
public class TypeDetails {
    public final int size;
    public final int precision;
    public final int scale;

    public TypeDetails(int size, int precision, int scale) {
        this.size = size;
        this.precision = precision;
        this.scale = scale;
    }
}
