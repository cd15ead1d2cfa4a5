/*
 * Loads a classpath properties resource, then a localized variant into the same table, so
 * localized keys override base ones. The variant's path puts a fixed infix before the base path's
 * last '.'. A missing resource is skipped, and read or close failures are logged through
 * AppActions.log.
 */
package indicators;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceProperties extends Properties {

	private static String localizedPath(final String path) {
		if (path != null) {
			final int i = path.lastIndexOf('.');
			if (i != -1) {
				// For a/b.properties this gives a/b, then the infix, then .properties. A dot in a
				// directory name, as in x.y/z, is taken as the split point too.
				return path.substring(0, i)+ xorDecode("")
					+ path.substring(i);
			}
		}
		// A null path or one without any '.' gives null, so only the base resource is read.
		return null;
	}

	public ResourceProperties(final String path) {
		this(path, localizedPath(path));
	}

	public ResourceProperties(final String path, final String localizedPath) {
		// Relative paths resolve against this class's package; a leading '/' makes them absolute.
		InputStream is = getClass().getResourceAsStream(path);
		InputStream localizedIs = localizedPath == null ? null : getClass().getResourceAsStream(localizedPath);

		if (is != null) {
			try {
				load(is);
			} catch (IOException ioe) {
				AppActions.log(0, xorDecode("")
						+ path + xorDecode("") + ioe.getMessage());
			}
			try {
				is.close();
			} catch (IOException ioe) {
				AppActions.log(0, xorDecode("")
						+ ioe.getMessage());
			}
		}

		if (localizedIs != null) {
			try {
				load(localizedIs);
			} catch (IOException ioe) {
				AppActions.log(0, xorDecode("")
						+ localizedPath + xorDecode("") + ioe.getMessage());
			}
			try {
				localizedIs.close();
			} catch (IOException ioe) {
				AppActions.log(0, xorDecode("")
					+ ioe.getMessage());
			}
		}
	}

	private static String xorDecode(final String str) {
		final char codes[] = str.toCharArray();
		final int codeslen = codes.length;
		for (int i = 0; i < codeslen; i++) {
			final int pos = i;
			final char c = codes[pos];
			final int xor;
			switch (i % 5) {
				case 0  : xor = 99; break;
				case 1  : xor = 9; break;
				case 2  : xor = 126; break;
				case 3  : xor = 18; break;
				default : xor = 31; break;
			}
			codes[pos] = (char) (c ^ xor);
		}
		return new String(codes);
	}

}
