/*
 * Builds a partial profile-edit request in which every field is a boxed or reference type that
 * starts at null. Each setter fills one or two fields and returns this, so calls chain. Any field
 * still null marks a setting the caller did not touch. No setter reads another field, so order
 * matters only when the same setter runs twice, and then the last value wins.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.User;

public class MeEditRq {

    private String about;

    private String school;

    private String work;

    private String snapNickname;
    private Boolean insta;
    private String instaCode;
    private Boolean youtube;
    private String youtubeCode;
    private Boolean spotify;
    private String spotifyCode;

    private User.Gender matchGender;

    private Integer matchAgeFrom;

    private Integer matchAgeTo;

    private Boolean matchSearchable;

    private Boolean pushMatch;

    private Boolean pushLike;

    private Boolean pushBump;
    private Boolean pushMessage;
    /**
     * Two flags declared together; each stays null until its own setter runs.
     */
    private Boolean ageVisible, distanceVisible;

    public MeEditRq about(String about) {
        this.about = about;
        return this;
    }

    public MeEditRq work(String work) {
        this.work = work;
        return this;
    }

    public MeEditRq school(String school) {
        this.school = school;
        return this;
    }

    public MeEditRq snap(String snapchat) {
        this.snapNickname = snapchat;
        return this;
    }

    /**
     * Sets the flag to TRUE and stores the code; a second call replaces both.
     */
    public MeEditRq instaOn(String code) {
        this.insta = Boolean.TRUE;
        this.instaCode = code;
        return this;
    }

    /**
     * Changes only the flag, so any instaCode stored by an earlier instaOn on this object is kept.
     */
    public MeEditRq instaOff() {
        this.insta = Boolean.FALSE;
        return this;
    }

    /**
     * Sets the flag to TRUE and stores the code; a second call replaces both.
     */
    public MeEditRq youtubeOn(String code) {
        this.youtube = Boolean.TRUE;
        this.youtubeCode = code;
        return this;
    }

    /**
     * Changes only the flag, so any youtubeCode stored by an earlier youtubeOn on this object is
     * kept.
     */
    public MeEditRq youtubeOff() {
        this.youtube = Boolean.FALSE;
        return this;
    }

    public MeEditRq spotifyOn(String code) {
        this.spotify = Boolean.TRUE;
        this.spotifyCode = code;
        return this;
    }

    /**
     * Changes only the flag, so any spotifyCode stored by an earlier spotifyOn on this object is
     * kept.
     */
    public MeEditRq spotifyOff() {
        this.spotify = Boolean.FALSE;
        return this;
    }

    public MeEditRq matchGender(User.Gender gender) {
        this.matchGender = gender;
        return this;
    }

    /**
     * The int argument is autoboxed, so once this runs the field is never null; this method checks
     * no range and no link to matchAgeTo.
     */
    public MeEditRq matchAgeFrom(int age) {
        this.matchAgeFrom = age;
        return this;
    }

    public MeEditRq matchAgeTo(int age) {
        this.matchAgeTo = age;
        return this;
    }

    public MeEditRq matchSearchable(boolean enabled) {
        this.matchSearchable = enabled;
        return this;
    }

    public MeEditRq pushBumps(boolean enabled) {
        this.pushBump = enabled;
        return this;
    }

    /**
     * Despite the method name, this fills the pushLike field.
     */
    public MeEditRq pushSmashes(boolean enabled) {
        this.pushLike = enabled;
        return this;
    }

    public MeEditRq pushMessage(boolean enabled) {
        this.pushMessage = enabled;
        return this;
    }

    public MeEditRq ageVisible(boolean enabled) {
        this.ageVisible = enabled;
        return this;
    }

    public MeEditRq distanceVisible(boolean enabled) {
        this.distanceVisible = enabled;
        return this;
    }
}
