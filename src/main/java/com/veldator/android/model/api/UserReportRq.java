/*
 * Immutable report request naming a user by nickname and giving a reason.
 */
package com.veldator.android.model.api;

public class UserReportRq {
    public final String nickname;
    public final String reason;

    public UserReportRq(String nickname, String reason) {
        this.nickname = nickname;
        this.reason = reason;
    }
}
