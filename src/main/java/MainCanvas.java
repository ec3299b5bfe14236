/*
 * Draws the game from an off-screen image that the current ScreenBase paints into, and passes key
 * events to that screen. It also keeps a list of images looked up by id, drives vibration by
 * counting ticks, and plays sounds through MMAPI Players when that API is present or Nokia Sound
 * objects otherwise. Sound slots are handed out in load order from a shared counter. Playback
 * tracks one current sound and its priority. setBufferSize must run before setEngine, and
 * loadSound needs an engine set, because it reads its data through the engine.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends FullCanvas {
  public Image backBuffer;
  public Graphics backGraphics = null;
  /**
   * The screen that receives key events; while it is null, presses and releases are ignored.
   */
  public ScreenBase engine = null;
  public boolean paused = false;
  public int backBufferWidth;
  public int backBufferHeight;
  public int screenWidth;
  public int screenHeight;
  /**
   * paint draws the buffer shifted left by offsetX and up by offsetY.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  /**
   * The number of onTick calls left before vibration is stopped; 0 or less means no stop is
   * pending.
   */
  public int vibrateTimer = -1;
  public int retryCounter = 0;
  public Vector imageCache;
  public Sound[] sounds;
  public int[] soundTypes;
  public int soundCount;
  public int currentSound;
  /**
   * 256 means no sound is blocking. In MMAPI mode a new sound must have a lower number than this
   * to interrupt the current one.
   */
  public int currentPriority;
  public Player[] players;
  public int loopingPlayer = -1;
  /**
   * 1 when initAudio found the MMAPI Manager class, 0 when it fell back to Nokia Sound.
   */
  public int audioMode = 0;

  public MainCanvas() {
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.imageCache = new Vector();
  }

  /**
   * Searches the list in order and returns the first entry with a matching id, or null. Each hit
   * logs free and total memory.
   */
  public final Image getCachedImage(int index){
    for(int i = 0; i < this.imageCache.size(); i++){
      ImageCacheEntry entry = (ImageCacheEntry)this.imageCache.elementAt(i);
      if(entry.id == index){
        System.out.println(new StringBuffer().append("ImageCache: Image Retrieved ").append(entry.id).append(" ").append(Runtime.getRuntime().freeMemory()).append("/").append(Runtime.getRuntime().totalMemory()).toString());
        return entry.image;
      }
    }

    return null;
  }

  /**
   * Appends without checking for an existing id; with a duplicate id, lookups keep returning the
   * earlier entry.
   */
  public final void cacheImage(int index, Image image){
    ImageCacheEntry entry = new ImageCacheEntry(this, index, image);
    this.imageCache.addElement(entry);
    System.out.println(new StringBuffer().append("ImageCache: New Entry ").append(entry.id).append(" ").append(Runtime.getRuntime().freeMemory()).append("/").append(Runtime.getRuntime().totalMemory()).toString());
  }

  /**
   * On a hit, width and height are ignored. A first call with id 3 at 100x50 creates and caches
   * that image, and a later call with id 3 at 20x20 returns the same 100x50 image. A negative id
   * returns null and caches nothing.
   */
  public final Image getOrCreateImage(int imageId, int width, int height) {
    if(imageId < 0)
      return null;

    Image image = getCachedImage(imageId);
    if(image != null)
      return image;

    image = Image.createImage(width, height);
    cacheImage(imageId, image);
    return image;
  }
  
  public final void setEngine(ScreenBase screen){
    if(screen != null){
        screen.renderer = this;
        screen.graphics = this.backGraphics;
        screen.buffer = this.backBuffer;
    }
    this.engine = screen;
    // Resetting the clip to the whole buffer stops a clip left by the previous screen from hiding
    // the new screen's drawing.
    this.backGraphics.setClip(0, 0, this.backBufferWidth, this.backBufferHeight);
  }

  public final void setBufferSize(int width, int height){
    this.backBufferWidth = width;
    // On a 176x208 screen, (-1, -1) gives 176x208 and (300, 100) gives 300x208.
    if(this.backBufferWidth < this.screenWidth){
        this.backBufferWidth = this.screenWidth;
    }
    this.backBufferHeight = height;
    if(this.backBufferHeight < this.screenHeight){
        this.backBufferHeight = this.screenHeight;
    }
    this.backBuffer = Image.createImage(this.backBufferWidth, this.backBufferHeight);
    this.backGraphics = this.backBuffer.getGraphics();
    this.backGraphics.setColor(0xffffff);
    this.backGraphics.fillRect(0, 0, this.backBufferWidth, this.backBufferHeight);
  }

  /**
   * Each call blocks while paused, then repaints, and serviceRepaints waits until paint has run.
   */
  public final void onTick(){
    // While the MIDlet is paused the game thread waits here until startApp wakes it.
    synchronized(this){
      if(paused){
        try{
          this.wait();
        } catch(Exception e1){
        }
      }
    }
    repaint();
    serviceRepaints();
    if(this.vibrateTimer > 0){
      this.vibrateTimer--;
      if(this.vibrateTimer == 0){
        this.stopVibrate();
      }
    }
    // periodically restart the looping player once nothing else is playing
    if(retryCounter-- < 0){
      retryCounter = 25;
      if(this.audioMode == 1){
        if(this.loopingPlayer >= 0){
          // The looping player is restarted only when no current sound is playing and the looping
          // player itself has stopped.
          if(this.currentSound < 0 || this.players[this.currentSound] == null || this.players[this.currentSound].getState() != Player.STARTED){
            int loopingPlayerState = this.players[this.loopingPlayer].getState();
            if(this.loopingPlayer >= 0 && loopingPlayerState != Player.STARTED){
              try{
                this.players[this.loopingPlayer].start();
              } catch(Exception e1){
              }
            }
          }
        }
      }
    }
  }

  public final void paint(Graphics g) {
    // Guards against painting before setBufferSize has created the buffer.
    if(this.backGraphics == null)
        return;
    // The offsets scroll the buffer.
    g.drawImage(this.backBuffer, -this.offsetX, -this.offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Holds off onTick's restart of the looped sound for that many ticks.
   */
  public final void setDelay(int ticks){
    this.retryCounter = ticks;
  }

  /**
   * Stops what a screen leaves running on the canvas: the vibration.
   */
  public final void endScreen(){
    this.stopVibrate();
  }

  public final void setVolumeLevel(int volume){
    boolean z;
    byte level;
    if(volume == 0)
        z = false;
    else
        z = true;
    if(volume > 100)
        level = 100;

  }

  public final void vibrate(int intensity, int duration) {
    vibrateTimer = duration;
    try {
        // Each start runs the motor for 50 ms, while duration counts onTick calls. A duration of 0
        // or less is never stopped by onTick.
        DeviceControl.startVibra(intensity, 50L);
    } catch(Exception e) { /* No-Op... */ }
  }

  public final void stopVibrate() {
    vibrateTimer = 0;
    try {
        DeviceControl.stopVibra();
    } catch(Exception e) { /* No-Op.. */ }
  }

  public final void keyReleased(int key) {
    if(this.engine != null)
      this.engine.onKeyReleased(key);
  }

  public final void keyPressed(int key){
    if(this.engine == null)
      return;
    // The pending code and dirty flag are set before the handler runs, so the handler already sees
    // them.
    this.engine.pendingCode = key;
    this.engine.dirty = true;
    this.engine.onKeyPressed(key);
  }

  public final void initAudio(){
    try{
      // If the MMAPI class cannot be loaded, the catch switches to Nokia Sound. Both modes hold 16
      // slots.
      Class.forName("javax.microedition.media.Manager");
      System.out.println("MMAPI Present.");
      this.audioMode = 1;
      this.players = new Player[16];
      this.soundTypes = new int[16];
    } catch(Exception e){
      System.out.println("MMAPI Not Present.");
      this.audioMode = 0;
      this.sounds = new Sound[16];
    }
    this.soundCount = 0;
    this.currentSound = -1;
    this.currentPriority = 256;
  }

  public final int loadSound(int soundId) {
    if(soundId < 0)
      return -1;
    System.out.println(new StringBuffer().append("Load Sound ").append(soundId).toString());
    int index;
    // Every call uses up the next slot, even when it then returns -1 or creating the player fails.
    index = this.soundCount++;
    byte[] soundData;
    Sound sound;
    switch(this.audioMode)
    {
      case 0:
      {
        soundData = this.engine.readSlice(soundId);
        // Byte 1 of the data is the sound type. Nokia mode accepts types below 100 and passes the
        // type to Sound; 100 and above are refused.
        byte soundType = soundData[1];
        if(soundType < 100){
          // strip the two-byte header before handing the data to the Nokia API
          byte[] body = new byte[soundData.length - 2];
          System.arraycopy(soundData, 2, body, 0, body.length);
          sound = new Sound(body, soundType);
          this.sounds[index] = sound;
          sound = null;
          return index;
        } else {
          return -1;
        }
      }
      case 1:
        try{
          ByteArrayInputStream bais = new ByteArrayInputStream(this.engine.readSlice(soundId));
          // Skips byte 0 and reads the type from byte 1, leaving the stream just after the two
          // header bytes for the player to read.
          bais.skip(1L);
          int soundType = bais.read();
          String playerType = "audio/x-wav";
          // Type 100 is played as MIDI and any other type as WAV. Only WAV is prefetched here;
          // MIDI is prefetched before each play.
          if(soundType == 100){
            playerType = "audio/midi";
            this.soundTypes[index] = 100;
          } else {
            this.soundTypes[index] = 5;
          }
          this.players[index] = Manager.createPlayer(bais, playerType);
          if(soundType != 100)
            this.players[index].prefetch();
        } catch(Exception e1){
          System.out.println(new StringBuffer().append("Exception: ").append(e1.getMessage()).toString());
          e1.printStackTrace();
        }
        // The index is returned even after a failure; its player stays null, so playSound ignores
        // it.
        return index;
    }

    return -1;
  }

  /**
   * In MMAPI mode a current sound that is still playing with priority 100 is interrupted by a
   * request with priority 50, but a request with 100 or 150 returns without changing anything.
   * Nokia mode ignores priority and replays only a stopped Sound.
   */
  public final void playSound(int soundId, int loopCount, int priority) {
    System.out.println(new StringBuffer().append("Play ").append(soundId).toString());
    if(soundId < 0)
      return;
    switch(this.audioMode)
    {
      case 0:
        if(this.sounds[soundId] != null && this.sounds[soundId].getState() == Sound.SOUND_STOPPED)
          this.sounds[soundId].play(loopCount);
        break;
      case 1:
        if(this.players[soundId] != null) {
          try {
            if(this.currentSound >= 0 && this.players[this.currentSound] != null){
              // a finished sound no longer blocks lower priorities
              if(this.players[this.currentSound].getState() != Player.STARTED){
                this.currentPriority = 256;
              }
              if(priority >= this.currentPriority){
                return;
              }
              this.players[this.currentSound].stop();
            }
            if(this.soundTypes[soundId] == 100)
                this.players[soundId].prefetch();
            this.players[soundId].start();
            // Priority 100 with loopCount 0 marks the player for restarting by onTick; loopCount
            // itself is never passed to the Player.
            if(priority == 100 && loopCount == 0)
              this.loopingPlayer = soundId;
          }
          catch(Exception e1)
          {
            System.out.println("Exception");
            e1.printStackTrace();
          }
        }
        break;
      default:
        break;
    }
    // The sound is recorded as current even in Nokia mode and when its slot is empty.
    this.currentSound = soundId;
    this.currentPriority = priority;
  }

  public final void stopSound(int soundId){
    if(soundId < 0)
      return;
    // Clearing the current sound lets the next playSound start regardless of priority. Clearing
    // loopingPlayer stops onTick from restarting this sound.
    if(soundId == this.currentSound){
      this.currentPriority = 256;
      this.currentSound = -1;
    }
    switch(this.audioMode){
      case 0:
        if(this.sounds[soundId] != null)
          this.sounds[soundId].stop();
        break;
      case 1:
        if(this.players[soundId] != null){
          if(soundId == this.loopingPlayer)
            this.loopingPlayer = -1;
          try{
            this.players[soundId].stop();
          } catch(Exception e1){
          }
        }
      default:
        break;
    }
  }

  public final void releaseSounds(){
    switch(this.audioMode){
      case 0:
        for(int i = 0; i < this.sounds.length; i++){
          if(this.sounds[i] != null){
            this.sounds[i].release();
            this.sounds[i] = null;
          }
        }
        break;
      case 1:
        for(int i = 0; i < this.players.length; i++){
          if(this.players[i] != null){
            this.players[i].close();
            this.players[i] = null;
            this.soundTypes[i] = -1;
          }
        }
        this.loopingPlayer = -1;
        break;
    }
    // Resetting the counter makes the next loadSound start again at slot 0.
    this.soundCount = 0;
    this.currentSound = -1;
    this.currentPriority = 256;
  }
}
