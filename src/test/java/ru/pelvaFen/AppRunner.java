package ru.pelvaFen;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric with the backend stand-in: before Robolectric creates the manifest's Application,
 * the stand-in is started (once per sandbox) and the backend setting is pointed at it.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Called through the sandbox's bootstrapped class rather than StandIn directly, so it acts
        // on the statics the sandboxed app reads. It must run before super.beforeTest, which
        // creates the Application.
        sandbox.bootstrappedClass(StandIn.class).getMethod("point").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
