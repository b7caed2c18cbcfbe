/*
 * Response giving the new message's id and its creation time as a long.
 */
package com.veldator.android.model.api;

public class MatchMessageSendRs {
    public int newMessageId;
    public long newMessageCreatedAt;
}
