/*
 * Empty marker; App shuts down and restarts every manager when it arrives.
 */
package com.veldator.android.event;

public class MeBannedEvent {
}
