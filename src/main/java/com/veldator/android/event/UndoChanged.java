/*
 * Event that carries a single immutable boolean for subscribers.
 */
package com.veldator.android.event;

public class UndoChanged {

    final public boolean value;

    public UndoChanged(boolean value) {
        this.value = value;
    }
}
