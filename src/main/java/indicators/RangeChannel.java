/*
 * Computes a channel whose upper line is the highest value of datasets[0] and whose lower line is
 * the lowest value of datasets[1] over the last period_ entries. With two inputs the window runs
 * over bars. With a third input of millisecond timestamps, recompute and calculate first fold bars
 * into per-calendar-day maxima, minima and first timestamps, and computeFull and updateLast then
 * give every bar the channel over the last period_ days, including its own day. The day datasets,
 * startIndex_, dayIndex_, dayCounter_ and the last seen date are shared between these methods, so
 * recompute must build the day data before computeFull runs.
 */
package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Calendar;
import java.util.Vector;

/**
 * @brief 范围通道指标计算器，支持日内区间计算和按日期更新
 *
 * 根据给定周期计算价格区间的最高点和最低点，支持日内数据聚合。
 */
public class RangeChannel extends Calculator {

   /// 计算周期
   private int period_;
   /// 预热期（周期减一）
   private int warmup_;
   /// 开始计算的起始索引
   private int startIndex_;
   /// 标志，表示数据是否包含日期信息
   private boolean hasDates_;

   /// 存储日内价格最大值的数据集
   private Dataset maxValues_;
   /// 存储日内价格最小值的数据集
   private Dataset minValues_;
   /// 存储日期戳的数据集（每天一个）
   private Dataset dates_;
   /// 上一次处理的数据的年份
   private int lastYear_;
   /// 上一次处理的数据的月份
   private int lastMonth_;
   /// 上一次处理的数据的日期
   private int lastDay_;
   /// 当前日在按日数据集中的索引
   private int dayIndex_;
   /// 达到预热期后的数据点计数器
   private int dayCounter_;

   /**
    * @brief 构造函数，初始化范围通道计算器
    * @param datasets 输入数据集，可能包含日期信息
    * @param period 计算周期
    */
   public RangeChannel(Dataset[] datasets, int period)
   {
      period_ = period;
      // warmup_ is the zero-based index of the first full window; a channel needs period_ days or
      // bars.
      warmup_ = period_ - 1;

      backup = new Dataset[2];
      reset(datasets);
   }

   /**
    * @brief 计算最新数据点的范围通道值
    * @param values 输入数据值，可能包含日期信息
    */
   @Override
   protected void calculate(double[] values)
   {
      // Three values mean a timestamp column is present in datasets[2]; the other methods decide
      // the same from datasets.length.
      if (values.length == 3)
         hasDates_ = true;
      else
         hasDates_ = false;

      if (hasDates_)
      {
         if (lastAdded)
         {
            // A replaced bar can only widen the current day's high and low; a replacement with a
            // lower high keeps the earlier, larger maximum.
            if (maxValues_.get(maxValues_.size() - 1) < datasets[0].get(datasets[0].size() - 1))
               maxValues_.setLast(datasets[0].get(datasets[0].size() - 1));
            if (minValues_.get(minValues_.size() - 1) > datasets[1].get(datasets[1].size() - 1))
               minValues_.setLast(datasets[1].get(datasets[1].size() - 1));
         }
         else if (dates_.size() > 0 && isSameDay((long)datasets[2].get(datasets[2].size() - 1),
                                                 (long)dates_.get(dates_.size() - 1)))
         {
            // A new bar on the same calendar day as the newest stored day widens that day's
            // aggregate instead of opening a new day.
            if (maxValues_.get(maxValues_.size() - 1) < datasets[0].get(datasets[0].size() - 1))
               maxValues_.setLast(datasets[0].get(datasets[0].size() - 1));
            if (minValues_.get(minValues_.size() - 1) > datasets[1].get(datasets[1].size() - 1))
               minValues_.setLast(datasets[1].get(datasets[1].size() - 1));
         }
         else
         {
            // A new day appends its first high, low and timestamp; when the day count reaches
            // period_, startIndex_ records this bar as the first bar of the first full window.
            maxValues_.add(datasets[0].get(datasets[0].size() - 1));
            minValues_.add(datasets[1].get(datasets[1].size() - 1));
            dates_.add(datasets[2].get(datasets[2].size() - 1));
            if (dates_.size() == warmup_ + 1)
               startIndex_ = datasets[2].size() - 1;
         }

         // Past startIndex_ only the last point is written; on the bar at startIndex_ itself, a
         // new bar starts the full build.
         if (dates_.size() >= warmup_ + 1 && datasets[2].size() > startIndex_ + 1)
            updateLast();
         else if (dates_.size() == warmup_ + 1 && datasets[2].size() == startIndex_ + 1)
         {
            if (lastAdded)
               updateLast();
            else
               computeFull();
         }
      }
      else
      {
         if (datasets[0].size() > warmup_ + 1)
            updateLast();
         else if (datasets[0].size() == warmup_ + 1)
         {
            // At size period_ a new bar runs computeFull, whose loop starts at index period_ and
            // so only resets the outputs to empty; updateLast appends the first point on the next
            // bar.
            if (lastAdded)
               updateLast();
            else
               computeFull();
         }
      }
   }

