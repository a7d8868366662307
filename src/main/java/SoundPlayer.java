/*
 * Plays the start-up tune through the Nokia Sound API in tone format; the midlet uses it when MIDI
 * playback is missing. The first playSound creates the Sound and starts it; later calls stop it,
 * reload the same tone bytes and start it again.
 */
import com.nokia.mid.sound.Sound;

/**
 * Klasa charakteryzuje playerow dzwieku sinusoidalnego
 */
class SoundPlayer {

  private Sound sound = null;
  /**
   * Set to 1 after a successful start and to 0 after an exception.
   */
  private volatile int sound_id = 0;

  static private final byte[] melodyData = { 2,74,58,64,4,0,93,28,70,4,32,70,4,32,-125,-112,33,3,84,73,
                                             84,16,65,8,17,-127,8,17,97,58,16,-127,10,32,-30,8,32,-125,18,70,4,32,
                                             70,4,32,-125,-112,33,3,84,73,84,16,65,8,17,-127,8,17,97,58,16,-127,10,24,65,
                                             -104,16,-127,-122,0,0 };

  public SoundPlayer() {}

  public void playSound() {
    try {
       if (sound == null) {
         sound = new Sound(melodyData,Sound.FORMAT_TONE);
         sound.setGain(128);
         sound.play(0);
         sound_id = 1;
       }
       else {
         if (1 >= this.sound_id) {
           sound.stop();
           sound.init(this.melodyData,Sound.FORMAT_TONE);
           sound.play(0);
           sound_id = 1;
         }
       }
     }
     catch (Exception e) {
       sound_id = 0;
     }
  }

  public void stopSound() {
    // Before the first playSound there is no Sound yet, and the resulting exception is ignored.
    try { sound.stop(); }
    catch (Exception e){}
  }
}
