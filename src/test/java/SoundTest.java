/*
 * Follows the sounds through a game. The title jingle plays and ends, then the menu music and the
 * game music start. A hit plays sound 5 as an effect while the game music goes on, and draining
 * the towers brings the game-over jingle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /**
     * True only when the given sound is Audio's current track and is still playing; an exception
     * from isPlaying fails the test.
     */
    static boolean plays(int sound) {
        try {
            return Audio.playing == GameScene.sounds[sound] && Audio.playing.isPlaying();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void eachSceneHasItsJingleAndMusicAndAHitItsEffect() throws Exception {
        GameScene game = Phone.start();
        Phone.until("title jingle", () -> plays(1));
        Phone.until("its end", () -> Audio.playing == null);
        Phone.press(Phone.SELECT);
        Phone.until("menu music", () -> plays(2));
        Phone.press(Phone.SELECT);
        Phone.waitScene(10);
        Phone.until("start jingle", () -> plays(3));
        Phone.until("game music", () -> plays(4));
        Phone.press(Phone.SELECT);
        Phone.whilePaused(() -> {
            GameScene.spawnIndex = -1;
            game.setUnit(1, -2);
            game.setUnit(7, 0);
            game.setUnit(11, 0);
        });
        Phone.press(Phone.SELECT);
        assertSame(GameScene.sounds[5], Audio.effect);
        assertTrue(GameScene.sounds[5].isSoundPlaying());
        assertTrue(plays(4));
        Phone.whilePaused(() -> {
            for (int i = 0; i < 3; i++) {
                GameScene.towerHealth[i] = -1;
            }
        });
        Phone.waitScene(11);
        Phone.until("game over jingle", () -> plays(7));
    }
}
