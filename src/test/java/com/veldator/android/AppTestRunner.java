package com.veldator.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * EventBus calls subscribers by reflection, which the JVM refuses for the methods of non-public
 * classes (Android allows it). Robolectric makes the classes it instruments public, so the app's
 * non-public subscriber classes are instrumented.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static final String[] SUBSCRIBERS = {
            "com.veldator.android.App$1",
            "com.veldator.android.manager.Content$1",
            "com.veldator.android.manager.Push$1",
            "com.veldator.android.ui.signin.SignInBaseActivity",
            "com.veldator.android.ui.paid.BaseBillingActivity",
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String name : SUBSCRIBERS) {
            builder.addInstrumentedClass(name);
        }
        return builder.build();
    }
}
