/*
 * Static jobs that script the running game through its own fields and key handlers, each run by
 * GameTest inside the emulator's MIDlet class loader. The helpers share the menu and game statics:
 * toMenu fills them, play starts a level and stops the game's thread, and from then on tick()
 * calls updateGame directly so every step is counted, with press() holding a key for a set number
 * of ticks. Private state such as a sprite's type or the trigger table is read through field() by
 * reflection. Each job asserts one rule of the game with concrete cells, pixels and counts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * The jobs, run by GameTest inside MicroEmulator's MIDlet class loader, where the game's classes
 * and resources live. The game's thread is stopped once a level starts, and tick() drives it.
 */
public class Scenarios {
	static MainCanvas menu;
	static GameCanvas game;

	/**
	 * A Class owner reads a static field; any other object reads an instance field of its own
	 * class only, not of a superclass.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Skips the logos with a key and waits for the menu and the game screen. */
	static void toMenu() throws Exception {
		menu = GameMidlet.instance.mainCanvas;
		// Key -5 is the select key; the pause gives the logo screen time to take it.
		if (menu.state == MainCanvas.stateLogo) {
			Thread.sleep(100);
			menu.keyPressed(-5);
		}
		// The game screen is created apart from the menu; this waits up to 200 * 20 ms = 4 s for
		// it before the statics are filled.
		for (int i = 0; i < 200 && GameMidlet.instance.gameScreen == null; i++) {
			Thread.sleep(20);
		}
		game = GameMidlet.instance.gameScreen;
		assertEquals(MainCanvas.stateMenu, menu.state);
	}

	static void select(int item) {
		menu.menuIndex = item;
		menu.keyPressed(-5);
	}

	/** New Game at a level of those unlocked, through level select. */
	static void play(int level) throws Exception {
		toMenu();
		// The menu lets only levelCount levels be picked, so it is raised first; down (-2) is
		// pressed level - 1 times from the first entry, e.g. level 8 takes 7 presses.
		menu.levelCount = (byte) level;
		select(0);
		for (int i = 1; i < level; i++) {
			menu.keyPressed(-2);
		}
		menu.keyPressed(-5);
		// Stopping the game's thread leaves updateGame to tick() alone, so no frame runs between a
		// job's steps; the sleep lets the level finish loading.
		game.stopThread();
		Thread.sleep(200);
		assertEquals(level, game.level);
	}

	/** The screen on display, once the emulator has switched to it. */
	static Object shown() throws InterruptedException {
		// The display switches screens later than the call that asks for it, so each check waits
		// 150 ms first.
		Thread.sleep(150);
		return GameMidlet.display.getCurrent();
	}

