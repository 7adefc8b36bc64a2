package DorneBex;

import java.util.ArrayList;

/**
 * The parameters of a statement, in the order of its ? marks.
 */
public class ParameterList extends ArrayList<Parameter> {
}
