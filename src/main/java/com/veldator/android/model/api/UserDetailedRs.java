/*
 * Holds one User.Detailed in a final field initialized to null, so only reflection can assign it.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.User;

public class UserDetailedRs {
    public final User.Detailed user = null;
}
