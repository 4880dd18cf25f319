/*
 * Builds an AndroidServiceExecutor against AndroidServiceExecutor.AndroidService, registered with
 * Robolectric so that bindService hands back the service's binder. It gives the executor two tasks
 * before the main looper delivers the connection and one after, then waits on a latch for all
 * three. The recorded names check that the queued tasks ran, and in the order given, before the
 * later one.
 */
package pl.welnelix.gdynia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Tasks given before the service is connected wait for it; those given after run at once. */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceExecutorTest {

    @Test
    public void tasksQueuedBeforeTheConnectionAndGivenAfterItAllRunOnTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, AndroidServiceExecutor.AndroidService.class);
        // The service as the manifest declares it; Robolectric hands its binder to bindService.
        app.getPackageManager().getServiceInfo(component, 0);
        // setupService creates the service and runs its onCreate; the binder from onBind(null) is
        // what bindService hands the executor.
        AndroidServiceExecutor.AndroidService service = Robolectric.setupService(AndroidServiceExecutor.AndroidService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));

        // Tasks may run on another thread, so the list is thread-safe and the latch, counting the
        // three tasks, is what the test waits on.
        List<String> ran = new CopyOnWriteArrayList<String>();
        CountDownLatch done = new CountDownLatch(3);
        AndroidServiceExecutor executor = new AndroidServiceExecutor(app);
        executor.execute(task("first", ran, done));
        executor.execute(task("second", ran, done));
        // The connection is delivered only when the main looper runs, so the queued tasks cannot
        // have run yet.
        assertTrue(ran.isEmpty());

        ShadowLooper.idleMainLooper(); // the connection arrives
        executor.execute(task("third", ran, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("first", "second", "third"), ran);
    }

    private static Runnable task(final String name, final List<String> ran, final CountDownLatch done) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
                done.countDown();
            }
        };
    }
}
