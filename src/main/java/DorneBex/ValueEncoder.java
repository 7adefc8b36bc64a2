package DorneBex;

/**
 * Writes values into SQL text as literals of the source.
 */
public class ValueEncoder {
}
