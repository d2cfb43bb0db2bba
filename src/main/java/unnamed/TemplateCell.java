package unnamed;

import android.graphics.PointF;

import java.util.List;

/**
 * One photo's place in a template.
 */
public class TemplateCell {

    /** The outline, as fractions 0..1 of the picture's width and height. */
    public List<PointF> points;
    /** The x/y radius in dp rounding the outline at the point of the same index; empty: sharp. */
    public List<PointF> corners;
}
