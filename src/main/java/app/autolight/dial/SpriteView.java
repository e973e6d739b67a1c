/*
 * A full-screen View that owns a list of top-level sprite slots, draws them back to front every
 * frame and turns raw touches into sprite callbacks. Both constructors copy the display size into
 * static SpriteNode fields shared by every sprite, call onInit, then run onStart on a new thread.
 * onDraw re-sorts the slots by depth only after an add, draws them and calls invalidate to request
 * the next frame. onTouchEvent normalizes each touch, tracks the drag threshold and a smoothed
 * velocity, and passes an action code to dispatchAction, which hit-tests the front-most sprites
 * first.
 */
package app.autolight.dial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础画布----类似LAYOUT
 */
public class SpriteView extends View {
    /**
     * touchX/touchY hold the latest raw pixels, and normX/normY the same values divided by screen
     * width and height. downX/downY keep the touch-down point for the drag threshold, and
     * lastX/lastY the previous move for velocity.
     */
    public float
        touchX, touchY,
        normX, normY,
        downX, downY, lastX, lastY
    ;
    public boolean dragging = false;

    public Context context;

    public List<DialState> slots;

    public Paint paint;
    public PaintFlagsDrawFilter drawFilter;
    public float aspect = 1f;

    public float screenWidth, screenHeight;
    /**
     * Every add sets this so the next onDraw rebuilds depthOrder, which lists slot indexes by
     * descending offset.
     */
    public boolean sortDirty = true;
    public DepthEntry [] depthOrder = new DepthEntry[0];


    public class DepthEntry {
        public int index;
        public float depth;

        public DepthEntry(int index, float depth) {
            this.index = index;
            this.depth = depth;
        }
    }

    public void onStart() {
    }

    public SpriteView(Context context) {
        super(context);
        this.context = context;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // These are static fields, so the most recently built view sets the design size for all
        // sprites; aspect is height over width, for example 2340 / 1080 ≈ 2.17.
        SpriteNode.designWidth = screenWidth = dm.widthPixels;
        SpriteNode.designHeight = screenHeight = dm.heightPixels;
        aspect = SpriteNode.designHeight / SpriteNode.designWidth;

        SpriteNode.resources = this.getResources();
        paint = new Paint();

        paint.setAntiAlias(true);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        slots = new ArrayList<>();
        // onInit runs before the start thread, so subclasses can add sprites there; onStart then
        // runs away from the UI thread.
        onInit();

        new ViewStartThread(this).start();
    }

    public SpriteView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        SpriteNode.designWidth = screenWidth = dm.widthPixels;
        SpriteNode.designHeight = screenHeight = dm.heightPixels;
        aspect = SpriteNode.designHeight / SpriteNode.designWidth;

        SpriteNode.resources = this.getResources();
        paint = new Paint();

        paint.setAntiAlias(true);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        slots = new ArrayList<>();

        onInit();

