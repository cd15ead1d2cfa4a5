package indicators;

import blue.chart.calculator.Calculator;
import blue.chart.calculator.data.Dataset;

import java.util.Vector;

/**
 * @brief 自适应平均线指标计算器，根据市场效率比性进行调整
 * 
 * 自适应平均线是一种动态调整灵敏度的移动平均线，在趋势市场中
 * 快速跟随价格，在震荡市场中减少噪音，使用效率比率指标来
 * 计算自适应的平滑常数，实现智能化的移动平均线。
 */
public class AdaptiveAverage extends Calculator
{
   /// 计算周期
   private int period_;
   /// 前一个效率比率值
   double prevRatio;
   /// 效率比率值，用于计算平滑常数
   double efficiencyRatio;
   /// 周期内的波动性累计和
   double volatilitySum;
   /// 上一次的波动性累计和
   double previousSum;   

   
   /**
    * @brief 构造函数，初始化自适应平均线计算器
    * 
    * @param datasets 输入数据集
    * @param period 计算周期
    */
   public AdaptiveAverage(Dataset[] datasets, int period)
   {
      period_ = period;      
      
      backup = new Dataset[1];
      reset(datasets);
   }

   
   /**
    * @brief 计算最新数据点的自适应平均线值
    * @param values 最新的数据值数组
    */
   @Override
   protected void calculate(double[] values)
   {
      // The first output needs the price period_ bars back, so period_ + 1 bars must exist.
      if (datasets[0].size() > period_ + 1)
         updateLast();
      else if (datasets[0].size() == period_ + 1)      
      {   
         if (lastAdded)
            updateLast();
         else
            computeFull();   
      }   
   }

   
   /**
    * @brief 重新计算整个自适应平均线指标
    * 
    * 当配置参数变化时，重新计算所有数据点
    */
   @Override
   protected void recompute()
   {
      if (datasets[0].size() >= period_ + 1)
         computeFull();
   }

   
   /**
    * @brief 完整计算所有自适应平均线值
    * 
    * 计算步骤：
    * 1. 计算效率比率ER = |当前价格 - period_前价格| / 波动性
    * 2. 计算平滑常数SC = (E_R * (快线常数 - 慢线常数) + 慢线常数)²
    * 3. AMA = 前一个AMA + SC * (当前价格 - 前一个AMA)
    */
   protected void computeFull()
   {
      ready = false;

      backup[0] = new Dataset();
      prevRatio = 0;
      efficiencyRatio = 0;
      double priceChange = 0;
      int data_size = datasets[0].size();
      volatilitySum = 0;

      // The seed is the price of bar period_ - 1. backup[0] index k then holds bar k + period_ -
      // 1, so get(i - period_) is the previous average. With period 10, bar 10 uses get(0).
      backup[0].add(datasets[0].get(period_ - 1));

      
      for(int i = 0; i < data_size ; i++)
      {
         //前period_个点累加初始化volatilitySum
         if(i < period_)
         {  
            // datasets[1] is summed over the last period_ bars to form the volatility.
            volatilitySum += datasets[1].get(i);
         }
         //滑动更新volatilitySum
         else
         {
            //缓存上一个波动性累计和，避免被覆盖
            previousSum = volatilitySum;
            volatilitySum = previousSum - datasets[1].get(i - period_)
                            + datasets[1].get(i);            
            priceChange = Math.abs(datasets[0].get(i) - datasets[0].get(i - period_));
            //除0检查
            if (volatilitySum != 0) 
            {
               efficiencyRatio = priceChange / volatilitySum;
            }
            //用前一个值填充
            else 
            {
               efficiencyRatio = prevRatio;
            }
            // Ratio 0 gives 0.0645 squared, about 0.0042. Ratio 1 gives 0.6667 squared, about
            // 0.444.
            double smoothingConst = Math.pow(efficiencyRatio * 0.6022 + 0.0645, 2.0);               
            backup[0].add(backup[0].get(i - period_) + smoothingConst 
                           * (datasets[0].get(i) - backup[0].get(i - period_)));
            //记录本次效率比率
            prevRatio = efficiencyRatio;            
         }     
      }
      ready = true;
   }

   
   /**
    * @brief 更新最新的自适应平均线值
    * 
    * 为增量计算优化，直接更新最后一个点
    */
   protected void updateLast()
   {
      ready = false;
      double priceChange = 0;
      int end = datasets[0].size() - 1;
      //新增数据点时保存上一个波动性累计和
      if (!lastAdded)
      {          
         // previousSum keeps the window sum ending at the prior bar, so a replaced bar reuses it
         // and is not counted twice.
         previousSum = volatilitySum;
         // After a new bar, a zero volatility sum falls back to ratio 0. Before that, prevRatio
         // still holds the last ratio from computeFull.
         prevRatio = 0;                                         
      }

      volatilitySum = previousSum - datasets[1].get(end - period_)
                      + datasets[1].get(end);
      priceChange = Math.abs(datasets[0].get(end)-datasets[0].get(end - period_));

      double ratio;
      //除0检查
      if (volatilitySum != 0) 
      { 
        ratio = priceChange / volatilitySum;                 
      }
      else 
      {
        ratio = prevRatio;                 
      }
      double smoothingConst = Math.pow(ratio * 0.6022 + 0.0645, 2.0);

      if (lastAdded)
         backup[0].setLast(backup[0].get(end - period_) + smoothingConst 
                            * (datasets[0].get(end) 
                            - backup[0].get(end - period_)));
      else
         backup[0].add(backup[0].get(end - period_) + smoothingConst 
                        * (datasets[0].get(end) 
                        - backup[0].get(end - period_)));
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
      Vector params = new Vector();

      params.addElement(new ParamDescriptor(messages.getText(LabelKeys.PERIOD), 
         new IntRange(period_, 1, Integer.MAX_VALUE)));
      return params;
   }
}
