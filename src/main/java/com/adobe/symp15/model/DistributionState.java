/*
 * Three distribution states, each with a lowercase string form. fromString matches names
 * case-insensitively: "Test" gives TEST, while null or an unmatched name such as "beta" throws
 * IllegalArgumentException.
 */
package com.adobe.symp15.model;

public enum DistributionState {
    DISABLED ("disabled"),
    TEST ("test"),
    PRODUCTION ("production");

    private String _name;

    DistributionState(String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return this._name;
    }

    public static DistributionState fromString(String name) {
        if (name != null) {
            for (DistributionState state : DistributionState.values()) {
                if (name.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }

        throw new IllegalArgumentException("Unknown state");
    }
}
