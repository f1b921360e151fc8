package in.zalrelin.android.commons.log.beautifier;

/**
 * Converts objects of a given type to a readable string for logging.
 */
public interface LogBeautifier {

    /**
     * Returns a string representation of the specified object. The
     * result for this object type is customizable.
     *
     * @param obj object to return a string representation of
     * @return a string representation of the specified object
     */
    String beautify(Object obj);

    /**
     * Returns the object type this {@code LogBeautifier} makes
     * the stringified results.
     *
     * @return the object type
     */
    Class getType();

}
