/*
 * Draws a full ring of 36 dots whose value wraps around 0..1 like an angle, with smoothed
 * following it the shorter way round. Each draw turns the smoothed phase into two colours: color
 * fills this sprite, and color2 is the tint SpinnerDial reads. A horizontal drag moves the value
 * by the raw offset, snapped to 1/36, and wrap brings it back into range on draw and on touch-up.
 * The dot passing angle 0 swells and slides to the centre.
 */
package app.autolight.dial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class RainbowDial extends SpriteNode {
    /**
     * Starts negative so the first onTapped sets 0.5; later taps leave the value alone.
     */
    public float value = -0.25f;
    public float smoothed = 0;
    public int count = 36;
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
    public int color2;
    public KnobDial.ListenerAdapter listener;
    public float pressPos;
    public float pressValue;

    public RainbowDial(float viewWidth, float viewHeight,
                float width,
                float height,
                float strokeWidth) {
        super("", 3,
                viewWidth, viewHeight, width, height,
                false,
                2, strokeWidth);

        // With 36 dots, each step is 10 degrees and the snap unit is 1/36, about 0.0278, with half
        // of it, 1/72, used for rounding.
        dotRadius = new float[count];
        sweepDeg = 360;
        stepDeg = sweepDeg / count;
        sweepRad = (float) Math.toRadians(sweepDeg);
        arcStep = stepDeg;
        arcStepRad = (float) Math.toRadians(arcStep);
        arcFraction = arcStep / sweepDeg;
        snapUnit = 1f / count;
        snapHalf = 0.5f / count;
        snapEnabled = true;

        for (int i = 0; i < count; i++) dotRadius[i] = 0;
    }

    /**
     * Three sines 120 degrees apart around mid, each swinging by amplitude.
     * (150,45) spans 105..195, (127,127) spans 0..254 and (170,85) spans 85..255, all inside a
     * byte.
     */
    public int rgbFromPhase(int mid, int amplitude, float phase) {
        int r = (int) (amplitude * Math.sin(phase) + mid);
        int g = (int) (amplitude * Math.sin(Math.toRadians(120) + phase) + mid);
        int b = (int) (amplitude * Math.sin(Math.toRadians(240) + phase) + mid);
        return Color.argb(255, r, g, b);
    }

    @Override
    public void onTapped() {
        if (value < 0) value = 0.5f;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);

        if (!visible) return;

        value = wrap(value);
        // move towards the target along the shorter way round the circle
        float diff = value - smoothed;
        while (diff > 0.5f) diff -= 1;
        while (diff < -0.5f) diff += 1;
        smoothed += diff * 0.1f;
        smoothed = wrap(smoothed);

        float startAngle = -smoothed * sweepRad;
        // Dot i sits at -smoothed*360 + (i+1)*10 degrees, so the ring turns once as smoothed goes
        // from 0 to 1.
        float angle = startAngle + arcStepRad;


        {
            float p = -startAngle;
            color = rgbFromPhase(
                    150, 45,
                    p);
            color2 = rgbFromPhase(
                    127, 127,
                    p);
        }


        setFillColor((int) colorCurrent[strokeIndex][0],
                Color.red(color),
                Color.green(color),
                Color.blue(color), false);

        float posPart = 0;
        float d = arcStepRad;
        float r = getWidthPx() * 0.5f;
        float radiusFactor = 1f + strokeWidthRatio;
        r *= radiusFactor;
        float dotRadiusOpen = r * 0.06f;
        float x = getScreenX();
        float y = getScreenY();
        for (int i = 0; i < count; i++) {
            float sinA = (float) Math.sin(angle);
            float cosA = (float) Math.cos(angle);

            // posPart steps 10 degrees per dot from 0, so each dot keeps a fixed hue around the
            // ring while the ring rotates.
            paint.setColor(rgbFromPhase(170, 85, posPart));
            posPart += d;

            // Dots are 10 degrees apart, so at most one lies within 4 degrees of angle 0. That dot
            // grows toward 10 times the resting radius at 20% per frame, while the others settle
            // back at 6%.
            if (Math.abs(Math.IEEEremainder(angle, 2 * Math.PI)) > Math.toRadians(4)) {
                dotRadius[i] += (dotRadiusOpen - dotRadius[i]) * 0.06f;
            } else {
                dotRadius[i] += (dotRadiusOpen * 10f - dotRadius[i]) * 0.2f;
            }
            // sizeFactor is 1 at the resting radius and 1 - 9/9 = 0 at ten times that radius, so
            // the swollen dot moves to the centre.
            float sizeFactor = 1 - (dotRadius[i] - dotRadiusOpen) / (9 * dotRadiusOpen);
            canvas.drawCircle(
                    r * sinA * sizeFactor + x,
                    r * cosA * sizeFactor + y,
                    dotRadius[i],
                    paint);
            angle += arcStepRad;
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        value = wrap(value);
    }

    @Override
    public void onTouchDown(float x, float y) {
        if (!pressed) return;

        pressPos = x;
        pressValue = smoothed;
    }

    @Override
    public void onTouchDrag(float x, float y) {
        if (!pressed) return;

        value = pressValue + (x - pressPos);
        // Math.floor keeps rounding right below zero: -0.03 gives floor(-0.58) = -1, so the value
        // becomes -1/36.
        if (snapEnabled) value = snapUnit * (float) Math.floor((value + snapHalf) / snapUnit);

        if (listener != null) {
            listener.onValue(value);
        }
    }

    // brings the value back into the range 0..1
    public float wrap(float value) {
        // Examples: 1.3 becomes 0.3, -0.25 becomes 0.75 and -1.2 becomes 0.8; exactly 1 is kept
        // and not turned to 0.
        if (value > 1) {
            int i = (int) value;
            value -= i;
        }
        if (value < 0) {
            int i = (int) (-value);
            value += (float) (i + 1);
        }
        return value;
    }
}
