/*
 * Runs an isometric role-playing game on a full-screen canvas. tick dispatches on the top nibble
 * of state between the logo sequence, the title menu, free movement on a map and turn-based
 * battles, and paint draws that same state. Story flow comes from script streams that runScript
 * decodes command by command: scripts load maps, create or move units, start battles and arm event
 * slots that matchEventSlot later fires. loadMap fills the triggers, regions, walk bits, map
 * objects and pickups that drawing and collision share. The units arrays, unitCounts, party, the
 * ready flag and the packed state are shared by tick code, scripts, blocking menus and the save
 * routines.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GameCanvas extends FullCanvas {
    /**
     * Screen size is read once when the canvas is built. The soft-key frame, menus, the fade fill
     * and the sub-screens all size themselves from these two values.
     */
    final int screenW = getWidth();
    final int screenH = getHeight();
    // 地图上各个物体的文字
    String[] texts;

    String caption;

    // 地图的可见区域
    private static final int VIEW_X     = 4;
    /**
     * Map viewport in screen pixels. drawMapArea fills and clips to it, and world positions are
     * shifted right by VIEW_X and down by VIEW_Y when drawn; the literal 4 and 15 in drawRegion,
     * drawUnit and drawEffects are the same offsets. centerCamera keeps the camera within the map
     * size minus this width and height.
     */
    private static final int VIEW_Y     = 15;
    private static final int VIEW_W     = 172;
    private static final int VIEW_H     = 160;
    // 边框
    private Image bgTop = null;
    private Image bgBottom = null;

    public GameUi ui = null;

    /**
     * Packed game state. state & 0xf000 is the mode. In battle, state & 0xf00 is whose turn it is
     * (0 for the party, 0x100 for the enemies). state & 0xff is the battle sub-step: 0 choosing an
     * action, 1 choosing an enemy, 2 while an attack animates, 3 choosing an ally. Assigning a
     * bare mode constant therefore also resets the turn and the sub-step to zero.
     */
    int state; // 游戏的状态

    // 游戏的状态
    private static final int MODE_MAP    = 0x1000;
    /**
     * The modes sit in the top nibble so they can be compared with state & 0xf000. The constructor
     * starts in MODE_LOAD, whose handler shows the logos once and then moves on to MODE_TITLE.
     */
    private static final int MODE_BATTLE = 0x2000;
    static final int MODE_TITLE          = 0x3000;
    private static final int MODE_LOAD   = 0x4000;

    // 帧计数
    public static int frameCount = 0;
    // 标题画面的图片
    private Image titleImage = null;

    // 地图的尺寸
    private int mapWidth;
    /**
     * Map size in pixels. loadMap multiplies the stored column count by TILE_H and the row count
     * by TILE_H / 2, so 20 columns and 20 rows give 480 by 240. centerCamera clamps against these
     * values, and canStandAt and the walk-bit count are derived from them.
     */
    private int mapHeight;
    // 地形触发区域 [number][0:column,1:row,2:目标地图,3:目标触发点,4:方向]
    private int[][] triggers = null;
    /**
     * Each trigger row holds the cell that fires it, the map to load, the index of the trigger in
     * the new map where the hero reappears, and the direction the hero then steps off that cell.
     */
    private static final int TRIGGER_STRIDE = 5;
    private static final int TRG_COL        = 0;
    private static final int TRG_ROW        = 1;
    private static final int TRG_TARGET     = 2;
    private static final int TRG_BACK       = 3;
    private static final int TRG_DIR        = 4;
    /**
     * Number of rows in triggers that checkTriggers scans. titleMenu sets it to 0, so no exit can
     * fire until a map is loaded.
     */
    private int triggerCount = 0;
    // 地形触发是否可用
    private boolean exitsOpen = true;
    // 地形触发不可用时显示的信息
    private String message = "";
    // 图素的图片
    private Image[] tileImages = null;
    /**
     * Count of ground tile images loaded in the constructor. Each map names two of them by index,
     * and 255 means no tile for that layer.
     */
    private static final int TILE_IMG_NUM = 5;
    // 地面的图素
    private Image[] tiles = null;
    /**
     * One isometric ground tile is 48 by 24 pixels. Both drawing loops place rows 12 pixels apart
     * and shift every odd row by half a tile so the diamonds interlock.
     */
    private static final int TILE_W = 48, TILE_H = 24;
    // 地面的缓存图片
    private Image mapImage = null;
    // 地图可见区的边界
    private int[] viewRect = new int[4];
    // 地图背景色
    private int bgColor = 0;
    // 地图组合的数组 [组合][部件][0:x,1:y,2:变换,3:图片]
    private static int[][][] regions = null;
    // 地图组合的范围
    private static int[][] regionBounds = null;
    /**
     * For each region, regionBounds keeps the largest and smallest rotated coordinates u and v of
     * its footprint. drawSprites computes the same u and v for each unit, and drawUnit redraws a
     * region over any unit standing inside that box.
     */
    private static final int REGION_STRIDE = 4;
    private static final int RGN_MAX_U     = 0;
    private static final int RGN_MAX_V     = 1;
    private static final int RGN_MIN_U     = 2;
    private static final int RGN_MIN_V     = 3;
    // 地图组合元素的图片
    private Image[] itemImages = null;
    /**
     * Size of the decoration image cache, indexed by image number. loadMap loads only the images a
     * map uses. Loaded images are kept across map changes until a full reset or a pack change
     * clears the slots from pakOffsets[2] onward.
     */
    private static final int ITEM_IMAGE_COUNT = 110;
    // 地图自带的物体数量
    private int mapObjectCount = 0;
    // 地图上可拾取的物品数量
    private int itemCount = 0;
    // 地图上可拾取的物品 [index][0:列,1:行,2:物品号]
    private int[][] items = null;
    /**
     * Each pickup row holds the cell it lies on and its item number. pickUpItems removes the row
     * once the item has been taken.
     */
    private static final int ITEM_STRIDE = 3;
    private static final int IT_COL      = 0;
    private static final int IT_ROW      = 1;
    private static final int IT_ID       = 2;

    // 场景中的特效 [index][0:x,1:y,3:图片]
    private int[][] effects = null;
    /**
     * Effect rows are four ints wide with the image index at position 3, the same place a region
     * part keeps its image, so isOnScreen can test both kinds of row. saveGame and loadGame keep
     * only the x, y and image index.
     */
    private static final int EFF_X      = 0;
    private static final int EFF_Y      = 1;
    private static final int EFF_ID     = 3;
    private static final int EFF_STRIDE = 4;
    /**
     * Number of live rows in effects. OP_38 appends at this index, and OP_39 removes a row by
     * shifting later rows down.
     */
    private int effectCount = 0;
    // 地图阻挡的数组，1 表示可以行走
    private byte[] walkable = null;
    // 屏幕的偏移量
    private int camX;
    /**
     * Camera offset in world pixels, subtracted from every map position when drawing. On the map
     * centerCamera follows cameraUnit; battles set it from stored values after enterBattle zeroes
     * it.
     */
    private int camY;
    // 当前的脚本
    private InputStream script = null;
    // 暂时存储的脚本
    private InputStream savedScript = null;
    // 当前的阶段
    private int phase;
    /**
     * PH_SCRIPT makes tick run only the script. PH_BATTLE marks a battle opened by a script, which
     * returns to PH_SCRIPT when it ends. PH_CURSOR is free play. PH_AUTOMOVING keeps the script
     * paused until updateEvents sees no blocking events.
     */
    private static final int PH_SCRIPT     = 1;
    private static final int PH_BATTLE     = 2;
    private static final int PH_CURSOR     = 3;
    private static final int PH_AUTOMOVING = 4;

    // 脚本命令
    private static final int OP_1   = 1;   // 设置跳转长度
    /**
     * Each command is one byte read by runScript, followed by its little-endian operands. Commands
     * that set more before continuing let the next command run in the same tick. The others end
     * the current run, so the screen is repainted before the next command.
     */
    private static final int OP_16  = 16;  // 进入指定的地图
    private static final int OP_17  = 17;  // 设置事件
    private static final int OP_18  = 18;  // 新建角色
    private static final int OP_19  = 19;  // 角色状态
    private static final int OP_20  = 20;  // 脚本结束
    private static final int OP_21  = 21;  // 剧情对话
    private static final int OP_22  = 22;  // 角色移动
    private static final int OP_23  = 23;  // 等待移动结束
    private static final int OP_24  = 24;  // 角色动画
    private static final int OP_25  = 25;  // 定位
    private static final int OP_26  = 26;  // 进入战斗
    private static final int OP_27  = 27;  // 添加角色的技能
    private static final int OP_28  = 28;  // 获取物品
    private static final int OP_29  = 29;  // 删除角色
    private static final int OP_30  = 30;  // 删除物品
    private static final int OP_31  = 31;  // 删除一类的全部角色
    private static final int OP_32  = 32;  // 计数器增加
    private static final int OP_33  = 33;  // 计数器减少
    private static final int OP_34  = 34;  // 计数器不大于该值时跳过
    private static final int OP_35  = 35;  // 计数器不小于该值时跳过
    private static final int OP_36  = 36;  // 设置计数器
    private static final int OP_37  = 37;  // 显示动画特效
    private static final int OP_38  = 38;  // 添加特效
    private static final int OP_39  = 39;  // 删除特效
    private static final int OP_40  = 40;  // 恢复角色的生命和魔法
    private static final int OP_41  = 41;  // 画面淡入效果
    private static final int OP_42  = 42;  // 画面淡出效果
    private static final int OP_43  = 43;  // 设置角色的位置
    private static final int OP_44  = 44;  // 停止行走事件
    private static final int OP_45  = 45;  // 清除事件
    private static final int OP_46  = 46;  // 计数器不等于该值时跳过
    private static final int OP_47  = 47;  // 存储角色记录
    private static final int OP_48  = 48;  // 调用存储记录
    private static final int OP_49  = 49;  // 获得金币
    private static final int OP_50  = 50;  // 关闭地形触发并设置提示
    private static final int OP_51  = 51;  // 打开地形触发
    private static final int OP_52  = 52;  // 设置特效的位置
    private static final int OP_53  = 53;  // 播放音乐
    private static final int OP_54  = 54;  // 停止音乐
    private static final int OP_55  = 55;  // 结束游戏
    private static final int OP_100 = 100; // 跳转到指定的脚本
    private static final int OP_101 = 101; // 调用另一个脚本
    private static final int OP_188 = 188; // 存盘并下载资源包

    /**
     * Busy flag shared by paint, runScript, saveGame, loadGame, map changes and encounters. paint
     * draws the map or battle only while it is true. Those routines spin until it is true and then
     * clear it while they work. Code that needs a full repaint partway through, such as dialogue,
     * spell effects and fades, sets it to true just around that repaint.
     */
    boolean ready = true;

    /**
     * When true, tick hands input to updateScene after the mode handler. This happens only while
     * state & 0xf00 is 0, so no key is read during the enemies' turn.
     */
    boolean autoScript = true;

    // 地图物体的种类
    public static final int ACTOR_ENEMY  = 0;
    /**
     * Map object kinds read from the map file. When the hero is next to an object,
     * updateMapObjects starts a battle for an enemy, opens dialogue for an NPC, or opens the buy
     * and sell menus for a shop. Item objects get no action there.
     */
    public static final int ACTOR_NPC    = 1;
    public static final int ACTOR_SHOP   = 2;
    public static final int ACTOR_ITEM   = 3;
    private Image[] unitImages = null;
    /**
     * Number of unit image slots handed to every SpriteAnimation. Full resets and pack changes
     * clear the slots from pakOffsets[1] onward.
     */
    private static final int UNIT_IMAGE_COUNT = 18;
    // 角色 [0:主角,1:敌人,2:地图物体]
    private SpriteAnimation[][] units = null;
    // 队伍
    private SpriteAnimation[] party = null;
    /**
     * Party members fill party[0] up to partySize - 1 with no gaps. The formation menu moves slot
     * 2 into slot 1 after a removal to keep this rule, because battle code indexes party directly
     * by turn.
     */
    private static int partySize;
    /**
     * The party holds at most three heroes, matching the three battle positions laid out in
     * enterBattle.
     */
    private static int MAX_PARTY = 3;
    /**
     * Live unit count for each side of units: 0 heroes, 1 enemies of the current battle, 2 objects
     * on the map. Slots from the count upward are null or unused, and every loop over a side stops
     * at its count.
     */
    private int[] unitCounts = new int[3];
    /**
     * On the map this is the hero the player controls; event slots, triggers, pickups and contacts
     * test its cell. In battle it is the party member acting on the party's turn and the hero
     * being attacked on the enemy turn.
     */
    private int selected = 0;   // 我方角色编号
    /**
     * In battle this is the target while the party picks: an enemy, or an ally for healing. During
     * the enemies' turn it is the acting enemy. advanceTurnEntry and updateEnemyTurn both rely on
     * this double use.
     */
    private int cursor = 0;     // 目标编号
    /**
     * Side and index of the unit centerCamera follows. An index at or past that side's count pins
     * the camera at 0, 0, which is what happens before any hero exists.
     */
    private int[] cameraUnit = new int[2];  // 镜头跟随的角色
    /**
     * Four storage slots filled by OP_47 and read back by OP_48. Each carries a unit's stats from
     * state index 2 on, plus a spell list sized to its spell count. Both arrays are written into
     * saves.
     */
    private int[][] slotStats;  // 存储的角色属性
    private byte[][] slotItems; // 存储的角色技能
    public int battleState = 0;

    // 技能图片
    private Image[] spellImages = null;
    // 金币
    private int gold = 0;
    // 物品 [index][0:物品号,1:数量]
    private byte[][] inventory = null;
    /**
     * Number of filled rows in inventory, at most 150. Each row keeps the item number and then the
     * count, which addItem caps at 99.
     */
    private int inventoryCount = 0;

    // 资源类型
    public static final int RES_PACK_1      = 65536;
    public static final int RES_ITEM_IMAGES = 131073;
    public static final int IMG_TILES       = 2;
    public static final int IMG_SPELLS      = 3;
    public static final int IMG_UI          = 4;
    public static final int RES_PACK_3      = 196864;
    public static final int RES_MAP         = 262401;
    public static final int RES_SCRIPT      = 327938;
    /**
     * 259 is 0x100 | 3. The low byte selects the move handler in updateEvents, and the high byte 1
     * marks a blocking event that keeps PH_AUTOMOVING waiting.
     */
    public static final int EV_MOVE         = 259;

    // 地图事件 [index][0:类型,1:角色种类,2:角色编号,3,4:参数]
    private int[][] events = null;
    /**
     * Number of live rows in events. Column 0 holds the kind in its low byte (1 animation, 3 move)
     * and a flag in its high byte (1 blocking, 2 looping), followed by the side, the index and two
     * operands. OP_22 and OP_24 append rows; updateEvents and OP_44 remove them by copying later
     * rows down.
     */
    private int eventCount = 0;
    // 战斗菜单的面板
    private Image panelImage = null;
    // 目标指针
    private Image cursorImage = null;
    // 战斗菜单的选择
    private int menuSel = 0;
    // 战斗失败后是否回到标题
    private boolean canRetry = true;
    // 攻击方式 0x100:普通攻击 0x200|技能号:魔法
    private int battleMode = 0;
    // 伤害数字与技能动画 [index][0:种类,...]
    private int[][] effectStates = null;
    /**
     * Image strip of the spell being animated. drawEffects draws from it while an EFF_ANIM row is
     * active. The spell code sets it just before the animation and clears it afterwards.
     */
    private Image effectImage = null;
    /**
     * Kinds stored in column 0 of an effectStates row. 0 marks the row idle and drawEffects skips
     * it, so every user clears column 0 when its animation ends.
     */
    private static final int EFF_TEXT = 1;
    private static final int EFF_ANIM = 2;

    // 子画面
    private int subView = 0;
    /**
     * subView names the full-screen overlay drawn by drawSubMenu. showSubMenu sets it and polls
     * until handleKey, running on key presses, sets it back to SC_CLOSED.
     */
    private static final int SC_CLOSED        = 0;
    private static final int SC_DETAIL        = 1;
    private static final int SC_EQUIP         = 2;
    private static final int SC_SKILL         = 3;
    private static final int SC_ITEM          = 4;
    private static final int SC_HERO_INFO     = 5;
    private static final int SC_LOGO_FIRST    = 6;
    private static final int SC_LOGO_SECOND   = 7;
    private static final int SC_HERO_SKILL    = 8;
    /**
     * Result of the open sub-screen: the list row for list views (-1 after the right soft key), or
     * the raw key code that closed a detail page, which mainMenu uses to flip pages or change
     * hero.
     */
    private int subCursor = 0;
    /**
     * Row count for the open list; handleKey keeps subCursor below it. The skill lists set it from
     * the unit's spell count while painting, and the item list gets it from its caller.
     */
    private int subCount = 0;

    /**
     * Rows shown by the item list. These are either shop goods built with a count of -1, which
     * drawSubMenu does not print, or the inventory array itself, so the list shows current counts.
     */
    private byte[][] shopItems = null;

    // 启动画面的图片
    private Image overlayImage = null;

    // 数值计算的种类
    private static final int CALC_MAX_HP     = 1;
    private static final int CALC_MAX_MP     = 2;
    private static final int CALC_ATTACK     = 3;
    private static final int CALC_DEFENSE    = 4;
    private static final int CALC_PHYSICAL   = 17;
    private static final int CALC_MAGIC      = 18;
    private static final int CALC_HEAL       = 19;
    private static final int CALC_EXP        = 33;
    private static final int CALC_MONEY      = 34;
    private static final int CALC_EXP_NEEDED = 50;
    private static final int CALC_LEVEL_UP   = 83;

    // 计数器
    private int[] counters = null;

    // 事件触发的数据
    private static int[][] eventSlots = null;
    /**
     * Columns of each of the ten eventSlots rows: the script to start, the condition kind (0 off,
     * 1 hero on a cell, 2 hero next to a unit), the map the slot applies to (255 for any map), and
     * the two condition operands.
     */
    private static final int SP_ACTION           = 0;
    private static final int SP_DEACT            = 1;
    private static final int SP_RELATIVE_CHAPTER = 2;
    private static final int SP_TARGET           = 3;
    private static final int SP_DIST             = 4;
    /**
     * Number of the loaded map, set by loadMap and saved with the game. Event slots compare
     * against it, and loadGame reloads this map for menu saves.
     */
    public byte chapter = 0;

    // 淡入淡出 (高 8 位为透明度)
    private int fadeAlpha = 0;

    // 是否是地图上遇到的战斗
    private boolean inBattle = false;
    /**
     * Index in units[2] of the map enemy that started the current battle. exitBattle removes that
     * object when inBattle is set.
     */
    private int battleUnit = 0;
    /**
     * Global music switch toggled in the settings menu. Every play and stop call checks it, except
     * the stop made when leaving a battle.
     */
    static boolean soundOn = true;
    /**
     * Track last started, which showNotify replays when the application returns. It is -1 after
     * music is switched off.
     */
    static int musicTrack;
    private static final int MUSIC_TITLE  = 0;
    private static final int MUSIC_BATTLE = 1;
    private static final int MUSIC_MAP    = 2;

    // 资源包对应的音乐
    private static int[] musicByPack = {
        0, 3, 4, 5, 6, 7, 8, 8, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18, 18, 18
    };

    /**
     * Lines shown one per row by the help option of the title menu and of the system menu.
     */
    private static final String[] helpText = {
        "游戏背景：",
        "神殿遭到袭击，居住",
        "在大圣堂中的艾文、",
        "艾梅尔兄妹受导师艾",
        "司斐利的托付，带着",
        "二大神宝，逃离了大",
        "圣堂．八年过去了，",
        "十七岁的艾文在雷慕",
        "拉斯贤者的指引下踏",
        "上了寻找妹妹的旅程。",
        "",
        "操作说明：",
        "向右上移动     3/上",
        "向左上移动     1/左",
        "向左下移动     7/下",
        "向右下移动     9/右",
        "菜单           左软键",
        "上移菜单选择    2/上",
        "下移菜单选择    8/下",
        "返回/退出      右软键",
        "确认          左软键",
        "对话/查询：      *",
        " 连接网络请用移动梦网 ",
        "",
        "关于我们： ",
        "示例工作室",
        "客服电话：         ",
        "000-00000000 ",
        "电子邮箱：           ",
        "service@studio.example",
        "网址：",
        "www.studio.example",
    };

    /**
     * MIDlet used by hideNotify to find the current display.
     */
    GameMIDlet midlet = null;

    /**
     * Builds the fixed-size pools the rest of the class indexes into: 8 heroes, 8 enemies, 16 map
     * objects, 5 events, 3 effect rows, 10 event slots, 8 scene effects and 150 inventory rows.
     * Ground tiles, spell strips, the battle panel, the cursor and the frame images load once
     * here. Decoration and unit images load per map.
     */
    public GameCanvas( GameMIDlet midlet )
    {
        this.midlet = midlet;
        ui = new GameUi( this );
        itemImages = new Image[ ITEM_IMAGE_COUNT ];
        for( int i = 0; i < ITEM_IMAGE_COUNT; ++i ) {
            itemImages[ i ] = null;
        }
        tileImages = new Image[ TILE_IMG_NUM ];
        for( int i = 0; i < TILE_IMG_NUM; ++i ) {
            tileImages[ i ] = ui.loadImage( IMG_TILES, i );
        }
        // tiles[0] is drawn every frame over the map by drawGround. tiles[1] is baked into
        // mapImage by buildMapImage. loadMap fills both from tileImages.
        tiles = new Image[2];
        unitImages = new Image[ UNIT_IMAGE_COUNT ];
        for( int i = 0; i < UNIT_IMAGE_COUNT; ++i ) {
            unitImages[ i ] = null;
        }
        units = new SpriteAnimation[3][];
        units[0] = new SpriteAnimation[8];
        units[1] = new SpriteAnimation[8];
        units[2] = new SpriteAnimation[16];
        party = new SpriteAnimation[ MAX_PARTY ];
        selected = 0;
        events = new int[5][8];
        eventCount = 0;
        // Three effect rows, one per victim index of a side, so an attack on a whole side can
        // animate all victims together.
        effectStates = new int[3][12];
        eventSlots = new int[10][5];
        effects = new int[8][EFF_STRIDE];
        inventory = new byte[150][2];
        counters = new int[5];
        panelImage = ui.loadImage( IMG_UI, 1 );
        cursorImage = ui.loadImage( IMG_UI, 2 );
        bgTop = ui.loadImage( IMG_UI, 5 );
        bgBottom = ui.loadImage( IMG_UI, 6 );
        spellImages = new Image[10];
        for( int i = 0; i < 10; ++i ) {
            spellImages[ i ] = ui.loadImage( IMG_SPELLS, i );
        }
        // The background cache is one tile wider and taller than the screen. This lets drawMapArea
        // shift it left and up by the sub-tile part of the camera and still cover the view.
        mapImage = Image.createImage( screenW + TILE_W, screenH + TILE_H );
        slotStats = new int[4][SpriteAnimation.STATE_SLOTS];
        slotItems = new byte[4][];
        state = MODE_LOAD;
    }

    /**
     * Draws the map or battle only while ready is true. Dialogs, the open sub-screen and battle
     * effects are always drawn on top with the clip reset, so overlays stay visible while a long
     * routine holds ready false.
     */
    public void paint( Graphics g )
    {
        g.setFont( ui.font );
        if( ready ) {
            switch( state & 0xf000 ) {
            case MODE_MAP:
                drawGround( g );
                drawSprites( g, true );
                // In free play the frame shows the menu and exit labels, or only the confirm label
                // while a message box sits above the bottom area. Outside free play, for example
                // during scripts, layout 0 draws the frame with no labels.
                if( phase == PH_CURSOR ) {
                    if( ui.state == GameUi.STATE_MESSAGE && ui.boxY < 175 ) {
                        drawFrame( g, 1 );
                        break;
                    }
                    drawFrame( g, 4 );
                    break;
                }
                drawFrame( g, 0 );
                break;
            case MODE_BATTLE:
                drawGround( g );
                drawSprites( g, false );
                drawUnits( g );
                // Sub-step 0, choosing an action, shows the confirm and exit labels; the other
                // sub-steps show confirm and back. drawUnits may draw the frame again for the same
                // step.
                switch( state & 0xff ) {
                case 0:
                    drawFrame( g, 5 );
                    break;
                default:
                    drawFrame( g, 2 );
                    break;
                }
                break;
            default:
                break;
            }
            // The top byte of fadeAlpha is the fade amount and the low 24 bits are its color. For
            // example 0x0F000000 fades to black at amount 15, and 0 disables the fill.
            int alpha = fadeAlpha >> 24 & 0xff;
            if( alpha > 0 ) {
                int color = fadeAlpha & 0xffffff | 0xff000000;
                ui.fillTranslucent( g, 0, 0, screenW, screenH, color, alpha );
            }
        }
        g.setClip( 0, 0, screenW, screenH );
        ui.paintDialogs( g );
        drawSubMenu( g );
        drawEffects( g );
    }

    protected void keyPressed( int keyCode )
    {
        // ui sees the key first, then handleKey updates any open sub-screen. Movement and the
        // battle menus read ui.keyAction later, during tick.
        ui.onKeyPressed( keyCode );
        handleKey( keyCode );
    }

    protected void keyReleased( int keyCode )
    {
        // Clearing the action on release makes the hero stop when the key is lifted, because
        // moveHero acts on ui.keyAction every tick.
        ui.keyAction = 0;
    }

    /**
     * 进入后台时停止音乐
     */
    public void hideNotify()
    {
        // Acts only while this canvas is on screen. Music is left alone in the loading mode, and
        // paused tells showNotify that music has to be restarted.
        if( Display.getDisplay( midlet ).getCurrent() == this ) {
            if( soundOn && ( state & 0xff00 ) != MODE_LOAD ) {
                ui.stopMusic();
            }
            GameMIDlet.paused = true;
        }
    }

    /**
     * 从后台回来时恢复音乐
     */
    public void showNotify()
    {
        // Restarts the title track in title mode and otherwise the track in musicTrack, then
        // clears the pause mark so a repeated showNotify does nothing.
        if( GameMIDlet.paused ) {
            if( soundOn && ( state & 0xff00 ) != MODE_LOAD ) {
                if( ( state & 0xff00 ) == MODE_TITLE ) {
                    ui.playMusic( MUSIC_TITLE );
                } else {
                    ui.playMusic( musicTrack );
                }
            }
            GameMIDlet.paused = false;
        }
    }

    /**
     * One game step. While a script runs, only the camera and the script advance. Otherwise the
     * mode handler runs, followed by key handling on the party's turn. Every step ends with a
     * synchronous repaint and bumps frameCount, the only source of variation in the battle
     * formulas.
     */
    public void tick()
    {
        if( phase == PH_SCRIPT ) {
            // 执行脚本
            centerCamera();
            runScript();
        } else {
            switch( state & 0xf000 ) {
            case MODE_MAP:
            {
                // A matching event slot wins over terrain triggers in the same tick. Starting its
                // script sets PH_SCRIPT, so from the next tick only the script runs.
                int newIndex = matchEventSlot();
                if( newIndex >= 0 ) {
                    startScript( newIndex );
                } else {
                    checkTriggers();
                }
                // Events, patrols and pickups still update in the tick that starts a script.
                updateEvents();
                updateMapObjects();
                pickUpItems();
                centerCamera();
                break;
            }
            case MODE_BATTLE:
                updateBattleResult();
                break;
            case MODE_TITLE:
                titleMenu();
                break;
            case MODE_LOAD:
                showLogos();
                break;
            default:
                break;
            }
            // Only the party's turn reads keys. While state & 0xf00 is 0x100, the enemy turn runs
            // from updateBattleResult instead.
            if( autoScript && ( state & 0xf00 ) == 0 ) {
                updateScene();
            }
        }
        repaint();
        serviceRepaints();
        ++frameCount;
    }

    protected void updateScene()
    {
        // On the map, keys move the hero only in free play. In battle they drive the action and
        // targeting menus.
        switch( state & 0xf000 ) {
        case MODE_MAP:
            if( phase == PH_CURSOR ) {
                moveHero();
            }
            break;
        case MODE_BATTLE:
            updateMenuInput();
            break;
        default:
            break;
        }
    }

    /**
     * 敌人的回合
     */
    protected void updateEnemyTurn()
    {
        // Returns at once outside battle mode, for example when the previous step has just ended
        // the battle.
        if( ( state & 0xf000 ) != MODE_BATTLE ) {
            return;
        }
        // 找到未死亡的我方角色
        for( int i = 0; i < partySize; i++ ) {
            // The first living party member becomes the victim. cursor already names the acting
            // enemy, set by advanceTurnEntry.
            if( party[i].layerFlags != 256 ) {
                selected = i;
                break;
            }
        }
        SpriteAnimation enemy = units[1][cursor];
        // Enemies that know spells cast on even frames and pick one by frameCount % spellCount.
        // frameCount is the only source of chance here.
        if( enemy.spellCount > 0 && frameCount % 2 == 0 ) {
            // battleMode 512 (0x200) marks magic, and its low byte carries the spell number that
            // runMagicAttack reads.
            battleMode = 512;
            // The spell comes from the frame count, so frame 4 with three known spells picks
            // spells[1].
            int pick = frameCount % enemy.spellCount;
            battleMode |= enemy.spells[pick];
            // A result of 1 means too little MP. The enemy then attacks physically, so its turn is
            // never lost.
            if( runMagicAttack( false ) == 1 ) {
                battleMode = 256;
                runPhysicalAttack( false );
            }
        } else {
            battleMode = 256;
            runPhysicalAttack( false );
        }
        // Hands the turn to the next living enemy, or back to the party after the last one.
        advanceTurnEntry();
    }

    /**
     * 判断战斗是否结束
     * @return 0:未结束 1:敌人全灭 2:我方全灭
     */
    protected int checkBattleEnd()
    {
        // Each loop stops at the first unit not marked 256, and reaching the count means every
        // unit on that side is down. The party is checked first, so an empty party or a double
        // knockout reports a loss.
        int i;
        for( i = 0; i < partySize && party[i].layerFlags == 256; i++ ) {}
        if( i == partySize ) {
            return 2;
        }
        int j;
        for( j = 0; j < unitCounts[1] && units[1][j].layerFlags == 256; j++ ) {}
        if( j == unitCounts[1] ) {
            return 1;
        }
        return 0;
    }

    /**
     * 查找当前满足条件的事件脚本
     */
    protected int matchEventSlot()
    {
        // Only the controlled hero is tested. Slots are scanned in index order, so the lowest
        // matching slot wins. A fired slot stays armed until OP_45 or a full reset clears its
        // kind, so it fires again whenever free play resumes with its condition still true.
        if( selected < unitCounts[0] ) {
            SpriteAnimation unit = units[0][selected];
            for( int i = 0; i < 10; i++ ) {
                int[] slot = eventSlots[i];
                // A stored chapter of 255 makes the slot apply on every map.
                if( slot[SP_RELATIVE_CHAPTER] == 255 || chapter == slot[SP_RELATIVE_CHAPTER] ) {
                    switch( slot[SP_DEACT] ) {
                    case 1:
                        // 到达指定的位置
                        if( unit.origin[0] == slot[SP_TARGET] && unit.origin[1] == slot[SP_DIST] ) {
                            return slot[SP_ACTION];
                        }
                        break;
                    // Kind 2 fires when both axes are within one cell, so diagonal neighbours
                    // count. A hero at (5, 7) and a unit at (6, 8) give dx 1 and dy 1 and fire; a
                    // unit at (7, 7) gives dx 2 and does not.
                    case 2:
                    {
                        // 靠近指定的角色
                        SpriteAnimation other = units[slot[SP_TARGET]][slot[SP_DIST]];
                        int dx = Math.abs( unit.origin[0] - other.origin[0] );
                        int dy = Math.abs( unit.origin[1] - other.origin[1] );
                        if( dx <= 1 && dy <= 1 ) {
                            return slot[SP_ACTION];
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    // 启动画面
    protected void showLogos()
    {
        // Runs inside one tick and blocks it for about 2.6 seconds. Each logo is painted once by
        // showSubMenu, which returns immediately for logo views, and the sleep keeps it on screen.
        GameUi.sleepMs( 5 );
        overlayImage = ui.loadImage( IMG_UI, 3 );
        showSubMenu( SC_LOGO_FIRST );
        GameUi.sleepMs( 1300 );
        overlayImage = ui.loadImage( IMG_UI, 4 );
        showSubMenu( SC_LOGO_SECOND );
        GameUi.sleepMs( 1300 );
        // The logo image is dropped and collected before the title loads. State moves to
        // MODE_TITLE so the next tick opens the title menu.
        overlayImage = null;
        System.gc();
        state = MODE_TITLE;
    }

    // 游戏主菜单
    protected void titleMenu()
    {
        // Blocks until the player starts, loads or quits. Triggers, fade, stored stats, events,
        // camera, cursors and unit counts are reset first, so a game started after returning to
        // the title begins clean.
        try {
            titleImage = Image.createImage( "/title.gif" );
        } catch( Exception e1 ) {
            e1.printStackTrace();
        }
        exitsOpen = true;
        triggerCount = 0;
        triggers = null;
        fadeAlpha = 0;
        slotStats = new int[4][SpriteAnimation.STATE_SLOTS];
        eventCount = 0;
        selected = 0;
        cursor = 0;
        phase = PH_CURSOR;
        camX = 0;
        camY = 0;
        unitCounts[0] = 0;
        partySize = 0;
        unitCounts[1] = 0;
        unitCounts[2] = 0;
        cameraUnit[0] = 0;
        cameraUnit[1] = 0;
        if( soundOn ) {
            musicTrack = MUSIC_TITLE;
            ui.playMusic( MUSIC_TITLE );
        }
        String[] menuItems = { "新的游戏", "继续游戏", "游戏帮助", "环境设置", "离开游戏" };
        // The menu loops until an option leaves it; help and settings come back here.
        while( true ) {
            switch( ui.showImageMenu( menuItems, titleImage, null, null ) ) {
            case 0:
                titleImage = null;
                System.gc();
                // Script 0 opens a new game. startScript sets PH_SCRIPT, so the next tick starts
                // running it.
                startScript( 0 );
                if( soundOn ) {
                    musicTrack = MUSIC_MAP;
                    ui.playMusic( MUSIC_MAP );
                }
                return;
            case 1:
                titleImage = null;
                System.gc();
                // loadGame returns 0 on success, 1 when no save exists and -1 on failure. Only
                // success leaves the menu. For the other two results the title image is reloaded,
                // because it was dropped before loading.
                switch( loadGame() ) {
                case -1:
                    ui.showCenteredMessage( " 读进度失败!" );
                    try {
                        titleImage = Image.createImage( "/title.gif" );
                    } catch( Exception e1 ) {
                        e1.printStackTrace();
                    }
                    continue;
                case 1:
                    ui.showCenteredMessage( " 存档为空." );
                    try {
                        titleImage = Image.createImage( "/title.gif" );
                    } catch( Exception e1 ) {
                        e1.printStackTrace();
                    }
                    continue;
                default:
                    return;
                }
            case 2:
                ui.showText( helpText );
                continue;
            case 3:
                settingsMenu();
                continue;
            case 4:
                GameMIDlet.quit();
                return;
            default:
                continue;
            }
        }
    }

    /**
     * Each pass shows one toggle line with the current setting, and choosing it flips soundOn and
     * shows the menu again. Only leaving with -1 applies the result, stopping the music or
     * starting the title or map track.
     */
    protected void settingsMenu()
    {
        while( true ) {
            String[] items = new String[1];
            if( soundOn ) {
                items[0] = "音乐开关: 开启";
            } else {
                items[0] = "音乐开关: 关闭";
            }
            ui.closeOnMove = true;
            int choice = ui.showMenu( items, screenW / 8, screenH / 2, screenW * 3 / 4, ui.fontHeight + 16 );
            ui.closeOnMove = false;
            if( choice == -1 ) {
                if( !soundOn ) {
                    musicTrack = -1;
                    ui.stopMusic();
                } else if( ( state & 0xff00 ) == MODE_TITLE ) {
                    musicTrack = MUSIC_TITLE;
                    ui.playMusic( MUSIC_TITLE );
                } else {
                    musicTrack = MUSIC_MAP;
                    ui.playMusic( MUSIC_MAP );
                }
                return;
            }
            soundOn = !soundOn;
        }
    }

    protected void updateBattleResult()
    {
        // 敌人的回合
        if( ( state & 0xf00 ) == 256 ) {
            // State 256 (0x100) is the enemies' turn, which runs without input inside this tick.
            updateEnemyTurn();
        }
        // 1 is a victory and 2 a defeat, as reported by checkBattleEnd.
        switch( checkBattleEnd() ) {
        case 1:
        {
            // 敌人被打败
            if( soundOn ) {
                musicTrack = MUSIC_MAP;
                ui.playMusic( MUSIC_MAP );
            }
            // Experience is the sum of each enemy's HP base divided by 5, so bases 30 and 45 give
            // 6 + 9 = 15. Because calculate lifts results at or below zero, an enemy with HP base
            // 3 still gives 1 to 3.
            int expTotal = 0;
            for( int i = 0; i < unitCounts[1]; i++ ) {
                expTotal += calculate( CALC_EXP, units[1][i], null, 0 );
            }
            int exp = expTotal;
            ui.showWait( "战斗胜利 每人获得" + exp + "经验值" );
            for( int i = 0; i < partySize; i++ ) {
                // Every party member receives the full total, not a share of it.
                party[i].state[SpriteAnimation.SLOT_EXP] += exp;
                // 角色升级
                if( party[i].state[SpriteAnimation.SLOT_EXP]
                        >= calculate( CALC_EXP_NEEDED, null, null, party[i].state[SpriteAnimation.SLOT_LEVEL] ) ) {
                    // Experience needed is 8 + 7 × level, so a level 2 hero levels up at 22. At
                    // most one level is gained per battle, and experience then restarts at 0, so
                    // any surplus is dropped.
                    party[i].state[SpriteAnimation.SLOT_LEVEL]++;
                    calculate( CALC_LEVEL_UP, party[i], null, 0 );
                    ui.showWait( party[i].name + " 升级到 " + party[i].state[SpriteAnimation.SLOT_LEVEL] );
                    party[i].state[SpriteAnimation.SLOT_EXP] = 0;
                    // Levels 5, 10, 15 and 20 teach spells 0 to 3, appended to spells.
                    switch( party[i].state[SpriteAnimation.SLOT_LEVEL] ) {
                    case 5:
                        party[i].spells[party[i].spellCount] = 0;
                        party[i].spellCount++;
                        break;
                    case 10:
                        party[i].spells[party[i].spellCount] = 1;
                        party[i].spellCount++;
                        break;
                    case 15:
                        party[i].spells[party[i].spellCount] = 2;
                        party[i].spellCount++;
                        break;
                    case 20:
                        party[i].spells[party[i].spellCount] = 3;
                        party[i].spellCount++;
                        break;
                    default:
                        break;
                    }
                    // Recomputes max HP and MP from the raised bases and refills both.
                    refreshUnitStats( party[i] );
                }
            }
            // 获得金钱
            int money = 0;
            boolean gotItem = false;
            for( int i = 0; i < unitCounts[1]; i++ ) {
                // Gold is half of each enemy's HP base, rounded down, so bases 30 and 45 give 15 +
                // 22 = 37.
                money += calculate( CALC_MONEY, units[1][i], null, 0 );
            }
            ui.showWait( "获得金钱 " + money );
            String itemText = " 获得物品:    ";
            for( int i = 0; i < unitCounts[1]; i++ ) {
                // A negative drop slot means the enemy drops nothing. Each drop adds one of that
                // item to the inventory.
                if( units[1][i].state[SpriteAnimation.SLOT_DROP_ITEM] >= 0 ) {
                    addItem( units[1][i].state[SpriteAnimation.SLOT_DROP_ITEM], 1 );
                    itemText = itemText + ui.readStringAt( 3, units[1][i].state[SpriteAnimation.SLOT_DROP_ITEM] ) + "  ";
                    gotItem = true;
                }
            }
            if( !gotItem ) {
                itemText = itemText + "无";
            }
            ui.showWait( itemText );
            gold += money;
            for( int i = 0; i < partySize; i++ ) {
                SpriteAnimation unit = party[i];
                int healHp = unit.state[SpriteAnimation.SLOT_MAX_HP] / 10;
                int healMp = unit.state[SpriteAnimation.SLOT_MAX_MP] / 10;
                unit.state[SpriteAnimation.SLOT_HP] += healHp;
                unit.state[SpriteAnimation.SLOT_MP] += healMp;
                if( unit.state[SpriteAnimation.SLOT_HP] > unit.state[SpriteAnimation.SLOT_MAX_HP] ) {
                    unit.state[SpriteAnimation.SLOT_HP] = unit.state[SpriteAnimation.SLOT_MAX_HP];
                }
                if( unit.state[SpriteAnimation.SLOT_MP] > unit.state[SpriteAnimation.SLOT_MAX_MP] ) {
                    unit.state[SpriteAnimation.SLOT_MP] = unit.state[SpriteAnimation.SLOT_MAX_MP];
                }
            }
            // exitBattle rebuilds the map state. A battle opened by OP_26 then hands control back
            // to its script.
            exitBattle();
            if( phase == PH_BATTLE ) {
                phase = PH_SCRIPT;
            }
            break;
        }
        case 2:
            // 我方全灭
            exitBattle();
            // canRetry is set only by OP_26, so map encounters use its last value. When it is set,
            // a defeat sends the player back to the title.
            if( canRetry ) {
                ui.showWait( "战斗失败,重新开始游戏" );
                returnToMenu();
                break;
            }
            if( phase == PH_BATTLE ) {
                phase = PH_SCRIPT;
            }
            break;
        default:
            break;
        }
    }

    // 地图上移动主角
    protected void moveHero()
    {
        // Nothing moves before any hero exists.
        if( unitCounts[0] < 1 ) {
            return;
        }
        SpriteAnimation unit = units[0][selected];
        // Copies of the old pixel and cell positions let a blocked step be undone.
        int[] oldPos = new int[2];
        int[] oldOrigin = new int[2];
        System.arraycopy( unit.position, 0, oldPos, 0, 2 );
        System.arraycopy( unit.origin, 0, oldOrigin, 0, 2 );
        // Each direction code and its number key move one way, for example -4 or 9 moves
        // down-right. The soft keys open the exit prompt or the main menu instead of moving.
        switch( ui.keyAction ) {
        case -7: // 右软键
            confirmExit();
            return;
        case -6: // 左软键
            mainMenu();
            return;
        case -4:
        case Canvas.KEY_NUM9:
            unit.move( SpriteAnimation.FACING_DOWN_RIGHT );
            break;
        case -3:
        case Canvas.KEY_NUM1:
            unit.move( SpriteAnimation.FACING_UP_LEFT );
            break;
        case -2:
        case Canvas.KEY_NUM7:
            unit.move( SpriteAnimation.FACING_DOWN_LEFT );
            break;
        case -1:
        case Canvas.KEY_NUM3:
            unit.move( SpriteAnimation.FACING_UP_RIGHT );
            break;
        default:
            return;
        }
        // The step is taken first and reverted if the new cell is blocked, off the map, or held by
        // another visible unit.
        if( !canStandAt( unit.origin, 0, selected ) ) {
            System.arraycopy( oldPos, 0, unit.position, 0, 2 );
            System.arraycopy( oldOrigin, 0, unit.origin, 0, 2 );
        }
    }

    protected void mainMenu()
    {
        String[] menuItems = { "状态", "魔法", "物品", "编队", "其它" };
        menuLoop:
        while( true ) {
            // Blocking menu loop on the tick thread. -1 from the top list returns to play, and
            // every sub-menu comes back to this list.
            int item = ui.showMenu( menuItems, 4, 15, ui.font.stringWidth( menuItems[0] ) + 16,
                    4 + ( ui.fontHeight + 2 ) * menuItems.length );
            if( item == -1 ) {
                return;
            }
            switch( item ) {
            // Status pages: left and right codes switch between the stats page and the equipment
            // page, up and down cycle through all heroes, and either soft key leaves. selected is
            // borrowed for the pages and restored afterwards.
            case 0: // 状态
            {
                int key = 0;
                int savedSel = selected;
                boolean showStatus = true;
                while( key != -6 && key != -7 ) {
                    if( showStatus ) {
                        key = showSubMenu( SC_DETAIL );
                    } else {
                        key = showSubMenu( SC_EQUIP );
                    }
                    switch( key ) {
                    case -4:
                    case -3:
                        showStatus = !showStatus;
                        continue;
                    case -2:
                        selected++;
                        if( selected >= unitCounts[0] ) {
                            selected = 0;
                        }
                        continue;
                    case -1:
                        selected--;
                        if( selected < 0 ) {
                            selected = unitCounts[0] - 1;
                        }
                        continue;
                    default:
                        continue;
                    }
                }
                selected = savedSel;
                continue;
            }
            // The spell list reads the hero at selected, so the chosen hero is placed there
            // temporarily and the old value restored afterwards.
            case 1: // 魔法
            {
                String[] allNames = new String[unitCounts[0]];
                int savedSel = selected;
                for( int i = 0; i < unitCounts[0]; i++ ) {
                    allNames[i] = units[0][i].name;
                }
                int unitPick = ui.showMenu( allNames, screenW / 16, screenH / 16, screenW / 2,
                        12 + ( ui.fontHeight + 8 ) * allNames.length );
                if( unitPick >= 0 ) {
                    selected = unitPick;
                    if( units[0][unitPick].spellCount <= 0 ) {
                        ui.showWait( units[0][unitPick].name + "未学任何魔法" );
                    } else {
                        showSubMenu( SC_SKILL );
                    }
                }
                selected = savedSel;
                continue;
            }
            case 2: // 物品
                equipMenu();
                continue;
            // Formation editing. party[0] is first filled with the first hero, as enterBattle also
            // does, so the leader always holds slot 0.
            case 3: // 编队
            {
                String[] ops = { "添加", "删除" };
                if( party[0] == null && units[0][0] != null ) {
                    party[0] = units[0][0];
                    partySize++;
                }
                formationLoop:
                while( true ) {
                    int op = ui.showMenu( ops, 4, 15, 48, 12 + ( ui.fontHeight + 8 ) * ops.length );
                    if( op == -1 ) {
                        continue menuLoop;
                    }
                    switch( op ) {
                    case 0: // 添加编队
                    {
                        String[] names = new String[unitCounts[0]];
                        for( int i = 0; i < unitCounts[0]; i++ ) {
                            names[i] = units[0][i].name;
                        }
                        while( true ) {
                            int heroPick = ui.showMenu( names, 4, 15, screenW / 2 - 25,
                                    12 + ( ui.fontHeight + 8 ) * names.length );
                            if( heroPick == -1 ) {
                                continue formationLoop;
                            }
                            // Index 0 is the leader, who is already in slot 0.
                            if( heroPick == 0 ) {
                                ui.showCenteredMessage( "已经存在!" );
                                continue formationLoop;
                            }
                            String[] confirm = { "确定", "取消" };
                            int answer = ui.showMenu( confirm, 4, 15, 48, 12 + ( ui.fontHeight + 8 ) * confirm.length );
                            if( answer != 1 && answer != -1 ) {
                                int count = 0;
                                // count ends as the number of filled slots before a free one. It
                                // is -1 when the hero is already in the party, and MAX_PARTY when
                                // all slots are full, so adding a fourth hero to [A, B, C] leaves
                                // count at 3.
                                for( int i = 0; i < MAX_PARTY; i++ ) {
                                    if( party[i] == null ) {
                                        party[i] = units[0][heroPick];
                                        partySize++;
                                        break;
                                    }
                                    count++;
                                    if( party[i] == units[0][heroPick] ) {
                                        count = -1;
                                        break;
                                    }
                                }
                                if( count < 0 ) {
                                    ui.showCenteredMessage( "已经存在!" );
                                } else {
                                    if( count >= MAX_PARTY ) {
                                        ui.showCenteredMessage( "人数已满!" );
                                        continue;
                                    }
                                    ui.showCenteredMessage( "添加成功!" );
                                }
                            }
                        }
                    }
                    case 1: // 删除编队
                    {
                        // Every slot gets a label, and empty slots all share the same string
                        // literal, so the reference tests against that literal below can find
                        // them.
                        String[] names = new String[MAX_PARTY];
                        for( int i = 0; i < MAX_PARTY; i++ ) {
                            if( party[i] != null ) {
                                names[i] = party[i].name;
                            } else {
                                names[i] = "无角色";
                            }
                        }
                        while( true ) {
                            int heroPick = ui.showMenu( names, 4, 15, screenW / 2 - 25,
                                    12 + ( ui.fontHeight + 8 ) * names.length );
                            if( heroPick == -1 ) {
                                continue formationLoop;
                            }
                            // The leader in slot 0 cannot be removed.
                            if( heroPick == 0 && party[heroPick] != null ) {
                                ui.showCenteredMessage( "主角不能删除!" );
                                continue formationLoop;
                            }
                            if( names[heroPick] != "无角色" ) {
                                String[] confirm = { "确定", "取消" };
                                int answer = ui.showMenu( confirm, 4, 15, 48, 12 + ( ui.fontHeight + 8 ) * confirm.length );
                                if( answer != 1 && answer != -1 ) {
                                    int i = 0;
                                    while( i < MAX_PARTY ) {
                                        // Names are compared by reference because names holds the
                                        // same String objects taken from party; this finds the
                                        // slot of the chosen member.
                                        if( names[heroPick] != party[i].name ) {
                                            i++;
                                            continue;
                                        }
                                        party[i] = null;
                                        names[heroPick] = "无角色";
                                        partySize--;
                                        ui.showCenteredMessage( "删除成功!" );
                                        break;
                                    }
                                    // 队伍中间不留空位
                                    if( party[1] == null && party[2] != null ) {
                                        // Slot 0 is never removed, so the only gap that can appear
                                        // is slot 1. Moving slot 2 down keeps the members packed
                                        // from slot 0.
                                        party[1] = party[2];
                                        names[1] = party[2].name;
                                        party[2] = null;
                                        names[2] = "无角色";
                                    }
                                }
                            }
                        }
                    }
                    default:
                        continue;
                    }
                }
            }
            case 4: // 其它
            {
                String[] sysItems = { "存储", "读取", "帮助", "声音", "离开" };
                while( true ) {
                    int sel = ui.showMenu( sysItems, 4, 15, ui.font.stringWidth( sysItems[0] ) + 16,
                            4 + ( ui.fontHeight + 2 ) * sysItems.length );
                    if( sel == -1 ) {
                        continue menuLoop;
                    }
                    switch( sel ) {
                    case 0:
                        ui.showProgress( "正在存储..." );
                        // saveGame returns 0 on success, 1 when storage is full and -1 on any
                        // other failure. The -1 passed in marks a menu save, which loadGame
                        // answers by reloading the saved map.
                        switch( saveGame( -1 ) ) {
                        case -1:
                            ui.showCenteredMessage( " 存储失败!" );
                            continue;
                        case 0:
                            ui.showCenteredMessage( " 存储成功!" );
                            continue;
                        case 1:
                            ui.showCenteredMessage( "存档空间已经满！" );
                            continue;
                        default:
                            continue;
                        }
                    case 1:
                    {
                        int status = loadGame();
                        // Loaded heroes are new objects, so party slots pointing at the old ones
                        // are cleared. enterBattle or the formation menu puts the leader back in
                        // slot 0.
                        if( status == 0 ) {
                            for( int k = 0; k < partySize; k++ ) {
                                party[k] = null;
                            }
                            partySize = 0;
                            return;
                        }
                        switch( status ) {
                        case -1:
                            ui.showCenteredMessage( " 读进度失败!" );
                            continue;
                        case 1:
                            ui.showCenteredMessage( " 存档为空." );
                            continue;
                        default:
                            continue;
                        }
                    }
                    case 2:
                        ui.showText( helpText );
                        continue;
                    case 3:
                        settingsMenu();
                        continue;
                    case 4:
                        // Leaving goes back to the title through a full reset.
                        returnToMenu();
                        return;
                    default:
                        continue;
                    }
                }
            }
            default:
                continue;
            }
        }
    }

    // 退出游戏的确认
    protected boolean confirmExit()
    {
        // Returns true only when the player chose to quit to the title, which lets OP_21 stop
        // showing dialogue.
        String[] items = { "返回游戏", "退出游戏" };
        ui.noCancel = true;
        switch( ui.showMenu( items, screenW / 4, screenH / 2, screenW / 2, 8 + ( ui.fontHeight + 8 ) * items.length ) ) {
        case 1:
            returnToMenu();
            return true;
        default:
            return false;
        }
    }

    // 装备物品
    protected void equipMenu()
    {
        // Only heroes not marked 256 are offered. activeIds maps each menu row back to that hero's
        // index in units[0].
        int count = 0;
        int[] activeIds = new int[unitCounts[0]];
        for( int i = 0; i < unitCounts[0]; i++ ) {
            if( units[0][i].layerFlags != 256 ) {
                activeIds[count] = i;
                count++;
            }
        }
        String[] names = new String[count];
        for( int i = 0; i < count; i++ ) {
            names[i] = units[0][activeIds[i]].name;
        }
        while( true ) {
            if( inventoryCount <= 0 ) {
                ui.showWait( "现在还没有物品" );
                return;
            }
            // The inventory array itself is listed, so list rows and inventory rows share indices.
            // shopItems is cleared again right after the pick.
            shopItems = inventory;
            subCount = inventoryCount;
            int itemPick = showSubMenu( SC_ITEM );
            shopItems = null;
            if( itemPick == -1 ) {
                return;
            }
            int heroPick = ui.showMenu( names, 16, 16, screenW / 2, 8 + names.length * ( ui.fontHeight + 8 ) );
            if( heroPick == -1 ) {
                continue;
            }
            int targetId = activeIds[heroPick];
            // Column 0 of the item's getTableRow result is its kind. Only kinds 14 to 16 can be
            // equipped, and equipItem uses the kind as the state slot to fill.
            int kind = ui.getTableRow( 2, inventory[itemPick][0], 8, 2 )[0];
            if( kind >= 14 && kind <= 16 ) {
                ui.showWait( "装备成功" );
                equipItem( targetId, inventory[itemPick][0] );
                continue;
            }
            ui.showWait( "该物品不能装备" );
        }
    }

    protected void updateMenuInput()
    {
        // Reads this tick's key according to the battle sub-step: action menu, enemy targeting or
        // ally targeting.
        switch( state & 0xff ) {
        case 0:
            // 选择行动
            switch( ui.keyAction ) {
            case -7:
                confirmExit();
                break;
            case -6:
                // The left soft key confirms the highlighted option: 0 attack, 1 magic, 2 status
                // or flee, 3 skip the turn. The four direction codes select these options
                // directly.
                switch( menuSel ) {
                case 0:
                    // 攻击
                    state &= 0xff00;
                    // Sub-step 1 opens enemy targeting on the first living enemy. battleMode 256
                    // (0x100) marks a physical attack.
                    state |= 1;
                    for( int i = 0; i < unitCounts[1]; i++ ) {
                        if( units[1][i].layerFlags != 256 ) {
                            cursor = i;
                            break;
                        }
                    }
                    battleMode = 256;
                    break;
                case 1:
                {
                    // 魔法
                    if( party[selected].spellCount <= 0 ) {
                        ui.showWait( party[selected].name + "未学任何魔法" );
                        break;
                    }
                    int spellSel = showSubMenu( SC_HERO_SKILL );
                    if( spellSel == -1 ) {
                        break;
                    }
                    byte spell = party[selected].spells[spellSel];
                    state &= 0xff00;
                    // Spell 6 is the healing spell, so it opens ally targeting in sub-step 3
                    // instead of enemy targeting.
                    if( spell == 6 ) {
                        // 恢复魔法以我方为目标
                        state |= 3;
                        for( int i = 0; i < partySize; i++ ) {
                            if( party[i].layerFlags != 256 ) {
                                cursor = i;
                                break;
                            }
                        }
                    } else {
                        state |= 1;
                        for( int i = 0; i < unitCounts[1]; i++ ) {
                            if( units[1][i].layerFlags != 256 ) {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    battleMode = 0x200 | spell;
                    break;
                }
                case 2:
                {
                    String[] statusItems;
                    // Map encounters offer fleeing, which ends the battle at once through
                    // exitBattle with no rewards. Script battles offer waiting instead, which
                    // passes the turn.
                    if( !inBattle ) {
                        statusItems = new String[]{ "状态", "待命" };
                    } else {
                        statusItems = new String[]{ "状态", "逃跑" };
                    }
                    switch( ui.showMenu( statusItems, 4, 15, screenW / 3, 16 + ui.fontHeight * 2 ) ) {
                    case 0:
                        showSubMenu( SC_HERO_INFO );
                        break;
                    case 1:
                        if( !inBattle ) {
                            advanceTurnEntry();
                            break;
                        }
                        exitBattle();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 3:
                    advanceTurnEntry();
                    break;
                default:
                    break;
                }
                // Clearing the key stops the same press from confirming again on the next tick.
                ui.keyAction = 0;
                break;
            case -4:
                menuSel = 0;
                break;
            case -3:
                menuSel = 1;
                break;
            case -2:
                menuSel = 2;
                break;
            case -1:
                menuSel = 3;
                break;
            default:
                break;
            }
            break;
        case 1:
        {
            // 选择敌人
            int lastSel = cursor;
            switch( ui.keyAction ) {
            case -7:
                // The right soft key backs out to the action menu without spending the turn.
                state &= 0xff00;
                menuSel = 0;
                break;
            case -6:
                switch( battleMode & 0xff00 ) {
                case 256:
                    runPhysicalAttack( true );
                    break;
                case 512:
                    // Too little MP cancels back to the action menu without spending the turn.
                    // Otherwise the turn passes after the attack.
                    if( runMagicAttack( true ) == 1 ) {
                        ui.showWait( "魔法值不够,不能使用该魔法" );
                        state &= 0xff00;
                        menuSel = 0;
                        return;
                    }
                    break;
                default:
                    break;
                }
                advanceTurnEntry();
                break;
            case -4:
                switch( cursor ) {
                case 0:
                    if( unitCounts[1] >= 3 && units[1][2].layerFlags != 256 ) {
                        cursor = 2;
                    }
                    break;
                case 1:
                    if( units[1][0].layerFlags != 256 ) {
                        cursor = 0;
                        break;
                    }
                    if( unitCounts[1] >= 3 && units[1][2].layerFlags != 256 ) {
                        cursor = 2;
                    }
                    break;
                default:
                    break;
                }
                break;
            case -3:
                switch( cursor ) {
                case 0:
                    if( unitCounts[1] >= 2 && units[1][1].layerFlags != 256 ) {
                        cursor = 1;
                    }
                    break;
                case 2:
                    if( units[1][0].layerFlags != 256 ) {
                        cursor = 0;
                        break;
                    }
                    if( unitCounts[1] >= 2 && units[1][1].layerFlags != 256 ) {
                        cursor = 1;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            if( cursor >= unitCounts[1] ) {
                cursor = lastSel;
            }
            break;
        }
        case 3:
        {
            // 选择我方角色
            int cursorLast = cursor;
            switch( ui.keyAction ) {
            case -7:
                state &= 0xff00;
                menuSel = 0;
                break;
            case -6:
                switch( battleMode & 0xff00 ) {
                case 512:
                    // With playersTurn false and spell 6, runMagicAttack heals party[cursor], with
                    // party[selected] as the caster.
                    runMagicAttack( false );
                    break;
                default:
                    break;
                }
                advanceTurnEntry();
                break;
            case -4:
                switch( cursor ) {
                case 0:
                    if( partySize >= 3 && party[2].layerFlags != 256 ) {
                        cursor = 2;
                    }
                    break;
                case 1:
                    if( party[0].layerFlags != 256 ) {
                        cursor = 0;
                        break;
                    }
                    if( partySize >= 3 && party[2].layerFlags != 256 ) {
                        cursor = 2;
                    }
                    break;
                default:
                    break;
                }
                break;
            case -3:
                switch( cursor ) {
                case 0:
                    if( partySize >= 2 && party[1].layerFlags != 256 ) {
                        cursor = 1;
                    }
                    break;
                case 2:
                    if( party[0].layerFlags != 256 ) {
                        cursor = 0;
                        break;
                    }
                    if( partySize >= 2 && party[1].layerFlags != 256 ) {
                        cursor = 1;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            if( cursor >= partySize ) {
                cursor = cursorLast;
            }
            break;
        }
        default:
            break;
        }
    }

    // 普通攻击
    protected int runPhysicalAttack( boolean playersTurn )
    {
        int result = 0;
        // Sub-step 2 hides the menu overlays and the target cursor while the attack plays. The
        // saved state is put back afterwards, so the caller continues in the same step.
        int savedState = state;
        state &= 0xff00;
        state |= 2;
        SpriteAnimation attacker;
        SpriteAnimation target;
        if( playersTurn ) {
            attacker = party[selected];
            target = units[1][cursor];
        } else {
            attacker = units[1][cursor];
            target = party[selected];
        }
        int oldX = attacker.position[0];
        int oldY = attacker.position[1];
        // 走到目标的身边
        if( playersTurn ) {
            // The attacker is moved next to the target for the animation: to its right and below
            // when a hero attacks, to its left and above when an enemy does. It is moved back
            // before the damage is shown.
            attacker.position[0] = target.position[0] + target.bounds[2] + 7;
            attacker.position[1] = target.position[1] + 16;
        } else {
            attacker.position[0] = target.position[0] - target.bounds[0] - 10;
            attacker.position[1] = target.position[1] - 16;
        }
        repaint();
        serviceRepaints();
        GameUi.sleepMs( 50 );
        // Plays the attacker's animation until advanceFrame returns 0, repainting every 50 ms.
        while( attacker.advanceFrame() != 0 ) {
            repaint();
            serviceRepaints();
            GameUi.sleepMs( 50 );
        }
        attacker.position[0] = oldX;
        attacker.position[1] = oldY;
        // Damage is (attack × 2 − defense) / 2, scaled by 9, 10 or 11 tenths depending on
        // frameCount. Attack 20 against defense 10 gives 15, then 13, 15 or 16.
        int damage = calculate( CALC_PHYSICAL, attacker, target, 256 );
        shakeUnit( target );
        showDamage( target, damage, 0xf92206 );
        target.state[SpriteAnimation.SLOT_HP] -= damage;
        // Defeat is stored as layerFlags 256, and HP is left at 1. Drawing, targeting, turn order
        // and checkBattleEnd all test the flag.
        if( target.state[SpriteAnimation.SLOT_HP] <= 0 ) {
            target.state[SpriteAnimation.SLOT_HP] = 1;
            target.layerFlags = 256;
        }
        state = savedState;
        return result;
    }

    protected void shakeUnit( SpriteAnimation unit )
    {
        // Four synchronous repaints shift the unit 3 pixels left and right in turn, then its
        // original x is restored.
        int dir = -1;
        int delta = 3;
        int originX = unit.position[0];
        for( int i = 0; i < 4; i++ ) {
            unit.position[0] = originX + delta * dir;
            dir = -dir;
            repaint();
            serviceRepaints();
        }
        unit.position[0] = originX;
    }

    // 显示加减的数值
    protected void showDamage( SpriteAnimation unit, int value, int color )
    {
        // Uses effect row 0, so only one number shows at a time. The number rises 8 pixels over 8
        // repaints 10 ms apart, and the row is then marked idle.
        int[] fx = effectStates[0];
        fx[0] = EFF_TEXT;
        fx[1] = 0;
        fx[2] = unit.position[0];
        fx[3] = unit.position[1] - unit.bounds[1] - 6;
        fx[4] = value;
        fx[5] = color;
        for( int i = 0; i < 8; i++ ) {
            repaint();
            serviceRepaints();
            fx[3]--;
            GameUi.sleepMs( 10 );
        }
        fx[0] = 0;
    }

    // 魔法攻击
    protected int runMagicAttack( boolean playersTurn )
    {
        int result = 0;
        int spell = battleMode & 0xff;
        int savedState = state;
        state &= 0xff00;
        state |= 2;
        SpriteAnimation attacker;
        SpriteAnimation target;
        int side;
        // Three cases: a hero casting at an enemy; the healing spell cast on an ally when
        // playersTurn is false; an enemy casting at the hero in selected. side names the side that
        // a whole-side spell hits.
        if( playersTurn ) {
            attacker = party[selected];
            target = units[1][cursor];
            side = 1;
        } else if( spell == 6 ) {
            attacker = party[selected];
            target = party[cursor];
            side = 0;
        } else {
            attacker = units[1][cursor];
            target = party[selected];
            side = 0;
        }
        // Spell row of table 0: [0] image index, [1] motion mode, [2] layout nibbles for
        // drawEffects, [3] nonzero to hit the whole side, [4] frames in the strip, [5] power,
        // [6] MP cost.
        int[] data = ui.getTableRow( 0, spell, 7, 1 );
        // Too little MP returns 1 with the state restored and nothing spent; callers use this to
        // fall back or cancel.
        if( attacker.state[SpriteAnimation.SLOT_MP] < data[6] ) {
            state = savedState;
            return 1;
        }
        // MP is spent and the effect image chosen before any frame is drawn.
        attacker.state[SpriteAnimation.SLOT_MP] -= data[6];
        effectImage = spellImages[data[0]];
        attacker.advanceFrame();
        repaint();
        serviceRepaints();
        // A nonzero column 3 hits every living unit on the target side instead of only the chosen
        // target.
        if( data[3] != 0 ) {
            // 全体攻击: on side 0 the party, not every hero in units[0]
            SpriteAnimation[] victims = side == 0 ? party : units[side];
            int count = side == 0 ? partySize : unitCounts[side];
            for( int i = 0; i < count; i++ ) {
                if( victims[i].layerFlags != 256 ) {
                    // [2:帧数,3:帧宽,4:帧高,5:方式,6,7:图片位置,8,9:裁剪位置,10:排列]
                    int[] fx = effectStates[i];
                    fx[0] = EFF_ANIM;
                    fx[1] = 0;
                    fx[2] = data[4];
                    fx[3] = effectImage.getWidth() / data[4];
                    fx[4] = effectImage.getHeight();
                    fx[5] = data[1];
                    fx[10] = data[2];
                }
            }
            // When the high byte of the motion column is zero, the strip is drawn through a fixed
            // clip one frame wide while the image moves left one frame width per repaint, so
            // successive frames appear in place over data[4] repaints.
            switch( data[1] & 0xff00 ) {
            case 0:
                for( int i = 0; i < count; i++ ) {
                    int[] fx = effectStates[i];
                    SpriteAnimation unit = victims[i];
                    // Each effect is centred on its victim horizontally, with its top at the top
                    // of the victim's bounds.
                    fx[6] = unit.position[0] - fx[3] / 2;
                    fx[7] = unit.position[1] - unit.bounds[1];
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                }
                for( int k = 0; k < data[4]; k++ ) {
                    repaint();
                    serviceRepaints();
                    for( int i = 0; i < count; i++ ) {
                        int[] fx = effectStates[i];
                        fx[6] -= fx[3];
                    }
                    GameUi.sleepMs( 2 );
                }
                break;
            case 1:
            {
                int dir = -1;
                for( int i = 0; i < count; i++ ) {
                    int[] fx = effectStates[i];
                    SpriteAnimation unit = victims[i];
                    if( playersTurn ) {
                        fx[6] = unit.position[0];
                        fx[7] = unit.position[1];
                        dir = -1;
                    } else {
                        fx[6] = unit.position[0] - 48;
                        fx[7] = unit.position[1] - 48;
                        dir = 1;
                    }
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                }
                for( int k = 0; k < 8; k++ ) {
                    repaint();
                    serviceRepaints();
                    for( int i = 0; i < count; i++ ) {
                        int[] fx = effectStates[i];
                        fx[6] += dir * 4;
                        fx[7] += dir * 4;
                        fx[8] += dir * 4;
                        fx[9] += dir * 4;
                    }
                }
                break;
            }
            case 2:
                for( int i = 0; i < count; i++ ) {
                    int[] fx = effectStates[i];
                    SpriteAnimation unit = victims[i];
                    fx[6] = unit.position[0] - fx[3] / 2;
                    fx[7] = unit.position[1] - 24;
                    fx[8] = fx[6];
                    fx[9] = fx[7];
                }
                for( int k = 0; k < 8; k++ ) {
                    repaint();
                    serviceRepaints();
                    for( int i = 0; i < count; i++ ) {
                        int[] fx = effectStates[i];
                        fx[7] += 4;
                        fx[9] += 4;
                    }
                }
                break;
            default:
                break;
            }
            // All three effect rows are cleared before the damage numbers, which reuse row 0.
            for( int i = 0; i < 3; i++ ) {
                effectStates[i][0] = 0;
            }
            // Damage is applied one victim at a time, each with its own shake and rising number;
            // units already down are skipped.
            for( int i = 0; i < count; i++ ) {
                SpriteAnimation victim = victims[i];
                if( victim.layerFlags != 256 ) {
                    // Magic damage is (attack × power × 2 / 10 − defense) / 2, scaled by 9 to 11
                    // tenths. Attack 20, power 15 and defense 10 give (60 − 10) / 2 = 25, then 22,
                    // 25 or 27.
                    int damage = calculate( CALC_MAGIC, attacker, victim, spell );
                    shakeUnit( victim );
                    showDamage( victim, damage, 0xf92206 );
                    victim.state[SpriteAnimation.SLOT_HP] -= damage;
                    if( victim.state[SpriteAnimation.SLOT_HP] <= 0 ) {
                        victim.state[SpriteAnimation.SLOT_HP] = 1;
                        victim.layerFlags = 256;
                    }
                }
            }
        } else {
            // 单体攻击
            int[] fx = effectStates[0];
            // A single target uses effect row 0, with the same column layout as the whole-side
            // case.
            fx[0] = EFF_ANIM;
            fx[1] = 0;
            fx[2] = data[4];
            fx[3] = effectImage.getWidth() / data[4];
            fx[4] = effectImage.getHeight();
            fx[5] = data[1];
            fx[10] = data[2];
            switch( data[1] & 0xff00 ) {
            case 0:
                fx[6] = target.position[0] - fx[3] / 2;
                fx[7] = target.position[1] - target.bounds[1];
                fx[8] = fx[6];
                fx[9] = fx[7];
                for( int i = 0; i < data[4]; i++ ) {
                    repaint();
                    serviceRepaints();
                    fx[6] -= fx[3];
                    GameUi.sleepMs( 2 );
                }
                break;
            case 1:
            {
                int dir;
                if( playersTurn ) {
                    fx[6] = target.position[0];
                    fx[7] = target.position[1];
                    dir = -1;
                } else {
                    fx[6] = target.position[0] - 48;
                    fx[7] = target.position[1] - 48;
                    dir = 1;
                }
                fx[8] = fx[6];
                fx[9] = fx[7];
                for( int i = 0; i < 8; i++ ) {
                    repaint();
                    serviceRepaints();
                    fx[6] += dir * 4;
                    fx[7] += dir * 4;
                    fx[8] += dir * 4;
                    fx[9] += dir * 4;
                }
                break;
            }
            case 2:
                fx[6] = target.position[0] - fx[3] / 2;
                fx[7] = target.position[1] - 24;
                fx[8] = fx[6];
                fx[9] = fx[7];
                for( int i = 0; i < 8; i++ ) {
                    repaint();
                    serviceRepaints();
                    fx[7] += 4;
                    fx[9] += 4;
                }
                break;
            default:
                break;
            }
            // The healing spell restores 30 percent of the target's max HP, capped at the max, so
            // a max of 90 heals 27.
            if( spell == 6 ) {
                // 恢复生命
                int healed = calculate( CALC_HEAL, null, target, 0 );
                showDamage( target, healed, 0xf92206 );
                target.state[SpriteAnimation.SLOT_HP] += healed;
                if( target.state[SpriteAnimation.SLOT_HP] > target.state[SpriteAnimation.SLOT_MAX_HP] ) {
                    target.state[SpriteAnimation.SLOT_HP] = target.state[SpriteAnimation.SLOT_MAX_HP];
                }
            } else {
                int damage = calculate( CALC_MAGIC, attacker, target, spell );
                shakeUnit( target );
                showDamage( target, damage, 0xf92206 );
                target.state[SpriteAnimation.SLOT_HP] -= damage;
            }
            if( target.state[SpriteAnimation.SLOT_HP] <= 0 ) {
                target.state[SpriteAnimation.SLOT_HP] = 1;
                target.layerFlags = 256;
            }
        }
        // Advances the caster's animation until advanceFrame returns 0, without repainting.
        while( attacker.advanceFrame() != 0 ) {}
        state = savedState;
        effectImage = null;
        return result;
    }

    protected int calculate( int type, SpriteAnimation attacker, SpriteAnimation target, int spell )
    {
        // Holds every battle and growth formula. The last parameter is the spell number for magic
        // damage and the level for CALC_EXP_NEEDED. Results at or below zero become 1 to 3 from
        // frameCount; this includes damage against a defense higher than the attack.
        int damage = 0;
        switch( type ) {
        case CALC_MAX_HP:
            damage = attacker.state[SpriteAnimation.SLOT_HP_BASE] * 4;
            break;
        case CALC_MAX_MP:
            damage = attacker.state[SpriteAnimation.SLOT_MP_BASE] * 3;
            break;
        case CALC_ATTACK:
            damage = attacker.state[SpriteAnimation.SLOT_ATTACK];
            // Each equipment slot from SLOT_SHIELD to SLOT_ACCESSORY adds column 2 of its item's
            // row to attack and column 3 to defense, the same bonuses the item list shows. -1
            // marks an empty slot.
            for( int i = SpriteAnimation.SLOT_SHIELD; i <= SpriteAnimation.SLOT_ACCESSORY; i++ ) {
                if( attacker.state[i] != -1 ) {
                    damage += ui.getTableRow( 2, attacker.state[i], 8, 2 )[2];
                }
            }
            break;
        case CALC_DEFENSE:
            damage = attacker.state[SpriteAnimation.SLOT_DEFENSE];
            for( int i = SpriteAnimation.SLOT_SHIELD; i <= SpriteAnimation.SLOT_ACCESSORY; i++ ) {
                if( attacker.state[i] != -1 ) {
                    damage += ui.getTableRow( 2, attacker.state[i], 8, 2 )[3];
                }
            }
            break;
        case CALC_PHYSICAL:
            damage = ( calculate( CALC_ATTACK, attacker, null, 0 ) * 2
                    - calculate( CALC_DEFENSE, target, null, 0 ) ) / 2 * ( frameCount % 3 + 9 ) / 10;
            break;
        case CALC_MAGIC:
        {
            int[] data = ui.getTableRow( 0, spell, 7, 1 );
            damage = ( calculate( CALC_ATTACK, attacker, null, 0 ) * data[5] * 2 / 10
                    - calculate( CALC_DEFENSE, target, null, 0 ) ) / 2 * ( frameCount % 3 + 9 ) / 10;
            break;
        }
        case CALC_HEAL:
            damage = target.state[SpriteAnimation.SLOT_MAX_HP] * 3 / 10;
            break;
        case CALC_EXP:
            damage = attacker.state[SpriteAnimation.SLOT_HP_BASE] / 5;
            break;
        case CALC_MONEY:
            damage = attacker.state[SpriteAnimation.SLOT_HP_BASE] / 2;
            break;
        case CALC_EXP_NEEDED:
            // Needed experience grows by 7 per level: level 1 needs 15 and level 5 needs 43.
            damage = 8 + spell * 7;
            break;
        case CALC_LEVEL_UP:
        {
            int level = attacker.state[SpriteAnimation.SLOT_LEVEL];
            for( int i = SpriteAnimation.SLOT_ATTACK; i <= SpriteAnimation.SLOT_AGILITY; i++ ) {
                // Each stat gains 1 + level / 3, plus 0 or 1 from frameCount. The caller has
                // already raised the level, so reaching level 7 adds 3 or 4.
                attacker.state[i] += 1 + level / 3 + frameCount % 2;
            }
            damage = level;
            break;
        }
        default:
            break;
        }
        if( damage <= 0 ) {
            damage = frameCount % 3 + 1;
        }
        return damage;
    }

    protected void refreshUnitStats( int type, int unitNum )
    {
        // Looks the unit up by side and index, the form in which OP_40 supplies them.
        refreshUnitStats( units[type][unitNum] );
    }

    protected void refreshUnitStats( SpriteAnimation unit )
    {
        // Sets max HP to 4 × the HP base and max MP to 3 × the MP base, then refills both, so this
        // call also works as a full heal.
        unit.state[SpriteAnimation.SLOT_MAX_HP] = calculate( CALC_MAX_HP, unit, null, 0 );
        unit.state[SpriteAnimation.SLOT_MAX_MP] = calculate( CALC_MAX_MP, unit, null, 0 );
        unit.state[SpriteAnimation.SLOT_HP] = unit.state[SpriteAnimation.SLOT_MAX_HP];
        unit.state[SpriteAnimation.SLOT_MP] = unit.state[SpriteAnimation.SLOT_MAX_MP];
    }

    // 背景
    protected void drawGround( Graphics g )
    {
        if( tiles == null ) {
            return;
        }
        int row = 0;
        // The cached background is drawn first; tiles[0] is then drawn on top every frame.
        drawMapArea( g );
        if( tiles[0] == null ) {
            return;
        }
        int[] ul = new int[2];
        int[] lr = new int[2];
        // Rows step 12 pixels from just above the view, offset by the camera's position within a
        // tile. Alternate rows start half a tile further left so the diamonds interlock.
        for( int ty = VIEW_Y - camY % TILE_H - 12; ty < 199; ty += 12 ) {
            for( int tx = VIEW_X - camX % TILE_W - row % 2 * TILE_W / 2; tx < 212; tx += TILE_W ) {
                // The tile's top and bottom midpoints, in map pixels, go through isoToScreenInto
                // and are compared with viewRect. The overlay tile is drawn only where the whole
                // tile lies inside the map's bounds.
                ui.isoToScreenInto( tx + 24 + camX - VIEW_X, ty + camY - VIEW_Y, ul );
                ui.isoToScreenInto( tx + 24 + camX - VIEW_X, ty + 24 + camY - VIEW_Y, lr );
                // 只在地图的边界内绘制
                if( ul[0] >= viewRect[0] && ul[1] >= viewRect[1] && lr[0] <= viewRect[2] && lr[1] <= viewRect[3] ) {
                    g.drawImage( tiles[0], tx, ty, 0 );
                }
            }
            row++;
        }
    }

    protected void drawMapArea( Graphics g )
    {
        // The cached image repeats every tile, so drawing it shifted by the camera remainder
        // scrolls it: camX 100 and camY 30 shift it 4 and 6 pixels. The clip set here stays in
        // force for the regions and units drawn afterwards.
        g.setColor( 0 );
        g.fillRect( VIEW_X, VIEW_Y, VIEW_W, VIEW_H );
        g.setClip( VIEW_X, VIEW_Y, VIEW_W, VIEW_H );
        if( mapImage != null ) {
            g.drawImage( mapImage, VIEW_X - camX % TILE_W, VIEW_Y - camY % TILE_H, 0 );
        }
    }

    protected void buildMapImage()
    {
        // Paints the map's background color and a repeating tiles[1] pattern into mapImage once
        // per map load; drawMapArea then scrolls the result.
        if( tiles == null ) {
            return;
        }
        int row = 0;
        ui.showProgress( "装载地图中6%" );
        Graphics g = mapImage.getGraphics();
        g.setColor( bgColor );
        g.setClip( 0, 0, mapImage.getWidth(), mapImage.getHeight() );
        g.fillRect( 0, 0, mapImage.getWidth(), mapImage.getHeight() );
        ui.showProgress( "装载地图中8%" );
        for( int ty = -12; ty < mapImage.getHeight() + TILE_H; ty += 12 ) {
            for( int tx = -row % 2 * TILE_W / 2; tx < mapImage.getWidth() + TILE_W; tx += TILE_W ) {
                if( tiles[1] != null ) {
                    g.drawImage( tiles[1], tx, ty, 0 );
                }
            }
            row++;
        }
        ui.showProgress( "装载地图中9%" );
    }

    protected void resetState( boolean full )
    {
        // With full false, on entering a map, map data, map objects, events and effect rows are
        // dropped. With full true, on returning to the title, heroes, enemies, party, inventory,
        // gold, counters, event slots and pack images are also cleared.
        walkable = null;
        regions = null;
        effectCount = 0;
        mapObjectCount = 0;
        itemCount = 0;
        items = null;
        if( full ) {
            for( int i = GameUi.pakOffsets[2]; i < itemImages.length; i++ ) {
                itemImages[i] = null;
            }
        }
        for( int i = 0; i < unitCounts[2]; i++ ) {
            units[2][i] = null;
        }
        unitCounts[2] = 0;
        for( int i = 0; i < 5; i++ ) {
            events[i][0] = 0;
        }
        eventCount = 0;
        for( int i = 0; i < 3; i++ ) {
            effectStates[i][0] = 0;
        }
        if( full ) {
            for( int i = 0; i < unitCounts[0]; i++ ) {
                // Each hero's equipment slots are set to empty before the hero is dropped.
                units[0][i].state[SpriteAnimation.SLOT_SHIELD] = -1;
                units[0][i].state[SpriteAnimation.SLOT_ARMOR] = -1;
                units[0][i].state[SpriteAnimation.SLOT_WEAPON] = -1;
                units[0][i].state[SpriteAnimation.SLOT_ACCESSORY] = -1;
                units[0][i] = null;
            }
            unitCounts[0] = 0;
            for( int i = 0; i < unitCounts[1]; i++ ) {
                units[1][i] = null;
            }
            unitCounts[1] = 0;
            for( int i = GameUi.pakOffsets[1]; i < unitImages.length; i++ ) {
                unitImages[i] = null;
            }
            inventoryCount = 0;
            for( int i = 0; i < 5; i++ ) {
                counters[i] = 0;
            }
            for( int i = 0; i < 10; i++ ) {
                eventSlots[i][SP_DEACT] = 0;
            }
            gold = 0;
            for( int i = 0; i < partySize; i++ ) {
                party[i] = null;
            }
            partySize = 0;
        }
        System.gc();
    }

    // 加载新的地图
    protected void loadMap( int mapId )
    {
        // Reads the map entry in a fixed order: two ignored bytes, size, triggers, bounds,
        // background color, two tile indices, regions, walk bits, map objects and pickups. Any
        // change to the file layout must keep this order. Units on sides 0 and 1 survive; side 2
        // is rebuilt.
        ui.showProgress( "装载地图中1%........." );
        // chapter takes the map number, which event slots and saves refer to.
        chapter = (byte) mapId;
        resetState( false );
        InputStream stream = ui.openEntry( RES_MAP, mapId );
        ui.readLittleEndian( stream, 2 );
        mapWidth = ui.readLittleEndian( stream, 2 ) * TILE_H;
        mapHeight = ui.readLittleEndian( stream, 2 ) * TILE_H / 2;
        ui.isoOrigin = mapWidth;
        ui.mapHeight = mapHeight;
        // 地形触发的数据
        triggerCount = ui.readLittleEndian( stream, 1 );
        triggers = new int[triggerCount][TRIGGER_STRIDE];
        for( int i = 0; i < triggerCount; i++ ) {
            triggers[i][TRG_COL] = ui.readLittleEndian( stream, 2 );
            triggers[i][TRG_ROW] = ui.readLittleEndian( stream, 2 );
            triggers[i][TRG_TARGET] = ui.readLittleEndian( stream, 1 );
            triggers[i][TRG_BACK] = ui.readLittleEndian( stream, 1 );
            triggers[i][TRG_DIR] = ui.readLittleEndian( stream, 1 );
        }
        // 地图的边界
        for( int i = 0; i < viewRect.length; i++ ) {
            viewRect[i] = ui.readLittleEndian( stream, 2 );
        }
        // The stored right and bottom bounds are inclusive. Adding 1 makes them exclusive for the
        // tests in drawGround.
        viewRect[2]++;
        viewRect[3]++;
        bgColor = ui.readLittleEndian( stream, 4 );
        // 地面的图素
        for( int i = 0; i < tiles.length; i++ ) {
            int num = ui.readLittleEndian( stream, 1 );
            // 255 means the map has no tile for that layer.
            if( num == 255 ) {
                tiles[i] = null;
            } else {
                tiles[i] = tileImages[num];
            }
        }
        ui.showProgress( "装载地图中5%" );
        // The background is baked only after both tiles are known.
        buildMapImage();
        ui.showProgress( "装载地图中10%" );
        int numRegions = ui.readLittleEndian( stream, 1 );
        regions = new int[numRegions][][];
        regionBounds = new int[numRegions][REGION_STRIDE];
        byte[] imgUsed = new byte[ITEM_IMAGE_COUNT];
        for( int i = 0; i < ITEM_IMAGE_COUNT; i++ ) {
            imgUsed[i] = 0;
        }
        for( int i = 0; i < numRegions; i++ ) {
            int centerCol = ui.readLittleEndian( stream, 2 );
            int centerRow = ui.readLittleEndian( stream, 2 );
            // Footprint bounds in the rotated u, v system used for depth tests. Centre column 10
            // and row 8 give max u (16 − 10) / 2 = 3 and max v (16 + 10) / 2 = 13. A width of 4
            // and height of 6 then give min u −1 and min v 7.
            regionBounds[i][RGN_MAX_U] = ( centerRow * 2 - centerCol ) / 2;
            regionBounds[i][RGN_MAX_V] = ( centerRow * 2 + centerCol ) / 2;
            int rgnWidth = ui.readLittleEndian( stream, 1 );
            int rgnHeight = ui.readLittleEndian( stream, 1 );
            // Negative reads are treated as unsigned bytes.
            int pw = rgnWidth < 0 ? rgnWidth + 256 : rgnWidth;
            int ph = rgnHeight < 0 ? rgnHeight + 256 : rgnHeight;
            regionBounds[i][RGN_MIN_U] = regionBounds[i][RGN_MAX_U] - pw;
            regionBounds[i][RGN_MIN_V] = regionBounds[i][RGN_MAX_V] - ph;
            int numParts = ui.readLittleEndian( stream, 1 );
            regions[i] = new int[numParts][4];
            for( int j = 0; j < numParts; j++ ) {
                int col = ui.readLittleEndian( stream, 1 );
                int row = ui.readLittleEndian( stream, 1 );
                // Part offsets are signed bytes relative to the region centre, so 200 becomes −56;
                // the sum is the part's drawing position.
                int dx = col > 127 ? col - 256 : col;
                int dy = row > 127 ? row - 256 : row;
                regions[i][j][0] = centerCol + dx;
                regions[i][j][1] = centerRow + dy;
                int orientation = ui.readLittleEndian( stream, 1 );
                int imageID = ui.readLittleEndian( stream, 1 );
                regions[i][j][3] = imageID;
                // Marks the image as used, so only the images this map needs are loaded below.
                imgUsed[imageID] = 1;
                // Orientation codes 0 to 5 map to no transform, a horizontal or vertical flip, or
                // a rotation by 90, 180 or 270 degrees for drawRegion. Any other code keeps the
                // zero a new row starts with.
                switch( orientation ) {
                case 0:
                    regions[i][j][2] = 0;
                    break;
                case 1:
                    regions[i][j][2] = DirectGraphics.FLIP_HORIZONTAL;
                    break;
                case 2:
                    regions[i][j][2] = DirectGraphics.FLIP_VERTICAL;
                    break;
                case 3:
                    regions[i][j][2] = DirectGraphics.ROTATE_90;
                    break;
                case 4:
                    regions[i][j][2] = DirectGraphics.ROTATE_180;
                    break;
                case 5:
                    regions[i][j][2] = DirectGraphics.ROTATE_270;
                    break;
                default:
                    break;
                }
            }
        }
        // 加载用到但还没有的图片
        ui.showProgress( "装载地图中25%........." );
        for( int i = 0; i < ITEM_IMAGE_COUNT; i++ ) {
            if( imgUsed[i] == 1 && itemImages[i] == null ) {
                itemImages[i] = ui.loadImage( RES_ITEM_IMAGES, i );
            }
        }
        System.gc();
        ui.showProgress( "装载地图中60%........." );
        // 阻挡数据按位存储
        int mapArea = mapHeight / 12 * ( mapWidth / 12 + 1 ) + mapWidth / TILE_H;
        int mapdata;
        // Walk cells are mapHeight / 12 rows of mapWidth / 12 + 1 cells, plus mapWidth / 24 more,
        // packed eight to a byte and rounded up. A 480 by 240 map gives 20 × 41 + 20 = 840 cells
        // in 105 bytes.
        if( mapArea % 8 == 0 ) {
            mapdata = mapArea >> 3;
        } else {
            mapdata = ( mapArea >> 3 ) + 1;
        }
        walkable = new byte[mapArea];
        byte[] walkableBits = new byte[mapdata];
        try {
            ui.readFully( stream, walkableBits, 0, mapdata );
            for( int i = 0; i < mapArea; i++ ) {
                // Bits are unpacked least significant first, so cell 11 is bit 3 of byte 1. A set
                // bit means walkable.
                walkable[i] = ( walkableBits[i >> 3] >> i % 8 & 1 ) == 1 ? (byte) 1 : (byte) 0;
            }
            System.gc();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        System.gc();
        ui.showProgress( "装载地图中78%........." );
        int numObjects = ui.readLittleEndian( stream, 1 );
        // mapObjectCount remembers how many objects came from the map file; saveGame stores only
        // units added after them.
        mapObjectCount = numObjects;
        int[][] corners = new int[4][2];
        unitCounts[2] = numObjects;
        texts = new String[numObjects];
        for( int i = 0; i < numObjects; i++ ) {
            int type = ui.readLittleEndian( stream, 1 );
            // Only the first and opposite corners are stored. The other two are derived so the
            // patrol runs around the rectangle, and equal corners 0 and 2 leave the object
            // standing still.
            corners[0][0] = ui.readLittleEndian( stream, 2 );
            corners[0][1] = ui.readLittleEndian( stream, 2 );
            corners[2][0] = ui.readLittleEndian( stream, 2 );
            corners[2][1] = ui.readLittleEndian( stream, 2 );
            corners[1][0] = corners[0][0];
            corners[1][1] = corners[2][1];
            corners[3][0] = corners[2][0];
            corners[3][1] = corners[0][1];
            int facing = ui.readLittleEndian( stream, 1 );
            int animationId = ui.readLittleEndian( stream, 1 );
            SpriteAnimation unit = new SpriteAnimation( ui, 2, animationId, corners[0][0], corners[0][1], facing, 0, "", unitImages );
            unit.type = type;
            // 巡逻路线的四个角
            for( int j = 0; j < 4; j++ ) {
                for( int k = 0; k < 2; k++ ) {
                    unit.patrol[j][k] = corners[j][k];
                }
            }
            // Each kind has its own trailing fields: enemies carry three enemy ids and a battle
            // camera position, NPCs carry a text, and shops carry a goods list.
            switch( type ) {
            case ACTOR_ENEMY:
                // 遇到的敌人与战斗时的画面位置
                unit.enemyIds = new int[3];
                for( int j = 0; j < 3; j++ ) {
                    unit.enemyIds[j] = ui.readLittleEndian( stream, 1 );
                }
                unit.battleCamera = new int[2];
                unit.battleCamera[0] = ui.readLittleEndian( stream, 2 );
                unit.battleCamera[1] = ui.readLittleEndian( stream, 2 );
                break;
            case ACTOR_NPC:
                unit.text = ui.readUtf( stream );
                break;
            case ACTOR_SHOP:
            {
                // 商店出售的物品
                int goodsCount = ui.readLittleEndian( stream, 1 );
                unit.goods = new byte[goodsCount];
                for( int j = 0; j < goodsCount; j++ ) {
                    unit.goods[j] = (byte) ui.readLittleEndian( stream, 1 );
                }
                break;
            }
            default:
                break;
            }
            units[2][i] = unit;
        }
        System.gc();
        ui.showProgress( "装载地图中90%........." );
        // Pickups: one cell and item number per row.
        itemCount = ui.readLittleEndian( stream, 1 );
        items = new int[itemCount][ITEM_STRIDE];
        for( int i = 0; i < itemCount; i++ ) {
            items[i][IT_COL] = ui.readLittleEndian( stream, 2 );
            items[i][IT_ROW] = ui.readLittleEndian( stream, 2 );
            items[i][IT_ID] = ui.readLittleEndian( stream, 1 );
        }
        ui.showProgress( "装载地图中100%.........." );
        try {
            stream.close();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        System.gc();
    }

    protected void drawSprites( Graphics g, boolean showUnits )
    {
        // Draws every region. When showUnits is set it then draws every unit sorted by depth, with
        // overlapping regions redrawn over each. Scene effects come last. Battles pass false and
        // draw their units separately.
        if( regions == null ) {
            return;
        }
        for( int i = 0; i < regions.length; i++ ) {
            drawRegion( i, g );
        }
        if( showUnits ) {
            int unitCount = unitCounts[0] + unitCounts[1] + unitCounts[2];
            int[] u = new int[unitCount];
            int[] v = new int[unitCount];
            int[] types = new int[unitCount];
            int[] unitIds = new int[unitCount];
            int idx = 0;
            for( int j = 0; j < units.length; j++ ) {
                for( int unitIndex = 0; unitIndex < unitCounts[j]; unitIndex++ ) {
                    // The shift binds looser than the arithmetic, so u is (2y − x) / 2 and v is
                    // (2y + x) / 2. A unit at (40, 30) gets u 10 and v 50.
                    u[idx] = ( units[j][unitIndex].position[1] << 1 ) - units[j][unitIndex].position[0] >> 1;
                    v[idx] = ( units[j][unitIndex].position[1] << 1 ) + units[j][unitIndex].position[0] >> 1;
                    types[idx] = j;
                    unitIds[idx] = unitIndex;
                    idx++;
                }
            }
            // 按深度排序
            for( int ix = 0; ix < unitCount; ix++ ) {
                // Bubble sort on u in ascending order, so units with a larger u are drawn later
                // and appear in front; v and the unit ids move with each swap.
                for( int iy = unitCount - 2; iy >= ix; iy-- ) {
                    if( u[iy + 1] < u[iy] ) {
                        int tmp = u[iy + 1];
                        u[iy + 1] = u[iy];
                        u[iy] = tmp;
                        tmp = v[iy + 1];
                        v[iy + 1] = v[iy];
                        v[iy] = tmp;
                        tmp = types[iy + 1];
                        types[iy + 1] = types[iy];
                        types[iy] = tmp;
                        tmp = unitIds[iy + 1];
                        unitIds[iy + 1] = unitIds[iy];
                        unitIds[iy] = tmp;
                    }
                }
            }
            for( int i = 0; i < unitCount; i++ ) {
                drawUnit( g, units[types[i]][unitIds[i]], u[i], v[i] );
            }
        }
        // Effects are clipped to the view and drawn in world coordinates, shifted by the camera
        // and the view origin.
        g.setClip( VIEW_X, VIEW_Y, VIEW_W, VIEW_H );
        for( int i = 0; i < effectCount; i++ ) {
            int[] fx = effects[i];
            if( isOnScreen( fx ) ) {
                g.drawImage( itemImages[fx[EFF_ID]], fx[EFF_X] - camX + VIEW_X, fx[EFF_Y] - camY + VIEW_Y, 0 );
            }
        }
    }

    protected void drawUnit( Graphics g, SpriteAnimation a, int u, int v )
    {
        // Hidden units, whose hidden state is 1, are skipped, and no region is redrawn for them.
        if( a.state[SpriteAnimation.SLOT_HIDDEN] == 1 ) {
            return;
        }
        a.draw( g, camX, camY );
        // The clip is the unit's bounding box on screen, so regions redrawn below cover only the
        // pixels where they hide the unit.
        g.setClip( a.position[0] - camX + 4 - a.bounds[0], a.position[1] - camY + 15 - a.bounds[1],
                a.bounds[0] + a.bounds[2], a.bounds[1] + a.bounds[3] );
        // 重绘挡在角色前面的组合
        for( int i = 0; i < regions.length; i++ ) {
            // A region is redrawn over the unit when the unit's u and v fall within its footprint,
            // bounds included.
            if( u < regionBounds[i][RGN_MAX_U] + 1 && v < regionBounds[i][RGN_MAX_V] + 1
                    && u > regionBounds[i][RGN_MIN_U] - 1 && v > regionBounds[i][RGN_MIN_V] - 1 ) {
                drawRegion( i, g );
            }
        }
    }

    // 绘制窗口
    protected void drawFrame( Graphics g, int layout )
    {
        // The top and bottom border images are drawn twice, with the right half mirrored. The side
        // borders are drawn as coloured lines from row 32 to 159.
        g.setClip( 0, 0, screenW, screenH );
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );
        dg.drawImage( bgTop, 0, 0, 0, 0 );
        dg.drawImage( bgTop, screenW / 2, 0, 0, DirectGraphics.FLIP_HORIZONTAL );
        dg.drawImage( bgBottom, 0, 160, 0, 0 );
        dg.drawImage( bgBottom, screenW / 2, 160, 0, DirectGraphics.FLIP_HORIZONTAL );
        // 左边框
        g.setColor( 0x0c0909 );
        g.drawLine( 0, 32, 0, 159 );
        g.setColor( 0x925c38 );
        g.drawLine( 1, 32, 1, 159 );
        g.setColor( 0xc98b52 );
        g.drawLine( 2, 32, 2, 159 );
        g.setColor( 0xffbf74 );
        g.drawLine( 3, 32, 3, 159 );
        g.setColor( 0x0c0909 );
        g.drawLine( 4, 32, 4, 159 );
        // 右边框
        g.setColor( 0x0c0909 );
        g.drawLine( screenW - 1, 32, screenW - 1, 159 );
        g.setColor( 0x925c38 );
        g.drawLine( screenW - 2, 32, screenW - 2, 159 );
        g.setColor( 0xc98b52 );
        g.drawLine( screenW - 3, 32, screenW - 3, 159 );
        g.setColor( 0x0c0909 );
        g.drawLine( screenW - 4, 32, screenW - 4, 159 );
        // Soft-key labels appear only while ui.state is 0 and no sub-screen is open. The layout
        // number picks the label pair, and any other layout draws no labels.
        if( ui.state == 0 && subView == SC_CLOSED ) {
            g.setColor( 255, 255, 255 );
            g.setClip( 0, 0, screenW, screenH );
            switch( layout ) {
            case 1:
                ui.drawSoftKeys( g, "确定", null, 0xffffff );
                break;
            case 2:
                ui.drawSoftKeys( g, "确定", "返回", 0xffffff );
                break;
            case 3:
                ui.drawSoftKeys( g, "菜单", null, 0xffffff );
                break;
            case 4:
                ui.drawSoftKeys( g, "菜单", "退出", 0xffffff );
                break;
            case 5:
                ui.drawSoftKeys( g, "确定", "退出", 0xffffff );
                break;
            default:
                break;
            }
        }
    }

    // 绘制地图组合
    protected void drawRegion( int regionIndex, Graphics g )
    {
        // Each part holds x, y, a DirectGraphics transform and an image index; parts outside the
        // view are skipped.
        DirectGraphics dgs = DirectUtils.getDirectGraphics( g );
        int[][] parts = regions[regionIndex];
        for( int j = 0; j < regions[regionIndex].length; j++ ) {
            if( isOnScreen( parts[j] ) ) {
                dgs.drawImage( itemImages[parts[j][3]], parts[j][0] - camX + 4, parts[j][1] - camY + 15, 0, parts[j][2] );
            }
        }
    }

    protected boolean isOnScreen( int[] coords )
    {
        // A row counts as visible when any part of its image overlaps the view in camera space.
        // coords[3] must name a loaded image.
        if( coords[0] - camX >= -itemImages[coords[3]].getWidth() && coords[0] - camX <= VIEW_W
                && coords[1] - camY >= -itemImages[coords[3]].getHeight() && coords[1] - camY <= VIEW_H ) {
            return true;
        }
        return false;
    }

    // 返回 true 表示角色可以站在该位置
    protected boolean canStandAt( int[] pos, int type, int unitIndex )
    {
        // Maps the cell to its index in walkable. With mapWidth 480 and cell (250, 240), row is
        // 11, col is 235, and the index is 11 × 20 + 5 + 235 = 460. A cell whose row or col is
        // negative, or whose index is past the end of the array, is never standable.
        int row = pos[0] + pos[1] + 1 - mapWidth;
        int col = pos[1] - ( row >> 1 );
        int idx = row * ( mapWidth / TILE_H ) + ( row >> 1 ) + col;
        if( row >= 0 && col >= 0 && idx < walkable.length ) {
            boolean tileFree = walkable[idx] == 1;
            int[] otherUnit = findOccupant( pos, type, unitIndex );
            if( tileFree && otherUnit == null ) {
                return true;
            }
            // A hidden unit may stand on blocked or occupied cells, but not off the map.
            if( units[type][unitIndex].state[SpriteAnimation.SLOT_HIDDEN] != 0 ) {
                return true;
            }
            return false;
        }
        return false;
    }

    protected int[] findOccupant( int[] pos, int type, int unitIndex )
    {
        // Returns the side and index of the first visible unit, other than the asking one, whose
        // cell equals pos, or null if there is none.
        for( int i = 0; i < units.length; i++ ) {
            for( int j = 0; j < unitCounts[i]; j++ ) {
                if( ( i != type || j != unitIndex ) && units[i][j].state[SpriteAnimation.SLOT_HIDDEN] == 0
                        && units[i][j].origin[0] == pos[0] && units[i][j].origin[1] == pos[1] ) {
                    return new int[]{ i, j };
                }
            }
        }
        return null;
    }

    protected void centerCamera()
    {
        // An index past the side's count means there is nothing to follow.
        if( cameraUnit[1] >= unitCounts[cameraUnit[0]] ) {
            camX = 0;
            camY = 0;
            return;
        }
        SpriteAnimation unit = units[cameraUnit[0]][cameraUnit[1]];
        // 86 and 80 are half of VIEW_W and VIEW_H, which puts the unit at the centre of the view.
        camX = unit.position[0] - 86;
        camY = unit.position[1] - 80;
        // The camera stays between 0 and the map size minus the view, and is 0 when the map is
        // smaller than the view. With mapWidth 480, a unit at x 450 gives 364, which is clamped to
        // 308.
        if( camX >= 0 && mapWidth >= VIEW_W ) {
            if( camX > mapWidth - VIEW_W ) {
                camX = mapWidth - VIEW_W;
            }
        } else {
            camX = 0;
        }
        if( camY >= 0 && mapHeight >= VIEW_H ) {
            if( camY > mapHeight - VIEW_H ) {
                camY = mapHeight - VIEW_H;
            }
        } else {
            camY = 0;
        }
    }

    // 处理地图事件
    protected void updateEvents()
    {
        // eventsActive records whether any remaining event has high byte 1. Only such events keep
        // the script waiting in PH_AUTOMOVING. Events whose unit slot is null are left in place.
        boolean eventsActive = false;
        for( int eventIndex = 0; eventIndex < eventCount; eventIndex++ ) {
            int[] event = events[eventIndex];
            SpriteAnimation unit = units[event[1]][event[2]];
            if( unit != null ) {
                boolean remove = false;
                switch( event[0] & 0xff ) {
                case 1:
                    // 动画
                    // The frame advances first, so a one-shot is dropped once its counter has come
                    // back to 0 after its frames; the looping one (high byte 2) only advances.
                    unit.advanceFrame();
                    if( unit.frameNo == 0 && ( event[0] & 0xff00 ) != 512 ) {
                        unit.setAnimation( unit.state[SpriteAnimation.SLOT_FACING] & 1 );
                        remove = true;
                    }
                    break;
                case 3:
                {
                    // 移动
                    int dir;
                    // A move event walks along the first cell coordinate until it matches, then
                    // along the second, one step per tick, and ends once the unit stands on the
                    // target. These steps do not check walkability.
                    if( unit.origin[0] < event[3] ) {
                        dir = 1;
                    } else if( unit.origin[0] > event[3] ) {
                        dir = 2;
                    } else if( unit.origin[1] < event[4] ) {
                        dir = 3;
                    } else {
                        if( unit.origin[1] <= event[4] ) {
                            remove = true;
                            break;
                        }
                        dir = 0;
                    }
                    unit.move( dir );
                    break;
                }
                default:
                    break;
                }
                if( remove ) {
                    // Removal shifts later rows down and steps the index back, so the row moved
                    // into this place is processed in the same pass.
                    for( int i = eventIndex; i < eventCount - 1; i++ ) {
                        System.arraycopy( events[i + 1], 0, events[i], 0, 8 );
                    }
                    eventCount--;
                    eventIndex--;
                    continue;
                }
                if( ( event[0] & 0xff00 ) == 256 ) {
                    eventsActive = true;
                }
            }
        }
        if( !eventsActive && phase == PH_AUTOMOVING ) {
            phase = PH_SCRIPT;
        }
    }

    // 地图上的物体
    protected void updateMapObjects()
    {
        // For each map object, contact with the controlled hero is handled first (one step away,
        // not diagonal), then the object moves one step along its patrol. An encounter, or the end
        // of a shop visit, returns at once and skips the remaining objects this tick.
        int direction = 0;
        int[] oldPos = new int[2];
        int[] oldOrigin = new int[2];
        if( selected < unitCounts[0] ) {
            SpriteAnimation hero = units[0][selected];
            for( int i = 0; i < unitCounts[2]; i++ ) {
                SpriteAnimation unit = units[2][i];
                if( Math.abs( hero.origin[0] - unit.origin[0] ) + Math.abs( hero.origin[1] - unit.origin[1] ) <= 1 ) {
                    switch( unit.type ) {
                    case ACTOR_ENEMY:
                        // 遇到敌人
                        if( unit.enemyIds[0] >= 0 ) {
                            // Waits for ready and holds it, so paint does not draw the battle half
                            // built.
                            while( !ready ) {}
                            ready = false;
                            unitCounts[1] = 0;
                            for( int j = 0; j < 3; j++ ) {
                                int id = unit.enemyIds[j];
                                // Up to three enemy ids are read, stopping at the first −1 or 255.
                                // Each enemy is created and its HP and MP filled.
                                if( id == -1 || id == 255 ) {
                                    break;
                                }
                                SpriteAnimation enemy = SpriteAnimation.create( id, ui, unitImages );
                                units[1][j] = enemy;
                                unitCounts[1]++;
                                refreshUnitStats( 1, j );
                            }
                            inBattle = true;
                            battleUnit = i;
                            // enterBattle zeroes the camera, so the encounter's own battle camera
                            // is applied after it.
                            enterBattle();
                            camX = unit.battleCamera[0];
                            camY = unit.battleCamera[1];
                            ready = true;
                            return;
                        }
                        break;
                    case ACTOR_NPC:
                        // 对话
                        if( ui.keyAction == Canvas.KEY_STAR ) {
                            // Dialogue opens on the star key. The loop treats each showMessageBox
                            // result as the number of characters shown and continues from there,
                            // so 100 characters shown 40 at a time take pages of 40, 40 and 20.
                            int rc = 0;
                            String displayText = unit.text;
                            do {
                                displayText = displayText.substring( rc );
                                rc = ui.showMessageBox( displayText, 2, screenH - 40, screenW - 4, 40, unit );
                            } while( rc < displayText.length() );
                        }
                        break;
                    case ACTOR_SHOP:
                        // 商店
                        if( ui.keyAction == Canvas.KEY_STAR ) {
                            String[] branches = { "买", "卖" };
                            int choice = ui.showMenu( branches, screenW / 3, screenH / 3, 32, 48 );
                            if( choice == -1 ) {
                                break;
                            }
                            if( choice == 0 ) {
                                int size = unit.goods.length;
                                shopItems = new byte[size][2];
                                subCount = size;
                                for( int itemIndex = 0; itemIndex < size; itemIndex++ ) {
                                    shopItems[itemIndex][0] = unit.goods[itemIndex];
                                    shopItems[itemIndex][1] = -1;
                                }
                                while( true ) {
                                    int pick = showSubMenu( SC_ITEM );
                                    if( pick == -1 ) {
                                        break;
                                    }
                                    // Column 1 of the item's row is its price. A purchase needs at
                                    // least that much gold and adds one of the item.
                                    int[] rc = ui.getTableRow( 2, shopItems[pick][0], 8, 2 );
                                    if( gold < rc[1] ) {
                                        ui.showWait( "金币不够！" );
                                        continue;
                                    }
                                    gold -= rc[1];
                                    addItem( shopItems[pick][0], 1 );
                                    ui.showWait( "获得物品 " + ui.readStringAt( 3, shopItems[pick][0] ) );
                                }
                            } else {
                                while( true ) {
                                    if( inventoryCount <= 0 ) {
                                        ui.showWait( "现在没有物品" );
                                        return;
                                    }
                                    shopItems = inventory;
                                    subCount = inventoryCount;
                                    int pick = showSubMenu( SC_ITEM );
                                    if( pick == -1 ) {
                                        break;
                                    }
                                    int[] rc = ui.getTableRow( 2, shopItems[pick][0], 8, 2 );
                                    // Kind 1 items cannot be sold. Other items sell for half their
                                    // price rounded down, so a price of 25 pays 12.
                                    if( rc[0] == 1 ) {
                                        ui.showWait( "任务道具不能交易" );
                                        continue;
                                    }
                                    gold += rc[1] / 2;
                                    removeItem( shopItems[pick][0], 1 );
                                }
                            }
                            shopItems = null;
                            return;
                        }
                        break;
                    default:
                        break;
                    }
                }
                // 沿着四个角巡逻
                if( unit.patrol[0][0] != unit.patrol[2][0] || unit.patrol[0][1] != unit.patrol[2][1] ) {
                    // The object patrols only when corners 0 and 2 differ. It heads for corner
                    // pathIndex, fixing the first coordinate before the second, and moves on to
                    // the next corner once it arrives, wrapping from 3 back to 0.
                    int[] target = unit.patrol[unit.pathIndex];
                    if( unit.origin[0] < target[0] ) {
                        direction = 1;
                    } else if( unit.origin[0] > target[0] ) {
                        direction = 2;
                    } else if( unit.origin[1] < target[1] ) {
                        direction = 3;
                    } else if( unit.origin[1] > target[1] ) {
                        direction = 0;
                    } else {
                        unit.pathIndex++;
                        if( unit.pathIndex >= 4 ) {
                            unit.pathIndex = 0;
                        }
                    }
                    System.arraycopy( unit.position, 0, oldPos, 0, 2 );
                    System.arraycopy( unit.origin, 0, oldOrigin, 0, 2 );
                    unit.move( direction );
                    // A blocked step is reverted in the same way as for the hero.
                    if( !canStandAt( unit.origin, 2, i ) ) {
                        System.arraycopy( oldPos, 0, unit.position, 0, 2 );
                        System.arraycopy( oldOrigin, 0, unit.origin, 0, 2 );
                    }
                }
            }
            return;
        }
    }

    // 拾取物品
    protected void pickUpItems()
    {
        // Pickups respond only to the star key, and only items one step from the controlled hero,
        // not diagonal, can be taken.
        if( ui.keyAction != Canvas.KEY_STAR ) {
            return;
        }
        if( selected < unitCounts[0] ) {
            SpriteAnimation a = units[0][selected];
            for( int i = 0; i < itemCount; i++ ) {
                int[] item = items[i];
                if( Math.abs( a.origin[0] - item[IT_COL] ) + Math.abs( a.origin[1] - item[IT_ROW] ) <= 1 && item[IT_ID] >= 0 ) {
                    ui.showWait( "找到物品:" + ui.readStringAt( 3, item[IT_ID] ) );
                    addItem( item[IT_ID], 1 );
                    // The taken row is removed by shifting later rows down and clearing the last
                    // one.
                    for( int j = i; j < itemCount - 1; j++ ) {
                        System.arraycopy( items[j + 1], 0, items[j], 0, ITEM_STRIDE );
                    }
                    items[itemCount - 1] = null;
                    itemCount--;
                }
            }
            return;
        }
    }

    // 地形切换事件的判断
    protected void checkTriggers()
    {
        if( selected >= unitCounts[0] ) {
            return;
        }
        SpriteAnimation hero = units[0][selected];
        for( int i = 0; i < triggerCount; i++ ) {
            int[] trigger = triggers[i];
            if( trigger[TRG_COL] == hero.origin[0] && trigger[TRG_ROW] == hero.origin[1] ) {
                // With exits closed, the hero is pushed one cell back against their facing, turned
                // around, and shown the closing message page by page.
                if( !exitsOpen ) {
                    // 不能通过，退回一步并显示提示
                    int backdir = 0;
                    switch( hero.state[SpriteAnimation.SLOT_FACING] ) {
                    case 0:
                        backdir = 3;
                        hero.origin[1]++;
                        break;
                    case 1:
                        backdir = 2;
                        hero.origin[0]--;
                        break;
                    case 2:
                        backdir = 1;
                        hero.origin[0]++;
                        break;
                    case 3:
                        backdir = 0;
                        hero.origin[1]--;
                        break;
                    default:
                        break;
                    }
                    hero.setDirection( backdir, true );
                    hero.position = ui.screenToIso( hero.origin );
                    int rc = 0;
                    String msg = message;
                    do {
                        msg = msg.substring( rc );
                        rc = ui.showMessageBox( msg, 2, screenH - 40, screenW - 4, 40, null );
                    } while( rc < msg.length() );
                    return;
                }
                // 切换地图
                int targetID = trigger[TRG_TARGET];
                // The trigger row is read before loadMap replaces triggers; backID then indexes
                // the new map's triggers.
                int backID = trigger[TRG_BACK];
                int dir = trigger[TRG_DIR];
                // ready is held false during loading so paint does not draw the map half built.
                ready = false;
                loadMap( targetID );
                hero.origin[0] = triggers[backID][TRG_COL];
                hero.origin[1] = triggers[backID][TRG_ROW];
                // The hero steps one cell off the arrival trigger in its direction, so the next
                // tick does not fire that trigger again and send them straight back.
                switch( dir ) {
                case 0:
                    hero.origin[1]--;
                    break;
                case 1:
                    hero.origin[0]++;
                    break;
                case 2:
                    hero.origin[0]--;
                    break;
                case 3:
                    hero.origin[1]++;
                    break;
                default:
                    break;
                }
                hero.position = ui.screenToIso( hero.origin );
                hero.setDirection( dir, true );
                ready = true;
                return;
            }
        }
    }

    // 绘制伤害数字与技能动画
    protected void drawEffects( Graphics g )
    {
        // Runs on every paint for the three rows. Text rows draw a number at their position, and
        // animation rows draw the current part of the strip.
        for( int k = 0; k < 3; k++ ) {
            int[] fx = effectStates[k];
            if( fx[0] != 0 ) {
                switch( fx[0] ) {
                case EFF_TEXT:
                {
                    int x = fx[2];
                    int y = fx[3];
                    int damage = fx[4];
                    g.setColor( fx[5] );
                    g.drawString( "" + damage, x, y, 0 );
                    break;
                }
                case EFF_ANIM:
                {
                    int mode = fx[5];
                    // Column 10 packs the layout: the low nibble is the column count and the high
                    // nibble the row count. OP_37 uses 18 (0x12), meaning 2 columns in 1 row,
                    // which draws one pair of copies at the same spot.
                    int cols = fx[10] & 0xf;
                    int rows = fx[10] >> 4;
                    int x = fx[6];
                    int y = fx[7];
                    int clipX = fx[8];
                    int clipY = fx[9];
                    int w = fx[3];
                    int h = fx[4];
                    // When the high byte of the mode is zero, rows stack 8 pixels upward with odd
                    // rows nudged by 2, and each pair is mirrored 8 pixels left and right; every
                    // copy is clipped to one frame.
                    switch( mode & 0xff00 ) {
                    case 0:
                    case 2:
                        for( int i = 0; i < rows; i++ ) {
                            for( int j = 0; j < cols / 2; j++ ) {
                                g.setClip( clipX - i % 2 * 2 + j * 8 + 4, clipY - i * 8 + 15, w, h );
                                g.drawImage( effectImage, x - i % 2 * 2 + j * 8 + 4, y - i * 8 + 15, 0 );
                                g.setClip( clipX + i % 2 * 2 - j * 8 + 4, clipY - i * 8 + 15, w, h );
                                g.drawImage( effectImage, x + i % 2 * 2 - j * 8 + 4, y - i * 8 + 15, 0 );
                            }
                        }
                        break;
                    case 1:
                        for( int i = 0; i < rows; i++ ) {
                            for( int j = 0; j < cols / 2; j++ ) {
                                g.setClip( clipX + j * 5 + i * 8 + 4, clipY - j * 5 + i * 8 + 15, w, h );
                                g.drawImage( effectImage, x + j * 5 + i * 8 + 4, y - j * 5 + i * 8 + 15, 0 );
                                g.setClip( clipX - j * 5 + i * 8 + 4, clipY + j * 5 + i * 8 + 15, w, h );
                                g.drawImage( effectImage, x - j * 5 + i * 8 + 4, y + j * 5 + i * 8 + 15, 0 );
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // Restores the full clip for anything drawn after the effects.
                    g.setClip( 0, 0, screenW, screenH );
                    break;
                }
                default:
                    break;
                }
                fx[1]++;
            }
        }
    }

    protected void enterBattle()
    {
        // The same leader rule as in the formation menu: the first hero fills slot 0 if it is
        // empty.
        if( party[0] == null && units[0][0] != null ) {
            party[0] = units[0][0];
            partySize++;
        }
        // Assigning the bare mode resets the turn and the sub-step, so a battle always opens on
        // the party's turn with the action menu.
        state = MODE_BATTLE;
        for( int i = 0; i < unitCounts[1]; i++ ) {
            // The facing is kept in savedFacing so exitBattle can restore it.
            units[1][i].savedFacing = units[1][i].state[SpriteAnimation.SLOT_FACING];
            // Enemies turn to direction 3 and the party to direction 0 so the two sides face each
            // other; both use animation 2.
            units[1][i].setDirection( 3, false );
            units[1][i].setAnimation( 2 );
        }
        for( int i = 0; i < partySize; i++ ) {
            party[i].savedFacing = party[i].state[SpriteAnimation.SLOT_FACING];
            party[i].setDirection( 0, false );
            party[i].setAnimation( 2 );
        }
        // Fixed battle layout. f is 7 for heroes and 14 for enemies, so heroes stand at (126,
        // 111), (106, 125) and (146, 97), and enemies at (75, 44), (55, 58) and (95, 30).
        int r = 14;
        int k = 20;
        int xDir = 0;
        int yDir = 0;
        int f = 7;
        for( int attr = 0; attr <= 1; attr++ ) {
            for( int i = 0; i < unitCounts[attr]; i++ ) {
                switch( i ) {
                case 0:
                    xDir = 0;
                    yDir = 0;
                    break;
                case 1:
                    xDir = -1;
                    yDir = 1;
                    break;
                case 2:
                    xDir = 1;
                    yDir = -1;
                    break;
                default:
                    break;
                }
                if( attr == 1 ) {
                    // 战斗中怪物的位置
                    units[attr][i].position[0] = 860 / f + xDir * k + VIEW_X + 10;
                    units[attr][i].position[1] = 800 / f + yDir * r + VIEW_Y - 18 - 10;
                } else if( i < partySize ) {
                    // 战斗中我方的位置
                    party[i].position[0] = 860 / f + xDir * k + VIEW_X;
                    party[i].position[1] = 800 / f + yDir * r + VIEW_Y - 18;
                }
            }
            f += f;
        }
        // Callers that have a stored battle camera overwrite these zeros afterwards.
        camX = 0;
        camY = 0;
        if( soundOn ) {
            musicTrack = MUSIC_BATTLE;
            ui.playMusic( MUSIC_BATTLE );
        }
    }

    protected void returnToMenu()
    {
        // Closes any running script, resets everything with resetState(true), and switches to the
        // title with ready set so the title can draw.
        if( script != null ) {
            try {
                script.close();
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
        script = null;
        phase = PH_CURSOR;
        ui.showProgress( "返回游戏开始菜单..." );
        resetState( true );
        state = MODE_TITLE;
        ready = true;
    }

    protected void exitBattle()
    {
        // Assigning MODE_MAP clears the battle turn and sub-step bits.
        state = MODE_MAP;
        for( int side = 0; side <= 1; side++ ) {
            for( int k = 0; k < unitCounts[side]; k++ ) {
                SpriteAnimation a2 = units[side][k];
                // Each hero and enemy gets its map position back from its cell, loses the defeated
                // flag, and regains its pre-battle facing and idle pose.
                a2.position = ui.screenToIso( a2.origin );
                a2.layerFlags = 0;
                a2.state[SpriteAnimation.SLOT_FACING] = a2.savedFacing;
                a2.setAnimation( a2.state[SpriteAnimation.SLOT_FACING] & 1 );
            }
        }
        // Party members come out of battle with full HP and MP.
        for( int i = 0; i < partySize; i++ ) {
            refreshUnitStats( party[i] );
        }
        for( int i = 0; i < unitCounts[1]; i++ ) {
            units[1][i] = null;
        }
        unitCounts[1] = 0;
        if( inBattle ) {
            // 删除地图上遇到的敌人
            SpriteAnimation.reset( unitImages, units[2][battleUnit].imageIndex, units, unitCounts );
            // Later map objects shift down one index, and mapObjectCount drops by one along with
            // the count.
            for( int i = battleUnit; i < unitCounts[2] - 1; i++ ) {
                units[2][i] = units[2][i + 1];
            }
            units[2][unitCounts[2] - 1] = null;
            unitCounts[2]--;
            mapObjectCount--;
        }
        inBattle = false;
        centerCamera();
        // Control returns to the first hero.
        selected = 0;
        ui.stopMusic();
        musicTrack = -1;
        if( soundOn ) {
            musicTrack = MUSIC_MAP;
            ui.playMusic( MUSIC_MAP );
        }
        ui.keyAction = 0;
        System.gc();
    }

    // 轮到下一个角色行动，跳过已死亡的角色
    protected void advanceTurnEntry()
    {
        // Clears the sub-step and the menu highlight, then moves to the next actor. After the last
        // hero the enemies' turn starts at cursor 0, and after the last enemy the party's turn
        // starts at selected 0. Defeated actors are skipped by calling again: with two heroes and
        // selected 1, the enemies take over at cursor 0, and a defeated enemy 0 hands over to
        // enemy 1.
        int side = 0;
        int index = 0;
        state &= 0xff00;
        menuSel = 0;
        switch( state & 0xf00 ) {
        case 0:
            selected++;
            side = 0;
            index = selected;
            if( selected >= partySize ) {
                cursor = 0;
                state &= 0xf0ff;
                state |= 0x100;
                side = 1;
                index = cursor;
            }
            break;
        case 256:
            cursor++;
            side = 1;
            index = cursor;
            if( cursor >= unitCounts[1] ) {
                selected = 0;
                state &= 0xf000;
                side = 0;
                index = selected;
            }
            break;
        default:
            break;
        }
        if( ( side == 0 ? party[index] : units[side][index] ).layerFlags == 256 ) {
            advanceTurnEntry();
        }
    }

    protected void drawUnits( Graphics g )
    {
        // Each side is drawn in the order 2, 0, 1, which runs from smallest to largest y in the
        // enterBattle layout, so nearer units overlap farther ones.
        if( unitCounts[1] >= 3 && units[1][2].layerFlags != 256 ) {
            units[1][2].draw( g, 0, 0 );
        }
        if( unitCounts[1] >= 1 && units[1][0].layerFlags != 256 ) {
            units[1][0].draw( g, 0, 0 );
        }
        if( unitCounts[1] >= 2 && units[1][1].layerFlags != 256 ) {
            units[1][1].draw( g, 0, 0 );
        }
        if( partySize >= 3 && party[2].layerFlags != 256 ) {
            party[2].draw( g, 0, 0 );
        }
        if( partySize >= 1 && party[0].layerFlags != 256 ) {
            party[0].draw( g, 0, 0 );
        }
        if( partySize >= 2 && party[1].layerFlags != 256 ) {
            party[1].draw( g, 0, 0 );
        }
        // Menus and cursors appear only on the party's turn. Sub-step 2, an attack in progress,
        // draws none.
        if( ( state & 0xf00 ) == 0 ) {
            switch( state & 0xff ) {
            case 0:
                drawHero( g );
                drawFrame( g, 5 );
                break;
            case 1:
            {
                SpriteAnimation enemy = units[1][cursor];
                // The target cursor blinks by being drawn on even frames only.
                if( frameCount % 2 == 0 ) {
                    g.drawImage( cursorImage, enemy.position[0] + VIEW_X - 10,
                            enemy.position[1] - enemy.bounds[1] - cursorImage.getHeight() - 3 + VIEW_Y + 10, 0 );
                }
                drawFrame( g, 2 );
                break;
            }
            case 3:
            {
                SpriteAnimation donor = party[cursor];
                if( frameCount % 2 == 0 ) {
                    g.drawImage( cursorImage, donor.position[0] + VIEW_X,
                            donor.position[1] - donor.bounds[1] - cursorImage.getHeight() - 3 + VIEW_Y, 0 );
                }
                drawFrame( g, 2 );
                break;
            }
            default:
                break;
            }
        }
    }

    // 生命条
    void drawBar( Graphics g, int xSide, int yBar, int current, int total, int mp, int maxMp )
    {
        // The fill is 20 pixels at full HP and shrinks in proportion, so 45 of 90 HP fills 10.
        g.setColor( 0 );
        g.drawRect( xSide, yBar, 22, 4 );
        g.setColor( 0xe11a00 );
        g.fillRect( xSide + 1, yBar + 1, 20 * current / total, 3 );
    }

    protected void drawHero( Graphics g )
    {
        // Marks the acting hero, draws the command panel at (21, 133), and draws a highlight
        // square whose offset places option 0 on the right, 1 on the left, 2 below and 3 above.
        SpriteAnimation hero = party[selected];
        g.drawImage( cursorImage, hero.position[0] + VIEW_X,
                hero.position[1] - hero.bounds[1] - cursorImage.getHeight() - 3 + VIEW_Y, 0 );
        int xpos = 21;
        int ypos = 133;
        g.drawImage( panelImage, xpos, ypos, 0 );
        int x = 19;
        int y = 5;
        switch( menuSel ) {
        case 0:
            x = 19;
            y = 5;
            break;
        case 1:
            x = 0;
            y = 5;
            break;
        case 2:
            x = 10;
            y = 11;
            break;
        case 3:
            x = 10;
            y = -1;
            break;
        default:
            break;
        }
        x += xpos;
        y += ypos;
        g.setColor( 0xd31c04 );
        g.drawRect( x, y, 12, 12 );
        // HP bars are drawn for every living unit on both sides.
        for( int i = 0; i < unitCounts[1]; i++ ) {
            if( units[1][i].layerFlags != 256 ) {
                drawBar( g, units[1][i].position[0] - 20, units[1][i].position[1] + 15,
                        units[1][i].state[SpriteAnimation.SLOT_HP], units[1][i].state[SpriteAnimation.SLOT_MAX_HP],
                        units[1][i].state[SpriteAnimation.SLOT_MP], units[1][i].state[SpriteAnimation.SLOT_MAX_MP] );
            }
        }
        for( int i = 0; i < partySize; i++ ) {
            if( party[i].layerFlags != 256 ) {
                drawBar( g, party[i].position[0], party[i].position[1] + 5,
                        party[i].state[SpriteAnimation.SLOT_HP], party[i].state[SpriteAnimation.SLOT_MAX_HP],
                        party[i].state[SpriteAnimation.SLOT_MP], party[i].state[SpriteAnimation.SLOT_MAX_MP] );
            }
        }
    }

    // 子画面的按键
    protected void handleKey( int keyCode )
    {
        // Runs on each key press. FIRE is treated as the left soft key.
        if( getGameAction( keyCode ) == Canvas.FIRE ) {
            keyCode = -6;
        }
        switch( subView ) {
        case SC_DETAIL:
        case SC_EQUIP:
            // Detail pages close on either soft key or any of the four direction codes, and keep
            // the key code in subCursor for mainMenu to act on.
            if( keyCode == -6 || keyCode == -7 || keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2 ) {
                subView = SC_CLOSED;
            }
            subCursor = keyCode;
            break;
        case SC_SKILL:
        case SC_ITEM:
        case SC_HERO_SKILL:
            // Lists close with -1 on the right soft key, or keep the highlighted row on the left
            // one. Up and down move the cursor within subCount.
            switch( keyCode ) {
            case -7:
                subView = SC_CLOSED;
                subCursor = -1;
                break;
            case -6:
                subView = SC_CLOSED;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                subCursor++;
                if( subCursor >= subCount ) {
                    subCursor = subCount - 1;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                subCursor--;
                if( subCursor < 0 ) {
                    subCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        case SC_HERO_INFO:
            // The hero info page closes only on a soft key.
            if( keyCode != -6 && keyCode != -7 ) {
                break;
            }
            subView = SC_CLOSED;
            break;
        default:
            break;
        }
    }

    /**
     * 绘制子画面
     */
    protected void drawSubMenu( Graphics g )
    {
        // Draws the open sub-screen on every paint. The status and map spell pages show
        // units[0][selected]; the battle pages show party[selected].
        SpriteAnimation a = units[0][selected];
        switch( subView ) {
        case SC_DETAIL:
        {
            ui.drawFrame( g, 0, 0, screenW, screenH );
            g.setColor( 0xffffff );
            g.drawString( a.name, 6, 6, 0 );
            a.drawAt( g, 12 + a.bounds[0], ui.fontHeight + 10 + a.bounds[1] );
            int x = screenW / 3 + 5;
            int y = 6;
            g.drawString( "等级 " + a.state[SpriteAnimation.SLOT_LEVEL], x, y, 0 );
            y += ui.fontHeight + 6;
            g.drawString( "经验 " + a.state[SpriteAnimation.SLOT_EXP], x, y, 0 );
            x = 6;
            y += ui.fontHeight + 15;
            g.drawString( "金币 " + gold, x, y, 0 );
            y += ui.fontHeight + 6;
            g.drawString( "生命 " + a.state[SpriteAnimation.SLOT_MAX_HP], x, y, 0 );
            x = screenW / 2;
            g.drawString( "攻击 " + a.state[SpriteAnimation.SLOT_ATTACK], x, y, 0 );
            x = 6;
            y += ui.fontHeight + 6;
            g.drawString( "防御 " + a.state[SpriteAnimation.SLOT_DEFENSE], x, y, 0 );
            x = screenW / 2;
            g.drawString( "敏捷 " + a.state[SpriteAnimation.SLOT_AGILITY], x, y, 0 );
            if( subView == SC_DETAIL ) {
                g.drawString( "左右:装备     上下:角色    返回", 6, screenH - ui.fontHeight - 6, 0 );
            }
            break;
        }
        case SC_EQUIP:
        {
            ui.drawFrame( g, 0, 0, screenW, screenH );
            g.setColor( 0xffffff );
            g.drawString( a.name, 6, 6, 0 );
            a.drawAt( g, 12 + a.bounds[0], ui.fontHeight + 10 + a.bounds[1] );
            int x = screenW / 3 - 6;
            int y = 20;
            int arg1 = a.state[SpriteAnimation.SLOT_SHIELD];
            String equip = arg1 >= 0 ? ui.readStringAt( 3, arg1 ) : "空";
            g.drawString( "盾 " + equip, x, y, 0 );
            y += ui.fontHeight + 5;
            arg1 = a.state[SpriteAnimation.SLOT_ARMOR];
            equip = arg1 >= 0 ? ui.readStringAt( 3, arg1 ) : "空";
            g.drawString( "身穿 " + equip, x, y, 0 );
            y += ui.fontHeight + 5;
            arg1 = a.state[SpriteAnimation.SLOT_WEAPON];
            equip = arg1 >= 0 ? ui.readStringAt( 3, arg1 ) : "空";
            g.drawString( "手持 " + equip, x, y, 0 );
            y += ui.fontHeight + 5;
            arg1 = a.state[SpriteAnimation.SLOT_ACCESSORY];
            equip = arg1 >= 0 ? ui.readStringAt( 3, arg1 ) : "空";
            g.drawString( "佩戴 " + equip, x, y, 0 );
            g.drawString( "左右:状态     上下:角色    返回", 6, screenH - ui.fontHeight - 6, 0 );
            break;
        }
        case SC_SKILL:
        {
            int x = 0;
            int y = 0;
            int w = screenW;
            int h = screenH / 2;
            // The spell count is set while painting, and handleKey clamps against it. The list
            // must therefore be painted before any key arrives, which showSubMenu does.
            subCount = a.spellCount;
            int off;
            // Scrolling keeps the cursor on the last visible row. With h / 14 = 7 rows, cursor 7
            // gives an offset of 1 and shows rows 1 to 7.
            if( subCursor >= h / 14 - 1 ) {
                off = subCursor - ( h / 14 - 1 );
            } else {
                off = 0;
            }
            int end;
            if( off + h / 14 >= subCount ) {
                end = subCount;
            } else {
                end = off + h / 14;
            }
            ui.drawFrame( g, x, y, w, h );
            for( int i = off; i < end; i++ ) {
                if( i == subCursor ) {
                    g.setColor( 255, 255, 0 );
                } else {
                    g.setColor( 255, 255, 255 );
                }
                g.drawString( ui.readStringAt( 1, a.spells[i] ), x + 16, y + 4 + ( i - off ) * 14, 0 );
            }
            int infoY = screenH * 2 / 3;
            int infoH = screenH / 3;
            ui.drawFrame( g, x, infoY, w, infoH );
            g.setColor( 255, 255, 255 );
            // If column 0 of the spell row is 6, the fixed healing text is shown. Otherwise column
            // 5 is shown as the power and column 3 separates single-target from whole-side
            // attacks.
            int[] magic = ui.getTableRow( 0, a.spells[subCursor], 7, 1 );
            if( magic[0] == 6 ) {
                g.drawString( "恢复生命值30%", x + 6, infoY + 6, 0 );
            } else {
                g.drawString( "攻击力: " + magic[5], x + 6, infoY + 6, 0 );
            }
            if( magic[0] != 6 ) {
                if( magic[3] == 0 ) {
                    g.drawString( "单体攻击", x + 6, infoY + 20, 0 );
                    break;
                }
                g.drawString( "全体攻击", x + 6, infoY + 20, 0 );
            }
            break;
        }
        case SC_ITEM:
        {
            int x = 0;
            int y = 0;
            int w = screenW;
            int h = screenH / 2;
            int off;
            if( subCursor >= h / 14 - 1 ) {
                off = subCursor - ( h / 14 - 1 );
            } else {
                off = 0;
            }
            int end;
            if( off + h / 14 >= subCount ) {
                end = subCount;
            } else {
                end = off + h / 14;
            }
            ui.drawFrame( g, x, y, w, h );
            for( int i = off; i < end; i++ ) {
                if( i == subCursor ) {
                    g.setColor( 255, 255, 0 );
                } else {
                    g.setColor( 255, 255, 255 );
                }
                g.drawString( ui.readStringAt( 3, shopItems[i][0] ), x + 8, y + 4 + ( i - off ) * 14, 0 );
                // Counts are printed only when they are not negative, which hides them for shop
                // goods.
                if( shopItems[i][1] >= 0 ) {
                    g.drawString( "" + shopItems[i][1], screenW / 2 + x + 16, y + 4 + ( i - off ) * 14, 0 );
                }
            }
            int infoY = screenH * 2 / 3;
            int infoH = screenH / 3;
            ui.drawFrame( g, x, infoY, w, infoH );
            g.setColor( 255, 255, 255 );
            String s = "";
            // The info panel marks kind 1 as a quest item, shows attack and defense bonuses for
            // kinds 14 to 17, and always shows the price from column 1.
            int[] equipItem = ui.getTableRow( 2, shopItems[subCursor][0], 8, 2 );
            switch( equipItem[0] ) {
            case 1:
                s = "此物品是任务道具";
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                s = "攻击:+" + equipItem[2] + "防御:+" + equipItem[3];
                break;
            default:
                break;
            }
            g.drawString( s, x + 6, infoY + 6, 0 );
            g.drawString( "价格" + equipItem[1], x + 6, infoY + 20, 0 );
            break;
        }
        case SC_HERO_INFO:
        {
            SpriteAnimation member = party[selected];
            ui.drawFrame( g, 0, 0, screenW, screenH );
            g.setColor( 0xffffff );
            g.drawString( member.name, 6, 6, 0 );
            member.drawAt( g, 12 + member.bounds[0], ui.fontHeight + 10 + member.bounds[1] );
            int x = screenW / 3 + 5;
            int y = 6;
            g.drawString( "等级 " + member.state[SpriteAnimation.SLOT_LEVEL], x, y, 0 );
            y += ui.fontHeight + 6;
            g.drawString( "经验 " + member.state[SpriteAnimation.SLOT_EXP], x, y, 0 );
            x = 6;
            y += ui.fontHeight + 15;
            g.drawString( "金币 " + gold, x, y, 0 );
            y += ui.fontHeight + 6;
            g.drawString( "生命 " + member.state[SpriteAnimation.SLOT_MAX_HP], x, y, 0 );
            x = screenW / 2;
            g.drawString( "攻击 " + member.state[SpriteAnimation.SLOT_ATTACK], x, y, 0 );
            x = 6;
            y += ui.fontHeight + 6;
            g.drawString( "防御 " + member.state[SpriteAnimation.SLOT_DEFENSE], x, y, 0 );
            x = screenW / 2;
            g.drawString( "敏捷 " + member.state[SpriteAnimation.SLOT_AGILITY], x, y, 0 );
            break;
        }
        case SC_LOGO_FIRST:
        case SC_LOGO_SECOND:
            // Logo views draw the image on white over the whole screen.
            g.setClip( 0, 0, screenW, screenH );
            g.setColor( 255, 255, 255 );
            g.fillRect( 0, 0, screenW, screenH );
            g.drawImage( overlayImage, 0, 0, 0 );
            break;
        case SC_HERO_SKILL:
        {
            int x = 0;
            int y = 0;
            int w = screenW;
            int h = screenH / 2;
            SpriteAnimation member = party[selected];
            subCount = member.spellCount;
            int off;
            if( subCursor >= h / 14 - 1 ) {
                off = subCursor - ( h / 14 - 1 );
            } else {
                off = 0;
            }
            int end;
            if( off + h / 14 >= subCount ) {
                end = subCount;
            } else {
                end = off + h / 14;
            }
            ui.drawFrame( g, x, y, w, h );
            for( int i = off; i < end; i++ ) {
                if( i == subCursor ) {
                    g.setColor( 255, 255, 0 );
                } else {
                    g.setColor( 255, 255, 255 );
                }
                g.drawString( ui.readStringAt( 1, member.spells[i] ), x + 16, y + 4 + ( i - off ) * 14, 0 );
            }
            int infoY = screenH * 2 / 3;
            int infoH = screenH / 3;
            ui.drawFrame( g, x, infoY, w, infoH );
            g.setColor( 255, 255, 255 );
            int[] magic = ui.getTableRow( 0, member.spells[subCursor], 7, 1 );
            if( magic[0] == 6 ) {
                g.drawString( "恢复生命值30%", x + 6, infoY + 6, 0 );
            } else {
                g.drawString( "攻击力: " + magic[5], x + 6, infoY + 6, 0 );
            }
            if( magic[0] != 6 ) {
                if( magic[3] == 0 ) {
                    g.drawString( "单体攻击", x + 6, infoY + 20, 0 );
                    break;
                }
                g.drawString( "全体攻击", x + 6, infoY + 20, 0 );
            }
            break;
        }
        default:
            break;
        }
    }

    // 显示子画面，直到它被关闭
    protected int showSubMenu( int view )
    {
        // Opens a sub-screen and waits for it to close. Logo views paint once and return at once.
        // Other views paint once while closed, reopen, then repaint every 30 ms until a key
        // handled by handleKey closes them.
        subCursor = 0;
        subView = view;
        switch( view ) {
        case SC_LOGO_FIRST:
        case SC_LOGO_SECOND:
            repaint();
            serviceRepaints();
            subView = SC_CLOSED;
            break;
        default:
            subView = SC_CLOSED;
            repaint();
            serviceRepaints();
            subView = view;
            while( subView == view ) {
                repaint();
                serviceRepaints();
                GameUi.sleepMs( 30 );
            }
            break;
        }
        ui.keyAction = 0;
        // The result is the list row, -1 when cancelled, or the closing key code for detail pages.
        return subCursor;
    }

    protected int saveGame( int idx )
    {
        int status;
        // Waits for ready and holds it, so no other routine changes the state while it is written.
        while( !ready ) {}
        ready = false;
        try {
            RecordStore rms = RecordStore.openRecordStore( ui.saveStoreName, true );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            // The first int is the save kind: -1 from the menu, or the pack number from OP_188.
            // loadGame reads every field in exactly this order, so the two methods must change
            // together.
            dos.writeInt( idx );
            dos.writeByte( (byte) ui.readSavedFlag() );
            dos.writeByte( chapter );
            for( int i = 0; i < 10; i++ ) {
                for( int j = 0; j < 5; j++ ) {
                    dos.writeInt( eventSlots[i][j] );
                }
            }
            dos.writeBoolean( exitsOpen );
            dos.writeUTF( message );
            dos.writeByte( (byte) effectCount );
            for( int i = 0; i < effectCount; i++ ) {
                dos.writeShort( (short) effects[i][EFF_X] );
                dos.writeShort( (short) effects[i][EFF_Y] );
                dos.writeByte( (byte) effects[i][EFF_ID] );
            }
            for( int i = 0; i < 5; i++ ) {
                dos.writeInt( counters[i] );
            }
            for( int i = 0; i <= 2; i++ ) {
                int start;
                if( i == 2 ) {
                    // 地图自带的物体不用保存
                    dos.writeByte( (byte) ( unitCounts[2] - mapObjectCount ) );
                    start = mapObjectCount;
                } else {
                    dos.writeByte( (byte) unitCounts[i] );
                    start = 0;
                }
                for( int j = start; j < unitCounts[i]; j++ ) {
                    SpriteAnimation unit = units[i][j];
                    dos.writeByte( unit.id );
                    dos.writeByte( unit.animation );
                    dos.writeUTF( unit.name );
                    dos.writeShort( (short) unit.origin[0] );
                    dos.writeShort( (short) unit.origin[1] );
                    dos.writeInt( unit.layerFlags );
                    // State values are written as shorts, so each must fit in −32768 to 32767 to
                    // survive a save.
                    for( int attr = 0; attr < SpriteAnimation.STATE_SLOTS; attr++ ) {
                        dos.writeShort( (short) unit.state[attr] );
                    }
                    dos.writeByte( (byte) unit.spellCount );
                    for( int attr = 0; attr < unit.spellCount; attr++ ) {
                        dos.writeByte( unit.spells[attr] );
                    }
                }
            }
            for( int j = 0; j < 4; j++ ) {
                for( int attr = 0; attr < SpriteAnimation.STATE_SLOTS; attr++ ) {
                    dos.writeShort( (short) slotStats[j][attr] );
                }
                if( slotItems[j] != null ) {
                    dos.writeByte( (byte) slotItems[j].length );
                    for( int k = 0; k < slotItems[j].length; k++ ) {
                        dos.writeByte( slotItems[j][k] );
                    }
                } else {
                    dos.writeByte( 0 );
                }
            }
            dos.writeByte( (byte) cameraUnit[0] );
            dos.writeByte( (byte) cameraUnit[1] );
            dos.writeInt( inventoryCount );
            for( int itemIndex = 0; itemIndex < inventoryCount; itemIndex++ ) {
                dos.writeByte( inventory[itemIndex][0] );
                dos.writeByte( inventory[itemIndex][1] );
            }
            dos.writeInt( gold );
            byte[] ba2 = baos.toByteArray();
            // A record too big for the remaining space reports full (1) instead of failing. The
            // earlier save (record 1) is replaced only by a written new one, so a failure keeps it.
            if( ba2.length < rms.getSizeAvailable() ) {
                if( rms.getNumRecords() > 0 ) {
                    // Record 1 holds the single save: setRecord replaces it, and addRecord creates
                    // it the first time.
                    rms.setRecord( 1, ba2, 0, ba2.length );
                } else {
                    rms.addRecord( ba2, 0, ba2.length );
                }
                status = 0;
            } else {
                status = 1;
            }
            dos.close();
            baos.close();
            rms.closeRecordStore();
        } catch( RecordStoreFullException rsfe ) {
            status = 1;
        } catch( Exception ex ) {
            status = -1;
        }
        System.gc();
        ready = true;
        return status;
    }

    /**
     * 读取存档
     * @return 0:成功 1:存档为空 -1:失败
     */
    protected int loadGame()
    {
        int status;
        // Uses the same ready hold as saveGame.
        while( !ready ) {}
        ready = false;
        try {
            RecordStore rms = RecordStore.openRecordStore( ui.saveStoreName, true );
            if( rms.getNumRecords() > 0 ) {
                byte[] data = ui.readRecord( rms, 1 );
                ByteArrayInputStream bais = new ByteArrayInputStream( data );
                DataInputStream dis = new DataInputStream( bais );
                rms.closeRecordStore();
                // A positive save kind names the pack the save was made with and replaces the
                // stored flag byte; menu saves keep the flag byte.
                int savedIndex = dis.readInt();
                int packVersion = dis.readByte();
                if( savedIndex > 0 ) {
                    packVersion = savedIndex;
                }
                // 存档所在的资源包与当前的不同
                if( packVersion >= 1 && packVersion != ui.readSavedFlag() ) {
                    // A save from another pack needs that pack again. It is downloaded and the
                    // cached pack images and regions are dropped. A failed download returns -1
                    // before anything else is read.
                    ui.showWait( "存档所在的资源包需要重新下载" );
                    if( ui.downloadPack( packVersion ) != 0 ) {
                        ui.showWait( "下载以前资源包失败,请再下一次." );
                        ready = true;
                        return -1;
                    }
                    for( int i = GameUi.pakOffsets[2]; i < itemImages.length; i++ ) {
                        itemImages[i] = null;
                    }
                    regions = null;
                    for( int i = GameUi.pakOffsets[1]; i < unitImages.length; i++ ) {
                        unitImages[i] = null;
                    }
                    exitsOpen = true;
                }
                chapter = dis.readByte();
                // Menu saves (-1) reload the map first. Its objects fill units[2] and set
                // mapObjectCount, and the saved side-2 units are placed after them.
                if( savedIndex == -1 ) {
                    loadMap( chapter );
                }
                for( int i = 0; i < 10; i++ ) {
                    for( int j = 0; j < 5; j++ ) {
                        eventSlots[i][j] = dis.readInt();
                    }
                }
                exitsOpen = dis.readBoolean();
                message = dis.readUTF();
                // Missing scene effect images are loaded as each row is read.
                effectCount = dis.readByte();
                for( int i = 0; i < effectCount; i++ ) {
                    effects[i][EFF_X] = dis.readShort();
                    effects[i][EFF_Y] = dis.readShort();
                    effects[i][EFF_ID] = dis.readByte();
                    if( itemImages[effects[i][EFF_ID]] == null ) {
                        itemImages[effects[i][EFF_ID]] = ui.loadImage( RES_ITEM_IMAGES, effects[i][EFF_ID] );
                    }
                }
                for( int i = 0; i < 5; i++ ) {
                    counters[i] = dis.readInt();
                }
                int[] pos = new int[2];
                for( int i = 0; i <= 2; i++ ) {
                    // Sides 0 and 1 replace their lists; side 2 appends the saved units after the
                    // map's own mapObjectCount objects.
                    unitCounts[i] = dis.readByte();
                    for( int j = 0; j < unitCounts[i]; j++ ) {
                        byte id = dis.readByte();
                        byte animation = dis.readByte();
                        String name = dis.readUTF();
                        pos[0] = dis.readShort();
                        pos[1] = dis.readShort();
                        // Each unit is rebuilt from its saved id, name and cell. Its flags, state
                        // and spells then overwrite the defaults.
                        SpriteAnimation unit = new SpriteAnimation( ui, i, id, pos[0], pos[1], 1, 0, name, unitImages );
                        unit.layerFlags = dis.readInt();
                        for( int attr = 0; attr < SpriteAnimation.STATE_SLOTS; attr++ ) {
                            unit.state[attr] = dis.readShort();
                        }
                        byte bufLen = dis.readByte();
                        unit.spellCount = bufLen;
                        for( int attr = 0; attr < bufLen; attr++ ) {
                            unit.spells[attr] = dis.readByte();
                        }
                        unit.setAnimation( animation );
                        if( i == 2 ) {
                            units[i][mapObjectCount + j] = unit;
                        } else {
                            units[i][j] = unit;
                        }
                    }
                    if( i == 2 ) {
                        unitCounts[2] += mapObjectCount;
                    }
                }
                for( int i = 0; i < 4; i++ ) {
                    for( int j = 0; j < SpriteAnimation.STATE_SLOTS; j++ ) {
                        slotStats[i][j] = dis.readShort();
                    }
                    byte elen = dis.readByte();
                    if( elen > 0 ) {
                        slotItems[i] = new byte[elen];
                        for( int k = 0; k < slotItems[i].length; k++ ) {
                            slotItems[i][k] = dis.readByte();
                        }
                    } else {
                        slotItems[i] = null;
                    }
                }
                cameraUnit[0] = dis.readByte();
                cameraUnit[1] = dis.readByte();
                inventoryCount = dis.readInt();
                for( int index = 0; index < inventoryCount; index++ ) {
                    inventory[index][0] = dis.readByte();
                    inventory[index][1] = dis.readByte();
                }
                gold = dis.readInt();
                // A menu save resumes on the map at once; a pack save starts script 101 instead.
                if( savedIndex == -1 ) {
                    state = MODE_MAP;
                } else {
                    startScript( 101 );
                }
                status = 0;
                if( soundOn ) {
                    musicTrack = MUSIC_MAP;
                    ui.playMusic( MUSIC_MAP );
                }
            } else {
                status = 1;
                rms.closeRecordStore();
            }
        } catch( Exception ioe ) {
            // Any read error reports -1. Fields read before the error keep their new values.
            ioe.printStackTrace();
            status = -1;
        }
        System.gc();
        ready = true;
        return status;
    }

    protected void addItem( int itemID, int quantity )
    {
        // Adds to an existing stack, capped at 99 (95 plus 10 gives 99), or starts a new row. When
        // 150 rows are already in use, a new item is not added.
        int n = 0;
        while( n < inventoryCount ) {
            if( inventory[n][0] != itemID ) {
                n++;
                continue;
            }
            if( inventory[n][1] + quantity <= 99 ) {
                inventory[n][1] += quantity;
            } else {
                inventory[n][1] = 99;
            }
            break;
        }
        if( n == inventoryCount && inventoryCount < 150 ) {
            inventory[inventoryCount][0] = (byte) itemID;
            inventory[inventoryCount][1] = (byte) quantity;
            inventoryCount++;
        }
    }

    protected void equipItem( int targetUnit, int itemID )
    {
        // The item kind, 14 to 16, is also the state slot it fills. Any item already in that slot
        // goes back to the inventory before one of the new item is taken out.
        SpriteAnimation a = units[0][targetUnit];
        int[] equipItem = ui.getTableRow( 2, itemID, 8, 2 );
        switch( equipItem[0] ) {
        case 14:
        case 15:
        case 16:
            // 换下原来的装备
            if( a.state[equipItem[0]] >= 0 ) {
                addItem( a.state[equipItem[0]], 1 );
            }
            a.state[equipItem[0]] = itemID;
            removeItem( itemID, 1 );
            break;
        default:
            break;
        }
    }

    protected void removeItem( int itemID, int quantity )
    {
        // Lowers the first matching stack. A stack that drops to 0 or below is removed by shifting
        // later rows up. Removing an item that is not held does nothing.
        int n = 0;
        while( n < inventoryCount ) {
            if( inventory[n][0] != itemID ) {
                n++;
                continue;
            }
            inventory[n][1] -= quantity;
            if( inventory[n][1] <= 0 ) {
                inventory[n][1] = 0;
                for( int i = n; i < inventoryCount; i++ ) {
                    inventory[i][0] = inventory[i + 1][0];
                    inventory[i][1] = inventory[i + 1][1];
                }
                n--;
                inventoryCount--;
                return;
            }
            break;
        }
    }

    protected void startScript( int scriptId )
    {
        // Opens the script entry and hands control to it from the next tick, forgetting any caller
        // saved by OP_101. If opening fails, the phase is left unchanged.
        try {
            script = ui.openEntry( RES_SCRIPT, scriptId );
            savedScript = null;
            phase = PH_SCRIPT;
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    // 执行脚本命令
    protected void runScript()
    {
        // jumpLength is local, so a conditional skip must follow an OP_1 in the same run; OP_1
        // sets more, so the two are read together.
        int jumpLength = 0;
        boolean more = true;
        while( !ready ) {}
        // ready is held while commands run and released only when the run ends or around the
        // command's own repaints.
        ready = false;
        scriptLoop:
        while( true ) {
            // A command that leaves more false ends this tick's run, and the next command is read
            // on the next tick after a repaint.
            if( !more ) {
                ready = true;
                return;
            }
            more = false;
            int command = ui.readLittleEndian( script, 1 );
            switch( command ) {
            case OP_1:
                // 条件命令不成立时跳过的长度
                jumpLength = ui.readLittleEndian( script, 2 );
                more = true;
                continue;
            case OP_16:
                // The map number is the next byte. The run then ends, so the new map is painted
                // before the next command.
                loadMap( ui.readLittleEndian( script, 1 ) );
                state = MODE_MAP;
                continue;
            case OP_17:
            {
                int slotIndex = ui.readLittleEndian( script, 1 );
                int kind = ui.readLittleEndian( script, 1 );
                int action = ui.readLittleEndian( script, 1 );
                int chapterId = ui.readLittleEndian( script, 1 );
                int target = ui.readLittleEndian( script, 2 );
                int dist = ui.readLittleEndian( script, 2 );
                int[] slot = eventSlots[slotIndex];
                // SP_DEACT receives the condition kind for matchEventSlot (0 off, 1 position, 2 near a
                // unit). SP_TARGET and SP_DIST hold col and row for kind 1, and side and index for
                // kind 2.
                slot[SP_DEACT] = kind;
                slot[SP_ACTION] = action;
                slot[SP_RELATIVE_CHAPTER] = chapterId;
                slot[SP_TARGET] = target;
                slot[SP_DIST] = dist;
                more = true;
                continue;
            }
            case OP_18:
            {
                int side = ui.readLittleEndian( script, 1 );
                int id = ui.readLittleEndian( script, 1 );
                int x = ui.readLittleEndian( script, 2 );
                int y = ui.readLittleEndian( script, 2 );
                int facing = ui.readLittleEndian( script, 1 );
                String name = ui.readUtf( script );
                int hidden = ui.readLittleEndian( script, 1 );
                // The unit is appended at the side's current count, with its hidden flag taken
                // from the script.
                units[side][unitCounts[side]] = new SpriteAnimation( ui, side, id, x, y, facing, hidden, name, unitImages );
                unitCounts[side]++;
                continue;
            }
            case OP_19:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int stat = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                // Writes one state slot; a change of facing also turns the sprite.
                units[side][index].state[stat] = value;
                if( stat == SpriteAnimation.SLOT_FACING ) {
                    units[side][index].setDirection( units[side][index].state[SpriteAnimation.SLOT_FACING], true );
                }
                continue;
            }
            case OP_20:
                // A script started by OP_101 returns to its caller when it ends.
                if( savedScript != null ) {
                    try {
                        script.close();
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                    }
                    script = savedScript;
                    savedScript = null;
                    continue;
                }
                try {
                    script.close();
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
                script = null;
                // Back to free play: tick stops running the script, and matchEventSlot, checkTriggers
                // and movement take over.
                phase = PH_CURSOR;
                continue;
            case OP_21:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                String n = ui.readUtf( script );
                SpriteAnimation unit;
                // Side or index 255 shows the text without a speaker.
                if( side != 255 && index != 255 ) {
                    unit = units[side][index];
                } else {
                    unit = null;
                }
                int rc = 0;
                do {
                    int lastRc = rc;
                    String lastText = n;
                    n = n.substring( rc );
                    rc = ui.showMessageBox( n, 2, screenH - 48, screenW - 4, 48, unit );
                    // The right soft key asks whether to quit. Declining shows the same page
                    // again.
                    if( ui.pressedKey == -7 ) {
                        if( confirmExit() ) {
                            break;
                        }
                        rc = lastRc;
                        n = lastText;
                    }
                    // ready is raised only around the repaint, so the message box is drawn over
                    // the scene.
                    ready = true;
                    repaint( ui.boxX, ui.boxY, ui.boxW, ui.boxH );
                    serviceRepaints();
                    ready = false;
                } while( rc < n.length() );
                continue;
            }
            case OP_22:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int col = ui.readLittleEndian( script, 2 );
                int row = ui.readLittleEndian( script, 2 );
                // The move is queued as a blocking EV_MOVE event and the script goes on; OP_23
                // waits for it.
                int[] ev = events[eventCount];
                ev[0] = EV_MOVE;
                ev[1] = side;
                ev[2] = index;
                ev[3] = col;
                ev[4] = row;
                eventCount++;
                continue;
            }
            case OP_23:
                // The script waits until updateEvents finds no event with high byte 1 and sets the
                // phase back to PH_SCRIPT.
                phase = PH_AUTOMOVING;
                continue;
            case OP_24:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int animation = ui.readLittleEndian( script, 1 );
                int mode = ui.readLittleEndian( script, 1 );
                int[] ev = events[eventCount];
                // Mode 0 queues a one-shot animation (257, blocking). Any other mode queues a
                // looping one (513), which never blocks the script.
                if( mode == 0 ) {
                    ev[0] = 257;
                } else {
                    ev[0] = 513;
                }
                ev[1] = side;
                ev[2] = index;
                ev[3] = animation;
                units[side][index].setAnimation( animation );
                eventCount++;
                continue;
            }
            case OP_25:
                // From now on the camera follows the chosen unit.
                cameraUnit[0] = ui.readLittleEndian( script, 1 );
                cameraUnit[1] = ui.readLittleEndian( script, 1 );
                centerCamera();
                continue;
            case OP_26:
            {
                // Fights whatever units[1] holds. retry 1 sends a defeat back to the title, and
                // PH_BATTLE makes the script resume after the battle.
                int retry = ui.readLittleEndian( script, 1 );
                int x = ui.readLittleEndian( script, 2 );
                int y = ui.readLittleEndian( script, 2 );
                if( retry == 1 ) {
                    canRetry = true;
                } else {
                    canRetry = false;
                }
                enterBattle();
                camX = x;
                camY = y;
                phase = PH_BATTLE;
                continue;
            }
            case OP_27:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                byte kind = (byte) ui.readLittleEndian( script, 1 );
                SpriteAnimation unit = units[side][index];
                // The spell is appended to the unit's list.
                unit.spells[unit.spellCount] = kind;
                unit.spellCount++;
                more = true;
                continue;
            }
            case OP_28:
                addItem( ui.readLittleEndian( script, 1 ), ui.readLittleEndian( script, 1 ) );
                more = true;
                continue;
            case OP_29:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int spriteID = units[side][index].imageIndex;
                // Later units of the side move down one index. Script indices, event rows and
                // cameraUnit that point past the removed unit now name a different one.
                for( int i = index; i < unitCounts[side] - 1; i++ ) {
                    units[side][i] = units[side][i + 1];
                }
                units[side][unitCounts[side] - 1] = null;
                unitCounts[side]--;
                SpriteAnimation.reset( unitImages, spriteID, units, unitCounts );
                continue;
            }
            case OP_30:
                removeItem( ui.readLittleEndian( script, 1 ), ui.readLittleEndian( script, 1 ) );
                more = true;
                continue;
            case OP_31:
            {
                int side = ui.readLittleEndian( script, 1 );
                // Clears every unit of the side.
                for( int i = 0; i < unitCounts[side]; i++ ) {
                    units[side][i] = null;
                }
                unitCounts[side] = 0;
                continue;
            }
            case OP_32:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                counters[index] += value;
                more = true;
                continue;
            }
            case OP_33:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                counters[index] -= value;
                more = true;
                continue;
            }
            case OP_34:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                // Skips jumpLength bytes when the counter is at most the value. After an OP_1 with
                // 12, a counter of 3 tested against 5 skips the next 12 bytes.
                if( counters[index] <= value ) {
                    try {
                        script.skip( jumpLength );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
                more = true;
                continue;
            }
            case OP_35:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                // Makes the same skip when the counter is at least the value.
                if( counters[index] >= value ) {
                    try {
                        script.skip( jumpLength );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
                more = true;
                continue;
            }
            case OP_36:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                counters[index] = value;
                more = true;
                continue;
            }
            case OP_37:
            {
                int spell = ui.readLittleEndian( script, 1 );
                int frames = ui.readLittleEndian( script, 1 );
                int col = ui.readLittleEndian( script, 2 );
                int row = ui.readLittleEndian( script, 2 );
                // The cell is converted to a map pixel position. The strip is drawn with layout 18
                // while the image steps left one frame width per repaint.
                int[] ll = ui.screenToIso( new int[]{ col, row } );
                effectImage = spellImages[spell];
                int[] fx = effectStates[0];
                fx[0] = EFF_ANIM;
                fx[1] = 0;
                fx[2] = frames;
                fx[3] = effectImage.getWidth() / frames;
                fx[4] = effectImage.getHeight();
                fx[5] = 0;
                fx[10] = 18;
                fx[6] = ll[0] - 6;
                fx[7] = ll[1] + 6 - fx[4];
                fx[8] = fx[6];
                fx[9] = fx[7];
                // ready is raised so the scene is painted under the effect.
                ready = true;
                for( int i = 0; i < frames; i++ ) {
                    repaint();
                    serviceRepaints();
                    fx[6] -= fx[3];
                }
                ready = false;
                fx[0] = 0;
                effectImage = null;
                continue;
            }
            case OP_38:
            {
                int x = ui.readLittleEndian( script, 2 );
                int y = ui.readLittleEndian( script, 2 );
                int imageID = ui.readLittleEndian( script, 1 );
                int[] eff = effects[effectCount];
                eff[EFF_X] = x;
                eff[EFF_Y] = y;
                eff[EFF_ID] = imageID;
                // The effect image is loaded into the cache if it is missing.
                if( itemImages[imageID] == null ) {
                    itemImages[imageID] = ui.loadImage( RES_ITEM_IMAGES, imageID );
                }
                effectCount++;
                continue;
            }
            case OP_39:
                // The operand is the index to remove; later rows shift down over it.
                for( int j = ui.readLittleEndian( script, 1 ); j < effectCount - 1; j++ ) {
                    System.arraycopy( effects[j + 1], 0, effects[j], 0, EFF_STRIDE );
                }
                effectCount--;
                continue;
            case OP_40:
                // Refills HP and MP for the unit at the given side and index.
                refreshUnitStats( ui.readLittleEndian( script, 1 ), ui.readLittleEndian( script, 1 ) );
                more = true;
                continue;
            case OP_41:
            {
                // Fades back from the current amount in steps of 3. After OP_42 the amount is 15,
                // giving 15, 12, 9, 6 and 3, after which the fade is cleared.
                int color = fadeAlpha & 0xffffff;
                int alpha = fadeAlpha >> 24;
                ready = true;
                while( alpha > 1 ) {
                    fadeAlpha = alpha << 24 | color;
                    alpha -= 3;
                    repaint();
                    serviceRepaints();
                }
                ready = false;
                fadeAlpha = 0;
                continue;
            }
            case OP_42:
            {
                int kind = ui.readLittleEndian( script, 1 );
                int color = 0;
                int alpha = 0;
                // Kind 0 fades to black, 1 to white and 2 to 0xf00. The amount rises 0, 3, 6, 9,
                // 12, 15 and stays at 15 until OP_41.
                switch( kind ) {
                case 0:
                    color = 0;
                    break;
                case 1:
                    color = 0xffffff;
                    break;
                case 2:
                    color = 0xf00;
                    break;
                default:
                    break;
                }
                fadeAlpha = color;
                ready = true;
                while( alpha <= 15 ) {
                    fadeAlpha = alpha << 24 | color;
                    alpha += 3;
                    repaint();
                    serviceRepaints();
                }
                ready = false;
                more = true;
                continue;
            }
            case OP_43:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int col = ui.readLittleEndian( script, 2 );
                int row = ui.readLittleEndian( script, 2 );
                SpriteAnimation unit = units[side][index];
                // Sets both the cell and the pixel position of the unit.
                unit.origin[0] = col;
                unit.origin[1] = row;
                unit.position = ui.screenToIso( unit.origin );
                continue;
            }
            case OP_44:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                SpriteAnimation unit = units[side][index];
                // Restores the pose for the current facing and drops every event queued for that
                // unit.
                unit.setDirection( unit.state[SpriteAnimation.SLOT_FACING], true );
                for( int j = 0; j < eventCount; j++ ) {
                    int[] ev = events[j];
                    if( ev[1] == side && ev[2] == index ) {
                        for( int i = j; i < eventCount - 1; i++ ) {
                            System.arraycopy( events[i + 1], 0, events[i], 0, 8 );
                        }
                        j--;
                        eventCount--;
                    }
                }
                continue;
            }
            case OP_45:
            {
                int index = ui.readLittleEndian( script, 1 );
                // 255 disarms all ten slots; any other value disarms one slot.
                if( index == 255 ) {
                    for( int j = 0; j < 10; j++ ) {
                        eventSlots[j][SP_DEACT] = 0;
                    }
                    continue;
                }
                eventSlots[index][SP_DEACT] = 0;
                continue;
            }
            case OP_46:
            {
                int index = ui.readLittleEndian( script, 1 );
                int value = ui.readLittleEndian( script, 2 );
                // Skips when the counter differs from the value.
                if( counters[index] != value ) {
                    try {
                        script.skip( jumpLength );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
                more = true;
                continue;
            }
            case OP_47:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int slot = ui.readLittleEndian( script, 1 );
                SpriteAnimation unit = units[side][index];
                // Copies state[2..17] (16 values); state[0], the facing, and state[1] stay with
                // the unit. Spells are stored as a new array sized to spellCount, or null when
                // there are none.
                System.arraycopy( unit.state, 2, slotStats[slot], 2, 16 );
                slotItems[slot] = null;
                if( unit.spellCount > 0 ) {
                    slotItems[slot] = new byte[unit.spellCount];
                    System.arraycopy( unit.spells, 0, slotItems[slot], 0, unit.spellCount );
                }
                more = true;
                continue;
            }
            case OP_48:
            {
                int side = ui.readLittleEndian( script, 1 );
                int index = ui.readLittleEndian( script, 1 );
                int slot = ui.readLittleEndian( script, 1 );
                SpriteAnimation unit = units[side][index];
                // Restores state from index 2 onward, plus the saved spell list. An empty slot
                // leaves the unit with no spells.
                System.arraycopy( slotStats[slot], 2, unit.state, 2, 16 );
                if( slotItems[slot] != null ) {
                    unit.spellCount = slotItems[slot].length;
                    System.arraycopy( slotItems[slot], 0, unit.spells, 0, unit.spellCount );
                } else {
                    unit.spellCount = 0;
                }
                more = true;
                continue;
            }
            case OP_49:
            {
                // Gold grows by a 16-bit amount.
                int amount = ui.readLittleEndian( script, 2 );
                gold += amount;
                more = true;
                continue;
            }
            case OP_50:
                // While exits are closed, checkTriggers pushes the hero back and shows this
                // message.
                message = ui.readUtf( script );
                exitsOpen = false;
                more = true;
                continue;
            case OP_51:
                exitsOpen = true;
                message = "";
                more = true;
                continue;
            case OP_52:
            {
                int index = ui.readLittleEndian( script, 1 );
                int x = ui.readLittleEndian( script, 2 );
                int y = ui.readLittleEndian( script, 2 );
                // Moves an existing scene effect to a new position.
                int[] eff = effects[index];
                eff[EFF_X] = x;
                eff[EFF_Y] = y;
                continue;
            }
            case OP_53:
            {
                ui.readLittleEndian( script, 1 );
                // The argument byte is read only to keep the stream in step. The track comes from
                // musicByPack at the current pack flag.
                int pack = ui.readSavedFlag();
                if( soundOn ) {
                    ui.playMusic( musicByPack[pack] );
                }
                continue;
            }
            case OP_54:
                if( soundOn ) {
                    ui.stopMusic();
                }
                continue;
            case OP_55:
            {
                // Shows the closing message, resets to the title and stops at once, since the
                // script has been closed.
                String n = ui.readUtf( script );
                ui.showCenteredMessage( n );
                returnToMenu();
                return;
            }
            case OP_100:
            {
                // Replaces the current script with another. A caller saved by OP_101 is kept.
                int id = ui.readLittleEndian( script, 1 );
                try {
                    script.close();
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
                script = ui.openEntry( RES_SCRIPT, id );
                more = true;
                continue;
            }
            case OP_101:
            {
                int id = ui.readLittleEndian( script, 1 );
                // Only one level of call is kept: savedScript holds a single stream, so an OP_101
                // inside a called script replaces the saved caller.
                InputStream next = ui.openEntry( RES_SCRIPT, id );
                // 暂存当前脚本，结束后回到这里
                savedScript = script;
                script = next;
                more = true;
                continue;
            }
            case OP_188:
            {
                int pack = ui.readLittleEndian( script, 1 );
                // Packs numbered 2 or higher offer to save first, storing the pack number as the
                // save kind.
                if( pack >= 2 ) {
                    String[] options = { "保存当前进度", "不保存当前进度" };
                    if( ui.showMenu( options, screenW / 8, screenH / 2, screenW * 3 / 4, ( ui.fontHeight + 6 ) * 2 + 4 ) == 0 ) {
                        ready = true;
                        if( saveGame( pack ) != 0 ) {
                            ui.showWait( "存档失败" );
                        } else {
                            ui.showWait( "存档成功" );
                        }
                        ready = false;
                    }
                }
                // Images and regions tied to the old pack are dropped before downloading.
                for( int i = GameUi.pakOffsets[2]; i < itemImages.length; i++ ) {
                    itemImages[i] = null;
                }
                regions = null;
                for( int i = GameUi.pakOffsets[1]; i < unitImages.length; i++ ) {
                    unitImages[i] = null;
                }
                exitsOpen = true;
                System.gc();
                // 下载新的资源包
                while( true ) {
                    int rcPack = ui.downloadPack( pack );
                    // After a successful download the run ends, and the script continues on the
                    // next tick.
                    if( rcPack == 0 ) {
                        continue scriptLoop;
                    }
                    switch( rcPack ) {
                    case -1:
                        ui.showWait( "连接服务器失败！选择正确的GPRS网络接入点,请试一次" );
                        break;
                    case 1:
                        ui.showWait( "没有新的资源包了，正在更新中." );
                        break;
                    case 2:
                        ui.showWait( "您的手机剩余存储空间小于20K,无法保存资源包,请预留20K空间." );
                        break;
                    default:
                        ui.showWait( "保存下载资源包出错，请再试一次" );
                        break;
                    }
                    String[] options = { "再下载一次", "退出游戏" };
                    // After a failed download the player either tries again or returns to the
                    // title.
                    switch( ui.showMenu( options, 32, 41, 114, 106 ) ) {
                    case 1:
                        returnToMenu();
                        return;
                    default:
                        continue;
                    }
                }
            }
            default:
                // An unknown command byte is logged and ends the run. Any operands it had are then
                // read as the next commands.
                System.err.println( "Unknown script command : " + command );
                continue;
            }
        }
    }
}
