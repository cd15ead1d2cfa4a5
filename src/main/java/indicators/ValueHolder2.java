/*
 * Common view of the value menu items: the wrapped value, plus a way to set selection.
 */
package indicators;

public interface ValueHolder2 {

	Object getValue();
	void setSelected(boolean b);

}
