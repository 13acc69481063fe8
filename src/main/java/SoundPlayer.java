/*
 * Holds Nokia tone sequences for one music track and three sound effects, built from hex strings
 * at construction, and plays them subject to on/off flags. Each hex string is turned into bytes by
 * decodeHex and wrapped in a Sound in tone format. playEffect stops every loaded effect before
 * starting the requested one, so effects do not overlap each other. The music flag also acts as a
 * one-shot latch: playMusic clears it after starting, and play sets it again each time before
 * playing.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer {
    boolean effectsEnabled = true;
    boolean musicEnabled = true;
    boolean muted = false;
    Sound effects[];
    Sound spareSounds[];
    Sound music[];
    short tones[];
    byte dataBuffer[];

    /**
     * Creates a new <code>SoundPlayer</code> instance.
     *
     */
    public SoundPlayer() {
        createMusic();   //Loads music into the SoundPlayer object for later playback
        createEffects();
    }

    public void enableEffects() {
        effectsEnabled = true;
    }

    public void disableEffects() {
        effectsEnabled = false;
    }

    public void enableMusic() {
        musicEnabled = true;
    }

    public void disableMusic() {
        musicEnabled = false;
    }

    private void createEffects() {       //Creates a sound buffer of sound effects
        // Five slots, but only indices 1, 2 and 4 are filled; 0 and 3 stay null, which is why both
        // loops skip index 3.
        effects = new Sound[5];
        try {
            effects[1] = new Sound(decodeHex("024a3a4004000b2082d449388000"), Sound.FORMAT_TONE);
            effects[2] = new Sound(decodeHex("024a3a4004000f28834c49a628d30000"), Sound.FORMAT_TONE);
            effects[4] = new Sound(decodeHex("024a3a40040017228228491420db12450a224000"), Sound.FORMAT_TONE);

            for (int i = 1; i < 5; i++) {
                if (i != 3) {
                    effects[i].setGain(30);
                }
            }
        } catch (Exception e) {
        }
    }

    public void playEffect(int effectNum) {    //Plays the specified sound effect
        for (int i = 1; i < 5; i++) {
            if (i != 3) {
                // The stops run before the enabled check, so a call made while effects are
                // disabled still silences any effect already playing.
                effects[i].stop();
            }
        }
        if (effectsEnabled) {
            effects[effectNum].play(1);
        }
    }

    private static byte[] decodeHex(String hexString) throws Exception {
        byte[] buffer;

        if (hexString.length() % 2 != 0) {
            throw new Exception("E");
		}

        buffer = new byte[hexString.length() / 2];

        for (int i = 0; i < buffer.length; i++) {
            String s = hexString.substring(i * 2, i * 2 + 2);
            // Integer.parseInt accepts a leading minus sign, so a pair such as "-1" would
            // otherwise parse as a value; it is rejected here instead.
            if (s.charAt(0) == '-') {
                throw new Exception("E");
			}

            int n;

            try {
                n = Integer.parseInt(s, 16);
            } catch (NumberFormatException e) {
                throw new Exception("E" + s);
			}

            // Values above 127 wrap on the cast, e.g. "ff" parses to 255 and is stored as -1.
            buffer[i] = (byte) n;
        }

        return buffer;
    }

    private void createMusic() { //Creates a sound bufferer of active music
        music = new Sound[1];
		
        try {
			music[0] = new Sound(decodeHex("024a3a400400e11c4584d8518618690a22c28826c22c49a6288b09b126904584d85186186906185104d84584d0830949161361461861a4288b0a209b08b12698618698a22849161361461861a6184144136144112166186196288b0a249a08a125906186504584d85186186906185104d0448418598618658a22c28826c2284994288a09a4a30a30a30a30a30b30a209912608a26c26c26c26c26c28c268224000"),Sound.FORMAT_TONE);
        } catch (Exception e) {}
    }

    public void playMusic() {      //Plays the current sound
        if (musicEnabled) {
            music[0].play(1);
			// Clearing the flag makes repeat calls do nothing until enableMusic or play sets it
			// again.
			musicEnabled=false;
		}
    }

    public void stopMusic() {      //Stops the current sound
        music[0].stop();
		musicEnabled=false;
    }

    public void play(String name, int volume) {    //Null stops the tune, a name starts it at the given volume
        if (name == null) {
            stopMusic();
            return;
        }
        music[0].setGain(volume);
        enableMusic();
        playMusic();
    }
}
