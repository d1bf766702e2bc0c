package com.garrovik.garrovik.colorpickersheet;

/**
 * Colour sets for ColorSheet, as "#RRGGBB" strings (the form folders store).
 */
public class ColorSheetPalette {
    /** Reds, pinks, purples, blues, cyans, greens, yellows, oranges, browns and greys in light and dark shades. */
    public static String[] referencePagesWithMoreColors() {
        return new String[]{
                "#EF9A9A", "#F44336", "#B71C1C", "#F48FB1", "#E91E63", "#880E4F",
                "#CE93D8", "#9C27B0", "#4A148C", "#9FA8DA", "#3F51B5", "#1A237E",
                "#90CAF9", "#2196F3", "#0D47A1", "#80DEEA", "#00BCD4", "#006064",
                "#A5D6A7", "#4CAF50", "#1B5E20", "#E6EE9C", "#CDDC39", "#827717",
                "#FFF59D", "#FFEB3B", "#F57F17", "#FFCC80", "#FF9800", "#E65100",
                "#BCAAA4", "#795548", "#3E2723", "#EEEEEE", "#9E9E9E", "#212121",
        };
    }
}
