import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One 16x16 actor of a level: the player, a cutscene actor, an enemy, an item, a shot or an
 * effect. GameCanvas allocates 30 of them once and hands them out through findFreeSprite.
 */
final class Sprite {

	public static final int ACTION_STAND = 0;
	public static final int ACTION_WALK = 1;
	public static final int ACTION_WAIT = 2;
	public static final int ACTION_ENTER = 3;
	public static final int ACTION_HALT = 4;
	public static final int ACTION_PREPARE = 5;
	public static final int ACTION_LEAVE = 6;
	public static final int ACTION_RUN = 7;
	public static final int ACTION_REACT = 8;
	public static final int ACTION_COLLAPSE = 9;
	public static final int ACTION_READY = 10;

	/** Cell of the hit effect's sheet. */
	public static final int ANIM_HIT = 0;

	/** Per weapon slot: {icon cell of other.png, amount}. Slot 0 never runs out. */
	static int[][] counts = { { 0, 99 }, { 1, 0 }, { 2, 0 }, { 3, 0 } };

	static int slot;

	/** other.png: weapon icons, menu arrows and the life icon. */
	static Image icons;

	/** The sprite the keys drive. */
	static Sprite focus;

	/** Sheets by type, loaded on first use. */
	private static final Image[] sheets = new Image[30];

	boolean active;

	boolean facingLeft;

	boolean frozen;

	boolean oneShot;

	int x;

	int y;

	int tileX;

	int tileY;

	int action;

	int frame;

	int frames;

	int animSet;

	int animTimer;

	int checkpointColumn;

	int checkpointRow;

	byte progressFlags;

	private GameCanvas game;

	private byte type;

	private int mode;

	private byte triggerIndex;

	private int hitPoints;

	Sprite(GameCanvas game) {
		this.game = game;
		if (icons == null) {
			icons = loadImage("other.png");
		}

	}

	private static Image loadImage(String name) {
		byte[] data = MainCanvas.loadResource("/i.pkg", name);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public final void setType(byte type) {
		this.type = type;
		this.active = true;
		this.action = ACTION_STAND;
		this.frame = 0;
		this.frames = 2;
		this.animSet = 0;
		this.animTimer = 0;
		this.oneShot = false;
		this.mode = 0;
		this.triggerIndex = -1;
		this.hitPoints = type == 2 ? 2 : 3;
		if (sheets[type] == null) {
			sheets[type] = loadImage(new StringBuffer().append("sprite").append(type).append(".png").toString());
		}

		if (type == 0) {
			focus = this;
		}

	}

	public final void setTriggerIndex(byte index) {
		this.triggerIndex = index;
	}

	/**
	 * Pixels: x and y are the top left of the 16x16 cell; tileX and tileY the cell of its feet.
	 */
	public final void setPosition(int px, int py) {
		this.x = px;
		this.y = py;
		this.tileX = (px + 8) / 16;
		this.tileY = (py + 15) / 16;
	}

	/**
	 * Stands the sprite in that cell, which becomes its checkpoint.
	 */
	public final void setTilePosition(int col, int row) {
		this.setPosition(col * 16, row * 16);
		this.checkpointColumn = col;
		this.checkpointRow = row;
	}

	/**
	 * Shifts by pixels with no collision; scenes drive their actors with it.
	 */
	public final void move(int dx, int dy) {
		this.setPosition(this.x + dx, this.y + dy);
	}

	/**
	 * Mode 2 puts the player still at its checkpoint with full life blood. Mode 5 is an effect
	 * that only animates until animTimer runs down.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		if (mode == 2) {
			this.setPosition(this.checkpointColumn * 16, this.checkpointRow * 16);
			this.action = ACTION_STAND;
			this.hitPoints = 3;
		}

	}

	/**
	 * An action's cells are 2 * action and 2 * action + 1; an effect keeps the cells it was given.
	 * A one-shot animation stops on its last cell, and a leaving sprite then goes inactive.
	 */
	private final void animate() {
		if (this.mode != 5) {
			this.animSet = 2 * this.action;
			this.frames = 2;
		}

		if (++this.frame >= this.frames) {
			if (this.oneShot) {
				this.frame = this.frames - 1;
				if (this.action == ACTION_LEAVE) {
					this.active = false;
				}
			} else {
				this.frame = 0;
			}
		}

	}

	public final void move() {
		this.animate();
		if (this.mode == 5 && --this.animTimer <= 0) {
			this.active = false;
		}

	}

	public final void paint(Graphics g) {
		MainCanvas.drawTile(sheets[this.type], g, this.x - this.game.viewX, this.y - this.game.viewY, 16, 16,
				this.animSet + this.frame, this.facingLeft);
	}
}
