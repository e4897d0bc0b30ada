/*
 * Hosts the game on a MIDP canvas with net.rim platform listeners. start launches a thread that
 * makes the canvas current, builds a GameMenuScreen and calls its repaint until stop sets the
 * state to stopped; the game is then destroyed and the MIDlet ends. hideNotify raises
 * pausePending, which the loop turns into suspend, a wait until showNotify sets ready, and resume.
 * Keys go to the game through mapKey, and painting uses an off-screen buffer only while
 * repaintAndWait has a request pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.Keypad;

/**
 * Registers for platform global, key and system events in the constructor, so those callbacks can
 * arrive before gameLoop creates game; until then the handlers pass nothing on.
 */
class GameCanvas2 extends Canvas implements Runnable, GlobalEventListener, KeyListener, SystemListener2
{
   public static GameCanvas2 instance = null;
   private static final int STATE_RUNNING = 0;
   private static final int STATE_STOPPED = 1;
   public static final int DELAY = 1500;
   private static int state;
   private static Thread thread;
   public static int width,height;
   private boolean shown;
   /**
    * These are volatile because UI callbacks write them and the game thread polls them.
    */
   private volatile boolean ready;
   private volatile boolean pausePending;
   /**
    * Only the first loop pass waits for a completed paint.
    */
   static boolean firstFrame = true;
   public static GameMenuScreen game;

   // pairs of (device key code, game key)
   private static final int [] keyMap =
   {
      119, MidpUtil.KEY_NUM1,
      101, MidpUtil.KEY_NUM2,
      114, MidpUtil.KEY_NUM3,
      115, MidpUtil.KEY_NUM4,
      100, MidpUtil.KEY_NUM5,
      102, MidpUtil.KEY_NUM6,
      121, MidpUtil.KEY_NUM7,
      122, MidpUtil.KEY_NUM7,
      120, MidpUtil.KEY_NUM8,
      99,  MidpUtil.KEY_NUM9,
      103, MidpUtil.KEY_POUND,
      97,  MidpUtil.KEY_STAR
   };

   Image buffer;
   Graphics bufferGraphics;

   /**
    * Set by repaintAndWait and cleared by paint.
    */
   private static volatile boolean repaintPending;
   private static final long EVENT_ID = 5961289116197897667L;

   /**
    * The last backlight state acted on.
    */
   private boolean backlight = true;

   public GameCanvas2()
   {
      instance = this;
      Application.getApplication().addGlobalEventListener(this);
      Application.getApplication().addKeyListener(this);
      Application.getApplication().addSystemListener(this);
   }


   public void start()
   {
      state = STATE_RUNNING;
	    thread = new Thread(this);
	    thread.start();
   }


   public void stop()
   {
      // The loop checks state once per pass, so the game stops after the current pass.
      state = STATE_STOPPED;
	    Player2.stopAll();
   }

   public void showNotify()
   {
      shown = true;
	    ready = true;
   }

   public void hideNotify()
   {
      shown = false;
	    pausePending = true;
	    ready = false;
	    Player2.stopAll();
   }

   public void run()
   {
      try
      {
         gameLoop();
      }
      catch (final Exception e) {}

      // This is reached when the loop ends or throws, since exceptions are swallowed.
      PlatformMIDlet.midlet.notifyDestroyed();
   }

   private void gameLoop()
   {
      if (PlatformMIDlet.display.getCurrent()!=this)
         PlatformMIDlet.display.setCurrent(this);

      width = getWidth();
      height = getHeight();

      MidpUtil.init();

      game = new GameMenuScreen();
      game.start();

      while (state != STATE_STOPPED)
      {
         handlePause();

	       game.repaint();
	       if(firstFrame) {
           firstFrame = false;
           repaintAndWait();
         }
      }

      game.destroy();
   }

   private void handlePause()
   {
      if (pausePending)
      {
         game.suspend();

         // If another hide arrives during the wait, pausePending is set again and the wait
         // repeats, so resume comes only after the latest show.
         while (pausePending)
         {
            pausePending = false;
            do MidpUtil.pause(100); while(!ready);
         }

         game.resume();
      }
   }


   public void keyPressed(int keycode)
   {
     // Unmapped keys become -1 and are still passed on.
     int key = mapKey(keycode);
      if (game != null)
         game.keyPressed(key);
   }

   public void keyReleased(int keycode)
   {
      int key = mapKey(keycode);
      if (game != null)
         game.keyReleased(key);
   }

