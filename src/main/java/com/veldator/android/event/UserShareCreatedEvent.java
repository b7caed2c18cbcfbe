/*
 * Event that holds one public, mutable link string.
 */
package com.veldator.android.event;

public class UserShareCreatedEvent {

    public String link;
}
