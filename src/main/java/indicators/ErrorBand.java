package indicators;

public class ErrorBand extends RegressionTool {
	public ErrorBand(BaseIndicator chart, int count) {
		super(chart, count);
	}

	@Override
	public int getTypeId() {
		return 14;
	}

	/**
	 * Uses the largest distance of a bar's low or high from the line a + b * i
	 * as the band width, stored into the bandOffset member.
	 */
	@Override
	protected void computeBand(double a, double b) {
		bandOffset = 0d;
		for(int i = 0; i < Math.abs(barIndexes[1] - barIndexes[0]) + 1; i++) {
			double maxValue = Math.max(
					Math.abs(chart.getQuote(Math.min(barIndexes[0], barIndexes[1]) + i).getLow() - (a + b * i)), 
					Math.abs(chart.getQuote(Math.min(barIndexes[0], barIndexes[1]) + i).getHigh() - (a + b * i)));
			if (bandOffset < maxValue) 
				bandOffset = maxValue;
		}
	}
}
