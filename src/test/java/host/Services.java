package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for started services: each intent the app started reaches its service,
 * created once and kept until it is stopped.
 */
public class Services {
    /**
     * One controller per service class name, so later intents reach the same instance and onCreate
     * runs only once.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Delivers every intent started so far, in order. */
    @SuppressWarnings("unchecked")
    public void deliver() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService takes each intent off the queue, so intents a service starts while
        // handling one are delivered in this same call.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // The intent must name its component class, and that class must be a Service.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Destroys the services still running, as the process ends. */
    public void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Creates the service ahead of its first intent, as a bound service is. */
    public <T extends Service> T create(Class<T> type) {
        running.put(type.getName(), Robolectric.buildService(type).create());
        return get(type);
    }

    public <T extends Service> T get(Class<T> type) {
        // Throws NullPointerException for a class that was neither created nor delivered to.
        return type.cast(running.get(type.getName()).get());
    }

    /** Runs the main looper until the future is done, as the app's other threads finish. */
    public static <T> T await(Future<T> future) throws Exception {
        // 40 s limit; a future still pending then makes get throw TimeoutException after 1 ms.
        long end = System.currentTimeMillis() + 40000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.MILLISECONDS);
    }
}
