/*
 * Holds one Dataset per input series and updates an indicator step by step. reset copies the given
 * series and calls recompute, while add appends one value per series and replaceLast overwrites
 * the newest, both then passing the row to calculate. Subclasses supply calculate, recompute and
 * parameter handling, and getXData reads values through getData.
 */
package blue.chart.calculator;

import indicators.MessageBundle;
import indicators.Messages;

import blue.chart.calculator.data.Dataset;

import java.util.Vector;

public abstract class Calculator
{
	protected MessageBundle messages;

	protected Dataset[] datasets = null;
	protected Dataset[] backup = null;
	protected boolean lastAdded = false;
	
	public boolean ready = false;

	public Calculator()
	{
		messages =  Messages.getProvider();
	}
	
	public Calculator(Dataset[] data)
	{
		this();
		reset(data);
	}

	public void reset(Dataset[] data)
	{
		ready = false;
		if (backup != null)
		{
			for (int ji = 0; ji < backup.length; ji++)
			{
				backup[ji] = null;
			}
		}
		// data must be non-null with no null entries, since data.length and each
		// data[ji].toArray() are read.
		datasets = new Dataset[data.length];
		for (int ji = 0; ji < data.length; ji++)
		{
			datasets[ji] = new Dataset(data[ji].toArray());
		}
		recompute();
	}

	public void add(double[] datum)
	{
		// datum needs at least datasets.length values, and value ji goes to series ji. lastAdded
		// is false after a new row and true after replaceLast.
		for (int ji = 0; ji < datasets.length; ji++)
		{
			datasets[ji].add(datum[ji]);
		}
		lastAdded = false;
		calculate(datum);
	}

	public void replaceLast(double[] datum)
	{
		for (int ji = 0; ji < datasets.length; ji++)
		{
			datasets[ji].set(datasets[ji].size() - 1, datum[ji]);
		}
		lastAdded = true;
		calculate(datum);
	}

	protected abstract void calculate(double[] datum);

	protected abstract void recompute();

	public Dataset[] getData()
	{
		return backup;
	}

	public boolean isReady()
	{
		return ready;
	}

	public double getXData(double series, double index)
	{
		double value = 0;
		Dataset[] data = getData();
		// series and index are truncated to int. If getData gives null or that series is null, 0
		// is returned.
		if ((data != null) && (data[(int) series] != null))
		{
			value = data[(int) series].getFromEnd((int) index);
		}
		return value;
	}

	public abstract void configure(Vector parameters);

	public abstract Vector getParameters();
}
