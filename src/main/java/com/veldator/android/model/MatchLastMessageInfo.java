/*
 * Plain holder pairing a text MatchMessage with a media MatchMessage.
 */
package com.veldator.android.model;

public class MatchLastMessageInfo {

    public MatchMessage text;
    public MatchMessage media;

}
