/*
 * Draws a circular light-control panel with a power button, three mode buttons on an arc, three
 * sensitivity dials, two side toggles and a particle effect of fading dots rising from the panel
 * centre. The constructor builds every child sprite, fills a fixed particle pool and two tables of
 * target points. Each draw call advances the particles, spawns new ones as clock ticks pass,
 * paints them and then calls the parent draw. Taps and drags on children become messages to
 * lightHandler and mainHandler, and most tap paths dereference these and lightServiceBinder, so
 * they must be assigned before the user interacts. expand and collapse move the children between
 * an open layout and a hidden centre, while setMode and setBurstMode choose how dots move and
 * where they go.
 */
package app.autolight.dial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import java.util.Random;

import xnj.lazydog.autolight.LightService;
import xnj.lazydog.autolight.MainView;
import xnj.lazydog.autolight.R;

/**
 * A sprite node with a transparent fill of its own that owns its child sprites and a pool of 180
 * particles updated from draw.
 */
public class LightControlView extends SpriteNode {
	public Random random;
	public Bitmap dotBitmap;
	public int dotWidth, dotHeight;
	public MainView.ModeHandler mainHandler;
	public LightService.LightHandler lightHandler;
	public LightService.LightBinder lightServiceBinder;
	public long nowMs;
	public long lastTickMs;
	public int frameIntervalMs;

	/**
	 * Vertical acceleration per frame before stepScale; negative values push dots upward on
	 * screen, because canvas y grows downward.
	 */
	public float drift = -0.1f;
    public float stepScale = 0.0008f;
    /**
     * Computed once from drift's initial value, giving 0.8; later changes to drift do not update
     * it.
     */
    public float spread = Math.abs(drift) * 8f;
    /**
     * Width of the random vertical noise for mode 0 and for homing dots, applied before stepScale.
     */
    public float jitter = 0.1f;

    /**
     * -1 marks that draw has not run yet; the first call only records the clock and adds no
     * tick-driven spawns.
     */
    public long startMs = -1;
    /**
     * Tick length in milliseconds per mode; draw turns elapsed time into spawns, so a shorter tick
     * spawns more dots per second.
     */
    public int normalFrameMs = 60;
    public int flashFrameMs = 30;
    public int sosFrameMs = 30;

    // target shapes that particles fly to in burst modes 1 and 2
    public Point2[] ringPoints;
    public Point2[] gridPoints;
    /**
     * Overwritten with 0.003 in the constructor, which maps table units to screen fractions.
     */
    public float pointScale = 300f;
        
    /**
     * A coordinate pair in table units.
     */
    class Point2 {
        public float x;
        public float y;
  
        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One dot in the pool; x and y are fractions of the screen size measured from the view's
     * screen position, so the visible band runs roughly from -0.5 to 0.5 horizontally.
     */
    class Particle {
        public float x;
        public float y;
        public float vx;
        public float vy;
        public float alpha;
        /**
         * Frames of homing left; when it reaches zero the dot falls back to free motion.
         */
        public int lifeFrames = 0;
        /**
         * True while the dot springs toward targetX and targetY instead of drifting.
         */
        public boolean homing = false;
        public float targetX;
        public float targetY;

        public Particle(float x, float y) {
            this.x = x;
            this.y = y;
            this.vx = 0f;
            this.vy = 0f;
            this.alpha = 0f;
            this.active = false;
        }
        /**
         * Only active dots are moved and drawn; inactive ones are free slots for spawning.
         */
        public boolean active = false;
    };
     
    /**
     * Dots still waiting to spawn, added by clock ticks in draw or copied from queuedBursts during
     * a shape burst.
     */
    public int burstRemaining = 0;
    /**
     * 0 is plain drift; 1 and 2 send spawned dots to ringPoints or gridPoints; any other value
     * gives no target.
     */
    public int burstMode = 0; 
    /**
     * While false, free-moving dots fade out and clock ticks add no spawns.
     */
    public boolean running = false;

    public Particle[] particles;

