/*
 * Facebook sign-in request carrying the access token, a UserDevice and a gender; all three are
 * final and set only by the constructor.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.User;
import com.veldator.android.model.UserDevice;

public class SignInViaFacebookRq {
    public final String accessToken;
    public final UserDevice userDevice;
    public final User.Gender gender;

    public SignInViaFacebookRq(String accessToken, UserDevice userDevice, User.Gender gender) {
        this.accessToken = accessToken;
        this.userDevice = userDevice;
        this.gender = gender;
    }
}
