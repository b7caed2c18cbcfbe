/*
 * Holds access and refresh strings plus an expiresIn long value.
 */
package com.veldator.android.model;

public class Token {

    public String access;
    public String refresh;
    public long expiresIn;
}
