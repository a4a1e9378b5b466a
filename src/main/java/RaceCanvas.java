/*
 * Runs a two-lane braking race drawn inside a 128x149 area, with paint choosing a screen by the
 * state kept in GameScreen. In state 4 drawGame runs each frame: it reads brake keys or runs the
 * CPU check, advances both cars, draws road, cars and HUD, then steps a race state machine. Race
 * state 0 waits for a key, 3 counts down inside drawHud, 1 races until GameUtils.finishedCars
 * reaches 2, 2 shows and scores the round, and 4 shows the match result before moving to the
 * continue screen. newRound must run before drawGame, since it creates the cars and road map that
 * drawing and updating read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends GameScreen {
    // 车辆图像数组 - [玩家][车型]
    SpriteSheet[][] carImages;
    /**
     * Same [lane][car type] layout as carImages; drawCars uses it for a car in state 2.
     */
    SpriteSheet[][] breakImages;
    Image screenBg;
    /**
     * Three countdown frames, drawn by drawHud while raceState is 3; it stays null until loading
     * stage 1.
     */
    SpriteSheet lightSprite;
    Image roadBg;
    SpriteSheet fireSprite;
    /**
     * Three tiles; roadMap holds indices into this array, with the last index marking the lane end
     * and the one before it the brake marker.
     */
    Image[] roadTiles;
    Image icon1;
    Image icon2;
    /**
     * Indexed by the roundResults values 0 to 2 when drawGame shows a round result.
     */
    Image[] resultImages;
    Image[] playerIcons;
    /**
     * Tile index of lane 0's brake marker, set by newRound; drawHud also draws it as a pixel
     * offset from x 40 on the mini-map.
     */
    byte marker1X;
    byte marker2X;
    /**
     * Per lane, 90 tile indices of 16 px each, so a lane spans 1440 px, the same distance at which
     * Car.updateCar turns a moving car to state 2.
     */
    byte[][] roadMap;
    Car[] cars;
    /**
     * Set by the lane's single brake press and cleared only by newRound; it also stops that lane's
     * background scroll.
     */
    boolean car0Braked;
    boolean car1Braked;
    /**
     * Position, in the cars' hundredths of a pixel, at which the CPU brakes lane 1; set by
     * newRound.
     */
    int finishX;
    /**
     * Frames into the countdown; drawHud starts the race at 27, giving three lights of 9 frames
     * each.
     */
    int countdownFrame;
    /**
     * Frames left to show the round result; a byte set to 40 by newRound.
     */
    byte resultTimer;
    /**
     * Frames left to show the final score; also set to 40 by newRound.
     */
    byte finalTimer;
    /**
     * Added to each car's targetSpeed before the marker and finishX maths; it is 0 here.
     */
    int offset;
    boolean matchOver;
    /**
     * Round wins needed to take the match: 3 in five-round mode, 2 otherwise.
     */
    byte winTarget;
    /**
     * Speed assumed for lane 0's braking distance when placing its brake marker.
     */
    int brakeSpeed0;
    int brakeSpeed1;
    /**
     * 0 waiting, 3 countdown, 1 racing, 2 round result, 4 match result; set it through
     * setRaceState so the cars and countdown follow.
     */
    byte raceState;
    /**
     * Horizontal offset of each lane's background; drawRoad moves it 2 px per frame and wraps it
     * from 0 back to 128.
     */
    int bgX0;
    int bgX1;

    /**
     * 构造方法
     */
    public RaceCanvas(GameMIDlet midlet) {
        // Only allocates arrays and resets counters; images load later through drawLoading, and
        // the cars array holds nulls until newRound fills it.
        super(midlet);
        carImages = new SpriteSheet[2][2];
        breakImages = new SpriteSheet[2][2];
        roadTiles = new Image[3];
        resultImages = new Image[3];
        playerIcons = new Image[3];
        roadMap = new byte[2][90];
        cars = new Car[2];
        car0Braked = false;
        car1Braked = false;
        countdownFrame = 0;
        resultTimer = 0;
        finalTimer = 0;
        offset = 0;
        matchOver = false;
        winTarget = 0;
        raceState = 0;
        bgX0 = 0;
        bgX1 = 0;
        lightSprite = null;
    }

    /**
     * 绘制游戏画面
     */
    public final void paint(Graphics g) {
        // Each screen draws inside the 128x149 area, and any exception is swallowed so the frame
        // still ends with the border fill below.
        try {
            g.setFont(font);
            g.setClip(0, 0, 128, 149);
            switch (this.getState()) {
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawSplash(g);
                break;
            case 3:
                drawMenu(g);
                break;
            case 4: // 游戏中
                drawGame(g);
                break;
            case 5:
                drawPlayerSelect(g);
                break;
            case 6:
                showHelpForm();
                break;
            case 7:
                drawDifficultyMenu(g);
                break;
            case 8:
                drawRulesMenu(g);
                break;
            case 9:
                drawExitConfirm(g);
                break;
            case 10:
                drawContinue(g);
                break;
            case 11:
                drawUnlockScreen(g);
                break;
            case 12:
                drawSmsWarning(g);
                break;
            }
        } catch (Exception e) {
        	// 捕获绘制异常,防止游戏崩溃
        } finally {
            // pressedKeys is cleared after every frame, even on error, so a press left unhandled
            // by this frame's screen does not carry into the next.
            pressedKeys = 0;
        }

        // 填充边框
        g.setClip(0, 0, getWidth(), getHeight());
        // Outside the 128x149 area the display is filled dark grey, covering screens larger than
        // the game area.
        g.setColor(0x222222);
        g.fillRect(128, 0, getWidth() - 128, getHeight());
        g.fillRect(0, 149, 128, getHeight() - 149);
    }

    /**
     * 初始化新一局
     */
    private void newRound() {
        // Resets per-round state only; scoreOne and scoreTwo carry over, so a match is a series of
        // newRound calls.
        matchOver = false;
        
        // 设置获胜局数
        if (fiveRoundMode) {
            winTarget = 3;
        } else {
            winTarget = 2;
        }
        
        // setRaceState(3) only resets countdownFrame, so it does not touch the cars created below.
        this.setRaceState((byte)3);
        
        // 初始化车辆
        cars[0] = new Car(50, 70, GameUtils.nextRandom() % 2);
        // Both cars start at x 50 px, 5000 in the cars' hundredths; y 70 and y 145 put them on the
        // upper and lower lanes, and nextRandom() % 2 picks each car's type.
        cars[1] = new Car(50, 145, GameUtils.nextRandom() % 2);
        
        // 初始化道路地图
        GameUtils.laneScroll[0] = 0;
        // laneScroll holds each lane's scroll in pixels. drawRoad, drawCars and drawHud read it, so
        // it restarts at 0 with the new cars.
        GameUtils.laneScroll[1] = 0;
        // A new map holds tile 0 everywhere; tile 89 then gets the last tile index, drawn at the
        // lane end.
        roadMap = new byte[2][90];
        roadMap[0][89] = (byte)(roadTiles.length - 1);
        roadMap[1][89] = (byte)(roadTiles.length - 1);
        
        // 计算距离
        brakeSpeed0 = cars[0].targetSpeed + offset;
        brakeSpeed1 = cars[1].targetSpeed + offset;
        
        // Braking from speed v at speedStep per frame covers about v*v/(2*speedStep) hundredths of
        // a pixel. Dividing by 1600 converts that to 16-px tiles. For 2300 and 90 this is 29388,
        // or 18 tiles, so the marker sits at tile 72: full-speed braking there stops near the edge.
        marker1X = (byte)(90 - brakeSpeed0 * brakeSpeed0 / (2 * cars[0].speedStep) / 1600);
        marker2X = (byte)(90 - brakeSpeed1 * brakeSpeed1 / (2 * cars[1].speedStep) / 1600);
        
        // Two tiles, the marker and the one before it, get the second-to-last tile; for marker 72
        // these are tiles 71 and 72.
        roadMap[0][marker1X] = (byte)(roadTiles.length - 2);
        roadMap[1][marker2X] = (byte)(roadTiles.length - 2);
        roadMap[0][marker1X - 1] = (byte)(roadTiles.length - 2);
        roadMap[1][marker2X - 1] = (byte)(roadTiles.length - 2);
        
        // Each lane gets one brake press per round again.
        car0Braked = false;
        car1Braked = false;
        
        // 计算终点位置
        finishX = 144000 - brakeSpeed1 * brakeSpeed1 / (2 * cars[1].speedStep);
        
        // finishX starts from the lane end, 144000, minus lane 1's full-speed braking distance:
        // for 2300 and 90 that is 144000-29388=114612. Each difficulty then moves it earlier by a
        // random amount, between 500 and 3000 on easy and between 1700 and 2200 on hard, so the
        // CPU stops short of the edge by that margin.
        switch (GameUtils.difficulty) {
        case 0: // 容易
            finishX += GameUtils.randomInt(-3000, -500);
            break;
        case 1: // 普通
            finishX += GameUtils.randomInt(-2700, -1000);
            break;
        case 2: // 困难
            finishX += GameUtils.randomInt(-2200, -1700);
            break;
        }
        
        // Clears the finished count that drawGame waits on and refills both display timers that it
        // counts down.
        GameUtils.finishedCars = 0;
        resultTimer = 40;
        finalTimer = 40;
        // The road background is reloaded each round from the current mapIndex, and both lane
        // scrolls restart at 0.
        this.loadRoadBackground();
        bgX1 = 0;
        bgX0 = 0;
    }

 // 图片资源路径常量
    private static final String IMG_SCREEN = "/screen.png";
    private static final String IMG_LIGHT = "/light.png";
    private static final String IMG_ICON1P = "/icon1p.png";
    private static final String IMG_ICON2P = "/icon2p.png";
    /**
     * IMG_RESULT, IMG_ROAD, IMG_CAR and IMG_BREAK_CAR are path prefixes; loadImages appends an
     * index and ".png".
     */
    private static final String IMG_RESULT = "/result";
    private static final String IMG_ROAD = "/road";
    private static final String IMG_FIRE = "/fire1.png";
    private static final String IMG_CAR = "/car";
    private static final String IMG_BREAK_CAR = "/breakcar";
    private static final String IMG_1P = "/1p.png";
    private static final String IMG_2P = "/2p.png";
    private static final String IMG_CPU = "/cpu.png";
    
    // 加载游戏图像
    private void loadImages(int stage) {
        // Loads one group per call, the stage coming from drawLoading's counter; stages without a
        // case load nothing, and stage 12 marks loading as complete.
        switch (stage) {
        case 0:
            screenBg = GameUtils.loadImage(IMG_SCREEN);
            break;
        case 1:
            lightSprite = new SpriteSheet(IMG_LIGHT, 3, 0, 0);
            icon1 = GameUtils.loadImage(IMG_ICON1P);
            icon2 = GameUtils.loadImage(IMG_ICON2P);
            break;
        case 2:
            int i;
            for (i = 0; i < 3; i++) {
                resultImages[i] = GameUtils.loadImage(IMG_RESULT + i + ".png");
            }
            for (i = 0; i < 3; i++) {
                roadTiles[i] = GameUtils.loadImage(IMG_ROAD + i + ".png");
            }
            fireSprite = new SpriteSheet(IMG_FIRE, 2, 11, 5);
            break;
        case 3:
            for (i = 0; i < 2; i++) {
                // Car files are named by lane then type, so lane 0 type 1 loads /car01.png and its
                // broken form /breakcar01.png.
                carImages[i][0] = new SpriteSheet(IMG_CAR + i + "0.png", 1, 26, 22);
                carImages[i][1] = new SpriteSheet(IMG_CAR + i + "1.png", 1, 30, 17);
                breakImages[i][0] = new SpriteSheet(IMG_BREAK_CAR + i + "0.png", 1, 24, 22);
                breakImages[i][1] = new SpriteSheet(IMG_BREAK_CAR + i + "1.png", 1, 35, 25);
            }
            break;
        case 4:
            playerIcons[0] = GameUtils.loadImage(IMG_1P);
            playerIcons[1] = GameUtils.loadImage(IMG_2P);
            playerIcons[2] = GameUtils.loadImage(IMG_CPU);
            break;
        case 12:
            // 资源加载完成
            imagesLoaded = true;
            break;
        }
    }

    /**
     * 加载赛道背景
     */
    private void loadRoadBackground() {
        roadBg = null;
        // mapIndex 0 loads back1.png.
        roadBg = GameUtils.loadImage("/back" + (mapIndex + 1) + ".png");
    }

    /**
     * 绘制加载界面(逐步加载资源并显示进度)
     */
    private void drawLoading(Graphics g) {
        // imagesLoaded is set by the last loading stage, 12, so it marks loading as done. The next
        // frame starts a round with loadingStage reset.
        if (imagesLoaded) {
            loadingStage = 0;
            // newRound creates the cars and road before state 4 makes drawGame read them.
            newRound();
            gameStarted = true;
            this.setState((byte)4);
        } else {
            // loadingStage counts loading stages, one per frame. Stages 5 to 11 load nothing, and
            // the bar grows 10 px per stage up to 100 px.
            this.loadImages(loadingStage++);
            // Both format lines are drawn grey at y 34 and y 54, then the line for the current
            // mode is drawn again in white over it.
            g.setColor(0);
            g.fillRect(0, 0, 128, 149);
            g.setColor(0x666666);
            g.drawString("\u4e09\u5c40\u4e24\u80dc\u5236", 64, 34, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u4e94\u5c40\u4e09\u80dc\u5236", 64, 54, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            
            if (fiveRoundMode) {
                g.drawString("\u4e94\u5c40\u4e09\u80dc\u5236", 64, 54, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString("\u4e09\u5c40\u4e24\u80dc\u5236", 64, 34, Graphics.HCENTER | Graphics.TOP);
            }
            
            g.setColor(0x0FFFF0);
            // The second player's key line is drawn only with player2Enabled, and the first line
            // moves from y 99 up to y 89 to make room.
            g.drawString("\u73a9\u5bb61 \u63094\u952e\u5239\u8f66", 64, player2Enabled ? 89 : 99, Graphics.HCENTER | Graphics.TOP);
            if (player2Enabled) {
                g.drawString("\u73a9\u5bb62 \u63096\u952e\u5239\u8f66", 64, 109, Graphics.HCENTER | Graphics.TOP);
            }
            
            g.setColor(0xFFFFFF);
            int progress = loadingStage > 10 ? 10 : loadingStage;
            g.fillRect(14, 140, progress * 10, 5);
        }
    }

    /**
     * 检查功能键输入并切换状态
     */
    private boolean handleSoftKeys() {
        // Returns true when key 17 leaves for the menu (state 3, menuIndex 1) or key 18 opens the
        // exit confirm (state 9); drawGame then skips the rest of its frame.
        if (pressedKeys == 0) {
            return false;
        }
        
        boolean handled = false;
        
        if (this.clearKey((byte) 17)) {
            this.setState((byte)3);
            menuIndex = 1;
            handled = true;
        } else if (this.clearKey((byte) 18)) {
            this.setState((byte)9);
            handled = true;
        }
        
        return handled;
    }

    /**
     * 设置比赛状态
     */
    private void setRaceState(byte state) {
        // Only states 1 and 3 have side effects: 1 sets both cars moving so updateCar advances
        // them, and 3 restarts the countdown. State 1 needs both cars to exist.
        raceState = state;
        switch (raceState) {
        case 1: // 游戏运行
            cars[0].state = 1;
            cars[1].state = 1;
            break;
        case 3: // 开始倒计时
            countdownFrame = 0;
            break;
        }
    }

    /**
     * 绘制继续游戏界面
     */
    private void drawContinue(Graphics g) {
        // Restarting clears both scores before the new round. Key 18 clears imagesLoaded, so a
        // later pass through state 1 reloads the images.
        if (this.consumeKey((byte) 17)
                || this.consumeKey((byte) 19)
                || this.consumeKey((byte) 14)) {
            this.setState((byte)4);
            scoreOne = 0;
            scoreTwo = 0;
            newRound();
            this.setRaceState((byte)3);
        } else if (this.consumeKey((byte) 18)) {
            this.setState((byte)3);
            menuIndex = 0;
            imagesLoaded = false;
        }
        
        // Any key not used above is discarded so it cannot act on the next screen.
        this.clearKeys();
        
        // 绘制背景
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 130, 128, 1);
        g.setColor(0xBBBBBB);
        g.fillRect(0, 131, 128, 18);
        
        // 闪烁文字
        if (GameUtils.frameCounter % 2 == 0) {
            g.setColor(0xFFFF00);
            g.drawString("\u7ee7\u7eed\u6e38\u620f?", 65, 74, Graphics.HCENTER | Graphics.TOP);
        }
        
        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u5b9a", 0, 147, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u9000\u51fa", 128, 147, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制游戏画面
     */
    private void drawGame(Graphics g) {
        // 检查键盘输入
        if (this.handleSoftKeys()) {
            // When a soft key has changed screen, nothing of the race is updated or drawn this
            // frame.
            return;
        }
        
        // 根据游戏状态处理刹车输入
        switch (raceState) {
        case 1: // 游戏运行
            // Key 4 brakes lane 0; consumeKey is called before the car0Braked test.
            if (this.consumeKey((byte) 4) && !car0Braked) {
                // Braking flips speedChange negative and applies the first step at once. car0Braked
                // allows one press per round and also stops this lane's background scroll.
                cars[0].speedChange = -cars[0].speedStep;
                cars[0].speed += cars[0].speedChange;
                car0Braked = true;
            }
            
            // Without a second player, lane 1 is braked by the CPU check below instead of key 6.
            if (player2Enabled) {
                if (this.consumeKey((byte) 6) && !car1Braked) {
                    cars[1].speedChange = -cars[1].speedStep;
                    cars[1].speed += cars[1].speedChange;
                    car1Braked = true;
                }
            } else if (!car1Braked) {
                // CPU AI
                if (cars[1].posX >= finishX - cars[1].speed / 2 &&
                    cars[1].posX <= finishX + cars[1].speed / 2) {
                    // The window is one speed wide and posX advances one speed per frame, so the
                    // CPU brakes on the frame it reaches finishX. car1Braked blocks a second
                    // trigger.
                    cars[1].speedChange = -cars[1].speedStep;
                    cars[1].speed += cars[1].speedChange;
                    car1Braked = true;
                }
            }
            
            // Cars advance only while racing; in other race states they are drawn where they
            // stand.
            cars[0].updateCar(0);
            cars[1].updateCar(1);
            break;
        }
        
        // Lane 1's clip starts at y 69, so drawing it after lane 0 overlaps lane 0's bottom rows,
        // and the HUD is drawn last over both.
        this.drawRoad(g, 0);
        this.drawCars(g, 0);
        this.drawRoad(g, 1);
        this.drawCars(g, 1);
        this.drawHud(g);
        
        // 状态机
        switch (raceState) {
        case 0: // 等待开始
            // Any key starts the countdown.
            if (pressedKeys != 0) {
                this.setRaceState((byte)3);
                return;
            }
            break;
            
        case 1: // 游戏运行
            // Each car adds to finishedCars when it stops or lands, so the round is resolved once
            // both lanes are done.
            if (GameUtils.finishedCars >= 2) {  // 两个都完成
                // 检查双方是否都完美
                if (GameUtils.roundResults[0] == 2 && GameUtils.roundResults[1] == 2) {
                    // When both stopped in the perfect zone, the car further along wins and the
                    // other's result drops to 0; equal positions give both 1, a draw.
                    if (cars[0].posX > cars[1].posX) {
                        GameUtils.roundResults[1] = 0;  // 玩家1胜
                    } else if (cars[0].posX < cars[1].posX) {
                        GameUtils.roundResults[0] = 0;  // 玩家2胜
                    } else {
                        GameUtils.roundResults[0] = 1;
                        GameUtils.roundResults[1] = 1;
                    }
                }
                this.setRaceState((byte)2);
                return;
            }
            break;
            
        case 2: // 显示结果
            // resultTimer is not reset here. newRound sets it to 40 for each round.
            if (resultTimer > 0) {
                // The result images stay for up to 40 frames; each lane's image is chosen by its
                // roundResults value.
                resultTimer--;
                g.setClip(0, 0, 128, 149);
                // 绘制胜负结果图标
                g.drawImage(resultImages[GameUtils.roundResults[0]], 64, 15, 
                          Graphics.HCENTER | Graphics.TOP);
                g.drawImage(resultImages[GameUtils.roundResults[1]], 64, 84, 
                          Graphics.HCENTER | Graphics.TOP);
            }
            
            // A key press ends the display early. Only a result of 2 scores, lane 0 first, so a
            // draw with both at 1 scores neither.
            if (resultTimer == 0 || pressedKeys != 0) {
                // 更新得分
                if (GameUtils.roundResults[0] == 2) {
                    scoreOne++;
                } else if (GameUtils.roundResults[1] == 2) {
                    scoreTwo++;
                }
                
                // 检查胜利
                if (scoreOne >= winTarget || scoreTwo >= winTarget) {
                    matchOver = true;
                }
                
                if (matchOver) {
                    this.setRaceState((byte)4);
                } else {
                    // Otherwise the next round starts at once with new cars and a fresh countdown.
                    this.newRound();
                    this.setRaceState((byte)3);
                }
            }
            break;
            
        case 3: // 倒计时
            // 倒计时逻辑在drawHud中
            break;
            
        case 4: // 游戏结束
            // Covers the whole area for up to 40 frames with both scores and the winner; equal
            // scores name player 1.
            if (finalTimer > 0) {
                finalTimer--;
                g.setClip(0, 0, 128, 149);
                g.setColor(0);
                g.fillRect(0, 0, 128, 149);
                g.setColor(0xFFFFFF);
                
                // The same layout is drawn in both branches; only lane 1's labels depend on
                // player2Enabled.
                if (player2Enabled) {
                    g.drawString("\u73a9\u5bb61\u80dc\u5229" + scoreOne + "\u5c40", 64, 44, 
                               Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u73a9\u5bb62\u80dc\u5229" + scoreTwo + "\u5c40", 64, 64, 
                               Graphics.HCENTER | Graphics.TOP);
                    
                    if (scoreOne < scoreTwo) {
                        g.drawString("\u73a9\u5bb62\u80dc\u51fa", 64, 94, 
                                   Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString("\u73a9\u5bb61\u80dc\u51fa", 64, 94, 
                                   Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    g.drawString("\u73a9\u5bb61\u80dc\u5229" + scoreOne + "\u5c40", 64, 44, 
                               Graphics.HCENTER | Graphics.TOP);
                    g.drawString("\u7535\u8111\u80dc\u5229" + scoreTwo + "\u5c40", 64, 64, 
                               Graphics.HCENTER | Graphics.TOP);
                    
                    if (scoreOne < scoreTwo) {
                        g.drawString("\u7535\u8111\u80dc\u51fa", 64, 94, 
                                   Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString("\u73a9\u5bb61\u80dc\u51fa", 64, 94, 
                                   Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            
            // After the timer runs out or a key is pressed, control passes to the continue screen,
            // state 10.
            if (finalTimer == 0 || pressedKeys != 0) {
                this.setState((byte)10);
            }
            this.clearKeys();
            break;
        }
    }

    /**
     * 绘制道路
     */
    private void drawRoad(Graphics g, int side) {
        // 设置裁剪区域
        if (side == 0) {
            // Lane 0 is clipped to y 0 to 90 and lane 1 to y 69 to 159; paint later fills
            // everything below y 149.
            g.setClip(0, 0, 128, 91);
        } else {
            g.setClip(0, 69, 128, 91);
        }
        
        // 更新背景滚动
        if (side == 0 && raceState == 1 && !car0Braked) {
            // The background moves only while racing and before this lane's brake press, 2 px per
            // frame, jumping from 0 back to 128.
            if (bgX0 <= 0) {
                bgX0 = 128;
            } else {
                bgX0 -= 2;
            }
        }
        
        if (side == 1 && raceState == 1 && !car1Braked) {
            if (bgX1 <= 0) {
                bgX1 = 128;
            } else {
                bgX1 -= 2;
            }
        }
        
        // 绘制道路背景(两次对齐)
        g.drawImage(roadBg, side == 0 ? bgX0 : bgX1, side == 0 ? 0 : 85, 
                   Graphics.LEFT | Graphics.TOP);
        // The same image anchored left and anchored right at bgX puts one copy starting at bgX and
        // another ending there, so the two meet at bgX.
        g.drawImage(roadBg, side == 0 ? bgX0 : bgX1, side == 0 ? 0 : 85, 
                   Graphics.RIGHT | Graphics.TOP);
        
        // 计算可见道路段
        int startTile = GameUtils.laneScroll[side] / 16;
        int endTile = (GameUtils.laneScroll[side] + 128) / 16 + 1;
        
        if (endTile > roadMap[side].length) {
            endTile = roadMap[side].length;
        }
        
        // 绘制道路瓦片
        for (int i = startTile; i < endTile; i++) {
            // Tiles are 16 px apart, shifted left by the lane's scroll; lane 0 tiles sit at y 54
            // and lane 1 tiles at y 128.
            g.drawImage(roadTiles[roadMap[side][i]], 
                       i * 16 - GameUtils.laneScroll[side], 
                       side == 0 ? 54 : 128, 
                       Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 绘制车辆
     */
    private void drawCars(Graphics g, int side) {
        // 绘制车手图标
        if (side == 0) {
            // The driver icon sits 30 px behind the car on screen; lane 1 shows the 2P icon or,
            // without a second player, the CPU icon.
            g.drawImage(playerIcons[0], cars[side].posX / 100 - GameUtils.laneScroll[side] - 30, 
                       35, Graphics.LEFT | Graphics.TOP);
        } else if (side == 1) {
            if (player2Enabled) {
                g.drawImage(playerIcons[1], cars[side].posX / 100 - GameUtils.laneScroll[side] - 30, 
                           104, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(playerIcons[2], cars[side].posX / 100 - GameUtils.laneScroll[side] - 30, 
                           104, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // 绘制车辆
        switch (cars[side].state) {
        // A stopped car is drawn on frame 0 through drawCar, while a moving unbraked car is
        // animated.
        case 0: // 停止
            cars[side].drawCar(g, carImages[side][cars[side].carType], side);
            break;
            
        case 1: // 移动
            // After a brake press the car is drawn on frame 0 with two fire sprites behind it, at
            // 6 and 32 px back for type 1 and 8 and 26 px back for type 0.
            if (!car0Braked && side == 0) {
                cars[side].drawCar(g, carImages[side][cars[side].carType], side);
            } else if (!car1Braked && side == 1) {
                cars[side].drawCar(g, carImages[side][cars[side].carType], side);
            } else if (car0Braked && side == 0) {
                // 刹车状态
                carImages[side][cars[side].carType].drawFrame(0, g, 
                    cars[side].posX / 100 - GameUtils.laneScroll[side], cars[side].posY);
                
                if (cars[side].carType == 1) {
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 6, 
                        cars[side].posY - 4);
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 32, 
                        cars[side].posY - 4);
                } else {
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 8, 
                        cars[side].posY - 4);
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 26, 
                        cars[side].posY - 4);
                }
            } else if (car1Braked && side == 1) {
                // 刹车状态
                carImages[side][cars[side].carType].drawFrame(0, g, 
                    cars[side].posX / 100 - GameUtils.laneScroll[side], cars[side].posY);
                
                if (cars[side].carType == 1) {
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 6, 
                        cars[side].posY - 4);
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 32, 
                        cars[side].posY - 4);
                } else {
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 8, 
                        cars[side].posY - 4);
                    fireSprite.drawAnimated(g, 
                        cars[side].posX / 100 - GameUtils.laneScroll[side] - 26, 
                        cars[side].posY - 4);
                }
            }
            break;
            
        // State 2 is a car flying past the lane end, drawn with the broken-car sprite; a landed
        // car in state 3 matches no case and is not drawn.
        case 2: // 摔坏
            cars[side].drawCar(g, breakImages[side][cars[side].carType], side);
            break;
        }
    }

    /**
     * 绘制HUD(抬头显示)
     */
    private void drawHud(Graphics g) {
        // Mini-map strip 10 px high at y 82: lane 0's row covers y 82 to 86 and lane 1's y 87 to
        // 91, with one map pixel per 16 px tile.
        g.setClip(0, 82, 128, 10);
        g.drawImage(screenBg, 0, 82, Graphics.LEFT | Graphics.TOP);
        
        // 绘制标记
        g.setColor(0xFFFF00);
        g.fillRect(40 + marker1X, 82, 1, 5);
        g.fillRect(40 + marker2X, 87, 1, 5);
        
        // 绘制位置图标
        g.drawImage(icon1, 41 + GameUtils.laneScroll[0] / 16, 82, Graphics.LEFT | Graphics.TOP);
        g.drawImage(icon2, 41 + GameUtils.laneScroll[1] / 16, 87, Graphics.LEFT | Graphics.TOP);
        
        // 倒计时灯光
        switch (raceState) {
        case 3: // 倒计时
            // Lights go out one at a time every 9 frames: three for frames 0 to 8, two for 9 to
            // 17, one for 18 to 26; when the count reaches 27 the race starts, and the cars move
            // from the next frame's update.
            switch (countdownFrame / 9) {
            case 0:
                lightSprite.drawFrame(0, g, 11, 62);
                lightSprite.drawFrame(1, g, 21, 62);
                lightSprite.drawFrame(2, g, 31, 62);
                break;
            case 1:
                lightSprite.drawFrame(1, g, 21, 62);
                lightSprite.drawFrame(2, g, 31, 62);
                break;
            case 2:
                lightSprite.drawFrame(2, g, 31, 62);
                break;
            }
            
            countdownFrame++;
            if (countdownFrame >= 27) {
                this.setRaceState((byte)1);
            }
            break;
        }
    }
}
