/*
 * Draws a trading strategy's orders over price bars and reports new ones. onChanged feeds bars
 * from the data source into the StrategyBase on reset, new-bar and update events, and derives
 * price rounding from the stop loss or chart threshold. It then hands executed or newly added
 * orders to an OrderDialog through refreshOrderLayer, which posts an OrderUpdateTask to the Swing
 * event thread, and it can play an audio alert. paintData walks the strategy's per-bar order lists
 * alongside the visible bars, drawing arrows, price ticks, descriptions and position size.
 * onChanged and setData share prevOrderCount to decide which orders in list 0 count as new.
 */
package indicators;

import blue.chart.strategy.data.Order;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * An overlay indicator for displaying trading system orders.
 *
 */
public class OrderOverlay extends BaseIndicator {
    /**
     * The strategy that produces the orders.
     */
    protected StrategyBase series;

    /**
     * Whether to show all new orders automatically.
     */
    protected boolean drawNewOrders = false;

    /**
     * Whether to show all executed orders automatically.
     */
    protected boolean drawExistingOrders = false;

    /**
     * Whether to audible alert on order entry.
     */
    protected boolean audioEnabled = false;

    /**
     * Variable stores counts from previous
     * order updates, so that only new orders
     * can be displayed.
     */
    private int prevOrderCount = 0;

    /**
     * Whether new orders have been added.
     */
    private boolean orderDetected = false;

    /**
     * The order display dialog.
     */
    protected OrderDialog orderLayer;

    /**
     * The new orders audio clip.
     */
    private AudioClip alert;

    /**
     * Digits after the decimal point for order prices, derived from quantSize. The value is -1
     * when the stop loss is at least 1.
     */
    private int decimalPlaces;

    /**
     * Price step sent to the order dialog: the strategy stop loss if positive, else the chart
     * threshold if positive, else 1.
     */
    private double quantSize = 1.0;

    /**
     * Per-chart execution policy looked up by chart title. onChanged reads one named setting from
     * it to choose how a closing bar is processed.
     */
    private ExecutionPolicy settings;

    /**
     * Creates a new instance.
     * @param idx the slot at which the indicator is instantiated
     */
    public OrderOverlay(ChartContext chart,int idx, StrategyListener proxy) {
        super(chart,idx);
        // The policy and the strategy are both keyed by the chart title, and the strategy also
        // takes the indicator slot and the listener.
        settings = ExecutionPolicy.getInstance(chart.getTitle());
        series = StrategyFactory.createStrategy(idx, chart.getTitle(), proxy);
        // A reset event runs the strategy over every bar before the colors are loaded, so the
        // strategy is calculated before the first paint.
        onChanged(Series.EVENT_RESET);
        initColors();
    }

    public StrategyBase getSeries(){
        return series;
    }

    /**
     * Returns the range of data values contained in this
     * indicator.
     *
     * @return the data range
     */
    @Override
    public double[] getDataRange(){
        // The first bar replaces both starting values. For an empty index range they are returned
        // as they are, or as their logs in MODE_NONE.
        double min = Double.MAX_VALUE;
        double max = Double.NEGATIVE_INFINITY;

        // lastIndex is exclusive: with firstIndex 10 and lastIndex 15, bars 10 to 14 are scanned.
        for(int cnt=firstIndex;cnt<lastIndex;cnt++){
            double tlow = dataSource.getBar(cnt).getLow();
            double thi = dataSource.getBar(cnt).getHigh();
            if(min>tlow) min = tlow;
            if(max<thi) max = thi;
        }

        //set logarithmic scale if needed
        if(chart.getMode() == ChartContext.MODE_NONE){
          // In MODE_NONE the range is returned as natural logs, matching valueToY, which takes the
          // log of each value in that mode.
          min = Math.log(min);
          max = Math.log(max);
        }
        return new double[]{min,max};
    }


    /**
     * Loads the colors for this renderer.
     */
    @Override
    public void initColors(){
       //allocate one color for
       //each type of trade order
       seriesColors = new Color[4];

       //get colors from the chart
       seriesColors[0] = chart.getColor((short) 105);
       // drawOrderMarkers uses slot 0 for type 1 entries, slot 1 for type -1 entries, slot 2 for
       // type 2 exits and slot 3 for type -2 exits.
       seriesColors[1] = chart.getColor((short) 106);
       seriesColors[2] = chart.getColor((short) 107);
       seriesColors[3] = chart.getColor((short) 108);
    }


