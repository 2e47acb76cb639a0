package jp.co.valvario.rbcapp;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

import stub.StubServer;

/**
 * Runs the app as its host would: the stand-in server (stubs/) is started once, in process, on a
 * free port, and SpAppURL.APP_URL points at it; before each test the manifest's
 * FirebaseInitProvider is set up, which Robolectric doesn't do by itself.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start(0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("rbcapp.app_url", SERVER.appUrl());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The server the app talks to, the same instance inside and outside the sandbox. */
    public static StubServer server() {
        return SERVER;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Robolectric.setupContentProvider(FirebaseInitProvider.class,
                    "jp.co.valvario.rbcapp.firebaseinitprovider");
        }

        @Override
        public void afterTest(Method method) {
            FirebaseApp.clearInstancesForTest();
            super.afterTest(method);
        }
    }
}