    /**
     * Fields declared further down, such as colorOff, mode and lightHandler, are already
     * initialised when this body runs, because Java runs field initialisers first; lightHandler is
     * still null here.
     */
    public LightControlView() {
       super("", 2, designWidth, designHeight, 1, (designHeight * 0.5f / designWidth), false, 0,0);
        
        this.setFillColor(0, 0, 0, 0, true);
        this.setPosition(0.5f, (designHeight * 0.25f / designWidth), true);
        
        this.setTileScale(1f, 2, false);
        // With iconSize 0.3u, radius = 0.15u + 0.667u ≈ 0.817u and offset ≈ 0.667u, the distance
        // from the centre to the near edge of a mode icon.
        unitSize = (designHeight* 0.2f / designWidth);
    	float iconSize = unitSize * 0.3f;
    	smallUnit = unitSize * 0.9f;
    	radius = iconSize*0.5f + (0.667f * unitSize);
    	offset =  radius-iconSize*0.5f;
    	
    	
    	powerButton = new SpriteNode("", 3, getWidthPx(), getHeightPx(), unitSize, unitSize, false, 0, 0);
    	powerButton.loadImage(resources, R.drawable.powerb, 0, 1.55f, 1.55f);
    	powerButton.setFillColor(255, 50, 50, 50, true);
    	powerLitButton = new SpriteNode("", 3, getWidthPx(), getHeightPx(), smallUnit, smallUnit, false, 2, 0.06f);
    	powerLitButton.loadImage(resources, R.drawable.powerl, 0, 0.77f, 0.77f);
    	powerLitButton.setStrokeColor( 255, 225, 225, 225, true);
    	powerLitButton.setFillColor(255, 30, 30, 30, true);
    	normalButton = new SpriteNode("", 3, getWidthPx(), getHeightPx(), iconSize, iconSize, false, 0, 0);
        flashButton = new DraggableSprite("", 3, getWidthPx(), getHeightPx(), iconSize, iconSize, false, 0, 0);
    	sosButton = new SpriteNode("", 3, getWidthPx(), getHeightPx(), iconSize, iconSize, false, 0, 0);
    	selectButton = new SpriteNode("", 2, getWidthPx(), getHeightPx(),(designHeight* 0.02f / designWidth), (designHeight* 0.02f / designWidth), false, 0, 0);
        goodButton =  new SpriteNode("", 3, 0.1f, 0.1f, false, 0, 0.15f);
    	goodButton.setStrokeColor(255, 205, 205, 205, true);
    	goodButton.setFillColorArgb(colorOff, true);
        goodButton.setScaleSpring(1.5f, 1.5f, 0.7f);
    	vibratorButton =  new SpriteNode("", 3, 0.1f, 0.1f, false, 0, 0.15f);
    	vibratorButton.setStrokeColor(255, 205, 205, 205, true);
    	vibratorButton.setFillColorArgb(colorOn, true);
        vibratorButton.setScaleSpring(1.5f, 1.5f, 0.7f); 
    	    	
    	
    	
    	selectButton.setRotationSpring(0.6f, 1f, 1.3f);
    	normalButton.setPositionSpring(0.666f, 1f, 1.3f);
    	flashButton.setPositionSpring(0.666f, 1f, 1.3f); 
    	sosButton.setPositionSpring(0.666f, 1f, 1.3f);
       	
    	normalButton.setTileScale(1.7f,1.7f, false);
        flashButton.setTileScale(1.7f,1.7f, false);
    	sosButton.setTileScale(1.7f,1.7f, false);

    	selectButton.setScaleSpring(0.5f, 1f, 1.4f);

        normalButton.loadImage(resources, R.drawable.normal, 0, 0.7f, 0.7f);
        flashButton.loadImage(resources, R.drawable.flash, 0, 0.7f, 0.7f);
    	sosButton.loadImage(resources, R.drawable.sos, 0, 0.6f, 0.6f);
    	selectButton.loadImage(resources, R.drawable.selectshoot, 0, 1f, 1f);
    	selectButton.setFillColor(0, 0, 0, 0, true);
     	sosButton.imageOffsetY =  0.1f;
     	sosButton.imageOffsetX =  0;
    	goodButton.loadImage(resources, R.drawable.good, 0, 0.6f, 0.6f);
    	vibratorButton.loadImage(resources, R.drawable.vibrator, 0, 0.6f, 0.6f);    
     	 
    	goodButton.setPositionSpring(1f, 0.8f, 1.5f);
    	vibratorButton.setPositionSpring(1f, 0.8f, 1.5f);
       	goodButton.setRotationSpring(1f, 0.8f, 1.5f);
       	vibratorButton.setRotationSpring(1f, 0.8f, 1.5f);
     	// The pivot comes from offset divided by the selector's scale, which ties the rotation set
     	// in setMode to the radius of the mode icons.
     	selectButton.pivotY =-offset /selectButton.scaleX;
    	selectButton.pivotX =  0.5f;
    	selectButton.setPosition(0f, 0f, true);   
    	goodButton.setScaleSpring(1f, 1f, 1.2f);
    	vibratorButton.setScaleSpring(1f, 1f, 1.2f);
    	 
    	
    	// Runs before lightHandler is assigned, so it only sets the button highlights and sends no
    	// mode message.
    	setMode(mode, true);   
    	addChildWithFlags(goodButton, true, false);
    	addChildWithFlags(vibratorButton, true, false); 	
    	addChild(selectButton);
    	
      	lightIcon = new KnobDial(R.drawable.light, getWidthPx(), getHeightPx(), 0, iconSize * 0.9f, iconSize * 0.9f);
      	motionIcon = new KnobDial(R.drawable.motion, getWidthPx(), getHeightPx(), 0, iconSize * 0.9f, iconSize * 0.9f);
     	volumeIcon =new  KnobDial(R.drawable.volumekey, getWidthPx(), getHeightPx(), 0, iconSize * 0.9f, iconSize * 0.9f);
        // Each dial reports through its own adapter, which receives this view.
        lightIcon.listener =  new LightSensitivityAdapter(this);
       	motionIcon.listener =  new MotionSensitivityAdapter(this);
       	volumeIcon.listener =  new VolumeSensingAdapter(this);
       	lightIcon.showRing = true;
       	motionIcon.showRing = true;
       	volumeIcon.showRing = true;
       	 

       	int c1 = Color.argb(0, 205, 205, 205);
       	int c2 = Color.argb(0, 241, 241, 241);
   
     	lightIcon.setFillColorArgb(c1, true);
       	lightIcon.setStrokeColorArgb(c2, true);
    	motionIcon.setFillColorArgb(c1, true);
       	motionIcon.setStrokeColorArgb(c2, true);
    	volumeIcon.setFillColorArgb(c1, true);
       	volumeIcon.setStrokeColorArgb(c2, true);
       	lightIcon.mode = 1;
       	motionIcon.mode = 1;
       	volumeIcon.mode = 0;
    	 
       	volumeIcon.setPositionSpring(0.6f, 0.9f, 1.3f); 	
       	lightIcon.setPositionSpring(0.6f, 0.9f, 1.3f); 	
       	motionIcon.setPositionSpring(0.6f, 0.9f, 1.3f);
    	 
       	// The dials start invisible; expand shows them and collapse hides them again.
       	lightIcon.setAlpha(0, true);
       	motionIcon.setAlpha(0, true);
       	volumeIcon.setAlpha(0, true);
    	lightIcon.setScaleSpring(1f, 1f, 1.0f);
    	motionIcon.setScaleSpring(1f, 1f, 1.0f);
       	volumeIcon.setScaleSpring(1f, 1f, 1f);
    	lightIcon.setTileScale(2.5f,2.5f, false);
     	motionIcon.setTileScale(2.5f,2.5f, false);
     	volumeIcon.setTileScale(2.5f,2.5f, true);
       	lightIcon.fullScale =  0.9f;
     	motionIcon.fullScale =  0.9f;	
     	volumeIcon.fullScale =  0.8f;
    	 
        addChildWithFlags(volumeIcon, true, true);
    	addChildWithFlags(lightIcon, true, true);
    	addChildWithFlags(motionIcon, true, true);
  	 	addChildWithFlags(normalButton, true, false);
    	addChildWithFlags(flashButton, true, true);
    	addChildWithFlags(sosButton, true, false);
    	addChildWithFlags(powerLitButton, true, true);
    	addChildWithFlags(powerButton, true, true);
     	powerButton.setScaleSpring(1f, 1f, 1.6f);
    	powerLitButton.setScaleSpring(1f, 1f, 1.6f);
       
        // Seeded from uptime, so the particle noise differs between launches.
        random = new Random();
        random.setSeed(SystemClock.uptimeMillis());

        dotBitmap = loadFittedBitmap(R.drawable.dot, 0.12f, 0.12f);
 
        
        // Example: ring point (32, -15) becomes targetX = 32 × 0.003 × 1.7 ≈ 0.163 and targetY =
        // -15 × 0.003 − 0.1 = −0.145 in draw.
        pointScale = 0.003f;
        // Twenty targets for burst mode 1; setBurstMode queues one dot per entry and draw hands
        // them out from index 0 upward.
        ringPoints = new Point2[20];
        ringPoints[0] = new Point2(-27, -13);
        ringPoints[1] = new Point2(-20, -15);
        ringPoints[2] = new Point2(-13, -13);
        ringPoints[3] = new Point2(8, -15);
        ringPoints[4] = new Point2(32, -15);
        ringPoints[5] = new Point2(-30, -5);
        ringPoints[6] = new Point2(-10, -5);
        ringPoints[7] = new Point2(8, -5);
        ringPoints[8] = new Point2(16, -5);
        ringPoints[9] = new Point2(32, -5);
        ringPoints[10] = new Point2(-30, 5);
        ringPoints[11] = new Point2(-10, 5);
        ringPoints[12] = new Point2(8, 5);
        ringPoints[13] = new Point2(24, 5);
        ringPoints[14] = new Point2(32, 15);
        ringPoints[15] = new Point2(-27, 13);
        ringPoints[16] = new Point2(-13, 13);
        ringPoints[17] = new Point2(8, 15);
        ringPoints[18] = new Point2(-20, 15);
        ringPoints[19] = new Point2(32, 5);
       
        // Twenty-six targets for burst mode 2, handed out in the same order.
        gridPoints = new Point2[26];
        gridPoints[0] = new Point2(-37, -13);
        gridPoints[1] = new Point2(-30, -15);
        gridPoints[2] = new Point2(-23, -13);
        gridPoints[3] = new Point2(-10, -15);
        gridPoints[4] = new Point2(0, -15);
        gridPoints[5] = new Point2(10, -15);
        gridPoints[6] = new Point2(20, -15);
        gridPoints[7] = new Point2(30, -15);
        gridPoints[8] = new Point2(40, -15);
        gridPoints[9] = new Point2(-40, -5);
        gridPoints[10] = new Point2(-20, -5);
        gridPoints[11] = new Point2(-10, -5);
        gridPoints[12] = new Point2(20, -5);
        gridPoints[13] = new Point2(-2, 0);
        gridPoints[14] = new Point2(8, 0);
        gridPoints[15] = new Point2(28, 0);
        gridPoints[16] = new Point2(38, 0);
        gridPoints[17] = new Point2(-40, 5);
        gridPoints[18] = new Point2(-20, 5);
        gridPoints[19] = new Point2(-10, 5);
        gridPoints[20] = new Point2(20, 5);
        gridPoints[21] = new Point2(-37, 13);
        gridPoints[22] = new Point2(-30, 15);
        gridPoints[23] = new Point2(-23, 13);
        gridPoints[24] = new Point2(-10, 15);
        gridPoints[25] = new Point2(20, 15);
             
        // The pool size caps how many dots can be on screen; when every slot is active, pending
        // spawns wait for a slot to free up.
        particles = new Particle[ 180];
        int c = 0;
        for (c = 0; c < particles.length; c++) {
            particles[c] = new Particle(0f, 0f);
        }
        // Starts in the off state with the lit power sprite visible and the plain one hidden.
        running = false;
        powerLitButton.setPosition(0, 0, true);
        powerButton.setAlpha(0, true);
        powerLitButton.setAlpha(255, true);
    }

