/*
 * Holds one MMAPI player for the MIDI resource data/rm, loaded once in the constructor and then
 * started or stopped on request. Every exception is swallowed, so a failed load leaves both calls
 * doing nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Klasa charakteryzuje playerow dzwieku midi
 */
class MidiPlayer {

  private Player player;
  private Player melodyPlayer;

  public MidiPlayer() {
    loadPlayer();
  }

  public void playMelody() {
    try {
      this.melodyPlayer.start();
    }
    catch (Exception e) { }
  }

  public void stopMelody() {
    try {
      this.melodyPlayer.stop();
    }
    catch (Exception e) { }
  }

  private void loadPlayer() {
    try {
      melodyPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("data/rm"),"audio/midi");
      // A loop count of -1 repeats the melody until stopMelody.
      melodyPlayer.setLoopCount(-1);
      melodyPlayer.prefetch();
    }
    catch (Exception e) { }
  }
}
