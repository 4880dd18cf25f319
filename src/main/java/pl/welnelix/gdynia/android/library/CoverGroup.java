/*
 * Lays out a fixed number of CoverView children in one horizontal row, inflating one cover per
 * column in the constructor and adding each as a child. onMeasure splits the available width
 * evenly among the columns after subtracting the gaps and side padding, then passes that width to
 * every cover and to the preview provider. It sizes the row to its tallest cover plus the vertical
 * spacing. onLayout relies on the _coverWidth and measured sizes from that pass, placing covers
 * left to right with their bottoms aligned.
 */
package pl.welnelix.gdynia.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.library.preview.PreviewLoadPriority;

/**
 *
 * ViewGroup consisting of a row of {@link CoverView} views.
 *
 */
public class CoverGroup extends ViewGroup {
    private final int _horizontalSpacing;
    private final int _verticalSpacing;
    private final int _paddingLeft;
    private final int _paddingRight;

    private final List<CoverView> _coverViews;
    private final FolioPreviewProvider _previewProvider;
    private Dimension _coverDimension = new Dimension(0, 0);
    private int _coverWidth = 0;
    private int _numColumns;

    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
            PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
            FolioPreviewProvider previewProvider) {
        super(context);

        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;

        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        // Side padding equals the horizontal spacing, so the outer gaps match the gaps between
        // covers.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

        for (int i = 0; i < numColumns; i++) {
            CoverView coverView = (CoverView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.cover_group_single_cover, null);
            coverView.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }

    public CoverView getCoverView(int index) {
        return _coverViews.get(index);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean isChange, int left, int top, int right, int bottom) {
        int xStart = _paddingLeft;

        for (int i = 0; i < _numColumns; i++) {
            final CoverView coverView = getCoverView(i);
            // Bottom-aligns each cover one vertical spacing above the row's bottom, so a shorter
            // cover starts lower than a taller one.
            coverView.layout(xStart, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, xStart + coverView.getMeasuredWidth(),
                    getMeasuredHeight() - _verticalSpacing);
            // Steps by the computed cover width rather than the child's measured width, keeping
            // columns on a regular grid.
            xStart += _coverWidth + _horizontalSpacing;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Example: width 1000, 4 columns, spacing 20 gives (1000 - 60 - 20 - 20) / 4 = 220 per
        // cover; integer division drops any remainder, which is left unused at the right edge.
        _coverWidth = (widthSize - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight) / _numColumns;

        if (_coverDimension.width != _coverWidth) {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        int maxHeight = 0;

        for (int i = 0; i < _numColumns; i++) {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // Marks the cover as needing layout so the following measure call is not skipped when
            // the width changes but the spec looks unchanged.
            coverView.forceLayout();
            // Width is exact while height is unspecified, so each cover chooses its own height
            // from its content and the new cover width.
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            if (coverView.getMeasuredHeight() > maxHeight) {
                maxHeight = coverView.getMeasuredHeight();
            }
        }

        // The vertical spacing is added once, as the gap below the covers that onLayout keeps
        // free.
        setMeasuredDimension(widthSize, maxHeight + _verticalSpacing);
    }

}
