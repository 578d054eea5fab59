import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives a level's spawn table, its tile events with their scripts, and the overlay. update() runs
 * once per tick; mode 1 scans the map, and mode 2 runs the event at currentEvent until it sets
 * mode back to 1.
 */
public class LevelScene {

    // ===== Constants =====
    private static final byte SPRITE_COUNT  = 3;
    static final byte         STATE_NONE    = 0;
    static final byte         STATE_ON      = 1;
    static final byte         STATE_DONE    = 2;

    private static final byte STATE_IDLE   = 0;
    private static final byte STATE_ACTIVE = 1;
    private static final byte STATE_WAIT   = 2;
    private static final byte STATE_SPAWN  = 4;

    private static final byte STATE_OFF     = 0;
    private static final byte STATE_JUMP    = 1;
    private static final byte STATE_HOLD    = 2;
    private static final byte STATE_END     = 3;

    private static final int FRAME_LIMIT = 5;

    // ===== Level metadata tables =====

    /**
     * Spawn point table: {xTile, yTile, spriteType, state}.
     * state: 1 = waiting to spawn, 0 = spawned, -1 = disabled.
     */
    private static byte[][] triggers = null;

    /**
     * Event registry: {xTile, yTile, eventCode, levelId, fired}.
     *   - eventCode 9: dialogue script, 8: cutscene, 7: level complete.
     *   - fired: 0 = not yet fired, 1 = already fired.
     *   - negative xTile means the event is hidden until unlocked.
     */
    private byte[][] events = {
        {2,  12, 9, 1, 0},  {27, 12, 8, 1, 0},  {82, 12, 9, 1, 0},  {86, 12, 7, 1, 0},
        {4,  12, 9, 2, 0},  {86,  4, 8, 2, 0},  {79, 11, 9, 2, 0},  {86, 12, 7, 2, 0},
        {86, 12, 9, 3, 0},  { 3,  7, 8, 3, 0},  { 1, 12, 7, 3, 0},  {50,  4, 8, 4, 0},
        {59,  2, 9, 4, 0},  {84,  3, 7, 4, 0},  { 2, 12, 9, 5, 0},  { 0,  2, 8, 5, 0},
        {85, 12, 7, 5, 0},  { 3,  4, 9, 6, 0},  {70,  8, 8, 6, 0},  {21,  5, 9, 6, 0},
        {85, 12, 7, 6, 0},  { 3, 12, 9, 7, 0},  {67,  3, 8, 7, 0},  {85, 12, 7, 7, 0},
        {82, 12, 9, 7, 0},  { 4, 12, 9, 8, 0},  {-80, 12, 9, 8, 0},  {-85, 12, 7, 8, 0},
    };

    /** Script text for each event, read from /scenario.arr when a level is set up. */
    private String[] scripts = new String[events.length];

    // ===== Colour tables =====

    /** Colour table. */
    static final int[] PALETTE = {
        12303274, 12303274, 10526880, 10526880,
        3386094,  3386094,  11180424, 11180424
    };

    /** Tile coordinate pairs. */
    public static final byte[][] START_TILES = {
        {2, 12}, {4, 12}, {86, 12}, {3, 12},
        {2, 12}, {3,  4}, {3,  12}, {4, 12}
    };

    // ===== Instance fields =====

    private GameCanvas game;

    /** 1 = exploration, 2 = event running */
    byte mode;

    /** Game state to restore when the running event ends. */
    byte savedState;

    private Image head0Image;
    private Image head1Image;
    private Image head3Image;
    private Image head4Image;
    private Image portrait;

    /** Primary sprite spawned for the current event. */
    private Sprite mainActor;

    /** Auxiliary sprite (e.g. second cutscene actor). */
    private Sprite secondActor;

    /** Third sprite. */
    private Sprite sideActor;

    /** Tick counter for the active event. */
    private int step;

    /** Current dialogue line. */
    private String message;

    /** Index of the current script line; also selects the scene step. */
    private int phase;

    /**
     * Frame counter; advancing a dialogue line waits until it reaches FRAME_LIMIT.
     */
    private int frameCounter;

    /** Index of the event currently running (or -1). */
    private int currentEvent;

    /** True when the current scene step has been executed to completion. */
    private boolean stepDone;

    /** Reset to -1 on level setup and on lines with speaker id 99. */
    private byte msgIndex;

    /**
     * Raw script string currently being stepped through by runEvent().
     */
    private String script;

    /** Player tile X for this tick; used for the spawn range. */
    private int lastX;

    // ===== Constructor =====

    public LevelScene(GameCanvas game) {
        // Mode 1 is exploration. currentEvent stays -1 until an event starts.
        this.mode = STATE_ACTIVE;
        this.savedState = -1;
        this.currentEvent = -1;
        this.script = null;
        this.phase = 0;
        this.message = null;
        this.frameCounter = 0;
        this.step = 0;
        this.stepDone = false;
        this.game = game;
        // If one image fails to load, the images after it stay null too; paint skips a null
        // portrait.
        try {
            this.head0Image = Image.createImage("/head0.png");
            this.head1Image = Image.createImage("/head1.png");
            this.head3Image = Image.createImage("/head3.png");
            this.head4Image = Image.createImage("/head4.png");
        } catch (IOException e) {}
    }

