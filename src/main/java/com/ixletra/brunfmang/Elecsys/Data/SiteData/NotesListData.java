package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the notes list.
 */

public class NotesListData {
    //the user information, including the avatar
    public String userName;
    public String avatarUrl;

    //the user ID of the user.
    private String userId;

    //the data of the site associated with the note.
    private String siteId;
    public String unitId;

    //the notes data.
    public String timeStamp;
    public String content;
    public int noteId;

    //token and array size.
    private String token;
    private int arraySize;

    /**
     * The constructor for the notes list data class.
     *
     * @param userName   The name of the user.
     * @param timeStamp  The time stamp of the note.
     * @param content    The contents of the note.
     * @param avatarUrl  The avatar URL of the note.
     * @param siteId     The site ID.
     * @param unitId     The individual ID associated with the site.
     * @param noteId     The ID of the note.
     * @param arraySize2 Not stored.
     */
    public NotesListData(String userName, String timeStamp, String content, String avatarUrl, String siteId,
                         String unitId, int noteId, String arraySize2) {
        // arraySize keeps its default of 0 until setArraySize is called.
        this.userName = userName;
        this.timeStamp = timeStamp;
        this.content = content;
        this.avatarUrl = avatarUrl;
        this.siteId = siteId;
        this.unitId = unitId;
        this.noteId = noteId;
    }

    /**
     * userId and token are never set by a constructor, so both return null until their setters
     * run.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setArraySize(int arraySize) {
        this.arraySize = arraySize;
    }

    public int getArraySize() {
        return arraySize;
    }

    /**
     * The constructor for the notes list data class (no site ID stored).
     *
     * @param userName  The name of the user.
     * @param unitId    The individual ID associated with the site.
     * @param timeStamp The time stamp of the note.
     * @param content   The contents of the note.
     * @param avatarUrl The avatar URL of the note.
     * @param noteId    The ID of the note.
     * @param siteId    Not stored.
     */
    public NotesListData(String userName, String unitId, String timeStamp, String content, String avatarUrl, int noteId, String siteId) {
        // Until setSiteId is called, getSiteId returns null for notes built here. The argument
        // order also differs from the other constructor (unitId second, siteId last), and mixing
        // up the String arguments still compiles.
        this.userName = userName;
        this.unitId = unitId;
        this.timeStamp = timeStamp;
        this.content = content;
        this.avatarUrl = avatarUrl;
        this.noteId = noteId;
    }
}
