/**
 * Simple sprite class.
 * 
 * */ 
public class Sprite2
{
    int xPos;
    int yPos;
    
    int speed;
    
    // Sideways wobble
    int wobbleTimer;
    int wobbleDir = -1;
    /**
     * This is picked at construction, so GameCanvas.screenHeight must already be set when a sprite
     * is created.
     */
    int fallLimit = MathUtil.randomRange(GameCanvas.screenHeight/2, GameCanvas.screenHeight);

    public boolean alive;
    
    /** Width and height, Square box */
    int size;
    int color;
    int shape;
    
    
    
    /**
     * A reset places the sprite at the top, at a random x across the screen width, with a random
     * size from 1 to 4.
     */
    private void reset(){
        yPos = 0;
        xPos = GameScreen.originX + MathUtil.randomRange(0, GameCanvas.screenWidth);
        setSpeed( MathUtil.randomRange(0, 8) );
        size = MathUtil.randomRange(1, 4);
        fallLimit = MathUtil.randomRange(GameCanvas.screenHeight / 2, GameCanvas.screenHeight);
        
        alive = true;
    }
    
    public void respawn(){
        reset();
    }
    
    private void setSpeed(int ss){
    	// Speed is never below 2, so update moves at least 1 pixel down each call.
    	if ( ss > 2){
    		speed = ss;
    	}
    	else {
    		speed = 2;
    	}
    }
    
    public void update(){
        // The wobble timer only runs on calls where yPos is even. With an odd speed / 2, yPos
        // alternates parity, so the timer runs on every other call.
        if (yPos % 2 == 0){
        	toggleWobble();
        }
        
        yPos += (speed / 2);
        // The sideways move is the wobble (-1, 0 or 1) plus the shared scroll direction.
        xPos += currentWobble() + Effects.scrollDirection;
        
    	/// Deactivate the sprite once it falls past its limit
        if ( yPos > fallLimit ){
            alive = false;
        }
        
        //If the sprite goes off the left side of the screen, wrap it from right side
        if ( xPos < GameScreen.originX ){
        	// This wraps by adding one screen width, so a sprite just off the left edge reappears
        	// near the right.
        	xPos+=GameCanvas.screenWidth;
        }
        if ( xPos > GameScreen.originX + GameCanvas.screenWidth ){
            // This wraps by taking one screen width away, so a sprite just off the right edge
            // reappears near the left.
            xPos-=GameCanvas.screenWidth;
        }
        
        
    }
          
          
      
    private void toggleWobble(){
    	if (wobbleTimer <= 0){
    		// When the timer expires, it is reloaded with 0 to 10 and the direction flips. A
    		// reload of 0 gives no wobble until the next reload.
    		wobbleTimer = MathUtil.randomRange(0, 10);
    		wobbleDir *= -1;
    	}
        
        wobbleTimer--;
    }
    
    private int currentWobble(){
        if (wobbleTimer > 0){
            return wobbleDir;
        }
        else {
            return 0;
        }
    }

}
