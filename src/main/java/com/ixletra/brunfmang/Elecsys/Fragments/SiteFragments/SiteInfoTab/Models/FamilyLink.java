/*
 * Holds one site link: a site name, its sys id and whether it is linked.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models;

public class FamilyLink
{
    public String siteName;
    public String siteSysId;
    public Boolean isLinked;

    public FamilyLink(String name, String sysId, Boolean isLinked)
    {
        this.siteName = name;
        this.siteSysId = sysId;
        this.isLinked = isLinked;
    }
}
