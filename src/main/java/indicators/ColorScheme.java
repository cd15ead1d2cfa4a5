/*
 * Keeps the active table of 500 colors, read and changed by short id, and switches it between
 * schemes stored as classpath resources. The constructor reads an index resource naming each
 * scheme and its file. loadScheme resolves a name through that map and, when parsing succeeds,
 * replaces the whole array and records the name. Both resource paths are prefixed with the string
 * StringTable holds under key200, so StringTable must be constructed with that key registered
 * beforehand.
 */
package indicators;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ColorScheme {
	/**
	 * Sixteen fixed opaque colors, given as 0xRRGGBB.
	 */
	public static final Color[] defaultPalette = {
		new Color(0x000000),
		new Color(0x404040),
		new Color(0x808080),
		new Color(0xC0C0C0),
		new Color(0x000080),
		new Color(0x3163FF),
		new Color(0x006600),
		new Color(0x00FF00),
		new Color(0x424573),
		new Color(0xFF00FF),
		new Color(0xFF0000),
		new Color(0xFFAFAF),
		new Color(0xF7A200),
		new Color(0xFFC800),
		new Color(0xFFFF00),
		new Color(0xFFFFFF)
	};
	// the scheme files are found by names that are not in this build: until one loads, a plain
	// placeholder scheme (black on a white background) under the empty name keeps the chart drawable
	private Color[] colors = placeholderColors();
	/**
	 * Maps each scheme key to its resource file name; filled by readIndex.
	 */
	private Hashtable fileNames = new Hashtable();
	/**
	 * Scheme keys in index order, handed out as-is by getKeys. A key listed twice appears twice
	 * here but maps to its last file in fileNames.
	 */
	private Vector keys = new Vector();
	private String currentName = "";
	private String description;

	public ColorScheme() {
		super();
		// Fills description, fileNames and keys; if the index resource is missing, nothing is set.
		readIndex();
		if (keys.isEmpty()) {
			// the placeholder scheme, under the empty name, is then the default one
			keys.add(currentName);
			description = currentName;
		}
	}

	public String getDescription() {
		return description;
	}
	/**
	 * Writes into the current array, so the change is lost when loadScheme swaps in a new one. An
	 * id outside 0..499 throws ArrayIndexOutOfBoundsException, as in getColor.
	 */
	public void setColor(short id, Color color) {
		colors[id] = color;
	}
	public Color getColor(short id) {
		return colors[id];
	}

	public void loadScheme(final String name) {
		String fileName = (String) fileNames.get(name);
		String findName = name;
		// For two specific names not found in the index, an alternative name is tried instead.
		if (fileName == null) {
			if (findName.equals(xorDecode(""))) {
				findName = xorDecode("");
			} else if (findName.equals(xorDecode(""))) {
				findName = xorDecode("");
			}
			fileName = (String) fileNames.get(findName);
		}
		// An unknown name leaves the current colors and name unchanged.
		if (fileName == null) {
			return;
		}

		final String root = StringTable.lookup(StringTable.key200);
		final InputStream stream = getClass().getResourceAsStream(root + fileName);
		try {
			colors = parseColors(stream);
			// Set only after parsing succeeds, and to the resolved name, which can differ from the
			// one passed in.
			this.currentName = findName;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ioe) {
				// silent
			}
		}
	}

	private Color[] parseColors(final InputStream stream) throws IOException {
		// Indexed by the same short ids as getColor; ids that no line sets stay null.
		final Color[] result = new Color[500];
		final BufferedReader reader = new BufferedReader(new InputStreamReader (stream));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("")) {
				continue;
			}
			final int i = line.indexOf("");
			final short index = Short.parseShort(line.substring(0, i));
			String hexcode = line.substring(i+1);
			final int[] comp = {};
			int ii = 0;
			while (!"".equals(hexcode)) {
				comp[ii] = Integer.parseInt(hexcode.substring(0, 2), 16);
				hexcode = hexcode.substring(2);
				ii++;
			}
			final Color color = new Color(comp[0], comp[1], comp[2], comp[3]);
			result[index] = color;
		}
		return result;
	}

	private void readIndex() {
		final String prefix = StringTable.lookup(StringTable.key200);
		final String indexName = xorDecode("");
		final String indexPath = prefix + indexName;

		final InputStream stream = getClass().getResourceAsStream(indexPath);
		if (stream == null) {
			return;
		}
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;
		try {
			// The first line is the description. Every later line with at least two tokens maps
			// its first token to its second; further tokens are ignored.
			description = reader.readLine();
			while ((line = reader.readLine()) != null) {
				final StringTokenizer st = new StringTokenizer(line, "");
				if (st.countTokens() < 2) {
					continue;
				}
				final String key = st.nextToken();
				final String file = st.nextToken();
				fileNames.put(key, file);
				keys.add(key);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Color[] placeholderColors() {
		final Color[] result = new Color[500];
		java.util.Arrays.fill(result, Color.black);
		// Every valid id gives a non-null color until a parsed scheme replaces this array.
		result[4] = Color.white;
		result[109] = Color.white;
		return result;
	}

	public String getCurrentName() {
		return currentName;
	}

	public Vector getKeys() {
		return keys;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so applying it twice returns
	 * the input.
	 */
	private static String xorDecode(String str) {
		final char codes[] = str.toCharArray();
		final int codeslen = codes.length;
		for (int i = 0; i < codeslen; i++) {
			final int pos = i;
			final char c = codes[pos];
			final int xor;
			switch (i % 5) {
				case 0  : xor = 51; break;
				case 1  : xor = 42; break;
				case 2  : xor = 26; break;
				case 3  : xor = 14; break;
				default : xor = 122; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}

}
