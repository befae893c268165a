package com.ixletra.brunfmang.Elecsys.Data.MainData;

/**
 * One company of the companies list: its name, and a description that carries the company's
 * system id.
 */
public class CompaniesListData {
    public final String name;
    public final String description;

    public CompaniesListData(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
