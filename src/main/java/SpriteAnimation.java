import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    private int mode = 0;

    public static final int STATE_STAND = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_ATTACK = 2;

    private static final int FIELD_LEFT = 2;
    private static final int BAR_HEIGHT = 16;
    private static final int FIELD_RIGHT = 172;
    private static final int FIELD_BOTTOM = 153;

    public int imageIndex = -1;
    public Image image = null;

    private static final int DIRECTION_COUNT = 4;
    public byte[][] frames = null;

    private static final int ANIM_HIT = 2;
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_MOVE = 1;
    private static final int ANIM_ATTACK = 2;
    private static final int ANIM_DEATH = 3;
    public int animation = 0;
    public byte[] currentFrames = null;

    public int frameNo = 0;

    // One frame: 4 parts of 7 bytes each
    private byte[] frameBuffer = new byte[DIRECTION_COUNT * 7];
    private int drawFlags = 0;

    public byte[] bounds = new byte[DIRECTION_COUNT];

    public GameUi engine = null;

    public int id;

    public int[] origin = null;
    public int[] position = null;

    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_UP = 2;
    public static final int SIDE_DOWN = 3;

    private static final int LAYER_BACK = 2;

    public int[] state = null;

    private static final int STATE_SLOTS = 18;
    private static final int SLOT_HP = 0;
    private static final int SLOT_MP = 1;
    private static final int SLOT_ATK = 2;
    private static final int SLOT_DEF = 3;
    private static final int SLOT_SPEED = 4;
    private static final int SLOT_LEVEL = 5;
    private static final int SLOT_EXP = 6;
    private static final int SLOT_GOLD = 7;
    private static final int SLOT_RANGE = 8;
    private static final int SLOT_DAMAGE = 9;
    private static final int SLOT_MAGIC = 10;
    private static final int SLOT_KIND = 11;
    private static final int SLOT_ITEM = 12;
    private static final int SLOT_TIMER = 13;
    private static final int SLOT_TARGET_X = 14;
    private static final int SLOT_TARGET_Y = 15;
    private static final int SLOT_STATUS = 16;
    private static final int SLOT_LAST = 17;

    public int type;

    private static final int PART_HEAD = 0;
    private static final int PART_BODY = 1;
    private static final int PART_LEGS = 2;
    private static final int PART_ARMS = 3;
    private static final int PART_WINGS = 4;

    public int[][] slots = null;

    public int pathIndex = 0;

    public String text = null;

    public byte[] str = null;

    public int[] lengths = null;

    public int[] dataBuffer = null;

    public int layerFlags = 0;

    private static final int NO_FLAG = 0;
    private static final int MAX_FRAMES = 256;

    public byte[] buffer = null;

    private static final int BUFFER_SIZE = (DIRECTION_COUNT * 5);

    public int nextIndex = 0;

    private static final int KIND_NONE = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;

    public String name = "";
    public int origin2 = 0;

    public static final int IMAGE_FLAG = 65536;
    public static final int STREAM_OFFSET = 196864;
    public static final int LAYER_FLAG = 4096;
    public static final int MIRROR_FLAG = 8192;

    public SpriteAnimation(GameUi engine, int mode, int id, int originX, int originY,
                           int direction, int variant, String name, Image[] images) {
        this.engine = engine;
        this.id = id;
        this.mode = mode;
        Object unusedObject = null;

        // The stream holds 2 skipped bytes, an image index byte, an animation count byte, then per
        // animation a sub-frame count byte followed by 28 bytes per sub-frame.
        InputStream stream = this.engine.openEntry(STREAM_OFFSET, id);
        this.engine.readLittleEndian(stream, 2);
        imageIndex = this.engine.readLittleEndian(stream, 1);

        // Images are cached by index in the shared array, so sprites using the same sheet load it
        // once.
        if (images[imageIndex] == null) {
            images[imageIndex] = this.engine.loadImage(IMAGE_FLAG, imageIndex);
        }
        image = images[imageIndex];

        int frameCount = this.engine.readLittleEndian(stream, 1);
        frames = new byte[frameCount][];
        int unusedI4 = 0;
        int unusedI5 = 0;

        for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
            int subFrameCount = this.engine.readLittleEndian(stream, 1);
            frames[frameIdx] = new byte[subFrameCount * 4 * 7];
            byte[] frameBytes = frames[frameIdx];
            for (int subFrame = 0; subFrame < subFrameCount; subFrame++) {
                for (int byteIndex = 0; byteIndex < 28; byteIndex++) {
                    frameBytes[subFrame * 4 * 7 + byteIndex] = (byte) this.engine.readLittleEndian(stream, 1);
                }
            }
        }
        try {
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        state = new int[STATE_SLOTS];
        state[SLOT_TARGET_X] = -1;
        state[SLOT_TARGET_Y] = -1;
        state[SLOT_STATUS] = -1;
        state[SLOT_LAST] = -1;
        this.name = name;
        this.buffer = new byte[BUFFER_SIZE];

        origin = new int[]{originX, originY};
        position = this.engine.screenToIso(origin);

        state[SLOT_HP] = direction;
        state[SLOT_MP] = variant;
        state[SLOT_KIND] = -1;

        // The low bit of the direction picks the animation, so directions 0 and 2 share one, and 1
        // and 3 the other.
        setAnimation(direction & 1);

        layerFlags = LAYER_FLAG;

        if (mode == STATE_ATTACK) {
            type = KIND_THREE;
            slots = new int[DIRECTION_COUNT][2];
        }

        System.gc();
    }

    public int advanceFrame() {
        boolean mirrored = state[SLOT_HP] >= 2;
        frameNo++;

        // Each animation needs at least one sub-frame; with none the copy below fails.
        if (frameNo >= currentFrames.length / 28) {
            frameNo = 0;
        }

        System.arraycopy(currentFrames, frameNo * 4 * 7, frameBuffer, 0, 28);

        // Facing directions 2 and 3 draw the frame mirrored
        if (mirrored) {
            // Swapping bytes 0 and 2 flips the left and right clip extents, and byte 6 replaces
            // the x image offset in byte 4.
            for (int part = 0; part < 4; part++) {
                byte temp = frameBuffer[part * 7 + PART_HEAD];
                frameBuffer[part * 7 + PART_HEAD] = frameBuffer[part * 7 + PART_LEGS];
                frameBuffer[part * 7 + PART_LEGS] = temp;
                frameBuffer[part * 7 + 4] = frameBuffer[part * 7 + 6];
            }
            drawFlags = MIRROR_FLAG;
        } else {
            drawFlags = 0;
        }

        // Bytes are compared signed, so stored values above 127 count as negative and never win
        // the maximum.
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
        // The added 2 and 16 shift into the field area; position (50,40) with screen (10,20) draws
        // at (42,36).
        drawPos[0] -= screenX - 2;
        drawPos[1] -= screenY - 16;

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        for (int part = 0; part < 4; part++) {
            // The clip spans b0 left and b2 right, b1 up and b3 down, so only this part of the
            // sheet shows through.
            graphics.setClip(drawPos[0] - frameBuffer[part * 7 + PART_HEAD],
                    drawPos[1] - frameBuffer[part * 7 + PART_BODY],
                    frameBuffer[part * 7 + PART_HEAD] + frameBuffer[part * 7 + PART_LEGS],
                    frameBuffer[part * 7 + PART_BODY] + frameBuffer[part * 7 + PART_ARMS]);
            directGraphics.drawImage(image,
                    drawPos[0] - frameBuffer[part * 7 + PART_WINGS],
                    drawPos[1] - frameBuffer[part * 7 + PART_WINGS + 1],
                    0, drawFlags);
        }

        Object unusedObject = null;
        Object unusedObject1 = null;
        // The clip must be reset, or later drawing stays confined to the last part's rectangle.
        graphics.setClip(0, 0, engine.x, engine.screenHeight);
    }

    public void drawAt(Graphics graphics, int posX, int posY) {
        int[] savedPos = new int[]{position[0], position[1]};
        int savedAnimation = animation;
        int savedFrame = frameNo;
        int savedDirection = state[SLOT_HP];

        animation = ANIM_MOVE;
        currentFrames = frames[animation];
        state[SLOT_HP] = SIDE_RIGHT;
        frameNo = 0;
        advanceFrame();

        position[0] = posX;
        position[1] = posY;
        // Passing (2,16) cancels the field offsets in draw, so the sprite lands exactly at
        // (posX,posY).
        draw(graphics, 2, BAR_HEIGHT);

        System.arraycopy(savedPos, 0, position, 0, 2);

        animation = savedAnimation;
        currentFrames = frames[animation];
        // One less than the saved frame, because advanceFrame increments before copying.
        frameNo = savedFrame - 1;
        state[SLOT_HP] = savedDirection;
        advanceFrame();
        Object unusedObject = null;
    }

    public int setDirection(int direction, boolean force) {
        int previous = state[SLOT_HP];

        if (direction >= 0) {
            // A turn within the same parity keeps the running animation, and its mirroring only
            // takes effect on the next advanceFrame.
            if ((direction & 1) != (state[SLOT_HP] & 1) || force) {
                state[SLOT_HP] = direction;
                setAnimation(direction & 1);
            }
            state[SLOT_HP] = direction;
        }

        return previous;
    }

    public void setAnimation(int animation) {
        if (animation >= 0) {
            this.animation = animation;
        }
        currentFrames = frames[this.animation];
        // Starting at -1 makes advanceFrame land on frame 0; a negative argument restarts the
        // current animation.
        frameNo = -1;
        advanceFrame();
    }

    public void move(int direction) {
        setDirection(direction, false);

        switch (state[SLOT_HP]) {
            case SIDE_LEFT:
                // Each step moves 4 in x and 2 in y, and origin is then recomputed from the new
                // position.
                position[0] -= 4;
                position[1] -= 2;
                break;
            case SIDE_RIGHT:
                position[0] -= 4;
                position[1] += 2;
                break;
            case SIDE_UP:
                position[0] += 4;
                position[1] -= 2;
                break;
            case SIDE_DOWN:
                position[0] += 4;
                position[1] += 2;
                break;
        }

        origin = engine.isoToScreen(position);
        advanceFrame();
    }

    public boolean overlaps(int cameraX, int cameraY) {
        // Visible when the extents reach strictly inside x 2..174 and y 16..169; touching an edge
        // does not count.
        if (position[0] + bounds[2] - cameraX > 2
                && position[0] - bounds[0] - cameraX < 174
                && position[1] + bounds[3] - cameraY > 16
                && position[1] - bounds[1] - cameraY < FIELD_BOTTOM + 16) {
            return true;
        }
        return false;
    }

    public static SpriteAnimation create(int id, GameUi engine, Image[] images) {
        SpriteAnimation sprite = new SpriteAnimation(engine, STATE_WALK, id, 0, 0, 2, 0,
                "\u602a\u7269", images);
        int savedFlag = engine.readSavedFlag();
        int frameCount = GameCanvas.frameCount;
        // Stats grow with the square of the saved flag; flag 3 gives 17, 13 and 12.
        sprite.state[SLOT_EXP] = 8 + savedFlag * savedFlag;
        sprite.state[SLOT_RANGE] = 4 + savedFlag * savedFlag;
        sprite.state[SLOT_DAMAGE] = 3 + savedFlag * savedFlag;
        int roll = randomInt(160);

        // Only rolls 6 to 28 are kept as a kind, 23 of the 160 possible values.
        if (roll <= 5 || roll > 28) {
            sprite.state[SLOT_KIND] = -1;
        } else {
            sprite.state[SLOT_KIND] = roll;
        }

        return sprite;
    }

    public static int randomInt(int bound) {
        int unusedZero = 0;
        // The result lies in 0..bound-1 except for Integer.MIN_VALUE, which stays negative after
        // negation; bound must be positive.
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
                if (sprites[side][i].imageIndex == count) {
                    return;
                }
            }
        }
        images[count] = null;
    }
}
