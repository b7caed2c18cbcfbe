/*
 * Request carrying only the text content of one message, fixed at construction.
 */
package com.veldator.android.model.api;

public class MatchMessageSendRq {
    public final String content;

    public MatchMessageSendRq(String content) {
        this.content = content;
    }
}
