/*
 * Runs a nested sweep over the min..max range of each active ParameterRowPanel on its own thread.
 * For each combination it writes the values into the shared variables vector, passes a clone to
 * the StrategyBase, and records the resulting TradeStatistics as a results row. Observers are
 * notified after each row and once more when the sweep ends, which drives the panel's progress and
 * results. stop clears the running flag, which every loop checks, so the sweep ends at its next
 * step. onRow and onSummary are empty hooks that subclasses may override around setParameters.
 */
package indicators;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Vector;

public class SweepRunner extends Observable implements Runnable {

	private Vector parameterRows;
	/**
	 * The panel's rows vector, with Page item 9 at position 0; recordRow writes the swept values
	 * into it directly.
	 */
	private Vector variables;
	private StrategyBase context;
	private Vector results;
	private Vector headers;
	private boolean running;
	/**
	 * Product of each active row's step count, fixed at construction.
	 */
	private int total;
	/**
	 * Starts at 1 and is incremented after each recorded row.
	 */
	private int count;

	private NumberFormat formatter;
	private MessageBundle messages = Messages.getProvider();

	public SweepRunner(Vector parameterRows, Vector variables, StrategyBase context) {
		// US symbols keep the decimal separator a period, whatever the default locale, for the
		// text handed to parseAndSet.
		formatter = new DecimalFormat(decodeString(""), new DecimalFormatSymbols(Locale.US));
		this.parameterRows = parameterRows;
		this.variables = variables;
		this.context = context;
		total = computeTotal();
		count = 1;
		initHeaders();
	}
	
	public int getCount() {
		return count;
	}

	public Vector getResults() {
		return results;
	}
	
	public Vector getHeaders() {
		return headers;
	}

	public int getTotal() {
		return total;
	}

	public void run() {
		// Flag that we are running
		synchronized (this) {
			running = true;
		}
		
		// Initialize the traversal array
		double current[] = new double[parameterRows.size()];
		int start = -1;
		int end = -1;
		for (int i = 0; i < parameterRows.size(); i++) {
			ParameterRowPanel temp = (ParameterRowPanel)parameterRows.get(i);
			if (temp.isActive()) {
				if (start == -1) start = i;
				end = i;
				// Starts one step below the minimum so the first increment lands on it. Inactive
				// rows get NaN, which recordRow uses to skip them.
				current[i] = temp.getMinValue() - temp.getStep();
			} else {
				current[i] = Double.NaN;
			}
		}
		int row = start;
		
		// Initialize the result vector
		results = new Vector();

		// Traverse the parameter combinations
		while (running) {
			// Step the values
			ParameterRowPanel temp = (ParameterRowPanel)parameterRows.get(row);
			// Works like an odometer: the last active row varies fastest. With A from 1 to 2 step
			// 1 and B from 10 to 20 step 10, it records (1,10), (1,20), (2,10), (2,20). When A
			// reaches 3 it goes past max, row drops below start and the loop ends after 4 rows,
			// matching total.
			current[row] += temp.getStep();

			// Check if this row needs to back track
			if ((current[row] > temp.getMaxValue()) && ((current[row] - temp.getMaxValue()) > (temp.getStep() / 1000.0))) {
				// If this is the top level, we are done
				do {
					// Backs up to the previous active row, which then takes its next step on the
					// next pass.
					row--;
				} while ((row >= start) && (!(((ParameterRowPanel)parameterRows.get(row))).isActive() && running));
				if (row < start) {
					break;
				}
			} else {
				// If this is the bottom level, record the trade sets
				if ((row == end) && running) {
					recordRow(current);
				} else {
					// Otherwise, advance the next row to the bottom
					do {
						row++;
					} while (!(((ParameterRowPanel)parameterRows.get(row))).isActive() && running);
					// A deeper row restarts one step below its minimum each time a shallower row
					// advances.
					current[row] = ((ParameterRowPanel)parameterRows.get(row)).getMinValue() - ((ParameterRowPanel)parameterRows.get(row)).getStep();
				}
			}
		}
		
		// Flag that we are no longer running
		running = false;
		setChanged();
		notifyObservers();
	}
	
