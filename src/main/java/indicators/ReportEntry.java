/*
 * Carries a report's title, description, value range and four dates to ReportTemplateRenderer. It
 * has no setters, and its getters return the stored references, the Date objects included.
 */
package indicators;

import java.util.Date;

/**
 * Holder of report data.
 */
public class ReportEntry
{
   private String title;
   private String description;
   /**
    * The renderer treats -1 as missing for both minValue and maxValue.
    */
   private double minValue;
   private double maxValue;
   /**
    * The renderer writes fallback text for a null date instead of formatting it.
    */
   private Date startDate;
   private Date endDate;
   private Date firstDate;
   private Date secondDate;

   public ReportEntry(String title, String description, double minValue, double maxValue, Date startDate, Date endDate, Date firstDate, Date secondDate)
   {
      this.title = title;
      this.description = description;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.startDate = startDate;
      this.endDate = endDate;
      this.firstDate = firstDate;
      this.secondDate = secondDate;
   }

   public String getDescription()
   {
      return description;
   }

   public Date getStartDate()
   {
      return startDate;
   }

   public Date getEndDate()
   {
      return endDate;
   }

   public Date getFirstDate()
   {
      return firstDate;
   }

   public Date getSecondDate()
   {
      return secondDate;
   }

   public String getTitle()
   {
      return title;
   }

   public double getMinValue()
   {
      return minValue;
   }

   public double getMaxValue()
   {
      return maxValue;
   }
}