    @Override
	public void draw(Canvas canvas, Paint paint) {
		phase += 0.1f;
		// The 80 ms default remains only for a mode outside 0 to 2.
		this.frameIntervalMs = 80;
    	switch (mode) {
    	case 0:
    		frameIntervalMs = normalFrameMs;
    		break;
    	case 1:
    		frameIntervalMs = flashFrameMs;
    		break;
    	case 2:
    		frameIntervalMs = sosFrameMs;
    		break;
    	default:
    		break;
    	}
        if (startMs < 0) {
            startMs = SystemClock.uptimeMillis();
            nowMs = SystemClock.uptimeMillis();
            lastTickMs = nowMs;
        } else {
            nowMs = SystemClock.uptimeMillis();
            // The cast applies to the difference before the division. Example: with 60 ms ticks
            // and 130 ms elapsed, ticks is 2 and lastTickMs moves forward 120 ms, so the 10 ms
            // remainder carries over to the next call.
            int ticks = (int) (nowMs - lastTickMs) / frameIntervalMs;
            if (ticks > 0) {
                lastTickMs += frameIntervalMs * ticks;
                // Short-circuit order matters: lightServiceBinder is only dereferenced while not
                // paused, running and below the cap. The cap is checked before adding, so the
                // count can pass 120 by up to ticks-1 (119 + 5 gives 124).
                if (!this.paused && running && burstRemaining < 120 && lightServiceBinder.service.torchOn) {
                	burstRemaining += ticks;
                }
            }
        }
  
        // Phase offset per dot; stepping by 1.9 puts each dot at a different point on the sine
        // sway used in mode 0.
        float j = 0.0f;
        for (Particle  p : particles) {
        	if (p.active) {
        		if (!p.homing) {
        			// The modes differ only in free motion: mode 0 sways sideways with noise
        			// scaled by spread, mode 1 gets narrow noise and a weaker lift, and mode 2 a
        			// lift twice the base drift.
        			if (mode == 0) {
        				p.vx += ((random.nextFloat() - 0.5f + (float) (Math.sin(phase + j) * 0.2f)) *  stepScale * spread);
        				p.vy += ((random.nextFloat() - 0.5f) *  jitter + drift) * stepScale;
        			}
        			if (mode == 1) {
        				p.vx += (random.nextFloat() - 0.5f) *  stepScale * 0.9f;
        				p.vy += drift * stepScale * 0.7f;
        			}
         			if (mode == 2) { 
        				p.vx += (random.nextFloat() - 0.5f) *  stepScale;
        				p.vy += drift * stepScale * 2;
        			}
        			// Example: from alpha 1 it takes about 19 steps of 0.05 to reach 0.05, then
        			// the next call sets 0 and the bounds check below deactivates the dot, about
        			// 20 frames in all.
        			if (!running) { 
        				if (p.alpha > 0.06f){
        					p.alpha -= 0.05f;
        				} else {
        					p.alpha = 0f;
        				}
        			}
        		} else {
        			// pulled towards its target point with some noise
        			p.vx += ((random.nextFloat() - 0.5f) *  stepScale * spread * 0.5f + (p.targetX - p.x) * springK);
        			p.vy += (((random.nextFloat() - 0.5f) *  jitter + drift) * stepScale * 0.5f + (p.targetY - p.y) * springK);
        			 
        			p.vx = p.vx * 0.8f;
        			p.vy =  p.vy * 0.8f;
        			// The target itself creeps upward by 0.003 per frame, so the formed shape
        			// rises while it holds.
        			p.targetY -= 0.003f;
        			// After 40 frames the dot is released to free motion from wherever the shape
        			// left it.
        			if (p.lifeFrames > 0) {
        				p.lifeFrames--;
        			} else {
        				p.homing= false;
        			}
        		}
        		p.x += p.vx;
        		p.y += p.vy;
        		// y has no lower bound: dots are removed only when they leave past the sides or
        		// the top, or when they have faded.
        		if (p.x > 0.5f || p.x < -0.5f || p.y < -0.5f || p.alpha < 0.02f)
        			p.active = false;
        	}
        	// This runs for every slot, so while a shape burst is queued burstRemaining is reset
        	// to queuedBursts before each spawn check, overriding tick counts, and both fall
        	// together as each point is taken.
        	if (burstMode != 0 && queuedBursts != 0) {
        		burstRemaining = queuedBursts;
        	}
                	 
        	// A slot freed earlier in this same iteration can be respawned at once.
        	if (burstRemaining > 0 && !p.active) {
        		burstRemaining--;
        		p.vx=p.vy=0;
        		if (mode == 0) {
        			p.x = (random.nextFloat() - 0.5f) * 0.03f;
        			p.y = (random.nextFloat() - 0.5f) * 0.01f;
        		} else {
        			p.x = (random.nextFloat() - 0.5f) * 0.1f;
        			// windPhase eases 5% of the way toward 0.05 on each spawn and is not reset
        			// here; from 0 it passes 0.04 on about the 32nd spawn, after which dots start
        			// higher and with an upward speed.
        			windPhase += (0.05f - windPhase) * 0.05f;
                	if (windPhase > 0.04) {
                		p.y =  -windPhase;
                		p.vy = p.y * 0.1f;
                	} else {
                		p.y =  0f;
                		p.vy =  0f;
                	}
        		}
        		p.active = true;
        		p.alpha = 1f;
        		if (burstMode > 0) {
        			// An empty array means no target for burst modes other than 1 and 2.
        			Point2[] s = new Point2[0];
        			switch (burstMode) {
        			case 1:
        				s = ringPoints;
        				break;
        			case 2:
        				s = gridPoints;
        				break;	
        			}
        			// Index s.length - queuedBursts walks the table forward: with 20 ring points
        			// queued it takes index 0, with 19 left it takes index 1, and so on to index
        			// 19. The post-decrement on the y line uses up the point only after both
        			// coordinates are read.
        			if (s.length > 0 && queuedBursts > 0) {
        				p.homing = true;
        				p.lifeFrames = 40;
        				p.targetX = s[s.length - queuedBursts].x * pointScale * 1.7f;
        				p.targetY = s[s.length - queuedBursts--].y * pointScale -0.1f;
        			}
        		}
        	}
        	j += 1.9f;
        } 
		paint.setAlpha(255);
		// The bitmap size is read each frame so each dot's bitmap is centred on its particle.
		this.dotWidth = dotBitmap.getWidth();
		this.dotHeight = dotBitmap.getHeight();
        for (Particle p : particles) {
        	if (p.active) {
        		paint.setAlpha((int)(p.alpha * 255f));
        		// Particle coordinates are scaled by screen size and offset by the view's screen
        		// position.
        		canvas.drawBitmap(dotBitmap, (p.x * screenWidth) + getScreenX() - dotWidth*0.5f, (p.y * screenHeight) - dotHeight * 0.5f + getScreenY(), paint);
        	}
        }
		super.draw(canvas, paint);
	}

