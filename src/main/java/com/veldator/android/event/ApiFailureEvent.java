/*
 * Bus payload with a public string field and an optional Info holding an integer id and a Ban.
 */
package com.veldator.android.event;

import com.veldator.android.model.Ban;

public class ApiFailureEvent {
    public String m;
    public Info info;

    public static class Info {
        public int id;
        public Ban ban;
    }
}
