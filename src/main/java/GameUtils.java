/*
 * Holds state shared across the game (difficulty, the frame counter, round data), the UI string
 * pool read by index, and helpers for loading images, making random numbers and keeping one byte
 * array in a named record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
    // Common game utilities

    public static byte difficulty = 0;
    // Shared game state
    
    public static byte frameCounter = 0;
    public static int[] laneScroll = new int[2];
    public static byte finishedCars = 0;
    public static byte[] roundResults = new byte[2];

    // Menu items array
    public static final byte[] menuItemIds = {
            0,  // New Game
            1,  // Continue
            2,  // Settings
            3,  // Help
            4   // Exit
    };

    // Pool of menu strings and other UI text
    private static String[] menuTexts = {"新游戏", "继续游戏", "游戏设置", "帮助说明", "退出", "", "", "",
        "游戏规则：\n玩家的车会自动前进，在提示的刹车地带按键刹车，最接近断崖而又没有掉落的玩家胜出。\n\n操作说明：\n两人对战时：\n玩家1按4键刹车\n玩家2按6键刹车\n左软键：确定/返回主菜单\n右软键：返回/暂停游戏\n\n", "恋人卡丁车",
        "", "按任意键继续", "", "", "", "", "",
        "声音", "请稍候...", "确定", "返回", "请输入姓名：", "选择", "后退", "", "开", "关", "难度", "简单", "中等", "骨灰"
    };
    
    /**
     * Get string from pool
     */
    public static final String getString(int index) {
        // Indexes: 0 to 4 are menu labels, 8 the help text, 9 the title, 20 Back, 27 to 30
        // difficulty.
        return menuTexts[index];
    }

    // Common image loading
    public static final Image loadImage(String path) {

        // Returns null when loading fails and prints the path, so callers get null, not an
        // exception.
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Image :\"" + path + "\" load fail.");
        }
        return image;
    }

    // Common random methods
    private static Random random = new Random();
    
    public static int nextRandom() {
        // The shift left then unsigned shift right clears the sign bit, giving 0 to 2^31 - 1.
        return random.nextInt() << 1 >>> 1;
    }
    
    // Random int in [min, max]
    public static int randomInt(int min, int max) {
        // Example: min 3, max 5 gives nextRandom % 3 in 0 to 2, plus 3, so 3 to 5.
        return (nextRandom() % (max - min + 1)) + min;
    }

    // Reads the first record (isGetRecord) or replaces the store's content with data
    public static final byte[] accessRecordStore(boolean isGetRecord, byte[] data, String recordStoreName) {
        byte[] result = null;

        // A write without data does nothing and returns null.
        if (data == null && !isGetRecord) {
            return null;
        }

        if (!isGetRecord) {
            try {
                // After this delete the store is empty, so writes normally take the addRecord
                // branch; setRecord covers a store that could not be deleted.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (recordStore.getNumRecords() == 0) {
                if (!isGetRecord) {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else {
                if (isGetRecord) {
                    result = recordStore.getRecord(1);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        // null after any write, and after a read of an empty or failing store.
        return result;
    }
}
