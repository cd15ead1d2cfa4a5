/*
 * Routes a numbered parameter page to a strategy's chart series for kinds 101 to 115. setInputs
 * collects the page items into a list. It sends a reordered nine-item subset to the second series,
 * and sends the remaining items, with item 9 moved to the front, to the order overlay that is the
 * first child of the first series. init gives each of these kinds the same limit and scale and a
 * three-entry values array, and leaves every other kind to the parent. setSeries must be called
 * first; until then, setInputs does nothing and getOutput returns null.
 */
package indicators;

import java.util.Vector;

public class BaseStrategy extends SeriesStrategy {
    public BaseStrategy(int kind) {
        super(kind);
    }

    @Override
    public void setInputs(Page parameters) {
        // Without a series array, the page is ignored.
        if (this.series != null) {
            // Needs at least ten items; with fewer, get(8) or get(9) throws
            // ArrayIndexOutOfBoundsException.
            Vector params = this.splitInputs(parameters);
            // Inputs for the second series: items 0-2, then 8-9, then 4-7.
            Vector series_params = new Vector();
            series_params.add(params.get(0));
            series_params.add(params.get(1));
            series_params.add(params.get(2));
            series_params.add(params.get(8));
            series_params.add(params.get(9));
            series_params.add(params.get(4));
            series_params.add(params.get(5));
            series_params.add(params.get(6));
            series_params.add(params.get(7));
            // The output gets the rest, with item 9 moved to the front.
            Object param = params.remove(9);
            params.remove(8);
            // The cast assumes the first child of the first series is an OrderOverlay; any other
            // child throws ClassCastException.
            OrderOverlay panel = (OrderOverlay)this.series[0].getChildAt(0);
            params.add(0, param);
            panel.setData(params);
            // The second series is optional; its subset is simply dropped when it is absent or
            // null.
            if (this.series.length > 1 && this.series[1] != null) {
                this.series[1].setData(series_params);
            }

            series_params.clear();
            series_params = null;
            param = null;
            params.clear();
            params = null;
        }
    }

    private Vector splitInputs(Page parameters) {
        int index = 0;
        Vector params = new Vector();

        ParamDescriptor param;
        // Reads keys 0, 1, 2 and so on as Integer objects and stops at the first missing key, so a
        // gap in the numbering ends the list early.
        while((param = parameters.getItem(new Integer(index++))) != null) {
            params.add(param);
        }

        return params;
    }

    @Override
    protected void init(int kind) {
        // Each of kinds 101 to 115 sets limit -1, scale 1 and a fresh three-entry array, so count
        // is always 3 for them and the null branch of the ternary is never taken here.
        switch(kind) {
            case 101:
                this.limit = -1;
                this.values = new int[]{45, 47, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 102:
                this.limit = -1;
                this.values = new int[]{55, 48, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 103:
                this.limit = -1;
                this.values = new int[]{55, 49, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 104:
                this.limit = -1;
                this.values = new int[]{55, 50, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 105:
                this.limit = -1;
                this.values = new int[]{55, 51, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 106:
                this.limit = -1;
                this.values = new int[]{55, 52, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 107:
                this.limit = -1;
                this.values = new int[]{55, 53, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 108:
                this.limit = -1;
                this.values = new int[]{55, 54, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 109:
                this.limit = -1;
                this.values = new int[]{55, 57, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 110:
                this.limit = -1;
                this.values = new int[]{55, 58, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 111:
                this.limit = -1;
                this.values = new int[]{55, 59, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 112:
                this.limit = -1;
                this.values = new int[]{55, 60, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 113:
                this.limit = -1;
                this.values = new int[]{55, 61, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 114:
                this.limit = -1;
                this.values = new int[]{55, 62, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            case 115:
                this.limit = -1;
                this.values = new int[]{55, 63, 46};
                this.scale = 1;
                this.count = this.values == null ? 0 : this.values.length;
                break;
            // Any other kind keeps the parent's setup.
            default:
                super.init(kind);
        }

    }

    @Override
    public OrderOverlay getOutput() {
        // Same cast as in setInputs; null until setSeries has supplied an array.
        return this.series != null ? (OrderOverlay)this.series[0].getChildAt(0) : null;
    }
}
