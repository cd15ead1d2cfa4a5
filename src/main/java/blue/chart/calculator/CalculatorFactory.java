/*
 * Builds an indicator Calculator from a name and its numeric parameters. create first makes the
 * requested number of empty Dataset objects. It then picks a case by how many ints and doubles
 * were passed, packed into one key by encodeKey, and within that case compares the name, ignoring
 * case, against strings passed through decodeString. The first match is built from the empty data
 * and the leading parameters. A parameter count with no case, or a name matching none in its case,
 * gives null.
 */
package blue.chart.calculator;

import indicators.StochasticCalculator;
import indicators.DirectionalOscillator;
import indicators.CommodityChannelIndex;
import indicators.HilbertCyclePeriod;
import indicators.DirectionalIndicator;
import indicators.WeightedAverageIndicator;
import indicators.ExponentialMovingAverage;
import indicators.SmoothedRatioIndicator;
import indicators.HullMovingAverage;
import indicators.LeastSquaresMovingAverage;
import indicators.DominantCycleFilter;
import indicators.AdaptiveAverage;
import indicators.EnvelopeBands;
import indicators.VolatilityBands;
import indicators.DetrendedSeries;
import indicators.LinearForecast;
import indicators.DifferenceMovingAverage;
import indicators.CrossoverSignal;
import indicators.MovingAverageEnvelope;
import indicators.NormalizedSpread;
import indicators.DoubleSmoothedAverage;
import indicators.WeightedAverage;
import indicators.MoneyFlowIndex;
import indicators.CascadedIndicator;
import indicators.WeightedMovingAverage;
import indicators.TrendDirection;
import indicators.Momentum;
import indicators.RegressionForecast;
import indicators.AdaptiveAverage2;
import indicators.OnBalanceVolume;
import indicators.AdaptiveMovingAverage;
import indicators.PercentOscillator;
import indicators.CyclePhase;
import indicators.DirectionalIndicator2;
import indicators.RateOfChange;
import indicators.StochasticOscillator;
import indicators.RsiCalculator;
import indicators.CorrelationSignal;
import indicators.RatioOscillator;
import indicators.SwingRangeIndex;
import indicators.ParabolicSar;
import indicators.SimpleMovingAverage;
import indicators.ChannelOscillator;
import indicators.CrossCounter;
import indicators.SineWaveIndicator;
import indicators.AdaptiveMovingAverage2;
import indicators.RangePercentIndicator;
import indicators.SmoothedRangePercentIndicator;
import indicators.MidpointOscillator;
import indicators.TrendChannel;
import indicators.T3Average;
import indicators.StochasticOscillator2;
import indicators.RollingVolatility;
import indicators.DonchianMidpoint;
import indicators.CrossTrendIndicator;
import indicators.AroonOscillator;
import indicators.TrixIndicator;
import indicators.RelativeStrengthCalculator;
import indicators.KaufmanAdaptiveCalculator;
import indicators.AverageTrueRangeCalculator;
import indicators.CumulativeMomentumCalculator;
import indicators.PriceChannelCalculator;
import indicators.TrendStrengthCalculator;
import indicators.PeakTroughCalculator;
import indicators.SmoothedAverageCalculator;
import indicators.TrueRangeCalculator;
import indicators.BandCalculator;

import blue.chart.calculator.data.Dataset;

public class CalculatorFactory
{
	// Combines the number of int and double parameters into one switch key
	private static final int encodeKey(int width, int height)
	{
		// width goes to the high byte and height stays in the low byte, so 2 ints and 1 double
		// give (2 << 8) + 1 = 513 = 0x0201. Keys stay distinct while height is below 256.
		return ((width << 8) + height);
	}

	/**
	 * Private, so the class cannot be instantiated from outside and is used through its static
	 * methods.
	 */
	private CalculatorFactory()
	{
	}

