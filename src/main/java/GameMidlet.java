/*
 * Runs the MIDlet lifecycle and switches the display between the menu canvas and the game canvas.
 * It also provides a static helper that word-wraps text. The constructor stores the singleton and
 * the Display, which the other methods and MainCanvas use. On first launch startApp shows the menu
 * canvas, and that canvas's background thread later creates gameScreen. startNewGame and
 * restoreGame load a level into gameScreen and call showGame, which sets gameShown so that
 * resumeGame can return to the game. pauseApp and destroyApp stop the game thread, and startApp
 * restarts it when the game canvas was current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
	/**
	 * Null until MainCanvas.run assigns it after the logos. The level-start paths dereference it,
	 * so their callers check it first.
	 */
	public GameCanvas gameScreen;
	static GameMidlet instance;
	static Display display;
	/**
	 * Set by showGame and never cleared here. resumeGame and the menu's greyed-out Continue item
	 * both read it.
	 */
	boolean gameShown;

	static final int screenWidth = 176;

	static final int screenHeight = 208;

	static boolean started;
	public MainCanvas mainCanvas;

	public GameMidlet()
	{
		instance = this;
        display = Display.getDisplay(this);
    }

	public void destroyApp(boolean unconditional)
	{
        if (gameScreen != null)
        {
            gameScreen.stopThread();
        }
   }

	/**
	 * Splits str into lines no wider than width pixels and also breaks at the endl character. Each
	 * line is drawn yAxis apart by font height plus gap, and the method returns the line count;
	 * with paint false it only counts. With a 12-pixel font and gap 2, lines land at y, y+14,
	 * y+28.
	 */
	static int drawWrappedText(Graphics g, int width, int x, int y, int gap, char endl, char colorChar, String str, int color1, int color2, boolean paint)
	{
		StringBuffer buf = new StringBuffer(str);

		int counter = 0;
		Font font = g.getFont();
		int h = font.getHeight();
		int currentIndex = 0;
		int len = buf.length();
		int indexDiff = 0;
		int w = 0;
		int nextWidth = 0;
		int yAxis = y;
		boolean end = false;

		if (len == 1)
		{
			if (paint)
			{
				g.drawString(buf.toString(), x, y, Graphics.TOP | Graphics.LEFT);
			}
			counter++;
		}
		else
		{
			while (currentIndex < len)
			{
				for (int i = 1; currentIndex + i <= len; i++)
				{
					if (currentIndex + i >= len - 1)
					{
						indexDiff = len - currentIndex;
						break;
					}

					// An endl ends the line before itself, and the end flag makes the outer loop
					// step past the endl character.
					if (buf.charAt(currentIndex + i) == endl)
					{
						indexDiff = i;
						end = true;
						break;
					}

					// An endl at the start of a line yields an empty line (indexDiff 0), and the
					// later currentIndex++ skips it.
					if (i == 1 && buf.charAt(currentIndex) == endl)
					{
						indexDiff = 0;
						end = true;
						break;
					}

					w = font.substringWidth(buf.toString(), currentIndex, i);
					nextWidth = font.substringWidth(buf.toString(), currentIndex, i + 1);

					if (w <= width && width < nextWidth)
					{
						indexDiff = i;

						// check if we're splitting a word
						if (buf.toString().charAt(currentIndex + indexDiff) != ' '
						        && buf.toString().charAt(currentIndex + indexDiff - 1) != ' ')
						{
							// The break fell inside a word, so a hyphen goes before the last
							// fitting character, which moves that character to the next line. The
							// buffer grows by one, so len is reread after each line.
							buf.insert(currentIndex + indexDiff - 1, '-');

							// check for too many spaces
							if (buf.toString().charAt(currentIndex + indexDiff - 2) == ' ')
							{
								buf.setCharAt(currentIndex + indexDiff - 1, ' ');
							}
						}

						break;
					}
				}

				String sub = buf.toString().substring(currentIndex, currentIndex + indexDiff);

				// check if line has highlight
				int colorIndex = sub.indexOf(colorChar);

				if (colorIndex == -1)
				{
					if (paint)
					{
						g.setColor(color2);
						g.drawString(sub, x, yAxis, 0);
					}
				}
				else
				{
					if (paint)
					{
						g.setColor(color1);
						// The first segment includes colorChar itself and is drawn in color1. The
						// rest starts one segment-width to the right and is drawn in color2.
						g.drawSubstring(sub, 0, colorIndex + 1, x, yAxis, 0);
						g.setColor(color2);
						g.drawSubstring(sub, colorIndex + 1, sub.length() - colorIndex - 1, x
						                + font.substringWidth(sub, 0, colorIndex + 1), yAxis, 0);
					}
				}

				// Advanced even when not painting, so counting gives the same result as drawing.
				yAxis += h + gap;
				counter++;
				currentIndex += indexDiff;
				len = buf.length();

				if (end)
				{
					currentIndex++;
					end = false;
				}
			}
		}

		return counter;
	}

	void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	void resumeGame()
	{
		try
        {
            // Has an effect only after a game was shown once; any exception leaves the current
            // screen as is.
            if (gameShown)
            {
                showGame();
            }
        }
		catch (Exception ioe)
        {}
    }

	void restoreGame()
	{
		try
		{
			// The first byte of the saved record is the level number. An empty store returns null
			// here, and the menu stays on screen.
			byte[] record = MainCanvas.accessRecord(true, null, "DOCSet");

			if (record != null)
			{
				gameScreen.level = record[0];
				gameScreen.loadLevel(GameCanvas.START_RESUME);
				showGame();
			}

			record = null;
		}
		catch (Exception e)
		{}
	}

	void startNewGame()
	{
		gameScreen.loadLevel(GameCanvas.START_NEW);
		showGame();
	}

	public void pauseApp()
	{
		// Stops the thread only when the game is on screen; startApp restarts it in the same case.
		if (display.getCurrent() == gameScreen)
        {
            gameScreen.stopThread();
        }
    }

	private void showGame()
	{
		display.setCurrent(gameScreen);
		gameScreen.startThread();
		gameShown = true;
	}

	void showMainCanvas()
	{
		// Built once, with its own thread running the logos and then the repaint loop; later calls
		// just redisplay it.
		if (mainCanvas == null)
		{
			mainCanvas = new MainCanvas();
			Thread t = new Thread(mainCanvas);
			t.start();
		}

		display.setCurrent(mainCanvas);
	}

	public void startApp()
	{
		Displayable current = display.getCurrent();

		// Current is null only on the first start. After a pause the previous screen is put back.
		if (current == null)
        {
            showMainCanvas();
        }
		else
		{
            if (current == gameScreen)
            {
                gameScreen.startThread();
            }

            display.setCurrent(current);
		}
	}
}
