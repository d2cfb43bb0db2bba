package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * What a TRoundImageViewLayout shows: cell outlines in pixels, corner radii in dp and the photos.
 */
public class ComposeLayoutInfo {

    public List<List<Point>> points;
    public List<List<PointF>> corners;
    public ArrayList<Bitmap> bitmaps;
    /** Colour of the gaps between cells; 0 lets the view's background show. */
    public int borderColor;
    /** Flips the photos horizontally. */
    public boolean mirror;
    /** True scales a photo to fill its cell, centre-cropped; false fits it inside. */
    public boolean fillCell;
    /** Degrees each photo is turned in its cell. */
    public float rotation;
    /** Pixels between cells; each cell gives up half of it on every side. */
    public int borderWidth;

    public ComposeLayoutInfo(List<List<Point>> points, List<List<PointF>> corners, ArrayList<Bitmap> bitmaps, int borderColor, boolean mirror, boolean fillCell, float rotation) {
        this.points = points;
        this.corners = corners;
        this.bitmaps = bitmaps;
        this.borderColor = borderColor;
        this.mirror = mirror;
        this.fillCell = fillCell;
        this.rotation = rotation;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
}