	@Override
	public void onTouchDrag(float px, float py) {
		if (flashButton.pressed) {
			lightHandler.blinkFactor = flashButton.progress;
			lightHandler.sendEmptyMessage(LightService.MSG_BLINK);
		}
    }

	public boolean vibratorOn;
	public float smallUnit, unitSize;
    public float phase = 0f;
    /**
     * Overwritten in the constructor; expand uses it as the arc radius.
     */
    public float radius = 0.25f;
    /**
     * Angle in degrees between the centre mode icon and each side icon; also the selector's
     * rotation for modes 1 and 2.
     */
    public float angleDeg = 35;
    /**
     * Overwritten in the constructor.
     */
    public float offset = 0.185f;
    public boolean expanded = false;
  	public SpriteNode powerButton, goodButton, vibratorButton;
  	public SpriteNode powerLitButton;
    public SpriteNode normalButton;
    public DraggableSprite flashButton;
    public SpriteNode sosButton; 
    public SpriteNode selectButton;
	public KnobDial lightIcon, motionIcon, volumeIcon;
	public int colorOff = 0xff51e8bd;
	public int colorOn  = 0xff53c0d0;
	/**
	 * Vertical position shared by the two side toggles in both layouts.
	 */
	public float shakeOffset = - 0.055f;
	/**
	 * When true, draw adds no tick-driven spawns.
	 */
	public boolean paused = false;
	/**
	 * Shape points still to hand out; set by setBurstMode and decremented in draw as each dot
	 * takes one.
	 */
	public int queuedBursts = 0;
	/**
	 * Fraction of the distance to the target added to a homing dot's speed each frame.
	 */
	public float springK = 0.032f;

	
	@Override
	public void onChildTapped(SpriteNode child) {
		if (child == powerButton || child == powerLitButton) {
			// Power taps are ignored until the service binder is attached.
			if (lightServiceBinder == null) {
				return;
			}
 			Log.w("CLICK", "light" + lightServiceBinder.service.status + "  " +  running);

			int status = lightServiceBinder.service.status;
			// When the light is usable, a tap toggles it according to running; turning it on sends
			// the current blink factor first, and the handler queue keeps MSG_BLINK ahead of
			// MSG_ON.
			if (status == LightService.AVAILABLE) {
 				if (running) {
 					lightHandler.sendEmptyMessage(LightService.MSG_OFF);
 				} else {
 	 				lightHandler.blinkFactor = flashButton.progress;
 	 				lightHandler.sendEmptyMessage(LightService.MSG_BLINK);
 					lightHandler.sendEmptyMessage(LightService.MSG_ON);
 				}
			} else if (lightServiceBinder.active) {
				new ModeDelayThread(this).start();
			} else if (status == LightService.NOT_AVAILABLE) {
                // the pending mode only counts while the light slider is open
                int c = mainHandler.mainView.lightSlider.opened? mainHandler.mainView.pendingMode : -1;
                // A repeat request is skipped only when the slider is open and mode 1 is already
                // pending; with the slider closed c is -1 and the message is always sent.
                if (c != 1) {
	                 mainHandler.mainView.pendingMode = 1;
	                 mainHandler.sendEmptyMessage(1);
                }
			} else {
                int c = mainHandler.mainView.lightSlider.opened? mainHandler.mainView.pendingMode : -1;
                if (c != 0) {
	                 mainHandler.mainView.pendingMode = 0;
	                 mainHandler.sendEmptyMessage(0);
	            }
			}
		}
		
		// Mapping: normal selects mode 0, flash selects mode 2, sos selects mode 1.
		if (child == normalButton) {
			setMode(0, false);
		}
		if (child == flashButton) {
			setMode(2, false);
		}
		if (child == sosButton) {
			setMode(1, false);
		}
		
		if (child == vibratorButton) {
			// The flag is toggled first so the service flag below receives the new state.
			setVibratorOn(!vibratorOn);
 			lightHandler.vibrateDuration  = 120;
			lightHandler.sendEmptyMessage(LightService.MSG_VIBRATE);
			lightServiceBinder.service.vibrateOnChange = vibratorOn;
 			new PressPulseThread(this).start();
		}
		if (child == goodButton) {
			new ReleasePulseThread(this, child).start();
		}
	}

