/*
 * Turns a parsed overlay action tree into Runnables: groups become parallel or sequence tasks,
 * sleeps become timed waits, link actions open or confirm a URI on the UI thread, and any other
 * action is handed to an IOverlayActionTarget. Children built for a group get a blocking delegate,
 * so a group step ends only when its target reports done or cancel. Cancellation travels as
 * CancellationException: an interrupt while sleeping or waiting, or a delegate cancel, throws it,
 * and the enclosing group's run catches it and stops all remaining loops.
 */
package pl.welnelix.gdynia.android.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.analytics.TrackerService;
import pl.welnelix.gdynia.android.analytics.UrlDestination;
import pl.welnelix.gdynia.android.content.overlays.IOverlayView;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.BaseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OpenLinkAction;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OverlayActionGroup;
import pl.welnelix.gdynia.android.foliomodel.SleepOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

public class OverlayActionTasks {

    /**
     * Returns null, after logging, for a null action, a group whose type is neither PARALLEL nor
     * SEQUENCE, or an unsupported class, and group constructors skip such children. The
     * OverlayAction branch comes last, so it only takes what the earlier branches did not.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction baseAction,
        IOverlayView sender, String id, OnEventOverlayBinding.Type trigger, OverlayBindingActionService service,
        boolean forChildGroup) {
        Runnable task = null;
        if (baseAction instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) baseAction;
            if (OverlayActionGroup.Type.PARALLEL == group.type) {
                // A parallel group with exactly one action is unwrapped into that action's task; a
                // null or empty list still gets a parallel task, whose constructor skips a null
                // list.
                if (group.actions == null || group.actions.size() != 1) {
                    task =
                        new ParallelActionTask(group, sender, id, trigger, service);
                } else {
                    // forChildGroup is passed through unchanged, so a top-level single-action
                    // parallel group keeps the non-blocking delegate.
                    task =
                        internalCreateTaskForAction(group.actions.get(0), sender, id, trigger,
                            service, forChildGroup);
                }
            } else if (OverlayActionGroup.Type.SEQUENCE == group.type) {
                task =
                    new SequenceActionTask(group, sender, id, trigger, service);
            }
        } else if (baseAction instanceof SleepOverlayAction) {
            SleepOverlayAction action = (SleepOverlayAction) baseAction;
            // A loop count of zero or less means one pass; for example 500 ms with loopCount 3
            // becomes a single sleep of 1500 ms.
            int loopCount = action.loopCount > 0 ? action.loopCount : 1;
            task = new SleepActionTask(action.timeInMs * loopCount);
        } else if (baseAction instanceof OpenLinkAction) {
            task = new OpenLinkActionTask((OpenLinkAction) baseAction, id);
        } else if (baseAction instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction) baseAction, sender, trigger, service,
                forChildGroup);
        }
        if (task == null) {
            DpsLog.d(
                DpsLogCategory.OVERLAYS,
                "Asked to create unsupported action %s",
                (baseAction != null ? baseAction.getClass().getName() : "null"));
        }

        return task;
    }

    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender,
        String overlayId, OnEventOverlayBinding.Type trigger, OverlayBindingActionService service) {
        return internalCreateTaskForAction(action, sender, overlayId, trigger, service, false);
    }

    /**
     * Starts all child tasks on the background executor and waits for them to finish before the
     * next loop submits the children again.
     */
    public static class ParallelActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        @Inject
        BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String id, OnEventOverlayBinding.Type trigger,
            OverlayBindingActionService service) {
            // Injection fills _backgroundExecutor, which runActions needs for every pass.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            if (_group.actions != null) {
                for (BaseOverlayAction action : _group.actions) {
                    Runnable task =
                        internalCreateTaskForAction(action, sender, id, trigger, service, true);
                    if (task != null) {
                        _tasks.add(task);
                    }
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until a CancellationException ends it; zero
                    // runs nothing but still logs the finish.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // Take the exception as a signal that this thread should stop running.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s",
                _group.toString());
        }

        private void runActions() throws CancellationException {
            // One count per child, released in finally so a child that throws still frees the
            // wait. A child's own CancellationException stays on its background thread and does
            // not stop this group.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                // Loop N+1 starts only after every child of loop N has returned.
                latch.await();
            } catch (InterruptedException e) {
                // Keep the interrupt, so an enclosing sequence stops as well.
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
        }
    }

    private static class SequenceActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        /**
         * Child tasks are built once and the same Runnable objects are rerun on every loop.
         */
        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String id, OnEventOverlayBinding.Type trigger,
            OverlayBindingActionService service) {
            _group = group;
            for (BaseOverlayAction action : _group.actions) {
                Runnable task =
                    internalCreateTaskForAction(action, sender, id, trigger, service, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            // Do the actual loop calculation inside of the task. This means that the actual
            // task is not scheduled until all loops are complete.
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; --i) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // Take the exception as a signal that this thread should stop running.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s",
                _group.toString());
        }

        private void runActions() throws CancellationException {
            // Children run one after another on the calling thread.
            for (Runnable task : _tasks) {
                // An interrupt whose flag is still set stops the sequence before the next step,
                // even if the previous child returned normally.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                // A CancellationException from a child, such as an interrupted sleep or a
                // cancelled blocking delegate, leaves runActions and ends every remaining loop.
                task.run();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable {

        private final boolean _requestConfirmation;
        private final Uri _uri;
        private final boolean _openInApp;
        private final String _overlayId;
        @Inject
        NavigationController _navigationController;
        @Inject
        TrackerService _trackerService;
        @Inject
        ExternalIntentHandler _externalIntentHandler;
        @Inject
        FileUtils _fileUtils;
        @Inject
        FolioViewModel _folioViewModel;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            _uri = action.uri;
            _requestConfirmation = action.requestConfirmation;
            _openInApp = action.openInApp;
            _overlayId = overlayId;
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        public void run() {
            // Without a current activity the link cannot be opened.
            Activity activity = MainApplication.getCurrentActivity();
            if (activity == null) {
                DpsLog.e(
                    DpsLogCategory.ACTIVITY,
                    "Cannot open link because the currentActivity is null");
                return;
            }
            // run returns as soon as the work is posted, so an enclosing sequence does not wait
            // for the link to open or for the dialog to be answered.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri.getScheme();
                    // A URI without a scheme goes to FileUtils as an HTML resource link under the
                    // current folio's root.
                    if (scheme == null) {
                        _fileUtils.handleAbsoluteHtmlResourcesLink(_uri.toString(),
                            _folioViewModel.getCurrentFolio().getRoot());
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                            OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                            OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        // Every other scheme is tracked as a started hyperlink before any
                        // confirmation, and URIs that UriUtils.isHttpUri accepts are also tracked
                        // as a URL click.
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                            OverlayType.HYPERLINK);
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(),
                                UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        // Example: openInApp false with requestConfirmation true shows the dialog;
                        // any other pair of flags opens the URI at once.
                        if (_openInApp || !_requestConfirmation) {
                            openUri();
                        } else {
                            // The current activity is read again on the UI thread, since it may
                            // have changed after the post.
                            Activity context = MainApplication.getCurrentActivity();
                            if (context != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.whitelist_external_link_title);
                                builder.setMessage(R.string.whitelist_external_link_text);
                                builder.setPositiveButton(
                                    R.string.whitelist_external_link_button_confirm,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            openUri();
                                        }
                                    });
                                // A null listener on the negative button only dismisses the
                                // dialog, so cancelling opens nothing.
                                builder.setNegativeButton(
                                    R.string.whitelist_external_link_button_cancel, null);
                                builder.create().show();
                            } else {
                                DpsLog.e(
                                    DpsLogCategory.ACTIVITY,
                                    "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri() {
            _navigationController.handleHttpUri(_uri, _openInApp);
        }

    }

    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // Thread.sleep clears the interrupt flag when it throws, so the
                // CancellationException alone carries the stop to an enclosing group.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type trigger,
            OverlayBindingActionService service, boolean forGroup) {
            _bindingService = service;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = trigger;
        }

        @Override
        public void run() {
            // With no target the action is skipped without any log.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;

            if (_forGroup) {
                // Group children wait here until the target calls done or cancel; top-level
                // actions return as soon as executeAction does.
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);

            // If this is not a group action then we will not block. If this is part of a group
            // then we'll block until done.
            delegate.await();

            // Only a blocking delegate can report a cancel, so this exception only arises for
            // group children and stops their group.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // With both an article and a target id, the overlay with that id is used only if it is
            // an IOverlayActionTarget, with no fallback to the sender; if either is null, the
            // sender itself is used when it is a target.
            if (_sender.getArticle() != null && _action.target != null) {
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) view;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                return (IOverlayActionTarget) _sender;
            }
            return null;
        }
    }

    /**
     * Adds waiting and a cancel query to the delegate handed to a target.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        public void await();

        public boolean isCanceled();
    }

    /**
     * Calls from the target are ignored and isCanceled is always false, so a cancel never stops a
     * top-level action.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {
        @Override
        public void done() {
            // NO-OP
        }

        @Override
        public void await() {
            // NO-OP
        }

        @Override
        public void cancel() {
            // NO-OP
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * One-shot: the first done or cancel releases await, and later calls leave the latch at zero.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes a cancellation of the enclosing group.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                // The flag is set before the latch opens, so a thread woken from await reads
                // isCanceled as true.
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }
}