   /**
    * @brief 重新计算整个范围通道指标
    */
   @Override
   protected void recompute()
   {
      if (datasets.length == 3)
         hasDates_ = true;
      else
         hasDates_ = false;

      if (hasDates_)
      {
         Calendar calendar = Calendar.getInstance();
         int year = 0;
         int month = 0;
         int day = 0;
         double max = Double.NEGATIVE_INFINITY;
         double min = Double.POSITIVE_INFINITY;
         maxValues_ = new Dataset();
         minValues_ = new Dataset();
         dates_ = new Dataset();

         // Bars are grouped by calendar day: each change of year, month or date closes the running
         // high and low and opens a new day.
         for (int i = 0; i < datasets[2].size(); i++)
         {
            calendar.setTimeInMillis((long)datasets[2].get(i));

            // The date fields start at 0, so the first bar always opens a day.
            if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.MONTH) + 1 != month
                || calendar.get(Calendar.DATE) != day)
            {
               // The infinite starting values keep the first day from pushing a maximum and
               // minimum before any bar has been read.
               if (max != Double.NEGATIVE_INFINITY)
                  maxValues_.add(max);
               if (min != Double.POSITIVE_INFINITY)
                  minValues_.add(min);
               max = datasets[0].get(i);
               min = datasets[1].get(i);
               year = calendar.get(Calendar.YEAR);
               month = calendar.get(Calendar.MONTH) + 1;
               day = calendar.get(Calendar.DATE);
               dates_.add(datasets[2].get(i));
               // startIndex_ becomes the raw bar index where day number period_ begins; with
               // period 3 that is the first bar of the third day.
               if (dates_.size() == warmup_ + 1)
                  startIndex_ = i;
            }
            else
            {
               if (max < datasets[0].get(i))
                  max = datasets[0].get(i);
               if (min > datasets[1].get(i))
                  min = datasets[1].get(i);
            }
         }

         // The last day is still open when the loop ends, so its aggregate is pushed here.
         if (max != Double.NEGATIVE_INFINITY)
            maxValues_.add(max);
         if (min != Double.POSITIVE_INFINITY)
            minValues_.add(min);

