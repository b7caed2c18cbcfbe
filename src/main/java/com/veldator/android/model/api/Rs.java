/*
 * Generic envelope whose single result field holds a payload of type R.
 */
package com.veldator.android.model.api;

public class Rs<R> {
    public R result;
}
