/*
 * One blocking Renderer occupies the scheduler's only slot so that every later render has to
 * queue. The test then opens _gate and checks the order in which _rendered filled, or which
 * futures were cancelled. _started tells the test that the blocker is really inside render(), and
 * _gate is the only thing that lets it return.
 */
package pl.welnelix.gdynia.android.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import pl.welnelix.gdynia.android.content.AbstractRenderer;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle.LifecycleState;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;

/**
 * The scheduler as the renderers use it: one slot, AbstractRenderer.renderAsync schedules,
 * setLoadPriority re-schedules, RendererFactory.releaseResources cancels all and then queues the
 * library release with a null priority.
 */
public class PrioritizedTaskSchedulerTest
{
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    /**
     * JUnit builds a new test instance per test method, so each test gets its own pool, scheduler,
     * list and single-use latches.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _scheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    private final List<String> _rendered = Collections.synchronizedList(new java.util.ArrayList<String>());
    private final CountDownLatch _started = new CountDownLatch(1);
    private final CountDownLatch _gate = new CountDownLatch(1);

    @After
    public void tearDown()
    {
        _executor.shutdownNow();
    }

    /** Records its render; the one made with blocking=true holds the only slot until the gate opens. */
    private class Renderer extends AbstractRenderer
    {
        private final String _name;
        private final boolean _blocking;

        Renderer(String name, boolean blocking)
        {
            // Every renderer shares the test's scheduler, so they all compete for its one slot.
            super(_scheduler);
            _name = name;
            _blocking = blocking;
        }

        @Override
        public RefCountedBitmap render()
        {
            _rendered.add(_name);
            if (_blocking)
            {
                _started.countDown();
                // Keeps running after a cancel, as a render in progress does.
                Uninterruptibles.awaitUninterruptibly(_gate);
            }
            // No bitmap is needed: the tests look only at the order of renders and at
            // cancellation, never at a result.
            return null;
        }
    }

    private static LoadPriority priority(LifecycleState state)
    {
        return new LoadPriority(LoadPriority.ContentType.TILE_FOREGROUND, state, 0);
    }

    private ListenableFuture<RefCountedBitmap> start(Renderer renderer, LifecycleState state)
    {
        // The priority is set before renderAsync so the task enters the queue already carrying it.
        renderer.setLoadPriority(priority(state));
        return renderer.renderAsync(null);
    }

    @Test
    public void queuedRendersRunMostUrgentFirstAndReschedulingMovesATaskUp() throws Exception
    {
        start(new Renderer("blocker", true), LifecycleState.IN_VIEW);
        // Waiting makes sure the blocker holds the slot before the others are queued. Otherwise
        // one of them could take the slot first and the order would not be fixed.
        assertTrue(_started.await(5, TimeUnit.SECONDS));

        ListenableFuture<RefCountedBitmap> far = start(new Renderer("far", false), LifecycleState.FAR);
        start(new Renderer("near", false), LifecycleState.NEAR);
        Renderer scrolledIntoView = new Renderer("scrolledIntoView", false);
        start(scrolledIntoView, LifecycleState.FAR);
        // Raised only after it was queued at FAR, so its place must come from the re-scheduling.
        scrolledIntoView.setLoadPriority(priority(LifecycleState.IN_VIEW));

        _gate.countDown();
        // Expected order: blocker, then scrolledIntoView (now IN_VIEW), then NEAR, then FAR. far
        // runs last, so once its future completes every render has been recorded.
        far.get(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("blocker", "scrolledIntoView", "near", "far"), _rendered);
    }

    @Test
    public void cancelAllCancelsEveryRenderAndTheNextTaskWaitsForTheRunningOneToReturn() throws Exception
    {
        ListenableFuture<RefCountedBitmap> running = start(new Renderer("running", true), LifecycleState.IN_VIEW);
        assertTrue(_started.await(5, TimeUnit.SECONDS));
        ListenableFuture<RefCountedBitmap> queued = start(new Renderer("queued", false), LifecycleState.NEAR);

        // The running render's future reports cancelled at once, but its thread keeps the slot
        // until the gate opens.
        _scheduler.cancelAll();
        final CountDownLatch releaseRan = new CountDownLatch(1);
        ListenableFutureTask<Boolean> release = ListenableFutureTask.create(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                releaseRan.countDown();
                return true;
            }
        });
        _scheduler.schedule(release, null);

        assertTrue(running.isCancelled());
        assertTrue(queued.isCancelled());
        // 300 ms without the release running shows the slot is not freed by cancellation alone.
        assertFalse(releaseRan.await(300, TimeUnit.MILLISECONDS));

        _gate.countDown();
        assertTrue(release.get(5, TimeUnit.SECONDS));
        // "queued" never reached render(), since it was cancelled before the slot came free.
        assertEquals(Arrays.asList("running"), _rendered);
    }
}