         if (dates_.size() >= warmup_ + 1)
            computeFull();
      }
      else
      {
         if (datasets[0].size() >= warmup_ + 1)
            computeFull();
      }
   }

   /**
    * @brief 完整计算所有范围通道值
    */
   protected void computeFull()
   {
      if (datasets.length == 3)
         hasDates_ = true;
      else
         hasDates_ = false;

      ready = false;

      backup[0] = new Dataset();
      backup[1] = new Dataset();

      if (hasDates_)
      {
         Calendar calendar = Calendar.getInstance();
         lastYear_ = 0;
         lastMonth_ = 0;
         lastDay_ = 0;
         // Starting at warmup_ - 1 lets the first bar, which always looks like a new day because
         // the date fields are 0, raise dayIndex_ to warmup_, the day index of startIndex_.
         dayIndex_ = warmup_ - 1;
         dayCounter_ = 0;

         for (int i = startIndex_; i < datasets[2].size(); i++)
         {
            calendar.setTimeInMillis((long)datasets[2].get(i));

            if (calendar.get(Calendar.YEAR) != lastYear_
                || calendar.get(Calendar.MONTH) + 1 != lastMonth_
                || calendar.get(Calendar.DATE) != lastDay_)
            {
               dayIndex_++;
               lastYear_ = calendar.get(Calendar.YEAR);
               lastMonth_ = calendar.get(Calendar.MONTH) + 1;
               lastDay_ = calendar.get(Calendar.DATE);
            }

            if (dayIndex_ >= warmup_)
            {
               dayCounter_++;
               // The very first bar from startIndex_ gets no point; with period 3, the second bar
               // of day 3 is the first to receive the channel over days 1 to 3.
               if (dayCounter_ > 1)
               {
                  // The window runs over the per-day aggregates, days dayIndex_ - period_ + 1 to
                  // dayIndex_, not over bars.
                  backup[0].add(maxOver(maxValues_, period_, dayIndex_));
                  backup[1].add(minOver(minValues_, period_, dayIndex_));
               }
            }
         }
      }
      else
      {
         // Without dates, point k belongs to bar k + period_; with period 5, the first point
         // covers bars 1 to 5.
         for (int i = warmup_ + 1; i < datasets[0].size(); i++)
         {
            backup[0].add(maxOver(datasets[0], period_, i));
            backup[1].add(minOver(datasets[1], period_, i));
         }
      }

      ready = true;
   }

   /**
    * @brief 计算指定区间内的最大值
    * @param data 数据集
    * @param period 区间大小
    * @param i 结束索引
    * @return 区间内最大值
    */
   private double maxOver(Dataset data, int period, int i)
   {
      double max = Double.NEGATIVE_INFINITY;

      // The window is data[i - period + 1] to data[i], so i must be at least period - 1; a period
      // of 0 returns negative infinity.
      for (int j = 0; j < period; j++)
         if (data.get(i - j) > max)
            max = data.get(i - j);

      return max;
   }

   /**
    * @brief 计算指定区间内的最小值
    * @param data 数据集
    * @param period 区间大小
    * @param i 结束索引
    * @return 区间内最小值
    */
   private double minOver(Dataset data, int period, int i)
   {
      double min = Double.POSITIVE_INFINITY;

      for (int j = 0; j < period; j++)
         if (data.get(i - j) < min)
            min = data.get(i - j);

      return min;
   }

   /**
    * @brief 判断两个时间戳是否为同一天
    * @param dateOne 第一个日期
    * @param dateTwo 第二个日期
    * @return 是否同一天
    */
   private boolean isSameDay(long dateOne, long dateTwo)
   {
      Calendar calendarOne = Calendar.getInstance();
      calendarOne.setTimeInMillis(dateOne);
      Calendar calendarTwo = Calendar.getInstance();
      calendarTwo.setTimeInMillis(dateTwo);

      // Both calendars use the default time zone, so the day boundaries follow the local date of
      // each timestamp.
      if (calendarOne.get(Calendar.YEAR) == calendarTwo.get(Calendar.YEAR)
          && calendarOne.get(Calendar.MONTH) + 1 == calendarTwo.get(Calendar.MONTH) + 1
          && calendarOne.get(Calendar.DATE) == calendarTwo.get(Calendar.DATE))
      {
         return true;
      }

      return false;
   }

   /**
    * @brief 更新最新的范围通道值
    */
   protected void updateLast()
   {
      ready = false;

      if (datasets.length == 3)
         hasDates_ = true;
      else
         hasDates_ = false;

      if (hasDates_)
      {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis((long)datasets[2].get(datasets[2].size() - 1));

         // The date fields left by computeFull or the previous updateLast decide whether this bar
         // opens a new day and moves dayIndex_ on.
         if (calendar.get(Calendar.YEAR) != lastYear_ || calendar.get(Calendar.MONTH) + 1 != lastMonth_
             || calendar.get(Calendar.DATE) != lastDay_)
         {
            dayIndex_++;
            lastYear_ = calendar.get(Calendar.YEAR);
            lastMonth_ = calendar.get(Calendar.MONTH) + 1;
            lastDay_ = calendar.get(Calendar.DATE);
         }

         if (dayIndex_ >= warmup_)
         {
            // dayCounter_ also increases on replaced bars; only the first bar after startIndex_ in
            // computeFull is skipped.
            dayCounter_++;
            if (dayCounter_ > 1)
            {
               if (lastAdded)
               {
                  double max = maxOver(maxValues_, period_, dayIndex_);
                  double min = minOver(minValues_, period_, dayIndex_);
                  double date = datasets[2].get(datasets[2].size() - 1);
                  int j = backup[0].size() - 1;

                  // A replacement rewrites the channel of every output point from the current day,
                  // walking back from the newest point while bars still share the last bar's date.
                  for (int i = datasets[2].size() - 1; i >= 0 && isSameDay((long)datasets[2].get(i), (long)date); i--)
                  {
                     if (j >= 0)
                     {
                        backup[0].set(j, max);
                        backup[1].set(j, min);
                     }
                     j--;
                  }
               }
               else
               {
                  double max = maxOver(maxValues_, period_, dayIndex_);
                  double min = minOver(minValues_, period_, dayIndex_);
                  double date = datasets[2].get(datasets[2].size() - 1);

                  backup[0].add(max);
                  backup[1].add(min);

                  if (backup[0].size() > 1 && datasets[2].size() > 1)
                  {
                     int j = backup[0].size() - 2;
                     boolean start1 = true;
                     boolean start2 = true;

                     // For a new bar, earlier points of the same day are raised or lowered only
                     // while they are looser than the new values; each flag stops its walk at the
                     // first point that already holds or beats the new value.
                     for (int i = datasets[2].size() - 2; i >= 0 && isSameDay((long)datasets[2].get(i), (long)date);
                          i--)
                     {
                        if (j >= 0)
                        {
                           if (start1 && backup[0].get(j) < max)
                              backup[0].set(j, max);
                           else
                              start1 = false;

                           if (start2 && backup[1].get(j) > min)
                              backup[1].set(j, min);
                           else
                              start2 = false;
                        }
                        j--;
                     }
                  }
               }
            }
         }
      }
      else
      {
         if (lastAdded)
         {
            // Without dates, the window covers the last period_ bars ending at the newest bar.
            backup[0].setLast(maxOver(datasets[0], period_, datasets[0].size() - 1));
            backup[1].setLast(minOver(datasets[1], period_, datasets[0].size() - 1));
         }
         else
         {
            backup[0].add(maxOver(datasets[0], period_, datasets[0].size() - 1));
            backup[1].add(minOver(datasets[1], period_, datasets[0].size() - 1));
         }
      }

      ready = true;
   }

   /**
    * @brief 配置指标参数
    * @param params 新的参数设置
    */
   @Override
   public void configure(Vector params)
   {
      period_ = ParamDescriptor.getInt(params, 0);
      warmup_ = period_ - 1;
      // startIndex_ is cleared because recompute sets it again while rebuilding the per-day data
      // for the new period.
      startIndex_ = 0;
      ready = false;
      recompute();
   }

   /**
    * @brief 获取当前指标参数
    * @return 参数列表
    */
   @Override
   public Vector getParameters()
   {
      return null;
   }
}
