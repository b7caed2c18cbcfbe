/*
 * Loads remote and local images into ImageViews or Picasso Targets through one Picasso instance.
 * Its OkHttp client keeps App.api.httpClientMain's configuration and adds a 500 MiB disk cache
 * under the app cache folder. The public load overloads turn users, reactions, artist and channel
 * icons, media items and match messages into URLs via Api helpers and choose a transformation.
 * Every overload ends in one private method that builds and runs the request. A per-user preferred
 * avatar index is kept in memory and used when no explicit preference is given. startup must run
 * before any load; after shutdown, load fails on the null Picasso.
 */
package com.veldator.android.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.veldator.android.App;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;
import com.veldator.android.util.PicassoBlurTransformation;
import com.veldator.android.util.PicassoCircleTransformation;
import com.veldator.android.util.PicassoMultiTransformation;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class Media extends App.Manager {
    public enum Type {
        tiny,
        small,
    }

    private File mediaCache;
    private Cache cache;

    private PicassoBlurTransformation blur;
    private PicassoCircleTransformation circle;

    private final SparseIntArray preferred = new SparseIntArray();

    private Picasso picasso;

    @Override
    protected void startup(Context holder) {
        blur = new PicassoBlurTransformation(holder);
        circle = new PicassoCircleTransformation();

        mediaCache = new File(holder.getCacheDir(), "cache");

        if (!mediaCache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mediaCache.mkdirs();
        }

        // 1024 * 1024 * 500 = 524,288,000 bytes. newBuilder copies the main client's configuration
        // and only adds this cache.
        cache = new Cache(mediaCache, 1024L * 1024L * 500L);
        OkHttpClient client = App.api.httpClientMain.newBuilder()
            .cache(cache)
            .build();

        Picasso.Builder builder = new Picasso.Builder(holder);
        builder.downloader(new OkHttp3Downloader(client));
        picasso = builder.build();
    }

    @Override
    protected void shutdown(Context holder) {
        picasso.shutdown();
        picasso = null;

        try {
            // Closes the journal and empties the folder, so the folder itself can go
            cache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cache = null;
        mediaCache.delete();
        mediaCache = null;

        circle = null;
        blur = null;
    }

    /**
     * Keyed by user id. Loads without an explicit preference read this index, falling back to 0
     * until one is set.
     */
    public void preferred(User item, int index) {
        preferred.put(item.getId(), index);
    }

    public int preferred(User item) {
        return preferred.get(item.getId(), 0);
    }

    /**
     * Returns the shared instance created in startup; it is null before startup and after
     * shutdown.
     */
    public Transformation circle() {
        return circle;
    }

    /**
     * Blur is always applied: on its own when no transformation is given, otherwise combined with
     * the caller's one in a PicassoMultiTransformation.
     */
    public void load(Reaction item, ImageView imageView, Transformation transformation) {
        if (transformation == null) {
            transformation = blur;
        } else {
            transformation = new PicassoMultiTransformation(blur, transformation);
        }

        load(Api.reactionImageUrl(item.getId()), imageView, transformation);
    }

    public void load(User.Spotify.Artist artist, ImageView imgIcon) {
        load(artist.iconUrl, imgIcon, null);
    }

    public void load(User.YouTube.Channel channel, ImageView imgIcon) {
        load(channel.iconUrl, imgIcon, circle);
    }

    public int load(User owner, Type type, ImageView imageView,
                    Transformation transformation) {

        return load(owner, type, imageView, transformation, null);
    }

    public int load(User owner, Type type, ImageView imageView,
                    Transformation transformation, Callback callback) {
        // owner.getId() runs here before the null check in the main overload, so a null owner
        // fails with NullPointerException instead of the RuntimeException there.
        return load(owner, preferred.get(owner.getId(), 0),
            type, imageView, null, transformation, callback);
    }

    public int load(User owner, Type type, Target target, Transformation transformation) {
        return load(owner, preferred.get(owner.getId(), 0),
            type, null, target, transformation, null);
    }

    public int load(User owner, int preference, Type type,
                    ImageView imageView, Transformation transformation) {
        return load(owner, preference, type, imageView, null, transformation, null);
    }

    /**
     * Returns the avatar id it loaded, or -1 without loading when hasAvatars is false. preference
     * indexes owner.avatars directly, so a value outside the array throws
     * ArrayIndexOutOfBoundsException. For example, avatars {11, 42} with preference 1 loads id 42
     * and returns 42.
     */
    public int load(User owner, int preference, Type type, ImageView imageView,
                    Target target, Transformation transformation, Callback callback) {
        if (owner == null || owner.avatars == null) {
            throw new RuntimeException();
        }

        if (!owner.hasAvatars()) {
            return -1;
        }

        int result = owner.avatars[preference];

        load(owner.nickname, result, type, imageView, target, transformation, callback);

        return result;
    }

    public void load(String nickname, int id, Type type, ImageView imageView,
                     Target target, Transformation transformation, Callback callback) {
        load(Api.userAvatarUrl(nickname, id, type), imageView, target, transformation, callback);
    }

    public void load(User user, User.Detailed.Media media, ImageView imageView) {
        load(Api.userInstaUrl(user.nickname, media.getId()), imageView, null);
    }

    public void load(User user, User.Detailed.Media media, ImageView imageView, Callback callback) {
        load(Api.userInstaUrl(user.nickname, media.getId()), imageView, null, null, callback);
    }

    public void load(MatchMessage message, ImageView imageView, Target target,
                     Type type, Callback callback) {
        if (message.getStatus() == MatchMessage.STATUS_FINE) {
            load(Api.matchMessageMediaUrl(message, type), imageView, target, null, callback);
        } else {
            String url = "file://" + message.getLocalFile().getAbsolutePath();
            load(url, imageView, target, null, callback);
        }
    }

    private void load(String url, ImageView imageView, Transformation transformation) {
        load(url, imageView, null, transformation, null);
    }

    /**
     * imageView takes precedence over target when both are given, and with neither the call throws
     * RuntimeException. The transparent placeholder replaces any earlier image while loading, and
     * callback may be null.
     */
    private void load(String url, ImageView imageView, Target target,
                      Transformation transformation, Callback callback) {
        RequestCreator creator = picasso.load(url);

        if (transformation != null) {
            creator.transform(transformation);
        }

        if (imageView != null) {
            creator.placeholder(new ColorDrawable(Color.TRANSPARENT));
            creator.into(imageView, callback);
        } else if (target != null) {
            creator.into(target);
        } else {
            throw new RuntimeException();
        }
    }
}
