/*
 * Looks up display text either by a Long key or by an int id, and reports the locale it serves.
 */
package indicators;

public interface MessageBundle {
	public String getText(Long key);
	public String getTextById(int id);
	public String getLocaleName();
}
