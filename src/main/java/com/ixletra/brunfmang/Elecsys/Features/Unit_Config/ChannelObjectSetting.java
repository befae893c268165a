/*
 * Holds one configurable setting of a channel, a heading row when isHeading is set, and carries it
 * across Android process or Activity boundaries as a Parcelable. writeToParcel and the Parcel
 * constructor must read and write the fields in exactly the same order and with the same types, so
 * any new field has to be added at the same position in both. The CREATOR field is what Android
 * uses to rebuild instances from a parcel, for example when a Bundle's getParcelableArrayList is
 * called.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

public class ChannelObjectSetting implements Parcelable {

    public String channelName;
    public String label;
    public String systemId;
    public String itemSysId;
    public String dataType;
    public String parentGroup;
    public String value;
    public String oldValue;
    /**
     * Captured once from oldValue in the main constructor and carried through parcelling, so it
     * keeps the first old value even if oldValue is reassigned later.
     */
    public String originalOldValue;
    public String owner;
    public boolean readOnly;
    /**
     * Starts as an empty map that keeps its keys sorted; the Parcel constructor fills this same
     * instance, while the main constructor replaces it with the caller's map.
     */
    public TreeMap<String, String> listOptions = new TreeMap<>();
    public String editLevel;
    public boolean isModified;
    public int channelNumber;
    public boolean isHeading;

    public ChannelObjectSetting(Parcel source) {
        this.channelName = source.readString();
        this.channelNumber = source.readInt();
        this.label = source.readString();
        this.systemId = source.readString();
        this.itemSysId = source.readString();
        this.dataType = source.readString();
        this.parentGroup = source.readString();
        this.value = source.readString();
        this.oldValue = source.readString();
        this.originalOldValue = source.readString();
        this.owner = source.readString();
        // Booleans travel as single bytes, so any nonzero byte reads as true; this must match the
        // 1 or 0 written in writeToParcel.
        this.readOnly = source.readByte() != 0;
        this.isModified = source.readByte() != 0;
        this.isHeading = source.readByte() != 0;
        this.editLevel = source.readString();
        // Read last because writeToParcel writes the map last; the class loader given is the one
        // used for String keys and values.
        source.readMap(this.listOptions, String.class.getClassLoader());
    }

    public ChannelObjectSetting(String channelName, String label, String systemId, String itemSysId,
      String dataType, String parentGroup, String value, String oldValue, String owner,
      boolean readOnly, String editLevel, TreeMap<String, String> listOptions, boolean isModified,
      int channelNumber) {

        this.channelName = channelName;
        this.channelNumber = channelNumber;
        this.label = label;
        this.systemId = systemId;
        this.itemSysId = itemSysId;
        this.dataType = dataType;
        this.parentGroup = parentGroup;
        this.value = value;
        this.oldValue = oldValue;
        // Both fields start from the same argument, so a freshly built setting has oldValue equal
        // to originalOldValue.
        this.originalOldValue = oldValue;
        this.owner = owner;
        this.readOnly = readOnly;
        this.listOptions = listOptions;
        this.editLevel = editLevel;
        this.isModified = isModified;
        isHeading = false;
    }

    /**
     * Builds a heading row: only the name and flags are set, so every other string is null,
     * channelNumber is 0 and listOptions is the empty map from the field initializer.
     */
    public ChannelObjectSetting(boolean isHeading, String headingName) {
        channelName = headingName;
        readOnly = false;
        readOnly = false;
        isModified = false;
        this.isHeading = isHeading;
    }

    /**
     * Returning 0 reports that the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelName);
        dest.writeInt(channelNumber);
        dest.writeString(label);
        dest.writeString(systemId);
        dest.writeString(itemSysId);
        dest.writeString(dataType);
        dest.writeString(parentGroup);
        dest.writeString(value);
        dest.writeString(oldValue);
        dest.writeString(originalOldValue);
        dest.writeString(owner);
        dest.writeByte((byte) (readOnly ? 1 : 0));
        dest.writeByte((byte) (isModified ? 1 : 0));
        dest.writeByte((byte) (isHeading ? 1 : 0));
        dest.writeString(editLevel);
        dest.writeMap(listOptions);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, and newArray
     * supplies typed arrays for list unparcelling.
     */
    public static final Parcelable.Creator<ChannelObjectSetting> CREATOR
            = new Parcelable.Creator<ChannelObjectSetting>() {
        public ChannelObjectSetting createFromParcel(Parcel in) {
            return new ChannelObjectSetting(in);
        }

        public ChannelObjectSetting[] newArray(int size) {
            return new ChannelObjectSetting[size];
        }
    };
}
