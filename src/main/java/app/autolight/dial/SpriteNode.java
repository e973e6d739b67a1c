/*
 * Animates and draws one node of a sprite tree on an Android Canvas: a bitmap, a rectangle or
 * rounded rectangle, or a circle, each with optional wrapped text, followed by its children.
 * Setters such as setPosition, setScale and the colour setters store a target and clear a settled
 * flag. update() then moves each unsettled channel one step, using spring, clamp and damping, and
 * snaps it to its target once it is close and slow. draw() runs update() only when needsRefresh is
 * false. It then hides root sprites that lie fully off screen, draws the shape around its pivot,
 * and draws children in depth order. syncTransform() must run before hitTest(), which reads the
 * accumulated transform it writes. Sizes and positions are in units that toPixels() multiplies by
 * screenWidth.
 */
package app.autolight.dial;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/*
	A sprite class for drawing images & shapes on a canvas.

	Animated properties only advance when update() runs;
	draw() calls it whenever the last update has already been drawn.
*/
public class SpriteNode{
	/**
	 * Shared by every sprite and set by loadImage. While it is null, the bitmap loaders return a
	 * blank 100x100 bitmap instead of decoding a resource.
	 */
	static public Resources resources;
	/*
		The design width and height of the screen (1080w1920h by default)
	*/
	public static float designWidth = 1080, designHeight = 1920;
	/*
		updateCount counts the update() calls in which something moved,
		drawCount counts the draw() calls that drew something.
	*/
	static public int updateCount = 100, drawCount = 100;
	/*
		Linear versus easey movement.
		Easey movement sets the velocity straight from the distance to the
		target, whereas linear movement accumulates velocity towards it.
	*/
	public static int MODE_LINEAR = 1, MODE_EASE = 0;

	/*
		True if children need to be arranged by their order.
	*/
	public boolean depthDirty = true;
	/*
		Keeps track of which sprite is the parent of this sprite.
	*/
	public SpriteNode parent = null;
	/*
		Keeps track of which sprites are children of this sprite.
	*/
	public List<DialState> children = new ArrayList<>();
	/**
	 * Written by syncTransform and read by hitTest. It holds the on-screen pixel origin, the scale
	 * accumulated down the parent chain and the total angle in degrees.
	 */
	public Transform transform = new Transform(0, 0, 1, 1, 0);
	/*
		A string used as text for shapes. It holds "null" until
		a constructor sets it.
	*/
	public String text = "null";
	/**
	 * unitMode compares against this value. When they match, toPixels multiplies by screenWidth;
	 * any other unitMode uses screenHeight.
	 */
	public int UNIT_WIDTH = 0;
	/**
	 * TARGET_NONE chases a target value and can snap and settle. TARGET_TRACK drives the velocity
	 * toward velXTarget, rotationVelTarget or scaleFollowTarget, and update() never marks that
	 * channel settled.
	 */
	public int TARGET_NONE = 0, TARGET_TRACK = 1;
	public boolean draggable = false;
	/**
	 * update() sets this and draw() clears it at its end, so a frame that already called update()
	 * does not step the animation a second time inside draw().
	 */
	public boolean needsRefresh = false;
	/**
	 * Skips the fill of shapes 2 and 3, and selects the smaller corner-radius factor when a
	 * rounded rectangle is stroked.
	 */
	public boolean fillDisabled = false;
	/**
	 * Multiplies the hit-test box of every shape type. setTileScale sets it together with
	 * keepAspect.
	 */
	public float tileScaleX = 1, tileScaleY = 1;
	/**
	 * In hitTest, widens the smaller of the box width and height, and of the two pivot offsets, to
	 * match the larger.
	 */
	public boolean keepAspect = false;
	/**
	 * When true, wrapAngleDelta folds a difference into the range -180..180, so rotation takes the
	 * short way round.
	 */
	public boolean wrapAngles = true;
	/**
	 * Longer text is cut to maxTextLength - 3 characters plus "...". A value below 3 makes
	 * substring throw for any text longer than it.
	 */
	public int maxTextLength = 1000;
	/**
	 * Fraction of the sprite box, on each axis, that drawWrappedText sizes the text block to fill.
	 */
	public float textFitRatio = 0.9f;
	public float textWidthScale = 1f;
	public float textHeightScale = 1f;
	/**
	 * Shift the text by this fraction of the sprite's pixel width (X) and of toPixels(scaleY) (Y).
	 */
	public float textOffsetRatioX = 0f, textOffsetRatioY = 0f;
	public float rotationTarget = 0, rotationVelTarget = 0;
	/**
	 * Current width and height in units. update() pulls them toward baseScaleX and baseScaleY.
	 * With screenWidth 1080, a scaleX of 0.5 is 540 px.
	 */
	public float scaleX = 0.1f, scaleY = 0.1f;
	/*
		The pixel size that one width unit and one height unit map to.
	*/
	public float screenWidth = 1080, screenHeight = 1920;
	/**
	 * scale is the animated uniform factor chasing scaleTarget. scaleXMul and scaleYMul stretch
	 * further at draw time; the circle constructors set scaleYMul to height/width.
	 */
	public float scale = 1, scaleXMul = 1, scaleYMul = 1;
	/**
	 * Added to rotation in draw, syncTransform and culling. update() never animates it.
	 */
	public float rotationOffset = 0;
	/**
	 * Multiplies only the radius of the circle stroke.
	 */
	public float strokeScale = 1f;
	/*
		Base spring, damping and speed-limit values. The spring
		setters multiply these to get the values used by update().
	*/
	public float tweenDivision = 5f,
		positionSpringBase = 0.2f, positionDampBase = 0.17f,
		rotationDampBase = 0.13f, scaleDampBase = 0.15f,
		rotationSpringBase = 0.2f, scaleSpringBase = 0.18f;
	/**
	 * Base speed limits, in units per step and, for rotation, degrees per step. The spring setters
	 * scale them into maxPosSpeed, maxRotSpeed and maxScaleSpeed.
	 */
	public float maxRotSpeedBase = 10f,
		maxScaleSpeedBase = 1f,
		maxPosSpeedBase = 4f;
	/**
	 * Clamp for the size and corner velocities. No setter here changes it, so it keeps the value
	 * it gets on the next line.
	 */
	public float maxScaleVelSpeed;
	/**
	 * The chained assignment gives both maxScaleVelSpeed and maxPosSpeed the value maxPosSpeedBase
	 * (4). Field initialisers run in declaration order, so the bases are already set at this
	 * point.
	 */
	public float maxPosSpeed = maxScaleVelSpeed = maxPosSpeedBase,
		maxRotSpeed = maxRotSpeedBase,
		maxScaleSpeed = maxScaleSpeedBase;
	/**
	 * Working values read by update(). They start equal to the bases and the spring setters
	 * overwrite them. tweenDivisorCopy divides every LINEAR-mode step.
	 */
	public float tweenDivisorCopy = tweenDivision,
		positionSpring = positionSpringBase,
		rotationSpring = rotationSpringBase,
		scaleSpring = scaleSpringBase,
		positionDamp = positionDampBase,
		rotationDamp = rotationDampBase,
		scaleDamp = scaleDampBase;
	/**
	 * snapDist and snapSpeed gate position, size and corner snapping. snapScaleDist and
	 * snapScaleSpeed gate scale, and snapRotDist and snapRotSpeed, in degrees, gate rotation.
	 */
	public float snapDist = 0.0004f,
		snapSpeed = 0.005f,
		snapScaleDist = 0.002f,
		snapScaleSpeed = 0.0008f,
		snapRotDist = 0.1f,
		snapRotSpeed = 0.1f,
		snapFactor = 2f;
	/**
	 * scaleVelMul multiplies positionSpring and scaleDampMul multiplies positionDamp for the size
	 * channel only.
	 */
	public float scaleVelMul = 1f,
		scaleDampMul = 1f;
	/**
	 * shapeType 0 draws a bitmap and text, 1 a bitmap and text with stroke or fill style, 2 a
	 * rectangle or rounded rectangle, and 3 a circle. For shapes 2 and 3, strokeMode 0 fills, 1
	 * strokes, and 2 does both.
	 */
	public int shapeType = 0,
		strokeMode = 0;
	/**
	 * Stroke width is strokeWidthRatio times the shorter side in pixels. Corner radii are in units
	 * and are animated by update().
	 */
	public float strokeWidthRatio = 0.01f,
		cornerRadiusX = 0f,
		cornerRadiusY = 0f,
		cornerVelX = 0f, cornerVelY = 0f;
	/**
	 * The size and corner channels also follow positionMode, not scaleMode.
	 */
	public int positionMode = MODE_LINEAR, scaleMode = MODE_LINEAR, rotationMode = MODE_LINEAR;
	public int positionTargetMode = TARGET_NONE, scaleTargetMode = TARGET_NONE, rotationTargetMode = TARGET_NONE;
	/*
		Unit mode with which any value is multiplied by in toPixels()
	*/
	public int unitMode = UNIT_WIDTH;
	/**
	 * Row indices into the three colour arrays. The text row's alpha also gates every bitmap draw.
	 */
	public int fillIndex = 0, textIndex = 1, strokeIndex = 2;
	public int colorMode = MODE_EASE;
	/**
	 * Color tuning. colorSmoothing is the LINEAR gain on the gap, colorGain scales each step, and
	 * colorVelLimit and colorVelDamp clamp and damp the velocity.
	 */
	public float colorSmoothing = 0.2f, colorGain = 0.8f, colorVelLimit = 20, colorVelDamp = 0.1f;
	/**
	 * Three rows (fill, text, stroke by default) of ARGB components held as floats, nominally
	 * 0..255. resolveColor clamps them when building a colour.
	 */
	public float[][] colorCurrent = new float[3][4], colorVelocity = new float[3][4], colorTarget = new float[3][4];
	public boolean boldText = false;
	public float offsetX = 0, offsetY = 0;
	public float imageOffsetX = 0, imageOffsetY = 0;
	/**
	 * Each flag makes update() skip its channel. All start false, so every channel runs from
	 * construction until it snaps. The setters clear the matching flag.
	 */
	public boolean positionSettled = false, scaleSettled = false,
		scaleXYSettled = false, cornerSettled = false,
		rotationSettled = false, colorSettled = false;
	/**
	 * For root sprites, draw() recomputes this by culling. Once it is false, draw() returns early
	 * until a moving channel sets it back to true.
	 */
	public boolean visible = true;
	/**
	 * Child indices sorted by descending depth. draw() rebuilds it whenever depthDirty is true.
	 */
	public DepthEntry[] renderOrder = new DepthEntry[0];
	public boolean pressed = false;

