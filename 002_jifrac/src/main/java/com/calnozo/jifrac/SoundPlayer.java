package com.calnozo.jifrac;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/*
 * Sound effect and music playback.
 */
class SoundPlayer {
    // Cursory grade levels of volume
    private static final byte[] volumeLevels= {20, 50, 100};
    // Minimum effect level played for each sound level setting
    private static final int[] levelThresholds= {7, 3, 0};
    // Flag on whether sound is supported
    static boolean soundSupported;
    // Flag determining whether volume control is supported
    static boolean volumeControlSupported;
    // The current effect volume level
    private byte volume;
    // The minimum effect level that is played
    private int minLevel;

    // The application for which the sound is playing to
    private JiFrac app;

    // The preloaded player for effect 0, if any
    private Player loopPlayer;
    // The sound effect player, if any
    private Player effectPlayer;
    // The player currently playing, if any
    private Player activePlayer;
    // The table of sound files to play
    private static final String[] soundFiles= {"/down.amr", "/drop.amr",
        "/fall.amr", "/flash.amr", "/level.amr", "/ended.amr", "/newScore.amr"};

    // Flag on whether music is enabled
    static boolean musicAvailable;
    // The MIDI file directory,
    private String musicDir;
    // The currently played music file, if any
    private String currentMusic;
    // The directory, then the filename or code for each music piece
    String[] musicNames;
    // The music player, if any
    private Player musicPlayer;
    // Music play state constants
    private static int stateStopped= 0, statePlaying= 1, statePaused= 2;
    // The current player state
    private int musicState;


    /*
     * Constructor. Performs a test for support.
     * @param app the application for which this player plays.
     */
    SoundPlayer(JiFrac app) {
        // Remember the app
        this.app= app;
        // Check for sound playing support
        soundSupported= false;
        // Everything starts off; each flag is set only after its class lookup succeeds.
        volumeControlSupported= false;
        effectPlayer= null;
        activePlayer= null;
        try {
            // Probes for the media API by name, so a device lacking it leaves sound off and does
            // not fail with a load error.
            Class.forName("javax.microedition.media.Player");
            soundSupported= true;
        } catch (Exception ex) {
        }
        // Check for volume control playback support
        if (soundSupported) {
            try {
                Class.forName("javax.microedition.media.control.VolumeControl");
                // Also preloads effect 0 as loopPlayer; if this throws, loopPlayer stays null and
                // volume control stays unsupported.
                loopPlayer= createEffectPlayer(0);
                // Throws NullPointerException when the effect resource is missing, since
                // createEffectPlayer then returns null; the catch below leaves volume control off.
                volumeControlSupported=
                    (((Controllable)loopPlayer).getControl("VolumeControl") != null);
            } catch (Exception ex) {
            }
        }

        // Set the current music file to the string
        currentMusic= "";
        // Not playing anything yet
        musicPlayer= null;
        musicState= stateStopped;
        // Music is enabled
        musicAvailable= true;

        // musicAvailable was set true just above, so this block always runs.
        if (musicAvailable) {
            // Load the music settings directory path and file names
            musicNames= new String[13];
            musicNames[0]= "";
            musicNames[1]= "%n";
            for (int istnr= 2; istnr < 13; istnr++) {
                // Entries 1..12 hold codes starting with "%"; playMusic ignores "%c" and treats
                // "%n" as a file name.
                musicNames[istnr]= "%c";
            }
            // Load the music name, if previously saved
            loadMusicNames();
            // Build the directory
            resolveMusicDir();
        }
    }

    /*
     * Applies the app's volume and sound level settings.
     */
    void applyLevels() {
        // Build the volume and minimum effect levels out of their indices
        volume= volumeLevels[app.volumeIndex];
        // Indices come from the app and are not checked, so values outside 0..2 throw
        // ArrayIndexOutOfBoundsException.
        minLevel= levelThresholds[app.soundLevelIndex];
    }

