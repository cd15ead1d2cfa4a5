/*
 * Shows one bar per row of the held series. The date appears as day/month/year and the time as
 * hours:minutes:seconds, with each part padded to two digits except the year. Prices are formatted
 * by Util.formatNumberWithStep at the model's scale, and volume is shown as a whole number.
 */
package indicators;

import blue.util.Util;

class QuoteTableModel extends BaseTableModel {
	public QuoteTableModel(String[] columnNames) {
	  super(columnNames,0);
	}

	@Override
	public Object getCell(int row, int col) {
	  switch (col) {
	  case 0: // date
		Bar bar_1 = data.getBar(row);
        // For example, day 5 and month 3 give "05/03/" followed by the unpadded year.
        return padZero(String.valueOf(bar_1.getDay()))+"/"+
               padZero(String.valueOf(bar_1.getMonth()))+"/"+
               String.valueOf(bar_1.getYear());
	  case 1: // time
		Bar bar_2 = data.getBar(row);
        return padZero(String.valueOf(bar_2.getHour()))+":"+
               padZero(String.valueOf(bar_2.getMinutes()))+":"+
               padZero(String.valueOf(bar_2.getSeconds()));
	  // Columns 2 to 5 read series fields 0 to 3, and column 6 reads field 9.
	  case 2:
		return Util.formatNumberWithStep(data.getValue(row,0),scale);
      case 3:
		return Util.formatNumberWithStep(data.getValue(row,1),scale);
	  case 4:
		return Util.formatNumberWithStep(data.getValue(row,2),scale);
      case 5:
		return Util.formatNumberWithStep(data.getValue(row,3),scale);
      case 6:
		return Util.formatNumberWithStep(data.getValue(row,9),scale);
      case 7:
        // The cast to long truncates toward zero, so a volume of 1234.9 is shown as 1234.
        double vol = data.getValue(row, 4);
		return new Long((long) vol);
	  // Any column beyond 7 falls back to showing field 0.
	  default:
		return Util.formatNumberWithStep(data.getValue(row,0),scale);
	  }

	}
  }
