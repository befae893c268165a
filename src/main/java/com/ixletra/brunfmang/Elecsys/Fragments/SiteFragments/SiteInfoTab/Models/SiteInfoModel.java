/*
 * Parses server JSON into site info rows, each with an editable flag, data type, label, value and
 * column width, and adds section title rows to such a list. It also parses lookup lists of time
 * zones, carriers, countries and groups into inner classes. Country and group entries join a name
 * and an id with "##!#!##", which DisplaySiteInfoModel later splits. Each parser catches
 * JSONException, prints it and returns the items read before the failure. Rows are Parcelable with
 * the same byte encoding DisplaySiteInfoModel uses.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A null isEditable or width can come only from the no-argument constructor or a parcel, since the
 * other constructor takes primitives.
 */
public class SiteInfoModel implements Parcelable {
    public Boolean isEditable;
    public String dataType;
    public String label;
    public String value;
    public Integer width;

    public SiteInfoModel() { }

    public SiteInfoModel(boolean isEditable, String dataType, String label, String value, int width) {
        this.isEditable = isEditable;
        this.dataType = dataType;
        this.label = label;
        this.value = value;
        this.width = width;
    }

    /**
     * Byte 0 restores a null isEditable, 1 gives true and anything else false. The width presence
     * byte decides whether an int follows, and this must mirror writeToParcel.
     */
    protected SiteInfoModel(Parcel in) {
        byte tmpIsEditable = in.readByte();
        isEditable = tmpIsEditable == 0 ? null : tmpIsEditable == 1;
        dataType = in.readString();
        label = in.readString();
        value = in.readString();
        if (in.readByte() == 0) {
            width = null;
        } else {
            width = in.readInt();
        }
    }

