/*
 * Immutable request pairing a numeric id with a free-text reason string.
 */
package com.veldator.android.model.api;

public class MatchReportRq {
    public final int id;
    public final String reason;

    public MatchReportRq(int id, String reason) {
        this.id = id;
        this.reason = reason;
    }
}
