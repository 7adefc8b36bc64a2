package DorneBex;

/**
 * What the SQL builder tells a result cursor about the query it built.
 */
public class ResultSettings {
}