    /**
     * The action to take when data changes.
     * If the argument is null, only the
     * empty flag is cleared.
     *
     * @param obj the event argument
     */
    @Override
    protected synchronized void onChanged(Object obj){
        // A null argument only clears empty. No strategy work, dialog update or alert follows.
        if (obj==null){
            empty = false;
            return;
        }

        // Example: stop loss 0 and threshold 0.25 give quantSize 0.25, and the loop multiplies
        // once to 2.5, so decimalPlaces becomes 1.
        decimalPlaces=0;
        double min = series.getStopLoss();
        double tick = chart.getThreshold();
        if(min>0){
           quantSize = min;
        } else if(tick>0){
           quantSize = tick;
        } else {
           quantSize = 1;
        }

        //scale up to at least 1, counting decimal places
        double tmp = quantSize;
        while(tmp<1){
           tmp *=10;
           decimalPlaces++;
        }

        //pass integers to order dialog
        if(min>=1){
          // A stop loss of 2 sets quantSize 2, skips the loop and turns decimalPlaces into -1. A
          // threshold above 1 with no stop loss leaves decimalPlaces at 0.
          decimalPlaces = -1;
        }

        //push rounding values
        if(orderLayer!=null){
            // Rounding is pushed only to an existing dialog. refreshOrderLayer repeats the
            // computation when it creates the dialog.
            orderLayer.setPriceRounding(
                   decimalPlaces,quantSize);
        }

        // empty stays true while the strategy is processed and is then replaced by
        // series.isFinished().
        empty = true;



        // The list is read before processing so the EVENT_UPDATE branch can record how many orders
        // list 0 held beforehand.
        List orders = series.getOrderList(0);
        boolean drawExisting = false;

        // EVENT_RESET copies every bar into an array and recalculates the strategy from scratch.
        // It leaves prevOrderCount unchanged.
        if(obj.equals(Series.EVENT_RESET)){
            //recalculate over all bars
            Bar[] bquotes = new Bar[dataSource.getSize()];
            for(int cnt=0;cnt<bquotes.length;cnt++){
               bquotes[cnt] = dataSource.getBar(cnt);
            }

            series.calculate(bquotes,chart.getThreshold());

            if (series.getExecutedOrders()!=null &&
                series.getExecutedOrders().size()>0){
                drawExisting = true;
            }
        } else if (obj.equals(Series.EVENT_NEW_BAR)) {
            //append new bar to series; none of its orders is shown yet
            prevOrderCount = 0;
            // processBarExit gets true only when the named policy setting is not
            // ExecutionPolicy.ONE and the latest quote is final; otherwise it gets false.
            if (!ExecutionPolicy.ONE.equals(settings.getByName(xorDecode(""))) &&
                this.dataSource.getLatestQuote().isFinal())
                series.processBarExit(dataSource.getLatestQuote(), true);
            else
                series.processBarExit(this.dataSource.getLatestQuote(), false);
            if (series.getExecutedOrders()!=null && series.getExecutedOrders().size()>0) drawExisting = true;
        } else if (obj.equals(Series.EVENT_UPDATE)) {
            // Orders already present before processLastBar are counted, so only the ones it adds
            // count as new. A null list counts as 0.
            prevOrderCount = orders != null ? orders.size() : 0;
            series.processLastBar(dataSource.getLatestQuote());
        }

        empty = series.isFinished();

        onDataChanged();
        boolean soundAlert = false;

        // Executed orders raise the alert even when drawExistingOrders is off. The dialog gets
        // them only when it is on.
        if (drawExisting){
            soundAlert = true;
            if(drawExistingOrders){
                List exo = series.getExecutedOrders();
                Order[] etemp = (Order[]) exo.toArray(new Order[exo.size()]);
                refreshOrderLayer(etemp);
            }
        }
        // The list is read again because the branches above ran the strategy.
        orders = series.getOrderList(0);

        // Orders from position prevOrderCount onward are new. Example: with 3 orders before an
        // update and 5 after, positions 3 and 4 fill a two-element array. After EVENT_NEW_BAR the
        // count is 0, so all of list 0 is sent.
        if(orders != null && orders.size()>prevOrderCount){
            soundAlert = true;
            if (this.drawNewOrders) {
              Order[] temp = new Order[orders.size() - prevOrderCount];
              for (int cnt = 0; cnt < temp.length; cnt++) {
                temp[cnt] = (Order) orders.get(prevOrderCount + cnt);
              }
              refreshOrderLayer(temp);
            }
        }
        if (soundAlert && audioEnabled) {
          // The clip is built once, on the first alert, from a class resource whose path joins a
          // string-table entry and a decoded suffix. It is reused afterwards.
          if(alert == null){
            alert = Applet.newAudioClip(
                    this.getClass().getResource(
                    StringTable.lookup(StringTable.key100) +
                    xorDecode("")));
          }
          alert.play();
        }
    }

