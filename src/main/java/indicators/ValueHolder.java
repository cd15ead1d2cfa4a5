/*
 * Generic read and write access to a stored value; setValue returns a ValueHolder.
 */
package indicators;

public interface ValueHolder
{
   public ValueHolder setValue(Object object);

   public Object getValue();
}
