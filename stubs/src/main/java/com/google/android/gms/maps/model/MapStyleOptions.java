// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (play-services-maps; see
// GoogleMap): a map style as JSON text.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library class, which is Parcelable, this stub does not implement Parcelable.
 */
public final class MapStyleOptions {
    final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /**
     * Throws Resources.NotFoundException when the raw resource cannot be read.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            Resources.NotFoundException nfe = new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
            nfe.initCause(e);
            throw nfe;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
