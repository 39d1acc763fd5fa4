/*
 * Drives Audio.update by hand on a stopped game. A jingle that is set plays once and is then
 * cleared, and the menu music follows and keeps playing. stopAll halts the sound but keeps the
 * music set, and a paused game starts nothing until it resumes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AudioTest {
    @Test
    public void aJingleOnceThenTheMusicAndStopAllKeepsWhatIsSet() throws Exception {
        GameScene game = Phone.stopped();
        SoundPlayer jingle = GameScene.sounds[1];
        SoundPlayer music = GameScene.sounds[2];
        Audio.setJingle(jingle);
        Audio.setMenuMusic(music);
        Audio.update();
        assertSame(jingle, Audio.playing);
        assertNull(Audio.jingle);
        // While the jingle still plays, update leaves it in place.
        Audio.update();
        assertSame(jingle, Audio.playing);
        Phone.until("the jingle's end", () -> {
            try {
                return !jingle.isPlaying();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        Audio.update();
        assertSame(music, Audio.playing);
        assertTrue(music.isPlaying());
        Audio.stopAll();
        assertFalse(music.isPlaying());
        assertSame(music, Audio.menuMusic);
        game.paused = true;
        Audio.update();
        assertNull(Audio.playing);
        game.paused = false;
        Audio.update();
        assertTrue(music.isPlaying());
        assertFalse(jingle.isPlaying());
    }
}
