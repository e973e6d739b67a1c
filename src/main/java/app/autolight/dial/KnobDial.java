/*
 * Draws a knob whose value runs from off (-stepFraction) up to 1, with smoothed easing toward it
 * on each draw to animate the dots. A horizontal drag moves the value from where the dial
 * currently appears and snaps it to dot steps, and a tap toggles between off and half; both report
 * to listener. Mode 1 draws dots along an arc plus an off indicator, and other modes draw a single
 * dot coloured by flipped. setValue moves the dial without calling the listener.
 */
package app.autolight.dial;

import android.graphics.Canvas;
import android.graphics.Paint;

public class KnobDial extends SpriteNode {
    public ListenerAdapter listener;
    public int mode = 1;
    public float value = 0.5f;
    public float smoothed = 0.33f;
    public boolean flipped = false;
    public float pressPos;
    public float pressValue;
    public float radiusScale = 0.7f;
    public float minDotRadius = 0.06f;
    public float maxDotRadius = 0.12f;
    public int dotCount = 9;
    public float sweepDeg;
    public float stepDeg;
    public float sweepRad;
    public float snapStep;
    public float stepRad;
    public float stepFraction;
    public float snapTolerance;
    public float snapUnit;
    public float snapHalfUnit;
    public boolean showRing;
    public boolean snapEnabled;
    public int colorBase;
    public int colorRange;
    public float fullScale;
    public boolean dimmed;

    public KnobDial(int resId,
                    float viewWidth,
                    float viewHeight,
                    int loadMode,
                    float width,
                    float height) {
        super(resId, viewWidth, viewHeight, loadMode, width, height);

        // With 9 dots: sweepDeg = 270*8/9 = 240, stepDeg = 30, stepFraction = 30/240 = 0.125,
        // snapTolerance 0.0625, snapUnit 1/8 = 0.125 and snapHalfUnit 0.0625, so the value snaps
        // to eighths and off is -0.125.
        sweepDeg = 270f * (dotCount - 1) / (float) dotCount;
        stepDeg = sweepDeg / (dotCount - 1);
        sweepRad = (float) Math.toRadians(sweepDeg);
        snapStep = stepDeg;
        stepRad = (float) Math.toRadians(snapStep);
        stepFraction = snapStep / sweepDeg;
        snapTolerance = 0.5f * stepFraction;
        snapUnit = 1f / (dotCount - 1);
        snapHalfUnit = 0.5f / (dotCount - 1);
        showRing = false;
        snapEnabled = true;
        colorBase = 105;
        colorRange = 100;
        fullScale = 1f;
        dimmed = false;
    }

