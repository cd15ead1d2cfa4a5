/*
 * Abstract base for the section types. It adds nothing and leaves readFrom to each subclass.
 */
package indicators;

abstract public class Section implements Deserializable {
        public Section() {
        }
}
