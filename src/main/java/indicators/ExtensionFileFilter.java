/*
 * A file chooser filter that accepts names ending in one of a comma-separated list of extensions,
 * and can also accept any directory. The constructor splits the list once and builds the
 * description shown to the user from the given text, separator strings and each extension, closed
 * with a parenthesis.
 */
package indicators;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

	private String description;
	private String[] extensions;
	private boolean directoriesAccepted;
	
	public ExtensionFileFilter(String description, String extensions, boolean useDirectories) {
		// Create array
		this.extensions = extensions.split(",");
		directoriesAccepted = useDirectories;
		
		// Create description
		StringBuffer temp = new StringBuffer(description);
		temp.append(xorString(""));
		
		// Stops one short so the last extension is appended after the loop without a trailing
		// separator.
		for (int i=0;i<this.extensions.length-1;i++) {
			temp.append(this.extensions[i]);
			temp.append(xorString(""));
		}
		
		temp.append(this.extensions[this.extensions.length-1]);
		temp.append(")");
		
		this.description = temp.toString();
	}
	
	/**
	 * Directories are accepted by default.
	 */
	public ExtensionFileFilter(String description, String extensions) {
		this(description, extensions, true);
	}
	
	public boolean accept(File file) {
		// Directories are OK
		if (file.isDirectory() && directoriesAccepted) return true;
	
		// Check extensions
		String fileString = file.getName();
		
		for (int i=0;i<extensions.length;i++) {
			// The match is case-sensitive, so "photo.JPG" fails against ".jpg".
			if (fileString.endsWith(extensions[i])) return true;
		}
		
		return false;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Same per-position XOR over five keys as in the other classes, but with different key values.
	 */
	private static String xorString(String str) {
		char[] chars = str.toCharArray();
		final int mod = chars.length;

		for (int i=0; i<mod; i++) {
			char newChar = chars[i];

			switch (i % 5) {
				case 0:
					newChar ^= 20;
					break;
				
				case 1:
					newChar ^= 81;
					break;
				
				case 2:
					newChar ^= 60;
					break;
				
				case 3:
					newChar ^= 38;
					break;
				
				default:
					newChar ^= 78;
					break;
			}

			chars[i] = newChar;
		}

		return new String(chars);
	}
	
}