	public Bitmap image;
	/**
	 * posX/posY and targetX/targetY are in units. boundsLeft to boundsBottom are pixel bounds from
	 * culling. pivotX/pivotY are fractions of the size, and pivotOffsetX/pivotOffsetY are the same
	 * point in units. baseScaleX/baseScaleY are the size targets.
	 */
	public float posX, posY, velX, velY,
		scaleVelX, scaleVelY,
		boundsLeft, boundsRight,
		boundsTop, boundsBottom,
		targetX, targetY,
		stepX, stepY,
		velXTarget, velYTarget,
		pivotX, pivotY,
		pivotOffsetX, pivotOffsetY,
		baseScaleX, baseScaleY,
		cornerScaleX, cornerScaleY,
		targetCornerX, targetCornerY,
		scaleVel, scaleFollowTarget, scaleTarget,
		rotation, angularVel;
	/**
	 * When true, update() recomputes the corner target every step as current size times
	 * cornerScaleX/cornerScaleY, so corners grow and shrink with the box.
	 */
	public boolean useAutoCorner;
	/**
	 * Global opacity, 0..255. It multiplies the fill, text and stroke alpha (divided by 256) and
	 * the bitmap paint alpha.
	 */
	public int alpha;
	/**
	 * The last hit point divided by the design size.
	 */
	public float touchX, touchY;
	/**
	 * Normalized local x of the last hitTest: 0..1 across the box, or -1 on a miss.
	 */
	public float hitLocalX;
	public float grabOriginX, grabOriginY, grabTouchX, grabTouchY;
	public Paint.Align textAlignSaved;

	/*
		Accumulated screen transform of this sprite.
	*/
	class Transform{
	    /**
	     * Origin is in screen pixels and angle is in degrees. The scales are plain factors, 1 for
	     * an unscaled root.
	     */
	    public float originX, originY, scaleX, scaleY;
	    public float angle;
	    public Transform(float originX, float originY, float scaleX, float scaleY, float angle){
	        this.originX = originX;
	        this.originY = originY;
	        this.scaleX = scaleX;
	        this.scaleY = scaleY;
	        this.angle = angle;
	    }
	}
	/*
		A child index paired with its depth, used to order drawing.
	*/
	class DepthEntry{
	    /**
	     * index points into children and depth is copied from that child's wrapper offset.
	     */
	    public int index;
	    public float depth;
	    public DepthEntry(int index, float depth){
	        this.index = index;
	        this.depth = depth;
	    }
	}

