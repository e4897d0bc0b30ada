/**
 * Collection of simple visual effects. Each effect is a separate, self contained set of functions.
 *  Initialize and use only the ones needed.
 *  
 * - Countdown
 * - Meter bar
 * - Snow flake particle
 * - Burst
 * - Particle
 * - Streaks
 * - Stars
 * - Ships
 * - Debris
 */
public class Effects {
    
	/**
	 * Effects is a set of independent static effects. Each one keeps its own static state and must
	 * be initialised before its draw, update or step methods are called, because those methods
	 * read the arrays without a null check.
	 */
	public static final int SparkGap = 12;
	public static final int SparkStep = 1;
	public static final int BurstLimit = 30;
	public static final int BurstStep = 5;
    /**
     * Countdown counter.
     */
	static int countdown = 0;
	
    /** Draws nothing. */
    public static void drawOverlay(GraphicsWrapper g, int x, int y, int width, int height){
    }
	
    /** Reset countdown */
    public static void resetCountdown(){
        countdown = 0;
    }
    /**
     * tick the countdown
     * 
     * if at or below -12, pick random number between 120 and 360
     * then substract
     */
    public static void tickCountdown() {
        // The countdown starts at 0 and decrements to -1, -2 and so on. On reaching -12 it is
        // reloaded with a random value from 120 to 360, and the decrement below still runs that
        // tick. For example, 360 becomes 359. The zero test keeps a fresh reset from being treated
        // as an expired counter.
        if ( countdown != 0 && countdown <= -12 ) {
            countdown = MathUtil.randomRange(120, 360);
        }
        // This runs on every tick, including the tick that just reloaded the counter.
        countdown--;
    }

 
    // Fancy meterbar data
    
    private static final int TileSize = 4;
    /** Shot lines shooting left and right */
    private static final int ShotCount = 16;
    /**
     * LaneCount, RowCount and TileSize are not read by any method here.
     */
    private static final int LaneCount = 4;
    private static final int RowCount = 5;
    
    /**
     * speed is not read by the meter methods; scrollSpeed drives the drops.
     */
    public static int speed = 10;
    /** Fall speed of the meter drops */
    public static int scrollSpeed;
    /** Counter */
    public static int ticks;

    /** Message id; set to -77 when every item slot is full */
    public static int messageId;
    /** 
     * Meterbar packed structure =
     * 
     * 0 = delay counter, the meter is shown once it is above 0
     * 1 = X start
     * 2 = Y start to meter bar
     * 3 = Width
     * 4 = Height
     * 5..44 = x, y pairs of the falling drops
     * 
     * 1. Draw the meter bar
     * 2. Draw the drops
     * 3. Left and right shot.
     * 
     * */
    public static int[] meterBar;
    
    // Phase states
    public static final int STATE_IDLE  = 0;
    /**
     * The STATE and PHASE constants below are not read by any method here.
     */
    private static final int STATE_ONE     = 1;
    private static final int STATE_TWO     = 2;
    private static final int STATE_THREE   = 3;
    private static final int STATE_FOUR    = 4;
    private static final int STATE_FIVE    = 5;
        
    
    /**
     * Initializes the meter bar and places its drops above the top.
     */
    public static void initMeter(int x, int y, int width, int height, int scrollspeed, int frame){
        
        // The array is allocated once and reused on later calls, so re-initialising overwrites
        // every slot rather than allocating again.
        if ( meterBar == null ){
            // 5 header values followed by 20 x/y pairs
            meterBar = new int[45];
        }
        
        // Negative delay: drawing starts only after frame + 1 calls to updateMeter. For example,
        // frame = 3 stores -3, and the fourth update makes the value 1.
        meterBar[0] = -frame;
        meterBar[1] = x;
        meterBar[2] = y;
        meterBar[3] = width;
        meterBar[4] = height;
        
        // The drop count is SNOW_COUNT (20), which gives 20 x/y pairs in slots 5..44. Changing
        // SNOW_COUNT means the 45-slot array size must change with it.
        for (int i = 0; i < SNOW_COUNT; i++){
        	// Drops stay inside the bar's inner band, 6 pixels from the left edge and 8 from the
        	// right, so the bar must be wider than 14 pixels.
        	meterBar[5+(i*2)+0] = MathUtil.randomRange(x + 6, x + width - 8);
        	// Drops are staggered above the top at about 20 pixels per index, plus up to 20 of
        	// jitter. Drop 3, for example, starts between -80 and -60, so the drops enter one
        	// after another.
        	meterBar[5+(i*2)+1] = -(i*20) - MathUtil.randomRange(0, 20);
        }
        
        Effects.scrollSpeed = scrollspeed;
        Effects.ticks = frame + 1;
    
        
        
    }
    
    
    
