/*
 * Stand-in for the host program's bean API (com.ixrilio.bean.listeners.ChartListener): the
 * events IttChart sends to its host. Each template or workspace event returns true when the
 * host has done it; the host then calls back IttChart.saveTemplate/saveWorkspace,
 * loadTemplate and setTemplateNames/setWorkspaceNames.
 */
package com.ixrilio.bean.listeners;

public interface ChartListener {

    void launchChart(int chartDisplay, int period, String symbol, String exchange, int decimals, String id);

    void startLoadingEvent(int period);

    void endLoadingEvent(int period);

    void frequencyChangedEvent(int period, int providerFreq, String symbol, String exchange, String desc,
            int decimals);

    void frequencyChangedEvent(int period, int providerFreq, String symbol, String exchange, String desc,
            int decimals, int openTimeLocal, int closeTimeLocal);

    void launchHelpEvent(int fieldKey);

    boolean saveTemplateEvent(int type, String alias);

    boolean renameTemplateEvent(int type, String oldAlias, String newAlias);

    boolean loadTemplateEvent(int type, String alias);

    boolean deleteTemplateEvent(int type, String alias);

    boolean saveWorkspaceEvent(int wsType, String alias, int timeframe, String symbol, String exchange,
            String desc, int decimals);

    boolean renameWorkspaceEvent(int wsType, String oldAlias, String newAlias);

    boolean loadWorkspaceEvent(int type, String alias);

    boolean deleteWorkspaceEvent(int wsType, String alias);

    boolean setDefaultTemplateEvent(int type, String alias);
}
