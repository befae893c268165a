package com.ixletra.brunfmang.Elecsys.Data.SiteData;

import org.json.JSONArray;

/**
 * The data structure for the secondary commands list.
 */

public class SecondaryCommandsListData {
    //The contents of the secondary control list.
    public String value;
    /**
     * Neither constructor sets isSchedulable, so it is false until setIsSchedulable is called.
     */
    public boolean isSchedulable;
    public String controlType;
    public int length;
    public String actionUrl;
    public String parameterType;
    public String optionDescription;
    public String systemId;
    public String label;
    public int viewOrder;
    public int minValidationValue;
    public int maxValidationValue;
    /**
     * options and validations are stored as the JSONArray references passed in.
     */
    public JSONArray options;
    public JSONArray validations;
    public boolean isRequired;
    //The site ID associated with the user.
    private String siteId;

    //The system ID of the node.
    private String commSystemId;

    //The text label.
    private String text;

    //The token of the user.
    private String token;

    //The row ID of the user.
    private String rowId;

    /**
     * The constructor for the secondary commands list data class.
     *
     * @param systemId         The unique system ID.
     * @param label            The label of the command.
     * @param controlType      The type of command control.
     * @param viewOrder        Order of the command in the secondary command list.
     * @param value            The state of the command control.
     * @param options          The set of available control options.
     * @param minValidationValue The minimum value of the command.
     * @param maxValidationValue The maximum value of the command.
     * @param length           The length of the secondary command row.
     * @param actionUrl        The URL to invoke the secondary command.
     * @param parameterType    The type of command parameter.
     * @param optionDescription The command option description.
     * @param validations      The set of validation rules.
     * @param isRequired       Whether the validations are required to enable the command.
     */
    public SecondaryCommandsListData(String systemId, String label, String controlType, int viewOrder, String value,
                                    JSONArray options, int minValidationValue, int maxValidationValue, int length, String actionUrl,
                                    String parameterType, String optionDescription, JSONArray validations, boolean isRequired) {
        // minValidationValue and maxValidationValue are adjacent ints, as are maxValidationValue
        // and length, so swapping them compiles without complaint.
        this.systemId = systemId;
        this.label = label;
        this.controlType = controlType;
        this.value = value;
        this.viewOrder = viewOrder;
        this.minValidationValue = minValidationValue;
        this.maxValidationValue = maxValidationValue;
        this.options = options;
        this.length = length;
        this.actionUrl = actionUrl;
        this.parameterType = parameterType;
        this.optionDescription = optionDescription;
        this.validations = validations;
        this.isRequired = isRequired;
    }

    /**
     * The constructor for the secondary commands list data class (no options).
     *
     * @param systemId  The unique system ID.
     * @param length    The length of the secondary command row.
     * @param actionUrl The URL to invoke the secondary command.
     */
    public SecondaryCommandsListData(String systemId, int length, String actionUrl) {
        // Only systemId, length and actionUrl are filled here. The other public fields keep their
        // defaults, so options and validations are null rather than empty arrays, and the ints are
        // 0.
        this.systemId = systemId;
        this.length = length;
        this.actionUrl = actionUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    /**
     * rowId is separate from systemId and returns null until setRowId runs.
     */
    public String getRowId() {
        return rowId;
    }

    public String getToken() {
        return token;
    }

    public void setCommSystemId(String commSystemId) {
        this.commSystemId = commSystemId;
    }

    /**
     * commSystemId is distinct from the public systemId and is set only through setCommSystemId.
     */
    public String getCommSystemId() {
        return commSystemId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setIsSchedulable(boolean isSchedulable) {
        this.isSchedulable = isSchedulable;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean getIsSchedulable() {
        return isSchedulable;
    }
}
