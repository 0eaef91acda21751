/*
 * Fixes the base activity's switches for the top screen: a toolbar, no window colour handling of
 * its own, no parent to go Up to (the parent list is empty), not a detail screen, and "Dashboard"
 * as its type for analytics.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Base of the app's top screen: it has a toolbar and no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
