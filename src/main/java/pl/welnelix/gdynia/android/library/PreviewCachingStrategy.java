/*
 * Keeps the folio preview caches in step with what the cover grid shows. On scroll and layout
 * changes it turns the visible row range into two windows of rows: a narrow one for in-memory
 * caching and a wide one for on-disk caching. It flattens each window's row lists of folios and
 * hands them to the preview provider. The two last-update positions throttle the work: the memory
 * window is rebuilt whenever the first visible row changes, the disk window only after moving half
 * its before-size. A layout change clears both positions to force a rebuild.
 */
package pl.welnelix.gdynia.android.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;

/**
 *
 * Implements the Library's in-memory and on-disk preview loading and caching strategy.
 *
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {
    private final FolioPreviewProvider _previewProvider;
    private final CoverGridView _view;

    /**
     * -1 means no window has been computed yet, which forces the next update to compute one.
     */
    private int _lastDiskUpdatePosition = -1;
    private int _lastMemoryUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView coverGridView, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = coverGridView;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Windows are counted in list positions, meaning grid rows, not folios. Each row item is a
     * list of Folio.
     */
    private static final int MEMORY_WINDOW_BEFORE = 8;
    private static final int MEMORY_WINDOW_AFTER = 8;
    /**
     * The disk window spans up to 500 rows on each side, far wider than the 8-row memory window.
     */
    private static final int DISK_WINDOW_BEFORE = 500;
    private static final int DISK_WINDOW_AFTER = 500;

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is cached until at least one row is visible and the adapter has rows.
        if (visibleItemCount > 0 && totalItemCount > 0) {
            if (_lastMemoryUpdatePosition != firstVisibleItem) {
                int start = Math.max(0, firstVisibleItem - MEMORY_WINDOW_BEFORE);
                // Example: first visible row 20, 5 visible, 100 rows gives a memory window of rows
                // 12..32; the outer max keeps end from going negative.
                int end = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + MEMORY_WINDOW_AFTER));

                List<Folio> foliosToCache = new ArrayList<Folio>(end - start + 1);

                for (int i = start; i <= end; ++i) {
                    // Each adapter item is one grid row, a list of folios; null rows are skipped.
                    List<Folio> rowData = (List<Folio>) _view.getItemAtPosition(i);

                    if (rowData != null) {
                        foliosToCache.addAll(rowData);
                    }
                }

                _previewProvider.setFoliosToCacheInMemory(foliosToCache);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", start, end);
                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // Example: after a disk update at row 0, the next one happens once the first visible
            // row is at least 250 rows away in either direction.
            if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_WINDOW_BEFORE / 2) {
                int start = Math.max(0, firstVisibleItem - DISK_WINDOW_BEFORE);
                // With 100 rows and first visible row 20, the disk window is clamped to rows
                // 0..99.
                int end = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + DISK_WINDOW_AFTER));

                List<Folio> foliosToCache = new ArrayList<Folio>(end - start + 1);

                for (int i = start; i <= end; ++i) {
                    List<Folio> rowData = (List<Folio>) _view.getItemAtPosition(i);

                    if (rowData != null) {
                        foliosToCache.addAll(rowData);
                    }
                }

                _previewProvider.setFoliosToCacheOnDisk(foliosToCache);

                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", start, end);
                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }
    }

    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Last minus first visible position, so with a single visible row this is zero and no
        // update runs.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();

        if (visibleItemCount > 0) {
            // Clears both positions so both windows are rebuilt, even if the first visible row has
            // not moved.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
