/*
 * Loads an animated sprite from a packed resource entry, keeps its stats in a slot array, and
 * steps and draws its frames on the map. The constructor reads every frame into frames and then
 * calls setAnimation, which picks a frame list and calls advanceFrame. advanceFrame fills
 * frameBuffer, drawFlags and bounds, which draw and overlaps then read. Sheets live in a
 * caller-owned images array that sprites with the same imageIndex share, and reset clears a slot
 * once no listed sprite uses it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    /**
     * One of SIDE_PARTY, SIDE_ENEMIES or SIDE_OBJECTS; only SIDE_OBJECTS changes what the
     * constructor builds.
     */
    private int side = 0;

    public static final int SIDE_PARTY = 0;
    public static final int SIDE_ENEMIES = 1;
    public static final int SIDE_OBJECTS = 2;

    private static final int FIELD_LEFT = 2;
    private static final int BAR_HEIGHT = 16;
    private static final int FIELD_RIGHT = 172;
    private static final int FIELD_BOTTOM = 153;

    public int imageIndex = -1;
    public Image image = null;

    private static final int DIRECTION_COUNT = 4;
    /**
     * Indexed by animation number: 0 for facing up, 1 for facing down, 2 for attack. Each entry
     * holds whole sub-frames of 28 bytes.
     */
    public byte[][] frames = null;

    private static final int ANIM_FACING_UP = 0;
    private static final int ANIM_FACING_DOWN = 1;
    private static final int ANIM_ATTACK = 2;
    public int animation = 0;
    public byte[] currentFrames = null;

    public int frameNo = 0;

    // One frame: 4 parts of 7 bytes each
    private byte[] frameBuffer = new byte[DIRECTION_COUNT * 7];
    /**
     * Either 0 or DirectGraphics.FLIP_HORIZONTAL, as set by the last advanceFrame and passed to
     * every drawImage in draw.
     */
    private int drawFlags = 0;

    /**
     * Indexed by EXTENT_LEFT, EXTENT_UP, EXTENT_RIGHT and EXTENT_DOWN, not by part.
     */
    public byte[] bounds = new byte[DIRECTION_COUNT];

    public GameUi engine = null;

    public int id;

    public int[] origin = null;
    /**
     * Map pixel position that move steps and draw offsets by the camera; origin is kept in step
     * with it through the engine's conversions.
     */
    public int[] position = null;

    public static final int FACING_UP_LEFT = 0;
    public static final int FACING_DOWN_LEFT = 1;
    public static final int FACING_UP_RIGHT = 2;
    public static final int FACING_DOWN_RIGHT = 3;

    public int[] state = null;

    /**
     * Slots 14 to 17 hold equipment and start at -1, as does SLOT_DROP_ITEM; -1 marks an empty
     * slot.
     */
    static final int STATE_SLOTS = 18;
    static final int SLOT_FACING = 0;
    static final int SLOT_HIDDEN = 1;
    static final int SLOT_HP = 2;
    static final int SLOT_MAX_HP = 3;
    static final int SLOT_MP = 4;
    static final int SLOT_MAX_MP = 5;
    static final int SLOT_ATTACK = 6;
    static final int SLOT_MP_BASE = 7;
    static final int SLOT_HP_BASE = 8;
    static final int SLOT_DEFENSE = 9;
    static final int SLOT_AGILITY = 10;
    static final int SLOT_DROP_ITEM = 11;
    static final int SLOT_EXP = 12;
    static final int SLOT_LEVEL = 13;
    static final int SLOT_SHIELD = 14;
    static final int SLOT_ARMOR = 15;
    static final int SLOT_WEAPON = 16;
    static final int SLOT_ACCESSORY = 17;

    public int type;

    private static final int EXTENT_LEFT = 0;
    private static final int EXTENT_UP = 1;
    private static final int EXTENT_RIGHT = 2;
    private static final int EXTENT_DOWN = 3;
    private static final int IMAGE_X = 4;

    public int[][] patrol = null;

    public int pathIndex = 0;

    public String text = null;

    public byte[] goods = null;

    public int[] enemyIds = null;

    public int[] battleCamera = null;

    public int layerFlags = 0;

    public byte[] spells = null;

    private static final int MAX_SPELLS = (DIRECTION_COUNT * 5);

    public int spellCount = 0;

    public String name = "";
    public int savedFacing = 0;

    public static final int RES_SPRITE_SHEETS = 65536;
    public static final int RES_ANIMATIONS = 196864;
    public static final int LAYER_FLAG = 4096;

    public SpriteAnimation(GameUi engine, int side, int id, int originX, int originY,
                           int direction, int hidden, String name, Image[] images) {
        this.engine = engine;
        this.id = id;
        this.side = side;

        InputStream stream = this.engine.openEntry(RES_ANIMATIONS, id);
        // The first two bytes of the entry are skipped.
        this.engine.readLittleEndian(stream, 2);
        imageIndex = this.engine.readLittleEndian(stream, 1);

        // The sheet is loaded only the first time any sprite asks for this index, so later sprites
        // reuse the same Image.
        if (images[imageIndex] == null) {
            images[imageIndex] = this.engine.loadImage(RES_SPRITE_SHEETS, imageIndex);
        }
        image = images[imageIndex];

        int frameCount = this.engine.readLittleEndian(stream, 1);
        frames = new byte[frameCount][];

        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int subFrameCount = this.engine.readLittleEndian(stream, 1);
            // Each sub-frame is 4 parts of 7 bytes. A count of 3, for example, gives 84 bytes.
            frames[frameIdx] = new byte[subFrameCount * 4 * 7];
            byte[] frameBytes = frames[frameIdx];
            for (int subFrame = 0; subFrame < subFrameCount; subFrame++) {
                for (int byteIndex = 0; byteIndex < 28; byteIndex++) {
                    frameBytes[subFrame * 4 * 7 + byteIndex] = (byte) this.engine.readLittleEndian(stream, 1);
                }
            }
        }
        try {
            // A failed close is only printed; the frames already read are kept.
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        state = new int[STATE_SLOTS];
        state[SLOT_SHIELD] = -1;
        state[SLOT_ARMOR] = -1;
        state[SLOT_WEAPON] = -1;
        state[SLOT_ACCESSORY] = -1;
        this.name = name;
        this.spells = new byte[MAX_SPELLS];

        origin = new int[]{originX, originY};
        position = this.engine.screenToIso(origin);

        state[SLOT_FACING] = direction;
        state[SLOT_HIDDEN] = hidden;
        state[SLOT_DROP_ITEM] = -1;

        // Odd facings (1 and 3) select the down animation and even ones (0 and 2) select the up
        // animation.
        setAnimation(direction & 1);

        layerFlags = LAYER_FLAG;

        // Only object sprites get an item type and a 4-by-2 patrol table.
        if (side == SIDE_OBJECTS) {
            type = GameCanvas.ACTOR_ITEM;
            patrol = new int[DIRECTION_COUNT][2];
        }

        System.gc();
    }

    public int advanceFrame() {
        boolean mirrored = state[SLOT_FACING] >= FACING_UP_RIGHT;
        frameNo++;

        // The sub-frame count is derived from the array length. With 84 bytes there are 3
        // sub-frames, so frameNo wraps from 3 back to 0.
        if (frameNo >= currentFrames.length / 28) {
            frameNo = 0;
        }

        System.arraycopy(currentFrames, frameNo * 4 * 7, frameBuffer, 0, 28);

        // Facing directions 2 and 3 draw the frame mirrored
        if (mirrored) {
            for (int part = 0; part < 4; part++) {
                byte temp = frameBuffer[part * 7 + EXTENT_LEFT];
                frameBuffer[part * 7 + EXTENT_LEFT] = frameBuffer[part * 7 + EXTENT_RIGHT];
                frameBuffer[part * 7 + EXTENT_RIGHT] = temp;
                // Byte 6 of a part holds the image x offset used when the frame is drawn flipped.
                frameBuffer[part * 7 + IMAGE_X] = frameBuffer[part * 7 + 6];
            }
            drawFlags = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            drawFlags = 0;
        }

        // Part 0 seeds the bounds, and the loop below raises each extent to the largest value
        // among the four parts. For example, left extents of 5, 9, 3 and 0 give a left bound of 9.
        System.arraycopy(frameBuffer, 0, bounds, 0, 4);

        // Bounds are the largest extents over all parts
        for (int part = 0; part < 4; part++) {
            for (int sub = 1; sub < 4; sub++) {
                if (bounds[part] < frameBuffer[sub * 7 + part]) {
                    bounds[part] = frameBuffer[sub * 7 + part];
                }
            }
        }

        return frameNo;
    }

    public void draw(Graphics graphics, int screenX, int screenY) {
        int[] drawPos = new int[]{position[0], position[1]};
        // The camera offset is subtracted and the field margins are added back, so a sprite at x
        // 100 with screenX 40 draws at 100 - 38 = 62.
        drawPos[0] -= screenX - FIELD_LEFT;
        drawPos[1] -= screenY - BAR_HEIGHT;

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        for (int part = 0; part < 4; part++) {
            // Each part is clipped to its own box around drawPos, so the single sheet image shows
            // only that part's region.
            graphics.setClip(drawPos[0] - frameBuffer[part * 7 + EXTENT_LEFT],
                    drawPos[1] - frameBuffer[part * 7 + EXTENT_UP],
                    frameBuffer[part * 7 + EXTENT_LEFT] + frameBuffer[part * 7 + EXTENT_RIGHT],
                    frameBuffer[part * 7 + EXTENT_UP] + frameBuffer[part * 7 + EXTENT_DOWN]);
            directGraphics.drawImage(image,
                    drawPos[0] - frameBuffer[part * 7 + IMAGE_X],
                    drawPos[1] - frameBuffer[part * 7 + IMAGE_X + 1],
                    0, drawFlags);
        }
        // Restores a full-screen clip for later drawing.
        graphics.setClip(0, 0, engine.screenWidth, engine.screenHeight);
    }

    public void drawAt(Graphics graphics, int posX, int posY) {
        // The caller's position, animation, frame and facing are saved so the sprite is left as it
        // was.
        int[] savedPos = new int[]{position[0], position[1]};
        int savedAnimation = animation;
        int savedFrame = frameNo;
        int savedDirection = state[SLOT_FACING];

        animation = ANIM_FACING_DOWN;
        currentFrames = frames[animation];
        state[SLOT_FACING] = FACING_DOWN_LEFT;
        frameNo = 0;
        advanceFrame();

        position[0] = posX;
        position[1] = posY;
        // Passing the field margins as the camera cancels the offset, so the sprite draws exactly
        // at posX and posY.
        draw(graphics, FIELD_LEFT, BAR_HEIGHT);

        System.arraycopy(savedPos, 0, position, 0, 2);

        animation = savedAnimation;
        currentFrames = frames[animation];
        // The frame number is set one below the saved value because advanceFrame increments it
        // before copying. This rebuilds the saved frame, including its mirroring.
        frameNo = savedFrame - 1;
        state[SLOT_FACING] = savedDirection;
        advanceFrame();
    }

    public int setDirection(int direction, boolean force) {
        int previous = state[SLOT_FACING];

        if (direction >= 0) {
            // The frame list is reset only when the facing switches between up and down, or when
            // forced. Changing left to right keeps the current frame list, since advanceFrame
            // applies the mirroring.
            if ((direction & 1) != (state[SLOT_FACING] & 1) || force) {
                state[SLOT_FACING] = direction;
                setAnimation(direction & 1);
            }
            state[SLOT_FACING] = direction;
        }

        // Returns the facing held before the call; a negative direction leaves it unchanged.
        return previous;
    }

    public void setAnimation(int animation) {
        if (animation >= 0) {
            this.animation = animation;
        }
        currentFrames = frames[this.animation];
        // Set to -1 so the advanceFrame that follows lands on frame 0.
        frameNo = -1;
        advanceFrame();
    }

    public void move(int direction) {
        setDirection(direction, false);

        // Each step moves 4 pixels horizontally and 2 vertically, in the diagonal of the current
        // facing.
        switch (state[SLOT_FACING]) {
            case FACING_UP_LEFT:
                position[0] -= 4;
                position[1] -= 2;
                break;
            case FACING_DOWN_LEFT:
                position[0] -= 4;
                position[1] += 2;
                break;
            case FACING_UP_RIGHT:
                position[0] += 4;
                position[1] -= 2;
                break;
            case FACING_DOWN_RIGHT:
                position[0] += 4;
                position[1] += 2;
                break;
        }

        origin = engine.isoToScreen(position);
        advanceFrame();
    }

    public boolean overlaps(int cameraX, int cameraY) {
        // True when the sprite's bounds box reaches into the field, which spans x 2 to 174 and y
        // 16 to 169 after the camera offset.
        if (position[0] + bounds[EXTENT_RIGHT] - cameraX > FIELD_LEFT
                && position[0] - bounds[EXTENT_LEFT] - cameraX < FIELD_RIGHT + FIELD_LEFT
                && position[1] + bounds[EXTENT_DOWN] - cameraY > BAR_HEIGHT
                && position[1] - bounds[EXTENT_UP] - cameraY < FIELD_BOTTOM + BAR_HEIGHT) {
            return true;
        }
        return false;
    }

    public static SpriteAnimation create(int id, GameUi engine, Image[] images) {
        SpriteAnimation sprite = new SpriteAnimation(engine, SIDE_ENEMIES, id, 0, 0, FACING_UP_RIGHT, 0,
                "\u602a\u7269", images);
        int savedFlag = engine.readSavedFlag();
        // Stats grow with the square of the saved flag. A flag of 2 gives attack 12, HP base 8 and
        // defence 7.
        sprite.state[SLOT_ATTACK] = 8 + savedFlag * savedFlag;
        sprite.state[SLOT_HP_BASE] = 4 + savedFlag * savedFlag;
        sprite.state[SLOT_DEFENSE] = 3 + savedFlag * savedFlag;
        int roll = randomInt(160);

        // The roll falls in 0 to 159, and only rolls 6 to 28 become a drop item, which is 23 of
        // the 160 values.
        if (roll <= 5 || roll > 28) {
            sprite.state[SLOT_DROP_ITEM] = -1;
        } else {
            sprite.state[SLOT_DROP_ITEM] = roll;
        }

        return sprite;
    }

    public static int randomInt(int bound) {
        // Uses a fresh Random on each call. Negative values are negated before the modulo so that
        // the result lands in 0 to bound - 1.
        int value = new Random().nextInt();
        if (value < 0) {
            value *= -1;
        }
        return value % bound;
    }

    public static void reset(Image[] images, int count, SpriteAnimation[][] sprites, int[] values) {
        // Frees sheet count unless a unit left in the lists still uses it.
        for (int side = 0; side < sprites.length; side++) {
            for (int i = 0; i < values[side]; i++) {
                // The lists are read only up to values[side] entries on each side.
                if (sprites[side][i].imageIndex == count) {
                    return;
                }
            }
        }
        images[count] = null;
    }
}