    // ===== Tile mutation helpers (used by cutscenes) =====

    /**
     * Applies a single front-tile index to every cell listed in
     * {@code positions}.  Passing an empty array is a no-op.
     *
     * @param positions  {col, row} pairs to update
     * @param tileIndex  new front-tile value
     */
    private final void applyCells(int[][] positions, int tileIndex) {
        // A null array does nothing, the same as an empty one.
        if (positions == null) return;
        for (int i = 0; i < positions.length; ++i)
            this.game.setFrontTile(positions[i][0], positions[i][1], tileIndex);
    }

    /**
     * Reads this level's spawn table from the "<level>_b.arr" entry of /res.pkg.
     */
    private final byte[][] loadSpawns(int levelId) {
        byte[] raw = MainCanvas.loadResource("/res.pkg", levelId + "_b.arr");
        // raw.length must be a multiple of 4, because each spawn is 4 bytes {xTile, yTile,
        // spriteType, state}. For example, 12 bytes give 3 rows, and byte 5 lands in row 1, column
        // 1.
        byte[][] result = new byte[raw.length / 4][4];
        for (int i = 0; i < raw.length; i++) result[i / 4][i % 4] = raw[i];
        return result;
    }
    public void setLevel(byte levelMode) {
        // Reset before the mode test so both paths clear it.
        this.msgIndex = -1;
        // Mode 4 only re-arms spawns. The spawn table, event flags and scripts are kept, and
        // triggers disabled with -1 stay disabled.
        if (levelMode == GameCanvas.START_LOAD) {
            // Re-enable every trigger whose sprite has already been spawned.
            for (int i = 0; i < triggers.length; ++i) {
                // 0 means already spawned; 1 lets update spawn it again once the player comes
                // near.
                if (triggers[i][3] == 0) triggers[i][3] = 1;
            }
            return;
        }
        // Load spawns and reset the events of this level.
        triggers = loadSpawns(this.game.level);
        // Only events of the current level are reset; fired flags of other levels are kept.
        for (int i = 0; i < events.length; ++i) {
            if (events[i][3] == this.game.level) {
                events[i][4] = 0;
                // readScript reads records 0 to i in order, so record i of /scenario.arr belongs
                // to events[i].
                this.scripts[i] = this.readScript("/scenario.arr", i);
            }
        }
        // Hide the last two events by negating their X until they are unlocked.
        this.events[this.events.length - 2][0] = (byte) -Math.abs(this.events[this.events.length - 2][0]);
        // -Math.abs keeps an X that is already negative unchanged (-85 stays -85) and negates a
        // positive one (85 becomes -85). A second setLevel call therefore never reveals these
        // events.
        this.events[this.events.length - 1][0] = (byte) -Math.abs(this.events[this.events.length - 1][0]);
    }
    
    /**
     * Takes a free sprite as mainActor with type 1, facing left, at the given tile. Returns false
     * when none is free, leaving mainActor null; callers then set game state 5.
     */
    private final boolean spawnActor(int xTile, int yTile)
    {
        this.mainActor = this.game.findFreeSprite();
        if (this.mainActor != null) {
            this.mainActor.setType((byte) 1);
            this.mainActor.setTilePosition(xTile, yTile);
            this.mainActor.facingLeft = true;
            return true;
        }
        return false;
    }

    // ===== Timing helpers =====

    private final boolean frameElapsed(int limit)
    {
        if (this.frameCounter >= limit) {
            this.frameCounter = 0;
            return true;
        }
        return false;
    }

    // ===== Painting =====

