package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import pl.welnelix.gdynia.android.content.AbstractRenderer;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.ImageOverlay;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.image.RefCountedPdfBitmap;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.PdfUtils;

/** An in-view that displays an image overlay's asset within its bounds. */
public class ImageOverlayView extends AssetView implements IOverlayView {

  /** The article this image is for. */
  private final Article _article;

  /** The overlay providing this views data. */
  private final ImageOverlay _overlay;

  /** A reusable rectangle holding the size of this view, used to place the overlay and its
   * background color. */
  private final Rect _screenRect;

  /** The crop box used for rendering. It is updated from the crop box of a rendered PDF
   * bitmap when one is available. */
  private final Rect _cropBox;

  /** The actual rectangle in which the image overlay is (theoretically) rendered. */
  private final Rect _overlayRect;

  /** This overlay's given declared size (from our model). */
  private final Dimension _overlayDimensions;

  /** The asset's given declared size (from the overlay's given asset data). */
  private final Dimension _assetDimensions;

  /** When true, the base view's sizing and drawing are used instead of this view's own. */
  private final boolean _useAssetScaling;

  /** Constructor.
   *
   * @throws IllegalArgumentException - The article or the overlay is null.
   * @throws IllegalArgumentException - The raster asset for the given orientation has no size. */
  public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset,
      Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType,
      SignalFactory signalFactory, boolean useAssetScaling) {

    // The base constructor must run first, so _asset and _renderer are usable below; the null
    // checks can only follow it.
    super(context, asset, renderer, contentType, signalFactory);
    if (article == null)
      throw new IllegalArgumentException("Article is null"); //$NON-NLS-1$
    if (overlay == null)
      throw new IllegalArgumentException("Overlay is null"); //$NON-NLS-1$

    _article = article;
    _overlay = overlay;
    _useAssetScaling = useAssetScaling;

    // With asset scaling, every rect and dimension stays null. onSizeChanged and onDraw touch
    // them, and call updateRects, only on the other path.
    if (_useAssetScaling) {
      // These are not used when the base view handles the scaling.
      _screenRect = null;
      _cropBox = null;
      _overlayRect = null;
      _overlayDimensions = null;
      _assetDimensions = null;
    } else {
      // Create our render rectangles that allow us to easily determine the overlay
      // bound offsets and size without rebuilding a rectangle of the bounds every call.
      _screenRect = new Rect();
      _cropBox = new Rect();
      _overlayRect = new Rect();

      // Assign a simple rect that has the size of this overlay.
      if (orientation == Orientation.PORTRAIT) {
        // Any orientation other than PORTRAIT uses the landscape bounds.
        _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds
            .height());
        _overlayDimensions = new Dimension(_overlay.portraitBounds.width(),
            _overlay.portraitBounds.height());
      } else {
        _screenRect
            .set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds
                .height());
        _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(),
            _overlay.landscapeBounds.height());
      }

      // Create the crop box, and assign it the asset's size.
      //
      // For raster assets, the size is taken from the overlay's asset for the given orientation.
      if (_asset instanceof RasterAsset) {

        // Pick the portrait or the landscape asset depending on the orientation, and fail if it
        // has no size.
        Asset pdfAsset;
        if (orientation == Orientation.PORTRAIT)
          pdfAsset = overlay.portraitAsset;
        else
          pdfAsset = overlay.landscapeAsset;

        // A raster asset without a declared size cannot supply a crop box, so construction fails.
        if (pdfAsset.size == null)
          throw new IllegalArgumentException("pdfAsset size is null"); //$NON-NLS-1$
        _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
        _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
      }

      // Other assets use their own size.
      else {
        // Non-raster assets must carry a size; a null size fails here with a NullPointerException.
        _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
        _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
      }

      // If the overlay has scaling behavior enabled, set up a scaling factor adjuster that
      // fits the asset into the overlay's declared size.
      if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
        // Fits the whole asset inside the overlay. For example, an overlay of 400x300 and an asset
        // of 800x400 give 0.5 and 0.75, so the adjuster is 0.5. A zero asset width or height makes
        // the float division infinite or NaN.
        final float sfWidth = (float) _overlayDimensions.width / _assetDimensions.width;
        final float sfHeight = (float) _overlayDimensions.height / _assetDimensions.height;

        _scalingFactorAdjuster = Math.min(sfWidth, sfHeight);
      }

      // Setup the scaling behavior, declared size, window size and justifications on the
      // renderer.

      _renderer.setScalingBehavior(_overlay.scalingBehavior);
      _renderer.setContentDeclaredSize(_assetDimensions);
      _renderer.setWindowSize(_overlayDimensions);
      _renderer.setHorizontalJustification(_overlay.horizontalJustification);
      _renderer.setVerticalJustification(_overlay.verticalJustification);
    }
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

    if (_useAssetScaling) {
      // Perform the base view's behavior.
      super.onSizeChanged(w, h, oldw, oldh);
    } else {
      // Update our screen rect size to match our new size.

      _screenRect.set(0, 0, w, h);

      // Forward the new dimensions to the renderer.

      _renderer.setWindowSize(new Dimension(w, h));

      DpsLog.v(DpsLogCategory.PDF,
          "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true,
          _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {

    if (_useAssetScaling) {
      super.onDraw(canvas);
    } else {
      // Pick up the posted bitmap, if we have one.

      if (_postedBitmap != null) {

        // Release any old canvas bitmap and replace it with the posted bitmap.

        if (_canvasBitmap != null) {

          // The old bitmap is released before it is replaced. The posted bitmap is taken over and
          // cleared so it is consumed only once.
          _canvasBitmap.release();
          _canvasBitmap = null;
        }
        _canvasBitmap = _postedBitmap;
        _postedBitmap = null;
      }

      // Either the renderer renders a scalable viewport (so the bitmap is drawn at its
      // viewport), or it renders the entire bitmap all the time.

      if (_renderer.isViewportScalable()) {

        // Either render:
        // 1. The bitmap if it matches our current scaling factor, or ..
        // 2. Nothing at all.
        if (_canvasBitmap != null && _canvasBitmap.getViewport() != null
            && !_canvasBitmap.getViewport().isEmpty() && _scalingFactor != _anchorScalingFactor
            && _canvasBitmap.getScalingFactor() == _scalingFactor) {
          // Drawn only when the bitmap has a non-empty viewport, was rendered at the current
          // scaling factor, and the view is not at its anchor scaling factor. Otherwise the view
          // is cleared to transparent.
          updateRects(_canvasBitmap.getViewport());

          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        } else
          canvas.drawColor(Color.TRANSPARENT);
      } else {

        // Paint the background color around the overlay, then either the bitmap or, if there is
        // none, the PDF background color.

        updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());

        // The background is painted before the clip below is applied, so the clip limits only the
        // fallback color and never the bands.
        paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
          // The clip stays on the canvas for the rest of this draw.
          canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
          canvas.drawColor(_overlay.pdfBackgroundColor);
        } else
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
      }
    }
  }

  /** Draws four filled rectangles around the actual overlay to simulate a background color (such
   * as letterboxing or pillarboxing).
   *
   * @param canvas - The canvas.
   * @param frame - The frame to clip to around the box.
   * @param color - The color to paint. */
  private void paintBackgroundColor(final Canvas canvas, final Rect frame, final int color) {
    // Paint the space around the frame
    _background.above.set(0, 0, canvas.getWidth(), frame.top);
    // The top and bottom bands span the full width, while the side bands span only the frame's
    // height, so no corner is painted twice.
    _background.bottom.set(0, frame.bottom, canvas.getWidth(), canvas.getHeight());
    _background.left.set(0, frame.top, frame.left, frame.bottom);
    _background.right.set(frame.right, frame.top, canvas.getWidth(), frame.bottom);

    _background.paint.setColor(color);

    // A frame flush with a canvas edge gives an empty band, which is skipped.
    if (!_background.above.isEmpty())
      canvas.drawRect(_background.above, _background.paint);
    if (!_background.left.isEmpty())
      canvas.drawRect(_background.left, _background.paint);
    if (!_background.right.isEmpty())
      canvas.drawRect(_background.right, _background.paint);
    if (!_background.bottom.isEmpty())
      canvas.drawRect(_background.bottom, _background.paint);
  }

  /** Updates all of this view's rects. This is done when we paint.
   *
   * @param viewport - The given viewport of the image */
  private void updateRects(final Rect viewport) {

    // A crop box from a rendered PDF bitmap replaces the one in use. A missing or empty box leaves
    // the previous value, which starts as the asset size.
    Rect bcb = null;
    if (_canvasBitmap instanceof RefCountedPdfBitmap) {
      if (_canvasBitmap.getBitmap() == null)
        bcb = null;
      else
        bcb = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
    }
    if (bcb != null && !bcb.isEmpty())
      _cropBox.set(bcb);

    // Now we use the _screenRect, the _cropBox, the scaling factor, the scaling behavior, and
    // justifications on the overlay to place that rect and its final size at the correct spot.

    _overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(),
        _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()),
        _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification,
        _overlay.horizontalJustification));

    // Use the viewport as our offset if it lies further in, otherwise use the calculated offset.

    int offsetLeft = _overlayRect.left;
    int offsetTop = _overlayRect.top;

    // The viewport wins only where it lies further in. For example, an overlay left of 20 and a
    // viewport left of 50 give an offset of 50.
    if (viewport != null && !viewport.isEmpty()) {
      offsetLeft = Math.max(offsetLeft, viewport.left);
      offsetTop = Math.max(offsetTop, viewport.top);
    }

    // A scalable PDF viewport is drawn at the bitmap's own pixel size; everything else is
    // stretched to the overlay rect's size.
    if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null
        && _canvasBitmap.getBitmap() != null) {
      _canvasBitmapRect.set(offsetLeft, offsetTop, _canvasBitmap.getBitmap().getWidth()
          + offsetLeft, _canvasBitmap.getBitmap().getHeight() + offsetTop);
    } else
      _canvasBitmapRect.set(offsetLeft, offsetTop, _overlayRect.width() + offsetLeft,
          _overlayRect.height() + offsetTop);

    // When scaling is isomorphic, the overlay and asset sizes are equal and the crop box is
    // within a few pixels of the asset size, snap the edges that are within a few pixels of
    // the _screenRect to it.

    if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)) {

      // The tolerance is under 3 pixels. For an 800-pixel asset, a crop box of 798 still snaps,
      // while 797 does not.
      if (Math.abs(_assetDimensions.width - _cropBox.width()) < 3
          && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
        _canvasBitmapRect.left =
            Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left
                : _canvasBitmapRect.left;
        _canvasBitmapRect.top =
            Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top
                : _canvasBitmapRect.top;
        _canvasBitmapRect.right =
            Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right
                : _canvasBitmapRect.right;
        _canvasBitmapRect.bottom =
            Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom
                : _canvasBitmapRect.bottom;

        // The overlay rect follows the snapped rect, so the background bands painted around it
        // meet the bitmap without a gap.
        _overlayRect.set(_canvasBitmapRect);
      }
    }
  }

  /***********************************************
   *	IOverlayView Interface
   **********************************************/

  @Override
  public ImageOverlay getData() {

    return _overlay;
  }

  @Override
  public Article getArticle() {

    return _article;
  }

  /** Internal helper class for painting the letter/pillarbox. */
  private class Background {
    public final Rect above = new Rect();
    public final Rect bottom = new Rect();
    public final Rect left = new Rect();
    public final Rect right = new Rect();
    public final Paint paint = new Paint();
  }

  /** Reusable helper to paint background color when it is given. */
  private final Background _background = new Background();
}
