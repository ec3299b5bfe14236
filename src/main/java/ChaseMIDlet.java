/*
 * Runs the game as a MIDlet. startApp shows the shared canvas and starts a single game thread.
 * That thread's run loop switches between a menu screen and race screens by handing each one to
 * the canvas with setEngine. The menu result chooses a single race (3), resume (4), or the story
 * levels from level 0, and the levels are played in order while each race result is nonzero.
 * pauseApp sets canvas.paused, and startApp clears it and notifies the canvas so the waiting game
 * thread carries on. A menu result of 255 or more ends the loop and destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChaseMIDlet extends MIDlet implements Runnable {

   public static Thread gameThread = null;
   public static MainCanvas canvas = new MainCanvas();
   public static int[] prefs;
   public static int[] hiscores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   public static int pendingKey = -1;
   public static Display display;
   
   public ChaseMIDlet(){
     // Passing -1 for both sides makes the buffer exactly screen-sized, since setBufferSize raises
     // each side to at least the screen's. This must run before any setEngine call, which uses the
     // buffer's Graphics.
     canvas.setBufferSize(-1, -1);
     canvas.initAudio();
   }
   public final void startApp(){
	  display = Display.getDisplay(this);
      display.setCurrent(canvas);
      // startApp runs again after every pause, so the thread is created only once.
      if(gameThread == null){
        gameThread = new Thread(this);
        gameThread.start();
      }
      // Wakes the game thread if it is blocked in MainCanvas.onTick waiting out a pause.
      synchronized(canvas){
        canvas.paused = false;
        canvas.notify();
      }
   }
   
   public final void run(){
	  canvas.setVolumeLevel(0xff);
	  MainScreen mainScreen;
      int choice;

      canvas.setEngine(mainScreen = new MainScreen(0));
      mainScreen.showSplash();
      mainScreen.playStory(4, 0);
      do{
    	GameScreen gameScreen = null;
        int i=0;
        if(pendingKey >= 0)
          mainScreen.handlePendingKey();
        choice = mainScreen.showIntro();
        pendingKey = -1;
        if(choice >= 255){
          break;
        }
        if(choice == 3){
          // Passing null detaches the menu, so key presses are dropped until the race screen is
          // set.
          canvas.setEngine(gameScreen);
          canvas.setEngine(gameScreen = new GameScreen(-1));
          gameScreen.runRace();
          gameScreen = null;
          pendingKey = -1;
          canvas.setEngine(mainScreen = new MainScreen(0));
          continue;
        }
        if(choice == 4){
          // Resume starts at prefs[7] >> 2, so a stored 13 starts at level 3.
          i = prefs[7] >> 2;
        }
        // play the levels in sequence until a race is lost or the last level is done
        do{
          mainScreen.playStory(1, i);
          // The previous screen is detached and its reference dropped before System.gc(), so it
          // can be collected before the next screen is built.
          canvas.setEngine(gameScreen);
          gameScreen = null;
          System.gc();
          canvas.setEngine(gameScreen = new GameScreen(i));
          choice = gameScreen.runRace();
          gameScreen = null;
          canvas.setEngine(gameScreen);
          gameScreen = null;
          System.gc();
          canvas.setEngine(mainScreen = new MainScreen(0));
          mainScreen.playStory(choice, i);
          // On the last level (i = 4), a nonzero result shows the tour and forces choice to 0,
          // which ends the level loop.
          if(i >= 4 && choice != 0){
            mainScreen.showLevelTour();
            choice = 0;
          }
          i++;
        }while(choice != 0 && i <= 4);
      }while(choice < 255);
      destroyApp(true);
      notifyDestroyed();
   }

    public final void pauseApp() {
      canvas.paused = true;
    }

    public final void destroyApp(boolean flag) {
    }
}
