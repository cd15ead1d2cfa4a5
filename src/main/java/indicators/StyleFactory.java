/*
 * Supplies default plot styles and labels by plot index. Indices 0 to 3 get red, yellow, green and
 * cyan at width 4, and any other index gets red at width 2.
 */
package indicators;

import java.awt.Color;

public abstract class StyleFactory {
    public static LineStyle styleFor(int index) {
        switch (index) {
            case 0:
                return new LineStyle(Color.RED, 4);
            case 1:
                return new LineStyle(Color.YELLOW, 4);
            case 2:
                return new LineStyle(new Color(0, 255, 0), 4);
            case 3:
                return new LineStyle(Color.CYAN, 4);
        }
        return new LineStyle(Color.RED, 2);
    }

    /**
     * One label per index 0 to 3 and a shared one for any other index, each passed through this
     * class's position-keyed XOR.
     */
    public static String labelFor(int index) {
        switch (index) {
            case 0:
                return xorDecode("");
            case 1:
                return xorDecode("");
            case 2:
                return xorDecode("");
            case 3:
                return xorDecode("");
        }
        return xorDecode("");
    }

    /**
     * Same five-value cycle as the panel's xorDecode, with its own key values.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            int n = i;
            int key = i % 5;
            chars[n] = (char) (chars[n] ^ (key == 0 ? 19 : (key == 1 ? 96 : (key == 2 ? 108 : (key == 3 ? 44 : 38)))));
        }
        return new String(chars);
    }
}
