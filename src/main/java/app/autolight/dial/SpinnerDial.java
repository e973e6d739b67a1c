/*
 * Draws an arc of 18 dots over 270 degrees whose position runs from 0 to 1, with smoothed easing
 * 10% toward it on each draw. Its tint comes from colorSource.color2, so a RainbowDial must be
 * assigned before the first draw; withBrightness fades that colour toward white as the level
 * drops. A tap toggles between the ends, and a drag moves the position four times as far as the
 * finger, snapped to 17 steps, reporting each change to listener.
 */
package app.autolight.dial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SpinnerDial extends SpriteNode {

    public KnobDial.ListenerAdapter listener;
    public int count = 18;
    public float[] dotRadius;
    public float sweepDeg;
    public float stepDeg;
    public float sweepRad;
    public float arcStep;
    public float arcStepRad;
    public float arcFraction;
    public float snapUnit;
    public float snapHalf;
    public boolean snapEnabled;
    public int color;
    public float position;
    public float smoothed = 0;
    public RainbowDial colorSource;
    public float pressPos;
    public float pressValue;

    public SpinnerDial(float viewWidth, float viewHeight,
                float width,
                float height,
                float strokeWidth) {
        super("", 3,
                viewWidth, viewHeight,
                width, height,
                false,
                2, strokeWidth);

        dotRadius = new float[count];
        sweepDeg = 270;
        // 17 gaps give steps of 270/17, about 15.9 degrees, and a snap unit of 1/17, about 0.0588.
        stepDeg = sweepDeg / (count - 1);
        sweepRad = (float) Math.toRadians(sweepDeg);
        arcStep = stepDeg;
        arcStepRad = (float) Math.toRadians(arcStep);
        arcFraction = arcStep / sweepDeg;
        snapUnit = 1f / (count - 1);
        snapHalf = 0.5f / (count - 1);
        snapEnabled = true;
        position = 0.5f;

        for (int i = 0; i < count; i++) dotRadius[i] = 0;
    }

    /**
     * Blends from white at 0 to the full colour at 1 and keeps alpha; for example, a red channel
     * of 200 at 0.5 gives 255 - 55*0.5 = 227.
     */
    public int withBrightness(int color, float brightness) {
        if (brightness < 0) brightness = 0;
        if (brightness > 1) brightness = 1;
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        int alpha = Color.alpha(color);
        return Color.argb(
                alpha,
                (int) (255 + (r - 255) * brightness),
                (int) (255 + (g - 255) * brightness),
                (int) (255 + (b - 255) * brightness));
    }

    @Override
    public void onTapped() {
        // A position below 0.45 goes to 1 and anything else goes to 0, so the starting 0.5 goes to
        // 0.
        position = position < 0.45f ? 1f : 0f;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);

        smoothed += (position - smoothed) * 0.1f;

        float startAngle = -smoothed * sweepRad;
        float angle = startAngle;

        // The fill fades toward white as smoothed approaches 0.
        color = withBrightness(colorSource.color2, smoothed);

        setFillColor((int) colorCurrent[strokeIndex][0],
                Color.red(color),
                Color.green(color),
                Color.blue(color), false);

        float posPart = 0;
        float d = 1f / (count - 1);
        float r = getWidthPx() * 0.5f;
        float radiusFactor = 1f + strokeWidthRatio;
        r *= radiusFactor;
        float dotRadiusOpen = r * 0.06f;
        float x = getScreenX();
        float y = getScreenY();
        for (int i = 0; i < count; i++) {
            float sinA = (float) Math.sin(angle);
            float cosA = (float) Math.cos(angle);

            // Dot i uses level i/17, so the first dot is white and the last is the full colour.
            paint.setColor(withBrightness(colorSource.color2, posPart));
            posPart += d;

            // Angles stay within ±270 degrees, so no wrap is needed. With 15.9-degree gaps, at
            // most one dot lies within 5 degrees of 0, and that dot grows toward 2.3 times the
            // resting size.
            if (Math.abs(angle) > Math.toRadians(5)) {
                dotRadius[i] += (dotRadiusOpen - dotRadius[i]) * 0.1f;
            } else {
                dotRadius[i] += (dotRadiusOpen * 2.3f - dotRadius[i]) * 0.1f;
            }
            canvas.drawCircle(
                    r * sinA + x,
                    r * cosA + y,
                    dotRadius[i],
                    paint);
            angle += arcStepRad;
        }

    }

    @Override
    public void onTouchUp(float x, float y) {

    }

    @Override
    public void onTouchDown(float x, float y) {
        if (!pressed) return;

        pressPos = x;
        pressValue = smoothed;
    }

    @Override
    public void onTouchDrag(float x, float y) {
        // Works from the press point and the eased value that onTouchDown records. The offset is
        // scaled by 4.
        if (!pressed) return;

        // Example: pressValue 0.5 and a 0.1 move give 0.9, which snaps to (int)(0.9294/0.0588) =
        // 15, so about 0.882.
        position = pressValue + (x - pressPos) * 4f;
        if (position > 1) position = 1f;
        else if (position < 0) position = 0f;
        else if (snapEnabled) {
            position = snapUnit * (int) ((position + snapHalf) / snapUnit);
        }

        if (listener != null) listener.onValue(position);
    }
}
