import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus and the canvas at their sizes. */
public class ScreenTest {

    @BeforeClass
    public static void startOnTheMainMenu() {
        Emulator.start();
        Emulator.waitUntil(() -> GameScreen.screenState == 1 && GameMenu.currentScreen == 9);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.MAIN);
    }

    @Test
    public void theLastEntryOfALongListIsDrawnAboveTheSoftKeyLabels() {
        for (int i = 0; i < 4; i++) {
            Emulator.press(56);
        }
        Emulator.press(53);
        assertEquals(GameMenu.ACHIEVEMENTS, GameMenu.currentScreen);
        for (int i = 1; i < GameMenu.labels.length; i++) {
            Emulator.press(56);
        }
        Image image = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        GameMenu.paint(image.getGraphics());
        int[] column = new int[Screen.screenHeight];
        image.getRGB(column, 0, 1, 10, 0, 1, Screen.screenHeight);
        int bottom = -1;
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xFFFFFF) == 0x6060C0) {
                bottom = y;
            }
        }
        assertTrue("selected entry not drawn", bottom >= 0);
        assertTrue(bottom < Screen.screenHeight - BitmapFont.getLineHeight(0));
    }

    @Test
    public void theWrongWayNoticeComesBackAfterTurningBackToTheStartSize() {
        GameScreen.orientation = 1;
        Main.canvas.sizeChanged(320, 240);
        assertTrue(GameScreen.flipScreen);
        Main.canvas.sizeChanged(240, 320);
        assertFalse(GameScreen.flipScreen);
        assertEquals(240, Screen.screenWidth);
        Main.canvas.sizeChanged(320, 240);
        assertTrue(GameScreen.flipScreen);
    }

    @Test
    public void aDragPastTheThresholdBeforeAFrameIsADrag() {
        World.inputReady = true;
        Emulator.waitUntil(() -> !World.inputReady);
        Main.canvas.pointerPressed(5, 5);
        Main.canvas.pointerDragged(5 + Screen.dragThreshold, 5);
        Screen.applyPointerState();
        boolean drag = Input.backPressed;
        Main.canvas.pointerReleased(5 + Screen.dragThreshold, 5);
        assertTrue(drag);
    }

    @Test
    public void aForcedLineBreakIsNotDrawnInTheSystemFont() {
        assertArrayEquals(firstRow("W"), firstRow("W^W"));
    }

    /** The pixels of the first row of text wrapped into a box one row high. */
    private static int[] firstRow(String text) {
        Image image = Image.createImage(100, 40);
        BitmapFont.drawWrapped(image.getGraphics(), 0, text, 0, 0, 0, 100, BitmapFont.getLineHeight(0), 1);
        int[] rgb = new int[100 * 40];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
        return rgb;
    }
}
