/*
 * Share request naming a user and a share type.
 */
package com.veldator.android.model.api;

public class UserShareRq {
    public final String nickname;
    public final Type type;

    public UserShareRq(String nickname, Type type) {
        this.nickname = nickname;
        this.type = type;
    }

    /**
     * The constant names are lowercase, so name() returns recommend and tell_friend unchanged.
     */
    public enum Type{
        recommend,
        tell_friend
    }
}
