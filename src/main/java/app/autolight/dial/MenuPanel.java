/*
 * A pop-up panel built from up to three action sprites (left, center, right), an optional top
 * sprite and a text label. open() rebuilds the child list from whichever of these are set, lays
 * them out, sizes the panel and starts it moving and fading in. close() fades the panel and its
 * children and moves it back to 1.5. While the panel is open, draw darkens the whole canvas behind
 * it, and taps on the three action sprites go to defaultListener.
 */
package app.autolight.dial;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

/**
 * 可展开扇形/列表操作菜单
 */
public class MenuPanel extends SpriteNode {

    public DefaultMenuListener defaultListener;
    public SpriteNode leftItem;
    public SpriteNode centerItem;
    public SpriteNode rightItem;
    public SpriteNode topItem;
    public boolean opened = false;
    public boolean closing = false;
    public boolean boldLabel;
    public SpriteNode labelItem;

    public MenuPanel(float width, float height, boolean boldText, int strokeMode, float strokeWidth) {
        super("", width, height, 0.3f, 0.3f, boldText, strokeMode, strokeWidth);
        this.boldLabel = boldText;
        setFillColor(255, 242, 242, 242, true);
        setTextColor(255, 255, 255, 255, true);
        setAlpha(0.0f, true);
        setPositionSpring(1f, 1f, 1.5f);
        setScaleSpring(1.3f, 1.3f, 1.5f);
        setPosition(0.5f, toWidthRatio(0.5f), true);
        labelItem = new SpriteNode("", 1, 1f, 0.05f, this.boldLabel, 2, 0);
        labelItem.setTextColor(255, 255, 255, 255, true);
        labelItem.setFillColor(0, 0, 0, 0, true);
        labelItem.setAlpha(0.0f, true);

    }

    @Override
    public void onChildTapped(SpriteNode child) {
        // Only the three action sprites are forwarded; taps on topItem or labelItem reach no
        // callback, and a null listener ignores every tap.
        if (defaultListener != null) {
            if (child == leftItem)
                defaultListener.onLeftPressed();
            if (child == centerItem)
                defaultListener.onCenterPressed();
            if (child == rightItem)
                defaultListener.onRightPressed();

        }

    }

    public float maskAlpha = 0.0f;
    public float dividerY = 0;

    /**
     * Called on touch-down on a child to enlarge it to 1.3. onChildReleased restores 1.0 on
     * release.
     */
    @Override
    public void onChildPressed(SpriteNode child) {
        child.setScaleTarget(1.3f);
    }

    @Override
    public void onChildReleased(SpriteNode child) {
        child.setScaleTarget(1.0f);
        Log.w("CHILD", child.text + "  released");
    }

    @Override
    public void draw(Canvas canvas, Paint painter) {
        // 背景遮罩在打开时渐显、关闭时渐隐
        maskAlpha += opened ? (0.12f * (165f - maskAlpha)) : ((0.12f) * (-maskAlpha));
        // maskAlpha closes 12% of its gap each frame, toward 165 while opened or toward 0
        // otherwise (from 0 it goes 19.8, then about 37.2), and is truncated to an int alpha for
        // the dark fill.
        canvas.drawARGB((int) maskAlpha, 2, 2, 2);
        super.draw(canvas, painter);
        // The divider is drawn only when some action sprite sits below a label or top sprite, at
        // dividerY panel-heights from the centre; open() sets dividerY, to 0.15, only when it lays
        // out a top sprite with actions.
        if ((leftItem != null || centerItem != null || rightItem != null) && (!"".equals(labelItem.text) || topItem != null)) {
            painter.setARGB((int) colorCurrent[0][0], (int) colorCurrent[strokeIndex][1], (int) colorCurrent[strokeIndex][2], (int) colorCurrent[strokeIndex][3]);
            painter.setStrokeWidth(designHeight * 0.004f);
            canvas.drawLine(getScreenX() - 0.5f * getWidthPx(), getScreenY() + dividerY * getHeightPx(), getScreenX() + 0.5f * getWidthPx(), getScreenY() + dividerY * getHeightPx(), painter);
        }
    }

