/*
 * Opens the records scene from the main menu's second item. Both the right soft key and pound
 * close it back to scene 100, with the cursor on the records item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowAndCloseOntoTheirItem() throws Exception {
        GameScene game = Phone.menu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScene(13);
        assertEquals("Back", SoftKeys.rightLabel);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(100);
        assertEquals(100, game.menuItems[game.menuCursor].itemId);
        Phone.press(Phone.SELECT);
        Phone.waitScene(13);
        Phone.press(Phone.POUND);
        Phone.waitScene(100);
        assertEquals(1, game.menuCursor);
    }
}