	public float windPhase = 0;
	/**
	 * Loads queuedBursts with one entry per target point for modes 1 and 2; any other mode leaves
	 * the queue as it was, though draw copies it into burstRemaining only while burstMode is
	 * nonzero.
	 */
	public void setBurstMode(int mode) {
		this.burstMode = mode;
		if (mode == 1) {
			queuedBursts = ringPoints.length;
		}
		if (mode == 2) {
			queuedBursts = gridPoints.length;
		}
	}
	
	public int mode = 0;
	/**
	 * Stores the mode and forwards it when a handler exists, then shows the chosen button white at
	 * scale 1.1 and the others grey at 1, and turns the selector to 0, +angleDeg or -angleDeg. A
	 * value outside 0 to 2 is still stored and sent but changes no visuals; draw then keeps the 80
	 * ms tick and gives free dots no acceleration.
	 */
	public void setMode(int mode, boolean animate) {
		this.mode = mode;
		
		if (lightHandler != null) {
			lightHandler.modeValue = mode;
			lightHandler.sendEmptyMessage(LightService.MSG_MODE);
		}
		int cA = Color.argb(255, 255, 255, 255);
		int cB =  Color.argb(255, 155, 155, 155);
		switch (this.mode) {
    	case 0:
			selectButton.setRotation(0, animate);
			flashButton.setScale(1f, animate);
			normalButton.setScale(1.1f, animate);
			sosButton.setScale(1f, animate);
			normalButton.setFillColorArgb(cA, animate);
			flashButton.setFillColorArgb(cB, animate);
			sosButton.setFillColorArgb(cB, animate);
    		break;
    	case 1:
			selectButton.setRotation(angleDeg, animate);
			flashButton.setScale(1f, animate);
			normalButton.setScale(1f, animate);
			sosButton.setScale(1.1f, animate);
			sosButton.setFillColorArgb(cA, animate);
			normalButton.setFillColorArgb(cB, animate);
			flashButton.setFillColorArgb(cB, animate);
    		break;
    	case 2:
			selectButton.setRotation(-angleDeg, animate);
			flashButton.setScale(1.1f, animate);
			normalButton.setScale(1f, animate);
			sosButton.setScale(1f, animate);
			flashButton.setFillColorArgb(cA, animate);
			normalButton.setFillColorArgb(cB, animate);
			sosButton.setFillColorArgb(cB, animate);
    		break;
		default:
			return;
    	}
	}
	


