/*
 * Callbacks for bar-count changes, refresh requests and error messages.
 */
package indicators;

public interface StrategyListener {
    
    public void onBarChanged(int i);
    public void onRefresh();
    public void onError(String error);
    
}
