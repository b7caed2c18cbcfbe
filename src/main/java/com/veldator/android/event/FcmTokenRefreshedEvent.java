/*
 * Empty marker event; subscribers match it by class alone.
 */
package com.veldator.android.event;

public class FcmTokenRefreshedEvent {
}