	/** Puts the player on a cell and lets the view catch up, the world standing still. */
	static void teleport(int col, int row) {
		// setTilePosition also makes the cell the checkpoint.
		game.player.setTilePosition(col, row);
		// Repeated scrollView calls let the view reach the new spot; fly() drops shots that leave
		// the view, so a shot fired before it catches up may vanish.
		for (int i = 0; i < 12; i++) {
			game.scrollView(game.player.x, game.player.y, game.player.facingLeft);
		}
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			game.updateGame();
		}
	}

	static void press(int key, int ticks) {
		game.keyPressed(key);
		tick(ticks);
		// The key counts as held for exactly the given ticks.
		game.keyReleased(key);
	}

	/** Ticks until the dialogue on the player's cell opens. */
	static void awaitDialogue() {
		// At most three ticks, as the event on the player's cell fires within them; mode 2 is the
		// open dialogue.
		for (int i = 0; i < 3 && game.levelScene.mode != 2; i++) {
			tick(1);
		}
	}

	/** Waits for the dialogue on the player's cell and ends it with '*'. */
	static void endDialogue() {
		awaitDialogue();
		// Key 42 is '*', which ends the dialogue.
		press(42, 2);
		// Clears the flag the '*' press left set, so the next step does not read it as a fresh
		// key.
		game.anyKeyPressed = false;
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
	}

	static int type(Sprite s) throws Exception {
		// type is a private byte of Sprite, so it comes back boxed as Byte.
		return ((Byte) field(s, "type")).intValue();
	}

	static Sprite find(int type) throws Exception {
		for (int i = 0; i < game.sprites.length; i++) {
			// Only active sprites count; the 30 sprites are reused, so an inactive one may still
			// carry an old type.
			if (game.sprites[i].active && type(game.sprites[i]) == type) {
				return game.sprites[i];
			}
		}
		return null;
	}

	static byte[][] triggers() throws Exception {
		// triggers is a static of LevelScene; column 3 holds each trigger's state, read below as 1
		// armed, 0 spawned and -1 gone.
		return (byte[][]) field(LevelScene.class, "triggers");
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	// ===== One test a job =====

	public static void start() throws Exception {
		menu = GameMidlet.instance.mainCanvas;
		long begin = System.currentTimeMillis();
		assertEquals(MainCanvas.stateLogo, menu.state);
		for (int i = 0; i < 400 && menu.state != MainCanvas.stateMenu; i++) {
			Thread.sleep(20);
		}
		assertEquals(MainCanvas.stateMenu, menu.state);
		// Three logos of 1.5 s take 4.5 s; asking for 4 s leaves room for timing jitter.
		assertTrue("three logos of 1.5 s", System.currentTimeMillis() - begin >= 4000);
		assertSame(menu, shown());
	}

	public static void menuCycles() throws Exception {
		toMenu();
		// Left (-3) from item 0 wraps to the last of seven, index 6, and right (-4) wraps back.
		menu.keyPressed(-3);
		assertEquals(6, menu.menuIndex);
		menu.keyPressed(-4);
		assertEquals(0, menu.menuIndex);
		for (int i = 0; i < 7; i++) {
			// Key 54 ('6') steps one item forward, so seven presses come round to 0.
			menu.keyPressed(54);
		}
		assertEquals(0, menu.menuIndex);
	}

	public static void newGame() throws Exception {
		toMenu();
		select(0);
		assertEquals(MainCanvas.stateLevelSelect, menu.state);
		menu.keyPressed(-2);
		assertEquals("only level 1 is unlocked", 0, menu.levelIndex);
		menu.keyPressed(-3);
		assertEquals("left goes back to the menu", MainCanvas.stateMenu, menu.state);
		menu.levelCount = 3;
		select(0);
		// Up (-1) from the first of three levels wraps to index 2, level 3.
		menu.keyPressed(-1);
		assertEquals(2, menu.levelIndex);
		menu.keyPressed(-5);
		assertSame(game, shown());
		assertEquals(3, game.level);
		// 86 * 16 = 1376 pixels from the left edge.
		assertEquals("level 3 starts at its east end", 86 * 16, game.player.x);
	}

	public static void continueGame() throws Exception {
		toMenu();
		select(1);
		assertSame("no game to continue yet", menu, shown());
		play(1);
		endDialogue();
		// The soft key -6 leaves the level for the menu with Continue (index 1) chosen.
		game.keyPressed(-6);
		assertSame(menu, shown());
		assertEquals(1, menu.menuIndex);
		menu.keyPressed(-5);
		assertSame(game, shown());
		game.stopThread();
	}

	public static void saveAndLoad() throws Exception {
		toMenu();
		select(2);
		assertSame("no save: the menu stays", menu, shown());
		// Load with no save must leave the menu showing.
		Thread.sleep(1100);
		play(2);
		endDialogue();
		Sprite p = game.player;
		p.setTilePosition(20, 12);
		tick(1);
		game.lives = 3;
		Sprite.counts[1][1] = 7;
		Sprite.counts[3][1] = 2;
		// 10 is binary 1010: bits 1 and 3, weapons 1 and 3 picked up, as items set bit 1 << (type
		// - 4).
		p.progressFlags = 10;
		game.setFrontTile(30, 5, 22);
		// Key -7 saves; everything changed after it must come back from the record on load.
		game.keyPressed(-7);
		game.keyPressed(-6);
		game.lives = 5;
		Sprite.counts[1][1] = 0;
		p.progressFlags = 0;
		game.level = 1;
		Thread.sleep(1100);
		select(2);
		game.stopThread();
		assertSame(game, shown());
		assertEquals(2, game.level);
		assertEquals(3, game.lives);
		assertEquals(20 * 16, game.player.x);
		assertEquals(7, Sprite.counts[1][1]);
		assertEquals(2, Sprite.counts[3][1]);
		assertEquals(10, game.player.progressFlags);
		assertEquals(22, game.getFrontTile(30, 5));
		// The gate tile is restored with the level even though it was not touched here.
		assertEquals("gate of level 2", 5, game.getFrontTile(85, 11));
	}

	public static void setup() throws Exception {
		toMenu();
		select(3);
		assertEquals(MainCanvas.stateSetup, menu.state);
		menu.keyPressed(-2);
		menu.keyPressed(-5);
		assertFalse(MainCanvas.soundEnabled);
		// The setting is stored as one byte, 0 for off.
		assertEquals(0, MainCanvas.accessRecord(true, null, "soundEnable")[0]);
		menu.keyPressed(-4);
		play(1);
		endDialogue();
		press(-5, 1);
		assertNotNull("a shot", find(20));
		// With sound off no tone object is made, so the private music field stays null after
		// firing.
		assertNull("no tone while sound is off", field(MainCanvas.class, "music"));
		game.keyPressed(-6);
		select(3);
		// Up then the soft key -6 turns sound on again and leaves setup.
		menu.keyPressed(-1);
		menu.keyPressed(-6);
		assertTrue(MainCanvas.soundEnabled);
		assertEquals(1, MainCanvas.accessRecord(true, null, "soundEnable")[0]);
	}

	public static void help() throws Exception {
		toMenu();
		select(4);
		List list = (List) shown();
		assertEquals(3, list.size());
		list.setSelectedIndex(2, true);
		// Index 2 of the three topics is the control help.
		menu.commandAction(new Command("select", Command.OK, 1), list);
		Form topic = (Form) shown();
		assertEquals("Control", topic.getTitle());
		assertTrue(((StringItem) topic.get(0)).getText().startsWith("Up arrow"));
		menu.commandAction(new Command("back", Command.BACK, 1), topic);
		assertSame(list, shown());
		menu.commandAction(new Command("back", Command.BACK, 1), list);
		assertSame(menu, shown());
	}

	public static void about() throws Exception {
		toMenu();
		select(5);
		Form about = (Form) shown();
		assertEquals("About", about.getTitle());
		menu.commandAction(new Command("back", Command.BACK, 2), about);
		assertSame(menu, shown());
	}

	public static void exit() throws Exception {
		toMenu();
		select(6);
		// The exit item destroys the MIDlet, so the emulator has no current one.
		assertNull(org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	public static void movement() throws Exception {
		play(1);
		endDialogue();
		Sprite p = game.player;
		int x = p.x;
		// Right (-4) for 3 ticks at 4 px a tick gives 12 px.
		press(-4, 3);
		assertEquals("walk 4 px a tick", x + 12, p.x);
		press(-3, 1);
		assertTrue(p.facingLeft);
		p.setTilePosition(17, 12);
		press(-4, 2);
		// The cell right of 17 is solid, so step() stops before x ever leaves 17 * 16.
		assertEquals("a solid cell stops the walk", 17 * 16, p.x);
		p.setPosition(5 * 16, 3 * 16);
		// 25 ticks are enough to fall from row 3 to the ground on row 12, speed growing by 2 a
		// tick up to 8.
		tick(25);
		assertEquals("gravity", 12 * 16, p.y);
		press(-1, 1);
		int top = p.y;
		for (int i = 0; i < 20; i++) {
			tick(1);
			top = Math.min(top, p.y);
		}
		// speedY starts at -12 and gains 2 a tick: 12 + 10 + 8 + 6 + 4 + 2 = 42 px, under three
		// cells of 16.
		assertEquals("a jump rises over 2 cells, never 3", 12 * 16 - 42, top);
		assertEquals(12 * 16, p.y);
		p.setTilePosition(17, 12);
		// Up is held through the walk right, so the player jumps onto the block at 18 and lands
		// one row higher, at 11 * 16.
		game.keyPressed(-1);
		tick(1);
		game.keyPressed(-4);
		for (int i = 0; i < 10 && p.x < 18 * 16; i++) {
			tick(1);
		}
		game.keyReleased(-4);
		tick(10);
		assertEquals("on the one-cell block", 11 * 16, p.y);
		p.setTilePosition(40, 12);
		press(-1, 20);
		// The ladder's top row is 8; at 7 * 16 the ladder below counts as ground, so the player
		// stops there.
		tick(3);
		assertEquals("up the ladder, held at its top", 7 * 16, p.y);
		press(-4, 4);
		assertEquals("on the platform beside it", 7 * 16, p.y);
		p.setTilePosition(40, 7);
		press(-2, 30);
		assertEquals("down the ladder", 12 * 16, p.y);
		p.setTilePosition(50, 12);
		// Key 57 is '9': the first tick only sets slideTimer to 4, and the next 4 ticks move 8 px
		// each, 32 px in all.
		press(57, 1);
		tick(6);
		assertEquals("a slide is 4 ticks of 8 px", 50 * 16 + 32, p.x);
	}

	public static void fireAndWeapons() throws Exception {
		play(1);
		endDialogue();
		game.keyPressed(-4);
		// Walking right from the start picks up the ammo item, which adds 10 to slot 1 and sets
		// bit 1 of progressFlags.
		for (int i = 0; i < 30 && Sprite.counts[1][1] == 0; i++) {
			tick(1);
		}
		game.keyReleased(-4);
		assertEquals("ammo item", 10, Sprite.counts[1][1]);
		assertNull(find(5));
		assertEquals(2, game.player.progressFlags & 2);
		// Key 48 is '0'; it switches once per press, since switchHeld blocks repeats while held.
		game.keyPressed(48);
		tick(2);
		assertEquals(1, Sprite.slot);
		game.keyReleased(48);
		press(-5, 3);
		assertEquals("two shots: one every 3 ticks", 8, Sprite.counts[1][1]);
		tick(30);
		Sprite.counts[1][1] = 0;
		press(-5, 1);
		assertNull("an empty weapon can't fire", find(20));
		// From slot 1 the switch skips 2 and 3, never picked up, and wraps to 0.
		press(48, 1);
		assertEquals("back to the weapon that never runs out", 0, Sprite.slot);
		press(-5, 1);
		Sprite shot = find(20);
		// shoot() puts the shot 16 px ahead, and one fly() step has moved it a further 8 px.
		assertEquals(game.player.x + 16 + 8, shot.x);
		assertEquals(game.player.y - 3, shot.y);
		// Slot 0 never spends its count.
		assertEquals(99, Sprite.counts[0][1]);
	}

	public static void enemies() throws Exception {
		play(1);
		endDialogue();
		Sprite p = game.player;
		p.setTilePosition(6, 12);
		tick(1);
		// The walker spawns only once the player is near enough; one column more brings it in.
		assertNull("the walker at 24 is 18 cells away", find(2));
		p.setTilePosition(7, 12);
		tick(1);
		Sprite walker = find(2);
		assertEquals(24, walker.tileX);
		tick(150);
		assertTrue("the walker turns at the blocks at 18 and 34", walker.x >= 19 * 16 && walker.x <= 33 * 16);
		teleport(walker.tileX - 4, 12);
		game.keyPressed(-5);
		// Slot 0 does 1 damage a hit and a walker has 2 hit points, so two shots must land while
		// fire is held.
		tick(12);
		game.keyReleased(-5);
		assertNull("two hits kill a walker", find(2));
		// A killed enemy's trigger goes to -1, so it does not spawn again.
		assertEquals(-1, triggers()[1][3]);
		assertEquals(5, game.lives);
		p.setTilePosition(60, 12);
		tick(2);
		Sprite gunner = find(3);
		// Standing on the gunner makes touch() hurt the player every tick it is not shielded.
		p.setPosition(gunner.x, gunner.y);
		tick(12);
		assertEquals("10 ticks unhurt after a hurt", 5, game.lives);
		tick(12);
		// Hurts come 10 ticks apart, so the 24 ticks hold three; hit points 3 reach 0 on the
		// third, and die() takes a life and pauses.
		assertEquals("three hurts take a life", 4, game.lives);
		assertEquals(GameCanvas.STATE_PAUSE_OVERLAY, game.getState());
	}

	public static void death() throws Exception {
		play(1);
		endDialogue();
		Sprite p = game.player;
		p.setTilePosition(10, 12);
		tick(1);
		// -7 saves here, on column 10, which becomes where a lost life starts again.
		game.keyPressed(-7);
		p.setTilePosition(7, 12);
		tick(1);
		assertNotNull(find(2));
		// 230 lies below the map's bottom, so control() calls die().
		p.setPosition(p.x, 230);
		tick(1);
		assertEquals(4, game.lives);
		assertEquals(GameCanvas.STATE_PAUSE_OVERLAY, game.getState());
		// Key 53 is '5'; any key reloads the save, walker trigger re-armed to 1.
		game.keyPressed(53);
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
		assertEquals("back at the saved checkpoint", 10 * 16, p.x);
		assertEquals(1, triggers()[1][3]);
		// With one life left the next fall ends the game instead of pausing.
		game.lives = 1;
		p.setPosition(p.x, 230);
		tick(1);
		assertEquals(GameCanvas.STATE_GAME_OVER, game.getState());
		game.keyPressed(53);
		assertSame(menu, shown());
	}

	public static void dialogue() throws Exception {
		play(1);
		awaitDialogue();
		assertEquals(GameCanvas.STATE_PAUSED, game.getState());
		assertTrue(game.player.frozen);
		tick(1);
		Image screen = Image.createImage(176, 208);
		// The dialogue is painted onto a 176 x 208 image so pixels can be read back.
		game.paint(screen.getGraphics());
		assertEquals("portrait of speaker 0", 0xfadcb4, pixel(screen, 10, 10));
		int box = pixel(screen, 170, 36);
		game.levelScene.mode = 1;
		game.paint(screen.getGraphics());
		game.levelScene.mode = 2;
		// Mode 1 paints the level alone, giving the colour under the dialogue box at the same
		// pixel.
		int level = pixel(screen, 170, 36);
		// Each of the three channels of the box must be half the level's channel, within 1 for
		// rounding.
		for (int shift = 0; shift < 24; shift += 8) {
			int c = box >> shift & 0xff, l = level >> shift & 0xff;
			assertTrue("the box is half-transparent black", Math.abs(c - l / 2) <= 1);
		}
		game.keyPressed(53);
		tick(10);
		assertEquals("the scene's step runs first", 0, field(game.levelScene, "phase"));
		tick(30);
		assertEquals(1, field(game.levelScene, "phase"));
		press(42, 2);
		assertEquals(1, game.levelScene.mode);
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
		tick(1);
		// The event stays in mode 1 and does not open again on the same cell.
		assertEquals("a fired event does not start again", 1, game.levelScene.mode);
	}

	public static void cutscene() throws Exception {
		play(1);
		endDialogue();
		assertEquals("gate", 5, game.getFrontTile(84, 11));
		game.player.setTilePosition(27, 12);
		tick(2);
		assertTrue(game.scrollLocked);
		// The cutscene runs 31 more ticks, clears the gate cells at column 84 and hands the view
		// back.
		tick(31);
		assertEquals(-1, game.getFrontTile(84, 10));
		assertEquals(-1, game.getFrontTile(84, 12));
		assertEquals("lever", 18, game.getFrontTile(27, 12));
		assertFalse(game.scrollLocked);
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
	}

	public static void levelComplete() throws Exception {
		play(1);
		endDialogue();
		game.player.setTilePosition(86, 12);
		tick(2);
		assertEquals(GameCanvas.STATE_LEVEL_INTRO, game.getState());
		assertEquals(2, game.level);
		// The highest unlocked level is saved as a byte setting, and the menu's levelCount follows
		// it.
		assertEquals(2, MainCanvas.accessByteSetting(true, 1, "level_max"));
		assertEquals(2, menu.levelCount);
		game.keyPressed(53);
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
		assertEquals(4 * 16, game.player.x);
		game.keyPressed(-6);
		Thread.sleep(1100);
		play(8);
		endDialogue();
		// Disables the second trigger so its dialogue does not block the way to the exit.
		game.levelScene.setTriggerState(1, LevelScene.STATE_NONE);
		tick(1);
		endDialogue();
		game.player.setTilePosition(85, 12);
		tick(2);
		assertEquals("the last level ends the game", GameCanvas.STATE_GAME_OVER, game.getState());
		// Game over leaves no sprite for the keys to drive.
		assertNull(Sprite.focus);
	}

	public static void breakable() throws Exception {
		play(1);
		endDialogue();
		teleport(12, 12);
		// From column 12 the shot meets breakable cell 22 at column 14.
		press(-5, 2);
		boolean blinked = false;
		for (int i = 0; i < 10; i++) {
			tick(1);
			// The cell blinks, reading empty on some ticks, before it is cleared for good; no hit
			// effect (type 23) shows yet.
			blinked |= game.getFrontTile(14, 12) == -1;
			assertNull(find(23));
		}
		assertTrue(blinked);
		tick(1);
		assertEquals(-1, game.getFrontTile(14, 12));
		Sprite hit = find(23);
		assertEquals(14 * 16, hit.x);
		// The hit effect is mode 5 and goes inactive when animTimer runs down.
		tick(12);
		assertFalse("the hit effect runs down", hit.active);
	}

	public static void lastSpawn() throws Exception {
		play(8);
		endDialogue();
		Sprite p = game.player;
		teleport(35, 12);
		tick(1);
		Sprite gunner = find(3);
		p.facingLeft = false;
		// Slot 3 does 4 damage, more than the gunner's 3 hit points, so one round kills it.
		Sprite.slot = 3;
		Sprite.counts[3][1] = 1;
		press(-5, 1);
		for (int i = 0; i < 15 && gunner.active; i++) {
			tick(1);
		}
		assertFalse(gunner.active);
		tick(1);
		// Removing the last spawn moves the player to the dialogue it reveals, cell 80 on row 12.
		assertEquals("moved to the revealed dialogue", 80, p.tileX);
		assertEquals(12, p.tileY);
		tick(1);
		assertEquals(2, game.levelScene.mode);
	}

	public static void hidden() throws Exception {
		play(1);
		endDialogue();
		Sprite p = game.player;
		game.keyPressed(-4);
		tick(1);
		int x = p.x;
		// hideNotify holds the game until a key: ticks then move nothing.
		game.hideNotify();
		tick(3);
		assertEquals(GameCanvas.STATE_PRESS_KEY, game.getState());
		assertEquals(x, p.x);
		game.keyPressed(-4);
		assertEquals(GameCanvas.STATE_PLAYING, game.getState());
		tick(1);
		// The key that resumed also drives the next tick, 4 px right.
		assertEquals(x + 4, p.x);
	}

	// ===== The rules the jobs rest on =====

	/** Keeps each string drawn. */
	static class Lines extends Graphics {
		/**
		 * Every string drawString receives, in order, so wrapping can be checked without a screen.
		 */
		final Vector lines = new Vector();

		public Font getFont() {
			return Font.getDefaultFont();
		}

		/**
		 * Ignores colour, as only the text is checked.
		 */
		public void setColor(int rgb) {
		}

		public void drawString(String str, int x, int y, int anchor) {
			lines.addElement(str);
		}
	}

	public static void wrappedText() throws Exception {
		Lines g = new Lines();
		// An empty string makes no lines and a single character makes one.
		assertEquals(0, GameMidlet.drawWrappedText(g, 170, 0, 0, 2, '\n', '@', "", 0, 0, true));
		assertEquals(1, GameMidlet.drawWrappedText(g, 170, 0, 0, 2, '\n', '@', "a", 0, 0, true));
		g.lines.removeAllElements();
		assertEquals(2, GameMidlet.drawWrappedText(g, 170, 0, 0, 2, '\n', '@', "one\nt", 0, 0, true));
		assertEquals("one", g.lines.elementAt(0));
		assertEquals("a single char after the last endl is a line", "t", g.lines.elementAt(1));
		g.lines.removeAllElements();
		String word = "abcdefghijklmnopqrstuvwxyz";
		int count = GameMidlet.drawWrappedText(g, 40, 0, 0, 2, '\n', '@', word, 0, 0, true);
		assertTrue(count > 2);
		assertEquals(count, g.lines.size());
		// Passing false only counts lines, so the count matches while nothing is added to lines.
		assertEquals("counting draws nothing", count, GameMidlet.drawWrappedText(g, 40, 0, 0, 2, '\n', '@', word, 0, 0, false));
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < count; i++) {
			String line = (String) g.lines.elementAt(i);
			// Every line but the last is a piece of the word plus a hyphen; removing the hyphens
			// must give the word back.
			assertEquals("a broken word ends in a hyphen", i < count - 1, line.endsWith("-"));
			joined.append(i < count - 1 ? line.substring(0, line.length() - 1) : line);
		}
		assertEquals(word, joined.toString());
	}

	public static void storage() throws Exception {
		assertNull(MainCanvas.loadResource("/i.pkg", "absent.png"));
		// A missing entry or a missing package both give null rather than an exception.
		assertNull(MainCanvas.loadResource("/absent.pkg", "other.png"));
		byte[] map = MainCanvas.loadResource("/res.pkg", "map8f.dat");
		// 1232 bytes are 88 columns by 14 rows; byte 13 * 88 + 87 is the last column of the bottom
		// row.
		assertEquals(1232, map.length);
		assertEquals("ground on row 13", 2, map[13 * 88 + 87]);
		assertNull(MainCanvas.accessRecord(true, null, "test"));
		assertNull(MainCanvas.accessRecord(false, null, "test"));
		MainCanvas.accessRecord(false, new byte[] { 1, 2 }, "test");
		MainCanvas.accessRecord(false, new byte[] { 3 }, "test");
		// Two writes under one name leave only the second record.
		assertArrayEquals("a write replaces the record", new byte[] { 3 }, MainCanvas.accessRecord(true, null, "test"));
		// An absent setting reads as the default given.
		assertEquals(7, MainCanvas.accessByteSetting(true, 7, "absent"));
	}

	public static void viewAndMap() throws Exception {
		play(1);
		game.scrollView(500, 100, false);
		// Facing right puts the view ahead of the player; 456 and the 368 of facing left differ by
		// 88, twice the lead.
		assertEquals("a quarter view ahead", 456, game.scrollHistory[3][0]);
		assertEquals(0, game.scrollHistory[3][1]);
		game.scrollView(500, 100, true);
		assertEquals(368, game.scrollHistory[3][0]);
		// The view is clamped at both map edges, 0 at the left and top.
		game.scrollView(0, 0, false);
		assertEquals(0, game.scrollHistory[3][0]);
		game.scrollView(5000, 1000, false);
		assertEquals(1231, game.scrollHistory[3][0]);
		assertEquals(39, game.scrollHistory[3][1]);
		// Cells outside the 88 columns read as empty, -1.
		assertEquals(-1, game.getFrontTile(-1, 13));
		assertEquals(-1, game.getFrontTile(88, 13));
		assertEquals(1, game.getFrontTile(87, 13));
		game.addEffect(3, 3);
		// A second effect on the same cell is not added; with the ten further cells that makes
		// eleven asked for.
		game.addEffect(3, 3);
		for (int col = 10; col < 20; col++) {
			game.addEffect(col, 3);
		}
		int busy = 0;
		for (int i = 0; i < game.effects.length; i++) {
			// Column 3 of an effect reads here as 1 when in use and 0 when free, so its sum counts
			// busy slots.
			busy += game.effects[i][3];
			// With ten slots full, the eleventh cell, column 19, finds none.
			assertFalse(game.effects[i][0] == 19);
		}
		assertEquals("one effect a cell, ten at most", 10, busy);
	}

	public static void spawnRules() throws Exception {
		play(1);
		endDialogue();
		byte[][] t = triggers();
		assertEquals("the ammo near the start spawned once", 0, t[0][3]);
		game.levelScene.setTriggerState(-1, LevelScene.STATE_NONE);
		// Indexes -1 and t.length are out of range and must be ignored without an exception.
		game.levelScene.setTriggerState(t.length, LevelScene.STATE_NONE);
		game.levelScene.setTriggerState(1, LevelScene.STATE_NONE);
		assertEquals(-1, t[1][3]);
		// Reloading re-arms spawned triggers (0 back to 1) but leaves gone ones at -1.
		game.levelScene.setLevel(GameCanvas.START_LOAD);
		assertEquals("re-armed", 1, t[0][3]);
		assertEquals("a killed enemy stays gone", -1, t[1][3]);
		game.levelScene.setTriggerState(1, LevelScene.STATE_ON);
		assertEquals(1, t[1][3]);
	}

	public static void drawing() throws Exception {
		play(1);
		endDialogue();
		Image screen = Image.createImage(176, 208);
		Graphics g = screen.getGraphics();
		// Cell 17 drawn mirrored at the corner must still be that cell, with its colour at the
		// centre.
		MainCanvas.drawTile(Sprite.icons, g, 0, 0, 16, 16, 17, true);
		assertEquals("the mirrored sheet still shows cell 17", 0xffe600, pixel(screen, 8, 8));
		// drawTile clips to the cell and must restore the full 208-pixel clip.
		assertEquals("the caller's clip is back", 208, g.getClipHeight());
		game.paint(g);
		assertEquals("life icon", 0xe61e3c, pixel(screen, 18, 196));
		assertEquals("icon of weapon slot 0", 0xc8c8c8, pixel(screen, 55, 196));
		// The player's centre on screen is its map position less the view origin, plus 8.
		assertEquals("the player", 0x005aff, pixel(screen, game.player.x - game.viewX + 8, game.player.y - game.viewY + 8));
	}
}