    /** Draw the actual meter */
    public static void drawMeter( GraphicsWrapper g, int offset ){
        
        // Nothing is drawn until initMeter has allocated the array.
        if (meterBar == null ){
            return;
        }
        
        // This is the delay timer -
        if ( meterBar[0] > 0 )
        {
            // offset scrolls the whole meter horizontally; it is subtracted from every x,
            // including the drops.
            final int left   = meterBar[1] - offset;
            final int top    = meterBar[2];
            final int width  = meterBar[3];
            final int height = meterBar[4];
            
            // Base edge shadow
            g.setColor( 0x8AE6FF );
            // The three fills narrow by 3 pixels per side: width, then width - 6, then width - 12.
            // This draws a layered edge around a light core.
            g.fillRect( left, top, width, height );
            
            // base main line
            g.setColor( 0xC2F2FF );
            g.fillRect( left + 3, top, width - 6, height );
            
            // main line
            g.setColor( 0xE5EAFF );
            g.fillRect( left + 6, top, width - 12, height );
            
            g.setColor( 0x60F8F8 );
            for ( int i = 0; i < SNOW_COUNT; ++i ){
            	// Each drop is a 4-pixel vertical line starting at its stored y.
            	g.drawLine( meterBar[5+(i*2)+0] - offset, meterBar[5+(i*2)+1], meterBar[5+(i*2)+0] - offset, meterBar[5+(i*2)+1] + 4);
            }
            
            // Shot lines on the left edge
            g.setColor( 0x60F8F8 );
            for ( int i = 0; i < ShotCount; ++i ){
                int xx = left;
                // Shot origins are random on every draw, so the shots flicker from frame to frame
                // and keep no state.
                int yy = MathUtil.randomRange(0, top + height);
                
                // Each shot is a chain of 1 to 4 jagged segments. Each segment starts where the
                // previous one ended and moves 1 to 5 pixels outward.
                int times = MathUtil.randomRange(1, 4);
                for ( int lr = 0; lr < times; ++lr){
                    final int xxx = xx - MathUtil.randomRange(1, 5);
                    final int yyy = yy + MathUtil.randomRange(-5, 5);
                    g.drawLine(xx, yy, xxx, yyy);
                    
                    // bold pixel shot
                    if ( lr == 0 ){
                        // Only the first segment is doubled one pixel lower, so the shot is
                        // thicker at the bar edge.
                        g.drawLine(xx, yy + 1, xxx, yyy + 1);
                    }
                    xx = xxx;
                    yy = yyy;
                }
            }
            
            // Shot lines on the right edge
            for ( int i = 0; i < ShotCount; ++i ){
                // This mirrors the left side: the shots start at the right edge and move right.
                int xx = left + width;
                int yy = MathUtil.randomRange(0, top + height);
                
                int times = MathUtil.randomRange(1, 4);
                for ( int lr = 0; lr < times; ++lr){
                    final int xxx = xx + MathUtil.randomRange(1, 5);
                    final int yyy = yy + MathUtil.randomRange(-5, 5);
                    g.drawLine(xx, yy, xxx, yyy);
                    
                    // bold pixel shot
                    if ( lr == 0 ){
                        g.drawLine(xx, yy + 1, xxx, yyy + 1);
                    }
                    xx = xxx;
                    yy = yyy;
                }
            }
        }
    }
    
    /**
     * Advances the delay counter and, once it is positive, moves the drops. The result is always
     * -1, and -1 is also returned when the meter has not been initialised.
     */
    public static int updateMeter( int limit ){
        int res = -1;
        if ( meterBar == null ){
            return res;
        }
        
        ++meterBar[0];
        if ( meterBar[0] > 0 ){
            // The bar height follows the limit on every update, so it can change after init.
            meterBar[4] = limit;
            
            for (int i = 0; i < SNOW_COUNT; i++){
            	meterBar[5+(i*2)+1] += scrollSpeed;
            	// drop reached the limit, restart it above the top
            	if (meterBar[5+(i*2)+1] >= limit){
            		meterBar[5+(i*2)+0] = MathUtil.randomRange(meterBar[1] + 6, (meterBar[1]) + meterBar[3] - 8);
            		meterBar[5+(i*2)+1] -= limit + MathUtil.randomRange(0, 20);
            	}
            }
        }
        return res;
    }
    
    
    /**
     * Number of star slots */
	public static final int STAR_COUNT = 2000;
	  
