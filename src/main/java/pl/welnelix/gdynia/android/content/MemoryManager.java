/*
 * Tracks an estimated memory budget for loaded content during an update pass, and reacts to
 * out-of-memory reports by shrinking the load windows. A caller brackets each pass with
 * startMemoryPass and endMemoryPass. Inside the pass it calls addContent or removeContent for each
 * item. Out-of-memory reports and window invalidation post a runnable to the UI thread, which
 * dispatches the invalidate-reserved-memory signal so listeners can run a new pass.
 */
package pl.welnelix.gdynia.android.content;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.controller.WindowLocation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.concurrent.ThreadUtils;

@Singleton
public class MemoryManager
{
    @Inject DeviceUtils _deviceUtils;
    @Inject ThreadUtils _threadUtils;

    private boolean _memoryUpdateActive  = false;
    private boolean _loadWindowsDecreased  = false;
    private int     _reservedMemory      = 0;
    private boolean _inViewContentCanFit = true;

    /**
     * Holds content already reported as out of memory, so that repeat reports are ignored until
     * onLifecycleWindowsInvalidated clears the set.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final int                            _maxDeviceMemory;
    private final int                            _maxReservedMemory;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Must run before the lines below, which read _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // getMaxMemory() is scaled by 1024 * 1024, so it is taken as megabytes. The product fits
        // an int only while that value is below 2048.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        // For example, 64 gives 67,108,864 bytes, and 40% of that truncates to a budget of
        // 26,843,545.
        _maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass()
    {
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        // Each pass starts from an empty budget and lets IN_VIEW content fit again.
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState)
    {
        boolean canAdd = false;

        // The estimate is added even when the item is then rejected, so the running total includes
        // rejected items. Example: with a budget of 100 and 90 reserved, an IN_VIEW item of 20
        // brings the total to 110. That returns false and blocks any later non-IN_VIEW additions
        // in this pass, which then throw.
        if (_inViewContentCanFit || lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            int memory = content.getMemoryEstimate(lifecycleState);
            _reservedMemory += memory;

            DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), memory);

            if (_reservedMemory > _maxReservedMemory)
            {
                if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
                {
                    // A non-IN_VIEW item that overflows the budget is just refused. It does not
                    // block later items.
                    _inViewContentCanFit = false;
                }
            }
            else
            {
                canAdd = true;
            }
        }
        else
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        return canAdd;
    }

    public void removeContent(IContent content, WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState)
    {
        // The caller must pass the same lifecycle state it used in addContent so that the same
        // estimate is subtracted and the total stays balanced.
        int memory = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= memory;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), memory);
    }

    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState lifecycleState)
    {
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
        }
        else
        {
            _outOfMemoryContent.add(content);

            // Only the first new report since the last invalidation shrinks every window except
            // IN_VIEW to OUTSIDE and asks for an immediate new pass. After that, a new IN_VIEW
            // report schedules a retry in 3000 ms, and any other report is only logged.
            if (!_loadWindowsDecreased)
            {
                _loadWindowsDecreased = true;

                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

                for (WindowLocation windowLocation : WindowLocation.values())
                {
                    if (windowLocation != WindowLocation.IN_VIEW)
                    {
                        windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
            }
            else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), 3000);
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
            }
        }
    }

    public synchronized void onLifecycleWindowsInvalidated()
    {
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            // Returns every window to its own reset state, undoing the shrink above, and then
            // clears the flag and the report set so that a later out-of-memory error can shrink
            // the windows again.
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
