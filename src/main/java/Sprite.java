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

	/** Vertical speed in pixels a tick; negative rises. */
	private int speedY;

	private int slideTimer;

	private int fireTimer;

	private int hurtTimer;

	private boolean switchHeld;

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
		this.oneShot = false;
		this.mode = 0;
		this.triggerIndex = -1;
		this.hitPoints = type == 2 ? 2 : 3;
		if (sheets[type] == null) {
			sheets[type] = loadImage("sprite" + type + ".png");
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
			this.speedY = 0;
			this.slideTimer = 0;
			this.hurtTimer = 0;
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

	/**
	 * One tick: the animation, an effect's countdown, then unless frozen the rule of the type.
	 */
	public final void move() {
		this.animate();
		if (this.mode == 5 && --this.animTimer <= 0) {
			this.active = false;
		}

		if (this.frozen || !this.active) {
			return;
		}

		switch (this.type) {
			case 0:
				if (this == focus) {
					this.control();
				}
				break;
			case 2:
				this.walk();
				this.touch();
				break;
			case 3:
				this.aim();
				this.touch();
				break;
			case 5:
			case 6:
			case 7:
				if (focus != null && this.overlaps(focus)) {
					counts[this.type - 4][1] += 10;
					focus.progressFlags |= 1 << (this.type - 4);
					this.remove();
				}
				break;
			case 20:
			case 29:
				this.fly();
		}

	}

	/**
	 * Front tiles -1 (empty), 10 (ladder), 18 (lever) and tiles outside the grid let a sprite
	 * through; every other tile, breakable 22 among them, is solid.
	 */
	private final boolean solid(int col, int row) {
		int tile = this.game.getFrontTile(col, row);
		return tile >= 0 && tile != 10 && tile != 18;
	}

	/**
	 * True when a 16x16 box at (px, py) would overlap a solid cell or leave the map sideways.
	 */
	private final boolean blocked(int px, int py) {
		if (px < 0 || px + 16 > this.game.mapWidth) {
			return true;
		}

		for (int col = px >> 4; col <= (px + 15) >> 4; ++col) {
			for (int row = py >> 4; row <= (py + 15) >> 4; ++row) {
				if (this.solid(col, row)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves a pixel at a time along one axis until a solid cell stops it; false when stopped.
	 */
	private final boolean step(int dx, int dy) {
		int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		for (int i = Math.abs(dx + dy); i > 0; --i) {
			if (this.blocked(this.x + sx, this.y + sy)) {
				return false;
			}

			this.setPosition(this.x + sx, this.y + sy);
		}

		return true;
	}

	private final boolean ladderAt(int col, int row) {
		return this.game.getFrontTile(col, row) == 10;
	}

	private final boolean overlaps(Sprite other) {
		return other.active && Math.abs(other.x - this.x) < 16 && Math.abs(other.y - this.y) < 16;
	}

	/**
	 * Keys drive the player: walk, jump, ladder, slide, fire and weapon switch, with gravity.
	 */
	private final void control() {
		int col = (this.x + 8) >> 4;
		boolean onLadder = this.ladderAt(col, this.y >> 4) || this.ladderAt(col, (this.y + 15) >> 4);
		boolean ladderBelow = this.ladderAt(col, (this.y >> 4) + 1);
		// Solid ground or the top of a ladder holds the player up.
		boolean onGround = this.blocked(this.x, this.y + 1) || (this.y & 15) == 0 && ladderBelow;
		if (this.hurtTimer > 0) {
			--this.hurtTimer;
		}

		if (this.fireTimer > 0) {
			--this.fireTimer;
		}

		this.action = ACTION_STAND;
		if (this.slideTimer > 0) {
			--this.slideTimer;
			this.action = ACTION_RUN;
			this.step(this.facingLeft ? -8 : 8, 0);
		} else if (this.game.keyLeft || this.game.keyRight) {
			this.facingLeft = this.game.keyLeft;
			this.action = ACTION_WALK;
			this.step(this.facingLeft ? -4 : 4, 0);
		} else if ((this.game.keyNum7 || this.game.keyNum9) && onGround) {
			this.facingLeft = this.game.keyNum7;
			this.slideTimer = 4;
		}

		if (this.game.keyUp && onLadder) {
			this.speedY = 0;
			this.setPosition(col * 16, this.y);
			this.step(0, -4);
		} else if (this.game.keyDown && (onLadder || onGround && ladderBelow)) {
			this.speedY = 0;
			this.setPosition(col * 16, this.y);
			this.step(0, 4);
		} else {
			if (this.game.keyUp && onGround) {
				// 12 + 10 + ... + 2 = 42 pixels: over two cells, never three.
				this.speedY = -12;
			}

			if (onLadder && this.speedY >= 0) {
				this.speedY = 0;
			} else if (this.speedY < 0 || !onGround) {
				this.speedY = this.step(0, this.speedY) ? Math.min(this.speedY + 2, 8) : 0;
			} else if (this.solid(this.tileX, this.tileY + 1)) {
				this.checkpointColumn = this.tileX;
				this.checkpointRow = this.tileY;
			}
		}

		if (this.y > this.game.mapHeight) {
			this.die();
			return;
		}

		if (this.game.keyFire && this.fireTimer == 0 && (slot == 0 || counts[slot][1] > 0) && this.shoot((byte) 20)) {
			if (slot > 0) {
				--counts[slot][1];
			}

			this.fireTimer = 3;
			MainCanvas.playMusic(MainCanvas.shortTone, true);
		}

		if (this.game.keyNum0 && !this.switchHeld) {
			// Steps to the next slot picked up; slot 0 is always there.
			for (int i = 1; i <= 4; ++i) {
				int next = (slot + i) % 4;
				if (next == 0 || (this.progressFlags & 1 << next) != 0) {
					slot = next;
					break;
				}
			}
		}

		this.switchHeld = this.game.keyNum0;
	}

	/**
	 * A shot from 16 px ahead and 3 px up, flying the way this sprite faces; false when no sprite
	 * is free.
	 */
	private final boolean shoot(byte type) {
		Sprite shot = this.game.findFreeSprite();
		if (shot == null) {
			return false;
		}

		shot.setPosition(this.x + (this.facingLeft ? -16 : 16), this.y - 3);
		shot.setType(type);
		shot.facingLeft = this.facingLeft;
		return true;
	}

	/**
	 * Life blood 3 a life; a hurt takes one and leaves the player unhurt for 10 ticks.
	 */
	private final void hurt() {
		if (this.hurtTimer == 0) {
			this.hurtTimer = 10;
			MainCanvas.playMusic(MainCanvas.mediumTone, true);
			if (--this.hitPoints <= 0) {
				this.die();
			}
		}

	}

	/**
	 * A life less: with lives left any key reloads at the checkpoint, otherwise the game is over.
	 */
	private final void die() {
		--this.game.lives;
		MainCanvas.playMusic(MainCanvas.longTone, true);
		this.game.setState(this.game.lives > 0 ? GameCanvas.STATE_PAUSE_OVERLAY : GameCanvas.STATE_GAME_OVER);
	}

	/**
	 * A killed enemy or a taken item goes, and its spawn stays disabled.
	 */
	private final void remove() {
		this.active = false;
		this.game.levelScene.setTriggerState(this.triggerIndex, LevelScene.STATE_NONE);
	}

	private final void touch() {
		if (focus != null && this.overlaps(focus)) {
			focus.hurt();
		}

	}

	/**
	 * Walker: 2 pixels a tick, turning at a solid cell or where no floor lies ahead.
	 */
	private final void walk() {
		this.action = ACTION_WALK;
		int nx = this.x + (this.facingLeft ? -2 : 2);
		int ahead = (this.facingLeft ? nx : nx + 15) >> 4;
		if (this.blocked(nx, this.y) || !this.solid(ahead, (this.y >> 4) + 1)) {
			this.facingLeft = !this.facingLeft;
		} else {
			this.setPosition(nx, this.y);
		}

	}

	/**
	 * Gunner: faces the player, and fires at random when it is within 6 cells across and a row.
	 */
	private final void aim() {
		if (focus == null) {
			return;
		}

		this.facingLeft = focus.x < this.x;
		if (Math.abs(focus.tileX - this.tileX) <= 6 && Math.abs(focus.tileY - this.tileY) <= 1
				&& MainCanvas.randomInt() % 8 == 0) {
			this.shoot((byte) 29);
		}

	}

	/**
	 * Shots: 8 pixels a tick, gone in a solid cell or off the view. The player's shot breaks
	 * cell 22 and takes slot + 1 hit points from a walker or gunner; an enemy shot hurts the
	 * player.
	 */
	private final void fly() {
		int col = (this.x + 8) >> 4;
		int row = (this.y + 8) >> 4;
		if (this.game.getFrontTile(col, row) == 22 && this.type == 20) {
			this.game.addEffect(col, row);
			this.active = false;
		} else if (this.solid(col, row) || this.x + 16 < this.game.viewX || this.x > this.game.viewX + this.game.viewWidth) {
			this.active = false;
		} else if (this.type == 29) {
			if (focus != null && this.overlaps(focus)) {
				focus.hurt();
				this.active = false;
			}
		} else {
			for (int i = 0; i < this.game.sprites.length; ++i) {
				Sprite enemy = this.game.sprites[i];
				if (enemy != null && (enemy.type == 2 || enemy.type == 3) && this.overlaps(enemy)) {
					this.active = false;
					enemy.hitPoints -= slot + 1;
					if (enemy.hitPoints <= 0) {
						MainCanvas.playMusic(MainCanvas.mediumTone, true);
						enemy.remove();
					}
					break;
				}
			}
		}

		this.setPosition(this.x + (this.facingLeft ? -8 : 8), this.y);
	}

	public final void paint(Graphics g) {
		MainCanvas.drawTile(sheets[this.type], g, this.x - this.game.viewX, this.y - this.game.viewY, 16, 16,
				this.animSet + this.frame, this.facingLeft);
	}
}
