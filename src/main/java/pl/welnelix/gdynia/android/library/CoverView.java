/*
 * Binds one library cover to a folio. setFolio swaps the folio's change listener under the view's
 * lock, clears the preview shown, sizes the preview slot and asks the provider for a new preview.
 * The provider's done handler runs on the loading thread, takes a reference and posts the bitmap
 * to the UI thread. The UI thread shows it only if that request is still the current one. Folio
 * changes and download progress are also posted to the UI thread, where they rerun syncWithFolio
 * or updateProgress. A tap reads the folio under the same lock and starts any operation on the
 * background executor.
 */
package pl.welnelix.gdynia.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.image.RefCountedBitmap;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownloadProgress;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.library.preview.PreviewDescriptor;
import pl.welnelix.gdynia.android.library.preview.PreviewLoadPriority;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * One cover of the native library: the folio's portrait preview, its title, issue number and a
 * state line (read, download, downloading, price), with a progress bar while it downloads. The
 * views are recycled by CoverAdapter, so setFolio may be called with another folio or null at any
 * time; the pending preview request and the folio listeners follow the folio shown. A tap opens a
 * viewable folio, else starts its download, else its purchase.
 */
public class CoverView extends LinearLayout
{
    /**
     * Filled by the application graph in the constructor, before any handler can run.
     */
    @Inject
    FolioPreviewProvider _previewProvider;

    @Inject
    FolioOpenController _folioOpenController;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Read from the CoverView_selector attribute; may be null, and every use checks for that.
     */
    private final Drawable _selector;

    private ImageView _previewView;
    private CoverTextView _titleView;
    private CoverTextView _subtitleView;
    private CoverTextView _stateView;
    private ProgressBar _progressBar;

    /**
     * Until this is set, requestPreview asks for nothing.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;
    /**
     * 0 means the width is not yet known; both the preview height and the request wait for a
     * positive width.
     */
    private int _coverWidth = 0;

    /**
     * Guarded by this view: the preview handler runs on the loading thread.
     */
    private Folio _folio = null;
    /**
     * Guarded by this view; the done handler compares against it to tell a current result from a
     * stale one.
     */
    private FolioPreviewProvider.RequestFuture _previewFuture = null;

    /**
     * Only touched on the UI thread. The bitmap shown holds one reference, released when the cover
     * shows something else.
     */
    private RefCountedBitmap _previewBitmap = null;
    /**
     * UI thread only; the download whose progress signal this cover listens to, or null.
     */
    private Operation<FolioDownloadProgress> _download = null;

