/*
 * Draws a ship image ringed by glowing arc segments and crossed by two columns of glowing tick
 * rows, and lets the user paint single segments or rows with the color set through setColor.
 * onSizeChanged fits the ship, lays out the circle and tick band, and builds the paints and the
 * angle table, so it must run before onDraw. A touch inside the circle is turned into a clockwise
 * angle, snapped by sectorAt to the start angle of a 5-degree arc, and stored in arcColors. A
 * touch in the tick band picks one of 22 rows in tickColors. The listener receives arcs as 1 to 40
 * and rows as 41 to 62, and black clears an entry.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

import java.util.HashMap;

public class StartWarShipView extends View implements View.OnTouchListener {
    private int shipRes = R.drawable.tz_img_spaceship;
    private int shipRes2 = R.drawable.tz_img_spaceship_2;
    /** The theme's ship, fitted again to each new size. */
    private int themeShipRes = shipRes;
    private boolean touchEnabled = false;
    private Bitmap shipBitmap = null;
    private int bitmapX;
    private int bitmapY;
    private Paint bitmapPaint = new Paint();
    private Paint arcPaint = new Paint();
    private Paint tickPaint = new Paint();
    private int centerX;
    private int centerY;
    private RectF arcRect;
    private float arcSweep = 5;
    /**
     * arcStart is 45 - 30 = 15 degrees; sectorAt uses half of it, 7.5, as the start of each sector
     * within its 45-degree slot.
     */
    private float arcStart = 45 - 6 * arcSweep;
    /**
     * This initializer runs after the super constructor, so getContext already works here; at
     * density 2, 8 dp gives 16 px.
     */
    private int strokeWidth = dpToPx(8);
    private int radius;
    private BlurMaskFilter[] blurFilters;
    private int selectedColor = Color.GREEN;
    /**
     * Keyed by an arc's start angle in whole degrees, as returned by sectorAt; a missing key reads
     * as 0.
     */
    private SparseIntArray arcColors = new SparseIntArray();
    /**
     * Keyed by tick row, 0 to 21.
     */
    private SparseIntArray tickColors = new SparseIntArray();
    private OnShipSelectListener listener;
    /**
     * Maps each arc start angle that sectorAt can return to the segment number sent to the
     * listener.
     */
    private HashMap<Integer, Integer> angleToIndex = new HashMap<>();

    private float lastX = 0;
    private float lastY = 0;
    private float tickTop;
    private float tickBottom;
    private float tickRegionHeight;
    private float tickStep;
    private float leftX;
    private float rightX;
    private boolean touching;

    public StartWarShipView(Context context) {
        super(context);
        // The software layer lets the BlurMaskFilter glow render, since hardware-accelerated
        // canvases do not apply blur mask filters.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    public StartWarShipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    public StartWarShipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fits src inside the target while keeping its aspect ratio, pinning the side with the larger
     * ratio. The other side is computed in integers and so rounded down: for example, 300 by 200
     * fitted into 504 by 768 gives 504 by 336.
     */
    private int[] fitSize(Bitmap src, int dstWidth, int dstHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        float widthRatio = (float) srcWidth / dstWidth;
        float heightRatio = (float) srcHeight / dstHeight;
        int fitWidth;
        int fitHeight;
        if (widthRatio > heightRatio) {
            fitWidth = dstWidth;
            fitHeight = srcHeight * fitWidth / srcWidth;
        } else {
            fitHeight = dstHeight;
            fitWidth = srcWidth * fitHeight / srcHeight;
        }
        return new int[]{fitWidth, fitHeight};
    }

    private void loadShip(int res) {
        themeShipRes = res;
        // Before layout there is no size to fit the ship to; onSizeChanged loads it then.
        if (getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap tempShip = BitmapFactory.decodeResource(getResources(), res);
        int rawWidth = tempShip.getWidth();
        int rawHeight = tempShip.getHeight();
        // Leaves six stroke widths across and two down as room for the glowing ring; with a 600 by
        // 800 view and 16 px strokes, the ship is fitted into 504 by 768.
        int[] dstSize = fitSize(tempShip, (int) (getWidth() - strokeWidth * 6.0f), (int) (getHeight() - strokeWidth * 2.0f));
        int dstWidth = dstSize[0];
        int dstHeight = dstSize[1];
        Matrix matrix = new Matrix();
        matrix.postScale((float) dstWidth / rawWidth, (float) dstHeight / rawHeight);
        shipBitmap = Bitmap.createBitmap(tempShip, 0, 0, rawWidth, rawHeight, matrix, true);
    }

    /**
     * Only themes 1 and 2 change the ship; any other value is ignored.
     */
    public void setTheme(int theme) {
        int shipResId;
        switch (theme) {
            case 1:
                shipResId = shipRes;
                break;
            case 2:
                shipResId = shipRes2;
                break;
            default:
                return;
        }
        loadShip(shipResId);
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw glowing arcs, one pass per blur filter
        for (BlurMaskFilter blurMaskFilter : blurFilters) {
            arcPaint.setMaskFilter(blurMaskFilter);
            for (int i = 0; i < arcColors.size(); i++) {
                int key = arcColors.keyAt(i);
                arcPaint.setColor(arcColors.get(key));
                canvas.drawArc(arcRect, key, arcSweep, false, arcPaint);
            }
        }

        if (shipBitmap != null)
            canvas.drawBitmap(shipBitmap, bitmapX, bitmapY, bitmapPaint);

        // draw glowing tick lines, one pass per blur filter
        for (BlurMaskFilter blurMaskFilter : blurFilters) {
            tickPaint.setMaskFilter(blurMaskFilter);
            for (int i = 0; i < tickColors.size(); i++) {
                int key = tickColors.keyAt(i);
                tickPaint.setColor(tickColors.get(key));
                // Row key spans one tickStep down from tickTop and is drawn as the same short
                // vertical segment in the left and right columns. Ticks are drawn after the ship,
                // so they appear on top of it.
                float tickStartY = tickTop + key * tickStep;
                float tickEndY = tickStartY + tickStep;
                canvas.drawLine(leftX, tickStartY, leftX, tickEndY, tickPaint);
                canvas.drawLine(rightX, tickStartY, rightX, tickEndY, tickPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ship of the theme last set, theme 1 at first.
        loadShip(themeShipRes);

        // The ship is centred across and sits two stroke widths below the top. The circle's
        // diameter is the ship's width, so the top of the circle meets the top of the ship.
        bitmapX = (getWidth() - shipBitmap.getWidth()) / 2;
        bitmapY = strokeWidth * 2;
        radius = (getWidth() - bitmapX * 2) / 2;
        centerX = bitmapX + radius;
        centerY = bitmapY + radius;
        // The tick columns and band are fixed fractions of the ship image: the columns sit at
        // 13.5% and 88% of its width, and the band starts at 59% of its height and covers 30.5% of
        // it.
        leftX = bitmapX + shipBitmap.getWidth() * 0.135f;
        rightX = bitmapX + shipBitmap.getWidth() * 0.880f;
        tickTop = bitmapY + shipBitmap.getHeight() * 0.590f;
        tickRegionHeight = shipBitmap.getHeight() * 0.305f;
        tickBottom = tickTop + tickRegionHeight;
        // One step for each of the 22 rows (0 to 21).
        tickStep = tickRegionHeight / 22;

        // drawArc measures angles clockwise from the 3 o'clock direction, the same frame onTouch
        // converts touches into.
        arcRect = new RectF(bitmapX, bitmapY, bitmapX + radius * 2, bitmapY + radius * 2);

        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);

        blurFilters = new BlurMaskFilter[]{
                new BlurMaskFilter(5f, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(10f, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(15f, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(20f, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(25f, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(30f, BlurMaskFilter.Blur.SOLID),
                null
        };

        tickPaint.setAntiAlias(true);

        // The tick width is in raw pixels, unlike the arc stroke, which comes from dp.
        tickPaint.setStrokeWidth(10);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Segment numbers run clockwise from the arc starting at 107 degrees: two arcs in slot 2,
        // six in each of slots 3 to 7 and slot 0, then two in slot 1, 40 in all. A key that does
        // not equal a value sectorAt returns would leave its arc coloured but not reported.
        angleToIndex.put(107, 1);
        angleToIndex.put(112, 2);
        angleToIndex.put(142, 3);
        angleToIndex.put(147, 4);
        angleToIndex.put(152, 5);
        angleToIndex.put(157, 6);
        angleToIndex.put(162, 7);
        angleToIndex.put(167, 8);
        angleToIndex.put(187, 9);
        angleToIndex.put(192, 10);
        angleToIndex.put(197, 11);
        angleToIndex.put(202, 12);
        angleToIndex.put(207, 13);
        angleToIndex.put(212, 14);
        angleToIndex.put(232, 15);
        angleToIndex.put(237, 16);
        angleToIndex.put(242, 17);
        angleToIndex.put(247, 18);
        angleToIndex.put(252, 19);
        angleToIndex.put(257, 20);
        angleToIndex.put(277, 21);
        angleToIndex.put(282, 22);
        angleToIndex.put(287, 23);
        angleToIndex.put(292, 24);
        angleToIndex.put(297, 25);
        angleToIndex.put(302, 26);
        angleToIndex.put(322, 27);
        angleToIndex.put(327, 28);
        angleToIndex.put(332, 29);
        angleToIndex.put(337, 30);
        angleToIndex.put(342, 31);
        angleToIndex.put(347, 32);
        angleToIndex.put(7, 33);
        angleToIndex.put(12, 34);
        angleToIndex.put(17, 35);
        angleToIndex.put(22, 36);
        angleToIndex.put(27, 37);
        angleToIndex.put(32, 38);
        angleToIndex.put(62, 39);
        angleToIndex.put(67, 40);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            default:
                break;
        }
        // With touch disabled, the event is not consumed.
        if (!touchEnabled)
            return false;
        float x = event.getX();
        float y = event.getY();

        // An unchanged position is consumed without being applied again.
        if (x == lastX && y == lastY)
            return true;
        lastX = x;
        lastY = y;

        // Any touch above the bottom of the ring plus one stroke counts as an arc touch, even over
        // the ship; only lower touches can reach the tick band.
        if (y < centerY + radius + strokeWidth) {
            double angle;
            float dX = x - centerX;
            // dY is flipped so that positive means up.
            float dY = -1 * (y - centerY);
            int xPolarity = 0;
            int yPolarity = 0;
            float rotation = 0;
            // The quadrant chooses an offset that turns the acute angle a from the x axis into a
            // clockwise angle: up-right gives 360 - a, down-right gives a, up-left gives 180 + a,
            // and down-left gives 180 - a.
            if (dX > 0) {
                xPolarity = 1;
                rotation = 0;
                if (dY > 0) {
                    yPolarity = 1;
                    rotation = -360;
                } else if (dY < 0) {
                    yPolarity = -1;
                } else {
                    yPolarity = 0;
                }
            } else if (dX < 0) {
                xPolarity = -1;
                rotation = 0;
                if (dY > 0) {
                    yPolarity = 1;
                    rotation = 180;
                } else if (dY < 0) {
                    yPolarity = -1;
                    rotation = -180;
                } else {
                    yPolarity = 0;
                }
            } else {
                xPolarity = 0;
                if (dY > 0)
                    yPolarity = 1;
                else if (dY < 0)
                    yPolarity = -1;
                else
                    yPolarity = 0;
            }

            // Touches further than the radius plus two strokes from the centre are ignored.
            if (Math.pow(dX, 2) + Math.pow(dY, 2) <= Math.pow(radius + strokeWidth * 2, 2)) {
                dX = x - centerX;
                dY = -1 * (y - centerY);
                double radian = Math.atan(Math.abs(dY / dX));
                angle = Math.abs(Math.toDegrees(radian) + rotation);
            } else {
                // do nothing if touch points not in the circle.
                return true;
            }
            int segment = sectorAt(angle);
            if (segment == -1)
                return true;
            // Absent entries read as 0, which is not Color.BLACK, so picking black on an empty arc
            // still invalidates the view and reports.
            if (arcColors.get(segment) != selectedColor) {
                if (selectedColor != Color.BLACK) {
                    arcColors.put(segment, selectedColor);
                } else {
                    arcColors.delete(segment);
                }
                invalidate();

                // Without a listener, the change is only drawn.
                if (listener == null) {
                    return true;
                }

                Integer index = angleToIndex.get(segment);
                if (index != null) {
                    listener.onSelect(index, selectedColor);
                }
            }
        } else if (y >= tickTop && y <= tickBottom) {
            // The row is the floor of the distance below tickTop divided by tickStep; a y equal to
            // tickBottom gives 22 and is dropped.
            int index = (int) ((y - tickTop) / tickStep);
            if (index < 0 || index > 21)
                return true;
            if (tickColors.get(index) != selectedColor) {
                if (selectedColor != Color.BLACK) {
                    tickColors.put(index, selectedColor);
                } else {
                    tickColors.delete(index);
                }
                invalidate();

                if (listener == null) {
                    return true;
                }
                // Rows are reported after the 40 arcs, as 41 to 62.
                listener.onSelect(41 + index, selectedColor);
            }
        }
        return true;
    }

    /**
     * Returns the start angle, truncated to int, of the 5-degree arc that contains angle, or -1 if
     * it lies outside every arc. Slot i begins at 45i + 7.5 and holds six arcs, while slots 1 and
     * 2 begin 10 degrees later and hold two. For 13 degrees, slot 0 gives (int)((13 - 7.5) / 5) =
     * 1, so the start is 7.5 + 5 = 12.5, returned as 12.
     */
    private int sectorAt(double angle) {
        for (int i = 0; i < 8; i++) {
            // sectors 1 and 2 only span two segments
            if (i == 1 || i == 2) {
                float offset = 45 * i + arcStart / 2 + arcSweep * 2;
                if (angle >= offset && angle <= offset + arcSweep * 2)
                    return (int) ((int) ((angle - offset) / arcSweep) * arcSweep + offset);
            } else {
                float offset = 45 * i + arcStart / 2;
                if (angle >= offset && angle <= offset + arcSweep * 6)
                    return (int) ((int) ((angle - offset) / arcSweep) * arcSweep + offset);
            }
        }
        return -1;
    }

    /**
     * Black clears an entry instead of painting it; the color only takes effect on later touches.
     */
    public void setColor(int color) {
        selectedColor = color;
    }

    public void setOnColorChangeListener(OnShipSelectListener listener) {
        this.listener = listener;
    }

    /**
     * segment is 1 to 40 for arcs and 41 to 62 for tick rows.
     */
    public interface OnShipSelectListener {
        void onSelect(int segment, int color);
    }
}