	/** Star colours */
	public static final int[] STAR_COLORS = {
	    0xFFECAC, 
	    0x948560, 
	    0xD3C19C,
	    0xBB916C,
	    0x8A886D
	};
    
    // star properties:
    // xpos, ypos, color, reserved
    // [ 0,    1,    2,     3    ] stride: 4
    static int stars[][] = new int[STAR_COUNT][4];
    
    //{{{ New Snow 
    private static final int SNOW_COUNT = 20;
    /**
     * The KIND, ROW_FIRST and FLAKE_LIMIT constants are not read by any method here.
     */
    private static final int KIND_SMALL = 0;
    private static final int KIND_MEDIUM = 1;
    private static final int KIND_LARGE = 2;
    /**
     * Layout: 3 header slots, then 3 slots per flake (color, x, y), 63 ints in all. The header
     * slots are never written.
     */
    public static int[] snowFlakes;
    private static final int ROW_FIRST = 0;
    /** Snow Drift */
    private static final int FLAKE_DRIFT = 24;
    private static final int FLAKE_LIMIT = 20;
    
    
    private static final int PHASE_0 = 0;
    private static final int PHASE_1 = 1;
    private static final int PHASE_2 = 2;
    private static final int PHASE_3 = 3;
    
    /*  Each flake uses three slots after a 3-value header:
     *  + 0 is color
     *  + 1 is x
     *  + 2 is y */
     
    /** Draw the snow flake */
    public static void drawSnow( GraphicsWrapper g, int snowSettings){
    	// drawSnow and moveSnow need initSnow to have run first, since snowFlakes is otherwise
    	// null.
    	for (int i = 0; i < SNOW_COUNT; i++){
    		g.setColor(snowFlakes[3+(i*3)+0]);
    		// The start and end points are the same, so each flake is a single pixel. snowSettings
    		// shifts every flake horizontally.
    		g.drawLine(snowFlakes[3+(i*3)+1] + snowSettings, snowFlakes[3+(i*3)+2], snowFlakes[3+(i*3)+1] + snowSettings, snowFlakes[3+(i*3)+2] + 0);
    	}
    }
    

    
    /**
     * Move the individual snow flake upward, if flake passes 0, 
     * respawn it again at snowSpacing
     * 
     * @param centerPoint           X of mid point allocation
     * @param snowSpacing           Y respawn position
     * */
    public static void moveSnow(int centerPoint, int snowSpacing){
    	for (int i = 0; i < SNOW_COUNT; i++){
    		// Flakes rise 4 pixels per call.
    		snowFlakes[3+(i*3)+2] -= 4;
    		if (snowFlakes[3+(i*3)+2] < 0){
    			// The colour pick is the same as in initSnow: below 33 gives the first colour,
    			// below 66 the second, and otherwise the default.
    			int num = MathUtil.randomRange(0, 100);
    			int color = 0x27281F;
    			if ( num < 33 ){
    			    color = 0x7C8064;
    			}
    			else if ( num < 66){
    				color = 0x4D503E;
    			}
    			snowFlakes[3+(i*3)+0] = color;
    			// A respawned flake is placed within FLAKE_DRIFT (24) pixels of the centre point.
    			snowFlakes[3+(i*3)+1] = centerPoint + MathUtil.randomRange(-FLAKE_DRIFT, FLAKE_DRIFT);
    			snowFlakes[3+(i*3)+2] = snowSpacing;
    		}
    	}
    }
     