	public synchronized void stop() {
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	private synchronized void recordRow(double[] current) {
		// Hide the non-active parameter setup parameters
		Object tempName = variables.remove(0);

		// Assign parameters
		int currentIndex = 8;
		Vector row = new Vector();
		for (int i = 0; i < current.length; i++) {
			if (!Double.isNaN(current[i])) {
				ParamDescriptor temp = (ParamDescriptor)variables.get(currentIndex + i);
				try {
					// Each value is formatted, parsed into the descriptor and committed, and its
					// text becomes the row's parameter cell.
					temp.parseAndSet(formatter.format(current[i]));
					temp.commitPending();
				} catch (ParameterException pe) {
					pe.printStackTrace();
				}
				row.add(temp.toText());
			}
		}

		// Restore the non-active parameter setup parameters
		variables.add(0, tempName);

		// Apply parameters
		Vector testParameters = (Vector)variables.clone();
		onRow(testParameters);
		int setupIndex = testParameters.size() - 3;
		context.setParameters(testParameters);
		onSummary(testParameters);

		// Update the status
		TradeStatistics statistics = new TradeStatistics(context, (byte) 0);
		// The seven statistics are added in the same order as the headers built in initHeaders.
		row.add(new Double(statistics.getFinalPercent()));
		row.add(new Double(statistics.getTradeCount()));
		row.add(new Double(statistics.getWinRate()));
		row.add(new Double(statistics.getWorstTradePercent()));
		row.add(new Double(statistics.getAverageReturn()));
		row.add(new Double(statistics.getMaxRunup()));
		row.add(new Double(statistics.getExpectancyRatio()));
		results.add(row);
		count++;

		// Notify observers
		setChanged();
		// The statistics object is passed along as the notification argument.
		notifyObservers(statistics);
	}
	
	protected void onRow(Vector testParameters) {
	}
	
	protected void onSummary(Vector testParameters) {
	}
	
	private int computeTotal() {
		total = 1;
		for (int i = 0; i < parameterRows.size(); i++) {
			ParameterRowPanel temp = (ParameterRowPanel)parameterRows.get(i);
			if (temp.isActive()) {
				// Each active row contributes round((max - min) / step) + 1 values; min 1, max 2,
				// step 0.5 gives 3. The field is also set as a side effect.
				total *= (Math.round((temp.getMaxValue() - temp.getMinValue()) / temp.getStep()) + 1);
			}
		}
		return total;
	}
	
	private void initHeaders() {
		headers = new Vector();
		// Active parameter keys first, in row order, then seven statistic headers, matching the
		// cell order of recordRow.
		for (int i = 0; i < parameterRows.size(); i++) {
			ParameterRowPanel temp = (ParameterRowPanel)parameterRows.get(i);
			if (temp.isActive()) {
				headers.add(temp.getParameter().getKey());
			}
		}
		headers.add(messages.getText(LabelKeys.STAT_HEADER_1));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_2));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_3));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_4));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_5));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_6));
		headers.add(messages.getText(LabelKeys.STAT_HEADER_7));
	}

	// Undoes the per-position XOR masking of string literals
	private static String decodeString(String source) {
		// Each character is XORed with one of five constants cycled by position; XORing again with
		// the same constant restores it.
		char[] sourceChars = source.toCharArray();
		int sourceLength = sourceChars.length;
		for (int i = 0; i < sourceLength; i++) {
			switch (i % 5) {
				case 0: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x40);
					break;
				}
				case 1: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x68);
					break;
				}
				case 2: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x70);
					break;
				}
				case 3: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x36);
					break;
				}
				default: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x0c);
					break;
				}
			}
		}
		return new String(sourceChars);
	}

}
