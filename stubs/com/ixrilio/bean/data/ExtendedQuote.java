/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.data.ExtendedQuote): a quote that
 * also carries dividend details and target/stop marks. Only the members the chart calls.
 */
package com.ixrilio.bean.data;

import java.util.Date;

public interface ExtendedQuote extends Quote {

    String getDividendType();

    String getDividendCurrency();

    double getDividendValue();

    double getDividendYield();

    Date getDividendDeclaredDate();

    Date getDividendExpireDate();

    Date getDividendPaymentDate();

    Date getDividendRecordDate();

    float getTarget();

    float getStop();

    int getColor();
}
