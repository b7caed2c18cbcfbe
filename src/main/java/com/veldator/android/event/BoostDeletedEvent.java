/*
 * Event that carries only the integer id of a deleted boost.
 */
package com.veldator.android.event;

public class BoostDeletedEvent {

    final public int boostId;

    public BoostDeletedEvent(int boostId) {
        this.boostId = boostId;
    }
}
