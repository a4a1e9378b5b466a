import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the real GameMIDlet in MicroEmulator, headless, stops its frame loop and then
 * draws the frames itself, with the key codes the device profile sends.
 */
public class GameTest {
    RaceCanvas game;
    Graphics screen;

    void start() throws Exception {
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory",
                "--appclassloader", "system", "GameMIDlet"});
        while (game == null) {
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.display != null)
                game = (RaceCanvas) midlet.display.getCurrent();
            Thread.sleep(10);
        }
        game.stopThread();
        Thread.sleep(200);
        screen = Image.createImage(176, 220).getGraphics();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++)
            game.paint(screen);
    }

    /** A key held for one frame, as a short press on the phone. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    int arrow(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /** Past the logos and through the unlock, which the test has set paid, to the menu. */
    void menu() throws Exception {
        start();
        press(53, 3);
        press(53);
        game.menuThread.join();
        assertEquals(3, game.getState());
    }

    static byte[] smsRecord() {
        return GameUtils.accessRecordStore(true, null, "sms");
    }

    @After
    public void stop() {
        SmsSender.paid = false;
    }

    @Test
    public void logosShowFirstThenTheUnlockScreen() throws Exception {
        start();
        assertEquals(2, game.getState());
        frames(61);
        assertEquals(11, game.getState());
    }

    @Test
    public void unlockIsBoughtWithFourMessages() throws Exception {
        start();
        press(53);
        press(53);
        assertEquals(2, game.getState());
        press(53);
        assertEquals(11, game.getState());

        press(53);
        game.menuThread.join();
        assertEquals(11, game.getState());
        assertFalse(game.unlocked);
        assertNull(smsRecord());

        SmsSender.paid = true;
        press(53);
        game.menuThread.join();
        assertEquals(3, game.getState());
        assertTrue(game.unlocked);
        assertEquals(4, game.smsStage);
        assertArrayEquals(new byte[] {4}, smsRecord());
    }

    @Test
    public void difficultyChosenInSettingsReachesTheCpu() throws Exception {
        SmsSender.paid = true;
        menu();
        press(arrow(Canvas.RIGHT), 2);
        press(-20);
        assertEquals(7, game.getState());
        press(arrow(Canvas.RIGHT), 2);
        press(-21);
        press(arrow(Canvas.LEFT), 2);
        press(-20);
        press(-20);
        press(-20);
        assertEquals(1, game.getState());
        frames(14);
        assertEquals(4, game.getState());
        assertEquals(2, GameUtils.difficulty);
        int shift = game.finishX - (144000 - game.distance1 * game.distance1 / (2 * game.cars[1].maxSpeed));
        assertTrue(shift >= -2200 && shift <= -1700);
    }
}
