/*
 * Growable byte buffer that appends, reads and overwrites by index, and copies out its filled
 * part. Reads and writes lock on the current backing array, and ensureCapacity swaps in a larger
 * array when append finds the current one full.
 */
package indicators;

public class ByteList {
    private byte[] data;
    private int    count;

    public ByteList() {
        this(500);
        }

    public ByteList(int defaultSize) {
        data=new byte[defaultSize];
        count=0;
        }

    /**
     * Uses the given array as the buffer, already full, so the first append grows it; an empty
     * argument is replaced by a fresh 500-slot array and count stays 0.
     */
    public ByteList(byte[] data) {
        if (data.length==0)
            this.data=new byte[500];
        else
            this.data=data;
        
        count=data.length;
        }

    public void append(byte v) {
        synchronized (data) {
            ensureCapacity();
            data[count++]=v;
            }
        }

    public void set(int index,byte v) {
        if (index>=count || index<0)
            throw new ArrayIndexOutOfBoundsException(decode("")+index+"");

        synchronized (data) {
            data[index]=v;
            }
        }

    /**
     * An index outside 0..count-1 falls back to the last element instead of throwing, unlike set.
     */
    public byte get(int index) {
        if (index>=count || index<0)
            index=count-1;

        synchronized (data) {
            return data[index];
            }
        }

    /**
     * Index 0 is the newest element; out-of-range indexes fall back to 0, so they also return the
     * newest.
     */
    public byte getFromEnd(int index) {
        if (index>=count || index<0)
            index=0;

        synchronized (data) {
            return data[count-1-index];
            }
        }

    public byte[] toArray() {
        if (data==null)
            return null;

        byte[] r=null;

        synchronized (data) {
            r=new byte[count];
            System.arraycopy(data,0,r,0,count);
            }            

        return r;
        }

    public int size() {
        return count;
        }

    /**
     * The growth step depends on the current size: it doubles under 500, then adds 250, 500 or
     * 1000. For example, a full 500-byte array becomes 750 and a full 1000-byte one becomes 1500.
     */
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

            byte[] tot=data;
            data=new byte[size];
            System.arraycopy(tot,0,data,0,count);
            }
        }

private static String decode(String s){char[] chars=s.toCharArray();
for(int i=0,length=chars.length;i<length;i++)switch(i%5){case 0:chars[i]^=0x5A;break;case 1:chars[i]^=0x74;break;case 2:chars[i]^=0x30;break;case 3:chars[i]^=0x2D;break;default:chars[i]^=0x69;break;}return new String(chars);}}
