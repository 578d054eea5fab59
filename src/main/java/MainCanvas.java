/*
 * Draws and drives the front end: a logo sequence, a one-line cycling main menu, level-select and
 * sound-setup overlays, and Help and About screens. It also holds shared static helpers for sprite
 * drawing, tone playback, packed-resource loading and one-record settings. A thread started by
 * GameMidlet runs run(), which shows logos until a key or timeout, creates the game canvas, then
 * repaints every 100 ms so paint can advance animations. Key handlers change state, menuIndex,
 * levelIndex and soundOption, and paint renders from those fields. Starting or loading a game goes
 * through returnToMenu, which paints a loading box and drops menu-only screens before GameMidlet
 * switches to the game.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class MainCanvas extends FullCanvas implements Runnable, CommandListener
{
	/**
	 * Labels in menuIndex order; handleSelect's cases 0 to 6 follow this order. optionCount must
	 * equal the length for the left/right wraparound.
	 */
	private final String[] menuItems = {
	            "New Game",
	            "Continue",
	            "Load game",
	            "Setup",
	            "Help",
	            "About",
	            "Exit"
	};
	private final String developerInfo = "Developer:\n Sample Games Studio\nwww.samplegames.example";
	/**
	 * Number of unlocked levels, read from the "level_max" setting with default 1. Level select
	 * wraps within it and greys rows beyond it.
	 */
	public byte levelCount = 8;
	private final int optionCount = 7;

	static final int stateMenu = 0;
	static final int stateIntro = 1;
	static final int stateLogo = 2;

	static final int stateLevelSelect = 5; //直接关卡选择
	static final int stateSetup = 6;

	// tone data for Sound.FORMAT_TONE
	public static final byte[] mediumTone = new byte[] {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
	public static final byte[] longTone = new byte[] {2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};
	public static final byte[] shortTone = new byte[] {2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};

	
	public Image mainImage;
	public Image arrowImage;
	private Image logoImage;

	int menuIndex = 0;
	int state;
	/**
	 * Cycles through 0 to 6 on each menu paint and pushes the two arrows outward by that many
	 * pixels.
	 */
	int animFrame;
	int levelIndex = 0;
	int soundOption = 0;
	/**
	 * Zero when idle. While the bar animates it steps 1 to 5 once per paint, then returns to 0.
	 */
	int scrollPhase = 0;

	/**
	 * Set by any key during the logo sequence; run() checks it after each wait and stops showing
	 * logos.
	 */
	private boolean skipLogo = false;
	/**
	 * Set on press and cleared on release. It selects arrow frame 16 instead of 17 and triggers
	 * the bar animation.
	 */
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	/**
	 * One-shot flag: paint draws the loading box once and clears it.
	 */
	private boolean loading = false;

	/**
	 * 帮助列表
	 */
	private List helpList;
	private Form helpForm;
	private Form aboutForm;
	/**
	 * Time of the last start or load; both ignore a repeat within 1000 ms.
	 */
	private long lastActionTime = 0;
	/**
	 * A single Sound shared by every playMusic call, created on first use.
	 */
	private static Sound music = null;
	/**
	 * Static so the static playMusic can test it; persisted under "soundEnable" as 1 or 0.
	 */
	static boolean soundEnabled = true;
	/**
	 * Shared generator; loadResource also uses its class to locate resources.
	 */
	public static Random random = new Random();

	//内部语言help表格
	private final String[] helpTitles = new String[] {
	        "Introduction", "Rule", "Control"
	};
	/**
	 * Index-parallel to helpTitles: commandAction uses the list's selected index into both arrays.
	 */
	private final String[] helpBodies = new String[] {
	        " Hell\u2019s Killer, a breed of bounty hunters pursue the outlaws and crime...  For a long time Hell\u2019s Killers are regarded as inferior people because they hunt and kill merely for money, no matter whether the objects are people or animals. And they are thought of angles with mixed identities, both just and evil.",
	        "If the player want to get to the specifical location in the end, he must cortrol the role to accomplish a series of action ,for example \uff1a walk\u3001jump\u3001slide and climb.In the other hand,they also can pass a barrier by kill the specifical enemy. Elementary player possess of 5 life.The player getting a attack ,he will decrease his life blood. Meanwhile the life blood is decreased to the 0,which predicate the player will lose his life .During the game the enemy and obstacle block the player to go ahead, The obstacle is a part that the player must get across. Confronting the enemy ,the player can choose different method to overpass.(killing or leap over)",
	        "Up arrow(or Num Key2): move up\n"
	                + "Down arrow(or Num Key8): move down\n"
	                + "Left arrow(or Num Key4): move left\n"
	                + "Right arrow(or Num Key6): move right\n"
	                + "Num Key7: Left slip\n"
	                + "Num Key9: Right slip\n"
	                + "Num Key5: Fire\n"
	                + "Num Key0: Switch weapon\n"
	                + "Softkey1(in the game): return to the main menu\n"
	                + "Softkey2(in the game): save the game"
	};

	public MainCanvas()
	{
		// run() moves the state to the menu after the logos.
		state = stateLogo;

		// sound
		soundEnabled = accessByteSetting(true, 1, "soundEnable") != 0;

		//获取可以选择的关卡数
		levelCount = accessByteSetting(true, 1, "level_max");

		// The sheet with the 16x16 arrow frames (16 and 17) that every menu state draws.
		byte[] b = loadResource("/i.pkg", "other.png");
		arrowImage = Image.createImage(b, 0, b.length);
	}

	/**
	 * A Form's back returns to this canvas from About, or to the help list from a help page. From
	 * the help list, BACK returns to this canvas, and the other command shows the chosen topic.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (d instanceof Form)
		{
			if (d == aboutForm)
            {
                GameMidlet.display.setCurrent(this);
            }
			else //帮助的content页
			{
				GameMidlet.display.setCurrent(helpList);
			}
		}
		else
		{
			if (c.getCommandType() == Command.BACK) //帮助的主页
            {
                GameMidlet.display.setCurrent(this);
            }
			else
			{
				helpForm.setTitle(helpTitles[helpList.getSelectedIndex()]);
				// Replaces the placeholder item appended when helpForm was built, so the form
				// keeps a single item.
				helpForm.set(0, new StringItem(null, helpBodies[helpList.getSelectedIndex()]));

				GameMidlet.display.setCurrent(helpForm);
			}
		}
	}

	/**
	 * Draws one w by h cell of a row-major sprite sheet: it clips to the target rectangle and
	 * draws the whole sheet offset so the cell sits under the clip. For a 64x32 sheet of 16x16
	 * cells there are 4 columns, and frame 6 is column 2, row 1, so the sheet is drawn at (x-32,
	 * y-16).
	 */
	public static final void drawTile(Image img, Graphics g, int x, int y, int w, int h, int frame,
	                                  boolean flipX)
    {
        // Bad arguments draw nothing; this also guards the divisions by w and h below.
        if (img == null || w <= 0 || h <= 0 || frame < 0)
        {
            return;
        }

        int width = img.getWidth() / w;
        int height = img.getHeight() / h;

        if (flipX)
        {
            // The sheet itself is mirrored, so the index counts from the other end. With a
            // single-row sheet of 18 cells, frame 17 maps to 0.
            frame = width * height - frame - 1;
        }

        int tx = frame % width;
		int ty = frame / width;
		tx *= w;
		ty *= h;

		// The caller's clip is saved here and restored at the end, so drawing a tile leaves it
		// unchanged.
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();

		// Clamps to the fixed screen size and shrinks the clip so it never extends past the
		// screen; x beyond the right edge gives a zero-width clip.
		if (x > GameMidlet.screenWidth)
        {
            x = GameMidlet.screenWidth;
        }

		if (y > GameMidlet.screenHeight)
        {
            y = GameMidlet.screenHeight;
        }

		if ((x + w) > GameMidlet.screenWidth)
        {
            w = GameMidlet.screenWidth - x;
        }

		if ((y + h) > GameMidlet.screenHeight)
        {
            h = GameMidlet.screenHeight - y;
        }

		g.setClip(x, y, w, h);

		if (flipX)
		{
			// The sheet is shifted so the chosen cell lands under the clip.
			DirectUtils.getDirectGraphics(g).drawImage(img, x - tx, y - ty, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
		else
		{
			g.drawImage(img, x - tx, y - ty, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(oldX, oldY, oldW, oldH);
	}

	public static final void drawTile(Image img, Graphics g, int x, int y, int w, int h, int frame)
	{
		drawTile(img, g, x, y, w, h, frame, false);
	}

	public static int randomInt()
    {
        // Shifting left then unsigned-right by one clears the sign bit, giving 0 to
        // Integer.MAX_VALUE; -1 becomes 0x7FFFFFFF.
        return random.nextInt() << 1 >>> 1;
    }

	/**
	 * During the logo any key only ends the sequence. Otherwise soft key 1 and key 5 confirm in
	 * the current state, and soft key 2 returns to the menu. Left/right cycle menuIndex or leave
	 * an overlay, and up/down cycle levelIndex or soundOption. Codes -1 to -5 are handled like
	 * keys 2, 8, 4, 6 and 5.
	 */
	protected void keyPressed(int keyCode)
	{
		if (state == stateLogo)
		{
			skipLogo = true;

			// notify must hold the same monitor run() waits on; it ends the 1500 ms wait early.
			synchronized (this)
            {
                this.notify();
            }
		}
		else //
		{
			if (keyCode == MainCanvas.KEY_SOFTKEY1)
			{
				if (state == stateLevelSelect)
                {
                    startSelectedLevel();
                }
				else if (state == stateSetup)
                {
                    // Option 0 means sound on and option 1 means off; the value is saved as 1 or
                    // 0, and the screen stays in setup.
                    soundEnabled = (soundOption == 0);
					accessByteSetting(false, soundEnabled ? 1 : 0, "soundEnable");
				}
				else
                {
                    handleSelect();
                }
			}
			else if (keyCode == MainCanvas.KEY_SOFTKEY2)
			{
				if (state != stateMenu)
				{
					state = stateMenu; //右软键返回主菜单
				}
			}
			else
			{
				switch (keyCode)
				{
				case MainCanvas.KEY_NUM4:
				case -3:
					leftHeld = true;

					if (state != stateLevelSelect && state != stateSetup)
					{
						menuIndex--;

						// Wraps around: pressing left at item 0 goes to item 6.
						if (menuIndex == -1)
                        {
                            menuIndex = optionCount - 1;
                        }
					}
					else
                    {
                        // In an overlay, left/right only return to the menu and keep menuIndex.
                        state = stateMenu;
                    }

					break;

				case MainCanvas.KEY_NUM6:
				case -4:
					rightHeld = true;

					if (state != stateLevelSelect && state != stateSetup)
					{
						menuIndex++;

						if (menuIndex == optionCount)
                        {
                            menuIndex = 0;
                        }
					}
					else
                    {
                        state = stateMenu;
                    }

					break;

				case MainCanvas.KEY_NUM2:
				case -1:

					if (state == stateLevelSelect)
					{
						levelIndex--;

						if (levelIndex < 0)
                        {
                            // Wraps to the last unlocked level; with levelCount 1 it stays at 0.
                            levelIndex = levelCount - 1;
                        }
					}
					else if (state == stateSetup)
					{
						soundOption--;

						if (soundOption < 0)
                        {
                            // Only two options, so the selection toggles between 0 and 1.
                            soundOption = 1;
                        }
					}

					break;

				case MainCanvas.KEY_NUM8:
				case -2:

					if (state == stateLevelSelect)
					{
						levelIndex++;

						if (levelIndex > levelCount - 1)
                        {
                            levelIndex = 0;
                        }
					}
					else if (state == stateSetup)
					{
						soundOption++;

						if (soundOption > 1)
                        {
                            soundOption = 0;
                        }
					}

					break;

				case MainCanvas.KEY_NUM5:
				case -5:

					if (state == stateLevelSelect)
                    {
                        startSelectedLevel();
                    }
					else if (state == stateSetup)
                    {
                        soundEnabled = (soundOption == 0);
						accessByteSetting(false, soundEnabled ? 1 : 0, "soundEnable");
					}
					else
                    {
                        handleSelect();
                    }

					break;
				default:
					break;
				}
			}
		}

		// Repaints at once instead of waiting for the next 100 ms tick of run().
		repaint();
	}

	/**
	 * Clearing the held flags lets the arrows go back to frame 17; the bar animation then finishes
	 * its cycle.
	 */
	protected void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
		case MainCanvas.KEY_NUM4:
		case -3:
			leftHeld = false;

			break;

		case MainCanvas.KEY_NUM6:
		case -4:
			rightHeld = false;

			break;
		}

		repaint();
	}

	/**
	 * Draws only from the state fields, but also advances animFrame and scrollPhase, so each
	 * repaint from run()'s loop moves the animations one step.
	 */
	protected void paint(final Graphics g)
	{
		final DirectGraphics gr = DirectUtils.getDirectGraphics(g);

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// A null logoImage between loads draws nothing for the logo.
		if (state == stateLogo && logoImage != null)
        {
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			g.drawImage(logoImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
			        Graphics.HCENTER | Graphics.VCENTER);
        }

		int mainY; // 主菜单的位置默认为底下

			// The menu bar sits 32 pixels above the bottom and is 19 pixels high.
			mainY = GameMidlet.screenHeight - 32;
			if (state == stateMenu || state == stateLevelSelect || state == stateSetup)
			{
				// Loaded on the first menu paint and kept afterwards.
				if (mainImage == null)
				{
					byte[] b = loadResource("/i.pkg", "main.png");
					mainImage = Image.createImage(b, 0, b.length);
				}

				//创建主菜单的背景
				if (mainImage != null)
				{
					g.drawImage(mainImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
					        Graphics.HCENTER | Graphics.VCENTER);
				}

				//创建半透明的主菜单
				gr.setARGBColor(0xa0000000);
				// The ARGB colour with alpha 0xa0 set through DirectGraphics applies to this fill,
				// making the bar translucent.
				g.fillRect(0, mainY, GameMidlet.screenWidth, 19);//主菜单hud大小
				g.setColor(0xffff00);

				//如果游戏没启动就选择continue，提示变暗
				if (GameMidlet.instance.gameShown == false && menuIndex == 1)
                {
                    // Continue is greyed while no game has been shown yet.
                    g.setColor(0x939393);
                }

				//显示主菜单像素位置
				g.drawString(menuItems[menuIndex], GameMidlet.screenWidth >> 1, mainY + 3,
				        Graphics.HCENTER | Graphics.TOP);
			}

			if (state == stateMenu || state == stateLevelSelect || state == stateSetup)
			{
				// menu
				if (animFrame++ > 5)
                {
                    animFrame = 0;
                }

				// Left arrow at 33 minus the offset, mirrored right arrow at 128 plus it.
				drawTile(arrowImage, g, 33 - animFrame,
				         mainY, 16, 16, leftHeld ? 16 : 17); //图片变暗动画
				drawTile(arrowImage, g, 128 + animFrame,
				         mainY, 16, 16, rightHeld ? 16 : 17, true); //图片变暗动画
			}

			if (state == stateLevelSelect)
			{
				g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				g.setColor(0x000000);
				g.fillRect(106, 93, 70, 115);
				g.setColor(0xffff00);
				g.drawRect(106, 93, 69, 114);//关卡背景

				// Always eight rows, 13 pixels apart: level 3 is drawn at y=126. Rows beyond
				// levelCount are grey, and the selected row is green with an arrow.
				for (int i = 0; i < 8; i++)
				{
					if (levelCount >= i + 1)
                    {
                        g.setColor(0xffffff);
                    }
					else
                    {
                        g.setColor(0x808080);
                    }

					//选择的关卡文字变绿
					if (levelIndex == i)
					{
						drawTile(arrowImage, g, 113, 98 + i * 13, 16, 16, 17, true);
						g.setColor(0x00ff00);
					}

					g.drawString("Level  " + (i + 1), 128, 100 + i * 13,
					        Graphics.TOP | Graphics.LEFT);
				}
			}

			if (state == stateSetup)
			{
				g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				g.setColor(0x000000);
				g.fillRect(86, 171, 90, 37);
				g.setColor(0xffff00);
				g.drawRect(86, 171, 89, 36);

				// The arrow follows soundOption while the filled box follows the saved
				// soundEnabled, so they differ until the choice is confirmed.
				for (int i = 0; i < 2; i++)
				{
					g.setColor(0xa0a0a0);

					g.drawRect(106, 176 + i * 13 + 2, 8, 8);

				    g.setColor(0xffffff);

					if (soundOption == i)
					{
						drawTile(arrowImage, g, 88, 174 + i * 13, 16, 16, 17, true);
						g.setColor(0x00ff00);
					}

					if (i == 0)
					{
						g.drawString("open sound", 116, 176 + i * 13, Graphics.TOP | Graphics.LEFT);

						if (soundEnabled)
                        {
                            g.fillRect(108, 176 + i * 13 + 4, 5, 5);
                        }
					}
					else
					{
						g.drawString("close sound", 116, 176 + i * 13,
						        Graphics.TOP | Graphics.LEFT);

						if (!soundEnabled)
                        {
							g.fillRect(108, 176 + i * 13 + 4, 5, 5);
                        }
					}
				}
			}

		// returnToMenu forces this paint synchronously, so the box shows before the level loads.
		if (loading)
		{
			g.setColor(0);
			g.fillRect((GameMidlet.screenWidth >> 1) - 30, 94, 60, 30);
			g.setColor(0xffffff);
			g.drawRect((GameMidlet.screenWidth >> 1) - 30, 94, 60, 30);
			g.drawString("Loading...", GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
			        Graphics.TOP | Graphics.HCENTER);
			loading = false;
		}

		//按左右键时菜单栏的滚动动画
		if (scrollPhase != 0 || leftHeld || rightHeld)
        {
            // Two bands cover the bar and shrink by 2 pixels per phase. At phase 0 each is 10
            // high, fully covering it; at phase 4 each is 2 high, so the bar opens from the
            // middle.
            g.setClip(0, mainY, GameMidlet.screenWidth, 19); // 19包括hud的上下空出多少空间
			g.setColor(0x101050);
			g.fillRect(0, mainY, GameMidlet.screenWidth, 10 - 2 * scrollPhase);
			g.fillRect(0, mainY + 10 + 2 * scrollPhase, GameMidlet.screenWidth,
			        10 - 2 * scrollPhase);
			scrollPhase++;
			if (scrollPhase > 5)
            {
                scrollPhase = 0;
            }
        }

		g.setColor(0xffffff);
	}

	/**
	 * Does nothing while sound is off. looping true stops the sound and restarts it with data.
	 * Otherwise it replays the data it was last set up with, and only if not already playing, so
	 * data is used only when the Sound is first created.
	 */
	public static void playMusic(byte[] data, boolean looping)
	{
		if (soundEnabled)
		{
			if (music == null)
            {
				music = new Sound(data, Sound.FORMAT_TONE);
				music.setGain(255);
			}

			if (looping)
			{
				music.stop();
				music.init(data, Sound.FORMAT_TONE);
				music.play(1);
			}
			else
			{
			    // play only when not already playing
			    if (music.getState() != Sound.SOUND_PLAYING)
			    {
			        music.play(1);
			    }
		    }
		}
	}

	/**
	 * Reads a pack: a skipped int, a file count, then a UTF name and int length per file, followed
	 * by the bodies in the same order. The offset is the sum of the lengths before the match:
	 * entries a(100), b(50), c(20) and name c give offset 150, length 20. Returns null when the
	 * name is absent or on any read error.
	 */
	public static final byte[] loadResource(String packFile, String name)
	{
	    byte[] data = null;
		int offset = 0;
		int len = 0;
		int targetLen = -1;
		InputStream in = null;
        DataInputStream dis = null;

		try
		{
			in = MainCanvas.random.getClass().getResourceAsStream(packFile);
			dis = new DataInputStream(in);
			dis.readInt();
			int fileCount = dis.readInt();

			for (int i = 0; i < fileCount; i++)
			{
                String fileName = dis.readUTF();
				int fileLen = dis.readInt();

				if (name.compareTo(fileName) == 0)
                {
                    targetLen = fileLen;
                }

				// After the match no further lengths are added, but every header is still read so
				// the stream ends up at the first body.
				if (targetLen == -1)
                {
                    offset += fileLen;
                }
			}

			if (targetLen == -1)
            {
                return null;
            }

			data = new byte[targetLen];
			dis.skipBytes(offset);
			dis.readFully(data);

			dis.close();
			dis = null;
			in.close();
			in = null;
		}
		catch (Exception e)
		{}
		finally
		{
			// Closes the stream when an exception skipped the normal close.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{}
		}

		return data;
	}

	/**
	 * Sets loading and forces a synchronous paint so the loading box shows before the caller loads
	 * a level. It then drops the logo, help and about screens; handleSelect rebuilds help and
	 * about on demand.
	 */
	private final void returnToMenu()
	{
		loading = true;
		repaint();
		serviceRepaints();
       	logoImage = null;
       	helpForm = null;
        aboutForm = null;
        helpList = null;
		state = stateMenu;
	}

	public void run()
	{
		// Shows up to three logos, each for up to 1500 ms; a key press ends the current wait and
		// stops the sequence.
		for (int i = 0; i < 3; i++)
		{
            byte[] b = loadResource("/i.pkg", "logo_" + i + ".png");
			logoImage = Image.createImage(b, 0, b.length);
			repaint();

			synchronized (this)
			{
				try
				{
					this.wait(1500);
				}
				catch (InterruptedException ex)
				{}
            }

			if (skipLogo)
            {
                break;
            }
		}

		state = stateMenu;
		repaint();
		logoImage = null;
		
		// The game canvas exists only from here on, which is why starting and loading check
		// gameScreen for null.
		GameMidlet.instance.gameScreen = new GameCanvas();

		System.gc();
		
		// Never exits; the 100 ms sleep gives about ten repaints a second, which drive the menu
		// animations.
		while (true)
		{
			repaint();
			serviceRepaints();
			
			try
			{
			    Thread.sleep(100); //主动放弃运行时间
			}
			catch (InterruptedException ie)
			{}
		}
		
	}

	/**
	 * read true reads the setting; false writes defaultValue as the only record. A missing or
	 * empty record yields defaultValue.
	 */
	public static final byte accessByteSetting(boolean read, int defaultValue, String key)
	{
        // On a read the array is ignored, so a missing "level_max" yields 1. On a write
        // accessRecord returns null, so the written default is returned.
        byte[] value = accessRecord(read, new byte[] {(byte) defaultValue}, key);

		return value != null && value.length > 0 ? value[0] : (byte) defaultValue;
	}

	/**
	 * Each key names its own record store holding one record. A read returns the first enumerated
	 * record's bytes, or null if the store is empty. A write deletes the store, recreates it,
	 * removes leftover records and adds newValue. Any exception yields null.
	 */
	public static final byte[] accessRecord(boolean read, byte[] newValue, String key)
	{
	    byte[] value = null;
	    RecordStore store = null;
		// A write with no value returns at once without touching storage.
		if (newValue == null && !read)
		{
			return null;
		}

		try
		{
			try
			{
				if (!read)
                {
                    // Deleting first discards the old value; a failure, such as a store that does
                    // not exist yet, is only printed.
                    RecordStore.deleteRecordStore(key);
                }
			}
			catch (Exception e)
            {
                System.out.println(" delete rms error.");
            }

		    // Created if missing, so reading an unknown key leaves an empty store and returns
		    // null.
		    store = RecordStore.openRecordStore(key, true);

		    if (read)
		    {
		        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

		        if (enumeration.hasNextElement())
		        {
		            value = store.getRecord(enumeration.nextRecordId());
		        }
		    }

		    if (!read)
		    {
		        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

		        while (enumeration.hasNextElement())
                {
                    store.deleteRecord(enumeration.nextRecordId());
                }

		        // save otherwise
		        store.addRecord(newValue, 0, newValue.length);
		    }

		    store.closeRecordStore();
	    }
		catch (Exception e)
		{
			// Closes the store when an exception skipped the normal close.
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e2)
			{}
		}

		return value;
	}

	/**
	 * On the menu it acts on menuIndex; in any other state it just returns to the menu.
	 */
	private void handleSelect()
	{
		if (state == stateMenu)
		{
			switch (menuIndex)
			{
			case 0: // new

				state = stateLevelSelect;

				break;

			case 1:   // Continue
				// Shows the loading box, then resumes only if a game was shown before; otherwise
				// the menu stays.
				returnToMenu();

				GameMidlet.instance.resumeGame();

				break;

			case 2: // load game
			    // 防止重复读取存档程序
			    if (System.currentTimeMillis() - lastActionTime > 1000 &&
			            GameMidlet.instance.gameScreen != null)
				{
                    returnToMenu();

                    // With no saved record nothing loads, but lastActionTime is still updated.
                    GameMidlet.instance.restoreGame();

                    lastActionTime = System.currentTimeMillis();
                }

			    break;

			case 3: // Setup
				state = stateSetup;

				break;

			case 4: // help

				// Built once and reused until returnToMenu clears them; helpForm gets a
				// placeholder item that commandAction replaces.
				if (helpList == null) //首次运行help
				{
					helpList = new List("Help", List.IMPLICIT, helpTitles, null);
					helpList.addCommand(new Command("select", Command.OK, 1));
					helpList.addCommand(new Command("back", Command.BACK, 1));
					helpList.setCommandListener(this);

					if (helpForm == null)
                    {
                        helpForm = new Form("");
                    }

					helpForm.append("");

					helpForm.addCommand(new Command("back", Command.BACK, 1));
					helpForm.setCommandListener(this);
				}

				GameMidlet.display.setCurrent(helpList);

				break;

			case 5:     // About

				if (aboutForm == null)
				{//关于选项第一次打开,创建
					aboutForm = new Form("About");
					aboutForm.append(developerInfo);

					aboutForm.addCommand(new Command("back", Command.BACK, 2));
					aboutForm.setCommandListener(this);
				}

				GameMidlet.display.setCurrent(aboutForm);

				break;
			case 6:     // Exit
				GameMidlet.instance.quit();

				break;
			}
		}
		else
        {
			// Confirming in any non-menu state goes back to the menu.
			state = stateMenu;
		}
	}

	// starts a new game at the selected level
	private void startSelectedLevel()
	{
		//防止重复触发
		if (System.currentTimeMillis() - lastActionTime > 1000 &&
		        GameMidlet.instance.gameScreen != null)
        {
			// The level field is 1-based and levelIndex is 0-based, so the first row starts level
			// 1. It is set before startNewGame loads that level.
			GameMidlet.instance.gameScreen.level = (byte) (levelIndex + 1);
			returnToMenu();
			GameMidlet.instance.startNewGame();

			lastActionTime = System.currentTimeMillis();
		}
	}
}
