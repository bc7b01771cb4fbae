/*
 * Runs every test in a Robolectric sandbox while keeping one started StubServer that both the
 * tests and the app's code see. The server starts in a static block when the runner class loads.
 * createClassLoaderConfig then leaves the server's package, and Gson, to the parent loader, so
 * sandboxed code resolves the same classes and their static state. waitFor pumps the main looper
 * while background answers arrive. afterTest resets named static instances and AppCompat's
 * delegate list through the sandbox loader, so the next test starts without them.
 */
package sollenia.sollenia.sp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the backend replacement before the app's code runs, and shares it (one instance, outside
 * Robolectric's sandbox) with the tests.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Each class named here must declare a static field called "instance", or afterTest throws
     * IllegalStateException and the run fails.
     */
    private static final String[] SINGLETONS = {
        "sollenia.sollenia.sp.manager.UserManager",
        "sollenia.sollenia.sp.manager.VipStatusManager",
        "sollenia.sollenia.sp.manager.AdConfigManager",
        "sollenia.sollenia.sp.database.AppDatabase",
        "sollenia.sollenia.sp.cache.DataPreloader",
        "sollenia.sollenia.sp.download.VideoDownloadManager",
        "com.cast.dlna.DLNACastManager",
        "com.github.tvbox.osc.ad.AdConfig",
        "io.dcloud.openapi.poly.base.utils.PrivacyManager",
    };

    static {
        // This runs in the runner's own class loader, outside the sandbox. It is visible to the
        // app only because the stubserver package is excluded from instrumentation below.
        StubServer.start();
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without this exclusion the sandbox would load its own copy of the stubserver classes,
        // with separate static state, so the app would not see the server started here.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }

    /** Runs the main looper until the condition holds, as the app's network callbacks arrive. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time. A condition that already holds returns
        // at once, without running the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle runs only tasks already due on the main looper. The short sleep gives the HTTP
            // threads time to post their answers before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clears the app's singletons, which would otherwise outlive the test's Application. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        // The bootstrapped method's class comes from the sandbox loader, so the fields cleared are
        // the copies the app used, not the runner's.
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        for (String name : SINGLETONS) {
            try {
                // The class is looked up without running its static initializer. A missing class
                // or field ends the run with IllegalStateException.
                Field f = Class.forName(name, false, loader).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // AppCompat tracks every activity's delegate statically; a later night-mode change would
        // recreate the activities earlier tests left behind.
        try {
            Field delegates = Class.forName("androidx.appcompat.app.AppCompatDelegate", false, loader)
                    .getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
