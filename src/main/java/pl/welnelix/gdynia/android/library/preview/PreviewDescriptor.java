/*
 * Identifies one preview to load or cache: a folio, an orientation and a pixel size. The width is
 * given, and the height follows the folio's target aspect ratio. Equality compares folio,
 * orientation and width only.
 */
package pl.welnelix.gdynia.android.library.preview;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;

public class PreviewDescriptor {

    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int previewWidth) {
        this.folio = folio;
        this.orientation = orientation;

        // Zero or negative widths are rejected after folio and orientation have been assigned.
        if (previewWidth <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        TargetDimension defaultDim = folio.getTargetDimensions();
        if (defaultDim != null) {
            // Example: narrow 768, wide 1024 and preview width 384 give a ratio of 2.0 and a
            // height of 512. The int cast truncates any fraction.
            double ratio = (double) defaultDim.narrowDimension / (double) previewWidth;
            int scaledLongerDimension = (int) ((double) defaultDim.wideDimension / ratio);
            this.dimensions = new Dimension(previewWidth, scaledLongerDimension);
        } else {
            // Without target dimensions a fixed ratio is used: width 384 gives 682.368, which is
            // cast to 682.
            this.dimensions = new Dimension(previewWidth, (int) (previewWidth * 1.777));
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o == this) {
                result = true;
            } else if (o instanceof PreviewDescriptor) {
                PreviewDescriptor compared = (PreviewDescriptor) o;
                result = compared.folio.equals(this.folio) &&
                        compared.orientation.equals(this.orientation) &&
                        (compared.dimensions.width == this.dimensions.width);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = this.folio.hashCode();
        // Before each field's hash is added, the running value is shifted left by two bits;
        // overflow simply wraps.
        result <<= 2;
        result += this.orientation.hashCode();
        result <<= 2;
        result += this.dimensions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }

}