	/**
	 * Places the normal icon at angle zero on the arc and the other two at ±angleDeg; with 35°,
	 * sin ≈ 0.574 and cos ≈ 0.819, so flash sits near (0.574r, 0.819r) and sos near (−0.574r,
	 * 0.819r). The dials jump to full scale and alpha at once and only slide from 1.5 to 0.8333
	 * width ratios, while the side toggles turn upright and move in to ±0.4.
	 */
	public void expand(boolean animate) {
     	float rad = (float) Math.toRadians(angleDeg);
		normalButton.setPosition((float) (radius * Math.sin((0))),(float) (radius * Math.cos((0))), animate);
		flashButton.setPosition((float) (radius * Math.sin((rad))),(float) (radius * Math.cos((rad))), animate);
		sosButton.setPosition((float) (radius * Math.sin((-rad))),(float) (radius * Math.cos((-rad))), animate);
		selectButton.setScale(1f, animate);
		normalButton.setAlpha(255, animate);
    	flashButton.setAlpha(255, animate);
        sosButton.setAlpha(255, animate);
        lightIcon.setScale(1f, false);
    	motionIcon.setScale(1f, false);
      	volumeIcon.setScale(1f, false);
        lightIcon.setAlpha(255, false);
    	motionIcon.setAlpha(255, false);
    	volumeIcon.setAlpha(255, false);
    	motionIcon.setPosition(-0.25f, lightIcon.toWidthRatio(0.8333f), animate);
     	volumeIcon.setPosition(0, lightIcon.toWidthRatio(0.8333f), animate);
    	lightIcon.setPosition(0.25f, lightIcon.toWidthRatio(0.8333f), animate);
      	goodButton.setRotation(0, animate);
    	vibratorButton.setRotation(0, animate);
       	goodButton.setPosition(-0.4f, shakeOffset, animate);
    	vibratorButton.setPosition(0.4f, shakeOffset, animate);
    	goodButton.setAlpha(255, animate);
    	vibratorButton.setAlpha(255, animate);
        expanded = true;
	}