    /**
     * Order overlay indicator does not render
     * base elements.
     *
     * @param g2 The graphics context.
     */
    @Override
    protected void drawGrid(Graphics2D g2) {
        //does not render any base elements.
    }

    /**
     * Indicator does not draw buttons.
     */
    @Override
    protected void drawButtons(Graphics2D g2){
    }

    /**
     * The overlay has no rows of its own: zero height, no row at any x, no measurement, and no
     * extra work after data changes.
     */
    @Override
    public int getRowHeight(){return 0;}
    @Override
    public PlotPoint getRowAt(int x){return null;}
    @Override
    protected int[] measureRow(Graphics2D g2,int x,int y,int ctrl){return null;}
    @Override
    protected void onDataChanged(){}

    public List[] getOrderLists() {
        return series.getOrderLists();
    }

    /**
     * Refresh order layer with supplied array of orders.
     */
    private void refreshOrderLayer(Order[] temp){
      // The dialog is created lazily with the parent frame and a localized title, so orderLayer
      // stays null until orders are first shown.
      if (orderLayer == null) {
          orderLayer = new OrderDialog(getParentFrame(),
                      formatter.getText(LabelKeys.ORDER_DIALOG_TITLE), false);
      }


      // This repeats the rounding rule of onChanged, so a dialog created just above gets rounding
      // that onChanged could not push while orderLayer was null.
      decimalPlaces=0;
      double min = series.getStopLoss();
      double tick = chart.getThreshold();
      if(min>0){
         quantSize = min;
      } else if(tick>0){
         quantSize = tick;
      } else {
         quantSize = 1;
      }

      //scale up to at least 1, counting decimal places
      double tmp = quantSize;
      while(tmp<1){
        tmp *=10;
        decimalPlaces++;
      }

      //pass integers to order dialog
      if(min>=1){
        decimalPlaces = -1;
      }

      orderLayer.setPriceRounding(decimalPlaces,quantSize);

      // showOrders runs later on the Swing event thread through OrderUpdateTask, which reads
      // orderLayer back from this overlay.
      SwingUtilities.invokeLater(new OrderUpdateTask(this,temp));
    }

    @Override
    public Vector getSubItems() {
        // Strategy parameters come first, then the audio, new-order and executed-order flags in
        // that order. setData relies on this layout.
        Vector v = new Vector();
        v.addAll(series.getParameters());

        v.add(new ParamDescriptor(
                "",BooleanValue.FALSE,BooleanValue.of(audioEnabled)));
        v.add(new ParamDescriptor(
                "",BooleanValue.FALSE,BooleanValue.of(this.drawNewOrders)));
        v.add(new ParamDescriptor(
                "",BooleanValue.FALSE,BooleanValue.of(this.drawExistingOrders)));

        return v;
    }

