/*
 * Holds a process-wide table of strings keyed by Long, filled by register and read by lookup. The
 * first constructor call creates the table, so calling register or lookup before any StringTable
 * exists throws NullPointerException. lookup returns null for an unregistered key.
 */
package indicators;

import java.util.Hashtable;

public class StringTable {
	public static final Long key100 = new Long(100L);
	public static final Long key200 = new Long(200L);
	public static final Long key300 = new Long(300L);
	public static final Long key400 = new Long(400L);
	public static final Long key500 = new Long(500L);
	public static final Long key600 = new Long(600L);
	public static final Long key700 = new Long(700L);
	public static final Long key701 = new Long(701L);
	public static final Long key800 = new Long(800L);
	public static final Long key900 = new Long(900L);
	public static final Long key1000 = new Long(1000L);
	public static final Long key1100 = new Long(1100L);
	/**
	 * Aliases share Long objects, so IMAGE_PATH and resourcePathKey address key100's entry; keys
	 * match by value through equals.
	 */
	public static final Long IMAGE_PATH = key100;
	public static final Long resourcePathKey = key100;
	public static final Long RESOURCE_PATH = key200;
	public static final Long platformKey = key800;
	public static final Long WIDTH_HINT_KEY = new Long(1200L);

	private static Hashtable texts = null;

	public StringTable() {
		super();
		if (texts == null) {
			texts = new Hashtable();
		}
	}

	/**
	 * Registering a key again replaces its text, and Hashtable rejects a null text with
	 * NullPointerException.
	 */
	public static void register(final Long key, final String text) {
		texts.put(key, text);
	}

	public static String lookup(final Long key) {
		return (String) texts.get(key);
	}
}
