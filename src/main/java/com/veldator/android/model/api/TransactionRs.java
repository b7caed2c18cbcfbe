/*
 * Response returning a balance together with a Home object.
 */
package com.veldator.android.model.api;

import com.veldator.android.model.Home;
import com.veldator.android.model.Me;

public class TransactionRs {
    public Me.Balance balance;
    public Home home;
}
