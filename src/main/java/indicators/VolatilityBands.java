/*
 * Feeds the inputs through a TrendStrengthCalculator, and from its first output, held in closes_,
 * forms a center line and an upper limit. From the fiftieth value on, the center is a linearly
 * weighted mean of the last 50 absolute values plus deviationFactor_ times their spread around a
 * 50-value simple average of absolute values; before that it is a weighted mean of the values seen
 * so far. The upper limit is the center raised to at least 100, and both are negated where the
 * value is negative. calculate pushes each bar into the source filter and the absolute-value
 * average, then builds in full at 51 values and updates the last point afterwards.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * @brief 波动带指标计算器，基于波动性计算上下带线
 *
 * 波动带指标结合了移动平均线和波动性指标，通过计算价格的加权平均和标准差，
 * 构建动态的上下轨来识别价格的超买超卖区域和波动性变化。
 */
public class VolatilityBands extends Calculator
{
   /// 源过滤器输出的数据集
   private Dataset closes_;
   /// 上轨数据集
   private Dataset upperLimit_;
   /// 中心线数据集
   private Dataset centerLine_;
   /// 标准差乘数
   private int deviationFactor_;
   /// 源数据过滤器
   private TrendStrengthCalculator sourceFilter_;
   /// 用于计算平均绝对价格的过滤器
   private SimpleMovingAverage absFilter_;
   /// 权重和（1到50之和）
   private double triangularSum_ = 1275;
   /// 绝对价格平均值数据集
   private Dataset absAverages_;
   /// 加权平均数据集
   private Dataset weightedMeans_;
   /// 标准差数据集
   private Dataset stdDevs_;

   public VolatilityBands(Dataset[] ds, int deviationFactor1)
   {
      deviationFactor_ = deviationFactor1;

      backup = new Dataset[3];
      // Slot 0 receives closes_ itself, slot 1 the upper limit and slot 2 the center line.
      reset(ds);
   }

   /**
    * @brief 完整计算所有波动带值
    *
    * 计算步骤：
    * 1. 计算加权平均和标准差
    * 2. 初始化上下轨数据集
    * 3. 根据周期计算波动带：
    *    - 上轨 = 中心线
    *    - 中心线 = 加权平均 + (标准差偏移值 * 标准差)
    */
   protected void computeFull()
   {
      ready = false;

      absAverages_ = absFilter_.getData()[0];
      // Element k of weightedMeans_ and stdDevs_ belongs to value k + 49 of closes_.
      weightedMeans_ = new Dataset(closes_.size() - 50 + 1);
      stdDevs_ = new Dataset(closes_.size() - 50 + 1);

      for(int i = 49; i < closes_.size(); i++)
      {
         double sumOfavg1 = 0;
         double sumOfavg2 = 0;

         for(int j = 0; j < 50; j++)
         {
            // The newest value has weight 50 and the oldest weight 1; dividing by 1275, the sum of
            // 1 to 50, gives the weighted mean.
            sumOfavg1 += Math.abs(closes_.get(i - j)) * (50 - j);
            // Deviations are taken from element i - 49 of the absolute average, the one that ends
            // at value i, and the square root of their sum over 50 is a population deviation.
            sumOfavg2 += (Math.abs(closes_.get(i - j)) - absAverages_.get(i - 50 + 1)) 
                         * (Math.abs(closes_.get(i - j)) - absAverages_.get(i - 50 + 1));
         }

         weightedMeans_.add(sumOfavg1 / triangularSum_);
         stdDevs_.add(Math.sqrt(sumOfavg2 / 50));
      }

      upperLimit_ = new Dataset(closes_.size());
      centerLine_ = new Dataset(closes_.size());
      Dataset posValues = new Dataset(closes_.size());   

      backup[0] = closes_;
      backup[1] = upperLimit_;
      backup[2] = centerLine_;

      for (int i = 0; i < closes_.size(); i++)
         posValues.add(Math.abs(closes_.get(i)));

      for(int j = 0; j < closes_.size(); j++)
      {
         if(j < 49)
         {
            // Before 50 values exist, the center is a weighted mean of the first j + 1 absolute
            // values; for j = 2 it is (|c0| + 2|c1| + 3|c2|) / 6.
            centerLine_.add(weightedAbsAverage(posValues.toArray(), j + 1));
         }
         else
         {
            centerLine_.add(weightedMeans_.get(j - 49) 
                           + deviationFactor_ * stdDevs_.get(j - 49));
         }

         // Upper starts as a copy of the center and is raised to at least 100; for a close of -30
         // and a center of 80, upper ends at -100 and the center at -80.
         upperLimit_.add(centerLine_.get(j));

         // 上轨最小为100
         if (upperLimit_.get(j) < 100) 
            upperLimit_.set(j, 100); 

         // 源值为负时翻转符号
         if (closes_.get(j) < 0)
         {
            upperLimit_.set(j, upperLimit_.get(j) * -1); 
            centerLine_.set(j, centerLine_.get(j) * -1); 
         }
      }

      ready = true;
   }

