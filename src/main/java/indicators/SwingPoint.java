/*
 * Holds one swing bar for TrendLineIndicator: its bar index, its price, and a touch count that the
 * indicator raises when the point anchors a line and lowers when a break is revoked.
 */
package indicators;

class SwingPoint
{
    private double price;
    int touches;
    private int barIndex;
    final TrendLineIndicator owner;

    public SwingPoint(TrendLineIndicator owner, int bIdx, double price, int t)
    {
        this.owner = owner;
        barIndex = bIdx;
        this.price = price;
        touches = t;
    }

    public double getPrice()
    {
        return price;
    }

    public int getTouches()
    {
        return touches;
    }

    public void addTouches(int add)
    {
        touches += add;
    }

    public int getBarIndex()
    {
        return barIndex;
    }
}
