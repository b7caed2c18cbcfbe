/*
 * Singleton event; App responds by shutting down and restarting every manager.
 */
package com.veldator.android.event;

public class SignOutCompletedEvent {
    final public static SignOutCompletedEvent instance = new SignOutCompletedEvent();

    private SignOutCompletedEvent() {
    }
}
