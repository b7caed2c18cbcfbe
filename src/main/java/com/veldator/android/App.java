/*
 * Application subclass that holds process-wide singletons in static fields: an event bus, a
 * main-thread handler, a fixed set of managers and an analytics layer. onCreate hooks process
 * foreground and background changes, starts crash reporting, stores the instance, loads package
 * info and then starts every manager in array order. Sign-out and ban events on the bus shut the
 * managers down in reverse order and start them again. Static helpers read the stored instance and
 * package info, so they work only after onCreate has run, and emoji support loads only once start
 * is called.
 */
package com.veldator.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.bundled.BundledEmojiCompatConfig;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.veldator.android.event.EmojiReadyEvent;
import com.veldator.android.event.MeBannedEvent;
import com.veldator.android.event.SignOutCompletedEvent;
import com.veldator.android.manager.AnalyticsConnector;
import com.veldator.android.manager.Api;
import com.veldator.android.manager.At;
import com.veldator.android.manager.Content;
import com.veldator.android.manager.Media;
import com.veldator.android.manager.Push;
import com.veldator.android.manager.Storage;
import com.veldator.android.model.User;
import com.veldator.android.util.ALLayer;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("StaticFieldLeak")
public class App extends Application {

    public static final EventBus event = new EventBus();
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    public static final Handler main = new Handler();

    public static final Api api = new Api();
    public static final Content content = new Content();
    public static final Storage storage = new Storage();
    public static final Media media = new Media();
    public static final At at = new At();
    public static final Push push = new Push();
    public static final AnalyticsConnector analyticsConnector = new AnalyticsConnector();
    /**
     * Static fields initialize in declaration order, so analyticsConnector above is already built
     * here; moving this line above it would throw a NullPointerException.
     */
    public static final ALLayer analytics = analyticsConnector.newLayer();

    /**
     * Order matters: startup walks this array front to back (storage first) and shutdown back to
     * front (analyticsConnector first, storage last), so each manager starts after and stops
     * before those listed ahead of it.
     */
    private static final Manager[] managers = new Manager[] {
            storage, api, content, media, at, push, analyticsConnector,
    };