   public static int mapKey(int keycode)
   {
     final int[] map = keyMap;

     // The table is checked first, so its pairs take precedence over the switch below.
     for (int i=0; i<map.length; i += 2)
        if (keycode==map[i])
           return map[i+1];

      switch (keycode)
      {
         case -8: return MidpUtil.KEY_ACTION_D;
         case UP: return MidpUtil.KEY_UP_ARROW;
         case LEFT: return MidpUtil.KEY_LEFT_ARROW;
         case RIGHT: return MidpUtil.KEY_RIGHT_ARROW;
         case DOWN: return MidpUtil.KEY_DOWN_ARROW;
         case 8: return MidpUtil.KEY_ACTION_A;
         case KEY_POUND: return MidpUtil.KEY_POUND;
         case KEY_STAR: return MidpUtil.KEY_STAR;
         // digit keys 0-9 map to 1-10
         case KEY_NUM0:
         case KEY_NUM1:
         case KEY_NUM2:
         case KEY_NUM3:
         case KEY_NUM4:
         case KEY_NUM5:
         case KEY_NUM6:
         case KEY_NUM7:
         case KEY_NUM8:
         case KEY_NUM9: return MidpUtil.KEY_NUM0 + (keycode - KEY_NUM0);
         case 112: return MidpUtil.KEY_ACTION_C;
         case 113: return MidpUtil.KEY_ACTION_B;
      }

      // -1 means no game key.
      return -1;
   }

   public static void clearBuffer()
   {
      // The next paint recreates the buffer at the current canvas size.
      instance.buffer = null;
   }

   /**
    * Renders the game into an off-screen buffer and copies it to the screen,
    * only when a repaint has been requested.
    */
   public synchronized void paint(Graphics graphics)
   {
      if (!repaintPending)
         return;

      MidpUtil.graphics = graphics;

      MidpUtil.graphicsWrapper.graphics = graphics;

     // The buffer is created lazily at the canvas size.
     if(buffer == null) {
      buffer = Image.createImage(getWidth(), getHeight());
      bufferGraphics = buffer.getGraphics();

     }
     MidpUtil.graphics =  bufferGraphics;
     MidpUtil.graphicsWrapper.graphics = bufferGraphics;
     width = getWidth();
     height = getHeight();
         try
         {
           Graphics g = MidpUtil.graphics;
           if(g == null)
             return;
            // Translation is reset to the origin so a translate left over from the last frame does
            // not shift this one.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            game.paint();
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
         catch (final Exception e) {}

    // The flag is cleared even after an exception, so repaintAndWait stops waiting.
    repaintPending = false;
   }

   public static void repaintAndWait()
    {
      repaintPending = true;
      GameCanvas2 canvas = instance;

      canvas.repaint();
      canvas.serviceRepaints();

      // Polls every 10 ms until paint clears the flag.
      while (repaintPending)
         MidpUtil.pause(10);
    }



   protected void sizeChanged(int w, int h)
   {
      if (game != null)
         game.sizeChanged(w,h);
   }

   public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1)
   {
      // data0 1 suspends, and any other value resumes.
      if (guid == EVENT_ID && game != null)
         if (data0 == 1)
            game.suspend();
         else
            game.resume();

   }

   public boolean keyChar(char key, int status, int time)
   {
      return false;
   }

   public boolean keyDown(int keycode, int time)
   {
      // Escape acts as action A, and returning true consumes it; other keys return false.
      if (Keypad.map(keycode) == '\u001B')
      {
         if (game != null)
            game.keyPressed(MidpUtil.KEY_ACTION_A);
         return true;
      }
      return false;
   }

   public boolean keyRepeat(int keycode, int time)
   {
      return false;
   }

   public boolean keyStatus(int keycode, int time)
   {
      return false;
   }

   public boolean keyUp(int keycode, int time)
   {
      if (Keypad.map(keycode) == '\u001B')
      {
         if (game != null)
            game.keyReleased(MidpUtil.KEY_ACTION_A);
         return true;
      }
      return false;
   }

   //********************** SystemListener implementation ****************************************
   public void backlightStateChange(boolean backlightOn)
   {
      // Only a change is acted on, and while game is null the stored state is not updated.
      if (backlightOn!=backlight && game != null)
      {
         if (backlightOn)
            game.resume();
         else
            game.suspend();
         backlight = backlightOn;
      }
   }

   public void fastReset()
   {
      if (game != null)
         game.suspend();
   }

   public void batteryGood()
   {
   }

   public void batteryLow()
   {
   }

   public void batteryStatusChange(int status)
   {
   }

   public void powerOff()
   {
   }

   public void powerUp()
   {
   }

   public void usbConnectionStateChange(int state)
   {
   }

   public void cradleMismatch(boolean mismatch)
   {
   }

   public void powerOffRequested (int reason)
   {
      // Only reason 1 suspends the game.
      if (reason == 1 && game != null)
         game.suspend();
   }
}
