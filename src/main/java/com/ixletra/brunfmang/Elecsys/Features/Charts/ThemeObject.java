/*
 * Maps each of the eight Themes values to chart styling: Android color resource IDs for the
 * background, the dots and three graph series, plus a display name. Every getter switches on the
 * same public theme field, so changing that field changes the result of all later calls. The
 * getters return resource IDs, not ready-to-draw ARGB colors, so a caller still has to resolve
 * them through a Context or Resources. A constant added to Themes without a matching case in a
 * getter falls to that getter's default branch, which returns white_color (or "Unknown" for the
 * name).
 */
package com.ixletra.brunfmang.Elecsys.Features.Charts;

import com.ixletra.brunfmang.watchdogpc.R;

public class ThemeObject {
    public enum Themes {
        OCEAN_FRONT,
        BACKYARD,
        GREEK_CITY,
        SONORAN_DESERT,
        ISLAND_PARADISE,
        STEEL_PLANT,
        MORNING_LANDSCAPE,
        QUIET_VILLAGE
    }

    /**
     * Read on every getter call, so assigning a new value restyles everything fetched afterwards;
     * a null value makes each switch throw a NullPointerException before any case is checked.
     */
    public Themes theme;

    public ThemeObject(Themes theme) {
        this.theme = theme;
    }

    /**
     * Returns the chart background color resource ID; for example BACKYARD yields
     * R.color.backyard_bkColor.
     */
    public int getBackColor(){
        switch (theme){
            case OCEAN_FRONT:
                return R.color.oceanFront_bkColor;
            case BACKYARD:
                return R.color.backyard_bkColor;
            case GREEK_CITY:
                return R.color.greekCity_bkColor;
            case SONORAN_DESERT:
                return R.color.sonoranDesert_bkColor;
            case ISLAND_PARADISE:
                return R.color.islandParadise_bkColor;
            case STEEL_PLANT:
                return R.color.steelPlant_bkColor;
            case MORNING_LANDSCAPE:
                return R.color.morningLandscape_bkColor;
            case QUIET_VILLAGE:
                return R.color.quietVillage_bkColor;
            default:
                // Reached only by a Themes constant that has no case above, since every current
                // constant is listed.
                return R.color.white_color;
        }
    }

    /**
     * Same mapping pattern as getBackColor, here for the dot color.
     */
    public int getDotColor(){
        switch (theme){
            case OCEAN_FRONT:
                return R.color.oceanFront_dotColor;
            case BACKYARD:
                return R.color.backyard_dotColor;
            case GREEK_CITY:
                return R.color.greekCity_dotColor;
            case SONORAN_DESERT:
                return R.color.sonoranDesert_dotColor;
            case ISLAND_PARADISE:
                return R.color.islandParadise_dotColor;
            case STEEL_PLANT:
                return R.color.steelPlant_dotColor;
            case MORNING_LANDSCAPE:
                return R.color.morningLandscape_dotColor;
            case QUIET_VILLAGE:
                return R.color.quietVillage_dotColor;
            default:
                return R.color.white_color;
        }
    }

    /**
     * Color resource ID for the first of the three graph series; the second and third getters
     * below follow the same case order.
     */
    public int getFirstGraphColor() {
        switch (theme){
            case OCEAN_FRONT:
                return R.color.oceanFront_frstGraph;
            case BACKYARD:
                return R.color.backyard_frstGraph;
            case GREEK_CITY:
                return R.color.greekCity_frstGraph;
            case SONORAN_DESERT:
                return R.color.sonoranDesert_frstGraph;
            case ISLAND_PARADISE:
                return R.color.islandParadise_frstGraph;
            case STEEL_PLANT:
                return R.color.steelPlant_frstGraph;
            case MORNING_LANDSCAPE:
                return R.color.morningLandscape_frstGraph;
            case QUIET_VILLAGE:
                return R.color.quietVillage_frstGraph;
            default:
                return R.color.white_color;
        }
    }

    /**
     * Color resource ID for the second graph series.
     */
    public int getSecondGraphColor() {
        switch (theme){
            case OCEAN_FRONT:
                return R.color.oceanFront_scndGraph;
            case BACKYARD:
                return R.color.backyard_scndGraph;
            case GREEK_CITY:
                return R.color.greekCity_scndGraph;
            case SONORAN_DESERT:
                return R.color.sonoranDesert_scndGraph;
            case ISLAND_PARADISE:
                return R.color.islandParadise_scndGraph;
            case STEEL_PLANT:
                return R.color.steelPlant_scndGraph;
            case MORNING_LANDSCAPE:
                return R.color.morningLandscape_scndGraph;
            case QUIET_VILLAGE:
                return R.color.quietVillage_scndGraph;
            default:
                return R.color.white_color;
        }
    }

    /**
     * Color resource ID for the third graph series.
     */
    public int getThirdGraphColor() {
        switch (theme){
            case OCEAN_FRONT:
                return R.color.oceanFront_thrdGraph;
            case BACKYARD:
                return R.color.backyard_thrdGraph;
            case GREEK_CITY:
                return R.color.greekCity_thrdGraph;
            case SONORAN_DESERT:
                return R.color.sonoranDesert_thrdGraph;
            case ISLAND_PARADISE:
                return R.color.islandParadise_thrdGraph;
            case STEEL_PLANT:
                return R.color.steelPlant_thrdGraph;
            case MORNING_LANDSCAPE:
                return R.color.morningLandscape_thrdGraph;
            case QUIET_VILLAGE:
                return R.color.quietVillage_thrdGraph;
            default:
                return R.color.white_color;
        }
    }

    /**
     * Human-readable label for the theme, for example SONORAN_DESERT gives "Sonoran Desert";
     * unlike the color getters, an unlisted constant yields "Unknown".
     */
    public String getThemeName() {
        switch (theme){
            case OCEAN_FRONT:
                return "Ocean Front";
            case BACKYARD:
                return "Backyard";
            case GREEK_CITY:
                return "Greek City";
            case SONORAN_DESERT:
                return "Sonoran Desert";
            case ISLAND_PARADISE:
                return "Island Paradise";
            case STEEL_PLANT:
                return "Steel Plant";
            case MORNING_LANDSCAPE:
                return "Morning Landscape";
            case QUIET_VILLAGE:
                return "Quiet Village";
            default:
                return "Unknown";
        }
    }
}
