/*
 * Carries no data; only its type tells listeners anything.
 */
package com.veldator.android.event.reactions;

public class ReactionsRefreshedEvent {
}