    public CoverView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView, defStyle, 0);
        _selector = a.getDrawable(R.styleable.CoverView_selector);
        // The TypedArray is recycled right after the one drawable is read from it.
        a.recycle();

        if (_selector != null)
        {
            // Lets the selector's invalidations reach this view; verifyDrawable accepts it for the
            // same reason.
            _selector.setCallback(this);
        }
        // The selector is drawn over the children, so this group draws too.
        setWillNotDraw(false);
        setOnClickListener(_clickListener);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Every later method uses these children, so setFolio only works after inflation has
        // finished.
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _subtitleView = (CoverTextView) findViewById(R.id.cover_subtitle);
        _stateView = (CoverTextView) findViewById(R.id.cover_state);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
    }

    // ___ Public Methods ___

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
    {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Called on every measure of the row; only a changed width resizes the preview and asks for a
     * preview of the new width.
     */
    public void setCoverWidth(int coverWidth)
    {
        // A repeat of the same width, such as 300 twice in a row, does nothing, so repeated
        // measures do not restart the preview request.
        if (coverWidth != _coverWidth)
        {
            _coverWidth = coverWidth;
            updatePreviewHeight();
            requestPreview();
        }
    }

    public void setFolio(Folio folio)
    {
        synchronized (this)
        {
            // The same folio again keeps the request in flight and the bitmap shown.
            if (folio == _folio)
            {
                return;
            }
            if (_folio != null)
            {
                // The change listener moves from the old folio to the new one under the lock that
                // the click listener and preview code read _folio under.
                _folio.getChangedSignal().remove(_folioChangedHandler);
            }
            _folio = folio;
            if (_folio != null)
            {
                _folio.getChangedSignal().add(_folioChangedHandler);
            }
        }

        // Releases the old folio's bitmap at once, so a recycled cover never shows another folio's
        // preview.
        showPreview(null);
        // Unlike setCoverWidth, this runs outside a measure, so a changed height needs an explicit
        // layout request.
        if (updatePreviewHeight())
        {
            _previewView.requestLayout();
        }
        requestPreview();
        syncWithFolio();
    }

    // ___ Selector ___

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (_selector != null)
        {
            // Bounds are set on every draw so the selector covers the whole view after a resize;
            // it is drawn after the children so it sits on top.
            _selector.setBounds(0, 0, getWidth(), getHeight());
            _selector.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (_selector != null && _selector.isStateful())
        {
            // Pressed and focused states of the cover reach the selector here.
            _selector.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == _selector || super.verifyDrawable(who);
    }

    // ___ Preview ___

    /**
     * The preview keeps the folio's aspect at the cover's width (the descriptor's size), so the
     * cover's height is known before the bitmap arrives. Returns whether the height changed.
     */
    private boolean updatePreviewHeight()
    {
        final Folio folio;
        synchronized (this)
        {
            folio = _folio;
        }

        // Stays 0 while the folio or width is unknown, so an empty cover collapses its preview
        // slot.
        int height = 0;
        if (folio != null && _coverWidth > 0)
        {
            height = new PreviewDescriptor(folio, Orientation.PORTRAIT, _coverWidth).dimensions.height;
        }

        // Set in place: during the row's measure the new height is read by the measure that
        // follows, without asking for another layout.
        ViewGroup.LayoutParams params = _previewView.getLayoutParams();
        boolean changed = (params.height != height);
        params.height = height;
        return changed;
    }

    /**
     * Cancels the request for the folio shown before and asks the provider for the current one.
     * Nothing is asked while the width or the folio is unknown.
     */
    private synchronized void requestPreview()
    {
        if (_previewFuture != null)
        {
            // The handler is removed before the cancel, so a cancelled request never posts a
            // bitmap; cancel(false) does not interrupt a load already running.
            _previewFuture.getDoneSignal().remove(_previewDoneHandler);
            _previewFuture.cancel(false);
            _previewFuture = null;
        }

        // All three are needed: without a generator there is no priority to pass, and without a
        // folio or width there is no descriptor.
        if (_folio != null && _coverWidth > 0 && _loadPriorityGenerator != null)
        {
            PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
            _previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The handler is added before submit, so a request that finishes at once still reaches
            // it.
            _previewFuture.getDoneSignal().add(_previewDoneHandler);
            _previewProvider.submit(_previewFuture);
        }
    }

    /**
     * Must run on the UI thread. Takes over one reference of the given bitmap (may be null) and
     * releases the one shown before, after the image view no longer draws it.
     */
    private void showPreview(RefCountedBitmap bitmap)
    {
        if (bitmap == null)
        {
            // The drawable is replaced before the old reference is released, so the view never
            // draws a bitmap that has gone back to the pool.
            _previewView.setImageDrawable(null);
        }
        else
        {
            _previewView.setImageBitmap(bitmap.getBitmap());
        }

        if (_previewBitmap != null)
        {
            _previewBitmap.release();
        }
        _previewBitmap = bitmap;
    }

    /**
     * Runs on the thread that fulfils the request, while the fulfiller still holds the bitmap, so
     * the reference for the view is taken here before the bitmap is handed to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            // Each future reaches this handler once.
            future.getDoneSignal().remove(this);

            if (future.isCancelled())
            {
                return;
            }

            RefCountedBitmap bitmap = null;
            try
            {
                // On interruption or failure the bitmap stays null and the cover keeps its blank
                // preview.
                bitmap = future.get();
            }
            catch (InterruptedException e)
            {
                DpsLog.d(DpsLogCategory.LIBRARY_VIEW, e, "Preview [%s] interrupted.", future.getDescriptor());
            }
            catch (ExecutionException e)
            {
                DpsLog.d(DpsLogCategory.LIBRARY_VIEW, e, "Preview [%s] failed.", future.getDescriptor());
            }

            if (bitmap == null)
            {
                return;
            }

            final RefCountedBitmap retained = bitmap;
            // The view's own reference, taken while the fulfiller still holds its reference;
            // showPreview takes it over or the post below releases it.
            retained.retain();
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean current;
                    synchronized (CoverView.this)
                    {
                        // _previewFuture changes in requestPreview on the UI thread, so it is read
                        // under the same lock.
                        current = (future == _previewFuture);
                    }

                    // A cover that has moved on to another folio or width drops the late bitmap.
                    if (current)
                    {
                        showPreview(retained);
                    }
                    else
                    {
                        // Balances the retain above, so a dropped bitmap can still return to the
                        // pool.
                        retained.release();
                    }
                }
            });
        }
    };

    // ___ Folio state ___

    /**
     * Must run on the UI thread. Fills the texts and the progress bar from the folio shown, and
     * follows the progress of its download, if any.
     */
    private void syncWithFolio()
    {
        final Folio folio;
        synchronized (this)
        {
            folio = _folio;
        }

        Operation<FolioDownloadProgress> download = null;
        String title = "";
        String subtitle = "";
        String state = "";

        if (folio != null)
        {
            title = Strings.nullToEmpty(folio.getMagazineTitle());
            subtitle = Strings.nullToEmpty(folio.getFolioNumber());

            // The order of checks decides the label: a running download wins over viewable,
            // viewable over download, and download over purchase.
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            if (operation instanceof BaseFolioDownload)
            {
                download = (BaseFolioDownload<?>) operation;
                state = getResources().getString(R.string.cover_state_downloading);
            }
            else if (folio.isViewable())
            {
                state = getResources().getString(R.string.cover_state_read);
            }
            else if (folio.canDownload())
            {
                state = getResources().getString(R.string.cover_state_download);
            }
            else if (folio.canPurchase())
            {
                // The folio's price is shown when it has one; otherwise the generic buy label is
                // used.
                state = Strings.isNullOrEmpty(folio.getPrice()) ? getResources().getString(R.string.cover_state_buy) : folio.getPrice();
            }
        }

        _titleView.setText(title);
        _subtitleView.setText(subtitle);
        _stateView.setText(state);
        // A state the tap acts on stands out; a running download is shown dark.
        if (download != null)
        {
            _stateView.setDarkColor();
        }
        else if (state.length() > 0)
        {
            _stateView.setHighlightColor();
        }
        else
        {
            _stateView.setDefaultColor();
        }

        // The listener is re-subscribed only when the operation changes, so the same download
        // never gets the handler twice.
        if (download != _download)
        {
            if (_download != null)
            {
                _download.getProgressSignal().remove(_downloadProgressHandler);
            }
            _download = download;
            if (_download != null)
            {
                _download.getProgressSignal().add(_downloadProgressHandler);
            }
        }

        if (_download != null)
        {
            _progressBar.setVisibility(VISIBLE);
            // Fills the bar now instead of waiting for the next progress signal.
            updateProgress(_download.getProgress());
        }
        else
        {
            _progressBar.setVisibility(GONE);
        }
    }

    /**
     * Percent of the bytes downloaded; indeterminate until the total is known.
     */
    private void updateProgress(FolioDownloadProgress progress)
    {
        if (progress == null || progress.getTotalBytes() <= 0)
        {
            _progressBar.setIndeterminate(true);
        }
        else
        {
            _progressBar.setIndeterminate(false);
            // Multiplying first keeps the precision: 250 of 1000 bytes gives 250 * 100 / 1000 =
            // 25, whereas dividing first would give 0.
            _progressBar.setProgress((int) (progress.getBytesDownloaded() * 100L / progress.getTotalBytes()));
        }
    }

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            // Folio signals may fire off the UI thread.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The list of changes is not read; any change rereads the folio's whole state.
                    syncWithFolio();
                }
            });
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A progress update posted before the cover dropped this download, for example
                    // after being recycled to another folio, is ignored.
                    if (operation == _download)
                    {
                        updateProgress(operation.getProgress());
                    }
                }
            });
        }
    };

    // ___ Tap ___

    private final View.OnClickListener _clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Folio folio;
            synchronized (CoverView.this)
            {
                folio = _folio;
            }
            // A tap on an empty, recycled cover does nothing.
            if (folio == null)
            {
                return;
            }

            Operation<?> operation = null;
            if (folio.isViewable())
            {
                // Opening is not an Operation, so nothing is started below.
                _folioOpenController.openFolio(folio);
            }
            else if (folio.canDownload())
            {
                operation = _operationFactory.createFolioDownload(folio);
            }
            else if (folio.canPurchase())
            {
                // Purchases need the library screen, which receives the billing result.
                Activity currentActivity = MainApplication.getCurrentActivity();
                if (currentActivity instanceof LibraryActivity)
                {
                    // Outside LibraryActivity the operation stays null and the tap does nothing.
                    operation = _operationFactory.createFolioPurchase(folio, (LibraryActivity) currentActivity);
                }
            }

            if (operation != null)
            {
                try
                {
                    // Started on the background executor; a second start of the same operation is
                    // only logged.
                    operation.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
                }
            }
        }
    };
}
