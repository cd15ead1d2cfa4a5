/*
 * Draws the output of a PivotTrendLines calculator built on data-source column 1. Output dataset 8
 * is a line series, and datasets 0–3 and 4–7 each hold a set of straight segments stored as start
 * bar, start value, end bar and end value. onChanged creates or feeds the calculator. paintData
 * draws the line and both segment sets. getRowAt, measureRow and getItemsAt interpolate every
 * segment that spans a bar. getDataRange widens the value range to include visible segment
 * endpoints. period, includeLast and the colors are edited through getSubItems/setData and saved
 * through buildState/restoreState; windowStart and startIndex5 are always recomputed from period.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SpreadPlot extends BaseIndicator
{
	/**
	 * Look-back length; it defaults to 5 and is passed to the calculator when the calculator is
	 * created.
	 */
	private int period;
	private int windowStart;
	private int step;
	private boolean includeLast;
	/**
	 * First bar that has a value in dataset 8, equal to 2*period; period 5 gives 10.
	 */
	private int startIndex5;
	
	public SpreadPlot(ChartContext c1)
	{
		super(c1,210);
		initColors();
		resetDefaults();	
	}
	
	@Override
	public PlotPoint getRowAt(int index)
	{
		if(empty) return null;
		String title=formatter.getText(LabelKeys.SPREAD_TITLE);
		ArrayList list=new ArrayList();
		ArrayList list1=new ArrayList();
		ArrayList list2=new ArrayList();
		ArrayList list3=new ArrayList();
		// Every segment of the first set whose bar span contains index contributes its
		// interpolated value, labeled with its position counted from 1.
		for(int k=0;k<calculators[0].getData()[0].size();k++)
			if(index>=calculators[0].getData()[0].get(k)&&index<=calculators[0].getData()[2].get(k))
			{
				
				list.add(new Double(interpolate(calculators[0].getData()[0].get(k),calculators[0].getData()[1].get(k),
					calculators[0].getData()[2].get(k),calculators[0].getData()[3].get(k),index)));
				list1.add(new Integer(k+1));
			}
		
		// Segments of the second set are labeled with their position counted from 0.
		for(int k=0;k<calculators[0].getData()[4].size();k++)
			if(index>=calculators[0].getData()[4].get(k)&&index<=calculators[0].getData()[6].get(k))
			{
				list2.add(new Double(interpolate(calculators[0].getData()[4].get(k),calculators[0].getData()[5].get(k),
					calculators[0].getData()[6].get(k),calculators[0].getData()[7].get(k),index)));
				list3.add(new Integer(k));
			}
			
		String[] ss=new String[list.size()+list2.size()+1];
		double[] ds=new double[list.size()+list2.size()+1];
		// colors has one more entry than ss and ds because colors[0] is the title color; entry k
		// of ss and ds matches colors[k+1].
		Color[] colors=new Color[list.size()+list2.size()+2];
		colors[0]=chart.getColor((short) 1);
		ss[0]=decodeText("");
		colors[1]=seriesColors[0];
	
		// Bar index maps to dataset-8 element index-startIndex5+period, which is index-period;
		// with period 5, bar 12 reads element 7. Bars outside the dataset show NaN.
		if(index>=startIndex5&&index-startIndex5+period<calculators[0].getData()[8].size())
			ds[0]=calculators[0].getData()[8].get(index-startIndex5+period);
			else
			ds[0]=Double.NaN;
			
		for(int k=0;k<list.size();k++)
        {
        	ss[k+1]=decodeText("")+list1.get(k).toString()+" ";
        	ds[k+1]=((Double) list.get(k)).doubleValue();
        	colors[k+2]=seriesColors[1];	        
        	}
        for(int k=0;k<list2.size();k++)
        {
        	ss[k+list.size()+1]=decodeText("")+list3.get(k).toString()+"";
        	ds[k+list.size()+1]=((Double) list2.get(k)).doubleValue();
        	colors[k+list.size()+2]=seriesColors[2];
        	}
        	
		return new PlotPoint(title,ss,formatLabels(ds,3),colors);

	}
	
	@Override
	public Vector getSubItems() 
	{
		Vector vector=new Vector();
		vector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.PERIOD_LABEL),
		new IntRange(5,1,Integer.MAX_VALUE),new IntRange(period,1,Integer.MAX_VALUE)));
		vector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.INCLUDE_LAST_LABEL),
		BooleanValue.of(true),BooleanValue.of(includeLast)));
		vector.addElement(new ParamDescriptor(formatter.getText(LabelKeys.COLORS_LABEL),
		new ColorProperty(chart.getColor((short) 227),true),new ColorProperty(seriesColors[1],true)));
		return vector;
	}

	@Override
	public double[] getDataRange() 
	{
		double[] ds=super.getDataRange();
		if(!empty)
			ds=adjustRange(ds[0],ds[1]);
		if(chart.getMode()==ChartContext.MODE_NONE)
		{	
			ds[0]=Math.log(ds[0]);
			ds[1]=Math.log(ds[1]);
		}
		return ds;
		
	}
	
	private double[] adjustRange(double d,double d1) 
	{
		// The two incoming bounds are placed in swapped order. Slot 0 is then lowered to any
		// smaller endpoint value and slot 1 raised to any larger one.
		double[] ds={d1,d};
		// Endpoints of both segment sets are read at the same i, bounded by the size of dataset 0.
		// An endpoint counts only if its bar lies between firstIndex and lastIndex-1.
		for(int i=0;i<calculators[0].getData()[0].size();i++)
		{
			int k=(int) calculators[0].getData()[0].get(i);
			if(k>=firstIndex&&k<=lastIndex-1)
			{
				
				double value=calculators[0].getData()[1].get(i);
				if(value<ds[0]) ds[0]=value;
				if(value>ds[1]) ds[1]=value;
	
				
			}
			 k=(int) calculators[0].getData()[2].get(i);
			if(k>=firstIndex&&k<=lastIndex-1)
			{
			
				double value=calculators[0].getData()[3].get(i);
				if(value<ds[0]) ds[0]=value;
				if(value>ds[1]) ds[1]=value;
		
			}
			k=(int) calculators[0].getData()[4].get(i);
			if(k>=firstIndex&&k<=lastIndex-1)
			{
			
				double value=calculators[0].getData()[5].get(i);
				if(value<ds[0]) ds[0]=value;
				if(value>ds[1]) ds[1]=value;
		
			}
			k=(int) calculators[0].getData()[6].get(i);
			if(k>=firstIndex&&k<=lastIndex-1)
			{
			
				double value=calculators[0].getData()[7].get(i);
				if(value<ds[0]) ds[0]=value;
				if(value>ds[1]) ds[1]=value;
		
			}
		}
		return ds;
	}
	
	@Override
	protected void drawGrid(Graphics2D d) 
	{
	}

	@Override
	protected void paintData(Graphics2D d) 
	{
			
		// The line series is drawn first so that the segments are painted over it.
		drawSeries(d, calculators[0].getData()[8], startIndex5, seriesColors[0]);
		for(int i=0;i<calculators[0].getData()[0].size();i++)	
			drawSegment(d, calculators[0].getData()[0].get(i),calculators[0].getData()[1].get(i),
												calculators[0].getData()[2].get(i),calculators[0].getData()[3].get(i),seriesColors[1]);
		
		for(int i=0;i<calculators[0].getData()[4].size();i++)	
			drawSegment(d, calculators[0].getData()[4].get(i),calculators[0].getData()[5].get(i),
												calculators[0].getData()[6].get(i),calculators[0].getData()[7].get(i),seriesColors[2]);
	}

	@Override
	protected void drawSeriesOffset(Graphics2D d,Dataset dataset,int offset,int bars,Color color) 
	{
		// MODE_ALL draws a linear line, MODE_NONE draws the same walk with log values, and any
		// other mode draws nothing.
		if(chart.getMode()==ChartContext.MODE_ALL)
			drawLineSeriesOffset(d,dataset, offset, bars, minValue, maxValue, new Color[]{color});
		else if(chart.getMode()==ChartContext.MODE_NONE)
		{
			if(lastIndex>offset&&dataset!=null)
			{
				int first=firstIndex;
				int x=0,y2;
				int y=0;
				// Dataset indexes carry a +period shift, because the calculator's series has
				// period leading entries before the first plotted bar.
				if(first>=offset+bars)
					y=valueToY(Math.log(dataset.get(first-offset+period)));
					else
					y=valueToY(Math.log(dataset.get(bars+period)));
				int index=startIndex;
				// skip to the first visible bar that has data
				while((!chart.isGap(index)||first<bars+offset)&&index<endIndex)
				{
					if(chart.isGap(index)) first++;
					index++;
				}
					
				d.setColor(color);
				int px=getPixelX(index);
				first++;
				for(int i=index+1;i<endIndex;i++)
				{ 
					if(chart.isGap(i)&&first-offset+period<dataset.size())
					{
					 	x=getPixelX(i);	
					 	y2=valueToY(Math.log(dataset.get(first-offset+period)));
					 	
					 	// A point whose predecessor is NaN is drawn as a single pixel, so a line
					 	// resumes after a gap without joining across it.
					 	if(!Double.isNaN(dataset.get(first-offset+period)))
					 		if(!Double.isNaN(dataset.get(first-offset-1+period)))  
								d.drawLine(px,y,x,y2);
								else
								d.drawLine(x,y2,x,y2);
						// The previous point moves forward on every passing bar, even when the
						// value is NaN, so the next bar never joins back to a point before the
						// hole.
						y=y2;		
						px=x;
						
						    first++;
						    
					}
			
				}
						
			}else
			   return;
			
		}
		
	}

	@Override
	protected void drawLineSeriesOffset(Graphics2D d,Dataset dataset,int offset,int bars,double min,double max,Color[] color) 
	{
		if(lastIndex>offset&&dataset!=null)
		{
			int first=firstIndex;
			int x2,x3;
			int y=0,y2;
			if(first>=offset+bars)
				y=valueToY(dataset.get(first-offset+period));
				else
				y=valueToY(dataset.get(bars+period));
			int index=startIndex;
			// skip to the first visible bar that has data
			while((!chart.isGap(index)||first<bars+offset)&&index<endIndex)
			{
				if(chart.isGap(index)) first++;
				index++;
			}
			x2=getPixelX(index);
			first++;
			for(int i=index+1;i<endIndex;i++)
			{ 
				if(chart.isGap(i)&&first-offset+period<dataset.size())
				{
					// Segments are drawn only once first exceeds offset+bars, but first still
					// advances on every passing bar so the data index stays aligned with the bars.
					if(first>offset+bars)
					{
					 	    x3=getPixelX(i);	
						    y2=valueToY(dataset.get(first-offset+period));
						    // The segment color depends on the earlier point: below min uses
						    // color[1] and above max uses color[2], each only when that entry
						    // exists; otherwise color[0] is used.
						    if(dataset.get(first-offset-1+period)<min&&color.length>1)
							    d.setColor(color[1]);
							else if(dataset.get(first-offset-1+period)>max&&color.length>2)
							    d.setColor(color[2]);
							else
							    d.setColor(color[0]);
						    if(!Double.isNaN(dataset.get(first-offset+period)))
								if(!Double.isNaN(dataset.get(first-offset-1+period)))	 
									d.drawLine(x2,y,x3,y2);
								else
								d.drawLine(x3,y2,x3,y2);
							y=y2;		
							x2=x3;
					}
						    first++;
						    
				}
		
			}
			
		}else 
			return;
			
	}
	
	public void drawSegment(Graphics2D d,double x1,double y1,double x2,double y2,Color color)
	{
		d.setColor(color);
			
		// Bar numbers are turned into visible positions through findVisibleIndex. y is the plot
		// bottom minus the scaled height above minValue; for example, with topY 10, height 200,
		// offset 0, minValue 100, scale 2 and value 110, y is 190. MODE_NONE applies log to the
		// values first.
		if(chart.getMode()==ChartContext.MODE_NONE)	
			d.drawLine(getPixelX(chart.findVisibleIndex((int) x1)),topY+plotBounds.height-offset-(int)((Math.log(y1)-minValue)*scale),
				getPixelX(chart.findVisibleIndex((int) x2)),topY+plotBounds.height-offset-(int)((Math.log(y2)-minValue)*scale));
			
		else
			d.drawLine(getPixelX(chart.findVisibleIndex((int) x1)),topY+plotBounds.height-offset-(int)((y1-minValue)*scale),
				getPixelX(chart.findVisibleIndex((int) x2)),topY+plotBounds.height-offset-(int)((y2-minValue)*scale));
	}
	
	@Override
	public void initColors()
	{
		
		this.seriesColors=new Color[] { chart.getColor((short) 226), chart.getColor((short) 227),chart.getColor((short) 228) };
		if(popupWindow!=null) 
			popupWindow.refresh();
	}
		
	public void resetDefaults()
	{
	
		// With period 5, windowStart becomes 6 and startIndex5 becomes 10.
		period=5;
		windowStart=period+1;
		step=1;
		includeLast=true;
		startIndex5=windowStart-1+period;
		onChanged(Series.EVENT_RESET);
	}
	
	@Override
	public void setData(Vector vector)
	{
	      	// The parameters are read by position: the period at 0, includeLast at 1 and the color
	      	// at 2. The derived fields are then recomputed before the calculator is configured.
	      	period = ParamDescriptor.getInt(vector,0);
			includeLast = ParamDescriptor.getBoolean(vector,1);
			seriesColors[0] = ParamDescriptor.removeColor(vector,2);
			seriesColors[1]=seriesColors[0];
			seriesColors[2]=seriesColors[0];
			windowStart=period+1;
			startIndex5=windowStart-1+period;
			calculators[0].configure(vector);
			empty = !calculators[0].isReady();
			onDataChanged();
	}
	
	@Override
	protected void onChanged(Object eventType) 
	{
		
		if(eventType==null)
			empty=false;
		else 
		{
			empty=true;
			// step, period, windowStart and includeLast reach PivotTrendLines only here, when the
			// calculator is created.
			if(!allDatasetsReady())
			{
				Dataset dataset = dataSource.getDataset(1);
				calculators = new Calculator[1];
				calculators[0] = new PivotTrendLines(new Dataset[] { dataset},step,period,windowStart,includeLast);
			}
			else	
				if(eventType.equals(Series.EVENT_RESET))
				{
				
					Dataset dataset = dataSource.getDataset(1);
					calculators[0].reset(new Dataset[]{dataset});
			
				} else if(eventType.equals(Series.EVENT_NEW_BAR))
				{
				
					// Only column 1 of the newest bar is fed in, matching the single dataset the
					// calculator was built on.
					calculators[0].add(new double[]{dataSource.getValue(dataSource.getSize()-1,1)});
			
				}
			else if(eventType.equals(Series.EVENT_UPDATE))
			{
				
				calculators[0].replaceLast(new double[]{dataSource.getValue(dataSource.getSize()-1,1)});
				
			}
			empty=!calculators[0].isReady();
			onDataChanged();
		
		}
		
	}

	@Override
	protected void onDataChanged() {
	}
	
	@Override
	protected List getItemsAt(int index) 
	{
	    List list=new ArrayList();
	    // The values for every segment that spans index are returned, with the first set first, in
	    // the same order getRowAt uses but without labels.
	    for(int k=0;k<calculators[0].getData()[0].size();k++)
			if(index>=calculators[0].getData()[0].get(k)&&index<=calculators[0].getData()[2].get(k))
			{
				double value=interpolate(calculators[0].getData()[0].get(k),calculators[0].getData()[1].get(k),
					calculators[0].getData()[2].get(k),calculators[0].getData()[3].get(k),index);
				list.add(new Double(value));
			}
		
	    for(int k=0;k<calculators[0].getData()[4].size();k++)
			if(index>=calculators[0].getData()[4].get(k)&&index<=calculators[0].getData()[6].get(k))
			{
				double value=interpolate(calculators[0].getData()[4].get(k),calculators[0].getData()[5].get(k),
					calculators[0].getData()[6].get(k),calculators[0].getData()[7].get(k),index);
				list.add(new Double(value));
			}
		
		return list;
	}

	@Override
	protected int[] measureRow(Graphics2D d,int index,int x,int y) {
		String title=formatter.getText(LabelKeys.SPREAD_TITLE);
		ArrayList list=new ArrayList();
		ArrayList list1=new ArrayList();
		ArrayList list2=new ArrayList();
		ArrayList list3=new ArrayList();
		for(int k=0;k<calculators[0].getData()[0].size();k++)
			if(index>=calculators[0].getData()[0].get(k)&&index<=calculators[0].getData()[2].get(k))
			{
				
				list.add(new Double(interpolate(calculators[0].getData()[0].get(k),calculators[0].getData()[1].get(k),
					calculators[0].getData()[2].get(k),calculators[0].getData()[3].get(k),index)));
				list1.add(new Integer(k+1));
			}
		
		for(int k=0;k<calculators[0].getData()[4].size();k++)
			if(index>=calculators[0].getData()[4].get(k)&&index<=calculators[0].getData()[6].get(k))
			{
				list2.add(new Double(interpolate(calculators[0].getData()[4].get(k),calculators[0].getData()[5].get(k),
					calculators[0].getData()[6].get(k),calculators[0].getData()[7].get(k),index)));
				list3.add(new Integer(k));
			}
			
		String[] ss=new String[list.size()+list2.size()+1];
		double[] ds=new double[list.size()+list2.size()+1];
		Color[] colors=new Color[list.size()+list2.size()+2];
		colors[0]=chart.getColor((short) 1);
	
		// The line value and its color are filled in only when index maps inside dataset 8;
		// otherwise entry 0 keeps its defaults.
		if(index>=startIndex5&&index-startIndex5+period<calculators[0].getData()[8].size())
		{
			ss[0]=decodeText("");
			ds[0]=calculators[0].getData()[8].get(index-startIndex5+period);
			colors[1]=seriesColors[0];
		}
		for(int k=0;k<list.size();k++)
        {
        	ss[k+1]=decodeText("")+list1.get(k).toString();
        	ds[k+1]=((Double) list.get(k)).doubleValue();
        	colors[k+2]=seriesColors[1];	        
        	}
        for(int k=0;k<list2.size();k++)
        {
        	ss[k+list.size()+1]=decodeText("")+list3.get(k).toString();
        	ds[k+list.size()+1]=((Double) list2.get(k)).doubleValue();
        	colors[k+list.size()+2]=seriesColors[2];
        	}
			
		return new int[]{ drawSeriesLabel(d,x,y,title,ss,ds,colors,3) };
		
	}

	@Override
	protected void restoreState(HashMap map)
	{
		// period must be restored first because windowStart and startIndex5 are derived from it.
		period = ((Integer) map.get(ChartKeys.settingCode20000)).intValue();
		windowStart=period+1;
		startIndex5=windowStart-1+period;
		includeLast =(Boolean) map.get(ChartKeys.settingCode20001);
		seriesColors = toColorArray(map.get(ChartKeys.settingCode20002));
		calculators=null;
		onChanged(Series.EVENT_RESET);
	}

	@Override
	protected HashMap buildState() 
	{
		HashMap map=new HashMap();
		// The keys must match those restoreState reads: 20000 holds the period, 20001 holds
		// includeLast and 20002 holds the color list.
		map.put(ChartKeys.settingCode20000, new Integer(period));
		map.put(ChartKeys.settingCode20001, new Boolean(includeLast));
		map.put(ChartKeys.settingCode20002,Arrays.asList(seriesColors));
		return map;
	}

	// linear interpolation between (x1,y1) and (x2,y2) at the given index
	private double interpolate(double x1,double y1,double x2,double y2,int index)
	{
		// For example, (10,100) to (20,120) at index 15 gives 110. A segment with x1 equal to x2
		// yields NaN, because the infinite or NaN slope is multiplied by zero.
		return  (((y2-y1)/(x2-x1)*(index-x1)+y1));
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
            // The key cycles every five characters. Because XOR is its own inverse, the routine
            // works in both directions and keeps the string length.
            switch(i % 5)
            {
            case 0:
                j = 20;
                break;

            case 1:
                j = 11;
                break;

            case 2:
                j = 77;
                break;

            case 3:
                j = 92;
                break;

            default:
                j = 121;
                break;
            }
            chars[i1] = (char)(ch ^ j);
        }

        return new String(chars);
    }
	
}
