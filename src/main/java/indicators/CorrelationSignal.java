/*
 * Computes, for each point of the first input, the squared correlation between its last windowSize
 * values and a ramp, and can pass that through a moving average before storing it in backup[0].
 * backup[1] keeps a value only where the last requiredCount values are all above upperLevel or all
 * below lowerLevel, and holds NaN elsewhere. calculate chooses between a full rebuild in
 * calculateAll and a one-point update in calculateLatest, based on input size and lastAdded.
 * calculateLatest extends the average fields that calculateAll creates, so a full build has to
 * come first.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/*
 * Squared correlation between the first series and a linear ramp, optionally smoothed.
 * The second result series keeps only values that stay above the upper level
 * or below the lower level.
 */
public class CorrelationSignal extends Calculator{
  private int windowSize;
  private int smoothingLength;
  private int requiredCount;
  private double upperLevel;
  private double lowerLevel;
  /**
   * Warmup is windowSize-1 for the correlation window plus smoothingLength-1 for the smoothing;
   * windowSize 10 and smoothingLength 4 give 12, so nothing is computed until 13 points exist.
   */
  private int warmup;
  /**
   * The averages are read at t-correlationLag, which treats their entry 0 as the window that ends
   * at input index windowSize-1.
   */
  private int correlationLag;
  /**
   * Gives the window mean of the ramp; originalSeries below gives the window mean of the first
   * input.
   */
  private SimpleMovingAverage transformedSeries;
  private SimpleMovingAverage originalSeries;
  /**
   * Smooths the squared correlation over smoothingLength; its output is read only when
   * smoothingLength is positive.
   */
  private SimpleMovingAverage correlationSeries;
  public CorrelationSignal(Dataset[] datasets,int windowSize,int smoothingLength,int requiredCount,double upperLevel,double lowerLevel){
    super();
    this.windowSize=windowSize;
    this.smoothingLength=smoothingLength;
    this.requiredCount=requiredCount;
    this.upperLevel=upperLevel;
    this.lowerLevel=lowerLevel;
    warmup=(this.windowSize-1)+(this.smoothingLength-1);
    correlationLag=this.windowSize-1;
    backup=new Dataset[2];
    this.reset(datasets);
  }
  @Override
  protected void calculate(double[] x){
    // Past warmup+1 points only the newest point is computed. At exactly warmup+1, a new point
    // triggers the first full build and an overwrite updates in place; below that size nothing
    // runs.
    if(this.datasets[0].size()>this.warmup+1)
      this.calculateLatest();
    else if(this.datasets[0].size()==this.warmup+1){
      if(this.lastAdded)
        this.calculateLatest();
      else
        this.calculateAll();
    }
  }
  @Override
  protected void recompute(){
    if(this.datasets[0].size()>=this.warmup+1)
      this.calculateAll();
  }
  /**
   * For each t, num, fn and h are the deviation sums of the products, the squared ramp values and
   * the squared input values, and num/sqrt(fn*h) is then squared.
   */
  protected void calculateAll(){
    this.ready=false;
    double c6;
    double fn=0;
    double h=0;
    double c1=0;
    double c2=0;
    double num;
    double den=0;
    double corr=0;
    double i;
    this.backup[0]=new Dataset();
    this.backup[1]=new Dataset();
    Dataset counter=new Dataset();
    for(int j=0;j<this.datasets[0].size();j++)
      counter.add(this.rampValue(j));
    this.transformedSeries=new SimpleMovingAverage(new Dataset[]{counter},this.windowSize);
    this.originalSeries=new SimpleMovingAverage(new Dataset[]{this.datasets[0]},this.windowSize);

    this.correlationSeries=new SimpleMovingAverage(new Dataset[]{new Dataset()},this.smoothingLength);
    // Starting at correlationLag keeps t-u at 0 or above for every u below windowSize.
    for(int t=this.correlationLag;t<this.datasets[0].size();t++){
      num=0;
      for(int u=0;u<this.windowSize;u++)
        num=num+this.rampValue(t-u)*this.datasets[0].get(t-u);
      // Subtracting windowSize times the two window means turns the raw sum of products into a sum
      // of deviation products.
      num=num-(new Integer(this.windowSize).doubleValue())*this.transformedSeries.getData()[0].get(t-this.correlationLag)*this.originalSeries.getData()[0].get(t-this.correlationLag);
      fn=0;
      for(int u=0;u<this.windowSize;u++)
        fn=fn+Math.pow(this.rampValue(t-u),2);
      fn=fn-(new Integer(this.windowSize).doubleValue())*Math.pow(this.transformedSeries.getData()[0].get(t-this.correlationLag),2);
      h=0;
      for(int u=0;u<this.windowSize;u++)
        h=h+Math.pow(this.datasets[0].get(t-u),2);
      h=h-(new Integer(this.windowSize).doubleValue())*Math.pow(this.originalSeries.getData()[0].get(t-this.correlationLag),2);
      // denominator and correlation keep their previous values when they cannot be computed
      if(fn*h>0)
        c1=Math.sqrt(fn*h);
      den=c1;
      if(den!=0)
        corr=num/den;
      if(this.smoothingLength>0){
        this.correlationSeries.add(new double[]{Math.pow(corr,2)});
        if(this.correlationSeries.getData()[0]!=null){
          i=this.correlationSeries.getData()[0].get(this.correlationSeries.getData()[0].size()-1);
          this.backup[0].add(i);
        }
      }else{
        i=Math.pow(corr,2);
        this.backup[0].add(i);
      }
    }
    // Starting at requiredCount-1 keeps isTriggered from reading before index 0, so backup[1] ends
    // up requiredCount-1 entries shorter than backup[0].
    for(int x=this.requiredCount-1;x<this.backup[0].size();x++)
      if(isTriggered(this.backup[0],x,this.requiredCount,this.requiredCount,this.upperLevel,this.lowerLevel))
        this.backup[1].add(this.backup[0].get(x));
      else
        this.backup[1].add(Double.NaN);
    this.ready=true;
  }

