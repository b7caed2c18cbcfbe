/*
 * Empty marker event with no fields; subscribers match it by class.
 */
package com.veldator.android.event;

public class FlyAttachedScEvent {
}
