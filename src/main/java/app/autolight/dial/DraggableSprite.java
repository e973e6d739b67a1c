/*
 * A sprite whose horizontal drag sets progress in [0, 1]. Each frame, draw eases displayProgress
 * toward 0.25 + 0.75 × progress and uses it both to rotate its bitmap (× 360°) and to scale it. A
 * press snapshots progress and the touch x, and a release returns the scale target to 1.
 */
package app.autolight.dial;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 可拖动精灵
 */
public class DraggableSprite extends SpriteNode {

    public DraggableSprite(String text, int shapeType, float viewWidth, float viewHeight, float width, float height, boolean boldText, int strokeMode, float strokeWidth) {
        super(text, shapeType, viewWidth, viewHeight, width, height, boldText, strokeMode, strokeWidth);
        wrapAngles = false;
        setRotationSpring(1f, 0.8f, 2.5f);
        // This runs while progress still holds its field initializer 0.5, so the starting rotation
        // is 360° and displayProgress starts at 0.65.
        setRotation(progress * 720f, true);
        progress = 0.5f;
        displayProgress = progress * 0.7f + 0.3f;

        setTileScale(1.20f, 1.20f, false);
        setTextColor(0, 0, 0, 0, true);
    }

    public float
            progress = 0.5f, lastProgress = progress, displayProgress,
            dragStartX = 0.0f;

    @Override
    public void onTouchDrag(float nx, float ny) {
        // Works only while pressed is set, which happens on a touch-down hit and is cleared on
        // release. progress is clamped to [0, 1].
        if (pressed) {
            // Each normalized unit of x moves progress by 1.667, so about 0.6 of the screen width
            // spans the whole range; from 0.5, a drag of +0.15 gives 0.75.
            progress = lastProgress + (nx - dragStartX) * 1.667f;
            if (progress > 1)
                progress = 1;
            if (progress < 0)
                progress = 0;
        }
    }


    @Override
    public void draw(Canvas canvas, android.graphics.Paint paint) {
        colorCurrent[textIndex][0] = 0.0f;
        super.draw(canvas, paint);
        float pro = 0.25f + progress * 0.75f, delta = pro - displayProgress;
        // Closes 13% of the gap each frame: from 0.65 toward 1.0, the first step gives about
        // 0.6955.
        displayProgress += delta * 0.13f;
        if (Math.abs(delta) > 0.001f) {
            setRotation(displayProgress * 360f, true);
        }
        halfWidth = this.image.getWidth() * 0.5f;
        canvas.save();
        canvas.translate(getScreenX(), getScreenY());
        canvas.scale(displayProgress, displayProgress);
        canvas.rotate(rotation);
        paint.setAlpha(255);
        canvas.drawBitmap(image, -halfWidth, -halfWidth, paint);
        canvas.restore();
    }
    public float halfWidth;
    @Override
    public void onTouchDown(float nx, float ny) {
        // When this sprite was the hit, pressed is already true here, because dispatchAction sets
        // it in its first pass before this second-pass call.
        if (pressed) {
            lastProgress = progress;
            dragStartX = nx;
            setScaleTarget(1.2f);
        }
    }

    @Override
    public void onTouchUp(float tx, float ty) {
        setScaleTarget(1.0f);
    }

}