    @Override
    public synchronized void setData(Vector params){
        // The vector must start with a head element. Once it is removed, indexes 8, 9 and 10 hold
        // the audio, new-order and executed-order flags. Removing 10, then 9, then 8 keeps each
        // lower index from shifting before it is read.
        Object head = params.remove(0);
        this.drawExistingOrders = ((ParamDescriptor)params.remove(10)).getActive().equals(BooleanValue.TRUE);
        this.drawNewOrders = ((ParamDescriptor)params.remove(9)).getActive().equals(BooleanValue.TRUE);
        this.audioEnabled = ((ParamDescriptor)params.remove(8)).getActive().equals(BooleanValue.TRUE);

        // The head goes back only for series.setParameters and is removed again. The caller's
        // vector ends without the head and without the three flags.
        params.add(0,head);

        series.setParameters(params);
        params.remove(0);

        boolean chgsig = false;

        if (series.getExecutedOrders()!=null && series.getExecutedOrders().size()>0) {
            chgsig = true;
        }

        // Unlike onChanged, executed orders here only refresh the dialog and do not set
        // orderDetected, so they raise no alert by themselves.
        if (drawExistingOrders && chgsig){
            //re-init order layer
            List exo = series.getExecutedOrders();
            Order[] etemp = (Order[]) exo.toArray(new Order[exo.size()]);
            refreshOrderLayer(etemp);
        }


        List orders = series.getOrderList(0);

        // New orders are found as in onChanged, but prevOrderCount is not updated here.
        if(orders != null && orders.size()>prevOrderCount){
            orderDetected = true;
            if (this.drawNewOrders) {
                Order[] temp = new Order[orders.size() - prevOrderCount];
                for (int cnt = 0; cnt < temp.length; cnt++) {
                    temp[cnt] = (Order) orders.get(prevOrderCount + cnt);
                }
                refreshOrderLayer(temp);
            }
        }

        if (orderDetected && this.audioEnabled) {
            if(alert == null){
                        alert = Applet.newAudioClip(
                    this.getClass().getResource(
                    StringTable.lookup(StringTable.key100) +
                    xorDecode("")));
            }
            alert.play();
        }
    }

    /**
     * No state is saved or restored: restoreState ignores its map and buildState returns null.
     */
    @Override
    protected void restoreState(HashMap settings){}

    @Override
    protected HashMap buildState(){return null;}

    /**
     * Paints the order markers.
     */
    @Override
    protected void paintData(Graphics2D g2){
        // Nothing is drawn until the strategy supplies per-bar order lists.
        if (series.getOrderLists() != null) {
            drawOrderMarkers(g2,series.getOrderLists());
        }
    }

