/*
 * An immutable pair of row text and drawable name; CustomAdapter turns the name into an image
 * resource when it shows the row.
 */
package com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data;

public class SlideUpRowData {
    public final String commandText;
    public final String imageName;


    public SlideUpRowData(String optionText, String imageName) {
        this.imageName = imageName;
        this.commandText = optionText;
    }
}
