/*
 * Orders string maps by their "sort" entry parsed as a long, larger values first; compare reads no
 * other entry. A missing or non-numeric "sort" makes Long.valueOf throw NumberFormatException.
 */
package com.elderix.mb.android.ui.fragments;

import java.util.Comparator;
import java.util.Map;

class SortComparator implements Comparator<Map<String, String>> {
    private int sortDirection;
    private String sortColumn;
    public static int SORT_ASC = 1;
    public static int SORT_DESC = -1;

    public SortComparator(int direction, String column) {
        this.sortDirection = direction;
        this.sortColumn = column;
    }

    @Override
    public int compare(Map<String, String> mapA,
                       Map<String, String> mapB) {
        // Returning -1 when A's value is larger puts A first; for example, 5 sorts before 3, and
        // equal values return 0.
        if (Long.valueOf(mapA.get("sort")) > Long
                .valueOf(mapB.get("sort"))) {
            return -1;
        } else if (Long.valueOf(mapA.get("sort")) < Long
                .valueOf(mapB.get("sort"))) {
            return 1;
        } else {
            return 0;
        }

    }
}