    /**
     * xSize is not used; x spread comes only from FLAKE_DRIFT around xStart.
     */
    public static void initSnow(int xStart, int yStart, int xSize, int ySize){
    	if (snowFlakes == null){
            snowFlakes = new int[(1*3)+(SNOW_COUNT*3)];
        }
    	
    	// to simplify, all the snow will be in the same location just beneath certian y value.
    	for (int i = 0; i < SNOW_COUNT; i++){
    		
    		int num = MathUtil.randomRange(0, 100);
			int color = 0x27281F;
			if ( num < 33 ){
			    color = 0x7C8064;
			}
			else if ( num < 66){
				color = 0x4D503E;
			}
			
    		snowFlakes[3+(i*3)+0] = color;
			snowFlakes[3+(i*3)+1] = xStart + MathUtil.randomRange(-FLAKE_DRIFT, FLAKE_DRIFT);
			// The starting y is spread over the range from yStart to yStart + ySize, so flakes do
			// not all respawn at once.
			snowFlakes[3+(i*3)+2] = MathUtil.randomRange( yStart, yStart + ySize);
    	}
    }
    //}}}
    
     
     
    
    /** Burst centre X */
    public static int burstX;
    /** Burst centre Y */
    public static int burstY;
    /** starting 0, horizontal spread of the two arc halves */
    public static int burstInner;
    /**
     * burstPad is not read by any method here.
     */
    public static int burstPad;
    /** Width of the burst arcs */
    public static int burstRadiusX;
    /** Height of the burst arcs */
    public static int burstRadiusY;
    /** Expansion speed; reduced by 3 on each step, the burst ends when it reaches 0. */
    public static int burstFrames;
    
    /**
     * x and y are the burst centre; centreX and centreY are the starting arc width and height. The
     * speed starts at 1.5 times frames; for example, 10 gives 15.
     */
    public static void startBurst(int x, int y, int centreX, int centreY, int frames){
    	burstX = x;
    	burstY = y;
    	burstInner = 0;
    	burstRadiusX = centreX;
    	burstRadiusY = centreY;
    	// Integer division: odd frames round down, so 5 gives 5 + 2 = 7.
    	burstFrames = frames + (frames/2);
    }
     
    /**
     * Returns 0 once the speed has dropped to 0 or below, and -1 while the burst is still running.
     */
    public static int stepBurst(){
    	// Increase the burst expansion
    	burstInner -= burstFrames;
    	// Speed falls by 3 per step. For example, 15 gives 12, 9, 6, 3, 0, and the burst ends on
    	// the fifth step.
    	burstFrames -= 3;
    	burstRadiusX += burstFrames;
    	// Height grows at half the width's rate.
    	burstRadiusY += (burstFrames/2);
    	
    	// Burst finished
    	if ( burstFrames <= 0){
    		return 0;
    	}
    	else {
    		return -1;
    	}
    }
    
     
    /** Draw the burst as paired half arcs, plus smaller inner arcs while it is strong */
    public static void drawBurst( GraphicsWrapper g){
    	
        // The clip is reset to the full screen, so arcs are drawn anywhere on screen regardless of
        // the clip the caller set.
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        
    	g.setColor( 0xA9A9A9 );
    	// The left half is the right-facing 180-degree arc from 270 degrees. The right half faces
    	// the other way, from 90 degrees.
    	g.drawArc(burstX - burstInner - burstRadiusX, 	
    			  burstY - (burstRadiusY/2), 		// top y
    			  burstRadiusX,						// width
    			  burstRadiusY, 						// height
    			  270, 
    			  180);
    	
    	g.drawArc(burstX + burstInner, 
    			  burstY - (burstRadiusY/2), 		// top y
    			  burstRadiusX,						// width
    			  burstRadiusY, 						// height
    			  90, 
    			  180);
    	
    	// Thicken the arcs
    	for (int i = 1; i < 10; i++){
    		// Nine extra arcs, each shifted 1 pixel toward the centre, make each half about 10
    		// pixels thick.
    		g.drawArc(burstX - burstInner - burstRadiusX + i, 	
    				  burstY - (burstRadiusY/2), 		// top y
    				  burstRadiusX,						// width
    				  burstRadiusY, 						// height
    				  270, 
    				  180);
    	
    		g.drawArc(burstX + burstInner - i, 
    				  burstY - (burstRadiusY/2), 		// top y
    				  burstRadiusX,						// width
    				  burstRadiusY, 						// height
    				  90, 
    				  180);
    	}
    	
    	// The inner arcs are drawn at half size only while the speed is above 6, so they disappear
    	// in the last steps.
    	if ( burstFrames > 6){
    		for (int i = 1; i < 4; i++){
    			g.drawArc(burstX - (burstInner/2) - (burstRadiusX/2) + i, 
    					  burstY - (burstRadiusY/4), 		// top y
    					  (burstRadiusX/2),						// width
    					  (burstRadiusY/2), 						// height
    					  270, 
    					  180);
    	
    			g.drawArc(burstX + (burstInner/2) - i, 
    					  burstY - (burstRadiusY/4), 		// top y
    					  (burstRadiusX/2),						// width
    					  (burstRadiusY/2), 						// height
    					  90, 
    					  180);
    		}
    	}
    }
    

    
    /*****************************************************************************
     * Particle burst
     *****************************************************************************/
    // One particle
    public static final int PBurst = 0;
    /**
     * These are column indices into a particle row. Only PSpeed is used by name below; the code
     * writes the other columns as literals 0..6 in the same order.
     */
    public static final int PX = 1;
    public static final int PY = 2;
    public static final int PDX = 3;
    public static final int PDY = 4;
    public static final int PSize = 5;
    public static final int PSpeed = 6;
    public static final int PStride = 7;
    
