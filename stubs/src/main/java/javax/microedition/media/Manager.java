/*
 * Stand-in for MMAPI's Manager, put before MicroEmulator on the classpath: MicroEmulator's own
 * Manager makes no player for AMR data and none for any locator. A phone's media engine is a
 * device, so the players made here play nothing: they read their data, refuse data that is not of
 * the given type, and keep their state and volume as a player does.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = stream.read(chunk)) > 0; ) {
            data.write(chunk, 0, n);
        }
        return new DevicePlayer(data.toByteArray(), type);
    }

    /** Only file:// locators are served; the file's name ending gives its type. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("file://")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        File file = new File(locator.substring("file://".length()));
        if (!file.isFile()) {
            throw new MediaException("No such file: " + locator);
        }
        String name = file.getName().toLowerCase();
        InputStream in = new FileInputStream(file);
        try {
            return createPlayer(in, name.endsWith(".amr") ? "audio/amr" : "audio/midi");
        } finally {
            in.close();
        }
    }

    private static final class DevicePlayer implements Player, VolumeControl {
        private final String type;
        private int state = UNREALIZED;
        private int loopCount = 1;
        private long mediaTime;
        private int level = 100;
        private boolean muted;

        DevicePlayer(byte[] data, String type) throws MediaException {
            String header = type.equals("audio/amr") ? "#!AMR\n"
                    : type.equals("audio/midi") ? "MThd" : null;
            if (header == null) {
                throw new MediaException("Unsupported content type: " + type);
            }
            if (!new String(data, 0, Math.min(data.length, header.length())).equals(header)) {
                throw new MediaException("Data is not " + type);
            }
            this.type = type;
        }

        private void checkOpen() {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
        }

        public void realize() {
            checkOpen();
            if (state < REALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state < PREFETCHED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            checkOpen();
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            checkOpen();
            if (state > REALIZED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        /**
         * Unlike MMAPI, which throws IllegalStateException for an unrealized Player, this stub
         * takes a time in any open state. Its media time never advances, because nothing plays.
         */
        public long setMediaTime(long now) {
            checkOpen();
            mediaTime = Math.max(0, now);
            return mediaTime;
        }

        public long getMediaTime() {
            return mediaTime;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        /**
         * MMAPI refuses a new loop count while the Player is started; this stub takes one in any
         * open state.
         */
        public void setLoopCount(int count) {
            checkOpen();
            if (count == 0) {
                throw new IllegalArgumentException("Loop count 0");
            }
            loopCount = count;
        }

        /**
         * Listeners are dropped in this stub, so no player events ever arrive, unlike a real
         * Player.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            level = Math.max(0, Math.min(100, newLevel));
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