    /**
     * Renders the scene overlay:
     *  - mode 1: mini-map panel
     *  - mode 2: dialogue box with head portrait and exit hint, or cutscene bars
     */
    public void paint(Graphics g) {
        // The clip covers the whole 176x208 screen, so no clip left from earlier drawing cuts the
        // overlay.
        g.setClip(0, 0, 176, 208);
        if (this.mode == 1) {
            int panelX = 137;
            int panelY = 189;
            int panelW = 34;
            int panelH = 12;
            int playerX;

            // Panel background.
            g.setColor(1052704);
            g.fillRect(panelX, panelY, panelW + 2, panelH + 2);
            g.setColor(16777215);

            // Player position dot, drawn every 3rd tick so it blinks.
            if (this.frameCounter % 3 == 0) {
                // Tile X is scaled over 88 columns into the 34 px panel, and tile Y over 14 rows
                // into 12 px. For example, tileX 44 gives 138 + 44*34/88 = 155, and tileY 7 gives
                // 190 + 7*12/14 = 196.
                playerX = panelX + 1 + this.game.player.tileX * panelW / 88;
                int dotY   = panelY + 1 + this.game.player.tileY * panelH / 14;
                g.drawLine(playerX, dotY, playerX, dotY);
            }

            // Cutscene and level-exit event markers.
            for (int i = 0; i < this.events.length; ++i) {
                if (this.events[i] != null &&
                        this.events[i][3] == this.game.level) {
                    int dotX = panelX + 1 + panelW * this.events[i][0] / 88;
                    int dotY = panelY + 1 + panelH * this.events[i][1] / 14;
                    // Only cutscene (8) and level-complete (7) events get a marker; dialogue
                    // events do not.
                    if (this.events[i][2] == 8) { g.setColor(16776960); g.drawLine(dotX, dotY, dotX, dotY); }
                    if (this.events[i][2] == 7)  { g.setColor(1113872);  g.drawLine(dotX, dotY, dotX, dotY); }
                }
            }
            return;
        }

        // ---- dialogue / cutscene rendering ----
        if (this.mode == 2) {
            // currentEvent is set whenever mode becomes 2, so it is a valid index here.
            if (this.events[currentEvent][2] == 9) {
                if (this.message != null) {
                    int textY=4;
                    int lineGap=2;
                    int textX=42;
                    // The count from the first call (flag false) times 16 plus 4 gives the box
                    // height, at least 40 px; a count of 3 gives 52. The second call below draws
                    // the text over the box.
                    int textH = GameMidlet.drawWrappedText(g, 130, textX, textY, lineGap, '@', '@', this.message, 16777215, 16777215, false) * 16 + 4;
                    int panelH = (textH < 40) ? 40 : textH;
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    // Integer.MIN_VALUE is ARGB 0x80000000, half-transparent black for the box; -1
                    // is opaque white for the frame and text.
                    dg.setARGBColor(Integer.MIN_VALUE);
                    g.fillRect(0, 0, 176, panelH);
                    dg.setARGBColor(-1);
                    if (this.portrait != null)
                        g.drawImage(this.portrait, 2, 2, Graphics.TOP | Graphics.LEFT);
                    g.drawRect(0, 0, 175, panelH);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    GameMidlet.drawWrappedText(g, 130, textX, textY, lineGap, '@', '@', this.message, 16777215, 16777215, true);
                }

                // Exit-hint bar (bottom strip).
                g.setColor(-16777216);
                g.fillRect(0, 184, 176, 208 - 184);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(16777215);
                g.drawRect(0, 184, 175, 208 - 184 - 1);
                // Prompt icon; blinks once the current step is done.
                MainCanvas.drawTile(
                    Sprite.icons, g,
                    151, 184 + 1, 16, 16,
                    this.stepDone ? 16 + this.step % 2 : 17, true
                );
                g.drawString("Press * to exit", 10, 184 + 6, Graphics.TOP | Graphics.LEFT);
            } else if (this.events[currentEvent][2] == 8) {
                // Cutscenes (code 8) get 20 px bars at the top and bottom instead of a dialogue
                // box.
                g.setColor(0);
                g.fillRect(0, 0, 176, 20);
                g.fillRect(0, 184, 176, 20);
            }
        }
    }

    // ===== Trigger state helpers =====

    /**
     * Sets the enabled state of a trigger by index.
     *
     * @param index  trigger array index
     * @param state  STATE_ON to enable, anything else to disable
     */
    public final void setTriggerState(int index, int state) {
        // Indices outside the table are ignored.
        if (index < 0 || index >= triggers.length) return;
        if (triggers[index] != null) {
            // Disabling writes -1, not 0. setLevel(4) therefore does not re-arm the trigger, and
            // the level-8 reveal in update tests for exactly this value.
            if (state == STATE_ON) triggers[index][3] = STATE_ON;
            else                   triggers[index][3] = -1;
        }
    }

    // ===== Script / resource helpers =====

