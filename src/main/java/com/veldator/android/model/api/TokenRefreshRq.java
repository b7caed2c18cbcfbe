/*
 * Token refresh request that sends the access token and the refresh token together with the
 * device; all three are final and set only by the constructor.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.UserDevice;

public class TokenRefreshRq {
    public final String accessToken;
    public final String refreshToken;
    public final UserDevice userDevice;

    public TokenRefreshRq(String accessToken, String refreshToken, UserDevice userDevice){
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userDevice = userDevice;
    }
}
