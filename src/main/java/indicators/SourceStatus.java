/*
 * Pairs a ready flag with a count; the constructor sets both, and the class only reads them
 * afterwards.
 */
package indicators;

/****
  Immutable state.
*****/

public class SourceStatus {
  private boolean ready;
  private int count;

  public SourceStatus(boolean fd, int count) {
    this.ready = fd;
    this.count = count;
  }
  
  public boolean isReady(){
	  return this.ready;
  }
  
  public int getCount() {
    return this.count;
  }

}
