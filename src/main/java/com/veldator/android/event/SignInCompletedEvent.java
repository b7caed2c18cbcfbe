/*
 * Singleton with a private constructor, so every poster reuses this one object.
 */
package com.veldator.android.event;

public class SignInCompletedEvent {
    final public static SignInCompletedEvent instance = new SignInCompletedEvent();

    private SignInCompletedEvent() {
    }
}
