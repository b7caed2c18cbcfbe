/*
 * Sign-in response bundling a token, a Home object and the user device.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Home;
import com.veldator.android.model.Token;
import com.veldator.android.model.UserDevice;

public class SignInRs {
    public Token token;
    public Home home;
    public UserDevice userDevice;
}
