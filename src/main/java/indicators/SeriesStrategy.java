package indicators;

public abstract class SeriesStrategy extends SeriesKind {
    protected ChartPanel2[] series;

    public SeriesStrategy(int kind) {
        super(kind);
    }

    /**
     * Until this is called, setInputs does nothing and getOutput returns null.
     */
    public void setSeries(ChartPanel2[] series) {
        this.series = series;
    }

    public abstract void setInputs(Page parameters);

    public abstract OrderOverlay getOutput();
}