   /**
    * @brief 更新最新的波动带值
    *
    * 为增量计算优化，直接更新最后一个点
    */
   protected void updateLast()
   {
      ready = false;
      int last = closes_.size() - 1;

      absAverages_ = absFilter_.getData()[0];
      double sumOfavg1 = 0;
      double sumOfavg2 = 0;

      for(int j = 0; j < 50; j++)
      {
         // The window reaches back 49 values from last, so last must be at least 49.
         sumOfavg1 += Math.abs(closes_.get(last - j)) * (50 - j);
         sumOfavg2 += (Math.abs(closes_.get(last - j)) - absAverages_.get(last - 50 + 1)) 
                      * (Math.abs(closes_.get(last - j)) - absAverages_.get(last - 50 + 1));
      }

      // A replaced bar overwrites the last mean and deviation, and a new bar appends them, keeping
      // their index offset of 49 to closes_.
      if (lastAdded)
      {
         weightedMeans_.setLast(sumOfavg1 / triangularSum_);
         stdDevs_.setLast(Math.sqrt(sumOfavg2 / 50));
      }
      else
      {
         weightedMeans_.add(sumOfavg1 / triangularSum_);
         stdDevs_.add(Math.sqrt(sumOfavg2 / 50));
      }   

      if(weightedMeans_ != null && stdDevs_ != null)
      {
         if (lastAdded)
         {
             if(last < 49)
             {
                centerLine_.setLast(weightedAbsAverage(closes_.toArray(), last + 1));
             }
             else
             {
                centerLine_.setLast(weightedMeans_.get(last - 49) 
                                    + deviationFactor_ * stdDevs_.get(last - 49));
             }

             upperLimit_.setLast(centerLine_.get(last));
         } 
         else
         {
             if(last < 49)
             {
                centerLine_.add(weightedAbsAverage(closes_.toArray(), last + 1));
             }
             else
             {
                centerLine_.add(weightedMeans_.get(last - 49) 
                                + deviationFactor_ * stdDevs_.get(last - 49));
             }

             upperLimit_.add(centerLine_.get(last));
         }

         // 上轨最小为100
         if (upperLimit_.get(last) < 100) 
            upperLimit_.set(last, 100); 

         // 源值为负时翻转符号
         if (closes_.get(last) < 0)
         {
            upperLimit_.set(last, upperLimit_.get(last) * -1); 
            centerLine_.set(last, centerLine_.get(last) * -1); 
         }

         ready = true;
      }
   }

   /**
    * @brief 计算加权绝对值平均值
    *
    * @param data 数据数组
    * @param period 计算周期
    * @return 加权平均值
    */
   private double weightedAbsAverage(double[] data, int period)
   {
      if (data == null || data.length < period || period < 1) 
         return 0;

      double sumOfavg1 = 0;
      // period * (period + 1) / 2 is the sum of the weights 1 to period; for period 3 it is 6.
      double triangularSum = (int)(period * (period + 1) / 2);

      for(int m = 0; m < period; m++)
      {   
         // Here weights rise toward later elements of the array prefix, the reverse of the
         // 50-value window, where the newest value has the largest weight.
         sumOfavg1 += Math.abs(data[m]) * (m + 1);
      }

      return sumOfavg1 / triangularSum;
   }

   /**
    * @brief 计算最新数据点的波动带值
    *
    * @param values 当前时间点的数据值数组
    */
   @Override
   protected void calculate(double[] values)
   {
      // The source filter receives the raw bar values; closes_ is then re-read because the
      // filter's output becomes non-null only once it has data.
      if (lastAdded)
         sourceFilter_.replaceLast(values);
      else
         sourceFilter_.add(values);

      closes_ = sourceFilter_.getData()[0];

      if (closes_ != null)
      {
         int last = closes_.size() - 1;

         if (absFilter_ == null)
         {
            // The first output creates the filter over the absolute values of closes_, and later
            // absolute values are fed to it one by one.
            absFilter_ = absoluteFilter();
         }   
         else if (lastAdded)
         {   
            absFilter_.replaceLast(new double[] { Math.abs(closes_.get(last))});
         }   
         else
         {   
            absFilter_.add(new double[] { Math.abs(closes_.get(last))});
         }   

         // The full build runs at 51 values; from then on only the last point is written.
         if (closes_.size() == 51)
         {   
            if (lastAdded)
               updateLast();
            else
               computeFull();   
         }   
         else if (closes_.size() > 51)
            updateLast();
      }
   }

   /**
    * @brief 重新计算整个波动带指标
    *
    * 当指标参数变化时，需要重新计算所有点
    */
   @Override
   protected void recompute()
   {
      // A new source filter over the whole input history replaces the one calculate fed, and the
      // absolute-value filter is rebuilt from its output.
      sourceFilter_ = new TrendStrengthCalculator(datasets);
      closes_ = sourceFilter_.getData()[0];

      if (closes_ != null)
      {
         absFilter_ = absoluteFilter();

         if (closes_.size() > 50)
            computeFull();
      }
   }

   private SimpleMovingAverage absoluteFilter()
   {
         Dataset negValues = new Dataset(closes_.size());

         for (int i = 0; i < closes_.size(); i++)
            negValues.add(Math.abs(closes_.get(i)));

         // A 50-value simple average of the absolute values; its element k ends at value k + 49 of
         // closes_.
         return new SimpleMovingAverage(new Dataset[] { negValues }, 50);
   }

   /**
    * @brief 配置指标参数
    *
    * @param params 新的参数设置
    */
   @Override
   public void configure(Vector params)
   {
      deviationFactor_ = ParamDescriptor.getInt(params, 0);
      ready = false;

      // The same vector, holding the deviation factor at index 0, goes to the average filter;
      // recompute then replaces that filter with a new 50-value one.
      if (absFilter_ != null)
         absFilter_.configure(params);

      recompute();
   }

   /**
    * @brief 获取当前指标参数
    *
    * @return 参数列表
    */
   @Override
   public Vector getParameters()
   {
      Vector params = new Vector();

      params.addElement(new ParamDescriptor(messages.getText(LabelKeys.DEVIATION_FACTOR), 
         new IntRange(deviationFactor_, 1, Integer.MAX_VALUE)));
      return params;
   }
}
