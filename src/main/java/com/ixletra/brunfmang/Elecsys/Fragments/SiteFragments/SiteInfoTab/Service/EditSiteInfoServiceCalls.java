/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Service;

public class EditSiteInfoServiceCalls {
}
