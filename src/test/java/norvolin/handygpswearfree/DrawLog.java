/*
 * Wraps drawing so that each text, bitmap and line a view draws, and the colour of its drawPaint
 * fill, is noted while the pixels still reach a real bitmap. Tests call of once and then query the
 * lists.
 */
package norvolin.handygpswearfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a Canvas over a real bitmap of the view's size that also notes what the view draws. */
class DrawLog extends Canvas {

    /**
     * x and y are NaN for matrix draws, which have no single top-left corner.
     */
    record Image(Bitmap bitmap, float x, float y) {}
    record Line(float x1, float y1, float x2, float y2, int colour, float width) {}

    final List<String> texts = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    /**
     * Colour of the latest drawPaint call; it stays 0 if the view never fills with drawPaint.
     */
    int background;

    private DrawLog(Bitmap bm) {
        super(bm);
    }

    static DrawLog of(View v) {
        // The view must already have a non-zero size, or createBitmap throws.
        DrawLog log = new DrawLog(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(log);
        return log;
    }

    List<Line> lines(int colour) {
        // Matches the whole ARGB int, alpha included.
        return lines.stream().filter(l -> l.colour() == colour).toList();
    }

    @Override
    public void drawPaint(Paint paint) {
        background = paint.getColor();
        // Every override passes on to super, so the bitmap still receives the pixels.
        super.drawPaint(paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        images.add(new Image(bitmap, left, top));
        super.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        images.add(new Image(bitmap, Float.NaN, Float.NaN));
        super.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        lines.add(new Line(x1, y1, x2, y2, paint.getColor(), paint.getStrokeWidth()));
        super.drawLine(x1, y1, x2, y2, paint);
    }
}
