/*
 * Each test starts the game headless in MicroEmulator with an in-memory record store, then calls
 * one static job of Scenarios by its name through the MIDlet's own class loader. The job therefore
 * sees the same game classes, statics and resources as the running MIDlet. The job's own failure
 * is unwrapped and rethrown, so JUnit reports the job's assertion rather than a reflection error.
 */
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator, record store in memory, and runs one of Scenarios inside the
 * MIDlet's class loader, where the game's classes and resources are.
 */
public class GameTest {
	/**
	 * Boots the emulator on GameMidlet and runs the named job; it must run before anything touches
	 * the game's classes, since the job looks up the live MIDlet.
	 */
	private static void run(String scenario) throws Throwable {
		// Headless AWT keeps the emulator from needing a display.
		System.setProperty("java.awt.headless", "true");
		Logger.removeAllAppenders();
		Headless.main(new String[] { "--rms", "memory", "GameMidlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
		// Scenarios has to come from the MIDlet loader: loaded by the test's loader, its
		// MainCanvas, GameCanvas and Sprite would be separate copies with their own statics, not
		// the running game.
		loader.addClassURL("Scenarios");
		try {
			loader.loadClass("Scenarios").getMethod(scenario).invoke(null);
		} catch (InvocationTargetException e) {
			// Method.invoke wraps whatever the job throws; rethrowing the cause lets an
			// AssertionError reach JUnit unchanged.
			throw e.getCause();
		}
	}

	/**
	 * Every test names its job by a string, so a renamed Scenarios method fails only at run time,
	 * in getMethod.
	 */
	@Test
	public void startShowsLogosThenMenu() throws Throwable {
		run("start");
	}

	@Test
	public void menuCyclesSevenItems() throws Throwable {
		run("menuCycles");
	}

	@Test
	public void newGameOffersUnlockedLevels() throws Throwable {
		run("newGame");
	}

	@Test
	public void continueReturnsToTheGame() throws Throwable {
		run("continueGame");
	}

	@Test
	public void saveThenLoad() throws Throwable {
		run("saveAndLoad");
	}

	@Test
	public void setupKeepsSound() throws Throwable {
		run("setup");
	}

	@Test
	public void help() throws Throwable {
		run("help");
	}

	@Test
	public void about() throws Throwable {
		run("about");
	}

	@Test
	public void exitEndsTheMidlet() throws Throwable {
		run("exit");
	}

	@Test
	public void walkJumpLadderSlideGravity() throws Throwable {
		run("movement");
	}

	@Test
	public void fireWeaponsAmmo() throws Throwable {
		run("fireAndWeapons");
	}

	@Test
	public void enemiesSpawnDieAndHurt() throws Throwable {
		run("enemies");
	}

	@Test
	public void deathReloadsThenGameOver() throws Throwable {
		run("death");
	}

	@Test
	public void dialogue() throws Throwable {
		run("dialogue");
	}

	@Test
	public void cutsceneOpensGate() throws Throwable {
		run("cutscene");
	}

	@Test
	public void levelComplete() throws Throwable {
		run("levelComplete");
	}

	@Test
	public void breakableCell() throws Throwable {
		run("breakable");
	}

	@Test
	public void lastSpawnRevealsExit() throws Throwable {
		run("lastSpawn");
	}

	@Test
	public void hideNotifyWaitsForKey() throws Throwable {
		run("hidden");
	}

	@Test
	public void wrappedTextBreaksLinesAndWords() throws Throwable {
		run("wrappedText");
	}

	@Test
	public void resourcesAndRecords() throws Throwable {
		run("storage");
	}

	@Test
	public void viewClampsMapEdgesAndEffects() throws Throwable {
		run("viewAndMap");
	}

	@Test
	public void spawnTriggers() throws Throwable {
		run("spawnRules");
	}

	@Test
	public void tilesAndHud() throws Throwable {
		run("drawing");
	}
}
