package indicators;

import blue.chart.strategy.data.MarketStatus;

import java.util.List;
import java.util.Vector;

/**
 * Interface, defining methods that should be implemented by elements,
 * acting as rule for generating trade orders.
 */
public interface Rule
{
  /**
   * Get the orders, produced by the last call to update().
   * @return List the orders, produced by the last call to update()
   */
  public List getOrders();

  /**
   * Update the rule with a new market status.
   * @param marketStatus the market status
   */
  public void update(MarketStatus marketStatus) throws EvaluationException, DataException;


  /**
   * Method being invoked when a new bar is added to the series.
   *
   * @param marketStatus the market status data
   */
  public void onBar(MarketStatus marketStatus);


  /**
   * Returns the parameters of the rule.
   * @return Vector the parameters of the rule
   */
  public Vector getParameters();


  /**
   * Sets the parameters of the rule.
   * @param parameters additional parameters
   */
  public void setParameters(Vector parameters);


  /**
   * Resets the rule
   */
  public void reset();
}
