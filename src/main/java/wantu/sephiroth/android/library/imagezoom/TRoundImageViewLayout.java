package wantu.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.ComposeLayoutInfo;

/**
 * Draws photos in a template's cells, each clipped to its rounded outline, with gaps between.
 */
public class TRoundImageViewLayout extends View {

    private ComposeLayoutInfo info;
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint stroke = new Paint();

    public TRoundImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configByInfo(ComposeLayoutInfo info) {
        this.info = info;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(info.borderWidth);
        updateBitmaps(info.bitmaps);
    }

    public void updateBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = new ArrayList<Bitmap>(bitmaps);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (info == null) {
            return;
        }
        // drawColor blends over the background, so colour 0 leaves it showing
        canvas.drawColor(info.borderColor);
        for (int i = 0; i < info.points.size() && i < bitmaps.size(); i++) {
            Path cell = outline(info.points.get(i), info.corners.get(i));
            // a stroke along the outline covers half the border width on each side of it
            if (info.borderWidth > 0) {
                Path edge = new Path();
                stroke.getFillPath(cell, edge);
                cell.op(edge, Path.Op.DIFFERENCE);
            }
            Bitmap bitmap = bitmaps.get(i);
            RectF bounds = new RectF();
            cell.computeBounds(bounds, true);
            float sx = bounds.width() / bitmap.getWidth(), sy = bounds.height() / bitmap.getHeight();
            float scale = info.fillCell ? Math.max(sx, sy) : Math.min(sx, sy);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postScale(info.mirror ? -scale : scale, scale);
            matrix.postRotate(info.rotation);
            matrix.postTranslate(bounds.centerX(), bounds.centerY());
            canvas.save();
            canvas.clipPath(cell);
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }
    }

    // each corner is cut back by its radius along both edges and bent with a curve
    private Path outline(List<Point> points, List<PointF> corners) {
        Path path = new Path();
        int n = points.size();
        for (int i = 0; i < n; i++) {
            Point p = points.get(i);
            PointF radius = corners.isEmpty() ? new PointF() : corners.get(i);
            PointF from = alongEdge(p, points.get((i + n - 1) % n), radius);
            PointF to = alongEdge(p, points.get((i + 1) % n), radius);
            if (i == 0) {
                path.moveTo(from.x, from.y);
            }
            path.lineTo(from.x, from.y);
            path.quadTo(p.x, p.y, to.x, to.y);
        }
        path.close();
        return path;
    }

    // the point on edge p-q at the radius from p: the x radius if it is horizontal, y if vertical
    private PointF alongEdge(Point p, Point q, PointF radius) {
        float dx = q.x - p.x, dy = q.y - p.y;
        float part = (float) Math.hypot(dx * radius.x, dy * radius.y) / (dx * dx + dy * dy) * getResources().getDisplayMetrics().density;
        return new PointF(p.x + dx * part, p.y + dy * part);
    }
}