    /**
     * Returns the {@code lineIndex}-th line of a newline-delimited {@code text}.
     * Returns {@code null} if the text is null, the line doesn't exist, or ends
     * without a trailing newline.
     *
     * @param text       multi-line string
     * @param lineIndex  zero-based line number
     * @return the requested line, or null
     */
    private final String getLine(String text, int lineIndex) {
        if (text == null) return text;
        try {
            int i = 0;
            // The loop stops once the next newline is the last character, so the i < lineIndex
            // test below reports a missing line. For example, "0:Hi\n1:Yo\n" gives "1:Yo" for
            // index 1 and null for index 2.
            while (i < lineIndex && (text.indexOf('\n') + 1) < text.length()) {
                text = text.substring(text.indexOf('\n') + 1);
                ++i;
            }
            // A final line without '\n' yields null.
            if (text.indexOf('\n') != -1)
                text = text.substring(0, text.indexOf('\n'));
            else
                text = null;
            if (i < lineIndex) text = null;
            return text;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Reads the {@code eventIndex}-th UTF string from a packed
     * DataInputStream resource at {@code filename} using {@code readUTF()}.
     *
     * @param filename    resource path
     * @param eventIndex  zero-based record index
     * @return string at that index, or the last string read on I/O error
     */
    private final String readScript(String filename, int eventIndex) {
        String result = null;
        InputStream stream = null;
        DataInputStream dis = null;
        try {
            stream = this.getClass().getResourceAsStream(filename);
            dis    = new DataInputStream(stream);
            // Records are read in sequence up to eventIndex. On IOException the last record read
            // is returned, or null if none was read.
            for (int n = 0; n <= eventIndex; ++n) {
                result = dis.readUTF();
            }
            if (dis    != null) dis.close();
            if (stream != null) stream.close();
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    // ===== Event dispatch =====

    /**
     * Runs the scene of the current {@code currentEvent} for the current
     * {@code phase}.  Marks the step as done when the event or phase has
     * no scene.
     */
    private final void runEvent() {
        // Cases are event indices. Events with no scene set stepDone at once, so each of their
        // lines can be advanced by a key.
        switch (this.currentEvent) {
            case 0:  this.runFirstScene();  break;
            case 4:  this.runSecondScene(); break;
            case 8:  this.runThirdScene();  break;
            case 12: this.runWalkScene();   break;
            case 14: this.runFourthScene(); break;
            case 17: this.runFinalScene();  break;
            default: this.stepDone = true;  break;
        }
    }

    // ===== First scene (event 0) =====

    /**
     * Drives the scene of event 0.
     *   phase 0 — spawn an actor that walks left, then stops
     *   phase 4 — a second actor walks in, a third sprite crosses the screen,
     *             then the second actor leaves
     *   phase 6 — the actor walks off to the right and is removed
     */
    private final void runFirstScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    // The scene starts on tick 1, with the player made to stand facing right.
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = false;
                    if (!this.spawnActor(10, 12)) { this.game.setState(GameCanvas.STATE_ERROR); }
                    break;
                } else if (this.step == 2) {
                    this.mainActor.action = Sprite.ACTION_WALK;
                    break;
                } else if (this.step > 2 && this.step < 28) {
                    // Steps 3 to 27 make 25 moves of 4 px, 100 px left in all.
                    this.mainActor.move(-4, 0);
                    break;
                } else if (this.step == 28) {
                    this.mainActor.action = Sprite.ACTION_WAIT;
                    break;
                }
                // Reached on the tick after the last step; from then on the line can be advanced.
                this.stepDone = true;
            }
            break;

            case 4:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.secondActor = this.game.findFreeSprite();
                    if (this.secondActor != null) {
                        this.secondActor.setType((byte) 11);
                        this.secondActor.setTilePosition(10, 12);
                        this.secondActor.facingLeft = true;
                        this.secondActor.action = Sprite.ACTION_ENTER;
                        break;
                    }
                    this.game.setState(GameCanvas.STATE_ERROR);
                } else {
                    // Steps 2 to 19 move the second actor 18 times 4 px, 72 px left.
                    if (this.step > 1 && this.step < 20) { this.secondActor.move(-4, 0); break; }
                    else if (this.step == 20) { this.secondActor.action = Sprite.ACTION_HALT; break; }
                    else if (this.step == 21) {
                        this.sideActor = this.game.findFreeSprite();
                        if (this.sideActor != null) {
                            // The side sprite starts 16 px right of and 3 px above the player.
                            this.sideActor.setPosition(this.game.player.x + 16, this.game.player.y - 3);
                            this.sideActor.setType((byte) 20);
                            break;
                        }
                        this.game.setState(GameCanvas.STATE_ERROR);
                        break;
                    } else if (this.step > 21 && this.step < 33) { this.sideActor.move(4, 0); break; }
                    else if (this.step == 33) { this.sideActor.active = false; this.sideActor = null; break; }
                    else if (this.step == 34) { this.secondActor.action = Sprite.ACTION_PREPARE; break; }
                    else if (this.step == 35) {
                        this.secondActor.action = Sprite.ACTION_LEAVE;
                        this.secondActor.frame = 0;
                        // The sprite stays active with frame 0 and oneShot set; only this scene's
                        // reference is dropped.
                        this.secondActor.oneShot = true;
                        this.secondActor = null;
                        break;
                    }
                    this.stepDone = true;
                }
            }
            break;

            case 6:
            if (!this.stepDone) {
                if (this.step == 1) {
                    // This phase relies on mainActor still being held from phase 0.
                    this.mainActor.action = Sprite.ACTION_WALK;
                    this.mainActor.facingLeft = false;
                    break;
                } else if (this.step > 1 && this.step < 25) {
                    // Steps 2 to 24 make 23 moves of 4 px, 92 px right.
                    this.mainActor.move(4, 0);
                    break;
                } else if (this.step == 25) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Walk scene (event 12) =====

    /**
     * Drives the scene of event 12.
     *   phase 0 — spawn an actor at tile (63, 2)
     *   phase 8 — the actor walks off to the right and is removed
     */
    private final void runWalkScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = false;
                    if (!this.spawnActor(63, 2)) {
                        this.game.setState(GameCanvas.STATE_ERROR);
                    }
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 8:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.action = Sprite.ACTION_WALK;
                    this.mainActor.facingLeft = false;
                    break;
                } else if (this.step > 1 && this.step < 8) {
                    // Steps 2 to 7 make 6 moves of 4 px, 24 px right.
                    this.mainActor.move(4, 0);
                    break;
                } else if (this.step == 8) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Fourth scene (event 14) =====

