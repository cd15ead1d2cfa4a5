/*
 * Produces three outputs: a simple moving average of the fourth input as the center line, and
 * lower and upper bands equal to that center minus and plus the multiplier times the series a
 * TrueRangeCalculator builds from the first three inputs. calculate forwards each new or replaced
 * bar to both inner filters and then either builds the bands in full or writes only the last
 * point. recompute rebuilds both filters from the whole input history before a full build. The
 * bands live in computeFull's datasets, while output 0 is fetched from the average filter each
 * time getData runs.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * @brief 包络线指标计算器，基于移动平均线计算上下包络线
 * 
 * 包络线指标通过在移动平均线基础上加减波动幅度的倍数来构建
 * 上下轨，帮助识别价格的超买超卖区域和潜在的支撑阻力位。
 */
public class EnvelopeBands  extends Calculator
{
   ///< 上轨数据集
   private Dataset upperBand_;
   ///< 下轨数据集
   private Dataset lowerBand_;
   ///< 计算周期
   private int period_;
   ///< 包络线宽度乘数
   private double multiplier_;   
   ///< 用于计算中心线的移动平均线过滤器
   private SimpleMovingAverage centerFilter_;
   ///< 用于计算真实波动幅度的过滤器
   private TrueRangeCalculator sourceFilter_;

   
   /**
    * @brief 构造函数，初始化包络线计算器
    * 
    * @param ds 输入数据集数组
    * @param period 计算周期
    * @param multiplier 包络线宽度乘数
    */
   public EnvelopeBands (Dataset[] ds, int period, double multiplier)
   {
      period_ = period;
      multiplier_ = multiplier;

      // 中心线和上下轨共三个输出数据集
      backup = new Dataset[3];
      // Slot 0 of backup receives the center line in getData, slot 1 the lower band and slot 2 the
      // upper band in computeFull.
      reset(ds);
   }

   
   /**
    * @brief 计算最新数据点的包络线值
    * 
    * @param values 当前时间点的数据值数组
    */
   @Override
   protected void calculate(double[] values)
   {
      // A replaced bar overwrites the last input of each filter and a new bar appends one, so both
      // filters stay one-for-one with the bars in datasets.
      if (lastAdded)
      {
         sourceFilter_.replaceLast(new double[] { values[0], values[1], values[2] });
         centerFilter_.replaceLast(new double[] { values[3] });
      }
      else
      {
         sourceFilter_.add(new double[] { values[0], values[1], values[2] });
         centerFilter_.add(new double[] { values[3] });
      }

      if (sourceFilter_.getData() != null && centerFilter_.getData() != null)
      {
         // The first band point belongs to bar index period_; when size - 1 first reaches period_,
         // a new bar triggers the full build, while a replacement of that bar only rewrites the
         // last point.
         if (period_ == datasets[0].size() - 1)
         {
            if (lastAdded)
               updateLast();
            else
               computeFull();
         }
         else if (period_ < datasets[0].size() - 1)
            updateLast();
      }
   }

   
   /**
    * @brief 重新计算整个包络线指标
    * 
    * 当指标参数变化时，需要重新计算所有点
    */
   @Override
   protected void recompute()
   {
      // Both filters are created afresh over the full inputs, so any state they built up in
      // calculate or configure is dropped here.
      sourceFilter_ = new TrueRangeCalculator(
                      new Dataset[] { datasets[0], datasets[1], datasets[2] }, period_);
      centerFilter_ = new SimpleMovingAverage(
                      new Dataset[] { datasets[3] }, period_);
      if (sourceFilter_.getData()[0] != null && centerFilter_.getData()[0] != null)
         computeFull();
   }

   
   /**
    * @brief 获取包络线数据集
    * 
    * 重写父类方法，正确管理中心线数据的引用关系
    * @return 包含包络线数据的数据集数组
    */
   @Override
   public Dataset[] getData()
   {
      // The center line is never stored by computeFull; it is re-read from the average filter on
      // each call.
      backup[0] = centerFilter_.getData()[0];
      return backup;
   }

   
   /**
    * @brief 完整计算所有包络线值
    * 
    * 计算步骤：
    * 1. 初始化上下轨数据集
    * 2. 根据周期计算包络线值：
    *    - 上轨 = 中心线 + (波动范围 * 乘数)
    *    - 下轨 = 中心线 - (波动范围 * 乘数)
    */
   protected void computeFull()
   {
      ready = false;

      Dataset center = centerFilter_.getData()[0];
      Dataset source = sourceFilter_.getData()[0];

      lowerBand_ = new Dataset(source.size());
      upperBand_ = new Dataset(source.size());
      backup[1] = lowerBand_;
      backup[2] = upperBand_;

      // Band index k belongs to bar k + period_. Bar i pairs center element i - period_ + 1 with
      // source element i - period_; with period 10, bar 10 uses center.get(1) and source.get(0).
      for (int i = period_; i < datasets[0].size(); i++)
      {
         upperBand_.add(center.get(i - period_ + 1) + 
                       source.get(i - period_) * multiplier_);
         // Adding the negated multiplier subtracts the scaled source, so the lower band mirrors
         // the upper one around the center.
         lowerBand_.add(center.get(i - period_ + 1) + 
                       source.get(i - period_) * (-multiplier_));
      }

      ready = true;
   }

   
   /**
    * @brief 更新最新的包络线值
    * 
    * 为增量计算优化，直接更新最后一个点
    */
   protected void updateLast()
   {
      ready = false;

      Dataset center = centerFilter_.getData()[0];
      Dataset source = sourceFilter_.getData()[0];
      int last = datasets[0].size() - 1;

      // A replaced bar overwrites the last band point, and a new bar appends one, keeping the band
      // length at size - period_.
      if (lastAdded)
      {
         upperBand_.setLast(center.get(last - period_ + 1) 
                            + source.get(last - period_) * multiplier_);
         lowerBand_.setLast(center.get(last - period_ + 1) 
                            + source.get(last - period_) * (-multiplier_));
      }
      else
      {
         upperBand_.add(center.get(last - period_ + 1) 
                        + source.get(last - period_) * multiplier_);
         lowerBand_.add(center.get(last - period_ + 1) 
                        + source.get(last - period_) * (-multiplier_));
      }

      ready = true;
   }

   
   /**
    * @brief 配置指标参数
    * 
    * @param params 新的参数设置
    */
   @Override
   public void configure(Vector params)
   {
      period_ = ParamDescriptor.getInt(params, 0);
      multiplier_ = ParamDescriptor.getDouble(params, 1);

      // Dropping the multiplier leaves only the period at index 0 for the inner filters; this
      // changes the caller's vector.
      params.removeElementAt(1);

      if (centerFilter_ != null)
         centerFilter_.configure(params);
      if (sourceFilter_ != null)
         sourceFilter_.configure(params);

      ready = false;

      // recompute discards the filters just configured and builds new ones with the new period.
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

      params.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), new IntRange(period_, 1, Integer.MAX_VALUE)));
      params.addElement(new ParamDescriptor(messages.getText(LabelKeys.MULTIPLIER), new DoubleRange(multiplier_, 0, Double.POSITIVE_INFINITY)));

      return params;
   }
}
