/*
 * Builds an endless side-scrolling cave one 8-pixel column at a time and draws it. The constructor
 * picks a level's tables and seeds the B generator, load allocates the shared static buffers, and
 * prefill steps once per slot of a 17-column ring; paint then calls step whenever the camera nears
 * the generated edge. Each advance fills a new raw column by carving sine-driven gaps, turns the
 * previous raw column into tile indices from its 3x3 neighbours, and copies those tiles' pixels
 * into the ring. All state is static, so one cave exists at a time, and initSinetab must run
 * before the first step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rand
{
    public static Image backgroundImage;
    public static int buffWidth;
    /**
     * Tile pixel data indexed by tile number, 64 ARGB4444 shorts per 8x8 tile; loadCompressed
     * fills slots 0 to 103 and leaves the rest null.
     */
    public static short[][] tileset;
    /**
     * Ring of 17 pixel strips, one per column: 25 stacked tiles of 64 shorts give 1600 shorts, an
     * image 8 pixels wide and 200 tall.
     */
    public static short[][] strips;
    /**
     * Tile indices of the column held in each ring slot, copied alongside its pixels; -1 marks an
     * open cell.
     */
    public static int[][] cols;
    /**
     * Three rotating working columns of 25 cells. Raw values are 1 for solid, 10 for the top and
     * bottom border and -1 for open; after tiling, 0 to 88 are solid tiles and 89 and up are
     * open-corner tiles.
     */
    public static int[][] buffer;
    /**
     * Count of steps taken; stepCount % 3 chooses which working column plays prev, cur and next.
     */
    public static int stepCount;
    public static SpriteSheet targetSheet;
    /**
     * Per working column, the sprite type (-1 for none) and, in columnSpriteRow, the row it sits
     * on.
     */
    public static int[] columnSpriteType;
    public static int[] columnSpriteRow;
    /**
     * Per ring slot: sprite type, row and animation counter of the column held there.
     */
    public static int[] spriteType;
    public static int[] spriteRow;
    public static int[] spriteFrame;
    public static int buffHeight;
    /**
     * Pixel position of the generated edge; grows by 8 per step, and xpos >> 3 is the current
     * column number.
     */
    public static int xpos;
    /**
     * First quarter of a 512-step sine period in 16.16 fixed point; initSinetab unfolds it into
     * sinetab.
     */
    public static int[] quarterSine;
    public static int[] sinetab;
    /**
     * Columns still to emit fully open; advance counts it down to 5.
     */
    public static int countdown;
    public static int difficulty;
    public static int[] wavePhase;
    public static int[] waveAmp;
    public static int[] waveFreq;
    public static int[] waveCenter;
    public static int[] waveHalfWidth;
    public static int[] wavePos;
    public static int[] waveDir;
    /**
     * 3x3 scratch grid of neighbour flags, indexed [column][row], with column 0 prev, 1 cur, 2
     * next and row 0 above.
     */
    public static byte[][] neighbours;
    /**
     * Maps the 8-bit neighbour mask of a solid cell to a tile index.
     */
    public static short[] autoMap;
    /**
     * Frame sequences per sprite type, indexed by a slot's animation counter modulo their length.
     */
    public static int[][] animFrames;
    /**
     * One tile of zero pixels, copied for open cells so they draw fully transparent.
     */
    public static short[] emptyTile;
    public static int gameMode;
    public static int lvl;
    /**
     * Per-level generation tables, the ...0 arrays for mode 0 and the ...1 arrays for any other
     * mode, each indexed by level 0 to 4; seeds hold the step and increment passed to seedRandom.
     */
    public static int[][] seeds0;
    public static int[] halfWidths0;
    public static int[] waveCounts0;
    public static int[] deltas0;
    public static int[] roadWidths0;
    public static int[][] targetCounts0;
    public static int[][] seeds1;
    public static int[] halfWidths1;
    public static int[] waveCounts1;
    public static int[] deltas1;
    public static int[] roadWidths1;
    public static int[][] targetCounts1;
    public static int halfWidth;
    public static int waveCount;
    public static int buffDeltaY;
    public static int roadWidth;
    public static int[] targetsLeft;
    public static int[] targetPoints;
    /**
     * Vertical camera offset after the clamp in paint.
     */
    public static int cameraY;
    /**
     * Camera x that paint was last given; ((x + scrollX) >> 3) % buffWidth is the ring slot drawn
     * at screen x.
     */
    public static int scrollX;
    /**
     * Its class serves as the resource loader in loadCompressed.
     */
    public static Object resourceAnchor;
    /**
     * State of two additive generators: each draw adds Step to State, then Inc to Step, so Step
     * grows linearly and State quadratically.
     */
    public static int randAInc;
    public static int randAStep;
    public static int randAState;
    public static int randBInc;
    public static int randBStep;
    public static int randBState;
    
    static {
        Rand.stepCount = 0;
        Rand.buffHeight = 0;
        Rand.xpos = 0;
        Rand.quarterSine = new int[] { 0, 804, 1608, 2412, 3215, 4018, 4821, 5622, 6423, 7223, 8022, 8819, 9615, 10410, 11203, 11995, 12785, 13573, 14358, 15142, 15923, 16702, 17479, 18252, 19023, 19791, 20557, 21319, 22078, 22833, 23585, 24334, 25079, 25820, 26557, 27290, 28019, 28744, 29465, 30181, 30892, 31599, 32302, 32999, 33691, 34378, 35061, 35737, 36409, 37075, 37735, 38390, 39039, 39682, 40319, 40950, 41574, 42193, 42805, 43411, 44010, 44603, 45189, 45768, 46340, 46905, 47463, 48014, 48558, 49094, 49623, 50145, 50659, 51165, 51664, 52155, 52638, 53113, 53580, 54039, 54490, 54933, 55367, 55793, 56211, 56620, 57021, 57413, 57796, 58171, 58537, 58894, 59242, 59582, 59912, 60234, 60546, 60849, 61143, 61428, 61704, 61970, 62227, 62474, 62713, 62941, 63161, 63370, 63570, 63761, 63942, 64114, 64275, 64427, 64570, 64702, 64825, 64938, 65042, 65135, 65219, 65293, 65357, 65411, 65456, 65490, 65515, 65530 };
        Rand.countdown = 40;
        Rand.difficulty = 0;
        Rand.neighbours = new byte[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
        Rand.autoMap = new short[] { 0, 1, 2, 3, 4, 5, 6, 5, 7, 8, 9, 9, 10, 11, 11, 11, 12, 13, 14, 15, 16, 15, 14, 15, 17, 18, 19, 19, 20, 19, 19, 19, 21, 22, 23, 24, 25, 26, 27, 26, 28, 22, 24, 24, 29, 26, 26, 26, 30, 31, 32, 33, 34, 33, 32, 33, 35, 31, 33, 33, 36, 33, 33, 33, 37, 38, 39, 40, 41, 42, 43, 42, 44, 45, 46, 46, 47, 48, 48, 48, 49, 50, 51, 52, 53, 52, 51, 52, 54, 55, 56, 56, 57, 56, 56, 56, 58, 45, 59, 46, 60, 48, 61, 48, 44, 45, 46, 46, 47, 48, 48, 48, 62, 55, 63, 56, 64, 56, 63, 56, 54, 55, 56, 56, 57, 56, 56, 56, 65, 66, 67, 68, 16, 69, 70, 69, 71, 72, 73, 73, 74, 75, 75, 75, 76, 77, 70, 69, 16, 69, 70, 69, 78, 79, 75, 75, 74, 75, 75, 75, 80, 81, 82, 83, 64, 56, 63, 56, 84, 81, 83, 83, 57, 56, 56, 56, 62, 55, 63, 56, 64, 56, 63, 56, 54, 55, 56, 56, 57, 56, 56, 56, 85, 86, 87, 88, 53, 52, 51, 52, 84, 81, 83, 83, 57, 56, 56, 56, 49, 50, 51, 52, 53, 52, 51, 52, 54, 55, 56, 56, 57, 56, 56, 56, 80, 81, 82, 83, 64, 56, 63, 56, 84, 81, 83, 83, 57, 56, 56, 56, 62, 55, 63, 56, 64, 56, 63, 56, 54, 55, 56, 56, 57, 56, 56, 56 };
        Rand.animFrames = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 1, 1 }, { 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2 } };
        Rand.seeds0 = new int[][] { { -2023406815, -2027601119 }, { -2023406815, -2023406815 }, { -2023406815, -2023406815 }, { -2023405791, -2023419103 }, { -2023406815, -2023406815 } };
        Rand.halfWidths0 = new int[] { 3, 3, 3, 3, 3 };
        Rand.waveCounts0 = new int[] { 4, 3, 3, 3, 2 };
        Rand.deltas0 = new int[] { 80, 80, 90, 95, 95 };
        Rand.roadWidths0 = new int[] { -10, 0, 0, 5, 10 };
        Rand.targetCounts0 = new int[][] { { 0, 0, 10 }, { 1, 2, 15 }, { 3, 5, 30 }, { 16, 20, 46 }, { 35, 35, 68 } };
        Rand.seeds1 = new int[][] { { -2023406815, -2027601119 }, { -2023406815, -2023406815 }, { -2023406815, -2023406815 }, { -2023405791, -2023419103 }, { -2023406815, -2023406815 } };
        Rand.halfWidths1 = new int[] { 3, 3, 3, 3, 3 };
        Rand.waveCounts1 = new int[] { 4, 3, 3, 3, 2 };
        Rand.deltas1 = new int[] { 80, 80, 90, 95, 95 };
        Rand.roadWidths1 = new int[] { -10, 0, 0, 5, 10 };
        Rand.targetCounts1 = new int[][] { { 5, 4, 3 }, { 5, 2, 7 }, { 5, 3, 5 }, { 1, 1, 1 }, { 20, 10, 15 } };
        Rand.targetsLeft = new int[] { 0, 0, 0 };
        Rand.targetPoints = new int[] { 150, 150, 50 };
        Rand.cameraY = 0;
        Rand.resourceAnchor = new Object();
        // Both generators start identical; seedRandom later replaces B's step, increment and
        // state.
        Rand.randAInc = 305419896;
        Rand.randAStep = -2023406815;
        Rand.randAState = 1717986918;
        Rand.randBInc = 305419896;
        Rand.randBStep = -2023406815;
        Rand.randBState = 1717986918;
    }
    
    /**
     * Allocates the shared buffers and loads images, keeping any that already exist except the
     * sprite sheet, which is always reloaded. It must run after waveCount is set, because every
     * wave array is recreated here with that length.
     */
    public static final void load() {
        Rand.targetSheet = null;
        // 25 rows of 8 pixels give the 200-pixel strip height that paint clamps against; 17
        // columns of 8 pixels cover a 128-pixel view plus one partly scrolled column.
        Rand.buffHeight = 25;
        Rand.buffWidth = 17;
        System.gc();
        if (Rand.strips == null) {
            System.gc();
            Rand.strips = new short[Rand.buffWidth][1600];
        }
        if (Rand.tileset == null) {
            Rand.tileset = loadCompressed("/outtiles.dat", 8);
        }
        try {
            if (Rand.backgroundImage == null) {
                Rand.backgroundImage = Image.createImage("/cave.png");
            }
        }
        catch (Exception ex) {}
        if (Rand.emptyTile == null) {
            Rand.emptyTile = new short[64];
            for (int k = 0; k < Rand.emptyTile.length; ++k) {
                Rand.emptyTile[k] = 0;
            }
        }
        if (Rand.targetSheet == null) {
            Rand.targetSheet = SpriteSheet.load(1);
        }
        if (Rand.cols == null) {
            Rand.cols = new int[Rand.buffWidth][Rand.buffHeight];
        }
        if (Rand.buffer == null) {
            Rand.buffer = new int[3][Rand.buffHeight];
        }
        // Sprite arrays are recreated on every load, dropping any sprites of a previous cave.
        Rand.columnSpriteType = new int[3];
        Rand.columnSpriteRow = new int[3];
        Rand.spriteType = new int[Rand.buffWidth];
        Rand.spriteRow = new int[Rand.buffWidth];
        Rand.spriteFrame = new int[Rand.buffWidth];
        Rand.wavePhase = new int[Rand.waveCount];
        Rand.waveAmp = new int[Rand.waveCount];
        Rand.waveFreq = new int[Rand.waveCount];
        Rand.waveCenter = new int[Rand.waveCount];
        Rand.waveHalfWidth = new int[Rand.waveCount];
        Rand.wavePos = new int[Rand.waveCount];
        Rand.waveDir = new int[Rand.waveCount];
        try {
            if (GameCanvas.sideImage == null) {
                GameCanvas.sideImage = Image.createImage("/readysetgo.png");
            }
            if (GameCanvas.skullImage == null) {
                GameCanvas.skullImage = Image.createImage("/skull.png");
            }
            if (GameCanvas.flagImage == null) {
                GameCanvas.flagImage = Image.createImage("/flag.png");
            }
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Selects the level parameters for the mode, reseeds the B generator so the same mode and
     * level reproduce the same column sequence, resets scroll and difficulty, optionally reloads
     * resources, seeds the waves and generates a full ring.
     */
    public Rand(final int mode, final int level, final boolean loadResources) {
        Rand.gameMode = mode;
        Rand.lvl = level;
        // Mode 0 reads the ...0 tables and every other mode the ...1 tables; level must be 0 to 4.
        if (Rand.gameMode == 0) {
            seedRandom(Rand.seeds0[level][0], Rand.seeds0[level][1]);
            Rand.halfWidth = Rand.halfWidths0[level];
            Rand.waveCount = Rand.waveCounts0[level];
            Rand.buffDeltaY = Rand.deltas0[level];
            Rand.roadWidth = Rand.roadWidths0[level];
            Rand.targetsLeft[0] = Rand.targetCounts0[level][0];
            Rand.targetsLeft[1] = Rand.targetCounts0[level][1];
            Rand.targetsLeft[2] = Rand.targetCounts0[level][2];
        }
        else {
            seedRandom(Rand.seeds1[level][0], Rand.seeds1[level][1]);
            Rand.halfWidth = Rand.halfWidths1[level];
            Rand.waveCount = Rand.waveCounts1[level];
            Rand.buffDeltaY = Rand.deltas1[level];
            Rand.roadWidth = Rand.roadWidths1[level];
            Rand.targetsLeft[0] = Rand.targetCounts1[level][0];
            Rand.targetsLeft[1] = Rand.targetCounts1[level][1];
            Rand.targetsLeft[2] = Rand.targetCounts1[level][2];
        }
        Rand.countdown = 20;
        ParticleSystem.clearAll();
        GameCanvas.game = Missile.create(0, 3932160, 6553600);
        Rand.countdown = 40;
        Rand.difficulty = 0;
        Rand.xpos = 0;
        // With loadResources false the wave arrays from the last load are reused, so they must
        // already be at least waveCount long.
        if (loadResources) {
            load();
        }
        for (int i = 0; i < Rand.waveCount; ++i) {
            // Each wave's starting phase is the product of two draws, which can overflow int.
            Rand.wavePhase[i] = nextRandB() * nextRandB();
            Rand.waveAmp[i] = 5;
            // This value is overwritten on the next line, but the draw still advances the B
            // generator, so removing it would change every later column.
            Rand.waveFreq[i] = 5000 + nextRandB() / 4;
            Rand.waveFreq[i] = 10000;
            Rand.waveCenter[i] = 100;
            Rand.waveHalfWidth[i] = 2;
            Rand.waveDir[i] = 1;
        }
        // Generates 17 columns so every ring slot holds a column before the first paint.
        this.prefill();
    }
    
    /**
     * Generates one raw column into next, tiles cur using prev and next, and writes cur's pixels,
     * cells and sprite into ring slot (column - 1) mod 17. Because cur is tiled only once next
     * exists, the drawn column lags the generated one by one.
     */
    public final void advance() {
        final int column = Rand.xpos >> 3;
        // Once difficulty reaches 4 (set at column 40), each later column adds one to Missile.score.
        if (Rand.difficulty >= 4) {
            ++Missile.score;
        }
        // Difficulty rises at exactly columns 5, 20, 30, 40 and 50.
        switch (column) {
            case 5: {
                Rand.difficulty = 1;
                break;
            }
            case 20: {
                Rand.difficulty = 2;
                break;
            }
            case 30: {
                Rand.difficulty = 3;
                break;
            }
            case 40: {
                Rand.difficulty = 4;
                break;
            }
            case 50: {
                Rand.difficulty = 5;
                break;
            }
        }
        // three rotating columns: the previous one, the one being finished and the newly generated one
        final int prev = Rand.stepCount % 3;
        final int cur = (Rand.stepCount + 1) % 3;
        final int next = (Rand.stepCount + 2) % 3;
        // No sprite unless the placement below stores one.
        Rand.columnSpriteType[next] = -1;
        // While countdown is above 5 all three working columns are cleared to open, with no
        // sprite; from 40 that gives 35 open columns at the start.
        if (Rand.countdown > 5) {
            Rand.columnSpriteType[cur] = -1;
            for (int i = 0; i < Rand.buffHeight; ++i) {
                Rand.buffer[0][i] = -1;
                Rand.buffer[1][i] = -1;
                Rand.buffer[2][i] = -1;
            }
            --Rand.countdown;
        }
        else {
            // The new column starts fully solid before the waves carve it.
            for (int i = 0; i < Rand.buffHeight; ++i) {
                Rand.buffer[next][i] = 1;
            }
            // each wave carves a gap along a sine path
            for (int i = 0; i < Rand.waveCount; ++i) {
                // A moving wave reverses on about 1 draw in 15 and halts on about 1 in 31; a
                // halted wave restarts on about 1 in 3, its sign chosen by nextRandA.
                if (Rand.waveDir[i] != 0) {
                    if (nextRandB() % 15 == 0) {
                        Rand.waveDir[i] = -Rand.waveDir[i];
                    }
                    if (nextRandB() % 31 == 0) {
                        Rand.waveDir[i] = 0;
                    }
                }
                else if (nextRandB() % 3 == 0) {
                    Rand.waveDir[i] = -1;
                    if ((nextRandA() & 0x1) == 0x0) {
                        Rand.waveDir[i] = -Rand.waveDir[i];
                    }
                }
                if (Rand.waveDir[i] != 0) {
                    // Only a moving wave advances its phase: a random amount below buffDeltaY in
                    // its direction plus roadWidth.
                    Rand.wavePhase[i] += Rand.waveDir[i] * (nextRandB() % Rand.buffDeltaY) + Rand.roadWidth;
                }
                Rand.waveAmp[i] = 7;
                Rand.waveCenter[i] = 13;
                Rand.waveHalfWidth[i] = Rand.halfWidth;
                // Gap centre row is 13 plus 7 times the sine of freq*phase, shifted back 16 bits.
                // The sine spans about -65530 to 65530, so the offset is -7 to 6 and the centre
                // lies in rows 6 to 20.
                final int j = Rand.waveCenter[i] + (Rand.waveAmp[i] * sin((int)((long)Rand.waveFreq[i] * Rand.wavePhase[i] >> 16)) >> 16);
                Rand.wavePos[i] = j;
                // Clears rows from centre - halfWidth, sometimes one lower, up to but excluding
                // centre + halfWidth, sometimes one more; with halfWidth 3 the gap is 6 to 8 rows
                // within rows 2 to 23.
                for (int s = j - Rand.waveHalfWidth[i] - (nextRandB() & 0x1), end = j + Rand.waveHalfWidth[i] + (nextRandB() & 0x1); s < end; ++s) {
                    Rand.buffer[next][s] = -1;
                }
            }
            // Borders are set after carving so the top and bottom rows stay solid; they also stop
            // the gap scans below before they leave the array.
            Rand.buffer[next][0] = 10;
            Rand.buffer[next][Rand.buffHeight - 1] = 10;
            final int i;
            // Draws are non-negative, so i runs from -5 to waveCount - 1 and a wave is picked with
            // chance waveCount/(waveCount+5), e.g. 3 in 8 for 3 waves.
            if ((i = nextRandB() % (Rand.waveCount + 5) - 5) > -1) {
                // Type from -1 to 2: 0 walks up to the gap's top open row, 1 walks down to its
                // bottom one, 2 stays at the centre, and -1 stores no sprite.
                final int type = nextRandB() % 4 - 1;
                int outPos = Rand.wavePos[i];
                switch (type) {
                    case 0: {
                        while (Rand.buffer[next][outPos - 1] == -1) {
                            --outPos;
                        }
                        if (Rand.buffer[next][outPos] != -1) {
                            ++outPos;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        while (Rand.buffer[next][outPos + 1] == -1) {
                            ++outPos;
                        }
                        if (Rand.buffer[next][outPos] != -1) {
                            --outPos;
                            break;
                        }
                        break;
                    }
                }
                Rand.columnSpriteType[next] = type;
                Rand.columnSpriteRow[next] = outPos;
            }
        }
        // pick tiles for the finished column from its 3x3 neighbourhood
        for (int b = 0; b < Rand.buffHeight; ++b) {
            Rand.neighbours[0][0] = 0;
            Rand.neighbours[1][0] = 0;
            Rand.neighbours[2][0] = 0;
            Rand.neighbours[0][1] = 0;
            Rand.neighbours[1][1] = 0;
            Rand.neighbours[2][1] = 0;
            Rand.neighbours[0][2] = 0;
            Rand.neighbours[1][2] = 0;
            Rand.neighbours[2][2] = 0;
            Rand.neighbours[1][1] = (byte)Rand.buffer[cur][b];
            if (b == 0) {
                Rand.neighbours[0][0] = 1;
                Rand.neighbours[1][0] = 1;
                Rand.neighbours[2][0] = 1;
            }
            else {
                if (Rand.buffer[prev][b - 1] > -1 && Rand.buffer[prev][b - 1] < 89) {
                    Rand.neighbours[0][0] = 1;
                }
                if (Rand.buffer[cur][b - 1] > -1 && Rand.buffer[cur][b - 1] < 89) {
                    Rand.neighbours[1][0] = 1;
                }
                if (Rand.buffer[next][b - 1] > -1 && Rand.buffer[next][b - 1] < 89) {
                    Rand.neighbours[2][0] = 1;
                }
            }
            if (Rand.buffer[prev][b] > -1 && Rand.buffer[prev][b] < 89) {
                Rand.neighbours[0][1] = 1;
            }
            if (Rand.buffer[next][b] > -1 && Rand.buffer[next][b] < 89) {
                Rand.neighbours[2][1] = 1;
            }
            if (b == Rand.buffHeight - 1) {
                Rand.neighbours[0][2] = 1;
                Rand.neighbours[1][2] = 1;
                Rand.neighbours[2][2] = 1;
            }
            else {
                if (Rand.buffer[prev][b + 1] > -1 && Rand.buffer[prev][b + 1] < 89) {
                    Rand.neighbours[0][2] = 1;
                }
                if (Rand.buffer[cur][b + 1] > -1 && Rand.buffer[cur][b + 1] < 89) {
                    Rand.neighbours[1][2] = 1;
                }
                if (Rand.buffer[next][b + 1] > -1 && Rand.buffer[next][b + 1] < 89) {
                    Rand.neighbours[2][2] = 1;
                }
            }
            // Solid cell: mask bits 1, 2, 4 for the row above left to right, 8 and 16 for left and
            // right, 32, 64, 128 for the row below; autoMap turns the mask into a tile. Solid
            // above and to the left only gives 2 + 8 = 10.
            int c = 0;
            if (Rand.buffer[cur][b] > -1) {
                if (Rand.neighbours[0][0] != 0) {
                    c += 1;
                }
                if (Rand.neighbours[1][0] != 0) {
                    c += 2;
                }
                if (Rand.neighbours[2][0] != 0) {
                    c += 4;
                }
                if (Rand.neighbours[0][1] != 0) {
                    c += 8;
                }
                if (Rand.neighbours[2][1] != 0) {
                    c += 16;
                }
                if (Rand.neighbours[0][2] != 0) {
                    c += 32;
                }
                if (Rand.neighbours[1][2] != 0) {
                    c += 64;
                }
                if (Rand.neighbours[2][2] != 0) {
                    c += 128;
                }
                Rand.buffer[cur][b] = Rand.autoMap[c];
            }
            else {
                // Open cell: pos flags the edge neighbours (1 left, 2 above, 4 right, 8 below),
                // and each adjacent pair sets one inner-corner bit in c. Solid left and above
                // gives c = 1 and tile 90; no corner leaves -1.
                int pos = 0;
                if (Rand.neighbours[0][1] != 0) {
                    pos = 1;
                }
                if (Rand.neighbours[1][0] != 0) {
                    pos += 2;
                }
                if (Rand.neighbours[2][1] != 0) {
                    pos += 4;
                }
                if (Rand.neighbours[1][2] != 0) {
                    pos += 8;
                }
                switch (pos & 0x3) {
                    case 3: {
                        ++c;
                        break;
                    }
                }
                switch (pos & 0x6) {
                    case 6: {
                        c += 2;
                        break;
                    }
                }
                switch (pos & 0x9) {
                    case 9: {
                        c += 4;
                        break;
                    }
                }
                switch (pos & 0xC) {
                    case 12: {
                        c += 8;
                        break;
                    }
                }
                if (c == 0) {
                    Rand.buffer[cur][b] = -1;
                }
                else {
                    Rand.buffer[cur][b] = 89 + c;
                }
            }
        }
        // Ring slot is (column - 1) mod 17, with buffWidth added so column 0 writes slot 16. Each
        // tile fills 64 shorts at row * 64, so stacked 8x8 tiles form one strip 8 pixels wide.
        for (int b = 0; b < Rand.buffHeight; ++b) {
            if (Rand.buffer[cur][b] != -1) {
                System.arraycopy(Rand.tileset[Rand.buffer[cur][b]], 0, Rand.strips[(column + Rand.buffWidth - 1) % Rand.buffWidth], b * 8 * 8, 64);
            }
            else {
                System.arraycopy(Rand.emptyTile, 0, Rand.strips[(column + Rand.buffWidth - 1) % Rand.buffWidth], b * 8 * 8, 64);
            }
        }
        System.arraycopy(Rand.buffer[cur], 0, Rand.cols[(column + Rand.buffWidth - 1) % Rand.buffWidth], 0, Rand.buffHeight);
        // The sprite chosen when this column was generated moves with it into the ring, with its
        // animation restarted.
        Rand.spriteType[(column + Rand.buffWidth - 1) % Rand.buffWidth] = Rand.columnSpriteType[cur];
        Rand.spriteRow[(column + Rand.buffWidth - 1) % Rand.buffWidth] = Rand.columnSpriteRow[cur];
        Rand.spriteFrame[(column + Rand.buffWidth - 1) % Rand.buffWidth] = 0;
    }
    
    /**
     * Incrementing stepCount after advance rotates next into cur and cur into prev; xpos then moves
     * one 8-pixel column.
     */
    public final void step() {
        this.advance();
        ++Rand.stepCount;
        Rand.xpos += 8;
    }
    
    /**
     * Runs step 17 times, once per ring slot.
     */
    public final void prefill() {
        for (int i = 0; i < Rand.buffWidth; ++i) {
            this.step();
        }
    }
    
    /**
     * Steps generation until the edge is within 8 pixels of ppx + 144, then draws a scrolling
     * background and the 17 ring strips shifted by the camera.
     */
    public final void paint(final Graphics g, int ppx, int ppy) {
        Rand.scrollX = ppx;
        // Clamp ppy to 0 through 200 minus screen height so the 200-pixel strips always cover the
        // screen.
        if (ppy < 0) {
            ppy = 0;
        }
        if (ppy > 200 - GameCanvas.screenHeight) {
            ppy = 200 - GameCanvas.screenHeight;
        }
        Rand.cameraY = ppy;
        // Steps until ppx + 144 - xpos is 8 or less; the remainder is the sub-column offset. After
        // prefill xpos is 136, so a camera at 0 gives 8 and no step, while a camera at 3 gives 11,
        // one step, and strips starting at x = -3.
        for (ppx += 144 - Rand.xpos; ppx > 8; ppx -= 8) {
            this.step();
        }
        final int column = Rand.xpos >> 3;
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Bands of colour (59, 19, 0) fill above and below backgroundImage, which is drawn twice
        // side by side, moving one pixel per column, the upper copy ending at mid-screen and the
        // lower copy flipped vertically below it.
        g.setColor(59, 19, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, (GameCanvas.screenHeight >> 1) - Rand.backgroundImage.getHeight());
        g.fillRect(0, (GameCanvas.screenHeight >> 1) + Rand.backgroundImage.getHeight(), GameCanvas.screenWidth, (GameCanvas.screenHeight >> 1) - Rand.backgroundImage.getHeight());
        dg.drawImage(Rand.backgroundImage, -column % GameCanvas.screenWidth, (GameCanvas.screenHeight >> 1) - Rand.backgroundImage.getHeight(), 0, 0);
        dg.drawImage(Rand.backgroundImage, -column % GameCanvas.screenWidth + GameCanvas.screenWidth, (GameCanvas.screenHeight >> 1) - Rand.backgroundImage.getHeight(), 0, 0);
        dg.drawImage(Rand.backgroundImage, -column % GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 0, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(Rand.backgroundImage, -column % GameCanvas.screenWidth + GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 0, DirectGraphics.FLIP_VERTICAL);
        // After a step the newest slot is (column - 2) mod 17, so (k + column - 1) mod 17
        // walks from the oldest slot at k = 0 to the newest, left to right, until x reaches 128.
        for (int i = -ppx, k = 0; i < 128; i += 8, ++k) {
            final int offs = (k + column - 1) % Rand.buffWidth;
            try {
                // Draws the 8x200 strip as ARGB4444 with transparency, moved up by ppy;
                // exceptions are ignored.
                dg.drawPixels(Rand.strips[offs], true, 0, 8, i, -ppy, 8, 200, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            catch (Exception ex) {}
            try {
                int tid;
                if ((tid = Rand.spriteType[offs]) != -1) {
                    // The sprite is drawn at the tile centre (+4, +4); its frame is tid*3 plus the
                    // animFrames entry for the slot's counter, which advances once per paint.
                    Rand.targetSheet.drawFrame(g, tid * 3 + Rand.animFrames[tid][Rand.spriteFrame[offs] % Rand.animFrames[tid].length], i + 4, Rand.spriteRow[offs] * 8 - ppy + 4);
                    ++Rand.spriteFrame[offs];
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Reads 104 tiles of 64 big-endian shorts into a 272-slot array, leaving slots 104 and up
     * null. On a read error it prints the trace and returns whatever tiles were already read.
     */
    public static final short[][] loadCompressed(final String fname, final int len) {
        final short[][] tiles = new short[272][];
        try {
            final DataInputStream dis = new DataInputStream(Rand.resourceAnchor.getClass().getResourceAsStream(fname));
            for (int i = 0; i < 104; ++i) {
                final short[] data = new short[64];
                for (int offs = 0; offs < 64; ++offs) {
                    data[offs] = dis.readShort();
                }
                tiles[i] = data;
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tiles;
    }
    
    /**
     * Unfolds the quarter wave into a full 512-entry period: 0 to 127 rising, 128 to 255 mirrored,
     * 256 to 511 the first half negated. Must run before the first advance, which calls sin.
     */
    public static final void initSinetab() {
        Rand.sinetab = new int[512];
        for (int i = 0; i < 128; ++i) {
            Rand.sinetab[i] = Rand.quarterSine[i];
        }
        for (int i = 0; i < 128; ++i) {
            Rand.sinetab[i + 128] = Rand.quarterSine[127 - i];
        }
        for (int i = 0; i < 256; ++i) {
            Rand.sinetab[256 + i] = -Rand.sinetab[i];
        }
    }
    
    /**
     * Returns the 16.16 sine of an angle in 512ths of a turn; angles wrap every 512, and a
     * negative angle uses sin(-a) = -sin(a), so a = -384 gives -sinetab[384], which equals
     * sinetab[128].
     */
    public static final int sin(int a) {
        boolean invert = false;
        if (a < 0) {
            invert = true;
            a = -a;
        }
        a = Rand.sinetab[a & 0x1FF];
        if (invert) {
            a = -a;
        }
        return a;
    }
    
    /**
     * Shifts the angle a quarter turn, 128 steps.
     */
    public static final int cos(int a) {
        return sin(a + 128);
    }
    
    /**
     * Returns bits 8 to 23 of the new state, always 0 to 65535, so callers' % results are never
     * negative.
     */
    public static final int nextRandA() {
        Rand.randAState += Rand.randAStep;
        Rand.randAStep += Rand.randAInc;
        return Rand.randAState >> 8 & 0xFFFF;
    }
    
    public static final int nextRandB() {
        Rand.randBState += Rand.randBStep;
        Rand.randBStep += Rand.randBInc;
        return Rand.randBState >> 8 & 0xFFFF;
    }
    
    /**
     * Resets only the B generator, to a fixed state plus the level's step and increment, so B's
     * sequence depends only on the seed while nextRandA continues from its previous state.
     */
    public static final void seedRandom(final int step, final int inc) {
        Rand.randBStep = step;
        Rand.randBInc = inc;
        Rand.randBState = 1668179478;
    }
}
