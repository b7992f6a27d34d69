/*
 * Renders an animated cigarette on a SurfaceView and lets touch gestures drive it. A render thread
 * locks the surface over and over and calls draw under the holder's lock; draw hands each frame to
 * the current cig, which trims the base bitmap by burn_len and draws the glow, ash, smoke and
 * binder. burn_len grows in two places: each burning frame, and a Handler task that reposts itself
 * every burnSpeed × 100 ms and takes the same lock. The public STATE_ flags are shared between the
 * UI thread (taps, timer) and the render thread, and move from start to burn to complete and back
 * to start with a fresh cig. The surface callbacks start and stop the render thread, and
 * surfaceCreated must run before burning frames because the smoke sprites and ring bitmap are
 * decoded there.
 */
package com.ralvino.gcigarettoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class Panel extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{



	/**
	 * Wall-clock time in milliseconds of the latest frame, stamped by the render thread just
	 * before each draw call.
	 */
	private long mTimer = 0;
    private long prevTime = 0;
    private long timerInterval = 1000;
    
	
	/**
	 * A Thread cannot be started twice, so surfaceChanged builds a new one whenever this one's run
	 * flag is off.
	 */
	private cig_burn_thread cig_thread;

	private blow Blows = new blow();

	/**
	 * Replaced by a fresh instance in draw once a cigarette completes, which resets its burn, ash
	 * and smoke state.
	 */
	public cig cig1 = new cig();
	/**
	 * Multiplier for the burn timer delay of burnSpeed × 100 ms; the speed methods keep it between
	 * 1 and 10, and the default 5 gives 500 ms.
	 */
	public float burnSpeed = 5;
	public boolean micState = false;
	/**
	 * While true, every burning frame also draws the second glow bitmap and adds one to burn_len,
	 * on top of the timer's increments.
	 */
	public boolean burning = true;

	public int layoutSchema;
	public int fromLayoutSchema;
	/**
	 * Horizontal tilt set through setAccVar; its sign mirrors the smoke sprites and a positive
	 * value reverses and slows falling ash.
	 */
	private float accX;

	/**
	 * A tap moves START to BURN; drawPortrait sets COMPLETE and START together; draw then swaps in
	 * a new cig and clears COMPLETE. While PAUSED, draw paints nothing.
	 */
	public boolean STATE_START = true;
	public boolean STATE_PAUSED = false;	//Activity divisions
	public boolean STATE_RESTORE = false;
	public boolean STATE_BURN = false;
	public boolean STATE_COMPLETE = false;
	/**
	 * Zero until the first surfaceChanged records the surface size.
	 */
	public float sur_height;
	public float sur_width;
	public boolean screenPortrait = true;
	public boolean screenLandR = true;
	public boolean screenLandL = true;
	private int ashWidthLR;
	/**
	 * Most bitmaps use this x as their left edge, so the cigarette starts at the middle of the
	 * surface rather than being centred on it.
	 */
	private float ScreenCenterX;
	private float ScreenCenterY;

	private GestureDetector gestureScanner;

	/**
	 * Style index from 0 to 4, set by setStart and wrapped by cigSwitch.
	 */
	private int CIGBITMAP = 0;
	/**
	 * Decoded while the Panel is being constructed, using the style 0 resources; setStart replaces
	 * starter_cig, cigBase and binder.
	 */
	Bitmap starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit);
	Bitmap cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase);
	Bitmap lit1 = BitmapFactory.decodeResource(getResources(), R.drawable.lit1);
	Bitmap lit2 = BitmapFactory.decodeResource(getResources(), R.drawable.lit2);
	Bitmap ash = BitmapFactory.decodeResource(getResources(), R.drawable.ash);
	Bitmap ash1 = BitmapFactory.decodeResource(getResources(), R.drawable.ash1);
	Bitmap ash3b = BitmapFactory.decodeResource(getResources(), R.drawable.ash3b);
	Bitmap binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder);
	Bitmap binderburn = BitmapFactory.decodeResource(getResources(), R.drawable.binderburn);
	Bitmap binderburn1 = BitmapFactory.decodeResource(getResources(), R.drawable.binderburn1);
	/**
	 * Filled in surfaceCreated; each of the four smoke slots draws the sprite with its own index.
	 */
	Bitmap[] smokegraphic = new Bitmap[4];
	Bitmap oring;
	public float cigWidth;
	private float cigHeight;

	/**
	 * Starts true, but oAlpha starts at 0, so the first frames only run the ring down to -1 and
	 * reset it; a visible ring needs a later double tap.
	 */
	private Boolean oRingBool = true;

	/**
	 * Unlike the two-argument constructor, this one posts no burn timer, so here burn_len advances
	 * only on burning frames.
	 */
	public Panel(Context context)
	{
		super(context);
		getHolder().addCallback(this);
		cig_thread = new cig_burn_thread(getHolder(), this);
		setFocusable(true);
		// The Panel also implements OnDoubleTapListener, so GestureDetector registers it for taps
		// and double taps too, which is how onSingleTapConfirmed and onDoubleTap get called.
		gestureScanner = new GestureDetector(this); //All gestures are required to be turned into events
		
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		cig_thread = new cig_burn_thread(getHolder(), this);
		setFocusable(true);
		gestureScanner = new GestureDetector(this); //All gestures are required to be turned into events
		// All field initializers, bHandler and mPollTask included, run before this body, so the
		// first post finds them set; with burnSpeed 5 the first tick comes after 500 ms.
		bHandler.postDelayed(mPollTask, (long)(burnSpeed * 100));
	}

    
	/**
	 * Runs on the render thread while it holds the holder lock. Any exception thrown in a frame,
	 * such as one from a null canvas, is caught here so the render loop keeps going.
	 */
	@Override
	public void draw(Canvas canvas) //real-time draw function
	{
	    try {
	    	if(!STATE_PAUSED)
	    	{
	    	canvas.drawColor(Color.BLACK); //clears canvas
	    	// The finished cigarette is swapped out before drawing, so this frame already shows
	    	// the new unlit one.
	    	if(STATE_COMPLETE)
	    	{
	    		cig1 = new cig();
	    		STATE_START = true;
	    		STATE_COMPLETE = false;
	    	}
	    	cig_draw(canvas);
	    	}
	        } catch(Exception e) {
	       }
	    }
	
	public void cig_draw(Canvas canvas)
	{
	    cig1.drawBitmap(canvas);

	}

	/**
	 * A thread created by a constructor has its flag off, so the first call replaces it as well;
	 * the isAlive check keeps start from being called on a thread that is already running. The
	 * surface size and centre are recorded after the thread starts.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if(!cig_thread.getRunning())
		{
			cig_thread = new cig_burn_thread(getHolder(), this);
		}
		cig_thread.setRunning(true); //keeps the cig_thread looping
		if(!cig_thread.isAlive())
			cig_thread.start(); //starts the cig_thread
		sur_height = height;
		sur_width = width;
		ScreenCenterX = sur_width / 2;
		ScreenCenterY = sur_height / 2;
		cigWidth = starter_cig.getWidth();
		cigHeight = starter_cig.getHeight();
		
		
	}

	/**
	 * Runs each time the surface is created, before surfaceChanged starts the render thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Slot n of smoking draws smokegraphic[n], so the puffs play in sprite order 1 to 4.
		smokegraphic[0] = BitmapFactory.decodeResource(getResources(), R.drawable.wsmokesprite1);
		smokegraphic[1] = BitmapFactory.decodeResource(getResources(), R.drawable.wsmokesprite2);
		smokegraphic[2] = BitmapFactory.decodeResource(getResources(), R.drawable.wsmokesprite3);
		smokegraphic[3] = BitmapFactory.decodeResource(getResources(), R.drawable.wsmokesprite4);
		oring = BitmapFactory.decodeResource(getResources(), R.drawable.oring);
	}

	/**
	 * Clears the flag and then joins, retrying after an interrupt until the thread has exited, so
	 * no frame locks the canvas once the surface is gone.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		boolean retry = true;
		cig_thread.setRunning(false);
		while (retry)
		{
			try
			{
				cig_thread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureScanner.onTouchEvent(event);
	}
	
	/**
	 * Removes the pending timer post and reposts it with the shorter delay, so the change takes
	 * effect at once: 5 becomes 4 and the next tick comes in 400 ms. The smoke increments each go
	 * up by one. Returns the new speed.
	 */
	public float speedIncreaser() //allows user to control burn speed
	{
		if(burnSpeed > 1)
		{
			bHandler.removeCallbacks(mPollTask);
	        burnSpeed = burnSpeed - 1;
	        bHandler.postDelayed(mPollTask, (long)(burnSpeed * 100));
	        cig1.smoking.bottomIncr = cig1.smoking.bottomIncr + 1;
	        cig1.smoking.leftIncr = cig1.smoking.leftIncr + 1;
	        
		}else
		{
			// 1 (a 100 ms delay) is the fastest.
			burnSpeed = 1;
		}
		return burnSpeed;
	}
	
	public float speedDecreaser()
	{
		// Does not repost; the longer delay applies when the current poll next reposts. The smoke
		// increments go back to 1 and 10, and 10 (a 1 s delay) is the slowest.
		if(burnSpeed < 10)
		{
		    burnSpeed = burnSpeed + 1;
	        cig1.smoking.bottomIncr = 1;
	        cig1.smoking.leftIncr = 10;
		}else
		{
			burnSpeed = 10;
		}
		return burnSpeed;
	}

	/**
	 * Stored only; the drawing code reads it on the render thread each frame.
	 */
	public void setAccVar(float accX)
	{
		this.accX = accX;
	}
	
	//Selects the cigarette bitmaps for the given style
	public void setStart(int cigstyle)
	{
		// Only the style's three bitmaps change; the burn state of cig1 is kept and the next frame
		// draws with them. A value outside 0 to 4 keeps the current bitmaps but is still stored in
		// CIGBITMAP.
		switch(cigstyle)
		{
		case 0:
	        starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit);
	        cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase);
	        binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder);
	        break;
		case 1:
	        starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit2);
	        cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase2);
	        binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder);
	        break;
		case 2:
	        starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit3);
	        cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase3);
	        binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder);
	        break;
		case 3:
	        starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit1);
	        cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase1);
	        binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder4);
	        break;
		case 4:
	        starter_cig = BitmapFactory.decodeResource(getResources(), R.drawable.cigunlit4);
	        cigBase = BitmapFactory.decodeResource(getResources(), R.drawable.cigbase4);
	        binder = BitmapFactory.decodeResource(getResources(), R.drawable.binder4);
	        break;
		}
		CIGBITMAP = cigstyle; //swiping steps on from the style chosen at launch
	}

	//Steps to the next (0) or previous (other) cigarette style, wrapping around
	public void cigSwitch(int direction)
	{
		if(direction == 0)
		{
			CIGBITMAP++;
		}else
		{
			CIGBITMAP--;
		}
		// From 4, going forward gives 5, which wraps to 0; from 0, going back gives -1, which
		// wraps to 4.
		if(CIGBITMAP < 0)
		{
			CIGBITMAP = 4;
		}
		if(CIGBITMAP > 4)
		{
			CIGBITMAP = 0;
		}
		setStart(CIGBITMAP);
	}

	/**
	 * Rotates by accX × 10 degrees (accX 1.5 gives 15) about the bitmap's bottom-right corner,
	 * then moves it so its left edge is at the centre x and it sits a quarter of its height above
	 * centerY.
	 */
	public Matrix updateSmokeBitmap(Bitmap bmap, float centerY)
	{
		float angle = accX * 10;
		Matrix temp = new Matrix();
		temp.preRotate(angle, bmap.getWidth(), bmap.getHeight());
		temp.postTranslate(ScreenCenterX, centerY - bmap.getHeight() / 4);
		return temp;
	}

	/**
	 * Returning true for the down lets the detector, and so the view, keep getting the rest of the
	 * gesture; without it no fling or tap would be recognised.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		float Lx = e1.getX();
		float Rx = e2.getX();
		float Ly = e1.getY();
		// A quarter of the unlit bitmap's height: with a 400 px bitmap on an 800 px surface this
		// is 100, so only flings starting below y = 700 switch style.
		int cigHeigth = starter_cig.getHeight() / 4;
		// A fling that starts on the filter, within a quarter of the length from the bottom edge,
		// switches style: left to right to the next one, right to left to the previous one.
		if(Ly > sur_height - cigHeigth)
		{
			// A fling with no horizontal travel (Lx equal to Rx) counts as a right-to-left fling
			// and steps back.
			cigSwitch(Lx < Rx ? 0 : 1);
		}
		return true;
	}

	/*
	 * Render thread: repeatedly draws the Panel onto the surface while running.
	 */
	class cig_burn_thread extends Thread
	{

		/**
		 * _run is volatile because the UI thread writes it while the render loop reads it on every
		 * pass.
		 */
		private SurfaceHolder _surfaceHolder;
		private Panel _panel;
		private volatile boolean _run = false;

		public cig_burn_thread(SurfaceHolder surfaceHolder, Panel panel)
		{
			_surfaceHolder = surfaceHolder;
			_panel = panel;

		}

		public void setRunning(boolean run)
		{
			_run = run;
		}
		
		public boolean getRunning()
		{
			return(_run);
		}

		@Override
		public void run()
		{
			Canvas c;
			// The flag is checked once per frame, so setRunning(false) ends the loop after the
			// current frame.
			while (_run) //while is running
			{
				c = null;
				try
				{
					// Locks the whole surface; a null result leaves c null, so draw's catch
					// absorbs the failure and the finally block skips the unlock.
					c = _surfaceHolder.lockCanvas(null);
					// Same holder object that mPollTask locks through getHolder, so the timer's
					// burn_len update never lands in the middle of a frame.
					synchronized (_surfaceHolder)
					{
						mTimer = System.currentTimeMillis();
						_panel.draw(c);
						
					}
				} finally
				{
					// Posting in finally releases the surface even if drawing throws.
					if (c != null)
					{
						_surfaceHolder.unlockCanvasAndPost(c);

					}
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return true;
	}
	

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * Returning false here is harmless; single taps are handled in onSingleTapConfirmed once the
	 * detector has ruled out a double tap.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) //tap of the cig lights it, later taps make the first present ash fall
	{
		float Lx = e.getX();
		int Ry = (int)e.getY();
		// A fresh cig has cigEndLoc 0 until its first burning frame, so the tap threshold falls
		// back to the unlit bitmap's height.
		if(cig1.cigEndLoc <= 0)
		{
			cig1.cigEndLoc = starter_cig.getHeight();
		}           
		// y grows downward, so only taps above 1.5 × cigEndLoc count; with cigEndLoc 300 that
		// means y below 450.
		if(Ry < cig1.cigEndLoc + (cig1.cigEndLoc / 2))
		{
			if(STATE_START == true)
			{
				STATE_START = false;
				STATE_BURN = true;
			}else
			{
				// Setting x past the end stops the loop after the first present slot, so each tap
				// drops at most one piece of ash.
				for(int x = 0; x < cig1.ashBoolean.length - 1; x++)
				{
					if(cig1.ashBoolean[x] == true)
					{
						cig1.ashFall[x] = true;
						x = cig1.ashBoolean.length + 1;
					}
				}
			}
		}
		return true;
	}

	/**
	 * If a ring is already fading it just continues; otherwise the idle branch in smoking has
	 * already parked it at the binder with alpha 205, so it starts from there.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		oRingBool = true;
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	
	/**
	 * State for one cigarette. It is replaced as a whole when the cigarette completes, so every
	 * field starts fresh for the next one.
	 */
	public class cig
	{

		/**
		 * Recomputed each burning frame as sur_height minus (base height − burn_len), so it moves
		 * down one pixel per burn step.
		 */
		public float cigEndLoc = 0;					//last pixel of the Baseportion of cig object

		/**
		 * Number of rows trimmed from the top of the base bitmap.
		 */
		public int burn_len = 1;					//cursor leading edge of lit object
		/**
		 * burn_len at the time a fallen ash last returned to the cigarette; 0 until then, and used
		 * to size the new ash segment.
		 */
		public int old_burn_len = 1;			//end point of burn, segmented ash identifier
		private int burn_timer = 0;
		/**
		 * Top y of each ash slot; only slots 0 and 1 are drawn by the switch below.
		 */
		public float[] ashStart = new float[20];
		public int resized_ashLen = 0;
		/**
		 * Horizontal step per frame for falling ash, 5% of the width: 24 px on a 480 px surface.
		 */
		public float ashSpeed;

		public smoking smoking = new smoking();
		private boolean graphicAsh = false;
		/**
		 * Present, falling, and current x of each ash slot, all indexed alike.
		 */
		public boolean[] ashBoolean = new boolean[20];
		public boolean[] ashFall = new boolean[20];
		private float[] ashFallX = new float[20];
		private Paint alphaPaint = new Paint();
		private Paint betaPaint = new Paint();
		private Paint cherryPaint = new Paint();
		private double cherry = 0;
		private boolean cherry_burn = false;
		private double micZerod = 0;
		public Bitmap resized_ash;
		private boolean completeState = true;
		private Random gen;
		private int binderburnCount = 0;
		/**
		 * The paints and ash speed are set again every frame. START is checked before BURN, so
		 * once a burn completes the unlit branch is taken, although Panel.draw usually swaps the
		 * cig first.
		 */
		public void drawBitmap(Canvas canvas)
		{
			alphaPaint.setColor(Color.LTGRAY);
			alphaPaint.setAntiAlias(true);
			alphaPaint.setStrokeWidth(10);
			alphaPaint.setAlpha(5);
			betaPaint.setAlpha(175);
			cherryPaint.setColor(Color.LTGRAY);
			cherryPaint.setAntiAlias(true);
			cherryPaint.setStrokeWidth(10);
			cherryPaint.setAlpha(200);
			gen = new Random(System.currentTimeMillis());
			                        //gravity constant / screen percentage drop
			ashSpeed = sur_width * .05f;		//gravity included
	        if(STATE_START == true) 
	        {
	        	// The unlit bitmap's bottom edge rests on the bottom of the surface.
	        	canvas.drawBitmap(starter_cig, ScreenCenterX, sur_height - starter_cig.getHeight(), null);
	        }else if(STATE_BURN == true)
	        {
	        	drawPortrait(canvas);
	        	
	        }else if(STATE_COMPLETE == true)
	        {

	        }
		}

		/**
		* draw a portrait
		* @param canvas To draw upon
		*/
		public void drawPortrait(Canvas canvas)
		{
			// Example: surface 800, base 500, burn_len 50 gives cigEndLoc 350, the top of the
			// remaining base.
			cigEndLoc = sur_height - (cigBase.getHeight()- burn_len);
			Bitmap CigLength = cigBase;

			// createBitmap needs a positive height, so trimming happens only while burn_len is
			// below the base's height.
			if((cigBase.getHeight() - burn_len) > 0 && burn_len + (cigBase.getHeight()- burn_len) <= cigBase.getHeight())
			{
				// Drops the top burn_len rows, making a new bitmap each frame.
				CigLength = Bitmap.createBitmap(cigBase, 0, burn_len, cigBase.getWidth(), cigBase.getHeight()- burn_len, null, false); //trim bitmap
			}
			canvas.drawBitmap(lit1, ScreenCenterX, cigEndLoc - lit1.getHeight(), null); //lit object
			
			if(burning == true)
			{
				canvas.drawBitmap(lit2, ScreenCenterX, cigEndLoc - lit1.getHeight(), null); //blinking lit object
				// Goes through cig1, which is this instance whenever it is drawn through
				// Panel.cig_draw.
				cig1.burn_len++;
	        }
			
			//- Skin ash over leading edge of burning char
			if(burn_len < 10)
			{
				// During the first nine steps the overlay fades in by 20 alpha per step, so
				// burn_len 3 gives 60, while both ash slots stay pinned to the current glow.
				alphaPaint.setAlpha(burn_len * 20);
				ashStart[0] = cigEndLoc - lit1.getHeight();
				ashBoolean[0] = true;									//Graphical ash
				ashStart[1] = cigEndLoc - ash3b.getHeight();			//Compiled of physical ash with bottom offset
				old_burn_len = 0;
			}else
			{
				// From step 10 the overlay is fixed at 175 and the physical ash slot 1 appears.
				alphaPaint.setAlpha(175);
				ashBoolean[1] = true;									//Graphical ash		
			}
			
			//- First Ash Rendering bound handler
			if(burn_len > 100)
			{
				// Past 100 steps the movable leading slot is retired and the fixed overlay takes
				// its place.
				ashBoolean[0] = false;									//Graphical ash
				graphicAsh = true;
			}
			
			//- Leading Graphics Ash
			if(graphicAsh == true)
			{
				// graphicAsh is never cleared within a cig, so from then on this overlay is drawn
				// every frame.
				canvas.drawBitmap(ash1, ScreenCenterX, cigEndLoc - lit1.getHeight(), alphaPaint); //ash to cover leading lit
			}
			
			//- Physical Rendering Proc
			for(int a = 0; a < ashBoolean.length; a++)
			{
				if(ashBoolean[a] == true) //for each generated ash
				{
					if(ashFall[a] == true) //check for falling ash
					{
						if(a == 0) //specifically check for leading edge ash
						{
							// A falling leading ash also retires slot 0 and hands over to the
							// fixed overlay.
							ashBoolean[0] = false;
							graphicAsh = true;
						}
						if(accX > 0)
						{
							// With a positive tilt the ash drifts the other way at 30% speed: 24
							// becomes -7.2.
							ashSpeed = ashSpeed * -.3f;
						}
						// Ash keeps moving until it is more than 100 px past either side edge.
						if(ashFallX[a] < sur_width + 100 && ashFallX[a] > -100) 	//while within 100 pixels of the screen sides, let the ash keep moving
						{
							ashFallX[a] += ashSpeed;

						}else	//reset
						{
							// When it leaves the screen the slot comes back at the current top,
							// and old_burn_len records where this new segment begins.
							ashBoolean[a] = true;
							ashStart[a] = cigEndLoc - ash3b.getHeight();
							old_burn_len = burn_len;
							ashFall[a] = false;
						}
						
					}else
					{
						// Resting ash stays at the cigarette's x.
						ashFallX[a] = ScreenCenterX;
					}
					  
					switch (a) 
					{
						// Graphics to act to cover leading edge, overlay physical ability to fall and trim
						case 0:		
							// The falling overlay is squeezed into the band from 20% below the
							// glow's top to 30% above cigEndLoc: with a 40 px glow, from cigEndLoc
							// − 32 to cigEndLoc − 12.
							RectF ashAlphaDest;											//Where to render the ash
							if(ashFall[a] == true)
							{
								 ashAlphaDest = new RectF(ashFallX[a],  
										cigEndLoc - lit1.getHeight() + (lit1.getHeight() * .2f),
										ashFallX[a] + ash1.getWidth(),
										cigEndLoc - (lit1.getHeight() * .3f));
							}
							else									//base ash
							{
								ashAlphaDest =  new RectF(ashFallX[a],  cigEndLoc - lit1.getHeight(),
										ashFallX[a] + ash1.getWidth(),
										cigEndLoc);
							}
							canvas.drawBitmap(ash1, null, ashAlphaDest, alphaPaint); //ash to cover leading lit
							break;
			    		// Physical ash rendering
		    			case 1:
			    		// Bind physical rendering with trimming and resizing with burn_len
		    				if(old_burn_len != 0 && burn_len != old_burn_len)//Ash segmented
				    		{
		    					// The segment's height is the burn since the last drop, capped at
		    					// the ash bitmap's height and at least 1: old 120 and burn 150
		    					// give 30 rows.
		    					int resize = ash.getWidth();
		    					int nextEdge = burn_len - old_burn_len;
		    					if(nextEdge > ash.getHeight())
		    					{
		    						nextEdge = ash.getHeight();
		    					}
					    	    //Resize ash bitmap to fit evenly with the last resting point
		    					if(resize <= 0)
		    						resize = 1;
		    					if(nextEdge <= 0)
		    						nextEdge = 1;
					    	    // Crops the top rows of the ash bitmap, and ash3b is drawn right
					    	    // under them as the segment's base.
					    	    resized_ash = Bitmap.createBitmap(ash, 0, 0, resize, nextEdge, null, false);
					    	    resized_ashLen = resized_ash.getHeight(); //Length of the ash that is resized
					    	    
					    	    if(ashFall[a] == false)
								{
					            	canvas.drawBitmap(resized_ash, ashFallX[a], ashStart[a], betaPaint);
					            	canvas.drawBitmap(ash3b, ashFallX[a], ashStart[a] + resized_ash.getHeight(), betaPaint);
								
								}else
								{
									 canvas.drawBitmap(resized_ash, ashFallX[a], ashStart[a], betaPaint);
									 canvas.drawBitmap(ash3b, ashFallX[a], ashStart[a] + resized_ash.getHeight(), betaPaint);
								}

				    		}else
				    		{
				    			// Before any drop the ash grows with burn_len until it reaches the
				    			// bitmap's height; after that resized_ash keeps its last size.
				    			if(burn_len <= ash.getHeight())
				    			{
						    	    resized_ash = Bitmap.createBitmap(ash, 0, 0, ash.getWidth(), burn_len, null, false);
						    	    resized_ashLen = resized_ash.getHeight(); //Length of the ash that is resized
				    			}
					    	    
					    	    if(ashFall[a] == false)
								{
					            	canvas.drawBitmap(resized_ash, ashFallX[a], ashStart[a], betaPaint);
					            	canvas.drawBitmap(ash3b, ashFallX[a], ashStart[a] + resized_ash.getHeight(), betaPaint);
								
								}else
								{
									canvas.drawBitmap(resized_ash, ashFallX[a], ashStart[a], betaPaint);
									canvas.drawBitmap(ash3b, ashFallX[a], ashStart[a] + resized_ash.getHeight(), betaPaint);
								}
				    			
				    			
				    		}
					    	break;
					}
				}
			}
			
			//Check Completed segment of cigarette. (minimum render length, 30% of cigarette length)
			if(CigLength.getHeight() < starter_cig.getHeight() * .3f)
			{
				//Operation Complete Requirements
				STATE_COMPLETE = true;
				// Also set so the next frame draws the unlit bitmap; the base is not drawn in this
				// frame. With a 500 px unlit bitmap the burn ends once less than 150 px of base
				// remains.
				STATE_START = true;
				STATE_BURN = false;
			}else
			{
				//Render Base Cig Section
				canvas.drawBitmap(CigLength, ScreenCenterX, cigEndLoc, null);
			}
			
			//Create the particle smoke, front end to canvas
			smoking.drawBitmap(canvas, cigEndLoc);
			
			//Render binder after the smoking graphics
			canvas.drawBitmap(binder, ScreenCenterX, cigEndLoc - (binder.getHeight() * .2f), null); //binders of supporting diameter of cig, static sizing
			
		}

	}
	
	
	/**
	 * Four smoke sprite slots, each a rectangle that grows and an alpha that fades every frame,
	 * chained so that each fading slot starts the next and the last one restarts slot 0; it also
	 * animates the single smoke ring.
	 */
	public class smoking
	{
		/**
		 * Ring alpha; the int default of 0 is what makes the first ring end at once.
		 */
		private int oAlpha;
		private boolean[] smokeBoolean = new boolean[4];		//active state of each smoke sprite
		/**
		 * Edges of each slot's destination rectangle, indexed by slot.
		 */
		private float[] recLeft = new float[4];
		private float[] recRight = new float[4];
		private float[] recTop = new float[4];
		private float[] recBottom= new float[4];
		/**
		 * Edges of the ring's rectangle.
		 */
		private float oL;
		private float oR;
		private float oT;
		private float oB;
		/**
		 * Per-step growth used by the portrait and landscape movers; the speed methods change
		 * them.
		 */
		public float leftIncr = 30;
		public float bottomIncr = 6;
		private int[] smokeAlpha = new int[4];
		private Paint bpaint = new Paint();
		/**
		 * Lets the idle branch turn slot 0 on only once; after that the chain keeps the slots
		 * going.
		 */
		private boolean smokeCheck = false;
		private Paint opaint = new Paint();
		
		public smoking()
		{
			
		}
		
		/**
		 * Active slots move, fade and are drawn; idle slots are parked at the top of the binder
		 * with alpha 205. A slot hands off to the next after about 55 frames and goes idle after
		 * about 206, growing 5 px right and 4 px down each frame.
		 */
		public void drawBitmap(Canvas canvas, float centerY)
		{
			 for (int n = 0; n < smokeBoolean.length; n++)
			 {
				 if(smokeBoolean[n] == true) //per a single smoke frame
				 {
					 updateSmokePosition(n);
					 bpaint.setAlpha(smokeAlpha[n]);
					 float tempWidth = recRight[n] - recLeft[n];
					 float tempHeight = recBottom[n] - recTop[n];
					 Matrix temp = new Matrix();
					 // The left edge is offset by half the binder's width, so the smoke starts at
					 // the binder's middle and grows to the right.
					 RectF rect = new RectF(recLeft[n] + (binder.getWidth()/2), recTop[n], recRight[n], recBottom[n]);
					 	// With a negative tilt the sprite is mirrored and the rectangle is rebuilt
					 	// to extend left by the same width, ending at the binder's middle.
					 	if(accX < 0)
					 	{
						    temp.setScale(-1.0f, 1.0f);
						    temp.postTranslate(tempWidth, 0f);
						    rect = new RectF(recLeft[n] - (recRight[n] - recLeft[n]), recTop[n], recLeft[n] + (binder.getWidth()/2), recBottom[n]);
					 	}
					 //smokegraphic and rendering dest
					 Bitmap bmap = Bitmap.createBitmap(smokegraphic[n], 0, 0, smokegraphic[n].getWidth(), smokegraphic[n].getHeight(), temp, true);
					 // Scales the possibly mirrored sprite copy into the rectangle with the slot's
					 // alpha.
					 canvas.drawBitmap(bmap, null, rect, bpaint);
				 }else
				 {
					 recLeft[n] = ScreenCenterX;
					 recRight[n] = ScreenCenterX;
					 recTop[n] = centerY - binder.getHeight();
					 recBottom[n] = centerY - binder.getHeight();
					 smokeAlpha[n] = 205;
					 // Slot 0 has already been passed in this loop, so it starts moving on the
					 // next frame.
					 if(smokeCheck == false)
					 {
						 smokeBoolean[0] = true;
					 	 smokeCheck = true;
					 }
				 }
			 }
			 if (oAlpha < 0)
			 {
				 oRingBool = false;
			 }
			 // The alpha is set before the update, so each frame draws the value from before the
			 // decrement.
			 if(oRingBool == true)
			 {
				 opaint.setAlpha(oAlpha);
				 updateoRing();
				 RectF oRect = new RectF(oL, oT, oR, oB);
				 //smokegraphic and rendering dest
				 canvas.drawBitmap(oring, null, oRect, opaint);
				 
			 }else
			 {
				 // Parked with zero width at the binder's middle, spanning one binder height above
				 // and below centerY.
				 oL = ScreenCenterX + (binder.getWidth()/2);
				 oR = ScreenCenterX + (binder.getWidth()/2);
				 oT = centerY - binder.getHeight();
				 oB = centerY + binder.getHeight();
				 oAlpha = 205;
			 }
			 
			 
		}
		
		/**
		 * Each frame the ring rises 2 px, widens by 4 px and fades by one step, so it lasts about
		 * 206 frames from 205.
		 */
		public void updateoRing()
		{
			oAlpha = oAlpha - 1;
			oT = oT - 2;
			oB = oB - 2;
			oR = oR + 2;
			oL = oL - 2;
		}
		
	    /**
	     * Slot 3 has no next slot and starts slot 0 instead; the hand-off fires once the alpha is
	     * at 150 or below.
	     */
	    public void updateSmokePosition(int index) {
	 	 
	 		if ((index + 1) < smokeBoolean.length) {
	 			if ((smokeAlpha[index] - 1) < 150)
	 				smokeBoolean[index + 1] = true;
	 		} else {
	 			if ((smokeAlpha[index] - 1) < 150)
	 				smokeBoolean[0] = true;
	 		}
	 		if (smokeBoolean[index] == true) {
	 			if ((smokeAlpha[index] - 1) >= 0) {
	 				smokeAlpha[index] = smokeAlpha[index] - 1;
	 			} else {
	 				smokeBoolean[index] = false;
	 			}
	 			recBottom[index] = recBottom[index] + 4;
	 			recRight[index] = recRight[index] + 5;
	 		}
	 	}
	   
	    
	   
	    /**
	     * Mirrors across the given width when the tilt is negative; otherwise the identity matrix
	     * is returned.
	     */
	    public Matrix updateSmoke(float tempWidth, float tempHeight, float centerY) {
	 	 
	 		Matrix temp = new Matrix();
	 		if (accX < 0) {
	 			temp.setScale(-1.0f, 1.0f);
	 			temp.postTranslate(tempWidth, 0f);
	 		}
	 		if (accX > 0) {
	 		} else if (accX == 0) {
	 		}
	 		return temp;
	 	}
	    
	    
	 	/**
	 	 * Alternative sprite drawing that maps the rectangle through the same matrix as the sprite
	 	 * and parks idle slots at (0,0,1,1) with alpha 175.
	 	 */
	 	public void odrawBitmap(Canvas canvas, float centerY) {
	 		for (int n = 0; n < smokeBoolean.length; n++) {
	 			if (smokeBoolean[n] == true) // per a single smoke frame
	 			{
	 				updateSmokePosition(n);
	 				bpaint.setAlpha(smokeAlpha[n]);
	 				Matrix temp = updateSmoke(recRight[n] - recLeft[n],
	 						recBottom[n] - recTop[n], centerY);
					// smokegraphic and rendering dest
					RectF rect = new RectF(recLeft[n], recTop[n], recRight[n],
							recBottom[n]);
					temp.mapRect(rect);
					Bitmap bmap = Bitmap.createBitmap(smokegraphic[n], 0, 0,
							smokegraphic[n].getWidth(),
							smokegraphic[n].getHeight(), temp, true);
					canvas.drawBitmap(bmap, null, rect, bpaint);
				} else {
					recLeft[n] = 0;
					recRight[n] = 1;
					recTop[n] = 0;
					recBottom[n] = 1;
					smokeAlpha[n] = 175;
					if (smokeBoolean[0] == false) {
						smokeBoolean[0] = true;
					}
				}
			}
		}
	 	
	 	/**
	 	 * Uses fixed pixel limits: once the bottom passes 500 it starts the next slot and fades by
	 	 * 3 per step, and past 1400 it turns off. Each step the bottom grows 10 px, and the right
	 	 * edge grows 3 px until it reaches 250.
	 	 */
	 	public void oupdateSmokePosition(int index) {

			if ((index + 1) < smokeBoolean.length)
			{
				if (recBottom[index] > 500)
				{
					smokeBoolean[index + 1] = true;
					if ((smokeAlpha[index] - 3) >= 0)
					{
						smokeAlpha[index] = smokeAlpha[index] - 3;
					}
				}
				if (recBottom[index] > 1400)
				{
					smokeBoolean[index] = false;
				}
			} else {
				if (recBottom[index] > 500)
				{
					smokeBoolean[0] = true;
					if ((smokeAlpha[index] - 3) >= 0)
					{
						smokeAlpha[index] = smokeAlpha[index] - 3;
					}
				}
				if (recBottom[index] > 1400)
				{
					smokeBoolean[index] = false;
				}
			}
			recBottom[index] = recBottom[index] + 10;
			if (recRight[index] < 250)
			{
				recRight[index] = recRight[index] + 3;
			}
		}
	 	/**
	 	 * Moves the left edge left by leftIncr until -1400, past -1100 starts the next slot and
	 	 * fades by 40 per step, keeps the top half a sprite above centerY, and grows the bottom by
	 	 * bottomIncr until it is at least 40 px below centerY.
	 	 */
	 	public void updateSmokePortrait_OLD(int index, float centerY) 
	 	{

			if ((index + 1) < smokeBoolean.length)
			{
				if(recLeft[index] < -1100)
				{
					smokeBoolean[index + 1] = true;
					if ((smokeAlpha[index] - 40) >= 0)
					{
						smokeAlpha[index] = smokeAlpha[index] - 40;
					}
					
				}
				
			} else 
			{
				if(recLeft[smokeBoolean.length - 1] < -1100)
				{
					smokeBoolean[0] = true;
					if ((smokeAlpha[smokeBoolean.length - 1] - 40) >= 0)
					{
						smokeAlpha[smokeBoolean.length - 1] = smokeAlpha[smokeBoolean.length - 1] - 40;
					}
				}
				
			}
			if(recLeft[index] > -1400)
			{
				recLeft[index] = recLeft[index] - leftIncr;
			}else
			{
				smokeBoolean[index] = false;
			}
				recTop[index] = centerY - (smokegraphic[index].getHeight() * .5f);
				
			
			if(recBottom[index] - centerY < 40)
			{
				recBottom[index] = recBottom[index] + bottomIncr; 
			}
						
		}
	 	
	 	/**
	 	 * The same chaining done on the top edge; screenLandR decides whether the right edge stays
	 	 * centred on centerX or the left edge does.
	 	 */
	 	public void updateSmokeLandscape(int index, float centerX) 
	 	{

			if ((index + 1) < smokeBoolean.length)
			{
				if(recTop[index] < -1100)
				{
					smokeBoolean[index + 1] = true;
					if ((smokeAlpha[index] - 40) >= 0)
					{
						smokeAlpha[index] = smokeAlpha[index] - 40;
					}
					
				}
				
			} else 
			{
				if(recTop[smokeBoolean.length - 1] < -1100)
				{
					smokeBoolean[0] = true;
					if ((smokeAlpha[smokeBoolean.length - 1] - 40) >= 0)
					{
						smokeAlpha[smokeBoolean.length - 1] = smokeAlpha[smokeBoolean.length - 1] - 40;
					}
				}
				
			}
			if(recTop[index] > -1400)
			{
				recTop[index] = recTop[index] - leftIncr;
			}else
			{
				smokeBoolean[index] = false;
			}
			
			if(screenLandR == true)
			{
				recRight[index] = centerX + (smokegraphic[index].getWidth() * .5f);
				
				if(recRight[index] - recLeft[index] < 40)
				{
					recLeft[index] = recLeft[index] - bottomIncr; 
				}
			}else
			{
				recLeft[index] = centerX - (smokegraphic[index].getWidth() * .5f);
				
				if(recRight[index] - centerX < 40)
				{
					recRight[index] = recRight[index] + bottomIncr; 
				}
			}
			
						
		}

	}

	
	/**
	 * A Handler built this way uses the constructing thread's looper, so mPollTask runs on that
	 * thread.
	 */
	private Handler bHandler = new Handler();

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		bHandler.removeCallbacks(mPollTask); //the burn timer ends with the screen
	}

    /***Advance burning cursor
     * 
     */
    private Runnable mPollTask = new Runnable() {
       // Reposts itself every burnSpeed * 100 ms until the view leaves its window. It advances the
       // burn only in the burn state, and the delay is read again on every repost, so speed
       // changes apply from the next run.
       @Override
       public void run() {
          
          	// The task reposts itself in every state; only the burn step depends on STATE_BURN.
          	if(STATE_BURN == true)
            { 
          		synchronized (getHolder()) //the render thread advances it too, under the same lock
          		{
          			cig1.burn_len++;
          		}
          	}
            // Run this task after X millisecond(speed)
            bHandler.postDelayed(mPollTask, (long)(burnSpeed * 100));
        }
    };

	
}