	/**
	 * Advances each unsettled channel by one step in a fixed order: position, size, corner,
	 * rotation, scale, colour. Every channel follows the pattern: compute velocity, clamp, damp,
	 * add to value. The corner channel reads the size that was just updated when useAutoCorner is
	 * set.
	 */
	public void update(){
		// Counts the channels that moved. Comparing it with otcOld at the end raises updateCount
		// at most once per call.
		int otc = updateCount;
		int otcOld = otc;
		
		if(!positionSettled){
			if(positionTargetMode == TARGET_NONE){
				if(positionMode == MODE_EASE){
					// EASE sets the velocity straight from the gap. For target 0.5, pos 0 and
					// spring 0.2: velX 0.1, damped by 0.83 to 0.083, so posX becomes 0.083.
					velX = (targetX - posX) * positionSpring;
					velY = (targetY - posY) * positionSpring;
					// Snapping needs both the distance below snapDist (0.0004) and the speed below
					// snapSpeed (0.005). The flag then makes later calls skip position entirely.
					if(Math.sqrt((targetX - posX) * (targetX - posX) + (targetY - posY) * (targetY - posY)) < snapDist && Math.sqrt(velY * velY + velX * velX) < snapSpeed){
						posX = targetX;
						posY = targetY;
						velX = 0;
						velY = 0;
						positionSettled = true;
					}
				}
				else if(positionMode == MODE_LINEAR){
					// LINEAR accumulates velocity, so it can overshoot and oscillate until damping
					// takes over. With a gap of 0.5, divisor 5 and spring 0.2, velX grows by 0.02
					// per step.
					stepX = (targetX - posX) / tweenDivisorCopy;
					stepY = (targetY - posY) / tweenDivisorCopy;
					velX += stepX * positionSpring;
					velY += stepY * positionSpring;
					if(Math.sqrt((targetX - posX) * (targetX - posX) + (targetY - posY) * (targetY - posY)) < snapDist && Math.sqrt(velY * velY + velX * velX) < snapSpeed){
						posX = targetX;
						posY = targetY;
						velX = 0;
						velY = 0;
						positionSettled = true;
					}
				}
			}
			else if(positionTargetMode == TARGET_TRACK){
				if(positionMode == MODE_EASE){
					velX = velXTarget;
					velY = velYTarget;
				}
				else{
					velX += (velXTarget - velX) * positionSpring;
					velY += (velYTarget - velY) * positionSpring;
				}
			}

			// Each axis is clamped on its own, so diagonal speed can reach about 1.41 times
			// maxPosSpeed.
			if(velX > maxPosSpeed){
				velX = maxPosSpeed;
			}
			if(velX < -maxPosSpeed){
				velX = -maxPosSpeed;
			}
			if(velY > maxPosSpeed){
				velY = maxPosSpeed;
			}
			if(velY < -maxPosSpeed){
				velY = -maxPosSpeed;
			}

			// Damping comes after the clamp, so the largest step actually taken is maxPosSpeed
			// times (1 - positionDamp).
			velX *= (1 - positionDamp);
			velY *= (1 - positionDamp);

			posX += velX;
			posY += velY;
			
			otc++;
		}
		
		// Size eases scaleX and scaleY toward baseScaleX and baseScaleY. It uses positionSpring
		// times scaleVelMul, the maxScaleVelSpeed clamp and positionDamp times scaleDampMul.
		if(!scaleXYSettled){
			if(positionMode == MODE_EASE){
				scaleVelX = (baseScaleX - scaleX) * positionSpring * scaleVelMul;
				scaleVelY = (baseScaleY - scaleY) * positionSpring * scaleVelMul;
				if(Math.sqrt((baseScaleX - scaleX) * (baseScaleX - scaleX) + (baseScaleY - scaleY) * (baseScaleY - scaleY)) < snapDist && Math.sqrt(scaleVelY * scaleVelY + scaleVelX * scaleVelX) < snapSpeed){
					scaleX = baseScaleX;
					scaleY = baseScaleY;
					scaleVelX = 0;
					scaleVelY = 0;
					scaleXYSettled = true;
				}
			}
			else if(positionMode == MODE_LINEAR){
				scaleVelX += (baseScaleX - scaleX) * (positionSpring * scaleVelMul) / tweenDivisorCopy;
				scaleVelY += (baseScaleY - scaleY) * (positionSpring * scaleVelMul) / tweenDivisorCopy;
				if(Math.sqrt((baseScaleX - scaleX) * (baseScaleX - scaleX) + (baseScaleY - scaleY) * (baseScaleY - scaleY)) < snapDist && Math.sqrt(scaleVelY * scaleVelY + scaleVelX * scaleVelX) < snapSpeed){
					scaleX = baseScaleX;
					scaleY = baseScaleY;
					scaleVelX = 0;
					scaleVelY = 0;
					scaleXYSettled = true;
				}
			}

			if(scaleVelX > maxScaleVelSpeed){
				scaleVelX = maxScaleVelSpeed;
			}
			if(scaleVelX < -maxScaleVelSpeed){
				scaleVelX = -maxScaleVelSpeed;
			}
			if(scaleVelY > maxScaleVelSpeed){
				scaleVelY = maxScaleVelSpeed;
			}
			if(scaleVelY < -maxScaleVelSpeed){
				scaleVelY = -maxScaleVelSpeed;
			}

			scaleVelX *= (1 - positionDamp * scaleDampMul);
			scaleVelY *= (1 - positionDamp * scaleDampMul);

			scaleX += scaleVelX;
			scaleY += scaleVelY;
			
			otc++;
		}
		
		if(!cornerSettled){
			if(useAutoCorner){
				// Target radius is proportional to the current size. A size of 0.4 with
				// cornerScaleX 0.1 aims for a radius of 0.04.
				targetCornerX = scaleX * cornerScaleX;
				targetCornerY = scaleY * cornerScaleY;
			}
			if(positionMode == MODE_EASE){
				cornerVelX = (targetCornerX - cornerRadiusX) * positionSpring;
				cornerVelY = (targetCornerY - cornerRadiusY) * positionSpring;
				if(Math.sqrt((targetCornerX - cornerRadiusX) * (targetCornerX - cornerRadiusX) + (targetCornerY - cornerRadiusY) * (targetCornerY - cornerRadiusY)) < snapDist && Math.sqrt(cornerVelY * cornerVelY + cornerVelX * cornerVelX) < snapSpeed){
					cornerRadiusX = targetCornerX;
					cornerRadiusY = targetCornerY;
					cornerVelX = 0;
					cornerVelY = 0;
					cornerSettled = true;
				}
			}
			else if(positionMode == MODE_LINEAR){
				cornerVelX += (targetCornerX - cornerRadiusX) * positionSpring / tweenDivisorCopy;
				cornerVelY += (targetCornerY - cornerRadiusY) * positionSpring / tweenDivisorCopy;
				if(Math.sqrt((targetCornerX - cornerRadiusX) * (targetCornerX - cornerRadiusX) + (targetCornerY - cornerRadiusY) * (targetCornerY - cornerRadiusY)) < snapDist && Math.sqrt(cornerVelY * cornerVelY + cornerVelX * cornerVelX) < snapSpeed){
					cornerRadiusX = targetCornerX;
					cornerRadiusY = targetCornerY;
					cornerVelX = 0;
					cornerVelY = 0;
					cornerSettled = true;
				}
			}

			if(cornerVelX > maxScaleVelSpeed){
				cornerVelX = maxScaleVelSpeed;
			}
			if(cornerVelX < -maxScaleVelSpeed){
				cornerVelX = -maxScaleVelSpeed;
			}
			if(cornerVelY > maxScaleVelSpeed){
				cornerVelY = maxScaleVelSpeed;
			}
			if(cornerVelY < -maxScaleVelSpeed){
				cornerVelY = -maxScaleVelSpeed;
			}

			cornerVelX *= (1 - positionDamp );
			cornerVelY *= (1 - positionDamp );

			cornerRadiusX += cornerVelX;
			cornerRadiusY += cornerVelY;
			
			otc++;
		}
		
		if(!rotationSettled){
			if(rotationTargetMode == TARGET_NONE){
				if(rotationMode == MODE_EASE){
					// wrapAngleDelta chooses the short way round. From 350 to 10 the delta is +20,
					// so EASE gives 20 * 0.2 = 4, damped to 3.48 degrees.
					angularVel = wrapAngleDelta(rotation, rotationTarget) * rotationSpring;
				}
				else if(rotationMode == MODE_LINEAR){
					angularVel += (wrapAngleDelta(rotation, rotationTarget) / tweenDivisorCopy) * rotationSpring;
				}
				// The snap test uses the wrapped delta, then sets rotation to rotationTarget
				// itself. A target of 370 therefore lands on 370 rather than 10.
				if(Math.abs(wrapAngleDelta(rotation, rotationTarget)) < snapRotDist && Math.abs(angularVel) < snapRotSpeed){
					rotation = rotationTarget;
					angularVel = 0;
					rotationSettled = true;
				}
			}
			else if(rotationTargetMode == TARGET_TRACK){
				if(rotationMode == MODE_EASE){
					angularVel = rotationVelTarget;
				}
				else if(rotationMode == MODE_LINEAR){
					angularVel += (rotationVelTarget - angularVel) * rotationSpring;
				}
			}

			if(angularVel > maxRotSpeed){
				angularVel = maxRotSpeed;
			}
			if(angularVel < -maxRotSpeed){
				angularVel = -maxRotSpeed;
			}

			angularVel *= (1 - rotationDamp);

			rotation += angularVel;
			
			otc++;
		}
		
		if(!scaleSettled){
			if(scaleTargetMode == TARGET_NONE){
				if(scaleMode == MODE_EASE){
					scaleVel = (scaleTarget - scale) * scaleSpring;
				}
				else if(scaleMode == MODE_LINEAR){
					// LINEAR scale divides the spring step by tweenDivisorCopy, like the position
					// channel.
					scaleVel += ((scaleTarget - scale) * scaleSpring) / tweenDivisorCopy;
				}

				// Scale uses its own thresholds: gap below 0.002 and speed below 0.0008.
				if(Math.abs(scaleTarget - scale) < snapScaleDist && Math.abs(scaleVel) < snapScaleSpeed){
					scale = scaleTarget;
					scaleVel = 0;
					scaleSettled = true;
				}
			}
			else if(scaleTargetMode == TARGET_TRACK){
				if(scaleMode == MODE_EASE){
					scaleVel = scaleFollowTarget;
				}
				else if(scaleMode == MODE_LINEAR){
					scaleVel += (scaleFollowTarget - scaleVel) * scaleSpring;
				}
			}

			if(scaleVel > maxScaleSpeed){
				scaleVel = maxScaleSpeed;
			}
			if(scaleVel < -maxScaleSpeed){
				scaleVel = -maxScaleSpeed;
			}

			scaleVel *= (1 - scaleDamp);

			scale += scaleVel;
			
			otc++;
		}
		
		if(!colorSettled){
			if(colorMode == MODE_EASE){
				for(int i = 0; i < 3; i++){
					for(int b = 0; b < 4; b++){
						// EASE sets velocity to the full gap. From 0 to 255 that is 255, clamped
						// to 20, damped to 18, then times gain 0.8, so the component rises 14.4
						// this step.
						colorVelocity[i][b] = colorTarget[i][b] - colorCurrent[i][b];
					}
				}
			}
			else if(colorMode == MODE_LINEAR){
				for(int i = 0; i < 3; i++){
					for(int b = 0; b < 4; b++){
						colorVelocity[i][b] += (colorTarget[i][b] - colorCurrent[i][b]) * colorSmoothing;
					}
				}
			}

			float cspd = 0, colTrg = 0;

			for(int i = 0; i < 3; i++){
				for(int b = 0; b < 4; b++){
					// Components snap one by one once their velocity is under 3 and their gap
					// under 1. The velocity is not cleared, so the step below still runs on them.
					if(Math.abs(colorVelocity[i][b]) < 3 && Math.abs(colorTarget[i][b] - colorCurrent[i][b]) < 1){
						colorCurrent[i][b] = colorTarget[i][b];
					}
					cspd += Math.abs(colorVelocity[i][b]);
					colTrg += Math.abs(colorTarget[i][b] - colorCurrent[i][b]);

					if(colorVelocity[i][b] > colorVelLimit){
						colorVelocity[i][b] = colorVelLimit;
					}
					if(colorVelocity[i][b] < -colorVelLimit){
						colorVelocity[i][b] = -colorVelLimit;
					}

					colorVelocity[i][b] *= (1 - colorVelDamp );

					colorCurrent[i][b] += colorVelocity[i][b] * colorGain;
				}
			}

			// The whole colour settles only when the velocities and gaps, summed over all 12
			// components, fall under 3 and 1. The speed is summed before the clamp and damping.
			if(cspd < 3 && colTrg < 1){
				colorSettled = true;
			}
			
			otc++;
		}
		
		// Recomputing this every call keeps the pivot at the same fraction of the box while the
		// size animates.
		pivotOffsetX = pivotX * scaleX;
		pivotOffsetY = pivotY * scaleY;
		// Marks the step as done, so draw() skips its own update() until it has drawn once.
		needsRefresh = true;

		if(otc > otcOld){
			updateCount++;
		}
	}
	
	public void onTouchTap(float x, float y){
		
	}
	
	public void onTouchMove(float x, float y){
		
	}
	
	public void onTouchUp(float x, float y){
		
	}
	
	public void onTouchDrag(float x, float y){
		
	}
	
	public void onTouchDown(float x, float y){
		
	}
	
	public void onTapped(){
		
	}
	
	public void onDragged(){
		
	}
	
	/**
	 * Wraps the child, makes this sprite its parent and forces draw() to re-sort depths. Adding
	 * the same child twice gives two entries, so it is drawn twice.
	 */
	public void addChild(SpriteNode child){
		children.add(new DialState(child));
		child.parent = this;
		depthDirty = true;
	}
	
	/**
	 * Same as addChild, but passes the two flags to the wrapper.
	 */
	public void addChildWithFlags(SpriteNode child, boolean touchable, boolean swallows){
		children.add(new DialState(child, touchable, swallows));
		child.parent = this;
		depthDirty = true;
	}

