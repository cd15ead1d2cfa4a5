package indicators;

/**
 * Simple fixed length rolling average helper.
 */
public class RollingAverage
{
   private int length;
   private double[] values;
   private int index;
   private double sum;
   /** Rule that owns this average. */
   final BreakEvenRule owner;

   /**
    * Creates a new instance with the specified length.
    *
    * @param bre the owning rule
    * @param length window length
    */
   public RollingAverage(BreakEvenRule bre, int length)
   {
      super();
      owner = bre;
      this.length = length;
      values = new double[length];
   }

   /**
    * Adds a value to the window.
    *
    * @param value the value
    * @return the average of the window
    */
   public double add(double value)
   {
      // The index is wrapped before use. A length of 0 makes this modulo throw
      // ArithmeticException.
      index = index % length;
      sum -= values[index];
      values[index] = value;
      sum += values[index];
      index++;
      // Divides by the full length, so a first value of 5 in a window of 10 averages 0.5 until the
      // window fills.
      return sum / length;
   }

   /**
    * Sets the window length and clears the window.
    *
    * @param length window length
    */
   public void setLength(int length)
   {
      this.length = length;
      values = new double[length];
      index = 0;
      sum = 0;
   }
}
