/*
 * Holds both listOpen and listNew match arrays with one shared users array and UnReads value; the
 * null-initialized final fields need reflective assignment.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Match;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;

public class MatchesRs {

    public final Match[] listOpen = null;
    public final Match[] listNew = null;
    public final User[] users = null;
    public final UnReads unreads = null;
}
