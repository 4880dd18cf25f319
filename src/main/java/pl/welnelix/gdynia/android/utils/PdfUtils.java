package pl.welnelix.gdynia.android.utils;

import android.graphics.Point;
import android.graphics.Rect;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HorizontalJustification;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.foliomodel.VerticalJustification;
import pl.welnelix.gdynia.android.image.BitmapFactory;

/**
 * Utilities for PDF aspect mostly related with folio
 */
public class PdfUtils
{
	
	
	/**
	 * Flag indicates whether the rendering duration
	 * should be engraved into the rendered PDF image
	 */
	public static boolean engraveRenderedDuration = false;
	
	
	/**
	 * Calculates size scaled by scaling factor
	 * 
	 * @param dimension base Dimension
	 * @param scale scaling factor
	 * @return scaled size
	 */
	public static Dimension calScaledSize(Dimension dimension, double scale)
	{
		// Each side is rounded to the nearest pixel, e.g. 612 x 792 at scale 1.5 gives 918 x 1188.
		return new Dimension((int)Math.round(dimension.width * scale), (int)Math.round(dimension.height * scale));
	}

    /**
     * Calculates rect to be used in <code>drawBitmap</code> method along
     * with overlay Bitmap
     * @param windowSize Size of the target Bitmap
     * @param cropBoxSize Dimension of the source of Bitmap
     * @param scalingBehavior scaling behaviour
     * @param scalingFactor scaling factor
     * @param verticalJust raw vertical justification
     * @param horizontalJust raw horizontal justification
     * @return target rect in MuPdf Bitmap coordinates or null on error
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scalingFactor,
                                            VerticalJustification verticalJust, HorizontalJustification horizontalJust)
    {
        Rect rect = null;
        if(windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
            return null;
        }
        if(cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
            return null;
        }

        // Per-axis factors, e.g. window 1200 x 1600 over crop box 600 x 1000 gives 2.0 and 1.6.
        double scaleFactorX = (double)windowSize.width / cropBoxSize.width;
        double scaleFactorY = (double)windowSize.height / cropBoxSize.height;

        int rectWidth, rectHeight;

        if(scalingBehavior == ScalingBehavior.ISOMORPHIC) {
            // The smaller factor keeps the aspect ratio; with 2.0 and 1.6 the rect is 960 x 1600
            // and the passed scalingFactor is overridden.
            scalingFactor = Math.min(scaleFactorX, scaleFactorY);
            // Clamping to the window keeps the rect from exceeding the target bitmap after
            // rounding or a large factor.
            rectWidth = (int) Math.min(Math.round(scalingFactor * cropBoxSize.width), windowSize.width);
            rectHeight = (int) Math.min(Math.round(scalingFactor * cropBoxSize.height), windowSize.height);
        }
        else if(scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
            rectWidth = (int) Math.min(Math.round(scaleFactorX * cropBoxSize.width), windowSize.width);
            rectHeight = (int) Math.min(Math.round(scaleFactorY * cropBoxSize.height), windowSize.height);
        }
        else {
            // Any other behavior uses the caller's scalingFactor as given.
            rectWidth = (int) Math.min(Math.round(scalingFactor * cropBoxSize.width), windowSize.width);
            rectHeight = (int) Math.min(Math.round(scalingFactor * cropBoxSize.height), windowSize.height);
        }

        int left;
        int top;
        if(verticalJust == VerticalJustification.TOP) {
            top = 0;
        }
        else if(verticalJust == VerticalJustification.BOTTOM) {
            top = windowSize.height - rectHeight;
        }
        else {
            // Centering uses integer division; an odd gap of 3 puts 1 pixel above and 2 below.
            top = (windowSize.height - rectHeight) / 2;
        }

        if(horizontalJust == HorizontalJustification.LEFT) {
            left = 0;
        }
        else if(horizontalJust == HorizontalJustification.RIGHT) {
            left = windowSize.width - rectWidth;
        }
        else {
            left = (windowSize.width - rectWidth) / 2;
        }

        rect = new Rect(left, top, left + rectWidth, top + rectHeight);

        return rect;
    }
	
	
	/**
	 * <pre>Calculates source rectangle for Canvas.drawBitmap method along
     * with target Rect that gets calculated by calculateOverlayRect().
     * The source rectangle is part of original source bitmap.
     * In general this rect is of the same size than target rect but may be smaller if fits viewport partially.
     * If the viewport doesn't overlap the target rect the output is an empty Rect<pre/>
	 * 
	 * @param windowSize Size of the target Bitmap
	 * @param cropBoxSize Dimension of the source of Bitmap
	 * @param viewport Viewport in the scaled Bitmap coordinates system (can be null)
	 * @param scalingBehavior scaling behaviour
	 * @param scalingFactor scaling factor
	 * @param verticalJustification raw vertical justification
	 * @param horizontalJustification raw horizontal justification
	 * @return source rect in MuPdf Bitmap coordinates
	 */
	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewport, ScalingBehavior scalingBehavior,
			double scalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)
	{
		// The rect is built from scalingFactor, not the factor calculateOverlayRect may choose, so
		// both must agree for the source rect to match.
		int width = (int)Math.round(cropBoxSize.width * scalingFactor);
		int height = (int)Math.round(cropBoxSize.height * scalingFactor);
		
		Rect rect = new Rect(0, 0, width, height);
		
		// The offset comes from calculateOverlayRect, which returns null for a missing or empty
		// size, so the offset may be null here.
		Point offset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
		if (offset != null) rect.offset(offset.x, offset.y);
		
		//partially visible if scrolled too much
		if (viewport != null && !viewport.isEmpty() && !rect.intersect(viewport)) rect.setEmpty(); //no overlap gives an empty rect
		
		//move to map to source bitmap
		if (offset != null)
		{
			// Subtracting the offset turns viewport-space coordinates back into source bitmap
			// coordinates.
			int left = rect.left >= offset.x? rect.left - offset.x : rect.left;
			int top = rect.top >= offset.y? rect.top - offset.y : rect.top;
			rect.set(left, top, left + rect.width(), top + rect.height());
		}
		
		return rect;
	}
	
	
	/**
	 * Calculates maximal scaling factor for PDF page (its crop box) for the page geometry
	 * <p/>
	 * to not exceed bitmap maximum size
	 * 
	 * @param asset page asset
	 * @return maximal scaling factor
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset)
	{
        float maximumDetailsFactor = 1.0f;
        // A missing or empty page keeps factor 1.0, avoiding division by zero.
        if(asset == null || asset.size.isNull()) {
            return maximumDetailsFactor;
        }

        Dimension pageCropBox = asset.size;
        int maxDimension = Math.max(pageCropBox.width, pageCropBox.height);
        // The longer side bounds the factor, e.g. a max of 2048 over a 1024-pixel side gives 2.0.
        maximumDetailsFactor = (float)BitmapFactory.MAX_BITMAP_SIZE / maxDimension;
        return maximumDetailsFactor;
	}
	
	
	/**
	 * Calculates offset to draw Bitmap of size from <code>cropBoxSize</code> argument
	 * scaled with <code>scalingFactor</code> argument into Canvas of size in <code>windowSize</code> argument
	 * 
	 * @param windowSize size of Canvas where to draw Bitmap
	 * @param cropBoxSize size of Bitmap to draw
	 * @param scalingBehavior flag indicating whether to scale linearly both dimensions
	 * 								or choose min one and use it for scale both of them
	 * @param scalingFactor scaling factor used for scaling dimensions of <code>cropBoxSize</code>
	 * 								argument
	 * @param verticalJustification  
	 * 								value indicating how to align vertically scaled image (from top, from bottom
	 * 								or in middle)
	 * @param horizontalJustification  
	 * 								value indicating how to align horizontally scaled image (from left, from right
	 * 								or in center)
	 * @return screen offset to to scaled image
	 */
	private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior,
			double scalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification)
	{
		// Reuses the full overlay rect and keeps only its top-left corner.
		Rect rect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
		return rect == null ? null : new Point(rect.left, rect.top);
	}
	
}