    /**
     * Draws order markers onto graphics context
     * using the supplied list, one list for each bar.
     */
    private void drawOrderMarkers(Graphics2D g2,List[] orderlists){
        List orders = null;
        double xval = 0;
        int bidask = 0;
        int quantity = 0;
        int yval = 0;
        int xx = 0;

        // start indexes both orderlists and dataSource bars. It begins at firstIndex and advances
        // once for each bar where chart.isGap is true.
        int start = firstIndex;

        //position size from the orders before the first bar
        for (int cnt=0;cnt<start;cnt++) {
            // Each order overwrites quantity, so it ends as the signed quantity of the last order
            // before firstIndex, or 0. Types -1 and 2 count as negative.
            if(orderlists[cnt]==null) continue;

            for(int idx=0;idx<orderlists[cnt].size();idx++){
                Order my = (Order) orderlists[cnt].get(idx);
                int sign = (my.getType() == -1 || my.getType() == 2) ? -1 : 1;
                quantity = sign*my.getQuantity();
            }
        }


        // work_bar stops at the first bar from startIndex where chart.isGap is true. Drawing then
        // runs up to endIndex, exclusive, and stops once start passes the last list.
        int work_bar;
        //advance to the first rendered bar
        for (work_bar = startIndex; !this.chart.isGap(work_bar); work_bar++) {
        }
        for (; work_bar < endIndex && start < orderlists.length; work_bar++) {
            xval = getPixelX(work_bar);

            if (chart.isGap(work_bar)) {
                // A bar with a null list still uses up one list slot.
                if(orderlists[start]==null){ //no orders, just increment
                    start++;
                    continue;
                }

                //classify the orders of this bar
                int ordertypes[] = classifyOrders(orderlists[start]);



                // The anchor of the bar's last order decides where the position label goes.
                int poslast = orderlists[start].size()-1;

                for(int idx=0;idx<orderlists[start].size();idx++){


                    // Types 1 and -2 anchor one pixel below the low's y, and all others one pixel
                    // below the high's y. y grows downward, so the low sits lower on screen.
                    if(ordertypes[idx] != 1 && ((Order)orderlists[start].get(idx)).getType()!=-2){
                            bidask= valueToY(dataSource.getBar(start).getHigh())+1;
                    } else {
                        bidask = valueToY(dataSource.getBar(start).getLow())+1;
                    }

                    Order my = (Order) orderlists[start].get(idx);

                    // Each order overwrites quantity, so the label after the loop shows the signed
                    // quantity of the bar's last order.
                    int sign = (my.getType() == -1 || my.getType() == 2) ? -1 : 1;
                    quantity = sign*my.getQuantity();
                    byte ordertype = my.getType();
                    String desc = my.getDescription();

                    // Markers at the low push bidask down and markers at the high push it up, so
                    // several orders stack away from the bar. Example: low at y 200 gives bidask
                    // 201, the arrow spans 201 to 209, the text baseline is 221, and bidask ends
                    // at 224.
                    if(ordertypes[idx]==1){
                        if(ordertype==1){
                            //add marker
                            this.drawLongMarker(g2, (int) xval,bidask, this.seriesColors[0]);
                            //add price
                            this.drawLongEntry(g2,(int)xval,this.valueToY(my.getPrice()),this.seriesColors[0]);
                            //add text
                            int len = g2.getFontMetrics().stringWidth(desc);
                            bidask+=20;
                            g2.drawString(desc,(int) xval-len/2, bidask);
                            bidask+=3;
                        }
                    } else if(ordertypes[idx]==-1){
                        if(ordertype==-1){
                            //add marker
                            this.drawShortMarker(g2, (int) xval,bidask,
                                    this.seriesColors[1]);
                           //add price
                            this.drawLongEntry(g2,(int)xval,this.valueToY(my.getPrice()),this.seriesColors[1]);

                            //add text
                            int len = g2.getFontMetrics().stringWidth(desc);
                            bidask-=14;
                            g2.drawString(desc,(int) xval-len/2, bidask);
                            bidask -=8;
                        }
                    } else if(ordertypes[idx]==2){
                        // Exits whose description matches a hidden label draw no marker, price
                        // tick or text.
                        if(ordertype==2 && isDisplayable(my.getDescription())){
                            //add marker
                            this.drawLongExit(g2, (int) xval,bidask,
                                      this.seriesColors[2]);
                            //add price
                            this.drawShortEntry(g2,(int)xval,this.valueToY(my.getPrice()),this.seriesColors[2]);
                            //add text
                            int len = g2.getFontMetrics().stringWidth(desc);
                            bidask-=14;
                            g2.drawString(desc,(int) xval-len/2, bidask);
                            bidask -=8;
                        }
                    } else if(ordertypes[idx]==-2){
                        if(ordertype==-2 && isDisplayable(my.getDescription())){
                            //add marker
                            this.drawShortExit(g2, (int) xval,bidask,
                                      this.seriesColors[3]);
                            //add price
                            this.drawShortEntry(g2,(int)xval,this.valueToY(my.getPrice()),this.seriesColors[3]);

                            //add text
                            int len = g2.getFontMetrics().stringWidth(desc);
                            bidask+=20;
                            g2.drawString(desc,(int) xval-len/2, bidask);
                            bidask+=3;
                        }
                    }
                }

                // The label sits 2 pixels above bidask when the last order anchored at the high,
                // and 7 below it otherwise. In the example above, 224 becomes 231.
                if(ordertypes[poslast] != 1 && ((Order)orderlists[start].get(poslast)).getType()!=-2){
                    bidask=bidask-2;
                } else {
                    bidask+=7;
                }


                String posstr = String.valueOf(quantity);
                int strwid = g2.getFontMetrics().stringWidth(posstr);

                //draw the position size
                g2.drawString(posstr,(int) xval-strwid/2,bidask);


                start++;
            }
            if(work_bar != endIndex-1){
                double xval2 = xval + (chart.getItemWidth(work_bar)/2.0 +
                                chart.getItemWidth(work_bar+1)/2.0 + 1.0 + chart.getPadding());
            }
        }
    }


