package com.ixletra.brunfmang.Elecsys.Activities;

/*
 *
 *This class is responsible for allowing the drawer to lock down in the application
 */

public interface DrawerLocker {
    /**
     * False locks the drawer; true unlocks it.
     */
    public void setDrawerEnabled(boolean enabled);
}
