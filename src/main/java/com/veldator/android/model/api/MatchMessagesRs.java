/*
 * Response pairing a match id with an array of match messages.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.MatchMessage;

public class MatchMessagesRs {
    public int matchId;
    public MatchMessage[] list;
}