    // global stuff
    public static final int MaxBurst = 100;
    
    // X and Y start
    public static int particleX;
    public static int particleY;
    public static int particleTimer;
    public static int[][] particles;
    
 
     
    public static void initParticles(int x, int y, int r, int speed, int startFrame, int fadeframe){
        if ( particles == null ){
            // Rows hold 7 ints, matching PStride. The array is allocated once and reused.
            particles = new int[MaxBurst][7]; 
        }
         
        particleTimer = startFrame;
        
        // 16.16 fixed point
        particleX = x << 16;
        particleY = y << 16;
         
         
        for (int i = particles.length - 1; i >= 0; --i){
            // Column 0 is a start delay. drawParticles increments it on every draw, and a particle
            // is shown once it is 0 or above.
            particles[i][0] = MathUtil.randomRange(-1, -startFrame);
            particles[i][1] = particleX;
            particles[i][2] = particleY;
            // Direction x is within about -1.0 to 1.0 and direction y within about -1.0 to 0, so
            // particles spread sideways and upward.
            particles[i][3] = MathUtil.randomRange(-1 << 16, 1 << 16);
            particles[i][4] = -MathUtil.randomRange(0, 1 << 16);
            // Speed multiplier. For example, speed 100 with startFrame 10 gives (10 + 1) * 10 / 5
            // = 22. A startFrame of 0 throws an ArithmeticException here.
            particles[i][6] = (speed / startFrame + 1) * startFrame / 5;
            particles[i][5] = 
                MathUtil.randomRange( 2, 3 );
        }
        
        
    }
     
    /**
     * Returns 1 on the call where the timer reaches 0, and -1 on other calls. Once the timer falls
     * below -77 it returns 0 and sets the timer back to 0.
     */
    public static int stepParticles(){
        --particleTimer;
        
        if ( particleTimer < -77 ){
            particleTimer = 0;
            return 0;
        }
        
        /// Frame timer
        for ( int i = particles.length - 1; i >= 0; --i){
            // The direction multiplied by the speed gives the per-step move, still in 16.16.
            particles[i][1] += particles[i][3] * particles[i][6];
            particles[i][2] += particles[i][4] * particles[i][6];
            // The speed profile depends on the timer. Above 2 the speed shrinks by 40% of itself,
            // from 2 down to -69 it is held at 1, at -70 it jumps to 7, and below that it grows by
            // 60% per step.
            if ( particleTimer == -70 ){
                particles[i][6] = 7;
            }else if ( particleTimer < -70 ){
                particles[i][6] += particles[i][PSpeed] * 60 / 100;
            }
            else if ( particleTimer <= 2 ){
                particles[i][6] = 1;
            }
            else{
                particles[i][6] -=  particles[i][PSpeed] * 40 / 100;
            }
            
        }
        
        return particleTimer == 0 ? 1 : -1;
    }
      
     
     
    public static void drawParticles(GraphicsWrapper g, int xx, int yy, int meterHeight, int targetHeight){
         
        g.setColor(0xFFFFFF);
         
        for (int i = particles.length - 1; i >= 0; --i){
            particles[i][0]++;
             
            // A negative delay means the particle has not started yet
            if ( particles[i][0] >= 0 ){
                // Particles with a speed of 0 to 2 are drawn as small squares. Faster ones are
                // drawn as a two-pixel-wide line along their next move.
                if ( particles[i][6] <= 2 && particles[i][6] >= 0 ){
                    // Slow particle as a small square
                    g.fillRect( particles[i][1] >> 16, particles[i][2] >> 16, particles[i][5], particles[i][5] );
                }
                else{
                    int X = (particles[i][1] >> 16) + ((particles[i][3] * particles[i][6]) >> 16);
                    int Y = (particles[i][2] >> 16) + ((particles[i][4] * particles[i][6]) >> 16);
                     
                    g.drawLine(particles[i][1] >> 16, particles[i][2] >> 16,
                                        X, Y);
                    g.drawLine(
                        (particles[i][1] >> 16) + 1, particles[i][2] >> 16,
                        X + 1, Y);
                }
            }// end previous if particle delay is ok
        }// end
    }// end particles
    
