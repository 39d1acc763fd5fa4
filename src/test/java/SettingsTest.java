/*
 * Runs the game with file records under a fresh temporary home. It changes volume and vibration in
 * Settings and confirms the save through a question. It then destroys and restarts the MIDlet to
 * check that the saved values come back.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void changesApplyAtOnceAndSavedOnesComeBackAfterARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        GameScene game = Phone.start("file");
        Phone.press(Phone.SELECT);
        Phone.waitScene(100);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        // Audio.volume is ten times setting 0: 6 gives 60 here, as 8 gives 80 in MenuRulesTest.
        assertEquals(6, game.settings[0]);
        assertEquals(60, Audio.volume);
        assertTrue(GameScene.sounds[5].isSoundPlaying());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, game.settings[2]);
        assertFalse(SoftKeys.vibrationEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.until("question", () -> game.dialogLines != null);
        Phone.press(Phone.SELECT);
        Phone.until("root menu", () -> game.currentMenu == GameScene.menuData);
        ((Topolon2) game.midlet).destroyApp(true);
        Phone.waitClosed();
        GameScene again = Phone.start("file");
        assertNotSame(game, again);
        assertEquals(6, again.settings[0]);
        assertEquals(1, again.settings[2]);
        assertEquals(60, Audio.volume);
    }
}
