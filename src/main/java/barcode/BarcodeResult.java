package barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One decoded barcode: its text, its format, and where it was found.
 */
public interface BarcodeResult {

    /**
     * @return original barcode's format
     */
    int getFormat();

    /**
     * Result of barcode scan operation.
     *
     * @return decoded barcode data
     */
    String getText();

    /**
     * @return the bounding rectangle of the detected result
     */
    Rect getBounds();

    /**
     * @return array of points that describes location of barcode
     */
    Point[] getCornerPoints();

    int getOrientation();
}
