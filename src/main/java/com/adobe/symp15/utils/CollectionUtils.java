package com.adobe.symp15.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class CollectionUtils {
    /**
     * The values of the array as a new, mutable set; the keys are dropped.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        // Sized to the array. Equal values collapse, so the set can be smaller than the array.
        Set<T> set = new HashSet<T>(array.size());
        // An empty array gives an empty set.
        for (int i = 0; i < array.size(); i++) {
            set.add(array.valueAt(i));
        }
        return set;
    }
}
