/*
 * Response wrapping a single Me object, null until assigned.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Me;

public class MeRs {
    public Me me;
}