    /*******************************************************************************
     * Streak animation
     *******************************************************************************/
    public static final int STREAK_DY = 6;
    public static final int APPROACH_STEP = 15;
    public static final int LEVEL_MAX = 100;
    /** Default streak offset */
    public static final int NONE = -2;
    
    /** Horizontal offset of each streak */
    public static int streakDx = NONE;
    /** Current level, number of streaks drawn */
    public static int displayedValue = 0;
    /** Target level */
    public static int targetValue;
 
    /**
     * pulseFrame is not read by any method here.
     */
    public static int pulseFrame;
 
    /**
     * @param dx     new streakDx
     * @param level  new displayedValue and targetValue
     * */
    public static void setLevel( int dx, int level ){
        streakDx = dx;
        displayedValue = level;
        targetValue = level;
    }
     
     
    public static void setTargetValue( int value ){
        targetValue = value;
    }
    
    /**
     * Move towards to targetValue.
     * */
    public static void approachTarget(){
    	// If different, we set as following
    	if ( displayedValue != targetValue ) {
    		// Step?
    		if ( targetValue > displayedValue ){
    			// The value moves 15 per call toward the target and is clamped so it never
    			// overshoots it. For example, 40 moving toward 100 goes 55, 70, 85, 100.
    			displayedValue += APPROACH_STEP;
    			
    			// up to the limit then fix it.
    			if ( displayedValue > targetValue ){
    				displayedValue = targetValue;
    			}
    		}
    		else {
    			displayedValue -= APPROACH_STEP;
    			// down to lower limit then reset it.
    			if ( displayedValue < targetValue ){
    				displayedValue = targetValue;
    			}
    		}
    	}
    }
     
     
    /**
     * Draw streaks, one per displayed value, at random positions
     * 
     * @param g           target graphics
     * @param meterLimit  horizontal range of the streaks
     * @param shotHeight  vertical range of the streaks
     * */
    public static void drawSparks( GraphicsWrapper g, int meterLimit, int shotHeight ){
        // If level 0, we cannot draw it.
    	if ( displayedValue == 0 ){
    		return;
    	}
        // foreach till level
        for ( int i = 0; i < displayedValue; ++i){
            final int x = MathUtil.randomRange(0, meterLimit);
            final int y = MathUtil.randomRange(0, shotHeight);
            
            g.setColor(0xA9A9A9);
            // Each streak drops 6 pixels and shifts streakDx pixels sideways.
            g.drawLine(x, y, x + streakDx, y + STREAK_DY);
        }
    }
     
    
    
    /**
     * The first argument is not used.
     */
    public static void setBurstFrames(int ignored, int fr){
    	burstFrames = fr;
    }

    
    /**
     * Draw stars
     * */
    public static void drawStars(GraphicsWrapper g){
    	// Only every fourth entry (0, 4, 8, ...) is used, which is 500 of the 2000 slots. Init,
    	// move and draw must all keep the same step.
    	for (int i = 0; i < (STAR_COUNT - 1); i += 4){
        	g.setColor( stars[i][ 2 ]);
        
        	g.drawLine(stars[i][0], 
        			   stars[i][1], 
        			   stars[i][0] + 1, 
        			   stars[i][1]);
        }
    }
     
