package com.calnozo.jifrac;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

class SoundPlayer {
	/**
	 * Filenames of the sound resource files.
	 *
	 * @see #playClip
	 */
	private static final String[] soundFiles = {
		"/Silence.rng",
		"/Down.rng",
		"/Drop.rng",
		"/Fall.rng",
    	"/Flash.rng",
		"/Level.rng",
		"/Ended.rng",
		"/Hiscore.rng",
	};

	/**
	 * Array of volume levels have values in the range [0,255].
	 */
	private static final int[] volumeLevels = {54, 128, 255};

	/**
	 * Indexed by game.soundMode; clips with an index below the chosen value are muted, so 8 mutes
	 * all eight clips and 1 mutes only clip 0.
	 */
	private static final int[] thresholds = { 8, 4, 1};

	/**
	 * Flag that when <code>true</code> indicates that sound handling
	 * is enabled.
	 */
	static boolean soundEnabled;
	static boolean soundReady;

    /**
     * Raw data of the sound clips.
     */
    private byte[][] clips;

    /**
     * {@link JiFrac} object associated with this sound
     * handler.
     */
	private JiFrac game;

	/**
	 * Sound object for playing sounds.
	 */
	private Sound player;

	private int gain;
	private int minLevel;

	public static final int[] delays = {64, 64, 64, 128, 128, 128, 128};

	/**
	 * Perform sound module initialization.
	 *
	 * @param game {@link JiFrac} object with which this sound
	 * handler will be associated.
	 */
	SoundPlayer(JiFrac game) {
		this.game = game;
		player = null;
		soundEnabled = false;
		try {
			// Probes for the Nokia sound API; if the class or any clip is missing, sound stays
			// disabled without an error.
			Class.forName("com.nokia.mid.sound.Sound");
			if (loadClips()) {
				soundEnabled = true;
				// Clip 0 is the silence file; playing it here creates the Sound player in advance.
				playClip(0);
			}
		}
		catch (Exception ex) {
		}

		soundReady = soundEnabled;
	}

    /**
     * Load the data of all sound clips from the resources.
     *
     * @return <code>true</code> if all the clips were
     * successfully loaded, else <code>false</code>.
     */
    boolean loadClips() {
    	byte[] temp = new byte[2048];
		clips = new byte[soundFiles.length][];
		for (int i = 0; i < soundFiles.length; i++) {
			clips[i] = null;
			InputStream is = getClass().getResourceAsStream(
					"/com/calnozo/jifrac/beeps" + soundFiles[i]);
			if (is == null) {
				return false;
			}
			try {
				// Reads until the stream ends, at most 2048 bytes: longer clips are truncated.
				int len = 0;
				for (int n; len < temp.length
						&& (n = is.read(temp, len, temp.length - len)) > 0; ) {
					len += n;
				}
				clips[i] = new byte[len];
				for (int j = 0; j < len; j++) {
					clips[i][j] = temp[j];
				}
			}
			catch (IOException ex) {
				return false;
			}
			finally {
				try {
					is.close();
				}
				catch (IOException ex) {
				}
			}
		}
    	return true;
    }

    /**
     * Take over the volume and threshold settings of the game.
     */
    void applySettings() {
    	// volume selects the gain and soundMode the threshold; both must be valid indices into the
    	// three-entry arrays.
    	gain = volumeLevels[game.volume];
    	minLevel = thresholds[game.soundMode];
    }

    /**
     * Play a sound clip.
     *
     * @param index Index into the clips array to be
     * played.
     */
    void playClip(int index) {
    	if (!soundEnabled || index < minLevel) {
    		return;
    	}
    	if (index < 6) {
    		// Clips below 6 only play while the state's phase is 1
    		if (game.state.phase != 1) {
    			return;
    		}
    	}
    	if (clips == null) {
    		return;
    	}
    	byte[] bytes = clips[index];
    	if (bytes == null) {
    		return;
    	}
    	if (player == null) {
    		player = new Sound(bytes, Sound.FORMAT_TONE);
    	}
    	else {
    		// One Sound object is reused, so a new clip cuts off the one still playing.
    		player.stop();
    		player.init(bytes, Sound.FORMAT_TONE);
    	}
    	player.setGain(gain);
    	player.play(1);
    }

    void onLevel(int level) {
    }

    void onTick(int tick) {
    }

    void release() {
    }
}