    @Override
    public void onTapped() {
        // Each tap toggles flipped. A value of 0 or more goes to off (setValue turns -1 into
        // -stepFraction), and a negative value goes to 0.5. The listener hears onFlip before
        // onValue.
        flipped = !flipped;
        setValue(value >= 0 ? -1 : 0.5f, false);

        if (listener != null) {
            listener.onFlip(flipped);
            listener.onValue(value);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.update();

        float radius;
        float x = getScreenX();
        float y = getScreenY();
        radius = getHeightPx() * radiusScale;
        float tmp = getWidthPx() * radiusScale;
        if (tmp > radius) radius = tmp;


        if (showRing) {
            paint.setARGB((int) colorCurrent[strokeIndex][0],
                    (int) colorCurrent[strokeIndex][1],
                    (int) colorCurrent[strokeIndex][2],
                    (int) colorCurrent[strokeIndex][3]);
            canvas.drawCircle(x, y, radius * 1.15f, paint);
            paint.setARGB((int) colorCurrent[fillIndex][0],
                    (int) colorCurrent[fillIndex][1],
                    (int) colorCurrent[fillIndex][2],
                    (int) colorCurrent[fillIndex][3]);
            canvas.drawCircle(x, y, radius * 0.85f, paint);
        }

        super.draw(canvas, paint);

        if (!visible) return;

        int alpha = (int) colorCurrent[textIndex][0];
        // Returning here also skips the easing below, so smoothed only moves while the dots are
        // drawn.
        if (alpha == 0) return;

        // The start angle uses smoothed from before this frame's easing. Each draw closes 13% of
        // the gap, so going from 0 toward 1 gives 0.13, then 0.243.
        float startAngle = -smoothed * sweepRad;
        float angle = startAngle;
        float angleStep = sweepRad / (dotCount - 1);

        smoothed += (value - smoothed) * 0.13f;

        if (mode == 1) {
            // When dimmed, the target scale goes from 0.8 at smoothed 0 to 1.0 at smoothed 1,
            // times fullScale.
            setScaleTarget(dimmed ? (smoothed * 0.2f + 0.8f) * fullScale : fullScale);

            // The off indicator sits one step before the first dot and turns red once the value is
            // below -snapTolerance, that is, switched off.
            float sinA = (float) Math.sin(angle - stepRad);
            float cosA = (float) Math.cos(angle - stepRad);
            float r = radius * maxDotRadius;
            if (value > -snapTolerance) {
                paint.setARGB(alpha, 105, 105, 105);

            } else {
                paint.setARGB(alpha, 255, 105, 105);
            }
            canvas.drawCircle(sinA * radius + x, cosA * radius + y, r, paint);

            for (int i = 0; i < dotCount; i++) {
                float sinA2 = (float) Math.sin(angle);
                float cosA2 = (float) Math.cos(angle);
                float t = (float) i / dotCount;
                float r2 = radius * (minDotRadius + (maxDotRadius - minDotRadius) * t);
                // Dot i is at startAngle + i*30 degrees. The dot within half a step of angle 0 is
                // straight below the centre, because x uses sin and y uses cos, and it is drawn
                // blue; for example, dot 4 when smoothed is 0.5. Other dots are grey and get
                // lighter with i, up to 105 + 100*8/9 = 193.
                if (Math.abs(angle) > Math.toRadians(sweepDeg / (dotCount - 1) * 0.5f)) {
                    paint.setARGB(alpha,
                            colorBase + (int) (colorRange * t),
                            colorBase + (int) (colorRange * t),
                            colorBase + (int) (colorRange * t));
                } else {
                    paint.setARGB(alpha, 100, 155, 222);
                }
                canvas.drawCircle(sinA2 * radius + x,
                        cosA2 * radius + y,
                        r2,
                        paint);
                angle += angleStep;
            }
        } else {
            float r = radius * maxDotRadius;
            // In other modes, one dot below the centre shows the flip state: blue and full size
            // when flipped; red otherwise, at 0.75 scale when dimmed.
            if (flipped) {
                paint.setARGB(alpha, 55, 155, 205);
                setScaleTarget(fullScale);
            } else {
                paint.setARGB(alpha, 255, 105, 105);
                setScaleTarget(fullScale * (!dimmed ? 1 : 0.75f));
            }
            canvas.drawCircle(x, y + radius, r, paint);
        }
    }

    @Override
    public void onTouchDown(float x, float y) {
        if (!pressed) return;

        pressPos = x;
        // Starting from smoothed rather than value keeps the drag from jumping while the dial is
        // still easing.
        pressValue = smoothed;
    }

    @Override
    public void onTouchDrag(float x, float y) {
        if (!pressed) return;

        // Example: pressValue 0.5 and a 0.1 move give 0.68, which snaps to (int)(0.7425/0.125) =
        // 5, so 0.625. A result of -0.05 becomes 0, and -0.1 falls below -0.0625, so it goes to
        // off at -0.125.
        value = pressValue + (x - pressPos) * 1.8f;
        if (value > 1) value = 1;
        if (value < -snapTolerance) {
            value = -stepFraction;
        } else if (value < 0) {
            value = 0;
        } else if (snapEnabled) {
            value = snapUnit * (int) ((value + snapHalfUnit) / snapUnit);
        }

        // Flipped changes only past a 0.1 move in either direction, so small jitters leave it
        // alone.
        if (x - pressPos > 0.1f) flipped = true;
        if (x - pressPos < -0.1f) flipped = false;

        if (listener != null) {
            listener.onValue(value);
        }
    }

    /**
     * Clamps like a touch but without snapping or an upper bound. With jump true, smoothed
     * is set too, so the dial jumps instead of easing.
     */
    public void setValue(float value, boolean jump) {
        if (value < -snapTolerance) {
            value = -stepFraction;
        } else if (value < 0) {
            value = 0;
        }

        this.value = value;
        if (jump) smoothed = value;
    }

    interface DialListener {
    }

    /**
     * Empty defaults let a listener override only onFlip or only onValue.
     */
    public static class ListenerAdapter implements DialListener {
        public void onFlip(boolean flipped) {
        }

        public void onValue(float value) {
        }
    }
}
