// Stand-in for android.support.text.emoji.EmojiCompat (com.android.support:support-emoji 28.0.0),
// which is not served here. The real library loads an emoji font and marks emoji in text with
// spans drawn from that font; there is no emoji font here, so process() leaves the text as it is
// and the platform draws the emoji it knows.
//
// As in the library: init() takes effect once per process (later calls return the existing
// instance and their Config's callbacks are not used), loading finishes asynchronously and the
// Config's InitCallbacks run on the main looper, get() before init() and process() before the
// load has finished throw IllegalStateException.
package android.support.text.emoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {
    private static final Object lock = new Object();
    private static volatile EmojiCompat instance;

    private final Config config;
    private volatile boolean loaded;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new EmojiCompat(config);
                    instance.load();
                }
            }
        }
        return instance;
    }

    public static EmojiCompat get() {
        EmojiCompat result = instance;
        if (result == null) {
            throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        }
        return result;
    }

    public CharSequence process(CharSequence charSequence) {
        if (!loaded) {
            throw new IllegalStateException("Not initialized yet");
        }
        return charSequence;
    }

    private void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                List<InitCallback> callbacks;
                synchronized (config.initCallbacks) {
                    callbacks = new ArrayList<>(config.initCallbacks);
                }
                for (InitCallback callback : callbacks) {
                    callback.onInitialized();
                }
            }
        });
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }
    }

    public abstract static class Config {
        final List<InitCallback> initCallbacks = new ArrayList<>();

        protected Config() {
        }

        public Config registerInitCallback(InitCallback initCallback) {
            if (initCallback == null) {
                throw new NullPointerException("initCallback cannot be null");
            }
            synchronized (initCallbacks) {
                initCallbacks.add(initCallback);
            }
            return this;
        }
    }
}
