/*
 * Holds a plain mutable pair of strings.
 */
package com.ixletra.brunfmang.Elecsys.Data.GroupCommandData;

public class TwoStringsArray {
    public String firstString;
    public String secondString;

    public TwoStringsArray(String firstString, String secondString) {
        this.firstString = firstString;
        this.secondString = secondString;
    }
}