	/**
	 * Maps a screen pixel point into the sprite's box using the transform written by
	 * syncTransform, so syncTransform must run first. A hit leaves 0..1 coordinates, a miss leaves
	 * -1. A point exactly on the left edge maps to 0 and counts as a miss. With a shapeType
	 * outside 0..3, the rotated local pixel x stays in place and any positive x counts as a hit.
	 */
	public boolean hitTest(float screenX, float screenY){
		touchX = screenX / designWidth;
		touchY = screenY / designHeight;

		// Rotate the offset from the origin into the sprite's own axes
		PointF local = new PointF(screenX - transform.originX, screenY - transform.originY);
		// Rotates the offset by -angle into local axes. With angle 90, a point 10 px below the
		// origin maps to local (10, 0).
		PointF point = new PointF((float)(Math.sin(Math.toRadians(transform.angle)) * local.y + Math.cos(Math.toRadians(transform.angle)) * local.x),
				(float)(Math.cos(Math.toRadians(transform.angle)) * local.y + Math.sin(Math.toRadians(transform.angle)) * -local.x));
		// A zero scale is replaced by 0.00001, so the division cannot be by zero; the point then
		// lands far outside the box.
		point.x /= (transform.scaleX == 0 ? 0.00001f : transform.scaleX);
		point.y /= (transform.scaleY == 0 ? 0.00001f : transform.scaleY);
		if(shapeType == 0){
			// Without an image, the box is 1 px square.
			float imgW = 1f, imgH = 1f;
			if(image != null){
				imgW = tileScaleX * image.getWidth();
				imgH = tileScaleY * image.getHeight();
				if(keepAspect){
					if(imgW > imgH){
						imgH = imgW;
					}
					else{
						imgW = imgH;
					}
				}
			}
			// Pixel distance from the pivot to the image's left and top edges, shifted by the
			// image offset. The box then spans -toff .. size - toff.
			float toffX = (pivotOffsetX - imageOffsetX * scaleX) * screenWidth;
			float toffY = toPixels((pivotOffsetY - imageOffsetY * scaleY));
			toffX = toffX * tileScaleX;
			toffY = toffY * tileScaleY;
			if(keepAspect){
				if(toffX > toffY){
					toffY = toffX;
				}
				else{
					toffX = toffY;
				}
			}
			if(point.x > -toffX && point.x < imgW - toffX && point.y > -toffY && point.y < imgH - toffY){
				// With imgW 200, toffX 100 and local x 50: (50 + 100) / 200 = 0.75.
				point = new PointF((point.x + toffX) / imgW, (point.y + toffY) / imgH);
			}
			else{
				point = new PointF(-1, -1);
			}

		}
		// Shapes 1 and 2 use the same test, on a box of scaleX by scaleY in pixels around the
		// pivot.
		if(shapeType == 1){
			float tscaleX = (scaleX * screenWidth);
			float tscaleY = toPixels(scaleY);
			float tw = tscaleX * tileScaleX;
			float th = tscaleY * tileScaleY;
			if(keepAspect){
				if(tw > th){
					th = tw;
				}
				else{
					tw = th;
				}
			}
			float toffX = (pivotOffsetX) * screenWidth;
			float toffY = toPixels(pivotOffsetY);
			toffX = toffX * tileScaleX;
			toffY = toffY * tileScaleY;
			if(keepAspect){
				if(toffX > toffY){
					toffY = toffX;
				}
				else{
					toffX = toffY;
				}
			}
			if(point.x > -toffX && point.x < tw - toffX && point.y > -toffY && point.y < th - toffY){
				point = new PointF((point.x + toffX)/tw, (point.y + toffY)/th);
			}
			else{
				point = new PointF(-1, -1);
			}

		}
		if(shapeType == 2){
			float tscaleX = (scaleX * screenWidth);
			float tscaleY = toPixels(scaleY);
			float tw = tscaleX * tileScaleX;
			float th = tscaleY * tileScaleY;
			if(keepAspect){
				if(tw > th){
					th = tw;
				}
				else{
					tw = th;
				}
			}
			float toffX = (pivotOffsetX) * screenWidth;
			float toffY = toPixels(pivotOffsetY);
			toffX = toffX * tileScaleX;
			toffY = toffY * tileScaleY;
			if(keepAspect){
				if(toffX > toffY){
					toffY = toffX;
				}
				else{
					toffX = toffY;
				}
			}
			if(point.x > -toffX && point.x < tw - toffX && point.y > -toffY && point.y < th - toffY){
				point = new PointF((point.x + toffX)/tw, (point.y + toffY)/th);
			}
			else{
				point = new PointF(-1, -1);
			}
		}
		if(shapeType == 3){
			float tscaleX = (scaleX * screenWidth);
			float tscaleY = toPixels(scaleY);
			float tw = tscaleX * tileScaleX;
			float th = tscaleY * tileScaleY;
			if(keepAspect){
				if(tw > th){
					th = tw;
				}
				else{
					tw = th;
				}
			}
			// For the circle, the offset subtracts half the size, so point + toff is the distance
			// from the centre.
			float toffX = (pivotOffsetX - scaleX * 0.5f) * screenWidth;
			float toffY = toPixels((pivotOffsetY - scaleY * 0.5f));
			toffX = toffX * tileScaleX;
			toffY = toffY * tileScaleY;
			if(keepAspect){
				if(toffX > toffY){
					toffY = toffX;
				}
				else{
					toffX = toffY;
				}
			}
			// Only the width sets the radius (tw/2). Adding 0.5 maps the centre to (0.5, 0.5).
			if(Math.sqrt((point.y + toffY) * (point.y + toffY) + (point.x + toffX) * (point.x + toffX)) < (tw/2f)){
				point = new PointF((point.x + toffX)/tw + 0.5f, (point.y + toffY)/th + 0.5f);
			}
			else{
				point = new PointF(-1, -1);
			}
		}
		hitLocalX = point.x;
		return hitLocalX > 0;
	}
	
