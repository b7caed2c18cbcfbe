/*
 * Provides one shared instance for posters, though the implicit constructor is still public.
 */
package com.veldator.android.event;

public class WsConnectedEvent {

    final public static WsConnectedEvent instance = new WsConnectedEvent();
}
