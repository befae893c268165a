package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the elements list.
 */

public class ElementsListData {
    //The contents of the elements list.
    public String nameLabeltext;
    public int resId;
    public String valueLabelText;
    public boolean enabled;

    /**
     * The constructor for the elements list data class.
     *
     * @param nameLabeltext  The label of the name text.
     * @param resId          The resource ID of the row icon.
     * @param enabled        Whether the elements is enabled/visible.
     * @param valueLabelText The label for the value text.
     */
    public ElementsListData(String nameLabeltext, int resId, boolean enabled, String valueLabelText) {
        // enabled comes before valueLabelText in the argument list, unlike the field order above.
        this.nameLabeltext = nameLabeltext;
        this.resId = resId;
        this.enabled = enabled;
        this.valueLabelText = valueLabelText;
    }

    /**
     * The constructor for the elements list class (no value label).
     *
     * @param nameLabeltext The label of the name text.
     * @param resId         The resource ID of the row icon.
     * @param enabled       Whether the elements is enabled/visible.
     */
    public ElementsListData(String nameLabeltext, int resId, boolean enabled) {
        // This constructor leaves valueLabelText null, so code reading it must handle null.
        this.nameLabeltext = nameLabeltext;
        this.resId = resId;
        this.enabled = enabled;
    }
}
