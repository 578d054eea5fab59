/*
 * Runs the in-level game screen. A loop thread repeats updateGame, repaint and serviceRepaints
 * about every FRAME_DELAY_MS while the canvas is shown. Key presses set boolean input flags and
 * move the screen between playing, overlay, intro, game-over and error states. loadLevel must run
 * before the loop updates anything, because it builds the sprite pool, the player, both tile maps
 * and the LevelScene that updateGame and paint use. Each map is 88 columns by 14 rows (1408/16 by
 * 224/16), which is the 1232 tiles that the save record stores after an 8-byte header.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Input flags set in keyPressed and cleared in keyReleased; a direction press clears the other
	 * three direction flags first, so at most one direction is set after any press.
	 */
	boolean keyDown;

	boolean keyFire;

	boolean keyLeft;

	boolean keyNum0;

	boolean keyNum7;

	boolean keyNum9;

	boolean keyRight;

	boolean keyStar;

	boolean keyUp;

	/**
	 * Frame period in milliseconds; run waits for whatever part of it the update and paint did not
	 * use.
	 */
	private static final int FRAME_DELAY_MS = 120;

	/**
	 * Start modes for loadLevel; any other value takes the default branch, which loads no tiles
	 * and only resets the player, effects and state.
	 */
	public static final byte START_RESUME = 2;
	public static final byte START_NEW = 0;
	public static final byte START_LOAD = 4;
	public static final byte START_RELOAD = 3;

	/**
	 * Screen states; updateGame advances the world only in STATE_NONE, STATE_PLAYING and
	 * STATE_PAUSED, and setState freezes every sprite only for STATE_PAUSED.
	 */
	public static final byte STATE_ERROR = 5;

	public static final byte STATE_PAUSED = 2;

	public static final byte STATE_GAME_OVER = 4;

	public static final byte STATE_NONE = 0;

	public static final byte STATE_PRESS_KEY = 3;

	public static final byte STATE_PAUSE_OVERLAY = 6;

	public static final byte STATE_PLAYING = 1;

	public static final byte STATE_LEVEL_INTRO = 7;

	/**
	 * run compares its own thread to this field on every pass, so clearing or replacing it ends
	 * the old loop after its current frame; volatile makes that write visible to the loop thread.
	 */
	private volatile Thread gameThread;

	boolean anyKeyPressed;

	private Image mapBackImage;

	/**
	 * Last four camera targets, oldest at index 0; scrollView averages them and paint reads them
	 * for the HUD bar.
	 */
	int[][] scrollHistory;

	Sprite player;

	boolean scrollLocked;

	/**
	 * Height of the play area; the status bar is drawn from here down, and loadLevel uses it as
	 * viewHeight.
	 */
	static final int HUD_TOP = 184;

	private Image mapFrontImage;

	Sprite[] sprites;

	private Image statusBarImage;

	public byte level;

	public byte lives;

	/**
	 * Indexed [column][row]; a negative value is an empty cell that paint skips, since loadTileMap
	 * stores each file byte minus one.
	 */
	byte[][] backTiles;

	byte[][] frontTiles;

	int mapHeight;

	int mapWidth;

	public byte lastLevel;

	byte[] savedData;

	private byte state;

	LevelScene levelScene;

	int tileHeight;

	int tileWidth;

	long frameTime;

	byte[][] effects;// 10×[col, row, lifeTicks, active]

	int viewHeight;

	int viewWidth;

	int viewX;

	int viewY;

	/**
	 * 0 when idle; the save key sets it to 1 and paint advances it once per frame until it resets.
	 */
	private byte saveFlashTimer;

	/**
	 * Only the three images are loaded here; tile maps, sprites and the scene are built later by
	 * loadLevel.
	 */
	GameCanvas() {
		this.state = STATE_NONE;
		this.level = 1;
		this.lastLevel = 0;
		this.lives = 5;
		this.sprites = new Sprite[30];
		this.mapWidth = 1408;
		this.mapHeight = 224;
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.viewX = 0;
		this.viewY = 0;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.effects = new byte[10][4];
		this.scrollHistory = new int[4][2];
		this.scrollLocked = false;
		this.saveFlashTimer = 0;
		this.anyKeyPressed = false;
		this.keyLeft = false;
		this.keyUp = false;
		this.keyRight = false;
		this.keyDown = false;
		this.keyFire = false;
		this.keyNum0 = false;
		this.keyNum7 = false;
		this.keyNum9 = false;
		this.keyStar = false;
		if (this.mapBackImage == null) {
			byte[] backData = MainCanvas.loadResource("/i.pkg", "mapb.png");
			this.mapBackImage = Image.createImage(backData, 0, backData.length);
		}

		if (this.mapFrontImage == null) {
			byte[] frontData = MainCanvas.loadResource("/i.pkg", "mapf.png");
			this.mapFrontImage = Image.createImage(frontData, 0, frontData.length);
		}

		if (this.statusBarImage == null) {
			byte[] barData = MainCanvas.loadResource("/i.pkg", "statebar.png");
			this.statusBarImage = Image.createImage(barData, 0, barData.length);
		}

		this.state = STATE_NONE;
	}

	/**
	 * Ignores a tile that already has an active effect; otherwise takes the first slot whose
	 * active byte is 0, and drops the request when all ten are busy. Columns fit in a byte because
	 * the map has 88.
	 */
	public final void addEffect(int col, int row) {
		boolean isNew = true;

		int i;
		for (i = 0; i < this.effects.length; ++i) {
			if (this.effects[i][3] == 1 && this.effects[i][0] == col && this.effects[i][1] == row) {
				isNew = false;
			}
		}

		if (isNew) {
			for (i = 0; i < this.effects.length; ++i) {
				if (this.effects[i][3] == 0) {
					this.effects[i][0] = (byte) col;
					this.effects[i][1] = (byte) row;
					// updateEffects subtracts one per frame, so the tile blinks for ten updates
					// and is removed on the eleventh.
					this.effects[i][2] = 11;
					this.effects[i][3] = 1;
					break;
				}
			}

		}
	}

	/**
	 * Builds a camera target around the given point, clamps it to the map, pushes it into the
	 * four-entry history and moves the view halfway toward the history average. Example with a 176
	 * by 184 view: targetX 500 facing right gives 500-88+44=456; targetY 150 gives 150-92-16=42,
	 * and 42+184 passes 224, so it is clamped to 224-184-1=39.
	 */
	public final void scrollView(int targetX, int targetY, boolean leadLeft) {
		int last = this.scrollHistory.length - 1;
		// Facing right puts the target 44 px from the left edge, leaving 132 px ahead; facing left
		// puts it 132 px from the left.
		int newX = targetX - this.viewWidth / 2 + (leadLeft ? -this.viewWidth / 4 : this.viewWidth / 4);
		if (newX < 0) {
			newX = 0;
		}

		if (newX + this.viewWidth > this.mapWidth) {
			newX = this.mapWidth - this.viewWidth - 1;
		}

		// Puts the target 16 px below the vertical middle of the view.
		int newY = targetY - this.viewHeight / 2 - 16;
		if (newY < 0) {
			newY = 0;
		}

		if (newY + this.viewHeight > this.mapHeight) {
			newY = this.mapHeight - this.viewHeight - 1;
		}

		// Drops the oldest entry so the newest can go in the last slot.
		for (int i = 0; i < last; ++i) {
			this.scrollHistory[i][0] = this.scrollHistory[i + 1][0];
			this.scrollHistory[i][1] = this.scrollHistory[i + 1][1];
		}

		this.scrollHistory[last][0] = newX;
		this.scrollHistory[last][1] = newY;
		int sumX = 0;
		int sumY = 0;

		for (int i = 0; i <= last; ++i) {
			sumX += this.scrollHistory[i][0];
			sumY += this.scrollHistory[i][1];
		}

		sumX /= last + 1;
		sumY /= last + 1;
		// Halfway easing toward the average: if every entry is 456 and viewX is 400, viewX becomes
		// (456+400)/2=428.
		this.viewX = (sumX + this.viewX) / 2;
		this.viewY = (sumY + this.viewY) / 2;
	}

	/**
	 * Each call makes a new thread; replacing the field makes any earlier loop exit on its next
	 * check.
	 */
	synchronized void startThread() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Searches from the end, so after loadLevel deactivates every slot the player gets index 29.
	 * Null slots are skipped; null comes back when every slot is active.
	 */
	public final Sprite findFreeSprite() {
		for (int i = this.sprites.length - 1; i >= 0; --i) {
			if (this.sprites[i] != null && !this.sprites[i].active) {
				return this.sprites[i];
			}
		}

		return null;
	}

	/**
	 * Out-of-range cells read as -1, the same value as an empty tile.
	 */
	public final byte getFrontTile(int col, int row) {
		return col >= 0 && col < this.mapWidth / this.tileWidth
				&& row >= 0 && row < this.mapHeight / this.tileHeight
				? this.frontTiles[col][row]
				: -1;
	}

	public final byte getState() {
		return this.state;
	}

	/**
	 * Going hidden during play switches to STATE_PRESS_KEY, which updateGame skips, and keyPressed
	 * turns the next key back into play.
	 */
	protected void hideNotify() {
		if (this.state == STATE_PLAYING) {
			this.state = STATE_PRESS_KEY;
		}

	}

	/**
	 * Clears input, sets the view size, refills the sprite pool as inactive, places the player at
	 * the level start tile, loads tiles by mode, then clears effects and enters play.
	 */
	public void loadLevel(byte mode) {
		this.keyStar = false;
		this.keyNum9 = false;
		this.keyNum7 = false;
		this.keyNum0 = false;
		this.keyFire = false;
		this.keyDown = false;
		this.keyRight = false;
		this.keyUp = false;
		this.keyLeft = false;
		this.anyKeyPressed = false;
		this.viewWidth = 176;
		this.viewHeight = HUD_TOP;
		if (mode == START_LOAD || mode == START_RESUME) {
			this.savedData = MainCanvas.accessRecord(true, null, "DOCSet");
		}

		int i;
		for (i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] == null) {
				this.sprites[i] = new Sprite(this);
			}

			this.sprites[i].active = false;
		}

		// Every slot exists and was just deactivated, so this returns the last slot.
		this.player = this.findFreeSprite();
		if (this.player != null) {
			this.player.setType((byte) 0);
			this.player.facingLeft = false;
			// START_TILES is indexed by level - 1, so level must be at least 1 here.
			this.player.setTilePosition(LevelScene.START_TILES[this.level - 1][0], LevelScene.START_TILES[this.level - 1][1]);
			if (this.levelScene == null) {
				this.levelScene = new LevelScene(this);
			}

			this.levelScene.setLevel(mode);
			// New falls through into reload on purpose, so a new game resets lives and then reloads
			// both maps. Resume keeps the back map from file but takes the front map from the
			// record, and load only restores the checkpoint when the saved level matches.
			switch (mode) {
				case START_NEW:
					this.lives = 5;
				case START_RELOAD:
					this.backTiles = null;
					this.frontTiles = null;
					System.gc();
					this.backTiles = this.loadTileMap("map" + this.level + "b.dat");
					this.frontTiles = this.loadTileMap("map" + this.level + "f.dat");
					break;
				default:
					break;
				case START_RESUME:
					byte[] record = MainCanvas.accessRecord(true, null, "DOCSet");
					this.backTiles = this.loadTileMap("map" + this.level + "b.dat");
					if (record != null) {
						// Record layout matches the save in keyPressed: level, lives, checkpoint
						// column and row, three counts, progress flags, then front tiles.
						this.lives = record[1];
						this.player.checkpointColumn = record[2];
						this.player.checkpointRow = record[3];
						Sprite.counts[1][1] = record[4];
						Sprite.counts[2][1] = record[5];
						Sprite.counts[3][1] = record[6];
						this.player.progressFlags = record[7];
						this.frontTiles = null;
						System.gc();
						this.frontTiles = new byte[this.mapWidth / this.tileWidth][this.mapHeight / this.tileHeight];
						int columns = this.mapWidth / this.tileWidth;

						// Tiles are stored row by row: t=90 gives column 90%88=2, row 90/88=1.
						for (int t = 0; t < 1232; ++t) {
							this.frontTiles[t % columns][t / columns] = record[t + 8];
						}
					} else {
						this.frontTiles = this.loadTileMap("map" + this.level + "f.dat");
					}
					break;
				case START_LOAD:
					// The checkpoint is restored only if byte 0 of the record matches the current
					// level.
					if (this.savedData != null && this.savedData[0] == this.level) {
						this.player.checkpointColumn = this.savedData[2];
						this.player.checkpointRow = this.savedData[3];
					}
			}

			this.player.setMode(2);

			// Every effect slot is wiped so no blink from the previous level carries over.
			for (i = 0; i < this.effects.length; ++i) {
				this.effects[i][3] = 0;
				this.effects[i][2] = 0;
				this.effects[i][1] = 0;
				this.effects[i][0] = 0;
			}

			this.saveFlashTimer = 0;
			this.savedData = null;
			// Set directly rather than through setState, so sprite frozen flags keep their
			// previous values.
			this.state = STATE_PLAYING;
		} else {
			this.setState(STATE_ERROR);
		}

	}

	public void keyPressed(int keyCode) {
		this.anyKeyPressed = true;
		switch (keyCode) {
			case KEY_STAR:
				this.keyStar = true;
				break;
			case KEY_NUM0:
				this.keyNum0 = true;
				break;
			case KEY_NUM7:
				this.keyNum7 = true;
				break;
			case KEY_NUM9:
				this.keyNum9 = true;
		}

		// Leaves play for the main menu with the second entry selected and stops the loop; no
		// other state reacts to this key.
		if (keyCode == KEY_SOFTKEY1) {
			switch (this.state) {
				case STATE_PLAYING:
					this.stopThread();
					GameMidlet.instance.mainCanvas.state = MainCanvas.stateMenu;
					GameMidlet.instance.mainCanvas.menuIndex = 1;
					GameMidlet.instance.showMainCanvas();
				default:
			}
		} else if (keyCode == KEY_SOFTKEY2) {
			if (this.state == STATE_PLAYING) {
				// 8 header bytes plus 1232 front tiles; the checkpoint and counts are cast to
				// byte.
				byte[] record = new byte[1240];
				record[0] = this.level;
				record[1] = this.lives;
				record[2] = (byte) this.player.checkpointColumn;
				record[3] = (byte) this.player.checkpointRow;
				record[4] = (byte) Sprite.counts[1][1];
				record[5] = (byte) Sprite.counts[2][1];
				record[6] = (byte) Sprite.counts[3][1];
				record[7] = this.player.progressFlags;
				int columns = this.mapWidth / this.tileWidth;

				for (int t = 0; t < 1232; ++t) {
					record[t + 8] = this.frontTiles[t % columns][t / columns];
				}

				MainCanvas.accessRecord(false, record, "DOCSet");
				this.saveFlashTimer = 1;
			}
		} else {
			switch (keyCode) {
				case -5:
				case KEY_NUM5:
					this.keyFire = true;
					break;
				case -4:
				case KEY_NUM6:
					// Clears every direction before setting the new one.
					this.keyRight = false;
					this.keyLeft = false;
					this.keyDown = false;
					this.keyUp = false;
					this.keyRight = true;
					break;
				case -3:
				case KEY_NUM4:
					this.keyRight = false;
					this.keyLeft = false;
					this.keyDown = false;
					this.keyUp = false;
					this.keyLeft = true;
					break;
				case -2:
				case KEY_NUM8:
					this.keyRight = false;
					this.keyLeft = false;
					this.keyDown = false;
					this.keyUp = false;
					this.keyDown = true;
					break;
				case -1:
				case KEY_NUM2:
					this.keyRight = false;
					this.keyLeft = false;
					this.keyDown = false;
					this.keyUp = false;
					this.keyUp = true;
			}
		}

		// Runs after the flags are updated, so a key that resumes or reloads also counts as input.
		// Fire during play moves the player once more on top of the loop's move; the overlay
		// reloads from the checkpoint, the intro reloads the level, and game over or error stops
		// the loop and shows the main canvas.
		switch (this.state) {
			case STATE_PLAYING:
				if (this.keyFire) {
					this.player.move();
				}
				break;
			case STATE_PRESS_KEY:
				this.state = STATE_PLAYING;
				break;
			case STATE_PAUSE_OVERLAY:
				this.loadLevel(START_LOAD);
				break;
			case STATE_LEVEL_INTRO:
				this.loadLevel(START_RELOAD);
				break;
			case STATE_GAME_OVER:
			case STATE_ERROR:
				this.stopThread();
				GameMidlet.instance.showMainCanvas();
		}

	}

	/**
	 * Clears only the flag of the released key; since a press cleared the other directions,
	 * releasing the later of two held directions leaves none set.
	 */
	public void keyReleased(int keyCode) {
		switch (keyCode) {
			case KEY_STAR:
				this.keyStar = false;
				break;
			case KEY_NUM0:
				this.keyNum0 = false;
				break;
			case KEY_NUM7:
				this.keyNum7 = false;
				break;
			case KEY_NUM9:
				this.keyNum9 = false;
		}

		switch (keyCode) {
			case -5:
			case KEY_NUM5:
				this.keyFire = false;
				break;
			case -4:
			case KEY_NUM6:
				this.keyRight = false;
				break;
			case -3:
			case KEY_NUM4:
				this.keyLeft = false;
				break;
			case -2:
			case KEY_NUM8:
				this.keyDown = false;
				break;
			case -1:
			case KEY_NUM2:
				this.keyUp = false;
		}

	}

	/**
	 * Draws the background colour, back then front tiles, active sprites, the status bar and the
	 * scene; any exception there is swallowed so the state overlays below still draw.
	 */
	public void paint(Graphics graphics) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int row = 0;

		try {
			graphics.setColor(LevelScene.PALETTE[this.level - 1]);
			graphics.fillRect(0, 0, 176, HUD_TOP);
			byte frontTile;
			// One extra column and row cover a partly visible tile. Example with viewX 428: the
			// first column is 26, drawn at x = -(428%16) = -12, and endCol is 604/16+1=38.
			int endCol = (this.viewX + this.viewWidth) / this.tileWidth + 1;
			if (endCol > this.mapWidth / this.tileWidth) {
				endCol = this.mapWidth / this.tileWidth;
			}

			int endRow = (this.viewY + this.viewHeight) / this.tileHeight + 1;
			if (endRow > this.mapHeight / this.tileHeight) {
				endRow = this.mapHeight / this.tileHeight;
			}

			int col;
			for (col = this.viewX / this.tileWidth; col < endCol; ++col) {
				for (row = this.viewY / this.tileHeight; row < endRow; ++row) {
					byte backTile = this.backTiles[col][row];
					frontTile = this.frontTiles[col][row];
					if (backTile >= 0) {
						MainCanvas.drawTile(this.mapBackImage, graphics, (col - this.viewX / this.tileWidth) * this.tileWidth
								- this.viewX % this.tileWidth, (row - this.viewY / this.tileHeight) * this.tileHeight
								- this.viewY % this.tileHeight, this.tileWidth, this.tileHeight, backTile);
					}

					if (frontTile >= 0) {
						MainCanvas.drawTile(this.mapFrontImage, graphics, (col - this.viewX / this.tileWidth) * this.tileWidth
								- this.viewX % this.tileWidth, (row - this.viewY / this.tileHeight) * this.tileHeight
								- this.viewY % this.tileHeight, this.tileWidth, this.tileHeight, frontTile);
					}
				}
			}

			for (int i = 0; i < this.sprites.length; ++i) {
				Sprite sprite = this.sprites[i];
				if (sprite != null && sprite.active) {
					sprite.paint(graphics);
				}
			}

			graphics.setClip(0, 0, 176, HUD_TOP + 24);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawImage(this.statusBarImage, 0, HUD_TOP, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(14737632);
			int hudY = HUD_TOP;
			MainCanvas.drawTile(Sprite.icons, graphics, 10, hudY + 4, 16, 16, 18);
			graphics.drawString(String.valueOf(this.lives), 34, hudY + 6, Graphics.TOP | Graphics.HCENTER);
			MainCanvas.drawTile(Sprite.icons, graphics, 47, hudY + 4, 16, 16, Sprite.counts[Sprite.slot][0]);
			graphics.drawString(String.valueOf(Sprite.counts[Sprite.slot][1]), 72, hudY + 6, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("Level " + this.level, 108, hudY + 6, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(1118481);
			graphics.drawString(String.valueOf(this.lives), 35, hudY + 7, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(String.valueOf(Sprite.counts[Sprite.slot][1]), 73, hudY + 7, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("Level " + this.level, 108 + 1, hudY + 7, Graphics.TOP | Graphics.HCENTER);
			byte scrollSteps = 0;
			// Bar height is 2 plus 4 per step: 0 when the newest coordinate sum equals the oldest,
			// 1 if it matches the next, 2 if it matches the third, otherwise 3. A still camera
			// gives a 2 px bar.
			if (this.scrollHistory[3][0] + this.scrollHistory[3][1] == this.scrollHistory[0][0] + this.scrollHistory[0][1]) {
				scrollSteps = 0;
			} else if (this.scrollHistory[3][0] + this.scrollHistory[3][1] == this.scrollHistory[1][0] + this.scrollHistory[1][1]) {
				scrollSteps = 1;
			} else if (this.scrollHistory[3][0] + this.scrollHistory[3][1] == this.scrollHistory[2][0] + this.scrollHistory[2][1]) {
				scrollSteps = 2;
			} else if (this.scrollHistory[3][0] + this.scrollHistory[3][1] == this.scrollHistory[3][0] + this.scrollHistory[3][1]) {
				scrollSteps = 3;
			}

			graphics.setColor(4210816);
			graphics.fillRect(132, hudY + 5, 3, 2 + scrollSteps * 4);
			if (this.saveFlashTimer > 0) {
				graphics.setColor(16777215);
				if (this.saveFlashTimer % 3 == 0) {
					graphics.drawString("Save...", 176, 2, Graphics.RIGHT | Graphics.TOP);
				}

				// Post-increment check: starting from 1, "Save..." shows at 3, 6, 9, 12 and 15,
				// and the timer goes back to 0 once it reaches 16.
				if (this.saveFlashTimer++ > 15) {
					this.saveFlashTimer = 0;
				}
			}

			this.levelScene.paint(graphics);
		} catch (Exception ignored) {
		}

		// Overlays are drawn outside the try, over the full 176 by 208 screen, using an ARGB fill
		// where one is needed.
		if (this.state == STATE_PRESS_KEY) {
			graphics.setColor(16776960);
			graphics.drawString("Press any key to continue!", 88, 104, Graphics.HCENTER | Graphics.TOP);
		} else if (this.state == STATE_ERROR) {
			graphics.setColor(16711680);
			graphics.drawString("Game error!", 88, 104, Graphics.HCENTER | Graphics.TOP);
		} else {
			if (this.state == STATE_PAUSE_OVERLAY) {
				directGraphics.setARGBColor(-2130771968);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(16776960);
				graphics.drawString("Press any key to continue!", 88, 104, Graphics.HCENTER | Graphics.TOP);
			} else if (this.state == STATE_LEVEL_INTRO) {
				directGraphics.setARGBColor(-2146861053);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(16777215);
				graphics.drawString("Enter Into Level " + this.level, 88, 104, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("Continue...", 88, 88, Graphics.HCENTER | Graphics.TOP);
			} else if (this.state == STATE_GAME_OVER) {
				directGraphics.setARGBColor(Integer.MIN_VALUE);
				graphics.fillRect(0, 0, 176, 208);
				graphics.setColor(16776960);
				graphics.drawString("Game Over", 88, 96, Graphics.HCENTER | Graphics.TOP);
			}
		}

	}

	/**
	 * Counts down each active effect; odd counts blank the tile and even counts show tile 22. At
	 * zero, a type-23 hit sprite is placed on the tile if a slot is free, and the tile is cleared
	 * either way.
	 */
	private final void updateEffects() {
		for (int i = 0; i < this.effects.length; ++i) {
			if (this.effects[i][3] == 1) {
				--this.effects[i][2];
				if (this.effects[i][2] == 0) {
					this.effects[i][3] = 0;
					Sprite sprite = this.findFreeSprite();
					if (sprite != null) {
						sprite.setType((byte) 23);
						sprite.setTilePosition(this.effects[i][0], this.effects[i][1]);
						sprite.setMode(5);
						sprite.animTimer = 12;
						sprite.animSet = Sprite.ANIM_HIT;
						sprite.frames = 1;
					}

					this.setFrontTile(this.effects[i][0], this.effects[i][1], -1);
				} else {
					// blink the tile while the effect counts down
					this.setFrontTile(this.effects[i][0], this.effects[i][1], this.effects[i][2] % 2 == 1 ? -1 : 22);
				}
			}
		}

	}

	/**
	 * Reads one byte per cell, row by row, from the resource package, storing each minus one. On
	 * any exception the trace is printed and the array comes back as far as it was filled;
	 * lastLevel is updated even then.
	 */
	private final byte[][] loadTileMap(String name) {
		byte[][] tiles = null;

		try {
			tiles = new byte[this.mapWidth / this.tileWidth][this.mapHeight / this.tileHeight];
			byte[] data = MainCanvas.loadResource("/res.pkg", name);
			int columns = this.mapWidth / this.tileWidth;

			for (int i = 0; i < data.length; ++i) {
				tiles[i % columns][i / columns] = (byte) (data[i] - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.lastLevel = this.level;
		return tiles;
	}

	/**
	 * Drops the two map images; the status bar image is kept.
	 */
	private final void clearImages() {
		this.mapBackImage = null;
		this.mapFrontImage = null;
	}

	/**
	 * When the canvas is not shown, frames pass without updating or drawing. A 30 ms frame waits
	 * on this object's monitor for 90 ms; a frame of 120 ms or more only yields.
	 */
	public void run() {
		Thread current = Thread.currentThread();

		try {
			while (current == this.gameThread) {
				long start = System.currentTimeMillis();
				if (this.isShown()) {
					this.updateGame();
					this.repaint();
					this.serviceRepaints();
				}

				this.frameTime = System.currentTimeMillis() - start;
				if (this.frameTime < FRAME_DELAY_MS) {
					synchronized (this) {
						this.wait(FRAME_DELAY_MS - this.frameTime);
					}
				} else {
					Thread.yield();
				}
			}

		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Writes outside the map are ignored.
	 */
	public final void setFrontTile(int col, int row, int tile) {
		if (col >= 0 && col < this.mapWidth / this.tileWidth && row >= 0 && row < this.mapHeight / this.tileHeight) {
			this.frontTiles[col][row] = (byte) tile;
		}

	}

	/**
	 * Synchronized like start and stop; every existing sprite is frozen for STATE_PAUSED and
	 * unfrozen for any other state.
	 */
	public final synchronized void setState(byte newState) {
		this.state = newState;

		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				if (newState == STATE_PAUSED) {
					this.sprites[i].frozen = true;
				} else {
					this.sprites[i].frozen = false;
				}
			}
		}

	}

	/**
	 * The loop sees the null on its next check and ends.
	 */
	synchronized void stopThread() {
		this.gameThread = null;
	}

	/**
	 * Order is camera, effects, scene, then sprites from the highest index down, so the player in
	 * slot 29 moves before the rest.
	 */
	public void updateGame() {
		if (this.state != STATE_ERROR && this.state != STATE_PAUSE_OVERLAY && this.state != STATE_GAME_OVER
				&& this.state != STATE_LEVEL_INTRO && this.state != STATE_PRESS_KEY) {
			if (!this.scrollLocked) {
				this.scrollView(this.player.x, this.player.y, this.player.facingLeft);
			}

			this.updateEffects();
			this.levelScene.update();

			for (int i = this.sprites.length - 1; i >= 0; --i) {
				Sprite sprite = this.sprites[i];
				if (sprite != null && sprite.active) {
					sprite.move();
				}
			}

		}
	}
}
