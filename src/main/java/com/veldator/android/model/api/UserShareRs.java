/*
 * Response holding a single User.Detailed under the field name userAbout.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.User;

public class UserShareRs {
    public User.Detailed userAbout;
}