    /**
     * Set in onCreate; the static helpers below dereference it and throw NullPointerException if
     * called earlier.
     */
    static App instance;
    /**
     * Bus subscriber held in a field so onCreate registers this one object; both handlers run a
     * full restart of every manager.
     */
    private final Object receiver = new Object() {

        @Subscribe
        public void onSignedOut(SignOutCompletedEvent event) {
            // Shutdown comes before startup so each manager restarts from a stopped state: seven
            // shutdown calls in reverse order, then seven startup calls.
            managersShutdown();
            managersStartup();
        }

        @Subscribe
        public void onMeBanned(MeBannedEvent event) {
            managersShutdown();
            managersStartup();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ProcessLifecycleOwner reports ON_START when the first activity becomes visible and
        // ON_STOP after the last one stops, which gives a process-wide foreground flag rather than
        // a per-activity one.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner owner, Lifecycle.Event eventType) {
                if (eventType == Lifecycle.Event.ON_START) {
                    onBackgroundModeChanged(false);
                } else if (eventType == Lifecycle.Event.ON_STOP) {
                    onBackgroundModeChanged(true);
                }
            }
        });

        // Crash reporting starts before the managers do, so failures during their startup are
        // captured.
        Fabric.with(this, new Crashlytics());

        // Stored before the managers start, so static helpers that use instance already work
        // during startup.
        instance = this;
        event.register(receiver);
        // versionCode, versionName and apkUrl read packageInfo without a null check, so it must be
        // loaded before anything calls them.
        loadVersionCode();
        managersStartup();
        Log.i("App", "onCreate " + android.os.Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded in array order; managers that don't override configUpdated ignore it.
        for (Manager x : managers) {
            x.configUpdated(this);
        }
    }

    /**
     * False until the bundled emoji font finishes loading; each initEmojiCompat call resets it.
     */
    private static boolean emojiReady = false;
    private void initEmojiCompat() {
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);

        emojiReady = false;
        // Registered before init so the callback is in place when loading completes; it sets the
        // flag and then notifies bus subscribers.
        config.registerInitCallback(new EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
                emojiReady = true;
                event.post(new EmojiReadyEvent());
            }
        });

        EmojiCompat.init(config);
    }

    public static boolean isEmojiReady() {
        return emojiReady;
    }

    /**
     * Loads the emoji font and needs onCreate to have set instance; isEmojiReady stays false until
     * the init callback fires.
     */
    public static void start() {
        instance.initEmojiCompat();
    }

    private void managersStartup() {
        for (Manager x : managers) {
            x.startup(this);
        }
    }

    private void managersShutdown() {
        // With seven managers the index runs from 6 down to 0.
        for (int x = managers.length - 1; x >= 0; x--) {
            managers[x].shutdown(this);
        }
    }

    private void onBackgroundModeChanged(boolean isBackgroundMode) {
        // The flag is false until the first lifecycle event arrives, so the app counts as
        // foreground during early startup.
        inBackground = isBackgroundMode;
        if (isBackgroundMode) {
            content.onBackground();
        } else {
            content.onForeground();
        }
    }

    private static boolean inBackground;

    public static boolean inBackground() {
        return inBackground;
    }

    /**
     * volatile makes the double-checked lock below publish the fully built Handler to other
     * threads.
     */
    private static volatile Handler handlerThread;

    /**
     * On the first call this lazily starts one named HandlerThread and returns a Handler on its
     * looper; later calls reuse it. Locking on App.class ensures concurrent first calls create
     * only one thread.
     */
    public static Handler handlerThread() {
        if (handlerThread == null) {
            synchronized (App.class) {
                if (handlerThread == null) {
                    HandlerThread thread = new HandlerThread("HandlerThread");
                    thread.start();
                    handlerThread = new Handler(thread.getLooper());
                }
            }
        }
        return handlerThread;
    }

    private static PackageInfo packageInfo;

    private void loadVersionCode() {
        try {
            // Flags of 0 request only basic fields such as versionCode, versionName and
            // packageName. A failed lookup of the app's own package is rethrown unchecked, which
            // aborts onCreate rather than leaving packageInfo null.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static int versionCode() {
        return packageInfo.versionCode;
    }

    public static String versionName() {
        return packageInfo.versionName;
    }


    /**
     * Builds the store listing URL from the app's own package name; share and rate both use it.
     */
    private static String apkUrl() {
        return "https://play.google.com/store/apps/details?id=" + packageInfo.packageName;
    }

    public static void share() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, apkUrl());
        sharingIntent.setType("text/plain");

        // We're calling startActivity() from outside of an Activity context,
        // making the FLAG_ACTIVITY_NEW_TASK flag mandatory.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        instance.startActivity(sharingIntent);
    }

    public static void rate() {
        openUrl(apkUrl());
    }

    public static void openUrl(String url) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_VIEW);
        sharingIntent.setData(Uri.parse(url));

        // We're calling startActivity() from outside of an Activity context,
        // making the FLAG_ACTIVITY_NEW_TASK flag mandatory.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        instance.startActivity(sharingIntent);
    }

    public static void openSnapchat(String login) {
        openUrl("https://www.snapchat.com/add/" + login);
    }

    public static void openInsta(String login) {
        // startActivity throws ActivityNotFoundException when no installed app handles the custom
        // scheme, and the catch then falls back to the web page URL.
        try {
            openUrl("instagram://user?username=" + login);
        } catch (Exception ignore) {
            openUrl("https://www.instagram.com/" + login);
        }
    }


    public static void open(User.Spotify.Artist artist) {
        // Same fallback: app-scheme URI first, web URL if nothing handles it.
        try {
            openUrl("spotify:artist:" + artist.id);
        } catch (Exception ignore) {
            openUrl("https://open.spotify.com/artist/" + artist.id);
        }
    }

    public static void open(User.YouTube.Channel channel) {
        try {
            openUrl("youtube://www.youtube.com/channel/" + channel.id);
        } catch (Exception ignore) {
            openUrl("https://www.youtube.com/channel/" + channel.id);
        }
    }

    public static void openSettings(Fragment fr) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // getContext is null for a detached fragment, so call this only while the fragment is
        // attached. The launch goes through the fragment, so no NEW_TASK flag is needed.
        intent.setData(Uri.fromParts("package", fr.getContext().getPackageName(), null));
        fr.startActivity(intent);
    }

    /**
     * Contract for entries in the managers array. startup and shutdown can run several times per
     * process (at onCreate and again after each sign-out or ban), so implementations must tolerate
     * a restart.
     */
    public static abstract class Manager {

        protected abstract void startup(Context ctx);

        protected abstract void shutdown(Context ctx);

        protected void configUpdated(Context ctx) {
        }
    }
}
