/*
 * Post-processes each row of a sweep by evaluating a signal expression against that row's
 * parameter values. For every row, onRow strips the descriptors at index 9 onward and applies each
 * one's value as the expression of the input with the same name. It then checks a source loaded
 * once from a file named in the expression table, appends three result descriptors on success, and
 * puts the stripped descriptors back. onSummary drops the first three summary entries.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

import java.util.Vector;

public class SignalFilterRule extends SweepRunner
{
	private Page expressionTable;
	private Input[] inputs;
	private SignalEngineResponse signalResponse;

	public SignalFilterRule(Vector parameters, Vector outputPage, StrategyBase context, Page expressionTable, Input[] inputs)
	{
		super(parameters, outputPage, context);

		this.inputs = inputs;
		this.expressionTable = expressionTable;

		signalResponse = null;
	}

	@Override
	protected void onRow(Vector row)
	{
		Input[] ins = Input.cloneInputsArray(inputs);
		Vector signalFilter = new Vector();

		// Removing at index 9 again and again pops the extra descriptors in their original order
		// and leaves nine entries. Every element past index 8 must be a ParamDescriptor. Names
		// match case-insensitively, and a key with no matching input is kept but sets nothing.
		while (row.size() > 9)
		{
			ParamDescriptor param = (ParamDescriptor) row.remove(9);

			signalFilter.add(param);

			for (int i = 0; i < ins.length; i++)
			{
				if (ins[i].getName().equalsIgnoreCase(param.getKey()))
					ins[i].setExpression(param.getActive().getValue().toString());
			}
		}

		// The file is read and checked only on the first row, and the response is cached. If that
		// check failed, no later row gets the three result columns.
		if (signalResponse == null)
		{
			signalResponse = SignalEngine.check(
				Util.readFileText(expressionTable.getItem(new Integer(13)).
				getActive().getValue().toString()), null);
		}

		if (signalResponse.isOk())
		{
			SignalEngineResponse rowResponse = SignalEngine.check(signalResponse.getInputELSource(), ins);

			if (rowResponse.isOk())
			{
				row.add(expressionTable.getItem(new Integer(13)));
				row.add(new ParamDescriptor(decodeString(""), new TextValue(rowResponse.getResultValue())));
				row.add(expressionTable.getItem(new Integer(15)));
			}
		}

		// The stripped parameters go back at the end, after any appended result columns, in their
		// original order.
		row.addAll(signalFilter);
	}

	/**
	 * Throws if the summary holds fewer than three entries.
	 */
	@Override
	protected void onSummary(Vector summary)
	{
		summary.remove(0);
		summary.remove(0);
		summary.remove(0);
	}

	/**
	 * XORs each character with a mask picked by its position modulo 5. Applying the function twice
	 * returns the input.
	 */
	private static String decodeString(String str)
	{
		char[] a = str.toCharArray();
		int len = a.length;
		char c;
		int mask;
		for (int i = 0; i < len; ++i)
		{
			c = a[i];
			switch (i % 5)
			{
				case 0:
					mask = 0x22;
					break;
				case 1:
					mask = 0x4C;
					break;
				case 2:
					mask = 0x04;
					break;
				case 3:
					mask = 0x02;
					break;
				default:
					mask = 0x37;
			}
			a[i] = (char) (c ^ mask);
		}
		return new String(a);
	}
}
