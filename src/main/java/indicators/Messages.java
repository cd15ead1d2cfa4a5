/*
 * Holds a process-wide message provider and string table in static fields. The table can be
 * replaced freely, while the provider is fixed once it has been set or lazily created.
 */
package indicators;

public class Messages {
	private static MessageBundle provider = null;
	private static StringTable table = null;

	public static void setTable(final StringTable stringTable) {
		table = stringTable;
	}

	public static StringTable getTable() {
		return table;
	}

	/**
	 * Once a provider is set, including the default that getProvider creates, later calls are
	 * ignored.
	 */
	public static void setProvider(final MessageBundle textProvider) {
		if (provider == null) {
			provider = textProvider;
		}
	}

	public static MessageBundle getProvider() {
		if (provider == null) {
			provider = new LabelKeys(xorDecode(""));
		}

		return provider;
	}

	/**
	 * Each character is XORed with one of five fixed values, chosen by its index modulo 5, so
	 * applying the method twice gives back the input.
	 */
	private static String xorDecode(final String str) {
		final char codes[] = str.toCharArray();
		final int codeslen = codes.length;
		for (int i = 0; i < codeslen; i++) {
			final int pos = i;
			final char c = codes[pos];
			final int xor;
			switch (i % 5) {
				case 0  : xor = 43; break;
				case 1  : xor = 40; break;
				case 2  : xor = 105; break;
				case 3  : xor = 57; break;
				default : xor = 64; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}
}
