package torvito;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import torvito.backend.ProfileBackend;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.stub.BackendServer;

import static org.junit.Assert.fail;

/**
 * Base of the tests that drive the app: each test gets a new backend stand-in, reached through the proxy
 * setting, and starts without the process-wide state (Config, retained objects, cached profile) that an
 * earlier test in the same JVM left; on a device a new process starts without it too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected BackendServer backend;
    private final Map<Field, Object> config = new HashMap<>();

    @Before
    public void startBackend() throws Exception
    {
        backend = BackendServer.start(new File("stubs/backend-settings.json"));
        BackendServer.useAsProxy(backend);
        // Snapshot of Config's public fields; they must all be static, since get(null) fails for
        // an instance field.
        for (Field field : Config.class.getFields())
        {
            config.put(field, field.get(null));
        }
        clear(BackgroundWorker.class, "retained");
        clear(ProfileBackend.class, "cachedProfile");
    }

    @After
    public void stopBackend() throws Exception
    {
        backend.stop();
        for (Map.Entry<Field, Object> entry : config.entrySet())
        {
            // Final fields cannot be set through reflection, so only the others are put back.
            if (!Modifier.isFinal(entry.getKey().getModifiers()))
            {
                entry.getKey().set(null, entry.getValue());
            }
        }
    }

    /**
     * Lets the app's background tasks and the main thread run until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition)
    {
        // Each round runs 50 ms of main-loop time, then sleeps 20 ms of real time for background
        // threads; 250 rounds give 12.5 s of loop time at most.
        for (int i = 0; i < 250; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
            {
                return;
            }
            sleep();
        }
        fail("condition not met in time");
    }

    /**
     * Lets background tasks and the main thread run for a while, for checks that nothing happens.
     */
    protected static void settle()
    {
        // 15 rounds: 750 ms of main-loop time and 300 ms of real sleep.
        for (int i = 0; i < 15; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep();
        }
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void clear(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // A Map is cleared in place, so a final map field keeps its instance; any other value is
        // set to null.
        if (value instanceof Map)
        {
            ((Map<?, ?>) value).clear();
        }
        else
        {
            field.set(null, null);
        }
    }
}
