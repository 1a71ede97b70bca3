import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FeFish extends MIDlet
{
	public static boolean	restoreOnResume	= true;

	private static GameState		gameScreen;

	public static Display dp;

	public static int savedMode = -1;

	public static boolean savedFlag;

	public static int savedCode;

	public boolean active = true;

	public boolean finished;

	public FeFish()
	{
		gameScreen = new GameState(this);
	}

	public final void startApp()
	{
		dp = Display.getDisplay(this);
		dp.setCurrent(gameScreen);
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public final void resumeGame()
	{
		// When loading has finished, any pending code is overwritten with the same sentinel that
		// pauseGame stores while loading is still running.
		if (GameState.loaded) GameState.util.pendingValue = -2 * 4444;

		GameState.currentCode = savedCode;
		savedCode = -1;

		GameState.mode = savedMode;
		GameState.modeFlag = savedFlag;
		// The saved mode is restored only when the saved flag is set and restoreOnResume is false;
		// otherwise mode returns to -1.
		if (!savedFlag || restoreOnResume) GameState.mode = -1;
		savedMode = -1;
		savedFlag = false;

		gameScreen.reset();
		GameState.running = true;
		PauseState.paused = false;

		if (GameUtil.currentScreen != null) GameUtil.currentScreen.onShow();
		active = true;
	}

	public final void pauseApp()
	{
		pauseGame();
	}

	public final void pauseGame()
	{
		// Runs only once per pause; the active flag makes a second pause before resume do nothing,
		// so the first saved values are not overwritten.
		if (active)
		{
			// Pausing from code 0 in mode 7 marks the app as finished.
			if (GameState.currentCode == 0 && GameState.mode == 7) finished = true;

			if (!GameState.loaded)
			{
				GameState.pendingSave = GameState.util.pendingValue;
				GameState.util.pendingValue = -2 * 4444;
			}

			savedCode = GameState.currentCode;
			GameState.currentCode = -1;

			savedMode = GameState.mode;
			savedFlag = GameState.modeFlag;

			GameState.screen.stop();
			GameState.running = false;
			PauseState.paused = true;
			gameScreen.reset();

			active = false;
		}
	}
}
