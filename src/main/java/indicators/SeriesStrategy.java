/*
 * Holds the chart series given through setSeries; subclasses route parameter pages into them and
 * expose their order overlay.
 */
package indicators;

public abstract class SeriesStrategy extends SeriesKind {
    protected BaseIndicator[] series;

    public SeriesStrategy(int kind) {
        super(kind);
    }

    public void setSeries(BaseIndicator[] series) {
        this.series = series;
    }

    public abstract void setInputs(Page parameters);

    public abstract OrderOverlay getOutput();
}
