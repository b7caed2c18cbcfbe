/*
 * Response carrying a single Token, null until assigned.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Token;

public class TokenRefreshRs {
    public Token token;
}
