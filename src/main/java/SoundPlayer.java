/*
 * Plays one sound resource named by an XML node's src and type attributes through one of two back
 * ends. A type containing "midi" goes to an MMAPI Player, and any other type goes to a Nokia Sound
 * built from a length-prefixed tone sequence. play, stop and isPlaying branch on the midi flag,
 * which is fixed at construction. Before a new Player or Sound is created, the one already held is
 * released, and stop both halts and releases it. Playback failures are caught inside, so a bad
 * resource gives silence rather than an exception.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer {

    String source;
    String mimeType;
    boolean loaded;
    static GameCanvas canvas;
    private Player player = null;
    private VolumeControl volumeControl = null;
    private Sound sound;
    boolean midi = true;

    static void setCanvas(GameCanvas g) {
        canvas = g;
    }

    SoundPlayer(XmlNode xml) throws Exception {
        if (xml.hasAttribute("src")) {
            source = xml.getAttribute("src");
            mimeType = xml.getAttribute("type");
            loaded = true;
            init();
            // An absent type attribute reads as an empty string, so it selects the tone path.
            midi = mimeType.indexOf("midi") >= 0;
        } else {
            // midi keeps its default true, so play reaches playMidi, which returns at once on the
            // null source, and stop finds no Player.
            source = null;
            mimeType = null;
            loaded = false;
        }
    }

    void play(int volume, boolean loop) throws Exception {
        if (midi) {
            playMidi(volume, loop);
        } else {
            playSound(volume, loop);
        }
    }

    void stop() throws Exception {
        if (midi) {
            stopMidi();
        } else {
            stopSound();
        }
    }

    void reset() throws Exception {
    }

    boolean isPlaying() throws Exception {
        if (midi) {
            return isMidiPlaying();
        } else {
            return isSoundPlaying();
        }
    }

    private void init() throws Exception {
    }

    /**
     * The previous Player is closed and a new one created on every call. Any failure, including a
     * missing resource, ends without sound and without an exception.
     */
    private void playMidi(int lvl, boolean loop) throws Exception {
        if (source == null) {
            return;
        }
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(source);
            releasePlayer();
            player = Manager.createPlayer(in, mimeType);
            // MMAPI allows getControl only on a realized Player, so realize must come before the
            // volume lookup.
            player.realize();
            // MMAPI takes a short control name as one in javax.microedition.media.control, the only
            // form that the emulator's players know.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (loop) {
                // A loop count of -1 repeats without end. MMAPI rejects setLoopCount on a started
                // Player, so it is set before start.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
            // VolumeControl levels run from 0 to 100, the same scale that setVolume takes; a Player
            // without one plays at its own level.
            if (volumeControl != null) {
                volumeControl.setLevel(lvl);
            }
            player.start();
        } catch (Exception e) {
        } finally {
            try {
                in.close();
                in = null;
            } catch (Exception e) {
            }
            System.gc();
        }
    }

    private void stopMidi() throws Exception {
        try {
            // Only a STARTED Player is stopped, but it is closed and dropped whatever its state.
            if (isMidiPlaying()) {
                player.stop();
            }
        } catch (Exception ex) {
        }
        releasePlayer();
    }

    private void releasePlayer() throws Exception {
        try {
            if (volumeControl != null) {
                volumeControl = null;
            }
            if (player != null) {
                player.close();
            }
            player = null;
        } catch (Exception ex) {
        }
    }

    private boolean isMidiPlaying() throws Exception {
        if (player == null) {
            return false;
        }
        try {
            // Realized or prefetched Players, including one that has finished a single play, count
            // as not playing.
            if (player.getState() != Player.STARTED) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void playSound(int lvl, boolean loop) throws Exception {
        InputStream in = null;
        DataInputStream data = null;
        byte[] bInput = null;
        try {
            in = this.getClass().getResourceAsStream(source);
            data = new DataInputStream(in);
            // The resource starts with a big-endian 16-bit byte count followed by that many bytes,
            // for example 0x00 0x05 and then five bytes of tone data. A truncated stream ends in
            // silence.
            short i, count = data.readShort();
            bInput = new byte[count];
            for (i = 0; i < count; i++) {
                bInput[i] = data.readByte();
            }
        } catch (Exception e) {
            return;
        } finally {
            // Closing the wrapper closes the resource stream too.
            try {
                data.close();
            } catch (Exception e) {
            }
        }
        try {
            // A failed read returns before this point, so a Sound already held keeps playing.
            releaseSound();
            sound = new Sound(bInput, Sound.FORMAT_TONE);
            setVolume(lvl);
            // 0 repeats forever, 1 plays once
            sound.play(loop ? 0 : 1);
        } catch (Exception e) {
        }
    }

    private void stopSound() throws Exception {
        try {
            if (isSoundPlaying()) {
                sound.stop();
            }
        } catch (Exception ex) {
        }
        releaseSound();
    }

    private void releaseSound() throws Exception {
        try {
            sound.release();
            sound = null;
        } catch (Exception ex) {
        }
    }

    void setVolume(int lvl) {
        try {
            // Maps the 0 to 100 level onto the Sound gain range 0 to 255, so 50 becomes 255 * 50 /
            // 100 = 127. Without a Sound the call fails inside the try and nothing changes.
            sound.setGain(255 * lvl / 100);
        } catch (Exception ex) {
        }
    }

    public boolean isSoundPlaying() {
        if (sound == null) {
            return false;
        }
        return sound.getState() == Sound.SOUND_PLAYING;
    }
}
