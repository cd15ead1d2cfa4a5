/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.LicenceInterface): the licence
 * calls the host makes on the chart before it starts it.
 */
package com.ixrilio.bean;

public interface LicenceInterface {

    void setCredentials(String credentials);

    boolean canStart();
}
