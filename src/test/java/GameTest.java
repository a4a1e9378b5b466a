/*
 * Runs the real GameMIDlet headless in MicroEmulator and checks its screens, menus, races and
 * saved data from outside. start boots the MIDlet, polls until its canvas is current, stops the
 * canvas's own frame thread and keeps an off-screen Graphics, so that afterwards each paint call
 * made by the test is one frame. press, frames and framesUntil build on that to step the game
 * deterministically, while waitFor covers changes made by the emulator's own threads.
 * SmsSender.paid and GameUtils.difficulty are static and so outlive a test; stop resets them. The
 * last tests call Car, GameUtils and the key helpers directly.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Each test starts the real GameMIDlet in MicroEmulator, headless, stops its frame loop and then
 * draws the frames itself, with the key codes the device profile sends.
 */
public class GameTest {
    /**
     * Stays null until start's loop finds the canvas, which is why stop checks it.
     */
    RaceCanvas game;
    Graphics screen;

    void start() throws Exception {
        // Clears the bridge's current MIDlet so the loop below waits for the one this launch
        // creates, not one left by an earlier test.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory",
                "--appclassloader", "system", "GameMIDlet"});
        // Polls every 10 ms with no bound; the cast holds only if the first displayable set is the
        // RaceCanvas.
        while (game == null) {
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.display != null)
                game = (RaceCanvas) midlet.display.getCurrent();
            Thread.sleep(10);
        }
        // The 200 ms pause lets the stopped thread finish any frame it is drawing, so from here
        // only the test calls paint.
        game.stopThread();
        Thread.sleep(200);
        screen = Image.createImage(176, 220).getGraphics();
    }

    /**
     * The game advances inside paint, so each call is one frame, e.g. frames(61) takes the first
     * screen from state 2 to 11.
     */
    void frames(int count) {
        for (int i = 0; i < count; i++)
            game.paint(screen);
    }

    /**
     * Checks before each frame, so it draws nothing when done already holds; 1000 frames is the
     * cap that turns a never-reached state into a failure instead of a hang.
     */
    void framesUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            frames(1);
        }
    }

    /**
     * For changes the test does not drive with frames; 200 polls of 10 ms give about two seconds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 200);
            Thread.sleep(10);
        }
    }

    /** A key held for one frame, as a short press on the phone. */
    void press(int keyCode) {
        // The key is held for exactly the one frame drawn between press and release.
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /**
     * Asks the canvas for the key code the device profile maps to the action, so no arrow codes
     * are written out.
     */
    int arrow(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /** Past the logos and through the unlock, which the test has set paid, to the menu. */
    void menu() throws Exception {
        start();
        // The first three presses of 5 take the logos to state 11; the fourth starts the purchase
        // on menuThread.
        press(Canvas.KEY_NUM5, 3);
        press(Canvas.KEY_NUM5);
        // The purchase result is only visible once menuThread ends, so it is joined before the
        // state is read; state 3 needs the caller to have set SmsSender.paid.
        game.menuThread.join();
        assertEquals(3, game.getState());
    }

    /** From the menu through new game, player select and round mode into a race. */
    void race() throws Exception {
        menu();
        // Three presses of -20 from menu index 0, each held one frame, then frames until the race
        // runs (raceState 1).
        press(-20, 3);
        framesUntil(() -> game.raceState == 1);
    }

    static byte[] smsRecord() {
        // The first record of the "sms" store, or null when it is absent or empty.
        return GameUtils.accessRecordStore(true, null, "sms");
    }

    @After
    public void stop() {
        // Stopped again because a test may restart the thread, as pauseResumeAndDestroyTheMidlet
        // does through startApp.
        if (game != null)
            game.stopThread();
        SmsSender.paid = false;
        GameUtils.difficulty = 0;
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
        // Two presses of 5 still leave state 2; the third skips the logos to state 11.
        press(Canvas.KEY_NUM5, 2);
        assertEquals(2, game.getState());
        press(Canvas.KEY_NUM5);
        assertEquals(11, game.getState());

        // Unpaid: the state stays 11, nothing is unlocked and no "sms" record is written.
        press(Canvas.KEY_NUM5);
        game.menuThread.join();
        assertEquals(11, game.getState());
        assertFalse(game.unlocked);
        assertNull(smsRecord());

        // Paid: menu state 3, smsStage 4 and a one-byte record {4}.
        SmsSender.paid = true;
        press(Canvas.KEY_NUM5);
        game.menuThread.join();
        assertEquals(3, game.getState());
        assertTrue(game.unlocked);
        assertEquals(4, game.smsStage);
        assertArrayEquals(new byte[] {4}, smsRecord());
    }

    @Test
    public void menuWrapsContinueWaitsForAGameAndExitEnds() throws Exception {
        SmsSender.paid = true;
        menu();
        // Left from index 0 wraps to 4 and right from 4 back to 0, so the menu has five entries.
        press(arrow(Canvas.LEFT));
        assertEquals(4, game.menuIndex);
        press(arrow(Canvas.RIGHT));
        assertEquals(0, game.menuIndex);

        // Index 1 with no game started leaves state 3.
        press(arrow(Canvas.RIGHT));
        press(-20);
        assertEquals(3, game.getState());
        assertEquals(1, game.menuIndex);

        // Index 4; after -20 the MIDlet has no context, so it was destroyed.
        press(arrow(Canvas.RIGHT), 3);
        press(-20);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }

    @Test
    public void newGameChoosesPlayersMapAndRounds() throws Exception {
        SmsSender.paid = true;
        menu();
        // -20 on index 0 leads to state 5, and -22 there returns to 3.
        press(-20);
        assertEquals(5, game.getState());
        // Drawn without paint, which would swallow a throw.
        game.keyPressed(-22);
        game.drawPlayerSelect(screen);
        assertEquals(3, game.getState());

        // Down sets player2Enabled and up clears it; left from map 0 wraps to 3; -20 moves to
        // state 8 and -22 back to 5.
        press(-20);
        press(arrow(Canvas.DOWN));
        assertTrue(game.player2Enabled);
        press(arrow(Canvas.UP));
        assertFalse(game.player2Enabled);
        press(arrow(Canvas.LEFT));
        assertEquals(3, game.mapIndex);
        press(arrow(Canvas.RIGHT));
        assertEquals(0, game.mapIndex);
        press(-20);
        assertEquals(8, game.getState());
        press(-22);
        assertEquals(5, game.getState());

        // Player 2 on, map 2, then down in state 8 sets fiveRoundMode and -20 gives state 1.
        press(arrow(Canvas.DOWN));
        press(arrow(Canvas.RIGHT), 2);
        press(-20);
        press(arrow(Canvas.DOWN));
        assertTrue(game.fiveRoundMode);
        press(-20);
        assertEquals(1, game.getState());
        // State 1 lasts exactly 13 frames and the 14th moves to 4.
        frames(13);
        assertEquals(1, game.getState());
        frames(1);
        assertEquals(4, game.getState());
        assertTrue(game.player2Enabled);
        // With fiveRoundMode the target is 3 wins, against 2 in the default race below.
        assertEquals(3, game.winTarget);
        // One pixel shows that map index 2 draws /back3.png as roadBg.
        int[] shown = new int[1];
        int[] back3 = new int[1];
        game.roadBg.getRGB(shown, 0, 1, 0, 0, 1, 1);
        Image.createImage("/back3.png").getRGB(back3, 0, 1, 0, 0, 1, 1);
        assertEquals(back3[0], shown[0]);
    }

    @Test
    public void difficultyChosenInSettingsReachesTheCpu() throws Exception {
        SmsSender.paid = true;
        menu();
        // Index 2 opens state 7; right twice there sets difficulty 2, -21 leaves it, left twice
        // returns to index 0 and three presses of -20 start a race.
        press(arrow(Canvas.RIGHT), 2);
        press(-20);
        assertEquals(7, game.getState());
        press(arrow(Canvas.RIGHT), 2);
        press(-21);
        press(arrow(Canvas.LEFT), 2);
        press(-20, 3);
        assertEquals(1, game.getState());
        framesUntil(() -> game.getState() == 4);
        assertEquals(2, GameUtils.difficulty);
        // 144000 - v*v/(2*a) is where a car at speed v losing speedStep a each frame stops exactly
        // at 144000; car 1's finishX must lie 1700 to 2200 short of that.
        int shift = game.finishX - (144000 - game.brakeSpeed1 * game.brakeSpeed1 / (2 * game.cars[1].speedStep));
        assertTrue(shift >= -2200 && shift <= -1700);
    }

    @Test
    public void raceAgainstTheCpuToTheFinalScoresAndAgain() throws Exception {
        SmsSender.paid = true;
        menu();
        press(-20, 3);
        // Default race: winTarget 2, raceState 3 for 26 frames and 1 from the 27th.
        framesUntil(() -> game.getState() == 4);
        assertEquals(2, game.winTarget);
        frames(26);
        assertEquals(3, game.raceState);
        frames(1);
        assertEquals(1, game.raceState);

        // The first round: key 4 brakes car 0 once, far short of the edge.
        frames(3);
        // Speed is read after the first press; the second press lowers it by one speedStep.
        press(Canvas.KEY_NUM4);
        int speed = game.cars[0].speed;
        press(Canvas.KEY_NUM4);
        assertEquals(speed - game.cars[0].speedStep, game.cars[0].speed);
        // Car 0 stops short and scores 0 while car 1 stops with posX/100 at 1360 or more and
        // scores 2.
        framesUntil(() -> game.raceState == 2);
        assertEquals(0, game.cars[0].state);
        assertTrue(game.car1Braked);
        assertTrue(game.cars[1].posX / 100 >= 1360);
        assertArrayEquals(new byte[] {0, 2}, GameUtils.roundResults);

        // The second round: car 0 never brakes and falls.
        framesUntil(() -> game.raceState == 1);
        framesUntil(() -> game.raceState == 2);
        assertEquals(3, game.cars[0].state);
        assertArrayEquals(new byte[] {0, 2}, GameUtils.roundResults);
        // Two round wins reach winTarget 2, which leads on to state 10.
        framesUntil(() -> game.raceState == 4);
        assertEquals(0, game.scoreOne);
        assertEquals(2, game.scoreTwo);
        framesUntil(() -> game.getState() == 10);

        // -20 in state 10 starts a new race with scores reset; -22 goes to the menu.
        press(-20);
        assertEquals(4, game.getState());
        assertEquals(3, game.raceState);
        assertEquals(0, game.scoreTwo);
        framesUntil(() -> game.getState() == 10);
        press(-22);
        assertEquals(3, game.getState());

        // Two players: key 6 brakes car 1.
        press(-20);
        press(arrow(Canvas.DOWN));
        press(-20, 2);
        framesUntil(() -> game.raceState == 1);
        press(Canvas.KEY_NUM6);
        assertTrue(game.car1Braked);
        assertTrue(game.cars[1].speedChange < 0);
    }

    @Test
    public void pauseInARace() throws Exception {
        SmsSender.paid = true;
        race();
        frames(5);
        Car car = game.cars[0];
        int posX = car.posX;
        // -21 mid-race opens the menu at index 1; -20 there resumes the same Car at the same posX.
        press(-21);
        assertEquals(3, game.getState());
        assertEquals(1, game.menuIndex);
        game.keyPressed(-20);
        game.drawMenu(screen);
        assertEquals(4, game.getState());
        assertSame(car, game.cars[0]);
        assertEquals(posX, car.posX);

        // -22 toggles state 9 and back to 4; from 9, -21 goes to the menu and -20 resumes.
        press(-22);
        assertEquals(9, game.getState());
        press(-22);
        assertEquals(4, game.getState());
        press(-22);
        press(-21);
        assertEquals(3, game.getState());

        press(-20);
        assertEquals(4, game.getState());
        // Showing another displayable moves the game to state 9 outside the test's frames, so
        // waitFor polls for it.
        game.midlet.display.setCurrent(new Form(""));
        waitFor(() -> game.getState() == 9);
    }

    @Test
    public void helpShowsTheRulesAndBackReturnsToTheMenu() throws Exception {
        SmsSender.paid = true;
        menu();
        // Index 3 opens a Form titled with string 9 and showing string 8.
        press(arrow(Canvas.LEFT), 2);
        press(-20);
        frames(1);
        waitFor(() -> game.midlet.display.getCurrent() instanceof Form);
        Form help = (Form) game.midlet.display.getCurrent();
        assertEquals(GameUtils.getString(9), help.getTitle());
        assertEquals(GameUtils.getString(8), ((StringItem) help.get(0)).getText());

        // The left soft key, as the emulator presses it.
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals("SOFT1")) {
                Command back = ((SoftButton) button).getCommand();
                assertEquals(GameUtils.getString(20), back.getLabel());
                J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                keys.buttonPressed((J2SEButton) button, '\0');
                keys.buttonReleased((J2SEButton) button, '\0');
            }
        }
        // The switch back happens on the emulator's side, hence the wait.
        waitFor(() -> game.midlet.display.getCurrent() == game);
        assertEquals(3, game.getState());
    }

    @Test
    public void pauseResumeAndDestroyTheMidlet() throws Exception {
        SmsSender.paid = true;
        menu();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(game.midlet);
        byte stopped = GameUtils.frameCounter;
        // startApp restarts the frame loop, seen as frameCounter changing, and keeps the same
        // canvas in state 3.
        midlet.startApp();
        waitFor(() -> GameUtils.frameCounter != stopped);
        assertSame(game, game.midlet.display.getCurrent());
        assertEquals(3, game.getState());

        // After pauseApp and 200 ms to settle, frameCounter must not move for 300 ms.
        midlet.pauseApp();
        Thread.sleep(200);
        byte paused = GameUtils.frameCounter;
        Thread.sleep(300);
        assertEquals(paused, GameUtils.frameCounter);

        // The store is deleted first, so the {4} read afterwards can only come from destroyApp
        // writing it.
        RecordStore.deleteRecordStore("sms");
        midlet.destroyApp(true);
        assertArrayEquals(new byte[] {4}, smsRecord());
    }

    // The rules the jobs rest on.

    @Test
    public void carSpeedsUpThenBrakesToAStopInOrShortOfTheWinZone() {
        // Accelerates until speedChange reaches 0, ending at targetSpeed.
        Car car = new Car(50, 70, 1);
        car.state = 1;
        while (car.speedChange != 0)
            car.updateCar(0);
        assertEquals(car.targetSpeed, car.speed);

        // Braking by speedStep ends at speed 0 and counts one finished car.
        GameUtils.finishedCars = 0;
        car.speedChange = -car.speedStep;
        while (car.state == 1)
            car.updateCar(0);
        assertEquals(0, car.speed);
        assertEquals(1, GameUtils.finishedCars);

        // Each case stops in one update from speed 100; a stop at 1359 scores 0 and at 1360 scores
        // 2, so the win zone begins between them.
        for (int px = 1359; px <= 1360; px++) {
            car.state = 1;
            car.posX = px * 100 - 100;
            car.speed = 100;
            car.speedChange = -100;
            car.updateCar(0);
            assertEquals(px == 1360 ? 2 : 0, GameUtils.roundResults[0]);
        }
    }

    @Test
    public void carPastTheEdgeFallsAndLandsInItsLane() {
        int[] lanes = {70, 145};
        int[] ground = {98, 157};
        // In each lane the car leaves state 1 on the update that takes posX to 144000 or past,
        // then falls until posY reaches that lane's ground, overwriting the preset result 2 with
        // 0.
        for (int side = 0; side < 2; side++) {
            GameUtils.finishedCars = 0;
            GameUtils.roundResults[side] = 2;
            Car car = new Car(1400, lanes[side], 0);
            car.state = 1;
            int before;
            do {
                before = car.posX;
                car.updateCar(side);
            } while (car.state == 1);
            assertTrue(before < 144000 && car.posX >= 144000);
            assertEquals(2, car.state);
            do {
                before = car.posY;
                car.updateCar(side);
            } while (car.state == 2);
            assertTrue(before < ground[side] && car.posY >= ground[side]);
            assertEquals(0, GameUtils.roundResults[side]);
            assertEquals(1, GameUtils.finishedCars);
        }
    }

    @Test
    public void bothInTheWinZoneTheFartherWinsAndLevelIsADraw() throws Exception {
        SmsSender.paid = true;
        race();
        // Both stopped with two cars finished, so the next frame settles the round: the larger
        // posX scores 2 against 0, equal posX gives 1 each.
        int[][] posX = {{140000, 139000}, {139000, 140000}, {140000, 140000}};
        byte[][] results = {{2, 0}, {0, 2}, {1, 1}};
        for (int i = 0; i < 3; i++) {
            game.raceState = 1;
            game.cars[0].state = 0;
            game.cars[1].state = 0;
            game.cars[0].posX = posX[i][0];
            game.cars[1].posX = posX[i][1];
            GameUtils.roundResults[0] = 2;
            GameUtils.roundResults[1] = 2;
            GameUtils.finishedCars = 2;
            frames(1);
            assertEquals(2, game.raceState);
            assertArrayEquals(results[i], GameUtils.roundResults);
        }
    }

    @Test
    public void recordStoreWriteReplacesAndReadGivesTheFirstRecord() throws Exception {
        start();
        // Reading a missing store gives null.
        assertNull(GameUtils.accessRecordStore(true, null, "test"));
        // openRecordStore with false throws when the store is missing, so the read above left it
        // created.
        RecordStore store = RecordStore.openRecordStore("test", false);
        store.addRecord(new byte[] {1}, 0, 1);
        store.addRecord(new byte[] {2}, 0, 1);
        store.closeRecordStore();
        assertArrayEquals(new byte[] {1}, GameUtils.accessRecordStore(true, null, "test"));

        // A write leaves one record holding the new bytes.
        GameUtils.accessRecordStore(false, new byte[] {3, 4}, "test");
        assertArrayEquals(new byte[] {3, 4}, GameUtils.accessRecordStore(true, null, "test"));
        store = RecordStore.openRecordStore("test", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void consumeKeyKeepsAHeldKeyWhileClearKeyDropsIt() throws Exception {
        start();
        // While key 4 stays down consumeKey keeps returning true and clearKey then gives false;
        // after a new press clearKey gives true and consumeKey false.
        game.keyPressed(Canvas.KEY_NUM4);
        assertTrue(game.consumeKey((byte) 4));
        assertTrue(game.consumeKey((byte) 4));
        assertFalse(game.clearKey((byte) 4));

        game.keyPressed(Canvas.KEY_NUM4);
        assertTrue(game.clearKey((byte) 4));
        assertFalse(game.consumeKey((byte) 4));
    }
}
