import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class SoundEffects {
    public static boolean muted;

    public SoundEffects() {
        muted = false;
    }

    /**
     * Each effect is one short tone of its own pitch (a MIDI note), sounded only while sound is on
     * and not muted.
     */
    public static void playReset() { playTone(72); }
    public static void playMove() { playTone(76); }
    public static void playDrop() { playTone(60); }
    public static void playClear() { playTone(84); }
    public static void playStart() { playTone(79); }

    public static void setMuted(boolean muted) { SoundEffects.muted = muted; }

    public static void playGameOver() { playTone(55); }

    private static void playTone(int note) {
        if (GameCanvas.soundOn && !muted) {
            try {
                Manager.playTone(note, 100, 80);
            } catch (MediaException e) {
            }
        }
    }
}