    /**
     * Draws a right-pointing triangle at the price level. The shift by 2 puts its base at x-2 and
     * its tip at x+1 of the given x.
     */
    private void drawLongEntry(Graphics2D g2,int x,int y,Color c){
           x+=2;
           int[] xpts = {x-4,x-4,x-1};
           int[] ypts = {y-3,y+3,y};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3);
    }

    /**
     * Mirror of drawLongEntry: a left-pointing triangle with its tip at the given x and its base 3
     * pixels to the right.
     */
    private void drawShortEntry(Graphics2D g2,int x,int y,Color c){
           x-=1;
           int[] xpts = {x+4,x+4,x+1};
           int[] ypts = {y-3,y+3,y};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3);
    }

    /**
     * Draws an up arrow with its tip at (x,y), a head 8 wide and 4 tall, and a stem 2 wide down to
     * y+8.
     */
    private void drawLongMarker(Graphics2D g2,int x,int y,Color c){
           int[] xpts = {x,x+4,x+1,x+1,x-1,x-1,x-4};
           int[] ypts = {y,y+4,y+4,y+8,y+8,y+4,y+4};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3+4);
    }

    /**
     * Draws a down arrow with its tip at y-2, a head reaching y-6 and a stem to y-10, all above
     * the anchor.
     */
    private void drawShortMarker(Graphics2D g2,int x,int y,Color c){
           int[] xpts = {x,x-4,x-1,x-1,x+1,x+1,x+4};
           int[] ypts = {y-2,y-6,y-6,y-10,y-10,y-6,y-6};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3+4);
    }

    /**
     * Draws a down arrow with its tip at y-2, a short stem from y-6 to y-8 and a full-width
     * crossbar from y-8 to y-10.
     */
    private void drawLongExit(Graphics2D g2,int x,int y,Color c){
           int[] xpts = {x,x-4,x-1,x-1,x-4,x-4,x+4,x+4,x+1,x+1,x+4};
           int[] ypts = {y-2,y-6,y-6,y-8,y-8,y-10,y-10,y-8,y-8,y-6,y-6};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3+4+4);
    }

    /**
     * Draws an up arrow with its tip at y, a stem from y+4 to y+6 and a full-width crossbar from
     * y+6 to y+8.
     */
    private void drawShortExit(Graphics2D g2,int x,int y,Color c){
           int[] xpts = {x,x+4,x+1,x+1,x+4,x+4,x-4,x-4,x-1,x-1,x-4};
           int[] ypts = {y,y+4,y+4,y+6,y+6,y+8,y+8,y+6,y+6,y+4,y+4};

           g2.setColor(c);
           g2.fillPolygon(xpts,ypts,3+4+4);
    }



    /**
     * Converts a value into a y coordinate on the chart.
     *
     * @param value  The data value.
     * @return a y coordinate
     */
    @Override
    public int valueToY(double value){
       // Larger values map to smaller y. A value whose scaled form equals minValue lands at
       // topY+plotBounds.height-offset, and MODE_NONE scales by log to match getDataRange.
       if (chart.getMode() == ChartContext.MODE_NONE){
           return topY+plotBounds.height - offset -
                (int) Math.round((Math.log(value)-minValue)*scale);
       } else {
           return topY+plotBounds.height - offset -
                   (int) Math.round((value-minValue)*scale);
       }
    }

   /**
    * Classifies the orders within a bar.
    */
    private int[] classifyOrders(List l){
        // Types other than 1, -1, 2 and -2 stay 0. drawOrderMarkers anchors those at the high and
        // draws nothing for them.
        int[] types = new int[l.size()];

        for(int cnt=0;cnt<l.size();cnt++){
          if(((Order)l.get(cnt)).getType() == 1){
            types[cnt] = 1;
          } else if(((Order)l.get(cnt)).getType() == -1){
            types[cnt] = -1;
          } else if(((Order)l.get(cnt)).getType() == 2){
            types[cnt] = 2;
          } else if(((Order)l.get(cnt)).getType() == -2){
            types[cnt] = -2;
          }
        }
        return types;
    }

    /**
     * equals is called on arg, so the description must not be null. The result is false when arg
     * matches either hidden-description label.
     */
    public boolean isDisplayable(String arg){
        boolean returnVal = true;
        if(arg.equals(formatter.getText(LabelKeys.HIDDEN_DESCRIPTION)) || arg.equals(formatter.getText(LabelKeys.OTHER_HIDDEN_DESCRIPTION))){
           returnVal = false;
        }
        return returnVal;
   }
   /**
    * Each character is XORed with one of five keys picked by its position modulo 5, so applying
    * this twice restores the input.
    */
   private static String xorDecode(String src){
      char[] chars = src.toCharArray();
      final int n = chars.length;

      for (int i = 0; i < n; ++i) {
        int key;
        switch (i % 5) {
          case 0:
            key = 14;
            break;
          case 1:
            key = 23;
            break;
          case 2:
            key = 84;
            break;
          case 3:
            key = 55;
            break;
          default:
            key = 59;
            break;
        }

        chars[i] ^= key;
      }

      return new String(chars);
   }

}
