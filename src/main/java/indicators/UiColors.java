/*
 * Holds one menu colour, read from UIManager during class initialisation under a key from decode.
 * The private constructor prevents instances.
 */
package indicators;

import java.awt.Color;

import javax.swing.UIManager;

public class UiColors {

	public static final Color menuColor = UIManager.getColor(decode(""));
	
	private UiColors() {
		super();
	}

	// Reverses the XOR masking applied to embedded strings.
	private static String decode(String str) {
		char[] charArray = str.toCharArray();
		// The five-step XOR key keeps the length and reverses itself.
		for (int i = 0, n = charArray.length; i < n; i++) {
			int c;
			switch (i % 5) {
				case 0:
					c = 11;
					break;
				case 1:
					c = 123;
					break;
				case 2:
					c = 87;
					break;
				case 3:
					c = 52;
					break;
				default:
					c = 82;
					break;
			}
			charArray[i] = (char) (charArray[i] ^ c);
		}

		return new String(charArray);
	}

}