    /*
     * Plays the sound effect associated with the supplied level.
     * @param level the index of the effect to play.
     */
    void playEffect(int level) {
        // Check if sound supported
        if (!soundSupported) return;
        // Don't play sound lower than the minimum level
        if (level < minLevel) return;
        // Effects below level 5 only play in game phase 1
        if (level < 5 && app.state.phase != 1) return;

        // Effect 0 reuses the preloaded loopPlayer and is skipped while any player is still
        // STARTED, so ticks never cut off another sound.
        if (level == 0) {
            // Play a clock-tick up to its first ending
            if (activePlayer != null) {
                if (activePlayer.getState() == Player.STARTED) {
                    // Still playing
                    return;
                }
            }
            // loopPlayer may be null if preloading failed; then nothing is played.
            activePlayer= loopPlayer;
        } else {
            // Shut down the active player, if any
            if (activePlayer != null) try { activePlayer.stop(); } catch (Exception perr) {}
            // Create a new player
            try {
                Player player= createEffectPlayer(level);
                // Replace the existing effect player with the new one
                if (effectPlayer != null) {
                    // The old player is closed only after the new one is built, so a creation
                    // failure keeps the previous effectPlayer.
                    effectPlayer.close();
                    effectPlayer= null;
                }
                effectPlayer= player;
            } catch (IOException ioc) {
            } catch (MediaException mec) {
            }
            // When creation failed this is the previous effect, or null, and then nothing is
            // played.
            activePlayer= effectPlayer;
        }
        if (activePlayer == null) return;
        // Set the volume level
        if (volumeControlSupported) {
            VolumeControl vc= (VolumeControl)
                ((Controllable)activePlayer).getControl("VolumeControl");
            if (vc != null) vc.setLevel(volume);
        }
        // Play the new player
        try {
            activePlayer.start();
        } catch (MediaException e) {
            activePlayer= null;
            if (level != 0) effectPlayer= null;
        }
    }

    /*
     * Creates and returns the player associated with the supplied level.
     */
    Player createEffectPlayer(int level)  throws IOException, MediaException {
        Player player= null;
        // Level indexes soundFiles, so it must lie in 0..6.
        String path= "/com/calnozo/jifrac/beeps" + soundFiles[level];
        InputStream is= getClass().getResourceAsStream(path);
        if (is != null) {
            // Construct and open a player from the stream
            player= Manager.createPlayer(is, "audio/amr");
            player.prefetch();
            // A loop count of 1 plays the effect once.
            player.setLoopCount(1);
        }
        return player;
    }

    /*
     * Play the music score associated with the supplied index.
     * @param music the index into the music names table.
     * .. NOTE: this impl supports play of built-in defines
     * .. as well as built-in and external file scores.
     */
    void playMusic(int music) {
        // Do nothing if music is not available
        if (!musicAvailable) return;
        // Do nothing if music is off
        if (app.musicOn == 0) return;
        // Check for music identification strings
        String music_id= musicNames[music];
        int name_type= 0;
        // An empty name is treated as "%n".
        if (music_id.length() == 0) music_id= "%n";
        char first_char= music_id.charAt(0);
        if (first_char == '%') {
            // A code of one "%" with nothing after it throws StringIndexOutOfBoundsException.
            char mcode= music_id.toLowerCase().charAt(1);
            if (mcode == 'c') return;
            // Codes other than "%c" skip the file path, and after stopping the music only "%r"
            // goes on to restart the current player.
            name_type= mcode;
        } else {
            // Check for extant extension contained in the string
            if (music_id.indexOf('.') < 0) music_id= music_id + ".mid";
            // Check for a leading slash
            boolean scored= first_char != '/' && first_char != '\\';
            if (scored) {
                // Prefix relative names with the music directory
                music_id= musicDir + music_id;
            }
        }
        // Do nothing if this music file is already playing
        if (name_type == 0) {
            boolean currentMusic_valid= (currentMusic != null);
            // A file already playing is left alone so it is not restarted from the start.
            if (currentMusic_valid && musicState == statePlaying
                && (music_id.compareTo(currentMusic) == 0)) return;
        }
        // Pause playing any music before, if any playing
        pauseMusic();
        // ..and mark the music not playing...
        musicState= stateStopped;
        // Play a new score file / maybe restart an existing one
        if (name_type == 0) {
            try {
                // Clear the current music record, for above
                currentMusic= "";
                if (musicPlayer != null) {
                    musicPlayer.close();
                    musicPlayer= null;
                }
                // Construct and open a player from the string, depending on file or built-in
                musicPlayer= createPlayer(music_id);
            } catch (Exception ex) {
                // A failure here leaves musicPlayer null, so resumeMusic returns false afterwards.
                return;
            }
        } else if (name_type != 'r') return;
        // Play the newly constructed or restarted player
        if (musicPlayer != null) {
            try {
                musicPlayer.setMediaTime(0);
                musicPlayer.start();
                // Remember the piece currently selected for play
                currentMusic= music_id;
                musicState= statePlaying;
            } catch (MediaException ex) {
            }
        }
    }