    /**
     * Scatter the stars over the left two thirds of the screen
     * */
    public static void initStars(int x, int y){
        for (int i = 0; i < (STAR_COUNT - 1); i += 4 ){
            stars[i][0] = MathUtil.randomRange(0, 2 * GameCanvas.screenWidth / 3);
            stars[i][1] = MathUtil.randomRange(0, GameCanvas.screenHeight);
            // Any of the five colours can be picked, indices 0 to length - 1.
            stars[i][2] = STAR_COLORS[MathUtil.randomRange(0, STAR_COLORS.length-1)];
            stars[i][3] = 0;
        }
    }
    
    
    public static void moveStars(){
        int i = 0;
        int j;
        int k = 0;
         
        for (i = 0; i < (STAR_COUNT - 1); i += 4 ){
            j = 24;
            k = 4;
            
            // Stars move 24 right and 4 down per call. The y value is never wrapped, only picked
            // again when x wraps.
            stars[i][0] = stars[i][0] + j; // move them
            stars[i][1] = stars[i][1] + k;  // move them
            // Wrap back to the left once past the right edge
            if ( stars[i][0] > GameCanvas.screenWidth ){
                // Past the right edge, x becomes screenWidth minus itself, minus up to 24. For
                // example, a width of 240 and x = 250 give -10 minus up to 24, so the star
                // re-enters from just off the left.
                stars[i][0] = GameCanvas.screenWidth - stars[i][0] - MathUtil.randomRange(0, 24);
                stars[i][1] = MathUtil.randomRange(0, GameCanvas.screenHeight);
            }
        }
    }
    
    //end stars
    
    
    
    
    
      
    /*******************************************************************************
     * Falling ships
     *******************************************************************************/
    public static final int ENEMY_COUNT = 20;
    public static final int LIVES_MAX = 5;
    public static final int ROWS_MAX = 4;
    public static final int[] SHIP_COLORS = { 0x8F9400, 0x48000, 0xD84830, 0xF09048, 0xF0C060, 0xF0A860 };
    
