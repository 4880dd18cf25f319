package pl.welnelix.gdynia.android.pdf;

import android.graphics.Rect;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HorizontalJustification;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.foliomodel.VerticalJustification;

/**
 * Parameters for rendering one PDF page to a bitmap. A pageNum of -1 means no page has been
 * chosen. Both zoom levels default to 1, and justification defaults to top-left.
 */
public class PdfPageBitmapRequest {
   /**
    * The path to the file for which the task is being performed.
    */
   public String                   filePath = null;
   /**
    * The page number for which the task is being performed.
    */
   public int                      pageNum  = -1;
   /**
    * The level to which this page has been zoomed
    */
   public double                   zoomLevel = 1;

   public double anchorZoomLevel = 1;
   
   public Rect srcRect = null;
   public Dimension                declaredSize = null;
   public Dimension                windowSize = null;
   public Rect                     viewportRect = null;
   public boolean                  isOverlay = false;
   public ScalingBehavior 		scalingBehavior = null;
   public HorizontalJustification  horizontalJustification = HorizontalJustification.LEFT;
   public VerticalJustification    verticalJustification = VerticalJustification.TOP;
}
