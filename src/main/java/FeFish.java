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
		// Back from a More-games request, the screen code is overwritten with the same overlay
		// sentinel that pauseGame stores when no such request is in flight.
		if (GameState.moreRequested) GameState.screen.pendingValue = -2 * 4444;

		GameState.sceneType = savedCode;
		savedCode = -1;

		GameState.sceneIndex = savedMode;
		GameState.loopMusic = savedFlag;
		// The saved mode is restored only when the saved flag is set and restoreOnResume is false;
		// otherwise mode returns to -1.
		if (!savedFlag || restoreOnResume) GameState.sceneIndex = -1;
		savedMode = -1;
		savedFlag = false;

		gameScreen.clearKeys();
		GameState.updating = true;
		Engine.musicEnabled = false;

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
		// A pause while the overlay still shows (the host hides the canvas again right after a
		// restore shows it) does nothing either.
		if (active && GameState.screen.pendingValue != -2 * 4444)
		{
			// Pausing from code 0 in mode 7 marks the app as finished.
			if (GameState.sceneType == 0 && GameState.sceneIndex == 7) finished = true;

			if (!GameState.moreRequested)
			{
				GameState.lastChoice = GameState.screen.pendingValue;
				GameState.screen.pendingValue = -2 * 4444;
			}

			savedCode = GameState.sceneType;
			GameState.sceneType = -1;

			savedMode = GameState.sceneIndex;
			savedFlag = GameState.loopMusic;

			GameState.musicPlayer.stopPlayer();
			GameState.updating = false;
			Engine.musicEnabled = true;
			gameScreen.clearKeys();

			active = false;
		}
	}
}
