/*
 * Maps timeline filter choices to the labels they show and back, so a stored label string can be
 * turned into a filter again.
 */
package com.garrovik.garrovik.enums;

public enum TimelineFilters {
    RecentlyImported("Recently imported"),
    RecentlyTaken("Recently taken");

    private final String displayName;

    TimelineFilters(String name) {
        displayName = name;
    }
    public static TimelineFilters getEnumByString(String code){
        for(TimelineFilters e : TimelineFilters.values()){
            if(e.displayName.equals(code)) return e;
        }
        // An unmatched or null code falls back to RecentlyImported instead of failing.
        return RecentlyImported;
    }
    public String getDisplayName() {
        return displayName;
    }

}
