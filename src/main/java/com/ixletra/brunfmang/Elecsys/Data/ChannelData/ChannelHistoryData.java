/*
 * Holds one recorded channel reading as it arrives, with its type, units, precision, timestamp
 * text and status. getFullValue formats it into a display string. Token, channel number and site
 * id are attached afterwards through setters.
 */
package com.ixletra.brunfmang.Elecsys.Data.ChannelData;

public class ChannelHistoryData {

    public final String systemId;

    public final String stringValue;
    public final Boolean boolValue;
    public final float floatValue;

    public final String dataType;
    public final String units;
    public final String precision;
    public final String date;
    public final String time;

    public final Boolean visible;
    public final String status;

    /**
     * Stays null until getFullValue is called, which fills and returns it.
     */
    public String fullValue;

    private String token;
    private String channelNum;
    private String siteId;


    public ChannelHistoryData(String systemId, String stringValue, Boolean boolValue, float floatValue, String dataType, String units, String precision, Boolean visible, String date, String time, String status) {

        this.systemId = systemId;
        this.stringValue = stringValue;

        this.dataType = dataType;
        this.units = units;
        this.precision = precision;

        this.date = date;
        this.time = time;

        this.floatValue = floatValue;
        this.boolValue = boolValue;

        this.visible = visible;
        this.status = status;
    }

    /**
     * The text "null" in units counts as no units. In Alarm status, a stringValue other than
     * "null" is shown as it is for Boolean and Float. Otherwise a Float is formatted to precision
     * decimals: precision "2", 3.14159 and units "V" give "3.14 V". A dataType other than the
     * three cases returns an empty string.
     */
    private String createFullValue(String dataType, String precision, String status) {
        final String value = this.units.equals("null") ? "" : this.units;

        String fullValue = "";
        switch (dataType) {
            case "String":
                fullValue = this.stringValue + " " + value;
                break;

            case "Boolean":
                fullValue = status.equals("Alarm") && !this.stringValue.equals("null") ? this.stringValue : String.valueOf(this.boolValue);
                break;

            case "Float":
                fullValue = status.equals("Alarm") && !this.stringValue.equals("null") ? this.stringValue : String.format("%." + precision + "f", this.floatValue) + " " + value;
                break;
        }

        return fullValue;
    }

    public String getFullValue() {
        // Recomputed on every call and stored in fullValue as well as returned.
        return this.fullValue = createFullValue(this.dataType, this.precision, this.status);
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setChannelNum(String channelNum) {this.channelNum = channelNum;}

    public String getChannelNum() {
        return this.channelNum;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return this.siteId;
    }

}
