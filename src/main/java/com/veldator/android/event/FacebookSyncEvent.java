/*
 * Event that carries a Me object in a public, mutable field.
 */
package com.veldator.android.event;

import com.veldator.android.model.Me;

public class FacebookSyncEvent {
    public Me me;
}
