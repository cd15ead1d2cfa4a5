package indicators;

public interface TextProvider {
	public String getText(Long key);
	public String getTextById(int id);
	public String getLocaleName();
}