	/**
	 * Builds an image sprite. resetState runs first to set the pivot and colours. The viewport is
	 * set before loading because the loaders size the bitmap from screenWidth. A loadMode outside
	 * 0..3 leaves image null, and the size lines below then throw a NullPointerException.
	 */
	public SpriteNode(int bkIdIn, float viewWidth, float viewHeight, int loadMode, float bkWidth, float bkHeight){
		resetState();
		shapeType = 0;
		// Opaque text colour, set instantly. For shapeType 0 its alpha also decides whether the
		// bitmap is drawn at all.
		setTextColor(255, 0, 0, 0, true);
		setViewport(0, 0, viewWidth, viewHeight);
		
		if(loadMode == 0){
			image = loadFittedBitmap(bkIdIn, bkWidth, bkHeight);
		}
		if(loadMode == 1){
			image = loadBitmapByWidth(bkIdIn, bkWidth, bkHeight);
		}
		if(loadMode == 2){
			// loadMode is passed on as the axis mode: 2 takes bkWidth as the width, 3 takes
			// bkHeight as the height.
			image = loadBitmapByAxis(bkIdIn, bkWidth, loadMode);
		}
		if(loadMode == 3){
			image = loadBitmapByAxis(bkIdIn, bkHeight, loadMode);
		}
		
		// The size in units comes from the bitmap's pixels. A 540 px wide image on screenWidth
		// 1080 gives scaleX 0.5.
		scaleX = image.getWidth()/(screenWidth * 1f);
		scaleY = image.getHeight()/toPixels(1f);
		baseScaleX = scaleX;
		baseScaleY = scaleY;
		pivotOffsetX = baseScaleX * pivotX;
		pivotOffsetY = baseScaleY * pivotY;
		
		text = "";
	}
	/**
	 * Builds a rounded rectangle (shape 2) on the default 1080 by 1920 viewport. Corner radii
	 * start at size times the corner ratios. useAutoCorner stays false, so the corners do not
	 * follow later size changes.
	 */
	public SpriteNode(String newText, float newWidth, float newHeight, float cornerScaleXIn, float cornerScaleYIn, boolean boldTextIn, int strokeModeIn, float strokeW){
		resetState();
		text = newText;
		if(text == null){
			text = "";
		}
		
		shapeType = 2;
		cornerScaleX = cornerScaleXIn;
		cornerScaleY = cornerScaleYIn;
		cornerRadiusX = newWidth * cornerScaleX;
		cornerRadiusY = newHeight * cornerScaleY;
		targetCornerX = cornerRadiusX;
		targetCornerY = cornerRadiusY;
		scaleX = newWidth;
		scaleY = newHeight;
		baseScaleX = scaleX;
		baseScaleY = scaleY;
		boldText = boldTextIn;
		strokeMode = strokeModeIn;
		
		pivotOffsetX = baseScaleX * pivotX;
		pivotOffsetY = baseScaleY * pivotY;
		
		strokeWidthRatio = strokeW;
	}
	/**
	 * Builds any shape on the default viewport. For a circle, scaleYMul becomes height/width, so a
	 * 0.2 by 0.4 circle is drawn with radius 0.1 and stretched 2 times vertically. A zero width
	 * makes that ratio infinite or NaN.
	 */
	public SpriteNode(String newText, int shapeTypeIn, float newWidth, float newHeight, boolean boldTextIn, int strokeModeIn, float strokeW){
		resetState();
		text = newText;
		if(text == null){
			text = "";
		}
		
		shapeType = shapeTypeIn;
		cornerRadiusX = 0;
		cornerRadiusY = 0;
		cornerScaleX = 0;
		cornerScaleY = 0;
		targetCornerX = cornerRadiusX;
		targetCornerY = cornerRadiusY;
		scaleX = newWidth;
		scaleY = newHeight;
		baseScaleX = scaleX;
		baseScaleY = scaleY;
		scaleXMul = 1f;
		if(shapeTypeIn == 3){
			scaleYMul = baseScaleY/baseScaleX;
		}
		else{
			scaleYMul = 1f;
		}
		boldText = boldTextIn;
		strokeMode = strokeModeIn;
		strokeWidthRatio = strokeW;
		
		pivotOffsetX = scaleX * pivotX;
		pivotOffsetY = scaleY * pivotY;
	}
	/**
	 * Same as the constructor above, but sets the viewport first.
	 */
	public SpriteNode(String newText, int shapeTypeIn, float newScreenWidth, float newScreenHeight, float newWidth, float newHeight, boolean boldTextIn, int strokeModeIn, float strokeW){
		resetState();
		setViewport(0, 0, newScreenWidth, newScreenHeight);
		text = newText;
		if(text == null){
			text = "";
		}
		
		shapeType = shapeTypeIn;
		cornerRadiusX = 0;
		cornerRadiusY = 0;
		cornerScaleX = 0;
		cornerScaleY = 0;
		targetCornerX = cornerRadiusX;
		targetCornerY = cornerRadiusY;
		scaleX = newWidth;
		scaleY = newHeight;
		baseScaleX = scaleX;
		baseScaleY = scaleY;
		scaleXMul = 1f;
		if(shapeTypeIn == 3){
			scaleYMul = baseScaleY/baseScaleX;
		}
		else{
			scaleYMul = 1f;
		}
		boldText = boldTextIn;
		strokeMode = strokeModeIn;
		strokeWidthRatio = strokeW;
		
		pivotOffsetX = scaleX * pivotX;
		pivotOffsetY = scaleY * pivotY;
	}
	/**
	 * Resets the targets, position, pivot (centre), alpha and the default fill, text and stroke
	 * colours. It leaves the size, scale and spring settings alone.
	 */
	public void resetState(){
		scaleTarget = 1f;
		rotationTarget = 0;
		targetX = 0;
		targetY = 0;
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		pivotX = 0.5f;
		pivotY = 0.5f;
		alpha = 255;
		colorCurrent[0] = new float[]{255, 255, 255, 255};
		colorCurrent[1] = new float[]{255, 180, 180, 180};
		colorCurrent[2] = new float[]{195, 5, 5, 2};
		imageOffsetX = 0;
		imageOffsetY = 0;
		scaleVelX = 0;
		scaleVelY = 0;
		cornerVelY = 0;
		cornerVelX = 0;
		// clone() on the outer array is shallow: each target row is the same array as the current
		// row until a setter replaces that row with a new array.
		colorTarget = colorCurrent.clone();
		for(int i = 0; i < 3; i++){
			for(int b = 0; b < 4; b++){
				colorVelocity[i][b] = 0;
			}
		}
	}
	public void onMoved(){
		
	}
	public void onReleased(){
		
	}
	public void onPressed(){
		
	}
	public void onChildTapped(SpriteNode child){
		
	}
	public void onChildDragged(SpriteNode child){
		
	}
	public void onChildPressed(SpriteNode child){
		
	}
	public void onChildMoved(SpriteNode child){
		
	}
	public void onChildReleased(SpriteNode child){
		
	}
	/**
	 * width and height become the pixel size of one unit. left and top are added in pixels to the
	 * root translation and to getScreenX/getScreenY.
	 */
	public void setViewport(float left, float top, float width, float height){
		screenWidth = width;
		screenHeight = height;
		offsetX = left;
		offsetY = top;
	}
	/**
	 * Without jump, only the target changes and update() glides there. With jump, every velocity
	 * is cleared so the next update() snaps at once. Both cases return to TARGET_NONE and wake the
	 * channel.
	 */
	public void setPosition(float x, float y, boolean jump){
		if(!jump){
			positionTargetMode = TARGET_NONE;
			targetX = x;
			targetY = y;
		}
		else{
			positionTargetMode = TARGET_NONE;
			posX = x;
			posY = y;
			targetX = x;
			targetY = y;
			velX = 0;
			velY = 0;
			stepX = 0;
			stepY = 0;
			velXTarget = 0;
			velYTarget = 0;
		}
		positionSettled = false;
	}
	/**
	 * jump sets the angle exactly and stops spin. Without jump, the current angular velocity
	 * carries into the new chase.
	 */
	public void setRotation(float rot, boolean jump){
		rotationTargetMode = TARGET_NONE;
		rotationTarget = rot;
		if(jump){
			rotation = rot;
			angularVel = 0;
		}
		rotationSettled = false;
	}
	/**
	 * Replaces the whole target row, so it no longer shares its array with colorCurrent. Values
	 * are not clamped here; resolveColor clamps when drawing.
	 */
	public void setFillColor(int a, int r, int g, int b, boolean jump){
		colorTarget[fillIndex] = new float[]{a, r, g, b};
		if(jump){
			colorCurrent[fillIndex] = colorTarget[fillIndex].clone();
			colorVelocity[fillIndex] = new float[]{0, 0, 0, 0};
		}
		colorSettled = false;
	}
	public void setFillColorArgb(int fillCol, boolean jump){
		colorTarget[fillIndex] = new float[]{Color.alpha(fillCol), Color.red(fillCol), Color.green(fillCol), Color.blue(fillCol)};
		if(jump){
			colorCurrent[fillIndex] = colorTarget[fillIndex].clone();
			colorVelocity[fillIndex] = new float[]{0, 0, 0, 0};
		}
		colorSettled = false;
	}
	public void setStrokeColorArgb(int strokeCol, boolean jump){
		colorTarget[strokeIndex] = new float[]{Color.alpha(strokeCol), Color.red(strokeCol), Color.green(strokeCol), Color.blue(strokeCol)};
		if(jump){
			colorCurrent[strokeIndex] = colorTarget[strokeIndex].clone();
			colorVelocity[strokeIndex] = new float[]{0, 0, 0, 0};
		}
		colorSettled = false;
	}
	public void setStrokeColor(int a, int r, int g, int b, boolean jump){
		colorTarget[strokeIndex] = new float[]{a, r, g, b};
		if(jump){
			colorCurrent[strokeIndex] = colorTarget[strokeIndex].clone();
			colorVelocity[strokeIndex] = new float[]{0, 0, 0, 0};
		}
		colorSettled = false;
	}
	public void setTextColor(int a, int r, int g, int b, boolean jump){
		colorTarget[textIndex] = new float[]{a, r, g, b};
		if(jump){
			colorCurrent[textIndex] = colorTarget[textIndex].clone();
			colorVelocity[textIndex] = new float[]{0, 0, 0, 0};
		}
		colorSettled = false;
	}
	/**
	 * Changes only component 0 of all three rows and keeps each row's RGB target.
	 */
	public void setAlpha(float newAlpha, boolean jump){
		colorTarget[0] = new float[]{newAlpha, colorTarget[0][1], colorTarget[0][2], colorTarget[0][3]};
		colorTarget[1] = new float[]{newAlpha, colorTarget[1][1], colorTarget[1][2], colorTarget[1][3]};
		colorTarget[2] = new float[]{newAlpha, colorTarget[2][1], colorTarget[2][2], colorTarget[2][3]};
		if(jump){
			colorCurrent[0][0] = newAlpha;
			colorCurrent[1][0] = newAlpha;
			colorCurrent[2][0] = newAlpha;
			colorVelocity[0][0] = 0;
			colorVelocity[1][0] = 0;
			colorVelocity[2][0] = 0;
		}
		colorSettled = false;
	}
	public float getWidthPx(){
		return scaleX * screenWidth;
	}
	public float getHeightPx(){
		return toPixels(scaleY);
	}
	public void setTileScale(float sx, float sy, boolean keepAspectIn){
		tileScaleY = sy;
		tileScaleX = sx;
		keepAspect = keepAspectIn;
	}
	/**
	 * jump sets scale but keeps scaleVel, so a running velocity can still push it off target for a
	 * few steps.
	 */
	public void setScale(float newScale, boolean jump){
		scaleTargetMode = TARGET_NONE;
		scaleTarget = newScale;
		if(jump){
			scale = newScale;
		}
		scaleSettled = false;
	}
	public void setScaleTarget(float target){
		scaleTargetMode = TARGET_NONE;
		scaleTarget = target;
		scaleSettled = false;
	}

