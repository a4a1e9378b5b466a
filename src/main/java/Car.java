import javax.microedition.lcdui.Graphics;

/**
 * 车辆类
 */
public final class Car {
	
    /**
     * Positions and speeds are in hundredths of a pixel: posX 5000 is pixel 50, and speed 2300
     * moves 23 px per frame.
     */
    int posX;
    int posY;
    
    int velY;
    
    int gravity;
    
    int speed;
    int targetSpeed;
    int speedChange;
    int speedStep;
    byte carType;
    
    /**
     * States are 0 stopped, 1 moving, 2 falling past the edge, and 3 landed. State 3 is never
     * drawn.
     */
    byte state;
    
    /**
     * 构造方法
     */
    public Car(int x, int y, int type) {
        this.posX = x * 100;
        this.posY = y;
        this.carType = (byte) type;
        this.state = 0;
        // Only types 0 and 1 get values. Launch gain equals speedStep, so going from 500 to 2300 at
        // 90 per frame takes 20 frames.
        switch (type) {
            case 0:
                this.speed = 500 + GameUtils.randomInt(-50, 50);
                this.targetSpeed = 2300 + GameUtils.randomInt(-50, 50);
                this.speedStep = 90 + GameUtils.randomInt(-4, 4);
                this.gravity = 1;
                break;
            case 1:
                this.speed = 600 + GameUtils.randomInt(-50, 50);
                this.targetSpeed = 2600 + GameUtils.randomInt(-50, 50);
                this.speedStep = 120 + GameUtils.randomInt(-5, 5);
                this.gravity = 1;
                break;
        }

        // 设置速度变化量等于速度步长
        this.speedChange = this.speedStep;
    }

    /**
     * 绘制车辆
     */
    public final void drawCar(Graphics g, SpriteSheet sprite, int side) {
        switch (this.state) {
            case 0:  // 正常状态
            case 2:  // 爆炸状态
                sprite.drawFrame(0, g, this.posX / 100 - GameUtils.laneScroll[side], this.posY);
                break;
            case 1:  // 移动状态
                sprite.drawAnimated(g, this.posX / 100 - GameUtils.laneScroll[side], this.posY);
                break;
        }
    }

    /**
     * 更新车辆物理
     */
    public final void updateCar(int side) {
        switch (this.state) {
            case 1:  // 移动状态
                this.posX += this.speed;
                // The lane scroll follows the car's whole-pixel step, so the car keeps its place on
                // screen.
                GameUtils.laneScroll[side] += this.posX / 100 - (this.posX - this.speed) / 100;
                
                // 检查是否到达终点
                if (this.posX / 100 >= 1440) {
                    // 1440 px is the end of the 90 road tiles of 16 px. Reaching it means the car
                    // falls.
                    this.state = 2;
                }
                
                // 处理加速或减速
                if (this.speedChange != 0) {
                    this.speed += this.speedChange;
                    
                    // 检查加速完成
                    if (this.speed >= this.targetSpeed) {
                        this.speed = this.targetSpeed;
                        this.speedChange = 0;
                    }
                    // 检查刹车完成
                    else if (this.speed <= 0) {
                        this.speed = 0;
                        this.speedChange = 0;
                        this.state = 0;
                        // finishedCars counts the cars that have stopped or landed. RaceCanvas
                        // resolves the round when it reaches 2.
                        GameUtils.finishedCars++;
                        
                        // 检查完美时机
                        if (this.posX / 100 >= 1360) {
                            GameUtils.roundResults[side] = 2;  // 完美
                        } else {
                            GameUtils.roundResults[side] = 0;
                        }
                    }
                }
                break;
                
            case 2:  // 爆炸状态
                // A falling car keeps at least 500 per frame forward while velY grows by gravity
                // each frame.
                int moveSpeed = this.speed < 500 ? 500 : this.speed;
                this.posX += moveSpeed;
                this.posY += this.velY;
                this.velY += this.gravity;
                
                // 检查是否落到路面
                if (this.posY >= (side == 0 ? 98 : 157)) {
                    this.state = 3;
                    GameUtils.roundResults[side] = 0;
                    GameUtils.finishedCars++;
                }
                break;
        }
    }
}
