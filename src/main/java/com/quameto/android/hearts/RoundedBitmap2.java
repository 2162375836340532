/*
 * Draws a card bitmap clipped to a rounded rectangle, with an optional stroked border, through a
 * single enum instance. getRoundBorderedBitmap2 makes a card-sized ARGB bitmap from the
 * CardsParameters2 sizes and hands it to drawRoundBorderedBitmap2. That method fills a white
 * rounded shape, draws the source over it with SRC_IN so only pixels inside the shape stay, and
 * then strokes the border. The path, paint and rects are fields reused on every call, so calls
 * made at the same time from several threads would overwrite each other's state.
 */
package com.quameto.android.hearts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

enum RoundedBitmap2 {
    roundedBitmap2;

    private final Path roundPath = new Path();
    private final RectF roundRect = new RectF();
    private final Paint roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode roundXfermode;
    private final Rect sheetRect;
    private final Rect dstRect;

    RoundedBitmap2() {
        roundPaint.setFilterBitmap(true);
        roundPaint.setStrokeCap(Paint.Cap.SQUARE);
        roundPaint.setStrokeJoin(Paint.Join.MITER);
        // SRC_IN keeps source pixels only where the destination already has alpha, that is, inside
        // the white shape filled just before.
        roundXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        sheetRect = new Rect();
        dstRect = new Rect();
    }

    public Bitmap getRoundBorderedBitmap2(Bitmap bitmap) {
        CardsParameters2 cardsParam = CardsParameters2.cardsParameters2;
        int cardWidth = cardsParam.getCardsWidth();
        int cardHeight = cardsParam.getCardsHeight();

        Bitmap sourceBitmap = MyBitmap.createBitmap(
                cardsParam.getCardsWidth(), cardsParam.getCardsHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sourceBitmap);

        dstRect.set(0, 0, cardWidth, cardHeight);

        // One column, one row and cell 0,0 make the whole source bitmap the cell that gets drawn.
        drawRoundBorderedBitmap2(canvas, dstRect, bitmap, 1, 1, 0, 0, cardsParam.getBorderWidth(),
                cardsParam.getRoundingRadius(), cardsParam.getBorderColor());

        return sourceBitmap;
    }

    /**
     * dpiColumns and dpiRows split srcBitmap into a grid, and col and row pick one cell from it;
     * both counts must be non-zero or the integer division throws.
     */
    public void drawRoundBorderedBitmap2(Canvas canvas, Rect dstRect, Bitmap srcBitmap, int dpiColumns, int dpiRows, int col, int row, int borderWidth,
                                         float roundRadius, int borderColor) {
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        // The radius grows with the border: width 3 and radius 10 give 14, width 1 leaves it
        // unchanged, and width 0 takes 2 off.
        roundRadius += 2 * (borderWidth - 1);
        // Cell bounds come from integer division, for example srcWidth 1300, 13 columns and col 2
        // give left 200 and right 300.
        sheetRect.set(col * srcWidth / dpiColumns, row * srcHeight / dpiRows,
                (col + 1) * srcWidth / dpiColumns, (row + 1) * srcHeight / dpiRows);
        roundPaint.setColor(0xFFFFFFFF);
        roundPaint.setStyle(Paint.Style.FILL);
        roundRect.set(dstRect);

        // The filled mask is inset by 0.95 px on each side. The inset is undone below, so the
        // border is measured from the full dstRect.
        roundRect.inset(0.95f, 0.95f);
        drawFineRoundRect(canvas, roundRect, roundRadius);
        roundPaint.setXfermode(roundXfermode);
        canvas.drawBitmap(srcBitmap, sheetRect, dstRect, roundPaint);
        // The transfer mode is cleared so the border stroke paints normally rather than being
        // clipped like the image.
        roundPaint.setXfermode(null);

        roundRect.inset(-0.95f, -0.95f);
        roundPaint.setColor(borderColor);
        roundPaint.setStyle(Paint.Style.STROKE);
        // A border width below 1 skips the stroke, leaving only the clipped image.
        if (borderWidth >= 1) {
            roundPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // stroke inside the rect; width 4 gives an inset of 2.
            float roundPadding = 0.5f * borderWidth;
            roundRect.inset(roundPadding, roundPadding);
            drawFineRoundRect(canvas, roundRect, roundRadius);
        }
    }

    private void drawRoundedFragment(float x1, float y1, float x2, float y2) {
        roundPath.quadTo(x1, y1, x2, y2);
    }

    /**
     * Builds four straight sides joined by quadratic curves whose control point is each corner. A
     * radius over half a side makes x1 pass x2, and the sides then overlap.
     */
    private void drawFineRoundRect(Canvas canvas, RectF r, float roundRadius) {
        float RADIUS = roundRadius;

        float x1 = r.left + RADIUS;
        float y1 = r.top + RADIUS;
        float x2 = r.right - RADIUS;
        float y2 = r.bottom - RADIUS;

        // rewind drops the previous contour but keeps the path's storage for reuse.
        roundPath.rewind();
        roundPath.moveTo(r.left, y1);
        drawRoundedFragment(r.left, r.top, x1, r.top);
        roundPath.lineTo(x2, r.top);
        drawRoundedFragment(r.right, r.top, r.right, y1);
        roundPath.lineTo(r.right, y2);
        drawRoundedFragment(r.right, r.bottom, x2, r.bottom);
        roundPath.lineTo(x1, r.bottom);
        drawRoundedFragment(r.left, r.bottom, r.left, y2);
        roundPath.lineTo(r.left, y1);
        roundPath.close();

        canvas.drawPath(roundPath, roundPaint);
    }
}