	/**
	 * Converts a length measured in screen-height units into width units: 0.5 * 1920 / 1080 is
	 * about 0.889.
	 */
	public float toWidthRatio(float pixelsY){
		return pixelsY * screenHeight / screenWidth;
	}
	/**
	 * The loops reduce any multiple of 360: from 350 to 10 the delta of -340 becomes 20.
	 */
	public float wrapAngleDelta(float from, float to){
		float delta = to - from;
		if(wrapAngles){
			while(delta > 180) delta -= 360;
			while(delta < -180) delta += 360;
		}
		return delta;
	}
	/**
	 * Multipliers of the bases: strength 2 gives spring 0.4. Size and corner also read
	 * positionSpring and positionDamp, so they change too; maxScaleVelSpeed does not.
	 */
	public void setPositionSpring(float strength, float speed, float damp){
		positionSpring = positionSpringBase * strength;
		maxPosSpeed = maxPosSpeedBase * speed;
		positionDamp = damp * positionDampBase;
	}
	public void setRotationSpring(float strength, float speed, float damp){
		rotationSpring = strength * rotationSpringBase;
		maxRotSpeed = speed * maxRotSpeedBase;
		rotationDamp = damp * rotationDampBase;
	}
	public void setScaleSpring(float strength, float speed, float damp){
		scaleSpring = scaleSpringBase * strength;
		maxScaleSpeed = maxScaleSpeedBase * speed;
		scaleDamp = scaleDampBase * damp;
	}
	//Load Bitmap from drawable resource so it fits inside the desired width & height, keeping its aspect ratio
	public Bitmap loadFittedBitmap(int bitmapResource, float desiredWidth, float desiredHeight){
		// Scales the decoded bitmap to the largest size with the same aspect ratio inside the box.
		// For a 400x200 bitmap in a 0.5 by 0.5 box, the ratios are 800 and 400, so the height
		// becomes 0.25 and the output is 540 by 270 px at width 1080. Both axes use screenWidth.
		// Sizes of 0 or less become 0.0001.
		Bitmap bitmap = null;
		if(resources != null){
			if(desiredWidth <= 0){
				desiredWidth = 0.0001f;
			}
			if(desiredHeight <= 0){
				desiredHeight = 0.0001f;
			}
			float newWidth = 0, newHeight = 0;
			Bitmap temp = BitmapFactory.decodeResource(resources, bitmapResource);
			float tempWidth = temp.getWidth(), tempHeight = temp.getHeight();
			newWidth = tempWidth / desiredWidth;
			newHeight = tempHeight / desiredHeight;
			if(newWidth > newHeight){
				desiredHeight = tempHeight / newWidth;
			}
			else{
				desiredWidth = tempWidth / newHeight;
			}
			newWidth = desiredWidth;
			newHeight = desiredHeight;

			bitmap = Bitmap.createScaledBitmap(temp, (int)(newWidth * screenWidth), (int)(newHeight * screenWidth), true);
		}
		else{
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	public void loadImage(Resources resourcesIn, int bitmapResource, int loadMode, float desiredWidth, float desiredHeight){
		// Stores resources in the shared static field, which affects every sprite. The desired
		// sizes multiply the current scaleX and scaleY. A loadMode outside 0..3 leaves image as it
		// was.
		resources = resourcesIn;
		if(loadMode == 0){
			image = loadFittedBitmap(bitmapResource,  scaleX * desiredWidth, scaleY * desiredHeight);
		}
		if(loadMode == 1){
			image = loadBitmapByWidth(bitmapResource, scaleX * desiredWidth, scaleY * desiredHeight);
		}
		if(loadMode == 2){
			image = loadBitmapByAxis(bitmapResource, scaleX * desiredWidth, loadMode);
		}
		if(loadMode == 3){
			image = loadBitmapByAxis(bitmapResource, scaleY * desiredHeight, loadMode);
		}
	}
	public Bitmap loadBitmapByWidth(int bitmapResource, float desiredWidth, float desiredHeight){
		// Stretches the bitmap to exactly the given units, ignoring its aspect ratio.
		Bitmap bitmap = null;
		if(resources != null){
			Bitmap temp = BitmapFactory.decodeResource(resources, bitmapResource);
			bitmap = Bitmap.createScaledBitmap(temp, (int)(desiredWidth * screenWidth), (int)toPixels(desiredHeight), true);
		}
		else{
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	/*
		Mode 2 takes the given size as the width and derives the height
		from the image's aspect ratio; any other mode takes it as the height.
	*/
	public Bitmap loadBitmapByAxis(int bitmapResource, float desiredSize, int mode){
		Bitmap bitmap = null;
		if(resources != null){
			Bitmap temp = BitmapFactory.decodeResource(resources, bitmapResource);
			float desiredWidth, desiredHeight;
			if(mode == 2){
				desiredWidth = desiredSize;
				// A 400x200 bitmap with size 0.5 gives height 0.25, which becomes 540 by 270 px at
				// width 1080.
				desiredHeight = temp.getHeight() * desiredSize/temp.getWidth();
			}
			else{
				desiredWidth = temp.getWidth() * desiredSize/temp.getHeight();
				desiredHeight = desiredSize;
			}
			bitmap = Bitmap.createScaledBitmap(temp, (int)(desiredWidth * screenWidth), (int)toPixels(desiredHeight), true);
		}
		else{
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	/**
	 * With the default unitMode, both axes use screenWidth, so a y of 1 is as many pixels as the
	 * full width.
	 */
	public float toPixels(float units){
		if(unitMode == UNIT_WIDTH){
			return units * (screenWidth/1f);
		}
		else{
			return units * (screenHeight/1f);
		}
	}

	/**
	 * Alpha is multiplied by the sprite alpha and divided by 256, so 255 and 255 give 254. Each
	 * component is clamped because animated values can overshoot 0..255.
	 */
	public int resolveColor(int index){
		int a, r, g, b;
		a = (int)(colorCurrent[index][0] * alpha / 256f);
		r = (int)colorCurrent[index][1];
		g = (int)colorCurrent[index][2];
		b = (int)colorCurrent[index][3];
		if(a > 255){
			a = 255;
		}
		if(a < 0){
			a = 0;
		}
		if(r > 255){
			r = 255;
		}
		if(r < 0){
			r = 0;
		}
		if(g > 255){
			g = 255;
		}
		if(g < 0){
			g = 0;
		}
		if(b > 255){
			b = 255;
		}
		if(b < 0){
			b = 0;
		}
		return Color.argb(a, r, g, b);
	}

	/**
	 * Steps the animation if needed, culls, then draws inside a saved canvas state. Coordinates
	 * are relative to the pivot at the sprite's position. Children draw inside the same transform,
	 * so they inherit this sprite's translation, rotation and scale.
	 */
	public void draw(Canvas canvas, Paint paint){
		if(!needsRefresh){
			update();
		}
		
		// Only position, size, rotation and scale motion unhide a sprite. A colour or corner
		// change alone leaves a culled sprite hidden.
		if(!positionSettled || !scaleXYSettled || !rotationSettled || !scaleSettled){
			visible = true;
		}
		
		if(!visible){
			return;
		}
		
		// Culling below sets visible for the next call; the current call still draws.
		drawCount++;
		
		if(parent == null){
			// If the position lies inside 0..1 across and 0..designHeight/designWidth down (about
			// 1.78 by default), the sprite counts as visible without computing bounds.
			if(!(posX < 0) && !(posX > 1) && !(posY < 0) && !(posY > designHeight/designWidth)){
				visible = true;
			}
			else{
				// Hide the sprite when its rotated bounding box lies fully off screen
				float width = getWidthPx();
				float height = getHeightPx();
				
				if(shapeType == 0 && image != null){
					width = image.getWidth();
					height = image.getHeight();
				}
				if(shapeType == 3){
					width = getWidthPx();
					height = getWidthPx();
				}
				if(strokeMode == 2){
					float strokeCheck = (width > height) ? (strokeWidthRatio * height) : strokeWidthRatio * width;
					height += strokeCheck * 2;
					width += strokeCheck * 2;
				}

				// Half extents after scale and the per-axis multipliers, before rotation.
				float halfWidth = scaleXMul * scale * 0.5f * width;
				float halfHeight = scale * scaleYMul * 0.5f * height;

				float sin = (float)Math.sin(Math.toRadians(rotation + rotationOffset));
				float cos = (float)Math.cos(Math.toRadians(rotation + rotationOffset));

				// The four rotated corners. Their minimum and maximum, starting from 0, give an
				// axis-aligned box around the pivot.
				float p1a = halfWidth * cos + halfHeight * sin;
				float p1b = -halfWidth * sin + halfHeight * cos;

				float p2a = halfWidth * cos - halfHeight * sin;
				float p2b = -halfWidth * sin - halfHeight * cos;

				float p3a = -halfWidth * cos + halfHeight * sin;
				float p3b = halfWidth * sin + halfHeight * cos;

				float p4a = -halfWidth * cos - halfHeight * sin;
				float p4b = halfWidth * sin - halfHeight * cos;

				float left = 0;
				float top = 0;
				float right = 0;
				float bottom = 0;

				if(p1a > 0){
					right = p1a;
				}
				if(p1a < 0){
					left = p1a;
				}
				if(p1b > 0){
					bottom = p1b;
				}
				if(p1b < 0){
					top = p1b;
				}

				if(p2a > right){
					right = p2a;
				}
				if(p2a < left){
					left = p2a;
				}
				if(p2b > bottom){
					bottom = p2b;
				}
				if(p2b < top){
					top = p2b;
				}

				if(p3a > right){
					right = p3a;
				}
				if(p3a < left){
					left = p3a;
				}
				if(p3b > bottom){
					bottom = p3b;
				}
				if(p3b < top){
					top = p3b;
				}

				if(p4a > right){
					right = p4a;
				}
				if(p4a < left){
					left = p4a;
				}
				if(p4b > bottom){
					bottom = p4b;
				}
				if(p4b < top){
					top = p4b;
				}

				boundsTop = getScreenY() + top;
				boundsBottom = getScreenY() + bottom;
				boundsLeft = getScreenX() + left;
				boundsRight = getScreenX() + right;
				// The sprite is hidden only when both edges lie beyond the same side of the design
				// area.
				if((boundsTop < 0 && boundsBottom < 0) || (boundsTop > designHeight && boundsBottom > designHeight)){
					visible = false;
				}
				if((boundsLeft < 0 && boundsRight < 0) || (boundsLeft > designWidth && boundsRight > designWidth)){
					visible = false;
				}
			}
		}
		
		String s = text;
		if(s.length() > maxTextLength){
			s = s.substring(0, maxTextLength - 3) + "...";
		}

		// Text align, fake bold, style and stroke width are saved and restored at the end. Colour,
		// alpha and text size are left as the shapes set them.
		textAlignSaved = paint.getTextAlign();
		
		paint.setTextAlign(Paint.Align.CENTER);
		boolean fakeBoldText = paint.isFakeBoldText();
		Paint.Style paintStyle = paint.getStyle();
		float paintStrokeWidth = paint.getStrokeWidth();
		canvas.save();
		if(parent != null){
			float oldScreenWidth = screenWidth;
			float oldScreenHeight = screenHeight;
			// A child's unit becomes its parent's pixel box. scaleX is rescaled so the child keeps
			// its pixel size: 0.1 of 1080 px becomes 0.2 of a 540 px parent. These fields stay
			// changed after draw returns.
			screenWidth = parent.getWidthPx();
			screenHeight = parent.getHeightPx();
			
			scaleX = oldScreenWidth / screenWidth * scaleX;
			scaleY = oldScreenHeight / screenHeight * scaleY;
		}
		
		// Translate to the position, then rotate and scale around it. Everything below is drawn
		// relative to the pivot.
		canvas.translate(posX * screenWidth + offsetX, toPixels(posY) + offsetY);
		canvas.rotate(rotation + rotationOffset);
		canvas.scale(scaleXMul * scale, scale * scaleYMul);
		paint.setFakeBoldText(boldText);
		if(shapeType == 0){
			if(colorCurrent[textIndex][0] != 0 && image != null){
				paint.setAlpha((alpha * (int)colorCurrent[textIndex][0])/256);
				// The top-left is placed at minus the pivot offset in pixels, so the pivot point
				// of the image lands on the sprite's position.
				canvas.drawBitmap(image, -((pivotOffsetX - imageOffsetX * scaleX) * screenWidth), -toPixels(pivotOffsetY - imageOffsetY * scaleY), paint);
			}
			
			if(colorCurrent[textIndex][0] != 0 && !s.equals("")){
				paint.setColor(resolveColor(textIndex));
				// Text is centred on the box centre, measured from the pivot.
				drawWrappedText(s, (scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), textWidthScale, textHeightScale, boldText, canvas, paint);
			}
		}
		else if(shapeType == 1){
			if(colorCurrent[textIndex][0] != 0){
				if(image != null){
					paint.setAlpha((alpha * (int)colorCurrent[textIndex][0])/256);
					// This placement uses the pivot fraction of the bitmap's own pixel size, not
					// the sprite's size.
					canvas.drawBitmap(image, -image.getWidth() * (pivotX - imageOffsetX), -image.getHeight() * (pivotY - imageOffsetY), paint);
				}
				
				// The style set here also applies to the text drawn below.
				if(strokeMode == 1){
					paint.setStyle(Paint.Style.STROKE);
				}
				else{
					paint.setStyle(Paint.Style.FILL);
				}
				paint.setColor(resolveColor(textIndex));
				drawWrappedText(s, (scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), textWidthScale, textHeightScale, boldText, canvas, paint);
			}
		}
		else if(shapeType == 2){
			if(!fillDisabled){
				if(colorCurrent[fillIndex][0] != 0 && (strokeMode == 2 || strokeMode == 0)){
					paint.setColor(resolveColor(fillIndex));
					paint.setStyle(Paint.Style.FILL);
					if(cornerRadiusX == 0 && cornerRadiusY == 0){
						canvas.drawRect(-pivotOffsetX * screenWidth, toPixels(-pivotOffsetY), (scaleX - pivotOffsetX) * screenWidth, toPixels((scaleY - pivotOffsetY)), paint);
					}
					else{
						// Overshooting corner animation can turn the radii negative, so they are
						// clamped to 0 before drawing.
						float cornerRadiusXApply = (cornerRadiusX < 0) ? 0 : cornerRadiusX;
						float cornerRadiusYApply = (cornerRadiusY < 0) ? 0 : cornerRadiusY;
						canvas.drawRoundRect(new RectF(-pivotOffsetX * screenWidth, toPixels(-pivotOffsetY), (scaleX - pivotOffsetX) * screenWidth, toPixels((scaleY - pivotOffsetY))), cornerRadiusXApply * screenWidth, toPixels(cornerRadiusYApply), paint);
					}
				}
			}
			
			
			if(colorCurrent[textIndex][0] != 0){
				if(image != null){
					paint.setAlpha((alpha * (int)colorCurrent[textIndex][0])/256);
					canvas.drawBitmap(image, -image.getWidth() * (pivotX - imageOffsetX), -image.getHeight() * (pivotY - imageOffsetY), paint);
				}
				
				if(!s.equals("")){
					// Stroke width 0 keeps a stroke width set earlier from applying to the text.
					paint.setStrokeWidth(0);
					paint.setColor(resolveColor(textIndex));
					drawWrappedText(s, (scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), textWidthScale, textHeightScale, boldText, canvas, paint);
				}
			}

			if(colorCurrent[strokeIndex][0] != 0){
				if(strokeMode == 1 || strokeMode == 2){
					paint.setColor(resolveColor(strokeIndex));
					paint.setStyle(Paint.Style.STROKE);
					// Stroke width is the ratio times the shorter side: 540 by 270 px with 0.01
					// gives 2.7 px.
					if(scaleX * screenWidth > toPixels(scaleY)){
						paint.setStrokeWidth(toPixels(scaleY) * strokeWidthRatio);
					}
					else{
						paint.setStrokeWidth((scaleX * screenWidth) * strokeWidthRatio);
					}
					if(cornerRadiusX == 0 && cornerRadiusY == 0){
						// The rectangle grows by just under half the stroke width, so the stroke
						// sits mostly outside the filled area.
						float paintStrOff = 0.496f * paint.getStrokeWidth();
						canvas.drawRect(-pivotOffsetX * screenWidth - paintStrOff, -toPixels(pivotOffsetY) - paintStrOff, (scaleX - pivotOffsetX) * screenWidth + paintStrOff, toPixels((scaleY - pivotOffsetY)) + paintStrOff, paint);
					}
					else{
						float paintStrOff = 0.5f * paint.getStrokeWidth();
						float cornerRadiusXApply = (cornerRadiusX < 0) ? 0 : cornerRadiusX;
						float cornerRadiusYApply = (cornerRadiusY < 0) ? 0 : cornerRadiusY;
						if(fillDisabled){
							// The corner radius in units is scaled by screenWidth plus a multiple
							// of the half-stroke: 13 with the fill disabled, 50 otherwise.
							canvas.drawRoundRect(new RectF(-pivotOffsetX * screenWidth - paintStrOff, -toPixels(pivotOffsetY) - paintStrOff, (scaleX - pivotOffsetX) * screenWidth + paintStrOff, toPixels((scaleY - pivotOffsetY)) + paintStrOff), cornerRadiusXApply * (1f * screenWidth + 13 * paintStrOff), cornerRadiusYApply * (toPixels(1f) + 13 * paintStrOff), paint);
						}
						else{
							canvas.drawRoundRect(new RectF(-pivotOffsetX * screenWidth - paintStrOff, -toPixels(pivotOffsetY) - paintStrOff, (scaleX - pivotOffsetX) * screenWidth + paintStrOff, toPixels((scaleY - pivotOffsetY)) + paintStrOff), cornerRadiusXApply * (1f * screenWidth + 50 * paintStrOff), cornerRadiusYApply * (toPixels(1f) + 50 * paintStrOff), paint);
						}
					}
				}
			}
		}
		else if(shapeType == 3){
			if(strokeMode == 2 || strokeMode == 0){
				if(colorCurrent[fillIndex][0] != 0){
					if(!fillDisabled){
						paint.setColor(resolveColor(fillIndex));
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle((scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), scaleX * screenWidth * 0.50f, paint);
					}
				}
			}
			if(colorCurrent[textIndex][0] != 0){
				if(image != null){
					paint.setAlpha((alpha * (int)colorCurrent[textIndex][0])/256);
					if(image != null){
						canvas.drawBitmap(image, -image.getWidth() * (pivotX - imageOffsetX), -image.getHeight() * (pivotY - imageOffsetY), paint);
					}
				}
			}
			if(colorCurrent[textIndex][0] != 0){
				if(!s.equals("")){
					paint.setStrokeWidth(0);
					paint.setColor(resolveColor(textIndex));
					// Text in a circle gets 70% of the box so it fits inside the round edge.
					drawWrappedText(s, (scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), textWidthScale * 0.7f, textHeightScale * 0.7f, boldText, canvas, paint);
				}
			}
			if(colorCurrent[strokeIndex][0] != 0){
				if(strokeMode == 1 || strokeMode == 2){
					paint.setColor(resolveColor(strokeIndex));
					paint.setStyle(Paint.Style.STROKE);
					if(scaleX * screenWidth > toPixels(scaleY)){
						paint.setStrokeWidth(toPixels(scaleY) * strokeWidthRatio);
					}
					else{
						paint.setStrokeWidth((scaleX * screenWidth) * strokeWidthRatio);
					}
					float paintStrOff = paint.getStrokeWidth() * 0.496f;
					// Radius is half the width times strokeScale, plus just under half the stroke
					// width.
					canvas.drawCircle((scaleX * 0.50f - pivotOffsetX) * screenWidth, toPixels(scaleY * 0.50f - pivotOffsetY), scaleX * screenWidth * 0.50f * strokeScale + paintStrOff, paint);
				}
			}
		}
		
		if(children.size() > 0){
			if(depthDirty){
				// Each child's wrapper offset is its depth. depthDirty is set only by the add
				// methods, so changing an offset needs depthDirty set by hand.
				DepthEntry[] converted = new DepthEntry[children.size()];
				int index = 0;
				for(DialState child : children){
					converted[index] = new DepthEntry(index, child.offset);
					index++;
				}
				// Bubble sort, largest depth first. Depths 1, 3, 2 give the order 1, 2, 0, so the
				// smallest depth is drawn last, on top. Equal depths keep insertion order because
				// the swap needs a strict less-than.
				for(int i = 1; i < converted.length; i++){
					for(int b = 0; b < converted.length - i; b++){
						if(converted[b].depth < converted[b + 1].depth){
							DepthEntry a = converted[b];
							converted[b] = converted[b + 1];
							converted[b + 1] = a;
						}
					}
				}
				renderOrder = converted.clone();
				depthDirty = false;
			}
			if(renderOrder != null && renderOrder.length > 0){
				for(int i = 0; i < renderOrder.length; i++){
					int index = renderOrder[i].index;
					// Skips stale indices if the children list has shrunk since the last sort.
					if(index < children.size() && children.get(index) != null){
						children.get(index).owner.draw(canvas, paint);
					}
				}
			}
		}

		paint.setStyle(paintStyle);
		paint.setFakeBoldText(fakeBoldText);
		paint.setStrokeWidth(paintStrokeWidth);
		canvas.translate(-(posX * screenWidth) - offsetX, -toPixels(posY) - offsetY);
		canvas.restore();

		paint.setTextAlign(textAlignSaved);
		// Lets the next draw() run update() unless update() is called again beforehand.
		needsRefresh = false;
	}
	public float getScreenX(){
		// The same pixel translation draw() applies. For a child this is relative to the parent's
		// origin, not the screen.
		return posX * screenWidth + offsetX;
	}
	public float getScreenY(){
		return toPixels(posY) + offsetY;
	}
	/*
		Draws the text centred on (cx, cy), split over as many lines as
		makes the text block's aspect ratio closest to the sprite's box.
	*/
	public void drawWrappedText(String desiredWrappedText, float cx, float cy, float ofw, float ofh, boolean boldFake, Canvas canvas, Paint paint){
		// Null or empty text returns early. That also guarantees the arrays below have at least
		// one entry.
		if(desiredWrappedText == null){
			return;
		}
		if(desiredWrappedText.equals("")){
			return;
		}
		float desW = scaleX * screenWidth * ofw * textFitRatio;
		float desH = toPixels(scaleY) * ofh * textFitRatio;
		float desiredTextRatio = desW/desH;
		float[] lengths = new float[desiredWrappedText.length()];
		float[] cumulative = new float[desiredWrappedText.length()];
		Rect bounds = new Rect();

		// The text is measured at 0.6 times the box height. Only the ratios to this size matter,
		// because the lines are later rescaled.
		float ogTextSize = 0.6f * desH;
		paint.setTextSize(ogTextSize);
		paint.getTextWidths(desiredWrappedText, lengths);
		cumulative[0] = lengths[0];
		for(int i = 1; i < desiredWrappedText.length(); i++){
			cumulative[i] = cumulative[i - 1] + lengths[i];
		}
		paint.getTextBounds(desiredWrappedText, 0, desiredWrappedText.length(), bounds);
		float finalLength = cumulative[desiredWrappedText.length() - 1];
		// Width-to-height ratio of the text as one line.
		float textRatio = finalLength / bounds.height();
		float goodness = Math.abs(1f - desiredTextRatio / textRatio);
		
		int wrapCount;
		int ratioChecker = 2;
		while(true){
			if(ratioChecker >= 20000){
				wrapCount = 1;
				break;
			}
			// Splitting into n lines divides the width by n and multiplies the height by n, so the
			// ratio becomes textRatio/n². The search stops at the first n that is worse than n -
			// 1, or at the 20000 cap. For a 2:1 box and a single-line ratio of 32, the errors for
			// n = 1..4 shrink (n = 4 gives 32/16 = 2, error 0) and n = 5 is worse, so 4 lines are
			// used.
			float convergent = Math.abs(1f - desiredTextRatio / (textRatio / (ratioChecker * ratioChecker)));
			if(convergent > goodness){
				wrapCount = ratioChecker - 1;
				break;
			}
			ratioChecker++;
			goodness = convergent;
		}
		
		if(wrapCount <= 0){
			return;
		}
		String[] wrappedText = new String[wrapCount];
		int[] indices = new int[wrapCount];
		float[] wrapMults = new float[wrapCount];
		int multUpTil = 0;
		// Line k ends at the first character whose running width passes k/n of the total. Breaks
		// ignore spaces and can fall mid-word.
		for(int i = 0; i < desiredWrappedText.length() - 1; i++){
			if(cumulative[i] > cumulative[desiredWrappedText.length() - 1] * (multUpTil + 1)/wrapCount){
				if(multUpTil >= wrapCount){
					break;
				}
				indices[multUpTil] = i;
				multUpTil++;
			}
		}
		float offset = desH/(2f * wrapCount);
		// The last line always runs to the end of the text, whatever break was found for it.
		indices[wrapCount - 1] = desiredWrappedText.length();
		// Each line gets 85% of its share of the height. A single line wider than the box shrinks
		// further: if it measures 600 px at this size in a 500 px box, the size is multiplied by
		// 5/6.
		float textSize = desH / wrapCount * 0.85f;
		float fullWidth = cumulative[desiredWrappedText.length() - 1] * textSize / ogTextSize;
		if(wrapCount == 1 && fullWidth > desW){
			textSize *= desW / fullWidth;
		}

		for(int i = 0; i < wrapCount; i++){
			if(i == 0){
				wrappedText[i] = desiredWrappedText.substring(0, indices[i]);
			}
			else if(indices[i] > indices[i - 1]){
				wrappedText[i] = desiredWrappedText.substring(indices[i - 1], indices[i]);
			}
			else{
				// Break indices that were never filled stay 0, which gives an empty line here.
				wrappedText[i] = "";
			}
		}
		// Vertical offset of each line from the centre
		int half = wrapCount / 2;
		// Line centres are spaced desH/n apart around cy. For 4 lines with offset o they sit at
		// -3o, -o, o and 3o; for 3 lines at -2o, 0 and 2o.
		if(wrapCount % 2 == 0){
			for(int i = 0; i < half; i++){
				wrapMults[half - i - 1] = (-1 - i * 2) * offset;
				wrapMults[half + i] = (i * 2 + 1) * offset;
			}
		}
		else{
			for(int i = 0; i <= half; i++){
				wrapMults[half - i] = i * -2 * offset;
				wrapMults[half + i] = i * 2 * offset;
			}
		}
		paint.setTextSize(textSize);
		float lineHeight = bounds.height() * textSize / ogTextSize;
		for(int i = 0; i < wrapCount; i++){
			// Adding half the scaled text height moves each baseline down so the glyphs sit
			// centred on their line position.
			canvas.drawText(wrappedText[i], scaleX * screenWidth * textOffsetRatioX + cx, toPixels(scaleY) * textOffsetRatioY + (0.5f * lineHeight + (cy + wrapMults[i])), paint);
		}
	}
	/**
	 * Writes the screen-space origin, scale and angle that hitTest reads. With recurse set, the
	 * ancestors are refreshed first. A child uses its own screenWidth, which draw() sets to the
	 * parent's pixel size, so values match the drawn layout only after a draw.
	 */
	public void syncTransform(boolean recurse){
		if(parent != null){
			if(recurse){
				parent.syncTransform(recurse);
			}
			float s = (float)Math.sin(Math.toRadians(-parent.transform.angle));
			float c = (float)Math.cos(Math.toRadians(-parent.transform.angle));
			float a = posX * screenWidth;
			float b = toPixels(posY);

			// Rotates the pixel offset by the parent's angle. With the parent at 90 degrees, an
			// offset of (100, 0) becomes (0, 100). The result is then scaled by the parent's
			// accumulated scale.
			float x = b * s + a * c;
			float y = b * c + -a * s;

			transform.originX = parent.transform.originX + x * parent.transform.scaleX;
			transform.originY = parent.transform.originY + y * parent.transform.scaleY;

			transform.scaleX = parent.transform.scaleX * scale * scaleXMul;
			transform.scaleY = parent.transform.scaleY * scale * scaleYMul;
			transform.angle = parent.transform.angle + rotation + rotationOffset;
		}
		else{
			// A root adds the viewport offset. A child does not, because it sits relative to its
			// parent's origin.
			transform.originX = posX * screenWidth + (offsetX);
			transform.originY = toPixels(posY) + (offsetY);
			transform.scaleX = scaleXMul * scale;
			transform.scaleY = scaleYMul * scale;
			transform.angle = rotation + rotationOffset;
		}
		
	}
}
