/*
 * Sums a per-bar swing value over the last window bars and multiplies it by 100/window. The result
 * is divided by the gap between the highest first-input value and the lowest second-input value in
 * that window, giving one value per bar in backup[0]. calculate chooses calculateAll for a rebuild
 * or calculateLatest for only the newest bar, based on input size and lastAdded.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/*
 * Swing-based oscillator: sums swing differences over a window and scales
 * them by the window's high-low range.
 */
public class SwingRangeIndex extends Calculator{
  private int window=5;
  private int warmup=8;

  public SwingRangeIndex(Dataset[] datasets,int window){
    super();
    this.window=window;
    // swingDifference reaches back 8 bars and the sum spans window bars, so starting at window+8
    // keeps the oldest read at index 1; with window 5 the first output is at index 13.
    this.warmup=window+8;
    this.backup=new Dataset[1];
    this.reset(datasets);
  }
  @Override
  protected void calculate(double[] x){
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
  protected void calculateAll(){
    this.ready=false;
    this.backup[0]=new Dataset();
    double ash;
    double i;
    for(int t=this.warmup;t<this.datasets[0].size();t++){
      i=0;
      for(int u=0;u<this.window;u++)
        i=i+this.swingDifference(t-u);
      // With window 5, a swing sum of 3 and a range of 6, the value is 20*3/6 = 10.
      ash=(100.0/this.window)*(i)/(this.highestOver(this.datasets[0],this.window,t)-this.lowestOver(this.datasets[1],this.window,t));
      this.backup[0].add(ash);
    }
    this.ready=true;
  }

  private double highestOver(Dataset source,int period,int pos){
    double highest=Double.NEGATIVE_INFINITY;
    for(int y=0;y<period;y++)
      if(source.get(pos-y)>highest)
        highest=source.get(pos-y);
    return highest;
  }

  private double lowestOver(Dataset source,int period,int pos){
    double lowest=Double.POSITIVE_INFINITY;
    for(int y=0;y<period;y++)
      if(source.get(pos-y)<lowest)
        lowest=source.get(pos-y);
    return lowest;
  }

  /**
   * A is 0 when the first input at i is below the second at i-5 and i-6, and the first at i-2 is
   * below the third at i-7 and i-8; B is 0 when the second input at i is above the first at i-5
   * and i-6, and the second at i-2 is above the third at i-7 and i-8. If either is 0 the result is
   * 0. Otherwise it is the two-bar change of the first input plus that of the second: first 10 vs
   * 8 and second 9 vs 8 give 3.
   */
  private double swingDifference(int i){
    double A;
    double B;
    double C;
    double result;
    if(this.datasets[0].get(i)<this.datasets[1].get(i-5)&this.datasets[0].get(i)<this.datasets[1].get(i-6)&this.datasets[0].get(i-2)<this.datasets[2].get(i-7)&this.datasets[0].get(i-2)<this.datasets[2].get(i-8))
      A=0;
    else
      A=1;
    if(this.datasets[1].get(i)>this.datasets[0].get(i-5)&this.datasets[1].get(i)>this.datasets[0].get(i-6)&this.datasets[1].get(i-2)>this.datasets[2].get(i-7)&this.datasets[1].get(i-2)>this.datasets[2].get(i-8))
      B=0;
    else
      B=1;
    if(A==1&B==1)
      result=(this.datasets[0].get(i)-this.datasets[0].get(i-2))+(this.datasets[1].get(i)-this.datasets[1].get(i-2));
    else
      result=0;
    return result;
  }

  protected void calculateLatest(){
    this.ready=false;
    double ash;
    double i=0;
    for(int u=0;u<this.window;u++)
      i=i+this.swingDifference(this.datasets[0].size()-1-u);
    ash=(100.0/this.window)*(i)/(this.highestOver(this.datasets[0],this.window,this.datasets[0].size()-1)-this.lowestOver(this.datasets[1],this.window,this.datasets[0].size()-1));
    if(this.lastAdded)
      this.backup[0].setLast(ash);
    else
      this.backup[0].add(ash);
    this.ready=true;
  }
  /**
   * Set the new parameters and recompute the indicator
   */
  @Override
  public void configure(Vector parameters){
    this.window=ParamDescriptor.getInt(parameters,0);
    this.warmup=this.window+8;
    this.ready=false;
    this.recompute();
  }
  @Override
  public Vector getParameters(){
    return null;
  }
}