    /*
     * Create a player out of the supplied midi source.
     * @param source the midi file or url.
     */
    Player createPlayer(String source) {
        // Construct and open a player from the supplied file or url path
        Player player= null;
        String path= source;
        if (path.indexOf("://") >= 0) {
            try {
                player= Manager.createPlayer(path);
            } catch (Exception ex) {
            }
        } else {
            // Append the usual extension, if necessary
            if (path.indexOf('.') < 0) path.concat(".mid");
            // Try loading a score at this path
            try {
                // Tries the path as a file first and falls back to a bundled resource of the same
                // path only if this throws.
                player= Manager.createPlayer("file://" + path);
            } catch (Exception ex) {
                // Look for the internal resource if no file load possible
                InputStream is= getClass().getResourceAsStream(path);
                if (is != null) {
                    try {
                        player= Manager.createPlayer(is, "audio/midi");
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        // Prepare the player
        if (player != null) {
            try {
                player.prefetch();
                // A loop count of -1 loops the music without end.
                player.setLoopCount(-1);
            } catch (MediaException e) {
                player.close();
                return null;
            }
            // Set to half volume
            VolumeControl vc= (VolumeControl)
            ((Controllable)player).getControl("VolumeControl");
            if (vc != null) vc.setLevel(50);
        }
        return player;
    }

    /*
     * Stop the music playback.
     */
    void pauseMusic() {
        // Silence the current player, if any
        if (musicState == statePlaying) {
            try {
                if (musicPlayer != null) musicPlayer.stop();
                // Paused, not stopped, so resumeMusic can later restart the same player.
                musicState= statePaused;
            } catch (Exception err) {
            }
        }
    }

    /*
     * Restart the music playback, except if music off or never before started.
     * @return true if music restarted ok, false otherwise, where music off or not
     * yet started returns false, too.
     */
    boolean resumeMusic() {
        // .. don't play if off, or was never started
        if (musicPlayer == null
            || app.musicOn == 0
            || musicState == stateStopped) return false;
        // Play again
        try {
            musicPlayer.start();
            musicState= statePlaying;
            return true;
        } catch (MediaException ex) {
            return false;
        }
    }

    /*
     * Resumes the music, or starts the supplied music if it is not playing.
     * @param music the index into the music table of the music selected.
     */
    void resumeOrPlay(int music) {
        // Do nothing if no music available
        if (!musicAvailable) return;
        // .. no music if music disabled
        if (app.musicOn == 0) return;
        // Start the music again or construct and start play
        resumeMusic();
        // resumeMusic only sets playing on success, so a failed or impossible resume falls through
        // to a fresh start.
        if (musicState != statePlaying) {
            playMusic(music);
        }
    }

    /*
     * Shows the music settings form.
     */
    void openMusicSettings() {
        new SettingsForm(app).show();
    }

    /*
     * Compute the music directory.
     */
    void resolveMusicDir() {
        // Start from the first entry
        musicDir= musicNames[0];
        int mlen= musicDir.length();
        // .. ending it with a slash
        char endChar= (mlen <= 0? '\0':musicDir.charAt(mlen-1));
        // An empty first entry becomes "/", so relative names then resolve from the root.
        if (endChar != '/' && endChar != '\\') musicDir= musicDir + "/";
    }

    /*
     * Save the music name file paths out to the persistent store.
     */
    void saveMusicNames() {
        RecordStore sndRecord= null;
        try {
            // Delete the sound settings in the store first
            RecordStore.deleteRecordStore("jifracmus");
            // Open record store
            sndRecord= RecordStore.openRecordStore("jifracmus", true);
            // For each record
            for (int stnr= 0; stnr < 13; stnr++) {
                // Write the record field
                byte[] stnr_bytes= musicNames[stnr].getBytes();
                // Record ids start at 1, so entry n is stored as record n+1, which loadMusicNames
                // depends on.
                sndRecord.addRecord(stnr_bytes, 0, stnr_bytes.length);
            }
            // Close the store
            sndRecord.closeRecordStore();
        } catch (Exception ex) {
            // A failed write still closes the store, so the next save can delete it
            Persistence.closeStore(sndRecord);
        }
    }

    /*
     * Load the music name file paths from the persistent store.
     */
    void loadMusicNames() {
        RecordStore sndRecord= null;
        try {
            // Open record store, creating it if non-existant
            sndRecord= RecordStore.openRecordStore("jifracmus", true);
            // Get the number of sound records
            int numRec= Math.min(13, sndRecord.getNumRecords());
            // Restore the music name string from each record
            for (int stnr= 0; stnr < numRec; stnr++) {
                // Read the record field
                byte[] music_id_bytes= sndRecord.getRecord(stnr+1);
                // Bytes are decoded with the platform default encoding, the same one getBytes uses
                // on save.
                musicNames[stnr]= new String(music_id_bytes);
            }
            // Close the store
            sndRecord.closeRecordStore();
        } catch (Exception ex) {
            // A failed read still closes the store, so a later save can delete it
            Persistence.closeStore(sndRecord);
        }
    }
}