    /**
     * Reads IsEditable, DataType, Label, Value and Width from each object. A missing key or wrong
     * type stops parsing at that item and keeps the rows before it. Width is not read when the
     * flag is false, and a null flag throws on unboxing.
     */
    public ArrayList<SiteInfoModel> setup(String siteInfoModelsJson, Boolean textViewWithSingleList) // if false, every item gets width 100
    {
        ArrayList<SiteInfoModel> siteInfoModels = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(siteInfoModelsJson);
            SiteInfoModel siteInfo;

            for (int i = 0;  i < jsonArray.length(); i++)
            {
                JSONObject siteInfoJsonObj = jsonArray.getJSONObject(i);

                siteInfo = new SiteInfoModel(
                        siteInfoJsonObj.getBoolean("IsEditable"),
                        siteInfoJsonObj.getString("DataType"),
                        siteInfoJsonObj.getString("Label"),
                        siteInfoJsonObj.getString("Value"),
                        !textViewWithSingleList ? 100 : siteInfoJsonObj.getInt("Width"));

                siteInfoModels.add(siteInfo);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return siteInfoModels;
    }

    /**
     * Mutates and returns the given list. The second header goes in at index 11 after the first
     * insert, so it lands just before the item originally at index 10; a list of fewer than 10
     * items gets it at its end.
     */
    public ArrayList<SiteInfoModel> addTitleSectionHeaders(ArrayList<SiteInfoModel> models)
    {
        // Both headers are read-only "title" rows, so setupPostEditSiteInfoViewModel skips them
        // when posting.
        SiteInfoModel unitInformationLabelModel = new SiteInfoModel(
                false,
                "title",
                "Unit Information",
                "",
                100);

        SiteInfoModel siteInformationLabelModel = new SiteInfoModel(
                false,
                "title",
                "Site Information",
                "",
                100);

        models.add(0, unitInformationLabelModel);
        // Math.min keeps the index in range. With 5 original items, the size is 6 after the first
        // insert, so the header goes in at index 6, the end.
        models.add(Math.min(11, models.size()), siteInformationLabelModel);

        return models;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes isEditable as 0 for null, 1 for true and 2 for false. Then comes a width presence
     * byte, with the int only when width is present.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isEditable == null ? 0 : isEditable ? 1 : 2));
        dest.writeString(dataType);
        dest.writeString(label);
        dest.writeString(value);
        if (width == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(width);
        }
    }

    public static final Creator<SiteInfoModel> CREATOR = new Creator<SiteInfoModel>() {
        @Override
        public SiteInfoModel createFromParcel(Parcel in) {
            return new SiteInfoModel(in);
        }

        @Override
        public SiteInfoModel[] newArray(int size) {
            return new SiteInfoModel[size];
        }
    };

    /**
     * Each object needs Name, Description and an integer GmtConversion.
     */
    public ArrayList<TimeZone> setupTimeZones(String jsonTimeZoneModels)
    {
        ArrayList<TimeZone> timeZoneModels = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(jsonTimeZoneModels);
            TimeZone tz;

            for (int i = 0;  i < jsonArray.length(); i++)
            {
                JSONObject tzJsonObj = jsonArray.getJSONObject(i);

                tz = new TimeZone(
                        tzJsonObj.getString("Name"),
                        tzJsonObj.getString("Description"),
                        tzJsonObj.getInt("GmtConversion"));

                timeZoneModels.add(tz);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return timeZoneModels;
    }
    /**
     * A non-static inner class, so each instance holds a reference to the SiteInfoModel that built
     * it; Carrier, Country and Group work the same way.
     */
    public class TimeZone
    {
        public String name;
        public String description;
        public int gmtConversion;

        public TimeZone(String name, String description, int gmtConversion)
        {
            this.name = name;
            this.description = description;
            this.gmtConversion = gmtConversion;
        }
    }

    /**
     * Each object needs string Key and Value fields, copied into Carrier in that order.
     */
    public ArrayList<Carrier> setupCarries(String jsonTimeZoneModels)
    {
        ArrayList<Carrier> carrierModels = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(jsonTimeZoneModels);
            Carrier carrier;

            for (int i = 0;  i < jsonArray.length(); i++)
            {
                JSONObject tzJsonObj = jsonArray.getJSONObject(i);

                carrier = new Carrier(
                        tzJsonObj.getString("Key"),
                        tzJsonObj.getString("Value"));

                carrierModels.add(carrier);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return carrierModels;
    }
    public class Carrier
    {
        public String key;
        public String value;

        public Carrier(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Keeps the code in countryCode and stores "name##!#!##code" in country. Canada with CA gives
     * "Canada##!#!##CA", which prepareValue shows as "Canada" and adjustValue posts as "CA".
     */
    public ArrayList<Country> setupCountries(String jsonTimeZoneModels)
    {
        ArrayList<Country> countries = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(jsonTimeZoneModels);
            Country country;

            for (int i = 0;  i < jsonArray.length(); i++)
            {
                JSONObject tzJsonObj = jsonArray.getJSONObject(i);

                country = new Country(
                        tzJsonObj.getString("CountryCode"),
                        tzJsonObj.getString("Country") + "##!#!##" + tzJsonObj.getString("CountryCode"));

                countries.add(country);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return countries;
    }
    public class Country
    {
        public String countryCode;
        public String country;

        public Country(String countryCode, String country)
        {
            this.countryCode = countryCode;
            this.country = country;
        }
    }

    /**
     * groupName holds "GroupName##!#!##GroupSysId" and groupId holds the bare id. The combined
     * form is what prepareValue and adjustValue split for the Group row.
     */
    public ArrayList<Group> setupGroups(String jsonGroups)
    {
        ArrayList<Group> groups = new ArrayList<>();

        try {

            JSONArray jsonArray = new JSONArray(jsonGroups);
            Group group;

            for (int i = 0;  i < jsonArray.length(); i++)
            {
                JSONObject gJsonObj = jsonArray.getJSONObject(i);

                group = new Group(
                        gJsonObj.getString("GroupName") + "##!#!##" + gJsonObj.getString("GroupSysId"),
                        gJsonObj.getString("GroupSysId"));

                groups.add(group);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return groups;
    }
    public class Group
    {
        public String groupName;
        public String groupId;

        public Group(String groupName, String groupId)
        {
            this.groupName = groupName;
            this.groupId = groupId;
        }
    }
}
