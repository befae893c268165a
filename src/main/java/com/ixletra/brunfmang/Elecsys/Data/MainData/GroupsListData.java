/*
 * Holds one row of a group list that is kept flat rather than nested: the constructor sets the
 * shown name, alarm text, flags, visibility and depth, and the setters fill in ids, session and
 * user details afterwards. subGroups can hold the child rows, and depth together with shown tells
 * a list how far to indent a row and whether to draw it.
 */
package com.ixletra.brunfmang.Elecsys.Data.MainData;

import java.util.List;

/**
 * One row of the groups tree. The tree is kept flat: depth tells how deep the group sits, and
 * shown whether its row is expanded into view.
 */
public class GroupsListData {
    public String name;
    /**
     * A String, not a number, so any comparison or sum of alarm counts must parse it first.
     */
    public String alarm_count;
    /**
     * Boxed Booleans can be null; unboxing a null one in a condition throws a
     * NullPointerException.
     */
    public Boolean isFavorite;
    public Boolean isProduction;

    /**
     * Boxed as well, so getShown returns null when the constructor was given null.
     */
    private Boolean shown;
    /**
     * There is no setter, so a row's depth is fixed when it is built.
     */
    private int depth;
    /**
     * This field and the five after it start as null, since the constructor does not set them,
     * until their setters are called.
     */
    private String groupId;
    private String parentId;
    private String token;
    private String fullName;
    private String avatarUrl;
    private String userId;
    /**
     * Stays null until setSubGroups is called. The getter hands back the stored list itself, so a
     * change through it changes this row's children.
     */
    private List<GroupsListData> subGroups;

    public GroupsListData(String name, String alarm_count, Boolean isFavorite, Boolean isProduction, Boolean shown, int depth) {
        this.name = name;
        this.alarm_count = alarm_count;
        this.isFavorite = isFavorite;
        this.isProduction = isProduction;
        this.shown = shown;
        this.depth = depth;
    }

    public Boolean getShown() {
        return shown;
    }

    public void setShown(Boolean shown) {
        this.shown = shown;
    }

    public int getDepth() {
        return depth;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<GroupsListData> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<GroupsListData> subGroups) {
        this.subGroups = subGroups;
    }
}
