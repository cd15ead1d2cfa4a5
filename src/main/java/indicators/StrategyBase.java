/*
 * Drives a strategy's rules bar by bar over a MarketStatusImpl and collects the orders they
 * produce. calculate loads a new array of bars, setParameters applies new settings and replays the
 * bars already held, and processBar, processBarExit and processLastBar feed single bars
 * afterwards. runRules adds one barOrders slot per bar, updates each rule against the market
 * status, gathers their orders into executedOrders and calls the subclass hook onBarCalculated.
 * Subclasses supply onBarCalculated and onPrepare, and the listener receives bar-count, refresh
 * and error notices.
 */
package indicators;

import blue.chart.strategy.data.CustomSignalOrder;
import blue.chart.strategy.data.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class StrategyBase {
    protected StrategyListener listener;

    protected double initialCapital;
    protected double commission;
    protected double pointValue;
    protected double stopLoss;
    protected List rules;
    
    protected MarketStatusImpl marketStatus;
    protected boolean finished;
    
    /**
     * One slot per runRules call, in bar order; a slot stays null until addOrder puts an order in
     * it.
     */
    protected List barOrders;
    protected List pendingOrders;
    /**
     * Orders returned by the rules on the latest evaluated bar; cleared at the start of each
     * runRules pass that evaluates rules.
     */
    protected List executedOrders;

    protected int barIndex;
    protected int contracts;
    protected double maxPositionValue;
    protected double maxLossLimit;
    private int version;
    private ExecutionPolicy executionPolicy;
    /**
     * Set by calculate; setParameters uses it as the precision when stopLoss is not positive.
     */
    protected double defaultContracts;
    /**
     * -1 before any bar, 0 for processBar and the setParameters replay, 1 for processBarExit, 2
     * for processLastBar.
     */
    protected int lastSignal;
    
    /**
     * initialize runs last, after listener, executionPolicy and the single rule are set, and it
     * creates the MarketStatusImpl the other methods use.
     */
    public StrategyBase(Rule rule,String executionPolicy, StrategyListener listener){
        this.listener=listener;
        this.executionPolicy = ExecutionPolicy.getInstance(executionPolicy);
        this.rules=new ArrayList();
        rules.add(rule);
        initialize();
    }

    /**
     * Restores default settings and replaces the order lists and the market status; the default
     * pointValue of 1.0 is copied into the new market status.
     */
    protected void initialize(){
        this.initialCapital=0.0d;
        this.commission=0.0d;
        this.pointValue=1.0d;
        this.stopLoss=0.0d;
        this.barIndex=0;
        this.contracts=1;
        this.maxPositionValue=100000.0d;
        this.maxLossLimit=100000.0d;
        this.pendingOrders=new ArrayList();
        this.barOrders=new ArrayList();
        this.executedOrders=new ArrayList();
        this.marketStatus=new MarketStatusImpl();
        marketStatus.setPointValue(pointValue);
        this.lastSignal=-1;
    }

    public abstract void onBarCalculated();
    public abstract void onPrepare();
    
    /**
     * Index 0 is the oldest bar; entries are null where no order was placed.
     */
    public List[] getOrderLists(){
        return (List[])barOrders.toArray(new List[barOrders.size()]);
    }
    
    /**
     * barsAgo 0 is the newest slot. Example: with 5 slots, barsAgo 1 returns index 3; barsAgo of 5
     * or more returns null.
     */
    public List getOrderList(int barsAgo){
        int pos=barOrders.size();
        if(barsAgo<pos){
            return (List) barOrders.get(pos - barsAgo - 1);
        }
        return null;
    }
    
    public int getBarCount(){
        return marketStatus.getSize();
    }
    
    public Bar getQuote(int i){
        return marketStatus.getQuote(i);
    }

    public Bar getQuoteAt(int i){
        return marketStatus.getQuoteAt(i);
    }

    public ByteList getMarketPositions(){
        return marketStatus.getMarketPositions();
    }
        
    public List getExecutedOrders(){
        return executedOrders;
    }
    
    public List getPendingOrders(){
        return pendingOrders;
    }
    
    public int getBarIndex(){
        return barIndex;
    }
    
    /**
     * Eight descriptors in the order setParameters reads them back, then one entry per rule. The
     * choice entry offers three options with values 0, 1 and 2, and setParameters reads it back
     * into barIndex.
     */
    public Vector getParameters(){
        Vector vRet=new Vector();
        
        MessageBundle mb=Messages.getProvider();
        
        Vector vOption=new Vector();
        vOption.add(mb.getText(LabelKeys.OPTION_FIRST));
        vOption.add(mb.getText(LabelKeys.OPTION_SECOND));
        vOption.add(mb.getText(LabelKeys.OPTION_THIRD));
        Vector vOptionValue=new Vector();
        vOptionValue.add(new Integer(0));
        vOptionValue.add(new Integer(1));
        vOptionValue.add(new Integer(2));
        
        vRet.add(new ParamDescriptor(mb.getText(LabelKeys.INITIAL_CAPITAL),new DoubleRange(this.initialCapital,0,Double.POSITIVE_INFINITY)));
        vRet.add(new ParamDescriptor(mb.getText(LabelKeys.COMMISSION),new DoubleRange(this.commission,0,Double.POSITIVE_INFINITY)));
        vRet.add(new ParamDescriptor(mb.getText(LabelKeys.POINT_VALUE),new DoubleRange(this.pointValue,0,100)));
        vRet.add(new ParamDescriptor(mb.getText(LabelKeys.STOP_LOSS),new DoubleRange(this.stopLoss,0,Double.MAX_VALUE)));
        vRet.add(new ParamDescriptor("",new ChoiceValue(vOption,vOptionValue,0)));
        vRet.add(new ParamDescriptor("",new IntRange(this.contracts,0,1000000)));
        vRet.add(new ParamDescriptor("",new DoubleRange(this.maxPositionValue,0,Double.POSITIVE_INFINITY)));
        vRet.add(new ParamDescriptor("",new DoubleRange(this.maxLossLimit,0,Double.POSITIVE_INFINITY)));

        for(int i=0;i<rules.size();i++){
            vRet.add(((Rule)rules.get(i)).getParameters());
        }
        
        return vRet;
    }
    
    public int getVersion(){
    	return version;
    }
    
    /**
     * Takes values from the front of vParams: a version int, then the eight settings in
     * getParameters order, then each rule takes its own from the rest. Afterwards it clears the
     * orders, resets the market status while keeping its quotes, and replays every held bar under
     * the new settings.
     */
    public void setParameters(Vector vParams){
        this.version=ParamDescriptor.removeInt(vParams,0);
        this.initialCapital=ParamDescriptor.removeDouble(vParams,0);
        this.commission=ParamDescriptor.removeDouble(vParams,0);
        this.pointValue=ParamDescriptor.removeDouble(vParams,0);
        this.stopLoss=ParamDescriptor.removeDouble(vParams,0);
        this.barIndex=ParamDescriptor.removeInt(vParams,0);
        this.contracts=ParamDescriptor.removeInt(vParams,0);
        this.maxPositionValue=ParamDescriptor.removeDouble(vParams,0);
        this.maxLossLimit=ParamDescriptor.removeDouble(vParams,0);
        
        for(int i=0;i<rules.size();i++){
            ((Rule)rules.get(i)).setParameters(vParams);
        }

        this.onPrepare();

        barOrders.clear();
        this.pendingOrders.clear();
        this.executedOrders.clear();
        this.lastSignal=-1;

        // Must be read before reset(true) puts currentBar back to -1 and getSize to 0.
        int barsize=marketStatus.getSize();
        this.marketStatus.reset(true);
        marketStatus.setPointValue(pointValue);
        // Precision takes stopLoss when it is positive, otherwise defaultContracts from the last
        // calculate.
        marketStatus.setPrecision(stopLoss>0?stopLoss:this.defaultContracts);
        
        listener.onBarChanged(barsize-1);
        // Every bar except the last is replayed without execution checks, and the listener is told
        // to refresh after each one.
        for(int i=0;i<barsize-1;i++){
            lastSignal=0;
            this.marketStatus.setCurrentBar(i);
            this.runRules(false);
            listener.onRefresh();
        }
        if(barsize>0) {
            this.marketStatus.setCurrentBar(barsize - 1);
            // The last bar gets execution checks only when the policy resolved by name is not
            // ExecutionPolicy.ONE and the quote one bar back is final; calculate tests the last
            // bar itself instead.
            if(!ExecutionPolicy.ONE.equals(executionPolicy.getByName(decryptString(""))) && marketStatus.getQuote(1).isFinal()){
                this.runRules(true);
            } else {
                this.runRules(false);
            }
        }
    }
    
    public double getStopLoss() {
        return stopLoss;
    }
    
    /**
     * Starts from scratch: orders are cleared, reset(false) empties the quote list, onPrepare runs
     * and every rule is reset before the bars are fed in order. Example: with 3 bars, bars 0 and 1
     * run without execution checks, and bar 2 gets them only if it is final and the policy is not
     * ONE.
     */
    public void calculate(Bar quotes[], double defaultContracts){
        barOrders.clear();
        this.pendingOrders.clear();
        this.executedOrders.clear();
        this.defaultContracts=defaultContracts;
        this.marketStatus.reset(false);
        this.onPrepare();
        for(int i=0;i<rules.size();i++) {
            ((Rule)rules.get(i)).reset();
        }

        for(int i=0;i<quotes.length-1;i++){
            processBar(quotes[i],false);
        }
        if(quotes.length>0){
            if(!ExecutionPolicy.ONE.equals(executionPolicy.getByName(decryptString(""))) && quotes[quotes.length-1].isFinal()){
                processBar(quotes[quotes.length-1],true);
            } else {
                processBar(quotes[quotes.length-1],false);
            }
        }
        
    }

    /**
     * Appends the bar and runs the rules; checkExecution decides whether each rule's onBar is
     * called.
     */
    public void processBar(Bar quote, boolean checkExecution){
        marketStatus.addQuote(quote);
        lastSignal=0;
        runRules(checkExecution);
    }
    
    public void processBarExit(Bar quote, boolean checkExecution){
        marketStatus.addQuote(quote);
        lastSignal=1;
        runRules(checkExecution);
    }

    /**
     * Replaces the newest bar instead of adding one and calls only onBarCalculated, so no rule is
     * updated and no barOrders slot is added.
     */
    public void processLastBar(Bar quote){
        marketStatus.replaceQuote(quote);
        lastSignal=2;
        onBarCalculated();
    }
    
    public boolean isFinished(){
        return finished;
    }
    
    /**
     * Execution method 0 files the order in the slot before the newest, so at least two slots must
     * exist; any other method files it in the newest slot. The slot's list is created on first
     * use, and the method is then overwritten with -1.
     */
    protected void addOrder(Order slOrder) {
        int orderPosition=0;
        if(slOrder.getExecutionMethod()==0 ){
            orderPosition=barOrders.size()-2;
        } else {
            orderPosition=barOrders.size()-1;
        }
        List ordersOnThisBar;
        ordersOnThisBar=(List)barOrders.get(orderPosition);
        if(ordersOnThisBar==null) {
            ordersOnThisBar = new ArrayList();
            barOrders.set(orderPosition,ordersOnThisBar);
        }
        slOrder.setExecutionMethod((byte) -1);
        ordersOnThisBar.add(slOrder);
    }

    /**
     * A null slot is added for every bar, the first included, so barOrders stays aligned with bar
     * indexes; rules are evaluated only from the second bar on.
     */
    protected void runRules(boolean checkExecution) {
        barOrders.add(null);
        if(marketStatus.getSize()>1){
            Rule rule;
            this.executedOrders.clear();
            for(int strat=0;strat<rules.size();strat++){
                rule=(Rule)rules.get(strat);
                List ordersOnThisBar = null;
                // Ordinary rules update first and then hand over their orders, so those orders
                // belong to this bar.
                if(!(rule instanceof SignalOnlyRule)) {
                    try {
                        rule.update(marketStatus); //regole statiche
                    } catch (EvaluationException ignored) {
                    } catch (DataException e) {
                        // A DataException removes the rule from the list and passes its message to
                        // the listener.
                        rules.remove(rule);
                        listener.onError(e.getMessage());
                    }
                    ordersOnThisBar = rule.getOrders();
                    if(ordersOnThisBar!=null){
                        executedOrders.addAll(ordersOnThisBar);
                    }
                    onBarCalculated(); 
                } else {
                    // A SignalOnlyRule hands over the orders from its previous update before
                    // updating again, so its orders trail by one bar; an EvaluationException here
                    // also strips custom signal orders from barOrders.
                    ordersOnThisBar = rule.getOrders();
                    if(ordersOnThisBar!=null){
                        this.executedOrders.addAll(ordersOnThisBar);
                    }
                    onBarCalculated(); 
                
                    try{
                        rule.update(marketStatus); //regole dinamiche
                    } catch (EvaluationException ignored) {
                        CustomSignalOrder.removeCustomSignalOrders(barOrders);
                    } catch (DataException e) {
                        rules.remove(rule);
                        this.listener.onError(e.getMessage());
                    }
                }
                // With checkExecution set, onBar runs for each rule after its update.
                if(checkExecution) {
                    rule.onBar(marketStatus);
                }
            }
        }
    }

    // XOR-decodes a string with a five-value repeating key
	private static String decryptString(String s) {
        // Same scheme as the other decryptString, with a different key value for each index modulo
        // 5.
        char chars[] = s.toCharArray();
        for(int i = 0, z = chars.length; i < z; i++)
            switch(i % 5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 79);
                break;

            case 1:
                chars[i] = (char)(chars[i] ^ 62);
                break;

            case 2:
                chars[i] = (char)(chars[i] ^ 35);
                break;

            case 3:
                chars[i] = (char)(chars[i] ^ 42);
                break;

            case 4:
                chars[i] = (char)(chars[i] ^ 127);
                break;
            }

        return new String(chars);
	}
}