    /**
     * Drives the scene of event 14.
     *   phase 0 — spawn an actor at tile (4, 12)
     *   phase 6 — the player runs a short way to the right
     *   phase 7 — the actor waits
     *   phase 8 — the actor walks off to the right and is removed
     */
    private final void runFourthScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = false;
                    if (!this.spawnActor(4, 12)) {
                        this.game.setState(GameCanvas.STATE_ERROR);
                    }
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 6:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_RUN;
                    break;
                } else if (this.step > 1 && this.step < 5) {
                    // Steps 2 to 4 move the player 3 times 4 px, 12 px right.
                    this.game.player.move(4, 0);
                    break;
                } else if (this.step == 5) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 7:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.action = Sprite.ACTION_WAIT;
                    this.mainActor.facingLeft = false;
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 8:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.action = Sprite.ACTION_WALK;
                    this.mainActor.facingLeft = false;
                    break;
                } else if (this.step > 1 && this.step < 30) {
                    // Steps 2 to 29 make 28 moves of 4 px, 112 px right.
                    this.mainActor.move(4, 0);
                    break;
                } else if (this.step == 30) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Final scene (event 17) =====

    /**
     * Drives the scene of event 17.
     *   phase 0 — spawn the actor at tile (1, 4)
     *   phase 3 — the actor turns left
     *   phase 4 — a second actor walks in, two sprites cross the screen,
     *             the second actor leaves and the player runs left
     *   phase 7 — the actor is removed
     */
    private final void runFinalScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = true;
                    // spawnActor leaves the actor facing left; this scene turns it to face right.
                    if (!this.spawnActor(1, 4)) { this.game.setState(GameCanvas.STATE_ERROR); }
                    else { this.mainActor.facingLeft = false; }
                    break;
                } else if (this.step == 2) {
                    this.mainActor.action = Sprite.ACTION_WAIT;
                    this.mainActor.facingLeft = false;
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 3:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.facingLeft = true;
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 4:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.secondActor = this.game.findFreeSprite();
                    if (this.secondActor != null) {
                        this.secondActor.setType((byte) 11);
                        this.secondActor.setTilePosition(10, 4);
                        this.secondActor.facingLeft = true;
                        this.secondActor.action = Sprite.ACTION_ENTER;
                        break;
                    }
                    this.game.setState(GameCanvas.STATE_ERROR);
                } else {
                    if (this.step > 1 && this.step < 20) { this.secondActor.move(-4, 0); break; }
                    else if (this.step == 20) { this.secondActor.action = Sprite.ACTION_HALT; break; }
                    else if (this.step == 21) {
                        this.sideActor = this.game.findFreeSprite();
                        if (this.sideActor != null) {
                            // This side sprite starts 16 px left of and 3 px above the second
                            // actor.
                            this.sideActor.setPosition(this.secondActor.x - 16, this.secondActor.y - 3);
                            this.sideActor.setType((byte) 29);
                            this.sideActor.facingLeft = true;
                            break;
                        }
                        this.game.setState(GameCanvas.STATE_ERROR);
                        break;
                    } else if (this.step > 21 && this.step < 35) { this.sideActor.move(-4, 0); break; }
                    else if (this.step == 35) { this.sideActor.active = false; this.sideActor = null; break; }
                    else if (this.step > 35 && this.step < 39) { this.mainActor.action = Sprite.ACTION_REACT; break; }
                    else if (this.step == 39) {
                        this.mainActor.action = Sprite.ACTION_COLLAPSE;
                        this.mainActor.oneShot = true;
                        this.mainActor.frame = 0;
                        break;
                    } else if (this.step == 40) {
                        // sideActor is reused after being cleared at step 35.
                        this.sideActor = this.game.findFreeSprite();
                        this.game.player.facingLeft = false;
                        if (this.sideActor != null) {
                            this.sideActor.setPosition(this.game.player.x + 16, this.game.player.y - 3);
                            this.sideActor.setType((byte) 20);
                            break;
                        }
                        this.game.setState(GameCanvas.STATE_ERROR);
                        break;
                    } else if (this.step > 40 && this.step < 46) { this.sideActor.move(4, 0); break; }
                    else if (this.step == 46) { this.sideActor.active = false; this.sideActor = null; break; }
                    else if (this.step == 47) { this.secondActor.action = Sprite.ACTION_PREPARE; break; }
                    else if (this.step == 48) {
                        this.secondActor.action = Sprite.ACTION_LEAVE;
                        this.secondActor.frame = 0;
                        this.secondActor.oneShot = true;
                        this.secondActor = null;
                        break;
                    } else if (this.step == 49) { this.game.player.facingLeft = true; this.game.player.action = Sprite.ACTION_RUN; break; }
                    else if (this.step > 49 && this.step < 53) { this.game.player.move(-12, 0); break; }
                    else if (this.step == 53) { this.game.player.action = Sprite.ACTION_READY; this.game.player.facingLeft = false; break; }
                    // By step 53 the player has moved 3 times 12 px, 36 px left.
                    this.stepDone = true;
                }
            }
            break;

            case 7:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Second scene (event 4) =====

    /**
     * Drives the scene of event 4.
     *   phase 0 — spawn an actor at tile (2, 12)
     *   phase 1 — a second actor walks in, a third sprite crosses the screen,
     *             then the second actor leaves
     *   phase 3 — the actor walks off to the right and is removed
     */
    private final void runSecondScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = true;
                    if (!this.spawnActor(2, 12)) {
                        this.game.setState(GameCanvas.STATE_ERROR);
                    } else {
                        this.mainActor.facingLeft = false;
                    }
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 1:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.secondActor = this.game.findFreeSprite();
                    if (this.secondActor != null) {
                        this.secondActor.setType((byte) 11);
                        this.secondActor.setTilePosition(9, 12);
                        this.secondActor.facingLeft = true;
                        this.secondActor.action = Sprite.ACTION_ENTER;
                        break;
                    }
                    this.game.setState(GameCanvas.STATE_ERROR);
                } else {
                    // Steps 2 to 9 make 8 moves of 4 px, 32 px left.
                    if (this.step > 1 && this.step < 10) { this.secondActor.move(-4, 0); break; }
                    else if (this.step == 10) { this.secondActor.action = Sprite.ACTION_HALT; break; }
                    else if (this.step == 11) {
                        this.game.player.facingLeft = false;
                        this.sideActor = this.game.findFreeSprite();
                        if (this.sideActor != null) {
                            this.sideActor.setPosition(this.game.player.x + 16, this.game.player.y - 3);
                            this.sideActor.setType((byte) 20);
                            break;
                        }
                        this.game.setState(GameCanvas.STATE_ERROR);
                        break;
                    } else if (this.step > 11 && this.step < 21) { this.sideActor.move(4, 0); break; }
                    else if (this.step == 21) { this.sideActor.active = false; this.sideActor = null; break; }
                    else if (this.step == 22) { this.secondActor.action = Sprite.ACTION_PREPARE; break; }
                    else if (this.step == 23) {
                        this.secondActor.action = Sprite.ACTION_LEAVE;
                        this.secondActor.frame = 0;
                        this.secondActor.oneShot = true;
                        this.secondActor = null;
                        this.game.player.facingLeft = true;
                        break;
                    }
                    this.stepDone = true;
                }
            }
            break;

            case 3:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.action = Sprite.ACTION_WALK;
                    this.mainActor.facingLeft = false;
                    break;
                } else if (this.step > 1 && this.step < 25) {
                    // Steps 2 to 24 make 23 moves of 4 px, 92 px right.
                    this.mainActor.move(4, 0);
                    break;
                } else if (this.step == 25) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Third scene (event 8) =====

    /**
     * Drives the scene of event 8.
     *   phase 0 — spawn an actor at tile (84, 12)
     *   phase 6 — the actor walks off to the left and is removed
     */
    private final void runThirdScene() {
        switch (this.phase) {

            case 0:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.game.player.action = Sprite.ACTION_STAND;
                    this.game.player.facingLeft = true;
                    if (!this.spawnActor(84, 12)) {
                        this.game.setState(GameCanvas.STATE_ERROR);
                    } else {
                        this.mainActor.facingLeft = false;
                    }
                    break;
                }
                this.stepDone = true;
            }
            break;

            case 6:
            if (!this.stepDone) {
                if (this.step == 1) {
                    this.mainActor.action = Sprite.ACTION_WALK;
                    this.mainActor.facingLeft = true;
                    break;
                } else if (this.step > 1 && this.step < 25) {
                    // Steps 2 to 24 make 23 moves of 4 px, 92 px left.
                    this.mainActor.move(-4, 0);
                    break;
                } else if (this.step == 25) {
                    this.mainActor.active = false;
                    this.mainActor = null;
                    break;
                }
                this.stepDone = true;
            }
            break;

            default:
            this.stepDone = true;
            break;
        }
    }

    // ===== Main tick =====

    /**
     * Called once per game tick.  Dispatches to either level-map scanning
     * (mode 1) or active-event execution (mode 2).
     */
    public void update() {
        // Advance scene tick/step counters (wrap around to avoid overflow).
        ++this.step;
        // Both counters restart at 0 ten below Integer.MAX_VALUE, so the increments never wrap to
        // a negative value.
        if (this.step > Integer.MAX_VALUE - 10) this.step = 0;
        ++this.frameCounter;
        if (this.frameCounter > Integer.MAX_VALUE - 10) this.frameCounter = 0;
        this.lastX = this.game.player.tileX;

        if (this.mode == 1) {
            // ================================================================
            // EXPLORE MODE: spawn sprites for triggers near the player
            // ================================================================
            for (int i = 0; i < triggers.length; ++i) {
                // Bounds are strict, so a trigger spawns within 17 tiles either side of the
                // player. For example, with lastX 20, trigger X values 3 to 37 qualify. Only state
                // 1 triggers spawn.
                if (triggers[i] != null &&
                    triggers[i][0] > this.lastX - 18 &&
                    triggers[i][0] < this.lastX + 18 &&
                    triggers[i][3] == 1) {
                    Sprite spawned = this.game.findFreeSprite();
                    if (spawned != null) {
                        spawned.setType(triggers[i][2]);
                        spawned.setTilePosition(triggers[i][0], triggers[i][1]);
                        spawned.setTriggerIndex((byte) i);
                        // State 0 makes the trigger spawn only once. When no free sprite is found
                        // the state stays 1 and the spawn is retried on the next tick.
                        triggers[i][3] = 0;
                    }
                }
            }

            // ================================================================
            // Start an event when the player steps on its tile
            // ================================================================
            for (int i = 0; i < this.events.length; ++i) {
                // Hidden events hold a negative X and cannot match a tile X of zero or more. Fired
                // events (flag 1) never start again.
                if (this.events[i] != null &&
                	this.events[i][0] == this.game.player.tileX &&
                	this.game.player.tileY == this.events[i][1] &&
                        this.events[i][4] == 0 &&
                        this.events[i][3] == this.game.level) {
                    // Saves the current game state so it can be restored when a dialogue or
                    // cutscene ends.
                    this.savedState = this.game.getState();
                    this.game.setState(GameCanvas.STATE_PAUSED);
                    this.currentEvent = i;
                    this.script = this.scripts[i];
                    this.phase = 0;
                    this.mode = 2;
                    // With step at 0 here, the scene sees step == 1 on the next tick.
                    this.step = 0;
                    this.stepDone = false;
                }
            }

            // On level 8, once the last trigger is disabled, reveal the two
            // hidden events and move the player to the first of them.
            if (this.game.level == 8 && triggers[triggers.length - 1][3] == -1 &&
                    this.events[this.events.length - 1][0] < 0) {
                // Negating restores the X that setLevel hid; for example, -80 becomes 80.
                this.events[this.events.length - 2][0] = (byte) -this.events[this.events.length - 2][0];
                this.events[this.events.length - 1][0] = (byte) -this.events[this.events.length - 1][0];
                // Puts the player on the tile of the revealed second-to-last event.
                this.game.player.setTilePosition(
                    this.events[this.events.length - 2][0],
                    this.events[this.events.length - 2][1]
                );
            }
            return; // explore mode has no script to execute below
        }

        // ================================================================
        // DIALOGUE / CUTSCENE MODE: execute the current event
        // ================================================================
        if (this.mode == 2) {
            if (this.events[currentEvent][2] == 9) {
                // =================================================================
                // DIALOG EVENT (eventCode == 9)
                // Read the "speaker_id:text" line of the current phase, pick the
                // portrait, run the scene step, wait for a key to advance.
                // =================================================================
                this.message = this.getLine(this.script, this.phase);

                if (this.message != null) {
                    // Each line must read "speaker:text" with an integer before the first ':'. A
                    // line without ':' or with a non-numeric prefix throws here.
                    byte speaker = (byte) Integer.parseInt(
                        this.message.substring(0, this.message.indexOf(':'))
                    );
                    this.message = this.message.substring(this.message.indexOf(':') + 1);

                    // Speaker ids other than 0, 1, 3, 4 and 99 keep the previous portrait. 99
                    // shows no portrait.
                    if (speaker != 99) {
                        if (speaker == 0) this.portrait = this.head0Image;
                        if (speaker == 1) this.portrait = this.head1Image;
                        if (speaker == 3) this.portrait = this.head3Image;
                        if (speaker == 4) this.portrait = this.head4Image;
                    } else {
                        this.portrait = null;
                        this.msgIndex = -1;
                    }
                    // Called on every tick while the line is shown. A scene returns early until
                    // its last step; on the tick after that it sets stepDone, which lets a key
                    // advance the line.
                    this.runEvent();
                } else {
                    // End of script: mark event done, resume exploration.
                    this.mode = 1;
                    // The fired flag stops the event from restarting while the player still stands
                    // on its tile. setLevel clears it for this level.
                    this.events[currentEvent][4] = 1;
                    this.game.setState(this.savedState);
                    this.phase = 0;
                    this.portrait = null;
                }

                // Advance to the next line on a key press once FRAME_LIMIT
                // frames have passed and the current step is done.
                if (this.game.anyKeyPressed) {
                    // frameElapsed is evaluated before stepDone, so a press that comes while the
                    // step is still running still resets frameCounter. anyKeyPressed is only
                    // cleared when the line really advances, so the press is retried after another
                    // FRAME_LIMIT ticks. Swapping the operands would leave the counter running
                    // instead.
                    if (this.frameElapsed(FRAME_LIMIT) && this.stepDone) {
                        this.game.anyKeyPressed = false;
                        ++this.phase;
                        // step is incremented at the top of the next update, so every scene sees
                        // step == 1 on the first tick of a new phase.
                        this.step = 0;
                        this.stepDone = false;
                    }
                }

                // * during dialog: skip to phase +100 (ends the script).
                if (this.game.keyStar) {
                    // Jumping 100 lines ahead makes getLine return null on the next tick for any
                    // script shorter than that, which runs the end-of-script branch. Actors are
                    // only deactivated here; the fields keep their references until a scene
                    // reassigns them.
                    this.phase += 100;
                    if (this.mainActor  != null) this.mainActor.active = false;
                    if (this.secondActor != null) this.secondActor.active = false;
                    if (this.sideActor  != null) this.sideActor.active = false;
                }

            } else if (this.events[currentEvent][2] == 8) {
                // =================================================================
                // CUTSCENE EVENT (eventCode == 8)
                // Scroll to the specific map region and change its tiles.
                // =================================================================
                this.game.scrollLocked = true;
                // Case labels are the indices of the code-8 entries in events (1, 5, 9, 11, 15,
                // 18, 22). A code-8 event at any other index only locks scrolling and ends after
                // 30 ticks.
                switch (this.currentEvent) {
                    case 1:
                        // The scroll and the event's own tile (set to 18) are reapplied on every
                        // tick of the cutscene.
                        this.game.scrollView(1280, 192, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        // The listed cells are set to -1 once, on tick 15.
                        if (this.step == 15) this.applyCells(new int[][]{{84,10},{84,11},{84,12}}, -1);
                        break;
                    case 5:
                        this.game.scrollView(1360, 192, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{85,10},{85,11},{85,12}}, -1);
                        break;
                    case 9:
                        this.game.scrollView(16, 192, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{1,10},{1,11},{1,12}}, -1);
                        break;
                    case 11:
                        this.game.scrollView(864, 32, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{58,0},{58,1},{58,2}}, -1);
                        break;
                    case 15:
                        this.game.scrollView(624, 48, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{39,1},{39,2},{39,3}}, -1);
                        break;
                    case 18:
                        this.game.scrollView(1200, 96, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{74,2},{74,3},{74,4},{74,5}}, -1);
                        // Event 18 has a second change: at tick 20, four cells of row 6 become
                        // tile 6.
                        if (this.step == 20) this.applyCells(new int[][]{{74,6},{75,6},{76,6},{77,6}}, 6);
                        break;
                    case 22:
                        this.game.scrollView(1312, 192, false);
                        this.game.setFrontTile(
                            this.events[this.currentEvent][0],
                            this.events[this.currentEvent][1], 18
                        );
                        if (this.step == 15) this.applyCells(new int[][]{{82,10},{82,11},{82,12}}, -1);
                        break;
                }
                // A cutscene ends on the first tick where step exceeds 30, which is tick 31, after
                // the tile changes at ticks 15 and 20. Scrolling is unlocked and the saved game
                // state is restored.
                if (this.step > 30) {
                    this.events[this.currentEvent][4] = 1;
                    this.mode = 1;
                    this.game.scrollLocked = false;
                    this.game.setState(this.savedState);
                }
            } else if (this.events[currentEvent][2] == 7) {
                // =================================================================
                // LEVEL-COMPLETE EVENT (eventCode == 7)
                // Save the highest level reached, then either finish the game
                // (level >= 8) or advance to the next level.
                // =================================================================
                this.events[currentEvent][4] = 1;
                // A level-complete event finishes within one tick. The game state is not restored
                // from savedState; it moves to 4 or 7 instead.
                this.mode = 1;
                // Called with true to read the stored highest level. The call with false below
                // passes the new level for the same "level_max" key.
                byte savedMax = MainCanvas.accessByteSetting(true, 1, "level_max");
                if (this.game.level >= savedMax && this.game.level < 8) {
                    // New highest level reached: remember and save it.
                    GameMidlet.instance.mainCanvas.levelCount = (byte) (this.game.level + 1);
                    MainCanvas.accessByteSetting(false, this.game.level + 1, "level_max");
                }
                // Level 8 and above ends the game. Every sprite is deactivated and Sprite.focus is
                // cleared before switching to state 4.
                if (this.game.level >= 8) {
                    // Last level cleared: hide all gameplay sprites.
                    for (int s = 0; s < this.game.sprites.length; ++s) {
                        if (this.game.sprites[s] != null) this.game.sprites[s].active = false;
                    }
                    Sprite.focus = null;
                    this.game.setState(GameCanvas.STATE_GAME_OVER);
                    return;
                }
                // Any lower level moves on to the next level through state 7.
                this.game.level += 1;
                this.game.setState(GameCanvas.STATE_LEVEL_INTRO);
            }
        }
    }
}
