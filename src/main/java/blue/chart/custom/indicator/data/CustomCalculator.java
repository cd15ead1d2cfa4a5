/*
 * Base class for indicators whose values are produced by a subclass's compute method, one bar at a
 * time. Up to four plot slots are used; each used slot has a PlotDataset of values and a parallel
 * list holding one LineStyle per bar. replayBars, onNewBar and onBarUpdate pass bars to processBar
 * under a shared lock. processBar extends the series or replaces the latest quote, updates the
 * market status, then runs compute. Runtime errors from compute mark the calculator not ready and
 * are rethrown as DataException, while a bars-back overflow can be recovered through resetMemory.
 * reset rebuilds all per-run state, and the constructor calls it once.
 */
package blue.chart.custom.indicator.data;

import indicators.Bar;
import indicators.CustomIndicatorPanel;
import indicators.DataException;
import indicators.LineStyle;
import indicators.MarketStatusImpl;
import indicators.BarSeries;
import indicators.StyleFactory;

import blue.chart.calculator.data.Dataset;
import blue.chart.strategy.data.MarketStatus;
import blue.util.Util;

import com.ixrilio.interpreter.exceptions.runtime.CustomRuntimeException;
import com.ixrilio.interpreter.exceptions.runtime.MaxBarsBackOverflowCustomRuntimeException;
import com.ixrilio.interpreter.manager.Calls;
import com.ixrilio.interpreter.memory.Memory;
import com.ixrilio.interpreter.memory.MemoryCache;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;

   public abstract class CustomCalculator
      extends StyleFactory
   {
      /**
       * Makes a replay and live bar updates run one at a time, so a bar never lands in the middle
       * of a replay.
       */
      private Object lock = new Object();
      
      protected DecimalFormat decimalFormat;
      
      protected int maxBarsBack;
      /**
       * Slot numbers in use, each 0 to 3; values and plots stay null at every other slot.
       */
      private int[] plotIndices;
      private LineStyle[] plotStyles;
      private boolean initialized;
      
      protected MarketStatus marketStatus;
      protected String[] plotNames;
      /**
       * One LineStyle per bar per slot, kept the same length as values so that index i styles bar
       * i.
       */
      protected ArrayList[] plots;
      protected PlotDataset[] values;
      protected Memory memory;
      protected Calls calls;
      protected StringBuffer printBuffer;
      
      protected boolean isFirstTime;
      
      protected CustomCalculator(int[] plotIndices)
      {
         decimalFormat = new DecimalFormat(xorDecode(""));
         // -1 means no limit has been set; tryRecoverFromBarsBack then always recovers.
         maxBarsBack = -1;
         this.plotIndices = plotIndices;
         
         plotStyles = new LineStyle[] { styleFor(0), styleFor(1), styleFor(2), styleFor(3) };
         
         plotNames = new String[4];
         for (int i = 0; i < plotNames.length; i++)
            plotNames[i] = labelFor(i);
         
         isFirstTime = true;
         
         marketStatus = new MarketStatusImpl();
         memory = new MemoryCache();
         calls = new Calls();
         printBuffer = new StringBuffer();
         
         // isFirstTime is already true here, so this reset skips resetMemory and the subclass
         // override is not called from this constructor.
         reset();
      }
      
      public boolean isReady()
      {
         return initialized;
      }
      
      public void reset()
      {
         initialized = false;
         
         // Fresh arrays on every reset drop all earlier values and styles.
         values = new PlotDataset[4];
         plots = new ArrayList[4];
         
         for (int i = 0; i < plotIndices.length; i++)
         {
            values[plotIndices[i]] = new PlotDataset();
            plots[plotIndices[i]] = new ArrayList();
         }
         
         if (!isFirstTime)
            resetMemory(0);
         
         marketStatus.reset(false);
         memory.reset(0);
         calls.clear();
         printBuffer.setLength(0);
         
         isFirstTime = true;
         initialized = true;
      }
      
      protected void setColorForLastPlot(int plot, String color)
      {
         Color crtColor;
         try {
            // Color.decode accepts numeric forms such as "#FF0000"; if that fails, Color.getColor
            // looks up a system property of that name and yields null if there is none, in which
            // case the slot's base color is used. The width always stays the slot's base width.
            crtColor = Color.decode(color);
         } catch (NumberFormatException e) {
            crtColor = Color.getColor(color);
         }
         if (crtColor == null)
            crtColor = plotStyles[plot].getColor();
         
         plots[plot].set(plots[plot].size() - 1, new LineStyle(crtColor, plotStyles[plot].getWidth()));
      }
      
      protected void setWeightForLastPlot(int plot, double weight)
      {
         // Maps a positive weight onto widths 1 to 10: 12 gives 2, 10 gives 10 and 3.7 gives 3.
         int wgh = ((int) weight - 1) % 10 + 1;
         LineStyle last = (LineStyle) plots[plot].get(plots[plot].size() - 1);
         plots[plot].set(plots[plot].size() - 1, new LineStyle(last.getColor(), wgh));
      }
      
      
      public int getMaxBarsBack()
      {
         return maxBarsBack;
      }
      
      public void setMaxBarsBack(int maxBarsBack)
      {
         this.maxBarsBack = maxBarsBack;
      }
      
      public int[] getPlotIndices()
      {
         // While not ready an empty array is returned, so callers see no plots.
         if(!initialized)
            return new int[0];
         
         return plotIndices;
      }
      
      public String getPlotName(int plot)
      {
         return plotNames[plot];
      }
      
      public LineStyle getPlotStyle(int plot)
      {
         return plotStyles[plot];
      }
      
      public Dataset getValues(int plot)
      {
         return values[plot];
      }
      
      public double getValue(int plot, int index)
      {
         return values[plot].get(index);
      }
      
      public LineStyle getPlot(int plot, int index)
      {
         // Returns null instead of throwing when not ready, for a bad slot or for a bar without a
         // style.
         if(!initialized)
            return null;
         
         if (plot < 0 || plot >= plots.length)
            return null;
         else if (index < 0 || index >= plots[plot].size())
            return null;
         
         return (LineStyle) plots[plot].get(index);
      }
      
      public String formatForConsole(Object toPrint)
      {    	
         if (toPrint instanceof Double || toPrint instanceof Float)
            return decimalFormat.format(toPrint);
         return toPrint.toString();
      }
      
      public void replayBars(BarSeries sampleSeries)
      {
         // reset runs before the lock is taken, and then every bar of the series is processed as a
         // new bar.
         reset();
         
         synchronized (lock)
         {
            for (int i = 0; i < sampleSeries.getSize(); i++)
               processBar(sampleSeries.getBar(i), true);
         }
      }
      
      public void onNewBar(BarSeries sampleSeries)
      {
         synchronized (lock)
         {
            processBar(sampleSeries.getLatestQuote(), true);
         }
      }
      
      public void onBarUpdate(BarSeries sampleSeries)
      {
         synchronized (lock)
         {
            // Replaces the latest quote and runs compute again on the existing last entries,
            // without appending.
            processBar(sampleSeries.getLatestQuote(), false);
         }
      }
      
      private void processBar(Bar bar, boolean newBar)
      {
         if (!initialized)
            return;
         
         if (newBar)
         {
            // NaN is the initial plot value so that any plot which is not
            // set in the current execution is not drawn.
            for (int i = 0; i < plotIndices.length; i++)
            {
               // The datasets are extended before compute runs, so the script's writes land at the
               // new last index.
               values[plotIndices[i]].add(Double.NaN);
               plots[plotIndices[i]].add(plotStyles[plotIndices[i]]);
            }
            ((MarketStatusImpl) marketStatus).addQuote(bar);
         }
         else
            ((MarketStatusImpl) marketStatus).replaceQuote(bar);
         
         try
         {
            compute(newBar);
         }
         catch (MaxBarsBackOverflowCustomRuntimeException e)
         {
            ((MarketStatusImpl) marketStatus).resetRealBar();
            Util.printToEditorConsole(xorDecode(""));
            // If recovery succeeds, the exception is swallowed: this bar's compute is not run
            // again and processing goes on with the next bar.
            if (!tryRecoverFromBarsBack(e.getBarsBack()))
            {
               // A failed calculator ignores every later bar until reset sets initialized again.
               initialized = false;
               Util.printToEditorConsole(e.getErrorMessage());
               throw CustomIndicatorPanel.sneakyThrow(new DataException(e.getErrorMessage()));
            }
         }
         catch (CustomRuntimeException e)
         {
            initialized = false;
            Util.printToEditorConsole(e.getErrorMessage());
            throw CustomIndicatorPanel.sneakyThrow(new DataException(e.getErrorMessage()));
         }
      }
      
      /**
       * With maxBarsBack at -1 recovery always succeeds; otherwise it succeeds only if barsBack is
       * at most maxBarsBack, so a limit of 50 with a request of 60 fails. Each success calls
       * resetMemory(0).
       */
      private boolean tryRecoverFromBarsBack(int barsBack)
      {
         boolean recovered = true;
         
         if (maxBarsBack == -1)
            recovered = true;
         else if (maxBarsBack < barsBack)
            recovered = false;
            
         if (recovered)
            resetMemory(0);
            
         return recovered;
      }
      
      /**
       * newBar is true when a bar was appended and false when the latest bar was replaced.
       */
      protected abstract void compute(boolean newBar);
      
      protected abstract void resetMemory(int startBar);
      private static String xorDecode(String s){
    	    char[] i = s.toCharArray();
    	    int l = i.length;    	       	    
    	    for (int x = 0; x < l; ++x)
    	        i[x] = (char) (i[x] ^ (  x % 5 == 0 ? (int) '\r' : x % 5 == 1 ? (int) '+' : x % 5 == 2 ? (int) '.' : x % 5 == 3 ? (int) '<' : (int) 'G' ) );    	    
    	    return new String(i);    	   
    	}
   }