    public void open() {
        // Every open rebuilds the children from scratch, so setting an item field to null before
        // calling open() removes that item.
        children.clear();
        depthDirty = true;
        float factor;// 纵向偏移量  占个高度比例
        // factor adds up the panel height as a fraction of the screen: 0.2 for a top sprite, 0.2
        // for a label, then 0.2 for the action row without a top sprite or 0.1 with one.
        if (topItem != null) {
            addChild(topItem);
            factor = 0.2f;
        } else {
            factor = 0;
        }
        if (!("".equals(labelItem.text))) {
            this.addChild(labelItem);
            factor += 0.2f;
        }
        boolean added = false;
        if (centerItem != null) {
            addChildWithFlags(centerItem, true, true);
            added = true;
        }
        if (leftItem != null) {
            this.addChildWithFlags(leftItem, true, true);
            added = true;
        }
        if (rightItem != null) {
            addChildWithFlags(rightItem, true, true);
            added = true;
        }
        // The ratio of screen height to the panel's pixel width, used to scale the vertical
        // offsets given to the children.
        float screenRatio = designHeight / this.getWidthPx();
        if (topItem == null) {
            if (added) {
                if (centerItem != null) {
                    // Without a top sprite, the action row sits factor × screenRatio down, which
                    // is 0 with no label and 0.2 × screenRatio with one; three actions go at
                    // −0.333, 0 and 0.333, and two side actions at ±0.2.
                    centerItem.setPosition(0, factor * screenRatio, true);
                    if (leftItem != null) leftItem.setPosition(-0.333f, factor * screenRatio, true);
                    if (rightItem != null) rightItem.setPosition(0.333f, factor * screenRatio, true);
                } else {
                    if (leftItem != null) leftItem.setPosition(-0.2f, factor * screenRatio, true);
                    if (rightItem != null) rightItem.setPosition(0.2f, factor * screenRatio, true);
                }
            }

            factor += added ? 0.2f : 0;
        } else {
            if (added) {
                topItem.setPosition(0, -0.05f * screenRatio, true);
                dividerY = 0.15f;
                float itemY = screenRatio * 0.0975f;

                if (centerItem != null) {
                    centerItem.setPosition(0, itemY, true);
                    if (leftItem != null) leftItem.setPosition(-0.333f, itemY, true);
                    if (rightItem != null) rightItem.setPosition(0.333f, itemY, true);

                } else {
                    if (leftItem != null) leftItem.setPosition(-0.2f, itemY, true);
                    if (rightItem != null) rightItem.setPosition(0.2f, itemY, true);
                }
            } else topItem.setPosition(0, 0, true);
            factor += added ? 0.1f : 0;
        }
        // For example, a label plus actions with no top sprite gives factor 0.4, so on a 1080×2340
        // screen panelHeight is 0.4 × 2340 / 1080 ≈ 0.867. Only shapeType 2 applies it, as
        // baseScaleY with a 0.85 width and the aspect unlocked.
        float panelHeight = factor * designHeight / designWidth;
        if (shapeType == 2) {
            baseScaleX = 0.85f;
            baseScaleY = panelHeight;
            keepAspect = false;
            scaleXYSettled = false;
            cornerSettled = false;
        }
        // Each true/false pair gives a start and then a target: the panel goes from 1.5 toward
        // 0.75, and the panel and every child go from alpha 0 toward 255.
        setPosition(0.5f, toWidthRatio(1.5f), true);

        setPosition(0.5f, toWidthRatio(0.75f), false);

        setAlpha(0.0f, true);

        setAlpha(255.0f, false);
        for (DialState sp : children) {
            sp.owner.setAlpha(0.0f, true);
            sp.owner.setAlpha(255.0f, false);
        }
        // opened is set before the thread starts, so draw begins fading the mask in on the next
        // frame.
        opened = true;
        new MenuOpenThread(this).start();
    }

    public void close() {
        setAlpha(0.0f, false);
        for (DialState sp : children) {
            sp.owner.setAlpha(0.0f, false);
        }
        opened = false;
        closing = false;
        setPosition(0.5f, toWidthRatio(1.5f), false);
    }

    /**
     * Empty callbacks, so a subclass overrides only the buttons it needs.
     */
    public static class DefaultMenuListener implements MenuCallback {
        public void onLeftPressed() {
        }

        public void onCenterPressed() {
        }

        public void onRightPressed() {
        }
    }

    interface MenuCallback {
    }
}
