/*
 * A name and value pair that Utils.mapOf places into a map in array order; the value may be any
 * object, null included.
 */
package unnamed;

/** One entry of a map that MainActivity answers over the channel. */
public final class KeyValue {
    public final String name;
    public final Object value;

    public KeyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
