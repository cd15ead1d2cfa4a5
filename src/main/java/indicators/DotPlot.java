/*
 * Plots two series from a TrendChannel calculator as small dots, fed by data-source columns 1, 2
 * and 3. onChanged either builds the calculator, resets it, appends the newest bar or replaces the
 * last bar, then sets empty from the calculator's readiness. paintData, measureRow and getRowAt
 * all read the calculator's first two output datasets and skip the first 42 bars. The two dot
 * colors live in seriesColors, which are edited through getSubItems/setData and saved and restored
 * as a list through buildState/restoreState.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class DotPlot extends BaseIndicator
{
	
	public DotPlot(ChartContext c1)
	{
		// Colors must exist before resetDefaults runs, because the reset builds the calculator and
		// later code reads seriesColors.
		super(c1,211);
		initColors();
		resetDefaults();
	}	
	
	@Override
	public double[] getDataRange() 
	{
		// In MODE_NONE the chart is on a log scale, so both bounds are converted to natural logs
		// to match tickSizeFor.
		double[] ds=super.getDataRange();
		if(chart.getMode()==ChartContext.MODE_NONE)
		{	
			ds[0]=Math.log(ds[0]);
			ds[1]=Math.log(ds[1]);
		}
		return ds;
		
	}
	
	public void resetDefaults()
	{
		onChanged(Series.EVENT_RESET);
	}

	@Override
			protected void onDataChanged() {
		
	}
	
	@Override
	protected void onChanged(Object eventType) 
	{
		// A null event clears empty without touching the calculator; any other event rebuilds or
		// feeds it and then recomputes empty.
		if(eventType==null)
			empty=false;
		else
		{
			empty=true;
			if(!allDatasetsReady())
			{
				// When allDatasetsReady() reports false, a new single TrendChannel is created over
				// columns 1 to 3, replacing any existing calculator.
				Dataset NewSeries1 = dataSource.getDataset(1);
				Dataset NewSeries2 = dataSource.getDataset(2);
				Dataset NewSeries3 = dataSource.getDataset(3);
				calculators = new Calculator[1];
				calculators[0] = new TrendChannel(new Dataset[]{NewSeries1,NewSeries2,NewSeries3});
			}
			else if(eventType.equals(Series.EVENT_RESET))
			{
				Dataset NewSeries1 = dataSource.getDataset(1);
				Dataset NewSeries2 = dataSource.getDataset(2);
				Dataset NewSeries3 = dataSource.getDataset(3);
				calculators[0].reset(new Dataset[]{NewSeries1,NewSeries2,NewSeries3});
				
			}
			else if(eventType.equals(Series.EVENT_NEW_BAR))
				{
				
					// The three newest column values, in column order 1, 2, 3, are appended as one
					// new bar.
					calculators[0].add( new double[] {dataSource.getValue(dataSource.getSize()-1,1),dataSource.getValue(dataSource.getSize()-1,2),dataSource.getValue(dataSource.getSize()-1,3)});
			
				}
			else if(eventType.equals(Series.EVENT_UPDATE))
			{
				
				calculators[0].replaceLast(new double[] {dataSource.getValue(dataSource.getSize()-1,1),dataSource.getValue(dataSource.getSize()-1,2),dataSource.getValue(dataSource.getSize()-1,3)});
		
			}
			
			// The plot counts as empty until the calculator reports ready, whichever branch ran.
			empty=!calculators[0].isReady();
			onDataChanged();
		}
	}

	@Override
	protected void drawGrid(Graphics2D d) {
	}

	@Override
	protected int[] measureRow(Graphics2D d,int index,int x,int y) 
	{
		String title=formatter.getText(LabelKeys.DOT_TITLE);
		String[] ss=new String[2];
		double[] ds=new double[2];
		Color[] colors=new Color[3];
		colors[0]=chart.getColor((short) 1);
		// The output is shifted 42 bars, so bar 45 reads element 3. Below 42 the strings stay
		// null, the values stay 0.0 and colors 1 and 2 stay null.
		if(index>=42)
		{
			ss[0]= decodeText("");
			ds[0]=calculators[0].getData()[0].get(index-21-21);
			colors[1]=seriesColors[0];
			ss[1]= decodeText("");
			ds[1]=calculators[0].getData()[1].get(index-21-21);
			colors[2]=seriesColors[1];
		}
		
		return new int[] {drawSeriesLabel(d,x,y,title,ss,ds,colors,3) };
		
	}
	
	@Override
	protected void paintData(Graphics2D d) 
	{

		Dataset dataset = calculators[0].getData()[0];
		if(dataset != null) 
			drawDots(d,dataset,42,seriesColors[0]);

		Dataset dataset2 = calculators[0].getData()[1];
		if(dataset2 != null) 
			drawDots(d,dataset2,42,seriesColors[1]);
	}

	private int tickSizeFor(double d) 
	{
		if(chart.getMode()==ChartContext.MODE_ALL)
			return valueToY(d); 
		else
			return valueToY(Math.log(d));
	}

	private void drawDots(Graphics2D d,Dataset dataset,int bars,Color color) 
	{
		// Nothing is drawn unless the visible range ends past the first 42 bars.
		if(endIndex>bars&&dataset!=null)
		{
			
			d.setColor(color);
			int c=0,z=0;
			// count bars before the visible range
			for(int i=0;i<startIndex;i++)
				if(chart.isGap(i)) 
					z++;
			// z is the data index of the next bar that passes chart.isGap. A dot is drawn only
			// once z reaches bars, at dataset element z-bars; for example, with bars 42 and z 50
			// it reads element 8. NaN values leave a hole.
			for(int i=startIndex;i<endIndex;i++)
			{
				if(chart.isGap(i))
				{
					if(z>=bars)
						if(!Double.isNaN(dataset.get(z-bars)))
						{
							c=tickSizeFor(dataset.get(z-bars));
							// The 3×3 oval is placed one pixel left so that it centers on the
							// bar's x position.
							d.fillOval(getPixelX(i)-1, c,3,3);
						}
					z++;
				}
			}
		}
				
	}

	@Override
	public void initColors()
	{
	
		this.seriesColors=new Color[] { chart.getColor((short) 151), chart.getColor((short)150) };
		if(popupWindow!=null) 
			popupWindow.refresh();
	}
	
	@Override
	public void setData(Vector vector)
	{
	      	
			// Both colors are read through position 0 of the vector, so the order of the two calls
			// decides which series gets which color.
			seriesColors[0] = ParamDescriptor.removeColor(vector,0);
			seriesColors[1] = ParamDescriptor.removeColor(vector,0);
		
			// The reset runs before configure so that the calculator is fed the current columns
			// before it receives the remaining parameters.
			onChanged(Series.EVENT_RESET);
			calculators[0].configure(vector);
			empty = !calculators[0].isReady();
			onDataChanged();
	
	}
	
	@Override
	public Vector getSubItems() 
	{
		Vector vector=new Vector();
		vector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.DOT_COLOR_UP_LABEL),
		new ColorProperty(chart.getColor((short)151),true),new ColorProperty(seriesColors[0],true)));
		vector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.DOT_COLOR_DOWN_LABEL),
		new ColorProperty(chart.getColor((short) 150),true),new ColorProperty(seriesColors[1],true)));
		
		return vector;
	}

	@Override
	protected HashMap buildState() 
	{
		HashMap map=new HashMap();
		map.put(ChartKeys.settingCode20000,Arrays.asList(seriesColors));
		return map;
	}

	@Override
	protected void restoreState(HashMap map)
	{
		seriesColors = toColorArray(map.get(ChartKeys.settingCode20000));
		// The calculator reference is dropped and a reset is triggered, so the calculator state is
		// rebuilt from the data rather than kept from before the restore.
		calculators=null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	public PlotPoint getRowAt(int index)
	{
		if(empty) 
			return null;
		String title=formatter.getText(LabelKeys.DOT_TITLE);
		String[] ss=new String[2];
		double[] ds=new double[2];
		Color[] colors=new Color[3];
		colors[0]=chart.getColor((short) 1);
		ss[0]= decodeText("");
		colors[1]=seriesColors[0];
		ss[1]= decodeText("");
		colors[2]=seriesColors[1];
		
		if(index>=42)
		{
			// Uses the same 42-bar shift as measureRow; bars before it get NaN values so the row
			// still has two entries.
			ds[0]=calculators[0].getData()[0].get(index-21-21);
			ds[1]=calculators[0].getData()[1].get(index-21-21);
		}
		else
		{
			ds[0]=Double.NaN;
			ds[1]=Double.NaN;
		}
		return new PlotPoint(title,ss,formatLabels(ds,3),colors);

	}

	// XOR-decodes an embedded string
private static String decodeText(String s) 
    {
        char[] chars = s.toCharArray();
        int len = chars.length;
        for(int i = 0 ; i < len ; i++)
        {
            int i1 = i; 
            char ch = chars[i1];
            int j;
            // The key value cycles every five characters, and XORing twice with the same key gives
            // back the input, so one routine both encodes and decodes without changing the length.
            switch(i % 5)
            {
            case 0:
                j = 97;
                break;

            case 1:
                j = 101;
                break;

            case 2:
                j = 46;
                break;

            case 3:
                j = 53;
                break;

            default:
                j = 31;
                break;
            }
            chars[i1] = (char)(ch ^ j);
        }

        return new String(chars);
    }	
	
}
