package com.veldator.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Looper;

import com.veldator.android.manager.Api;
import com.veldator.android.model.Home;
import com.veldator.android.model.User;
import com.veldator.stub.StubServer;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Runs the app as Android does (the manifest's App, then the activities it starts) against the
 * backend stand-in, which surefire points the app at with -Dveldator.env=LOCAL and -Dveldator.port.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(Integer.parseInt(System.getProperty("veldator.port")));
        }
    }

    /**
     * Android creates the manifest's content providers (Facebook's SDK initialiser among them) as
     * the process starts; Robolectric leaves that to the test.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void installProviders() throws Exception {
        // A new process would also start the lifecycle library's dispatcher anew.
        Field dispatcher = Class.forName("android.arch.lifecycle.LifecycleDispatcher")
                .getDeclaredField("sInitialized");
        dispatcher.setAccessible(true);
        ((AtomicBoolean) dispatcher.get(null)).set(false);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
    }

    /**
     * Robolectric makes a new App for each test but keeps the classes' static state, so the
     * managers are stopped as the process would end and the next App starts them anew.
     */
    @After
    public void stopApp() throws Exception {
        idle();
        // The screens stop as the process ends, so they leave App.event, which outlives the App.
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // The test stopped or finished it itself.
            }
        }
        launched.clear();
        idle();
        drainCalls(true);
        // What the app handed to its background thread (the FCM token it fetches at sign-in, say)
        // ends before the managers it uses stop, as a user's sign-out would come well after it.
        final CountDownLatch background = new CountDownLatch(1);
        App.handlerThread().post(background::countDown);
        assertTrue(background.await(5, TimeUnit.SECONDS));
        Method shutdown = App.class.getDeclaredMethod("managersShutdown");
        shutdown.setAccessible(true);
        shutdown.invoke(App.instance);
        Field receiver = App.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        App.event.unregister(receiver.get(App.instance));
        // The main looper stays still now: a map's renderer would still call the stopped Api.
        drainCalls(false);
    }

    /**
     * Lets the calls still in flight end here (up to 5 seconds), so that their answers (or the 401
     * of a call sent after the session was dropped) are not delivered into the next test's App;
     * with deliver, the main looper runs meanwhile and takes their answers.
     */
    private static void drainCalls(boolean deliver) throws Exception {
        Field client = Api.class.getDeclaredField("httpClientMain");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(App.api)).dispatcher();
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until && busy(dispatcher)) {
            if (deliver) idle();
            Thread.sleep(20);
        }
        if (deliver) idle();
    }

    private static boolean busy(Dispatcher dispatcher) {
        if (dispatcher.queuedCallsCount() > 0) return true;
        for (Call call : dispatcher.runningCalls()) {
            // A socket's call runs as long as the socket is open.
            if (!call.request().url().encodedPath().endsWith("/fly") || !"GET".equals(call.request().method())) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, giving the network up to 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        launched.add(controller);
        idle();
        return controller.get();
    }

    /** Signs in through the app's own Content manager with a Facebook token the stand-in knows. */
    public static void signIn(String facebookToken) throws Exception {
        signIn(facebookToken, null);
    }

    /**
     * Also waits for the home that the socket's greeting asks for: taken later, its answer would
     * undo the socket's frames that came after it.
     */
    public static void signIn(String facebookToken, User.Gender gender) throws Exception {
        Greeting greeting = new Greeting();
        App.event.register(greeting);
        try {
            App.content.signInViaFacebook(facebookToken, gender);
            waitFor(() -> App.content.isSignedIn() && greeting.home);
        } finally {
            App.event.unregister(greeting);
        }
    }

    public static final class Greeting {
        volatile boolean home;

        @Subscribe
        public void onHome(Home home) {
            this.home = true;
        }
    }
}
