/*
 * Animates a scroll of a ChartContext on its own thread in at most seven steps, holding gs.lock
 * for the whole run. Each step moves the start index by mX and the end index by minus mY, applying
 * and redrawing the range only when a rounded end has changed. Setting gs.animating to false stops
 * the loop early.
 */
package indicators;

class MoveAnimator extends Thread{
  long start = 0;
  long end = 0;
  final double mX, mY;
  final ChartContext gs;

  MoveAnimator(ChartContext gs, double mX, double mY){
    this.gs = gs;
    this.mX = mX;
    this.mY = mY;
  }

  public void run(){
    synchronized(gs.lock){
      int count = 7;
      double sX = gs.startIndex;
      double sY = gs.endIndex;
      gs.animating = true;
      while (gs.animating && count > 0){
        count--;
        sX += mX;
        sY -= mY;
        // Steps in which neither rounded end moves skip the redraw and the delay, so they use up a
        // step at once.
        if ((int)Math.round(sX - gs.startIndex) != 0 || (int)Math.round(gs.endIndex - sY) != 0){
          gs.disableAutoScroll();
          gs.applyRange((int)Math.round(sX), (int)Math.round(sY));
          gs.updateScrollBar();
          start = System.currentTimeMillis();
          gs.redrawRows();
          gs.needsRepaint = true;
          gs.repaint();
          end = System.currentTimeMillis();
          // keep each animation step at least 142 ms long
          if (end - start < 142L){
            try{Thread.sleep(142L - (end - start));}catch(InterruptedException e){}
          }
        }
      }
      gs.animating = false;
    }
  }
}