	/**
	 * Each call gets its own empty Dataset array of length datasets, which the chosen constructor
	 * receives. A negative count throws NegativeArraySizeException, and a null ints or doubles
	 * throws NullPointerException when its length is read.
	 */
	public static Calculator create(String name, int datasets, int[] ints, double[] doubles)
	{
		Dataset[] data = new Dataset[datasets];
		for (int ji = 0; ji < data.length; ji++)
		{
			data[ji] = new Dataset();
		}

		// The lengths must match a case exactly. Extra trailing parameters change the key and lead
		// to null rather than being ignored.
		switch (encodeKey(ints.length, doubles.length))
		{
		// Key 0 means no parameters, so each constructor gets only the data. Names are tried top
		// to bottom and the first equal one returns, so a later branch never wins over an earlier
		// one whose decoded name is the same.
		case 0x0000:
			// plain
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new HilbertCyclePeriod(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DominantCycleFilter(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new OnBalanceVolume(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SineWaveIndicator(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new TrendChannel(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new TrendStrengthCalculator(data));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new PeakTroughCalculator(data));
			}
			// break leaves the switch when no name matched, which falls through to the null
			// return.
			break;
		// Key 0x0001 means no ints and one double, passed as doubles[0].
		case 0x0001:
			// 1
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new ParabolicSar(data, doubles[0]));
			}
			break;
		// Key 0x0100 = 256 means one int and no doubles, and every branch here passes ints[0] as
		// its only parameter.
		case 0x0100:
			// 1
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SmoothedAverageCalculator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new TrueRangeCalculator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CommodityChannelIndex(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new WeightedAverageIndicator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DirectionalIndicator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new ExponentialMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new HullMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new LeastSquaresMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AdaptiveAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new VolatilityBands(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DetrendedSeries(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new LinearForecast(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DoubleSmoothedAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new WeightedAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new MoneyFlowIndex(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new WeightedMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new Momentum(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AdaptiveAverage2(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AdaptiveMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CyclePhase(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SwingRangeIndex(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RateOfChange(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new StochasticOscillator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RatioOscillator(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SimpleMovingAverage(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AdaptiveMovingAverage2(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DonchianMidpoint(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RollingVolatility(data, ints[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AverageTrueRangeCalculator(data, ints[0]));
			}
			break;
		// Key 0x0101 = 257 means one int and one double, passed in that order after the data.
		case 0x0101:
			// 1, 1
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new BandCalculator(data, ints[0], doubles[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new StochasticCalculator(data, ints[0], doubles[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new EnvelopeBands(data, ints[0], doubles[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new T3Average(data, ints[0], doubles[0]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new PriceChannelCalculator(data, ints[0], doubles[0]));
			}
			break;
		// Key 0x0200 = 512 means two ints, given as ints[0] then ints[1]. Their order in the
		// caller's array fixes which constructor parameter each one sets.
		case 0x0200:
			// 2
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DirectionalOscillator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CrossoverSignal(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new TrendDirection(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RegressionForecast(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new PercentOscillator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DirectionalIndicator2(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RsiCalculator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CrossCounter(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RangePercentIndicator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SmoothedRangePercentIndicator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CrossTrendIndicator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new AroonOscillator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new TrixIndicator(data, ints[0], ints[1]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CumulativeMomentumCalculator(data, ints[0], ints[1]));
			}
			break;
		// Key 0x0201 = 513, the case traced at encodeKey, means two ints followed by one double.
		case 0x0201:
			// 2, 1
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new MovingAverageEnvelope(data, ints[0], ints[1], doubles[0]));
			}
			break;
		// Key 0x0300 = 768 means three ints, passed in array order.
		case 0x0300:
			// 3
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new DifferenceMovingAverage(data, ints[0], ints[1], ints[2]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new NormalizedSpread(data, ints[0], ints[1], ints[2]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new MidpointOscillator(data, ints[0], ints[1], ints[2]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new StochasticOscillator2(data, ints[0], ints[1], ints[2]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new RelativeStrengthCalculator(data, ints[0], ints[1], ints[2]));
			}
			break;
		// Key 0x0302 = (3 << 8) + 2 = 770 means three ints and two doubles, with all the ints
		// placed before the doubles in the argument list.
		case 0x0302:
			// 3, 2
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CorrelationSignal(data, ints[0], ints[1], ints[2], doubles[0], doubles[1]));
			}
			break;
		// Key 0x0400 = 1024 means four ints, passed in array order.
		case 0x0400:
			// 4
			if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new SmoothedRatioIndicator(data, ints[0], ints[1], ints[2], ints[3]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new CascadedIndicator(data, ints[0], ints[1], ints[2], ints[3]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new ChannelOscillator(data, ints[0], ints[1], ints[2], ints[3]));
			}
			else if (name.equalsIgnoreCase(decodeString("")))
			{
				return (new KaufmanAdaptiveCalculator(data, ints[0], ints[1], ints[2], ints[3]));
			}
			break;
		}

		// Reached for an unmatched name or for a key with no case, so callers must check for null.
		return (null);
	}

	// XORs each character with a repeating five-value mask
	private static String decodeString(String toDecode)
	{
		// toCharArray returns a new array, so the argument String itself is left unchanged.
		char[] chars = toDecode.toCharArray();
		int length = chars.length;
		int ji = 0;
		for (; ji < length; ji++)
		{
			int mask;
			// The mask repeats every five characters, so position 7 uses the mask for 7 % 5 = 2.
			// Because XOR with the same value undoes itself, running a string through decodeString
			// twice gives it back unchanged.
			switch (ji%5)
			{
			case 0:
				mask = '9';
				break;
			case 1:
				mask = '\\';
				break;
			case 2:
				mask = 0x0e;
				break;
			case 3:
				mask = 'g';
				break;
			default:
				mask = 'f';
			}
			// Every mask fits in 16 bits, so the XOR result casts back to char without loss.
			chars[ji] = (char)(chars[ji] ^ mask);
		}
		return (new String(chars));
	}
}
