import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FeFish extends MIDlet
{
	public static boolean	forgetTrackOnResume	= true;

	private static GameState		gameScreen;

	public static Display dp;

	public static int savedSceneIndex = -1;

	public static boolean savedLoopMusic;

	public static int savedSceneType;

	public boolean active = true;

	public boolean questTrackPaused;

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
		if (GameState.moreRequested) GameState.screen.placeCode = -2 * 4444;

		GameState.sceneType = savedSceneType;
		savedSceneType = -1;

		GameState.sceneIndex = savedSceneIndex;
		GameState.loopMusic = savedLoopMusic;
		// The saved mode is restored only when the saved flag is set and forgetTrackOnResume is false;
		// otherwise mode returns to -1.
		if (!savedLoopMusic || forgetTrackOnResume) GameState.sceneIndex = -1;
		savedSceneIndex = -1;
		savedLoopMusic = false;

		gameScreen.clearKeys();
		GameState.updating = true;
		Engine.trackHandedOver = false;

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
		if (active && GameState.screen.placeCode != -2 * 4444)
		{
			// Pausing from code 0 in mode 7 marks the app as finished.
			if (GameState.sceneType == 0 && GameState.sceneIndex == 7) questTrackPaused = true;

			if (!GameState.moreRequested)
			{
				GameState.savedPlaceCode = GameState.screen.placeCode;
				GameState.screen.placeCode = -2 * 4444;
			}

			savedSceneType = GameState.sceneType;
			GameState.sceneType = -1;

			savedSceneIndex = GameState.sceneIndex;
			savedLoopMusic = GameState.loopMusic;

			GameState.musicPlayer.stopPlayer();
			GameState.updating = false;
			Engine.trackHandedOver = true;
			gameScreen.clearKeys();

			active = false;
		}
	}
}