    /**
     * The ships and debris share scrollDirection, so whichever of initShips or initDebris ran last
     * sets the sideways drift for both.
     */
    static Sprite2[] ships;
    static int scrollDirection = 1;
    
     
    public static void drawShips( GraphicsWrapper g, int minMeterPulse, int xx, int yy ){
        
        // initShips must run first. All ENEMY_COUNT slots are read.
        for ( int i = 0; i < ENEMY_COUNT; ++i ){
            if ( ships[i].alive ){
                g.setColor( ships[i].color );
                
                switch ( ships[i].shape ){
                    // width taken from the ship size
                    case 0:
                        // Shape 0 scales with the ship size. It is five horizontal lines at y - 2
                        // to y + 2, with the middle line the widest, and x is shifted by the
                        // screen origin into screen space.
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos - 1,   ships[i].xPos - GameScreen.originX + 2*ships[i].size - 2,  ships[i].yPos - 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos + 1,   ships[i].xPos - GameScreen.originX + 2*ships[i].size - 2,  ships[i].yPos + 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos - 2,   ships[i].xPos - GameScreen.originX + 2*ships[i].size - 4,  ships[i].yPos - 2 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos + 2,   ships[i].xPos - GameScreen.originX + 2*ships[i].size - 4,  ships[i].yPos + 2 );
                        
                        g.drawLine( ships[i].xPos - GameScreen.originX - 1,   ships[i].yPos,       ships[i].xPos - GameScreen.originX + 2*ships[i].size - 1,  ships[i].yPos     );
                        break;
                        
                    // fixed width of 8
                    case 1:
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos - 1,   ships[i].xPos - GameScreen.originX + 8 - 2,  ships[i].yPos - 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos + 1,   ships[i].xPos - GameScreen.originX + 8 - 2,  ships[i].yPos + 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos - 2,   ships[i].xPos - GameScreen.originX + 8 - 4,  ships[i].yPos - 2 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos + 2,   ships[i].xPos - GameScreen.originX + 8 - 4,  ships[i].yPos + 2 );
                        
                        g.drawLine( ships[i].xPos - GameScreen.originX - 1,   ships[i].yPos,       ships[i].xPos - GameScreen.originX + 8 - 1,  ships[i].yPos     );
                        break;
                        
                    // fixed width of 8, centre line not extended
                    case 2:
                    case 3:
                    case 4:
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos - 1,   ships[i].xPos - GameScreen.originX + 8 - 2,  ships[i].yPos - 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 1,   ships[i].yPos + 1,   ships[i].xPos - GameScreen.originX + 8 - 2,  ships[i].yPos + 1 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos - 2,   ships[i].xPos - GameScreen.originX + 8 - 4,  ships[i].yPos - 2 );
                        g.drawLine( ships[i].xPos - GameScreen.originX + 2,   ships[i].yPos + 2,   ships[i].xPos - GameScreen.originX + 8 - 4,  ships[i].yPos + 2 );
                        
                        g.drawLine( ships[i].xPos - GameScreen.originX,       ships[i].yPos,       ships[i].xPos - GameScreen.originX + 8,      ships[i].yPos     );
                        break;
                    default:
                    	break;
                }
            }
        }
    }
      
    /**
     * frame > 0 fills the screen right away: every ship is spawned at a random height with a
     * full-screen fall limit. Otherwise all ships start inactive.
     */
    public static void initShips(int direction, int frame){
        int i;
        
        ships = new Sprite2[ENEMY_COUNT];
        
        for ( i = 0; i < ENEMY_COUNT; ++i){
            ships[i] = new Sprite2();
            ships[i].alive = false;
            if (frame > 0){
                spawnShip(ships[i]);
                ships[i].yPos = MathUtil.randomRange(0, GameCanvas.screenHeight);
                ships[i].fallLimit = GameCanvas.screenHeight;
            }
        }
        scrollDirection = direction;
    }
     
    public static void updateShips(){
        int i;
        // First spawn one inactive ship
        for ( i = 0; i < ENEMY_COUNT;  ++i){
            if ( ships[i].alive == false ){
                spawnShip(ships[i]);   
                break;
            }
        }
        
        for ( i = 0; i < ENEMY_COUNT; ++i ){
            // Inactive ships are updated too. Only drawing checks alive.
            ships[i].update();
        }
        
    }
     
    public static void spawnShip(Sprite2 ship){
        // Ships start up to one screen height above the top, so they enter over time.
        ship.yPos = MathUtil.randomRange(-GameCanvas.screenHeight, 0);
        ship.xPos = GameScreen.originX + MathUtil.randomRange(0, GameCanvas.screenWidth);
        ship.speed =  MathUtil.randomRange(2, 8);
        ship.size = MathUtil.randomRange(4, 6);
        ship.fallLimit = MathUtil.randomRange(GameCanvas.screenHeight/2, GameCanvas.screenHeight);
        ship.color = SHIP_COLORS[MathUtil.randomRange(0, SHIP_COLORS.length - 1)];
        // Shapes 0 to 4 are all handled by drawShips.
        ship.shape = MathUtil.randomRange(0, 4);
        ship.alive = true;
    }
    //}}} end ships
    
    
    
    
    
    public static final int DEBRIS_COUNT = 150;
    public static final int DEBRIS_ROWS = 4;
    static Sprite2[] debris;
    
    
    /**
     * The parameters other than g are not used. Each piece is drawn as an X the size of its
     * square.
     */
    public static void drawDebris(GraphicsWrapper g, int startingPoint, int maxRow, int frameskip){
        for ( int i = 0; i < DEBRIS_COUNT ; ++i ){
            if ( debris[i].alive ){
                g.setColor( 0xFFFFFF);
                /** Cross debris lines */
                g.drawLine(          debris[i].xPos - GameScreen.originX,                  debris[i].yPos,                  
                              0      + (debris[i].xPos + debris[i].size - GameScreen.originX),      debris[i].yPos + debris[i].size                  );
                                                 
                g.drawLine(          debris[i].xPos + debris[i].size    - GameScreen.originX,                  debris[i].yPos,
                                     debris[i].xPos - GameScreen.originX,      debris[i].yPos + debris[i].size                  );
            }
        }
    }
    
    
    public static void initDebris(int direction, int frame){
        int i;
        
        debris = new Sprite2[DEBRIS_COUNT];
        
        for (i = 0; i < DEBRIS_COUNT; ++i){
            debris[i] = new Sprite2();
            debris[i].alive = false;
            if (frame > 0){
                // On a filled start, the y is spread from 0 to the piece's own fall limit, so no
                // piece starts already past it.
                debris[i].respawn();
                debris[i].yPos = MathUtil.randomRange(0, debris[i].fallLimit);
            }
        }
        
        scrollDirection = direction;
    }
    
    public static void updateDebris(){
        int i;
        int q;
        
        /// Respawn up to DEBRIS_ROWS inactive pieces
        for ( i = 0; i < DEBRIS_ROWS; ++i ){
            for ( q = 0; q < DEBRIS_COUNT; ++q ){
                if ( debris[q].alive == false ) {
                    debris[q].respawn();
                    break;
                }
            }
        }
        
        for (int d = 0; d < DEBRIS_COUNT; ++d){
            debris[d].update();
        }
    }
}
