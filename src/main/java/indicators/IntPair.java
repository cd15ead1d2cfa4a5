/*
 * Pair of ints in which only the second value can change after construction; toString joins both
 * values with two decoded literal pieces.
 */
package indicators;

public class IntPair {
    private int first;
    private int second;

    public IntPair(int first,int second) {
        this.first=first;
        this.second=second;
        }

    public int getFirst() {
        return first;
        }

    public int getSecond() {
        return second;
        }

    /**
     * IntSettingPanel writes the chosen value here and keeps first as the fixed reference.
     */
    public void setSecond(int second) {
        this.second=second;
        }

    @Override
    public String toString() {
        return decode("")+first+decode("")+second;
        }

private static String decode(String s){char[] chars=s.toCharArray();
for(int i=0,length=chars.length;i<length;i++)switch(i%5){case 0:chars[i]^=0x3C;break;case 1:chars[i]^=0x3C;break;case 2:chars[i]^=0x2A;break;case 3:chars[i]^=0x3C;break;default:chars[i]^=0x42;break;}return new String(chars);}}
