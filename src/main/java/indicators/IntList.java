/*
 * Growable int buffer that supports appending and reading back from the newest element. It uses
 * the same locking on the backing array and the same growth steps as ByteList.
 */
package indicators;

public class IntList {
    private int[] data;
    private int   count;

    public IntList() {
        this(500);
        }

    public IntList(int defaultSize) {
        // A zero or negative size becomes 500, so the doubling in ensureCapacity never starts from
        // an empty array.
        if (defaultSize<=0)
            defaultSize=500;

        data=new int[defaultSize];
        count=0;
        }

    public void add(int v) {
        synchronized (data) {
            ensureCapacity();
            data[count++]=v;
            }
        }

    /**
     * Index 0 gives the newest value, and out-of-range indexes also give the newest.
     */
    public int getFromEnd(int index) {
        if (index>=count || index<0)
            index=0;

        synchronized (data) {
            return data[count-1-index];
            }
        }

    public int size() {
        return count;
        }

    private void ensureCapacity() {
        int size=0;

        if (count==data.length)
            {
            if (count<500)
                size=count*2;
            else
                if (count<1000)
                    size=count+250;
                else
                    if (count<10000)
                        size=count+500;
                    else
                        size=count+1000;

            int[] tot=data;
            data=new int[size];
            System.arraycopy(tot,0,data,0,count);
            }
        }
    }