  /**
   * The ramp is 0 up to warmup-1 and t-warmup+1 after that; with warmup 12, index 11 gives 0,
   * index 12 gives 1 and index 15 gives 4.
   */
  private double rampValue(int t){
    double f;
    if((t-this.warmup+1)>0)
      f=t-this.warmup+1;
    else
      f=0;
    return f;
  }

  /**
   * Fires when the count above upperLevel or the count below lowerLevel, taken over the
   * windowLenght values ending at pos, reaches requiredCount and is not zero. With 3, upper 0.8
   * and values 0.85, 0.9, 0.82 it fires, but 0.85, 0.7, 0.82 counts 2 and does not.
   */
  private boolean isTriggered(Dataset source,int pos,int windowLenght,int requiredCount,double upperLevel,double lowerLevel){
    int upCount=0;
    int dnCount=0;
    for(int x=0;x<windowLenght;x++){
      if(source.get(pos-x)>upperLevel)
        upCount++;
      if(source.get(pos-x)<lowerLevel)
        dnCount++;
    }
    boolean result;
    if(((upCount>=requiredCount)&upCount>0)|(dnCount>=requiredCount)&dnCount>0)
      result=true;
    else
      result=false;
    return result;
  }

  /**
   * When lastAdded is set, every series has its last entry replaced; otherwise a new entry is
   * appended.
   */
  protected void calculateLatest(){
    this.ready=false;
    double c6;
    double fn=0;
    double h=0;
    double c1=0;
    double c2=0;
    double num;
    double den=0;
    double corr=0;
    if(this.lastAdded){
      this.originalSeries.replaceLast(new double[]{this.datasets[0].get(this.datasets[0].size()-1)});
      this.transformedSeries.replaceLast(new double[]{this.rampValue(this.datasets[0].size()-1)});
    }else{
      this.originalSeries.add(new double[]{this.datasets[0].get(this.datasets[0].size()-1)});
      this.transformedSeries.add(new double[]{this.rampValue(this.datasets[0].size()-1)});
    }
    num=0;
    for(int u=0;u<this.windowSize;u++)
      num=num+this.rampValue(this.datasets[0].size()-1-u)*this.datasets[0].get(this.datasets[0].size()-1-u);
    num=num-(new Integer(this.windowSize).doubleValue())*this.transformedSeries.getData()[0].get(this.datasets[0].size()-1-this.correlationLag)*this.originalSeries.getData()[0].get(this.datasets[0].size()-1-this.correlationLag);
    fn=0;
    for(int u=0;u<this.windowSize;u++)
      fn=fn+Math.pow(this.rampValue(this.datasets[0].size()-1-u),2);
    fn=fn-(new Integer(this.windowSize).doubleValue())*Math.pow(this.transformedSeries.getData()[0].get(this.datasets[0].size()-1-this.correlationLag),2);
    h=0;
    for(int u=0;u<this.windowSize;u++)
      h=h+Math.pow(this.datasets[0].get(this.datasets[0].size()-1-u),2);
    h=h-(new Integer(this.windowSize).doubleValue())*Math.pow(this.originalSeries.getData()[0].get(this.datasets[0].size()-1-this.correlationLag),2);
    // Unlike calculateAll, the denominator and correlation restart at 0 here, so a zero variance
    // yields 0.
    c1=0;
    if(fn*h>0)
      c1=Math.sqrt(fn*h);
    den=c1;
    corr=0;
    if(den!=0)
      corr=num/den;
    if(this.lastAdded)
      this.correlationSeries.replaceLast(new double[]{Math.pow(corr,2)});
    else
      this.correlationSeries.add(new double[]{Math.pow(corr,2)});
    if(this.smoothingLength>0){
      if(this.correlationSeries.getData()[0]!=null){
        double i=this.correlationSeries.getData()[0].get(this.correlationSeries.getData()[0].size()-1);
        if(this.lastAdded)
          this.backup[0].setLast(i);
        else
          this.backup[0].add(i);
      }
    }else{
      double i=Math.pow(corr,2);
      if(this.lastAdded)
        this.backup[0].setLast(i);
      else
        this.backup[0].add(i);
    }
    // The trigger test needs requiredCount values of backup[0] to look back over.
    if(this.backup[0].size()>=this.requiredCount){
      if(this.lastAdded){
        if(isTriggered(this.backup[0],this.backup[0].size()-1,this.requiredCount,this.requiredCount,this.upperLevel,this.lowerLevel))
          this.backup[1].setLast(this.backup[0].get(this.backup[0].size()-1));
        else
          this.backup[1].setLast(Double.NaN);
      }else
        if(isTriggered(this.backup[0],this.backup[0].size()-1,this.requiredCount,this.requiredCount,this.upperLevel,this.lowerLevel))
          this.backup[1].add(this.backup[0].get(this.backup[0].size()-1));
        else
          this.backup[1].add(Double.NaN);
    }
    this.ready=true;
  }
  /**
   * Set the new parameters and recompute the indicator
   */
  @Override
  public void configure(Vector parameters){
    this.windowSize=ParamDescriptor.getInt(parameters,0);
    this.smoothingLength=ParamDescriptor.getInt(parameters,1);
    this.requiredCount=ParamDescriptor.getInt(parameters,2);
    this.upperLevel=ParamDescriptor.getDouble(parameters,3);
    this.lowerLevel=ParamDescriptor.getDouble(parameters,4);
    // When smoothing is off, warmup drops the smoothing term: windowSize 10 with smoothingLength 0
    // gives 9.
    if(this.smoothingLength>0)
      this.warmup=(this.windowSize-1)+(this.smoothingLength-1);
    else
      this.warmup=(this.windowSize-1)+(this.smoothingLength);
    this.correlationLag=this.windowSize-1;
    this.ready=false;
    this.recompute();
  }
  @Override
  public Vector getParameters(){
    return null;
  }

}
