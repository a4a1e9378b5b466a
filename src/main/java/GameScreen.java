/*
 * Runs the game's canvas: a screen state byte, changed only through setState, picks which
 * resources are loaded, and the draw methods read input, change state and paint one frame. A
 * background thread from startThread repaints at most about ten times a second and advances the
 * shared frame counter that drives the blinking and arrow animation. Key callbacks keep two
 * bitmasks, and the draw methods test and clear them by bit number. Unlocking is tracked by a
 * count of sent messages kept in the "sms" record store: it is loaded in the constructor, and a
 * worker thread raises and saves it after each message is sent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas implements CommandListener, Runnable {

    // Core
    public Font font;
    /**
     * Screen id; setState refuses 3 while locked and loads or frees images for 3, 4 and 5.
     */
    private byte state = 0;

    // Game loop
    long frameTime;
    /**
     * The run loop compares itself with this on every pass, so stopThread, or another startThread,
     * ends the running loop after its current frame.
     */
    private volatile Thread thread;

    // Keys
    int heldKeys = 0;
    /**
     * heldKeys has one bit per key that is down now; pressedKeys is a copy taken at the last press
     * and is cleared as consumeKey or clearKey use its bits.
     */
    int pressedKeys = 0;

    // Logo
    private Image logoImage = null;
    /**
     * Counts splash frames; the three logo images load at 0, 25 and 50, and 60 ends the splash.
     */
    private byte logoFrame = 0;

    // Menu
    protected Image menuImage = null;
    private Image menuBackground = null;
    /**
     * Ranges over 0 to menuItemIds.length - 1 and wraps at both ends.
     */
    protected byte menuIndex = 0;

    // Game options

    public byte loadingStage = 0;

    public boolean imagesLoaded = false;



    /**
     * False for one player, true for two; drawPlayerSelect sets it with UP and DOWN.
     */
    public boolean player2Enabled = false;

    /**
     * False for best of three rounds, true for best of five.
     */
    public boolean fiveRoundMode = false;

    public byte mapIndex = 0;
    public byte scoreOne = 0;
    public byte scoreTwo = 0;

    // Sprites
    public SpriteSheet arrowSprite = null;
    public SpriteSheet unarrowSprite = null;
    public SpriteSheet selectSprite = null;
    public SpriteSheet unselectSprite = null;
    public Image optionArrowImage = null;
    public SpriteSheet mapSprite = null;
    
    // Dialogs
    Form helpForm = null;

    // Animation

    int spriteY = 80;
    /**
     * Top of the option block in drawPlayerSelect; the arrow is drawn 9 px above it, or 8 px below
     * it for two players.
     */
    int optionY = 20;

    // State
    public boolean gameStarted = false;

    // SMS Unlock
    Thread menuThread;
    boolean unlocked = false;
    Image moneyImage;
    SmsSender smsSender;
    /**
     * Number of unlock messages sent so far, from 0 to 4; 4 means unlocked.
     */
    byte smsStage = 0;
    /**
     * Set by drawSmsWarning and read by the worker thread before each message.
     */
    boolean exitRequested = false;

    public GameScreen(GameMIDlet midlet) {
        // midlet is set first because SmsSender is built from it.
        this.midlet = midlet;
        smsSender = new SmsSender(midlet, "/yj.png");
        // Must run before the unlock screen is first drawn, because drawUnlockScreen picks the
        // money image from unlocked.
        loadSmsState();
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // State 2 shows the splash, which moves on to 11 when it ends.
        setState((byte) 2);
        GameUtils.frameCounter = 0;
    }

    // State management
    public final void setState(byte newState) {
        // A request for the menu while locked is ignored, so callers must set unlocked to true
        // before asking for state 3. Keys are cleared on every change that goes through, so a key
        // held on one screen does not act on the next.
        if (3 == newState && !unlocked) {
            return;
        }

        state = newState;

        switch (state) {
            case 3:
                loadMenuBackground();
                clearSprites();
                break;

            case 4:
                clearMenuBackground();
                clearSprites();
                break;

            case 5:
                clearMenuBackground();
                loadSprites();
                break;
        }

        clearKeys();
    }

    private void clearMenuBackground() {
        menuBackground = null;
    }

    private void loadMenuBackground() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/menu.png");
        }
    }

    private void clearSprites() {
        unarrowSprite = null;
        mapSprite = null;
        selectSprite = null;
        unselectSprite = null;
        arrowSprite = null;
        optionArrowImage = null;
    }

    /**
     * Each sheet loads only when its field is null, so calling this again while they are still
     * loaded reads no files.
     */
    private void loadSprites() {
        if (arrowSprite == null) {
            // Arrow sheets have two frames anchored 3 px left and 5 px up of the draw point. The
            // map sheet has four frames, one for each mapIndex value from 0 to 3.
            arrowSprite = new SpriteSheet("/arrow.png", 2, 3, 5);
        }
        if (unarrowSprite == null) {
            unarrowSprite = new SpriteSheet("/unarrow.png", 2, 3, 5);
        }
        if (selectSprite == null) {
            selectSprite = new SpriteSheet("/selectgame.png", 2, 24, 7);
        }
        if (unselectSprite == null) {
            unselectSprite = new SpriteSheet("/unselectgame.png", 2, 24, 7);
        }
        if (optionArrowImage == null) {
            optionArrowImage = GameUtils.loadImage("/optionarrow.png");
        }
        if (mapSprite == null) {
            mapSprite = new SpriteSheet("/map.png", 4, 48, 16);
        }
    }

    public final byte getState() {
        return state;
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread() {
        thread = null;
    }

    // Main game loop
    public final void run() {
        // Each pass bumps the counter, paints when shown and then sleeps to fill out 100 ms;
        // exceptions are swallowed, so one failed frame does not end the loop.
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            try {
                // frameCounter is a byte; it wraps at 120 so that it stays under the byte limit of
                // 127 and its values from 0 to 119 divide evenly by 2 and by 4 for blinking.
                if (++GameUtils.frameCounter == 120) {
                    GameUtils.frameCounter = 0;
                }

                frameTime = System.currentTimeMillis();

                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }

                // Frame timing
                frameTime = System.currentTimeMillis() - frameTime;
                // Example: a 30 ms paint waits 70 ms, giving about 10 frames a second; a paint of
                // 100 ms or more only yields.
                if (frameTime < 100L) {
                    synchronized (this) {
                        wait(100L - frameTime);
                    }
                } else {
                    Thread.yield();
                }

            } catch (Exception e) {
            }
        }
    }

    // Input handling
    protected final void keyPressed(int keyCode) {
        // Number keys
        switch (keyCode) {
            // Bits 0 to 9 are digits 0 to 9, 15 is star, 16 is pound, and 17, 18 and 19 are the
            // codes ±21, ±22 and ±20. Both switches run for every code, so a digit that the device
            // also maps to a game action sets two bits.
            case Canvas.KEY_NUM0:
                heldKeys |= 1;
                break;
            case Canvas.KEY_NUM1:
                heldKeys |= 2;
                break;
            case Canvas.KEY_NUM2:
                heldKeys |= 4;
                break;
            case Canvas.KEY_NUM3:
                heldKeys |= 8;
                break;
            case Canvas.KEY_NUM4:
                heldKeys |= 16;
                break;
            case Canvas.KEY_NUM5:
                heldKeys |= 32;
                break;
            case Canvas.KEY_NUM6:
                heldKeys |= 64;
                break;
            case Canvas.KEY_NUM7:
                heldKeys |= 128;
                break;
            case Canvas.KEY_NUM8:
                heldKeys |= 256;
                break;
            case Canvas.KEY_NUM9:
                heldKeys |= 512;
                break;
            case Canvas.KEY_STAR:
                heldKeys |= 0x8000;
                break;
            case Canvas.KEY_POUND:
                heldKeys |= 0x10000;
                break;
                
                // Soft and select keys
            case -21:
            case 21:
                heldKeys |= 0x20000;
                break;
            case -22:
            case 22:
                heldKeys |= 0x40000;
                break;
            case -20:
            case 20:
                heldKeys |= 0x80000;
                break;
        }

        // Game actions
        switch (getGameAction(keyCode)) {
            // Game action bits: LEFT 10, UP 11, RIGHT 12, DOWN 13, FIRE 14.
            case Canvas.UP:
                heldKeys |= 0x800;
                break;
            case Canvas.DOWN:
            heldKeys |= 0x2000;
                break;
            case Canvas.LEFT:
                heldKeys |= 0x400;
                break;
            case Canvas.RIGHT:
                heldKeys |= 0x1000;
                break;
            case Canvas.FIRE:
                heldKeys |= 0x4000;
                break;

        }

        // pressedKeys takes every key held at this moment, not just the new one, so a press also
        // re-arms keys that are already down.
        pressedKeys = heldKeys;
    }

    protected final void keyReleased(int keyCode) {
        // Number keys
        switch (keyCode) {
            // Clears only heldKeys; a bit still in pressedKeys lets a short tap be seen by the
            // next frame after release.
            case Canvas.KEY_NUM0:
                heldKeys &= ~1;
                break;
            case Canvas.KEY_NUM1:
                heldKeys &= ~2;
                break;
            case Canvas.KEY_NUM2:
                heldKeys &= ~4;
                break;
            case Canvas.KEY_NUM3:
                heldKeys &= ~8;
                break;
            case Canvas.KEY_NUM4:
                heldKeys &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                heldKeys &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                heldKeys &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                heldKeys &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                heldKeys &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                heldKeys &= ~0x200;
                break;
            case Canvas.KEY_STAR:
                heldKeys &= ~0x8000;
                break;
            case Canvas.KEY_POUND:
                heldKeys &= ~0x10000;
                break;
                
                // Soft and select keys
            case -21:
            case 21:
                heldKeys &= ~0x20000;
                break;
            case -22:
            case 22:
                heldKeys &= ~0x40000;
                break;
            case -20:
            case 20:
                heldKeys &= ~0x80000;
                break;
        }

        // Game actions
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                heldKeys &= ~0x800;
                break;
            case Canvas.DOWN:
                heldKeys &= ~0x2000;
                break;
            case Canvas.LEFT:
                heldKeys &= ~0x400;
                break;
            case Canvas.RIGHT:
                heldKeys &= ~0x1000;
                break;
            case Canvas.FIRE:
                heldKeys &= ~0x4000;
                break;

        }
    }

    // Key consumption
    public final boolean consumeKey(byte key) {
        // True when the key was pressed since its last use (that bit is used up) or is still held,
        // so a held key keeps reporting true every frame.
        if ((pressedKeys >>> key & 1) == 1) {
            pressedKeys &= ~(1 << key);
            return true;
        }

        if ((heldKeys >>> key & 1) == 1) {
            return true;
        }

        return false;
    }

    public final boolean clearKey(byte key) {
        // Unlike consumeKey, a key that is only held returns false; on a fresh press it clears
        // both masks.
        if ((pressedKeys >>> key & 1) == 1) {
            pressedKeys &= ~(1 << key);
            heldKeys &= ~(1 << key);
            return true;
        }

        return false;
    }

    public final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }



    // Help form
    protected final void showHelpForm() {
        // The form is built on first use from strings 9 (title), 8 (body) and 20 (back label).
        if (helpForm == null) {
            helpForm = new Form(GameUtils.getString(9));
            helpForm.append(GameUtils.getString(8));
            helpForm.addCommand(new Command(GameUtils.getString(20), Command.BACK, 1));
            helpForm.setCommandListener(this);
        }

        midlet.display.setCurrent(helpForm);
        // Has no effect while locked, because of the guard in setState.
        setState((byte) 3);
    }

    /**
     * Dropping the form after Back makes showHelpForm rebuild it next time.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == helpForm && command.getCommandType() == Command.BACK) {
            midlet.display.setCurrent(this);
            helpForm = null;
        }
    }

    // Event handlers
    protected final void hideNotify() {
        // Called when the canvas leaves the display: state 4 goes to 9, and anything else returns
        // to the menu and ends the current game so that Continue is disabled.
        if (getState() == 4) {
            setState((byte) 9);
        } else {
            setState((byte) 3);
            gameStarted = false;
        }
    }

    // Drawing methods
    public GameMIDlet midlet = null;

    /**
     * Any key moves to the next stage: before 25 it jumps to 25, from 25 to 49 it jumps to 50,
     * later it jumps to 60. Without keys each stage lasts 25 frames, at least 2.5 s at 100 ms a
     * frame.
     */
    protected final void drawSplash(Graphics graphics) {
        if (pressedKeys != 0 || heldKeys != 0) {
            if (logoFrame < 25) {
                logoFrame = 25;
            } else if (logoFrame >= 25 && logoFrame < 50) {
                logoFrame = 50;
            } else {
                logoFrame = 60;
            }
            clearKeys();
        }

        if (logoFrame >= 60) {
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            }

            logoFrame = 0;
            setState((byte) 11);
            return;
        }

        switch (logoFrame) {
            case 0:
                logoImage = GameUtils.loadImage("/logo_0.png");
                break;
            case 25:
                logoImage = GameUtils.loadImage("/logo_1.png");
                break;
            case 50:
                logoImage = GameUtils.loadImage("/logo01.png");
                break;
        }

        // The image is drawn only on the frame it loads and is then released, so each logo is
        // painted once.
        if (logoImage != null) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 149);
            graphics.drawImage(logoImage, 64, 74, Graphics.VCENTER | Graphics.HCENTER);
            logoImage = null;
        }

        logoFrame++;
    }

    /**
     * Input is handled before drawing; when an item changed the screen, this frame draws nothing.
     */
    protected final void drawMenu(Graphics graphics) {
        if (handleMenuInput()) {
            return;
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 128, 149);
        graphics.drawImage(menuBackground, 64, 74, Graphics.VCENTER | Graphics.HCENTER);

        graphics.setColor(0x404040);
        graphics.fillRect(0, 117, 128, 19);

        graphics.setColor(0xFFFF00);
        // Continue is greyed until a game has been started.
        if (!gameStarted && menuIndex == 1) {
            graphics.setColor(0x939393);
        }

        graphics.drawString(GameUtils.getString(GameUtils.menuItemIds[menuIndex]), 64, 0x76, Graphics.TOP | Graphics.HCENTER);
    }

    // Helper methods for menu logic
    private boolean handleMenuInput() {
        // Only a fresh press acts, so holding a key does not repeat; clearKeys at the end also
        // drops any other bits from that press.
        if (pressedKeys == 0) {
            return false;
        }

        boolean shouldReturn = false;

        // FIRE (14) or the ±21 code (17) activates the item. Choosing Continue with no game
        // started changes nothing, so the menu is still drawn.
        if (consumeKey((byte) 14) || consumeKey((byte) 17)) {
            activateMenuItem();
            if (menuIndex != 1 || gameStarted) {
                shouldReturn = true;
            }
        } else if (consumeKey((byte) 10)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (GameUtils.menuItemIds.length - 1);
            }
        } else if (consumeKey((byte) 12)) {
            menuIndex++;
            if (menuIndex == GameUtils.menuItemIds.length) {
                menuIndex = 0;
            }
        }

        clearKeys();

        return shouldReturn;
    }

    /**
     * Shows the unlock prompt. Any key either exits (the ±22 code), opens the menu when already
     * unlocked, or moves to state 12 and starts a thread that sends the remaining messages.
     */
    protected final void drawUnlockScreen(Graphics graphics) {
        if (menuImage == null) {
            menuImage = GameUtils.loadImage("/menu.png");
        }

        if (moneyImage == null) {
            // The money image is picked from unlocked only when it is loaded, which is why the
            // constructor loads the saved state first.
            moneyImage = GameUtils.loadImage("/money" + (unlocked ? "1" : "0") + ".png");
        }

        if (menuImage != null) {
            graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(moneyImage, 0, 149, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Hides the prompt on one frame in four, when the counter is 0, 4, 8 and so on, so that it
        // blinks.
        if (GameUtils.frameCounter % 4 != 0) {
            graphics.setColor(0x000000); // Black color for the shadow
            drawOutlinedText(graphics, "按任意键确定", 64, 70, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000000);
            drawOutlinedText(graphics, "开启精彩游戏！", 74, 90, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000000);
        }

        if (heldKeys != 0) {

            if (consumeKey((byte) 18)) {
                stopThread();
                midlet.exitGame();
                return;
            }

            if (unlocked) {
                setState((byte) 3);
                menuImage = null;
                System.gc();
                return;
            }

            setState((byte) 12);

            // Sends the remaining unlock messages one by one, saving progress after each
            menuThread = new Thread() {
                // Resumes from the saved count: with smsStage 2 it sends messages 3 and 4. The
                // count is saved after each success, so a restart does not send again what was
                // already sent.
                public final synchronized void run() {
                    try {
                        boolean success = false;

                        while (smsStage < 4 && !exitRequested) {
                            success = smsSender.send(smsStage + 1, true);
                            // A failed send ends the loop through the catch, which returns to the
                            // unlock screen still locked.
                            if (!success)
                                throw new Exception();

                            smsStage++;
                            saveSmsState();
                        }

                        // Fewer than 4 here means exitRequested stopped the loop.
                        if (smsStage >= 4) {
                            // Set before setState(3), since setState refuses the menu while
                            // locked.
                            unlocked = true;
                            setState((byte) 3);
                            menuImage = null;
                        } else {
                            setState((byte) 11);
                        }

                    } catch (Exception e) {
                        unlocked = false;
                        setState((byte) 11);
                    }
                }
            };

            menuThread.start();
        }
    }



    /**
     * Shows the notice that four messages will be sent. The ±22 code asks the worker to stop; join
     * waits for any message already under way before the app is destroyed.
     */
    public final void drawSmsWarning(Graphics graphics) {
        if (consumeKey((byte) 18)) {
            exitRequested = true;
        }

        if (exitRequested) {
            try {
                if (menuThread != null) {
                    menuThread.join();
                }
            } catch (InterruptedException e) {
            }
            midlet.destroyApp(true);
        }

        graphics.setGrayScale(0);
        graphics.fillRect(0, 0, 176, 220);

        graphics.setGrayScale(255);
        graphics.drawString("系统将四次发送文字", 64, 40, Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("短信,请连续按'确定'", 64, 60, Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("键，即可开始精彩游", 64, 80, Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("戏，要有耐心哦！", 64, 100, Graphics.BASELINE | Graphics.HCENTER);
    }

    private static void drawOutlinedText(Graphics graphics, String str, int x, int y, int align, int textColor, int outlineColor) {
        // outlineColor is drawn at the eight surrounding offsets first and textColor is drawn last,
        // on top. Any colour set before the call is overwritten.
        graphics.setColor(outlineColor);
        graphics.drawString(str, x + 1, y, align); // Right
        graphics.drawString(str, x - 1, y, align); // Left
        graphics.drawString(str, x, y + 1, align); // Below
        graphics.drawString(str, x, y - 1, align); // Above
        // Draw diagonal outlines for complete effect
        graphics.drawString(str, x + 1, y + 1, align); // Bottom right
        graphics.drawString(str, x - 1, y - 1, align); // Top left
        graphics.drawString(str, x - 1, y + 1, align); // Bottom left
        graphics.drawString(str, x + 1, y - 1, align); // Top right
        graphics.setColor(textColor);
        graphics.drawString(str, x, y, align);
    }

    /**
     * Item 0 resets scores, map, player count and round mode for a new game; item 1 resumes only
     * once a game has been started; items 2 and 3 open states 7 and 6; item 4 stops the loop and
     * exits.
     */
    private void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                clearMenuBackground();
                scoreOne = 0;
                scoreTwo = 0;
                mapIndex = 0;
                player2Enabled = false;
                fiveRoundMode = false;
                setState((byte) 5);
                break;

            case 1:
                if (gameStarted) {
                    clearMenuBackground();
                    setState((byte) 4);
                }
                break;

            case 2:
                setState((byte) 7);
                break;

            case 3:
                setState((byte) 6);
                break;

            case 4:
                stopThread();
                midlet.exitGame();
                break;
        }
    }

    // Difficulty selection
    public final void drawDifficultyMenu(Graphics graphics) {
        // Any of FIRE or the ±21 or ±22 codes returns to the menu; LEFT and RIGHT move difficulty,
        // held between 0 and 2.
        if (consumeKey((byte) 17) || consumeKey((byte) 18) || consumeKey((byte) 14)) {
            setState((byte) 3);
            clearKeys();
            return;
        }

        if (consumeKey((byte) 10)) {
            GameUtils.difficulty--;
            if (GameUtils.difficulty <= 0) {
                GameUtils.difficulty = 0;
            }
        } else if (consumeKey((byte) 12)) {
            GameUtils.difficulty++;
            if (GameUtils.difficulty >= 2) {
                GameUtils.difficulty = 2;
            }
        }

        clearKeys();

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(0xFF0000);
        graphics.drawString(GameUtils.getString(27), 64, 44, Graphics.TOP | Graphics.HCENTER);

        // The chosen level is white and the other two grey; strings 28 to 30 sit at x 34, 64 and
        // 94.
        graphics.setColor((GameUtils.difficulty == 0) ? 0xFFFFFF : 0x888888);
        graphics.drawString(GameUtils.getString(28), 34, 84, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor((GameUtils.difficulty == 1) ? 0xFFFFFF : 0x888888);
        graphics.drawString(GameUtils.getString(29), 64, 84, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor((GameUtils.difficulty == 2) ? 0xFFFFFF : 0x888888);
        graphics.drawString(GameUtils.getString(30), 94, 84, Graphics.TOP | Graphics.HCENTER);
    }

    protected final void drawExitConfirm(Graphics graphics) {
        // The ±21 code goes back to the menu with Continue selected; the ±22 code returns to state
        // 4.
        if (consumeKey((byte) 17)) {
            setState((byte) 3);
            menuIndex = 1;
        } else if (consumeKey((byte) 18)) {
            setState((byte) 4);
        }

        clearKeys();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 59, 128, 30);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 130, 128, 1);
        graphics.setColor(0xBBBBBB);
        graphics.fillRect(0, 131, 128, 18);
        graphics.setColor(0x00FF00);

        // The question shows on even frames only, so it blinks.
        if (GameUtils.frameCounter % 2 == 0) {
            graphics.drawString("是否退出？", 64, 67, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(0x000000);
        graphics.drawString("退出", 0, 146, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("继续", 128, 146, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void drawRulesMenu(Graphics graphics) {
        // Confirm moves to state 1; the ±22 code goes back to state 5 with one player and map 0;
        // UP or DOWN switches between three and five rounds.
        if (consumeKey((byte) 17) || consumeKey((byte) 14) || consumeKey((byte) 19)) {
            setState((byte) 1);
        } else if (consumeKey((byte) 18)) {
            clearSprites();
            setState((byte) 5);
            player2Enabled = false;
            mapIndex = 0;
        } else if (consumeKey((byte) 11) || consumeKey((byte) 13)) {
            fiveRoundMode = !fiveRoundMode;
        }

        clearKeys();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(0x666666);
        // Both options are drawn grey, then the chosen one is drawn again over it in white.
        graphics.drawString("三局两胜制", 64, 34, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("五局三胜制", 64, 54, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);

        if (fiveRoundMode) {
            graphics.drawString("五局三胜制", 64, 54, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString("三局两胜制", 64, 34, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(0x0FFFF0);
        // With one player the single line sits at y 99; with two, the lines sit at 89 and 109.
        graphics.drawString("玩家1 按4键刹车", 64, player2Enabled ? 89 : 99, Graphics.TOP | Graphics.HCENTER);

        if (player2Enabled) {
            graphics.drawString("玩家2 按6键刹车", 64, 109, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 128, 128, 1);
        graphics.setColor(0xBBBBBB);
        graphics.fillRect(0, 129, 128, 20);
        graphics.setColor(0x000000);
        graphics.drawString("确定", 0, 146, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 128, 146, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * UP and DOWN pick one or two players and LEFT and RIGHT cycle the map; the map check is a
     * separate if, so one press can change both.
     */
    protected final void drawPlayerSelect(Graphics graphics) {
        if (consumeKey((byte) 17) || consumeKey((byte) 14) || consumeKey((byte) 19)) {
            setState((byte) 8);
        } else if (consumeKey((byte) 18)) {
            clearSprites();
            setState((byte) 3);
            menuIndex = 0;
            // Returns before drawing because clearSprites has just set the sprites used below to
            // null.
            return;
        } else if (consumeKey((byte) 11)) {
            player2Enabled = false;
        } else if (consumeKey((byte) 13)) {
            player2Enabled = true;
        }

        if (consumeKey((byte) 12)) {
            mapIndex++;
            // mapIndex cycles from 0 to 3, matching the four frames of mapSprite.
            if (mapIndex > 3) {
                mapIndex = 0;
            }
        } else if (consumeKey((byte) 10)) {
            mapIndex--;
            if (mapIndex < 0) {
                mapIndex = 3;
            }
        }

        clearKeys();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 130, 128, 1);
        graphics.setColor(0xBBBBBB);
        graphics.fillRect(0, 131, 128, 18);
        graphics.setColor(0x000000);
        graphics.drawString("确定", 0, 146, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 128, 146, Graphics.BOTTOM | Graphics.RIGHT);

        // The chosen option uses selectSprite frame 0 or 1 at its row; the other row uses
        // unselectSprite.
        if (!player2Enabled) {
            graphics.drawImage(optionArrowImage, 64, optionY - 9, Graphics.TOP | Graphics.HCENTER);
            selectSprite.drawFrame(0, graphics, 64, optionY);
            unselectSprite.drawFrame(1, graphics, 64, optionY + 15);
        } else {
            graphics.drawImage(optionArrowImage, 64, optionY + 8, Graphics.TOP | Graphics.HCENTER);
            selectSprite.drawFrame(1, graphics, 64, optionY + 15);
            unselectSprite.drawFrame(0, graphics, 64, optionY);
        }

        // drawFrame leaves the clip set to its own frame; this widens it back to the 128 by 149
        // screen.
        graphics.setClip(0, 0, 128, 149);

        // The side arrows switch between the two sheets each frame, at x 9 and 119.
        if (GameUtils.frameCounter % 2 == 0) {
            unarrowSprite.drawFrame(0, graphics, 9, spriteY);
            unarrowSprite.drawFrame(1, graphics, 119, spriteY);
        } else {
            arrowSprite.drawFrame(0, graphics, 9, spriteY);
            arrowSprite.drawFrame(1, graphics, 119, spriteY);
        }

        mapSprite.drawFrame(mapIndex, graphics, 64, spriteY);
    }

    /**
     * Only the first byte of the record is used; with no saved record, smsStage stays 0 and
     * unlocked stays false.
     */
    private synchronized void loadSmsState() {
        byte[] temp;

        if ((temp = GameUtils.accessRecordStore(true, null, "sms")) != null) {
            smsStage = temp[0];
            if (smsStage >= 4) {
                unlocked = true;
            } else {
                unlocked = false;
            }
        }
    }

    /**
     * Replaces the whole store with the single count byte; write failures are ignored.
     */
    public final synchronized void saveSmsState() {
        try {
            GameUtils.accessRecordStore(false, new byte[]{smsStage}, "sms");
        } catch (Exception e) {
        }
    }
}
