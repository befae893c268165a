/*
 * Holds app-wide values in one Application instance: a time zone string and a company id string,
 * both null until set, and a company-has-nodes flag starting false. Setters store values as given
 * and getters return them unchanged.
 */
package com.ixletra.brunfmang.Elecsys.Activities;

import android.app.Application;

//This class is responsible for holding any and all variables that are important across the apllication
public class GlobalVariables extends Application
{
    private String mGlobalTimeZone;
    private String mGlobalComapnyId;
    private Boolean companyHasNodes = false;


    public void setUserTimeZone(String userTimeZone)
    {
        mGlobalTimeZone = userTimeZone;
    }

    public String getUserTimeZone()
    {
        return mGlobalTimeZone;
    }

    public void setCompanyId (String userComapnyid)
    {
        mGlobalComapnyId = userComapnyid;
    }

    public String getComapnyId()
    {
        return mGlobalComapnyId;
    }

    /**
     * A null argument is stored as is, so getCompanyHasNodes can then return null.
     */
    public void setCompanyHasNodes(Boolean bool)
    {
        companyHasNodes = bool;
    }

    public Boolean getCompanyHasNodes()
    {
        return companyHasNodes;
    }
}
