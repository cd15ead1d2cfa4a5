/*
 * Forms two difference series per point: the third input minus the fourth, and the first input
 * minus the second. Each is smoothed with a 2-point and then a 3-point moving average, and the
 * period-long sum of the first is divided by that of the second. backup[0] collects these ratios,
 * and backup[1] holds a copy averaged again over 2 and then 3 points. calculate picks a full
 * rebuild in calculateAll or a one-point update in calculateLatest, which extends the average
 * fields the rebuild created.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/*
 * Ratio of the windowed sums of two double-smoothed difference series
 * (third minus fourth input, first minus second input), with a smoothed copy.
 */
public class RatioOscillator extends Calculator{
  private int period;
  private int warmup;
  private int baseLength=4;
  /**
   * With baseLength 4, shortLength is floor(2.5)=2 and longLength is ceil(2.5)=3.
   */
  private int shortLength=new Double(Math.floor((baseLength+1)*0.5d)).intValue();
  private int longLength=new Double(Math.ceil((baseLength+1)*0.5d)).intValue();

  private SimpleMovingAverage diffSeriesA;
  private SimpleMovingAverage smoothedDiffA;
  private SimpleMovingAverage diffSeriesB;
  private SimpleMovingAverage smoothedDiffB;
  private SimpleMovingAverage ratioSeries;
  private SimpleMovingAverage ratioSmoothed;
  public RatioOscillator(Dataset[] datasets,int period){
    super();
    this.period = period;
    // Covers period-1 for the sum window plus baseLength-1 for the two smoothing passes; period 5
    // gives 7, so the first build waits for 8 points.
    this.warmup=this.period-1+baseLength-1;
    this.backup = new Dataset[2];
    // Created empty here; calculateAll resets them with real data.
    this.ratioSeries=new SimpleMovingAverage(new Dataset[]{new Dataset()},this.shortLength);
    this.ratioSmoothed=new SimpleMovingAverage(new Dataset[]{new Dataset()},this.longLength);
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
  protected void recompute()
  {
    if(this.datasets[0].size() >= this.warmup+1)
      this.calculateAll();
  }
  protected void calculateAll(){
    this.ready = false;
    this.backup[0]=new Dataset();
    this.backup[1]=new Dataset();
    Dataset seriesA=new Dataset();
    Dataset seriesB=new Dataset();
    for(int i=0;i<this.datasets[0].size();i++){
      seriesA.add(this.datasets[2].get(i)-this.datasets[3].get(i));
      seriesB.add(this.datasets[0].get(i)-this.datasets[1].get(i));
    }
    this.diffSeriesA=new SimpleMovingAverage(new Dataset[]{seriesA},this.shortLength);
    this.smoothedDiffA=new SimpleMovingAverage(new Dataset[]{this.diffSeriesA.getData()[0]},this.longLength);
    this.diffSeriesB=new SimpleMovingAverage(new Dataset[]{seriesB},this.shortLength);
    this.smoothedDiffB=new SimpleMovingAverage(new Dataset[]{this.diffSeriesB.getData()[0]},this.longLength);
    // Starting at period-1 keeps sumWindow from reading before index 0.
    for(int t=this.period-1;t<this.smoothedDiffA.getData()[0].size();t++){
      double r=this.sumWindow(this.smoothedDiffA.getData()[0],this.period,t);
      double v=this.sumWindow(this.smoothedDiffB.getData()[0],this.period,t);
      // A ratio is appended only for a positive denominator sum, so backup[0] can be shorter than
      // the smoothed series and its positions need not match input indices.
      if(v>0)
        this.backup[0].add(r/v);
    }
    this.ratioSeries.reset(new Dataset[]{this.backup[0]});
    // backup[1] is filled only once more than 3 ratios exist; until then it stays the empty
    // dataset created above.
    if(this.backup[0].size()>3){
      this.ratioSmoothed.reset(new Dataset[]{this.ratioSeries.getData()[0]});
      this.backup[1]=this.ratioSmoothed.getData()[0];
    }
    this.ready = true;
  }

  /**
   * Adds the period values of source ending at pos, that is, indices pos-period+1 through pos.
   */
  private double sumWindow(Dataset source,int period,int pos){
    double result=0;
    for(int y=0;y<period;y++)
      result=result+source.get(pos-y);
    return result;
  }

  /**
   * Pushes the newest differences through both smoothing chains, then appends or overwrites the
   * latest ratio and its averages; lastAdded selects overwrite.
   */
  protected void calculateLatest(){
    this.ready = false;
    double a=this.datasets[2].get(this.datasets[2].size()-1)-this.datasets[3].get(this.datasets[3].size()-1);
    double b=this.datasets[0].get(this.datasets[0].size()-1)-this.datasets[1].get(this.datasets[1].size()-1);
    if(this.lastAdded){
      this.diffSeriesA.replaceLast(new double[]{a});
      this.smoothedDiffA.replaceLast(new double[]{this.diffSeriesA.getData()[0].get(this.diffSeriesA.getData()[0].size()-1)});
    }else{
      this.diffSeriesA.add(new double[]{a});
      this.smoothedDiffA.add(new double[]{this.diffSeriesA.getData()[0].get(this.diffSeriesA.getData()[0].size()-1)});
    }
    if(this.lastAdded){
      this.diffSeriesB.replaceLast(new double[]{b});
      this.smoothedDiffB.replaceLast(new double[]{this.diffSeriesB.getData()[0].get(this.diffSeriesB.getData()[0].size()-1)});
    }else{
      this.diffSeriesB.add(new double[]{b});
      this.smoothedDiffB.add(new double[]{this.diffSeriesB.getData()[0].get(this.diffSeriesB.getData()[0].size()-1)});
    }
    double ratio=this.sumWindow(this.smoothedDiffA.getData()[0],this.period,this.smoothedDiffA.getData()[0].size()-1);
    double ratv=this.sumWindow(this.smoothedDiffB.getData()[0],this.period,this.smoothedDiffB.getData()[0].size()-1);
    // This is taken before the append so that an overwrite with no earlier ratio appends instead
    // of replacing a missing entry.
    boolean hadRatio=this.backup[0].size()>0;
    if(ratv>0){
      if(this.lastAdded&&hadRatio)
        this.backup[0].setLast(ratio/ratv);
      else
        this.backup[0].add(ratio/ratv);
    }
    if(this.backup[0].size()==0){
      // No ratio exists yet, so ratioSeries has nothing to take.
    }else if(this.lastAdded&&hadRatio){
      this.ratioSeries.replaceLast(new double[]{this.backup[0].get(this.backup[0].size()-1)});
      if(this.ratioSeries.getData()[0]!=null){
        // At exactly 4 ratios, matching the more-than-3 threshold in calculateAll, the outer
        // average is rebuilt from the whole inner one and backup[1] is pointed at it. At any other
        // size, only its last entry is added or replaced.
        if(backup[0].size()==this.baseLength){
          this.ratioSmoothed.reset(new Dataset[]{this.ratioSeries.getData()[0]});
          this.backup[1]=this.ratioSmoothed.getData()[0];
        }else
          this.ratioSmoothed.replaceLast(new double[]{this.ratioSeries.getData()[0].get(this.ratioSeries.getData()[0].size()-1)});
      }
    }else{
      this.ratioSeries.add(new double[]{this.backup[0].get(this.backup[0].size()-1)});
      if(this.ratioSeries.getData()[0]!=null){
        if(backup[0].size()==this.baseLength){
          this.ratioSmoothed.reset(new Dataset[]{this.ratioSeries.getData()[0]});
          this.backup[1]=this.ratioSmoothed.getData()[0];
        }else
          this.ratioSmoothed.add(new double[]{this.ratioSeries.getData()[0].get(this.ratioSeries.getData()[0].size()-1)});
      }
    }
    this.ready = true;
  }
  /**
   * Set the new parameters and recompute the indicator
   */
  @Override
  public void configure(Vector parameters){
    // Only period is configurable; warmup follows it, while the smoothing lengths stay fixed.
    this.period = ParamDescriptor.getInt(parameters,0);
    this.warmup=this.period-1+baseLength-1;
    this.ready = false;
    this.recompute();
  }
  @Override
  public Vector getParameters(){
    return null;
  }
}