        new ViewRestartThread(this).start();
    }

    public void onInit(){}

    public void onTap() {

    }

    /**
     * A null sprite is ignored. Each added sprite gets a full-screen viewport and a new slot, so
     * adding the same sprite twice gives two slots.
     */
    public void addSprite(SpriteNode sp) {
        if (sp == null) return;
        slots.add(new DialState(sp));
        sp.setViewport(0, 0, screenWidth, screenHeight);
        sortDirty = true;
    }

    public void addSpriteWithParams(SpriteNode addition, float depth, boolean draw, boolean isEnabled) {
        if (addition == null) return;
        slots.add(new DialState(addition, depth, draw, isEnabled));
        addition.setViewport(0, 0, this.screenWidth, this.screenHeight);
        sortDirty = true;
    }

    public void addSpriteWithFlags(SpriteNode addition, boolean visible, boolean selectable) {
        if (addition == null) return;
        slots.add(new DialState(addition, visible, selectable));
        addition.setViewport(0, 0, this.screenWidth, this.screenHeight);
        sortDirty = true;
    }

    public boolean handled = false;
    public void onDragStart(){}

    public List<DialState> touchGhosts = new ArrayList<>();



    /**
     * Walks the parent's renderOrder from last to first and recurses before adding each child, so
     * a child's descendants land in touchGhosts ahead of it; indexes beyond the current child
     * count are skipped.
     */
    public void collectChildGhosts(SpriteNode parent) {
        int length = parent.renderOrder.length;
        for ( int i= length - 1; i >= 0; i--) {
            SpriteNode.DepthEntry localIndex = parent.renderOrder[i];
            int childIndex = localIndex.index;
            if(childIndex<parent.children.size()) {
                DialState child = parent.children.get(childIndex);
                if (child != null) {
                    child.owner.syncTransform(false);
                    if (child.owner.children != null && child.owner.children.size() > 0)
                        collectChildGhosts(child.owner);
                    touchGhosts.add(child);
                }
            }

        }
    }

    /**
     * depthOrder is descending, so walking it backwards visits the smallest offset first, which is
     * the slot drawn last and so on top; this makes hit-testing in dispatchAction run front to
     * back.
     */
    public void getTouchGhosts() {
        touchGhosts.clear();
        for ( int i= depthOrder.length - 1; i >= 0; i--) {
            DepthEntry localIndex = depthOrder[i];
            int childIndex = localIndex.index;
            if (childIndex < slots.size()) {

                // 递归获取子节点可用幻影（逆深度顺序）
                SpriteNode parent = slots.get(childIndex).owner;
                parent.syncTransform(false);
                if (parent.children != null && parent.children.size() > 0)
                    collectChildGhosts(parent);

                touchGhosts.add(slots.get(childIndex));

            }
        }
    }

    public void onTouchMove() {}
    public void onTouchDown(){}
    public void onTouchUp() {}
    public long downTime = 0;
    public float velX = 0.0f, velY = 0.0f;

   /**
    * Works in two passes. In the first, only the first active sprite hit gets the discrete
    * callback. In the second, every enabled slot gets the continuous callback whether hit or not.
    * The method always returns false.
    */
   public boolean dispatchAction(int action) {
       //action: 0=down, 1=up, 2=move, 3=drag, 4=tap
       getTouchGhosts();
       handled = false;
       for (DialState slot : touchGhosts) {
           if (slot.active) {
               boolean hit = slot.owner.hitTest(touchX, touchY);
               if (hit) {
                   switch (action) {
                       case 0:
                           slot.owner.onPressed();
                           // Marks the pressed sprite. Dragging in DraggableSprite and the sprite
                           // drag below both require this flag, and release clears it.
                           slot.owner.pressed = true;
                           // Snapshots the origin and the touch start so a later drag moves the
                           // sprite relative to where it was grabbed.
                           if (slot.owner.draggable) {
                               slot.owner.grabOriginX = slot.owner.transform.originX;
                               slot.owner.grabOriginY = slot.owner.transform.originY;
                               slot.owner.grabTouchX = slot.owner.touchX;
                               slot.owner.grabTouchY = slot.owner.touchY;
                           }

                           if (slot.owner.parent != null) slot.owner.parent.onChildPressed(slot.owner);
                           break;
                       case 1:
                           slot.owner.onReleased();
                           break;
                       case 2:
                           slot.owner.onMoved();
                           if (slot.owner.parent != null)
                               slot.owner.parent.onChildMoved(slot.owner);
                           break;
                       case 3:
                           slot.owner.onDragged();
                           if (slot.owner.parent != null)
                               slot.owner.parent.onChildDragged(slot.owner);
                           break;
                       case 4:
                           slot.owner.onTapped();
                           handled = true;
                           if (slot.owner.parent != null)
                               slot.owner.parent.onChildTapped(slot.owner);
                           break;
                   }
                   // Leaving after the first hit means sprites underneath never get the discrete
                   // callback.
                   break;
               }
           }
       }
       // This pass checks enabled rather than active, and runs for every slot whether or not it
       // was hit.
       for (DialState slot : touchGhosts) {
           if (slot.enabled) {
               switch (action) {
                   case 0:
                       slot.owner.onTouchDown(normX, normY);
                       break;
                    case 2:
                        slot.owner.onTouchMove(normX, normY);
                        break;
                    case 1:
                        slot.owner.onTouchUp(normX, normY);
                        // onChildReleased fires only for a sprite that was pressed, and pressed is
                        // then cleared on every enabled slot.
                        if(slot.owner.pressed) if (slot.owner.parent != null) slot.owner.parent.onChildReleased(slot.owner);
                        slot.owner.pressed = false;
                        break;
                    case 3:
                        slot.owner.onTouchDrag(normX, normY);
                        // The target is built in width-ratio units: grabOriginX / designWidth plus
                        // the normalized x drag, and the y drag scaled by designHeight /
                        // designWidth; on a 1080×2340 screen, moving down 0.1 of the height shifts
                        // y by about 0.217.
                        if (slot.owner.draggable && slot.owner.pressed) {
                            // 坐标转换到父空间
                            float localX = slot.owner.grabOriginX / SpriteNode.designWidth + normX - slot.owner.grabTouchX;
                            float localY = (normY - slot.owner.grabTouchY) * SpriteNode.designHeight / SpriteNode.designWidth + slot.owner.grabOriginY / SpriteNode.designWidth;
                            // For a child, the point is made relative to the parent's origin,
                            // scaled by designWidth over the sprite's screenWidth, rotated back by
                            // the parent's angle and divided by its scale; at 90° this gives x =
                            // offsetY / scaleX and y = −offsetX / scaleY.
                            if (slot.owner.parent != null) {
                                slot.owner.parent.syncTransform(true);
                                float pixelScale = SpriteNode.designWidth / slot.owner.screenWidth;
                                float offsetX = (localX - slot.owner.parent.transform.originX / SpriteNode.designWidth) * pixelScale;
                                float offsetY = pixelScale * (localY - slot.owner.parent.transform.originY / SpriteNode.designWidth);
                                Log.w("AFTER", offsetX + "--,--" + offsetY + "--ypix" + (slot.owner.parent.transform.originY));

                                if (slot.owner.parent.transform.angle != 0) {
                                    // 逆旋转到父节点坐标系
                                    float sin = (float) Math.sin(Math.toRadians(slot.owner.parent.transform.angle));
                                    float cos = (float) Math.cos(Math.toRadians(slot.owner.parent.transform.angle));
                                    localX = (offsetY * sin + offsetX * cos) / slot.owner.parent.transform.scaleX;
                                    localY = (offsetY * cos + (-offsetX) * sin) / slot.owner.parent.transform.scaleY;
                                } else {
                                    localX = offsetX / slot.owner.parent.transform.scaleX;
                                    localY = offsetY / slot.owner.parent.transform.scaleY;
                                }
                            }

                            // Writes the target directly and clears positionSettled; this repeats
                            // on every drag event while pressed.
                            slot.owner.positionTargetMode = slot.owner.TARGET_NONE;
                            slot.owner.targetX = localX; slot.owner.targetY = localY;
                            slot.owner.positionSettled = false;
                        }
                        break;
                    case 4:
                        slot.owner.onTouchTap(normX, normY);
                        break;
                }
            }
        }
        // The result is always false, and onTouchEvent does not use it.
        return false;
    }





    @Override
    public void onDraw(Canvas canvas) {
        // Per-frame counters, reset before any sprite draws.
        SpriteNode.updateCount = 0;
        SpriteNode.drawCount = 0;

        canvas.setDrawFilter(this.drawFilter);
        // 深度排序：直接使用 DialState.offset
        if (slots.size() > 0) {
            if (sortDirty) {
                DepthEntry[] array = new DepthEntry[slots.size()];
                int i = 0;
                for (DialState eachState : slots) {
                    array[i] = new DepthEntry(i, eachState.offset);
                    i++;
                }
                // 简单冒泡排序（降序）
                for (int j = 1; j < array.length; j++) {
                    for (i = 0; i < array.length - j; i++) {
                        if (array[i].depth < array[i + 1].depth) {
                            DepthEntry temp = array[i];
                            array[i] = array[i + 1];
                            array[i + 1] = temp;
                        }
                    }
                }
                depthOrder =  array.clone();
                sortDirty = false;
            }

            // 渲染 - 按深度顺序（从大到小），直接渲染 DialState
            if (depthOrder != null && depthOrder.length > 0) {
                for (int i = 0; i < depthOrder.length; i++) {
                    int slotIdx = depthOrder[i].index;
                    if (slotIdx < slots.size() && slots.get(slotIdx) != null) {
                        DialState slot = slots.get(slotIdx);
                        slot.owner.draw(canvas, paint);
                    }
                }
            }

        }
        // Requests another frame at once, so the view redraws continuously.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        normX = touchX / screenWidth;
        normY = touchY / screenHeight;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = this.touchX; downY = this.touchY;
            lastX = this.touchX;
            lastY = this.touchY;
            onTouchDown();
            // downTime is reset on touch-down and again on every move, so it records the latest
            // activity rather than the start of the press.
            downTime = SystemClock.uptimeMillis();
            velX = 0;
            velY = 0;
            dispatchAction(0);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onTouchUp();
            dispatchAction(1);
            // A tap (action 4) follows the release only when the gesture never passed the drag
            // threshold.
            if (!dragging) {
                dispatchAction(4);
                onTap();
            }
            velX = 0;
            velY = 0;
            dragging = false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            downTime = SystemClock.uptimeMillis();
            // Velocity moves half the way toward each event's movement: starting from 0, two
            // 10-pixel moves give 5 and then 7.5.
            velX += 0.50f * (this.touchX - lastX - velX);
            velY += 0.50f * (this.touchY - lastY - velY);
            onTouchMove();
            dispatchAction(2);
            // 移动超过阈值即视为拖动
            if ((this.touchX - downX) * (this.touchX - downX) + (this.touchY - downY) * (this.touchY - downY) > 400) {
                // Moving more than 20 px from the down point (a squared distance over 400) makes
                // this a drag for the rest of the gesture, and the move that crosses the threshold
                // already dispatches action 3.
                dragging = true;
            }

            if (dragging) {
                onDragStart();
                dispatchAction(3);
            }
            lastX = this.touchX;
            lastY = this.touchY;

        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }


}
