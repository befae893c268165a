/*
 * Turns a flat list of SiteInfoModel rows into display rows, each with a left and a right cell,
 * and pairs neighbouring items of width 50 into one row. It also turns link rows into FamilyLink
 * entries. It supplies view helpers: whether a cell is edit text, which icon to show, and how a
 * stored value is formatted. For saving, setupPostEditSiteInfoViewModel reads only each row's left
 * cell and maps its label and value through adjustLabel and adjustValue. Group and country values
 * join a name and an id with "##!#!##": display shows the name and posting sends the id.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row stores the same five properties twice: suffix L for the left cell, R for the right. A
 * single-item row repeats one item on both sides.
 */
public class DisplaySiteInfoModel  implements Parcelable
{
    public Boolean isEditableL;
    public String dataTypeL;
    public String labelL;
    public String valueL;
    public Integer widthL;

    public Boolean isEditableR;
    public String dataTypeR;
    public String labelR;
    public String valueR;
    public Integer widthR;

    public DisplaySiteInfoModel() { }

    public DisplaySiteInfoModel(boolean isEditableL, String dataTypeL, String labelL, String valueL, Integer widthL, boolean isEditableR, String dataTypeR, String labelR, String valueR, Integer widthR)
    {
        this.isEditableL = isEditableL;
        this.dataTypeL = dataTypeL;
        this.labelL = labelL;
        this.valueL = valueL;
        this.widthL = widthL;

        this.isEditableR = isEditableR;
        this.dataTypeR = dataTypeR;
        this.labelR = labelR;
        this.valueR = valueR;
        this.widthR = widthR;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For the Boolean, byte 0
     * restores null, 1 true and anything else false. Each width follows a presence byte, and 0
     * means null with no int after it.
     */
    protected DisplaySiteInfoModel(Parcel in) {
        byte tmpisEditableL = in.readByte();
        isEditableL = tmpisEditableL == 0 ? null : tmpisEditableL == 1;
        dataTypeL = in.readString();
        labelL = in.readString();
        valueL = in.readString();
        if (in.readByte() == 0) {
            widthL = null;
        } else {
            widthL = in.readInt();
        }
        byte tmpisEditableR = in.readByte();
        isEditableR = tmpisEditableR == 0 ? null : tmpisEditableR == 1;
        dataTypeR = in.readString();
        labelR = in.readString();
        valueR = in.readString();
        if (in.readByte() == 0) {
            widthR = null;
        } else {
            widthR = in.readInt();
        }
    }

    public static final Creator<DisplaySiteInfoModel> CREATOR = new Creator<DisplaySiteInfoModel>() {
        @Override
        public DisplaySiteInfoModel createFromParcel(Parcel in) {
            return new DisplaySiteInfoModel(in);
        }

        @Override
        public DisplaySiteInfoModel[] newArray(int size) {
            return new DisplaySiteInfoModel[size];
        }
    };

    /**
     * Mutates originalArray by removing each paired right-hand item, so the loop, which advances
     * by one, never emits that item again. Widths [100, 50, 50, 50] give: index 0 alone. Index 1
     * pairs with index 2, which is removed. The old index 3, now at index 2, has no successor and
     * stands alone. That is three rows.
     */
    public ArrayList<DisplaySiteInfoModel> setup(ArrayList<SiteInfoModel> originalArray)
    {
        ArrayList<DisplaySiteInfoModel> displayArray = new ArrayList<>();

        for(int i = 0; i < originalArray.size(); i ++)
        {
            SiteInfoModel currentInfo = originalArray.get(i);

            boolean isSecondaryValid = false;
            SiteInfoModel secondaryInfo = null;

            // Only a width-50 item that is not first and has a successor can pair, so a width-50
            // item at index 0 or at the end becomes a single row.
            if(currentInfo.width == 50 && i > 0) {
                if((i + 1) < originalArray.size())
                {
                    isSecondaryValid = true;
                    secondaryInfo = originalArray.get(i + 1);
                }
            }

            if(!isSecondaryValid) {
                displayArray.add(new DisplaySiteInfoModel(currentInfo.isEditable, currentInfo.dataType, currentInfo.label, currentInfo. value, currentInfo.width, currentInfo.isEditable, currentInfo.dataType, currentInfo.label, currentInfo. value, currentInfo.width));
            } else {
                if(secondaryInfo.width == 50){
                    displayArray.add(new DisplaySiteInfoModel(currentInfo.isEditable, currentInfo.dataType, currentInfo.label, currentInfo. value, currentInfo.width, secondaryInfo.isEditable, secondaryInfo.dataType, secondaryInfo.label, secondaryInfo. value, secondaryInfo.width));
                    originalArray.remove(i + 1);
                } else {
                    // The successor is not half width, so the current item stands alone: its left
                    // cell is widened to 100 while the right cell keeps the original width.
                    displayArray.add(new DisplaySiteInfoModel(currentInfo.isEditable, currentInfo.dataType, currentInfo.label, currentInfo. value, 100, currentInfo.isEditable, currentInfo.dataType, currentInfo.label, currentInfo. value, currentInfo.width));
                }
            }
        }

        return displayArray;
    }

    /**
     * Maps each label to siteName and each value to siteSysId, and marks every entry as linked.
     */
    public ArrayList<FamilyLink> setupLinks(ArrayList<SiteInfoModel> originalArray)
    {
        ArrayList<FamilyLink> displayArray = new ArrayList<>();

        for(int i = 0; i < originalArray.size(); i ++)
        {
            SiteInfoModel currentInfo = originalArray.get(i);

            displayArray.add(new FamilyLink(currentInfo.label, currentInfo.value, true));
        }

        return displayArray;
    }
    /**
     * Only the listed types can be edit text, and then only as isEditable says; a null dataType
     * throws from the string switch.
     */
    public Boolean isEditTextField(String dataType, Boolean isEditable)
    {
        switch (dataType)
        {
            case "string":
            case "float":
            case "int":
            case "textview":
            case "static":
            case "list":
            case "datetime":
                return isEditable;
            default:
                return false;
        }
    }
    /**
     * A static row always shows the delete icon tinted with the primary text colour. Other rows
     * show a dark gray lock only when not editable, which unboxes isEditable.
     */
    public void setLockIconAsTrashIconIfNeeded(ImageView image, String type, Context context, Boolean isEditable)
    {
        if(type.equals("static"))
        {
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(context.getDrawable(android.R.drawable.ic_menu_delete));
            image.setColorFilter(ContextCompat.getColor(context, R.color.primaryText), PorterDuff.Mode.MULTIPLY);
        }
        else
        {
            image.setVisibility(isEditable ? View.GONE : View.VISIBLE);
            image.setImageDrawable(context.getDrawable(android.R.drawable.ic_lock_lock));
            image.setColorFilter(ContextCompat.getColor(context, R.color.darkGray), PorterDuff.Mode.MULTIPLY);
        }

    }

    /**
     * The label is matched after lowercasing and trimming. Latitude and longitude must parse as
     * floats. A negative one is negated and given S or W, e.g. -12.5 gives "12.5 S", while 40
     * gives "40 N" with the original text kept.
     */
    public String prepareValue(String label, String value)
    {
        String lower = label.toLowerCase(Locale.ROOT).trim();

        switch (lower) {
            case "country":
                // Keeps the name before the separator; a value without it comes back whole.
                return value.split("##!#!##")[0];
            case "group":
                return value.split("##!#!##")[0];
            case "latitude":
                if(new Float(value) < 0)
                {
                    return (new Float(value) * -1) + " S";
                }
                else
                {
                    return value + " N";
                }
            case "longitude":
                if(new Float(value) < 0)
                {
                    return (new Float(value) * -1) + " W";
                }
                else
                {
                    return value + " E";
                }
            case "manufacture date":
            case "install date":
                // Keeps the text before the first space, dropping any time part; null or blank
                // values are returned unchanged.
                return (value != null && !value.trim().isEmpty() && value.split(" ")[0] != null) ? value.split(" ")[0] : value;
            default:
                return value;
        }
    }

    /**
     * Adds one key per editable left cell after SiteSysId. Title, button and array rows are
     * skipped, and right cells are never read. On a JSONException, the object built so far is
     * returned. Example: an editable left cell "Site Name" with " Main " posts "Name": "Main".
     */
    public JSONObject setupPostEditSiteInfoViewModel(ArrayList<DisplaySiteInfoModel> originalArray, String siteSystemId)
    {
        JSONObject postEditSiteInfoViewModel = new JSONObject();

        try {
            postEditSiteInfoViewModel.put("SiteSysId", siteSystemId);

            for (int i = 0; i < originalArray.size(); i ++) {

                DisplaySiteInfoModel displaySiteInfoModel = originalArray.get(i);

                if(displaySiteInfoModel.dataTypeL.equals("title") ||
                        displaySiteInfoModel.dataTypeL.equals("button") ||
                        displaySiteInfoModel.dataTypeL.equals("array"))
                {
                    continue;
                }

                String label = adjustLabel(displaySiteInfoModel.labelL.replace(" ", ""));
                String value = adjustValue(label , !displaySiteInfoModel.isEditableL ? "" : displaySiteInfoModel.valueL);

                // isEditableL is unboxed here and above, so it must not be null; read-only rows
                // were given an empty value above and are left out here.
                if(!displaySiteInfoModel.isEditableL) continue;

                postEditSiteInfoViewModel.put(label, value);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return postEditSiteInfoViewModel;
    }

    /**
     * Takes a label with its spaces already removed, so "Unit Firmware" arrives as "UnitFirmware";
     * unknown labels pass through.
     */
    private String adjustLabel(String label)
    {
        switch(label)
        {
            case  "SiteName" :
                return "Name";
            case  "Group" :
                return "GroupSysId";
            case  "Country" :
                return "CountryCode";
            case  "Longitude" :
                return "Long";
            case  "Latitude" :
                return "Lat";
            case  "UnitFirmware" :
                return "UnitFirmwareVersion";
            case  "MEID" :
                return "CarrierId";
            default :
                return label;
        }
    }

    /**
     * For group and country keys, returns the id after the separator, e.g. "Main##!#!##17" gives
     * "17". With no separator, it returns "". The -1 limit keeps a trailing empty id, so
     * "Main##!#!##" also gives "". Other values are trimmed, and the literal text "null" becomes
     * "".
     */
    private String adjustValue(String label, String value)
    {
        switch(label)
        {
            case  "GroupSysId":
            case  "CountryCode":
                return value.contains("##!#!##") ? (value.split("##!#!##", -1)[1] == null ? "" : value.split("##!#!##", -1)[1]) : "";
            default:
                return value.trim().equals("null") ? "" : value.trim();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field by field; changing one side alone
     * misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isEditableL == null ? 0 : isEditableL ? 1 : 2));
        dest.writeString(dataTypeL);
        dest.writeString(labelL);
        dest.writeString(valueL);
        if (widthL == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(widthL);
        }
        dest.writeByte((byte) (isEditableR == null ? 0 : isEditableR ? 1 : 2));
        dest.writeString(dataTypeR);
        dest.writeString(labelR);
        dest.writeString(valueR);
        if (widthR == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(widthR);
        }
    }
}
