/*
 * Priority levels, each carrying the lower-case text that toString returns.
 */
package com.adobe.symp15.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    DownloadPriority(String priority) {
        _priority = priority;
    }

    /**
     * Compares case-insensitively against each constant's text, so "HIGH" or "High" both give
     * HIGH; null or unrecognized input returns null instead of throwing as valueOf would.
     */
    public static DownloadPriority fromString(String priority) {
        if (priority != null) {
            for (DownloadPriority value : DownloadPriority.values()) {
                if (priority.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this._priority;
    }
}