	/**
	 * Reverses expand: a zero radius makes the sine and cosine terms vanish, so all three mode
	 * icons move to the origin, and everything fades out; the dials shrink to 0.6 and slide back
	 * out, and the side toggles turn ±90 and move out to ±0.55.
	 */
	public void collapse(boolean animate) {
     	float rad = (float) Math.toRadians(angleDeg);
		normalButton.setPosition((float) (0 * Math.sin((0))),(float) (0 * Math.cos((0))), animate);
		flashButton.setPosition((float) (0 * Math.sin((rad))),(float) (0 * Math.cos((rad))), animate);
		sosButton.setPosition((float) (0 * Math.sin((-rad))),(float) (0 * Math.cos((-rad))), animate);
		selectButton.setScale(0.1f, animate);
    	expanded = false;
		normalButton.setAlpha(0, animate);
    	flashButton.setAlpha(0, animate);
      	sosButton.setAlpha(0, animate);
        lightIcon.setScale(0.6f, animate);
     	motionIcon.setScale(0.6f, animate);
      	volumeIcon.setScale(0.6f, animate);
       	lightIcon.setAlpha(0, animate);
    	motionIcon.setAlpha(0, animate);
       	volumeIcon.setAlpha(0, animate);
    	motionIcon.setPosition(-0.25f, lightIcon.toWidthRatio(1.5f), animate);
    	volumeIcon.setPosition(0, lightIcon.toWidthRatio(1.5f), animate);
    	lightIcon.setPosition(0.25f, lightIcon.toWidthRatio(1.5f), animate);
      	goodButton.setRotation(-90, animate);
    	vibratorButton.setRotation(90, animate);
       	goodButton.setPosition(-0.55f, shakeOffset, animate);
    	vibratorButton.setPosition(0.55f, shakeOffset, animate);
    	goodButton.setAlpha(0f, animate);
    	vibratorButton.setAlpha(0f, animate);
       
        expanded = false;
	}

	/**
	 * Only stores the flag and recolours the toggle; the tap handler sets the service flag and
	 * sends the vibration message.
	 */
	public void setVibratorOn(boolean vibratorOn) {
		this.vibratorOn = vibratorOn;
		if (this.vibratorOn) {
        	vibratorButton.setFillColorArgb(colorOn, false);
		} else {
			vibratorButton.setFillColor(255, 155, 155, 155, false);
		}
	}
}
