/*
 * Keeps a growable array of doubles with a separate count of filled slots, so only the first count
 * entries hold values. add grows the array through ensureCapacity before writing, get and
 * getFromEnd move an out-of-range index back into range instead of failing, and toArray and
 * toBytes copy the filled part. Reads and writes lock on the backing array that is current at the
 * time of the call.
 */
package blue.chart.calculator.data;

   /**
    * Wachsender Puffer von double-Werten, u. a. für die Plots der Indikatoren.
    */
   public class Dataset
   {
      /**
       * Backing storage; slots from count up to data.length are spare capacity, not values.
       */
      private double[] data;
      private int count;
      
      public Dataset()
      {
         this(500);   
      }
      
      public Dataset(int capacity)
      {
         // A capacity of zero or less falls back to 500 slots, so the array is never empty.
         if(capacity <= 0)
            capacity = 500;
         data = new double[capacity];
         count = 0;
      }
      
      /**
       * A non-empty array is kept by reference, not copied, so set calls write into the caller's
       * array; count starts at its length, making every element a value.
       */
      public Dataset(double[] data)
      {
         if(data.length == 0)
            this.data = new double[500];
         else
            this.data = data;
         count = data.length;
      }
   
      public void add(double value)
      {
         synchronized (data)
         {
            ensureCapacity();
            data[count++] = value;
         }
      }
      
      public void set(int index, double value)
      {
         if (index >= count || index < 0)
            throw new ArrayIndexOutOfBoundsException(xorDecode("") + index + "");
         
         synchronized (data)
         {
            data[index] = value;
         }
      }
      
      public void setLast(double value)
      {
         set(count-1,value);
      }
      
      /**
       * Clamps rather than throws: with count 3, get(7) reads data[2] and get(-2) reads data[0].
       */
      public double get(int index)
      {
         if (index >= count)
            index = count - 1;
         else if (index < 0)
            index = 0;
            
         synchronized (data)
         {
            return data[index];
         }
      }
      
      /**
       * Counts back from the newest value: with count 5, getFromEnd(1) reads data[3]; an
       * out-of-range index becomes 0 and reads the newest value.
       */
      public double getFromEnd(int index)
      {
         if (index >= count || index < 0)
            index = 0;
            
         synchronized (data)
         {
            return data[count - 1 - index];
         }
      }
      
      public double []toArray()
      {
         if (data == null)
            return null;
         double[] tempData = null;
         
         synchronized(data)
         {
            tempData = new double[count];
            System.arraycopy(data, 0, tempData, 0, count);            
         }
         
         return tempData;
      }
      
      public byte []toBytes()
      {
         if (data == null)
            return null;
         
         byte[] tempData = null;
         
         synchronized (data)
         {
            // Each value is narrowed by a byte cast, which drops the fraction and keeps the low 8
            // bits, e.g. 300.7 becomes 44.
            tempData = new byte[count];
            for (int i = 0; i < count; i++)
               tempData[i] = (byte) data[i];
         }
         return tempData;
      }
      
      public int size()
      {
         return count;
      }
   
      /**
       * Grows only when full: doubles below 500, then adds 250 below 1000, 500 below 10000 and
       * 1000 beyond; a full array of 600 grows to 850.
       */
      private void ensureCapacity()
      {
         if (count == data.length)
         {
            int capacity;
            if (count < 500)
               capacity = count * 2;
            else if (count < 1000)
               capacity = count + 250;
            else if (count < 10000)
               capacity = count + 500;
            else
               capacity = count + 1000;
            
            double[] tempValue = data;
            data = new double[capacity];
            System.arraycopy(tempValue, 0, data, 0, count);
         }
      }
      
      /**
       * Only lowers count; the old value stays in the array until a later add overwrites it.
       */
      public void removeLast()
      {
         count--;
      }
      private static String xorDecode(String s){
    	    char[] i = s.toCharArray();
    	    int l = i.length;    	       	    
    	    for (int x = 0; x < l; ++x)
    	        i[x] = (char) (i[x] ^ (  x % 5 == 0 ? (int) ')' : x % 5 == 1 ? (int) 'u' : x % 5 == 2 ? (int) 'N' : x % 5 == 3 ? (int) '#' : (int) 'S' ) );    	    
    	    return new String(i);    	   
    	}
   }
