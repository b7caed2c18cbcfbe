/*
 * Carries no data; only its type tells listeners anything.
 */
package com.veldator.android.event.bumps;

public class BumpsRefreshedEvent {
}
