/*
 * Response pairing one user and one match with that match's message array.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.User;

public class MatchInfoRs {
    public User user;
    public Match match;
    public MatchMessage[] list;
}
