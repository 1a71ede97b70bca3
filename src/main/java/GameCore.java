/*
 * Runs the game as a full-screen canvas driven by one background thread: each pass advances the
 * current MenuBase screen, asks Config to start any requested track, then repaints and sleeps. Key
 * presses become bit codes through getGameAction and are kept in three fields that screens poll
 * through consumePressed, isHeld and consumeReleased, besides being pushed to onKey. Nearly all
 * state is static and shared with MenuBase and UiUtil, including the sound request trio
 * sound_number, sound_loop and music_flag set by playScene, playSfx and stopMusic. The
 * constructor fills sizes, images, strings and the current screen before it starts the thread, so
 * the loop never sees them unset.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  GameCore extends Canvas implements Runnable {
	public static Config music;


	/**
	 * Index of the requested track in the array chosen by music_flag; -1 means no track is
	 * requested.
	 */
	public static int sound_number = 0;
	public static boolean sound_loop = false;
	/**
	 * Flipped between 0 and 1 once per loop pass.
	 */
	public static int frameToggle = 0;
	
	public static int frameCount = 0;
	public static int screen_width;
	/**
	 * Screen height less the 12-pixel soft-key bar that drawStatus paints along the bottom.
	 */
	public static int game_height;
	public static int screen_height;

	public static int rowSpacing;


	public static String[] lang = {"EN", "DE", "FR", "ES", "IT", "PT"};

	public static int selected_lang = 0;

	/**
	 * Slot 0 nonzero lets music play, slot 1 sets the loop delay (30 + 30*value ms, so 60 with the
	 * default 1), slot 2 is an index into lang.
	 */
	public static int[] settings = {
		3, 1, 0, 
		0, 0};

	public static FeFish midlet;
	public static UiUtil menu;
	private Thread gameThread;
	private static boolean running = false;
	public static FontUtil font;
	public static boolean updating = true;



	public static String[] softKeyLabels;
	public static String lang_common_pause, lang_common_back;
	public static String[] lang_option_setting;
	public static String[] lang1item;
	public static Image[] numberImages;
	public static Image[] symbol_image;

	public static int form_num;
	public static int sleep_time;
	
	

	/**
	 * currentAction holds the bit of the key now down and is cleared on release; pendingAction holds the
	 * same bit until consumePressed takes it; lastKey holds the raw key code until
	 * consumeReleased takes it.
	 */
	private int currentAction, pendingAction;
	private int lastKey;
	private long lastKeyTime = 0 ;

	/**
	 * Defaults only; loadSettings replaces the seven directional, fire and soft keys from a
	 * per-device table.
	 */
	public static int soft_left_key = -5 ;
	public static int soft_right_key = -6 ;
	public static int fire_key = -7 ;
	public static int up_key = -1 ;
	public static int down_key = -2 ;
	public static int left_key = -3 ;
	public static int right_key = -4 ;
	/**
	 * 42 and 35 are the MIDP codes of the star and pound keys.
	 */
	public static int call_menu_key = 42 ;
	public static int call_battle_key = 35 ;
	public static boolean exit_midlet = false ;
	public static boolean exit_game = false ;	
	
	public static int softkey2_num = -1 ;
	public static int softKeyMode ;

	public static final String[] music_filename = {
		"house","shop","seafood_center","quay",
		"",
		"food_center_shop","village","quest", "",
		"", "battle1","","",
		"catch_big","","fail","intro", "ending"
	};
	public static final String[] music_other_filename = {
		"", "menu_ok","","","","","","","","","","","","","","",""
	};
	/**
	 * 0 plays from music_filename, 1 from music_other_filename, -1 means no request.
	 */
	public static int music_flag;

	public static boolean test_mode = false ;
	public static boolean cheatMode = false ;
	public static boolean vodafone_flag = false ;
	public static boolean  more_game = false;
	public static boolean disable_vibration = false;
	public static String propertyValue;

	public GameCore(final FeFish parent) {
		this.setFullScreenMode(true);

		midlet = parent;
		MenuBase.Input = this;
		GameCore.screen_width = getWidth();
		GameCore.screen_height = getHeight();
		game_height = GameCore.screen_height - 12;
		MenuBase.width = GameCore.screen_width;
		MenuBase.height = game_height;
		MenuBase.centerX = MenuBase.width >> 1;
		MenuBase.centerY = MenuBase.height >> 1;
		
		// Example: a 240x320 screen gives game_height 308, so rowSpacing is 4; a game_height below 210
		// gives 2.
		rowSpacing = game_height >= 210 ? 2 * 2 : 1 * 2;

		GameCore.sound_number = -1;
		GameCore.sound_loop = false;
		
		numberImages=new Image[2];
		symbol_image=new Image[3];
		// A failed load is swallowed and leaves the remaining slots null.
		try
		{
			numberImages[0]= Image.createImage("/i/small_number.png");
			numberImages[1]= Image.createImage("/i/normal_number.png");
			symbol_image[0]= Image.createImage("/i/s0.png");
			symbol_image[1]= Image.createImage("/i/s1.png");
			symbol_image[2]= Image.createImage("/i/s2.png");
		}
		catch(Exception e)
		{
		}
		GameCore.font = new FontUtil(this);
		menu = new UiUtil();
		
		UiUtil.fontName = UiUtil.decodeMessage(108);
		// Set before startGame so MenuBase.current is not null on the first loop pass.
		MenuBase.setCurrent(menu);

		int index = 0;
		GameCore.lang1item = new String[3];
		GameCore.lang1item[index++] = (UiUtil.decodeMessage(127));
		GameCore.lang1item[index++] = (UiUtil.decodeMessage(125));
		GameCore.lang1item[index++] = (UiUtil.decodeMessage(126));
		GameCore.lang_common_pause = UiUtil.decodeMessage(149);
		UiUtil.decodeMessage(148);
		GameCore.lang_common_back = UiUtil.decodeMessage(40);

		GameCore.lang_option_setting = UiUtil.decodeMessageRange(877,888);
		GameCore.softKeyLabels = UiUtil.decodeMessageRange(854,862);

		this.startGame();
	}
	/**
	 * Canvas calls this when the canvas leaves the display; the midlet suspends itself, and
	 * showNotify resumes it.
	 */
	public final void hideNotify() {
		midlet.suspendApp();
	}

	public final void showNotify() {
		midlet.resumeApp();
	}

	public final void startGame() {
		GameCore.music = new Config();
		GameCore.running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}
	public final void stopGame() {
		// The loop leaves after its current pass and then still calls destroyApp.
		GameCore.running = false;
	}
	public final void run() {
		try {
			while (GameCore.running) {
				GameCore.frameToggle ^= 1;
				GameCore.frameCount++;
				// Wraps to 0 once past 1000000 so the counter never overflows.
				if (GameCore.frameCount > 1000000) {
					GameCore.frameCount = 0;
				}
				System.currentTimeMillis();
				// Cleared by paint on the -8888 and -7777 message screens, which halts updates,
				// music starts and repaints until keyPressed sets it again.
				if (GameCore.updating) {
					MenuBase.current.update();
					Thread.yield();
					
					// playTrack sets Config.ready, so each request is started once; playSfx and
					// stopMusic clear it for the next request. It starts true, so nothing plays
					// before one of them has run.
					if (GameCore.sound_number >= 0 && !Config.ready && GameCore.settings[0] != 0 ) {
						if (GameCore.music_flag == 0) {
							GameCore.music.playTrack(GameCore.music_filename[GameCore.sound_number], GameCore.sound_loop);
						} else if (GameCore.music_flag == 1) {
							GameCore.music.playTrack(GameCore.music_other_filename[GameCore.sound_number], GameCore.sound_loop);
						}
					}
					this.repaint();
					// serviceRepaints returns only after paint has run, so each frame is drawn
					// before the thread sleeps.
					this.serviceRepaints();

				}
				// Example: settings[1] = 1 gives 60 ms; the same value is the hold delay used by
				// isHeld.
				GameCore.sleep_time = 30 + (30*settings[1]);
				if(UiUtil.exit_music){
					Thread.sleep(10);
				}
				else if(MenuBase.current==menu){
					Thread.sleep(GameCore.sleep_time);
				}
				else {
					Thread.sleep(30);
				}
				if (exit_game) {
					break;
				}
			}
			// Reached after exit_game or stopGame; an exception also leaves the loop but skips
			// this call.
			if (GameCore.midlet != null) {
				GameCore.midlet.destroyApp(true);
			}
		} catch (Exception e) {
		}
	}

	public final void requestRedraw() {
		// Covers the soft-key bar as well, unlike the game_height area.
		this.repaint(0, 0, GameCore.screen_width, GameCore.screen_height);
	}

	public final void paint(final Graphics g) {
		
				// Three modes: the logo while UiUtil.firstlaunch is set, a black message screen
				// for ids -8888 and -7777, otherwise the current screen with the soft-key bar
				// drawn over it.
				if(UiUtil.firstlaunch){
			
					UiUtil.ShowLogo(g);


				}
				else if (GameCore.menu.screen_id == -8888 || GameCore.menu.screen_id == -7777) {
					g.setColor(0);
					g.fillRect(0, 0, GameCore.screen_width, GameCore.screen_height);
					FontUtil.drawText(g, UiUtil.fontName,MenuBase.centerX, MenuBase.centerY - 10, 0x11, 0);
					// The message screen does not change, so the loop stops redrawing it;
					// keyPressed restores the flag.
					GameCore.updating = false;
				
				}
				else
				{
					MenuBase.current.paint(g);

					drawStatus(g);
				}
	}
	
	
	// maps a key code to a key bit; 0 means the key is ignored, 4096 that it is unknown
	public final int  getGameAction(int keyCode){
		// Keypad codes are tested before the device codes, so a keypad code wins over an equal
		// device code. Bits: 1 up, 2 down, 4 left, 8 right, 16 soft left or 5, 64 fire, 128
		// call_menu_key, 256 call_battle_key; soft_right_key is not listed and yields 4096.
		if(keyCode==Canvas.KEY_NUM1)return 0;
		if(keyCode==Canvas.KEY_NUM3)return 0;
		if(keyCode==Canvas.KEY_NUM7)return 0;
		if(keyCode==Canvas.KEY_NUM9)return 0;
		if(keyCode==Canvas.KEY_NUM2)return 1;
		if(keyCode==Canvas.KEY_NUM8)return 2;
		if(keyCode==Canvas.KEY_NUM4)return 4;
    	if(keyCode==Canvas.KEY_NUM6)return 8;
    	if(keyCode==GameCore.up_key)return 1;
    	if(keyCode==GameCore.down_key)return 2;
    	if(keyCode==GameCore.left_key)return 4;
    	if(keyCode==GameCore.right_key)return 8;
    	if(keyCode==Canvas.KEY_NUM0)return 0;
		if(keyCode==GameCore.call_menu_key)return 128;
		if(keyCode==GameCore.call_battle_key)return 256;
    	if(keyCode==GameCore.fire_key)return 64;
    	if(keyCode==GameCore.soft_left_key)return 16;
    	if(keyCode==Canvas.KEY_NUM5)return 16;
    	
    	return 4096;
	}
	
	public final void keyReleased(final int keyValue) {
		// Only currentAction is cleared; pendingAction and lastKey stay until they are consumed.
		currentAction = 0;
	}
	


	public final void keyPressed(final int keyValue) {

		// On the title screen with the extra-games entry shown, soft left or 5 stops music and
		// asks the platform to open the More-Url property.
		if(GameCore.more_game && (menu.screen_id == 1) && UiUtil.title_logo==4 && UiUtil.title_flash==5  && (keyValue==soft_left_key || keyValue==Canvas.KEY_NUM5)){
			
			stopMusic();
			form_num = 1;
			exit_midlet = true ;
			try{
				// platformRequest returns true when the midlet must exit before the request can
				// run; then the screen is left as is, otherwise, or on any exception, the -7777
				// message screen is shown.
				if (GameCore.midlet.platformRequest(GameCore.midlet.getAppProperty("More-Url")))
				{
				}
				else
				{
					menu.screen_id = -7777;
				}

			}
			catch(ConnectionNotFoundException  e)
			{
				menu.screen_id = -7777;		
			}
			catch(Exception e){
				menu.screen_id = -7777;		
			}
			
			return;
		}
		// On the message screens only soft left or 5 is accepted; it returns to form_num and
		// restarts the drawing loop.
		if(menu.screen_id == -8888 || menu.screen_id == -7777)
		{
			if(keyValue==soft_left_key || keyValue==Canvas.KEY_NUM5){
				exit_midlet = false ;
				// A pending track is requested as music_filename[7], looping.
				if(midlet.musicPending){					
					GameCore.sound_number = 7;
					GameCore.sound_loop = true;
					midlet.musicPending=false;
					GameCore.music_flag = 0;
				}
				menu.screen_id = form_num;
				updating = true ;

			}
		}
		else
		{
			// The press is recorded for polling and also pushed at once to the current screen with
			// both the raw code and its bit.
			currentAction = getGameAction(keyValue);
			pendingAction = currentAction;
			lastKey = keyValue;
			lastKeyTime = System.currentTimeMillis();
			if (MenuBase.current != null) {
				MenuBase.current.onKey(keyValue, currentAction);
			}
		}
	}
	public final boolean consumePressed(int key) {
		
		// Passing 0xffffffff (-1) matches any nonzero bit, including the 4096 of an unknown key
		// but not the 0 of an ignored one. Each press is reported only once.
		if (pendingAction == key || (key == 0xffffffff && pendingAction != 0)) {
			pendingAction = 0;
			return true;
		}
		return false;
	}

	public final boolean isHeld(final int key) {
		// True only once the key has been down for at least sleep_time ms, e.g. 60 ms with the
		// default setting, so a short tap never counts as held.
		if (currentAction == key
				&& System.currentTimeMillis() - lastKeyTime >= GameCore.sleep_time) {
			return true;
		}
		return false;
	}

	public final boolean consumeReleased(final int key) {
		// Compares raw key codes, not bits, and reports each press once.
		if (lastKey == key) {
			lastKey = 0;
			return true;
		}
		return false;
	}

	public final void clearInput() {
		currentAction = pendingAction = lastKey = 0;
	}
	/**
	 * Out-of-range scenes, -1 and empty entries (such as 4) clear the request instead. Example:
	 * scene 10 with loop true requests battle1 looping. Config.ready is left as it is, and the
	 * loop starts a track only while it is false.
	 */
	public static final void playScene(final int scene, final boolean loop) {
		if (scene >= music_filename.length) {
			GameCore.sound_number = -1;
			GameCore.sound_loop = false;
			GameCore.music_flag = -1;
			return;
		}
		if (scene == -1) {
			GameCore.sound_number = -1;
			GameCore.sound_loop = false;
			GameCore.music_flag = -1;
			return;
		}
		if (music_filename[scene].equals("")) {
			GameCore.sound_number = -1;
			GameCore.sound_loop = false;
			GameCore.music_flag = -1;
			return;
		}
		GameCore.sound_number = scene;
		GameCore.sound_loop = loop;
		GameCore.music_flag = 0;
		
		return;
	}

	public static final void playSfx(final int sfxId, final boolean loop) {
		// Only 1, 7 and 12 are accepted; of those only entry 1 of music_other_filename is
		// non-empty, and playTrack returns at once on an empty name.
		if(sfxId !=1&& sfxId !=7 &&sfxId !=12){
			GameCore.sound_number = -1;
			GameCore.sound_loop = false;
			GameCore.music_flag = -1;
			return ;
		}
		// Cleared so the run loop picks up this request.
		Config.ready = false ;
		GameCore.sound_number = sfxId;
		GameCore.sound_loop = loop;
		GameCore.music_flag = 1;
	}
	public static final void playSound(final int sfxId) {
		GameCore.playSfx(sfxId, false);
	}
	public static final void stopMusic() {
		GameCore.music.stopPlayer();
		Config.ready = false ;
		GameCore.sound_number = -1;
		GameCore.sound_loop = false;
		GameCore.music_flag = -1;
	}
	public static final void drawNumber(final Graphics g, final int x, final int y,
			int value, final int size, final int attr) {
		// Each digit cell is 5+size wide and 7+2*size tall in numberImages[size], whose cells run
		// from digit 0 leftwards. Example: value 305 with size 1 gives 6x9 cells, and 5, 0 and 3
		// are drawn at x, x-6 and x-12.
		final int width = 5+size;
		final int height = 7 + (size<<1);
		int offset = 0;
		// anchored right: the last digit ends at x
		if(attr==8)
		{
			offset=width;
		}
		int col = 0;
		// A do-while, so a value of 0 still draws one digit.
		do {
			final int v = value % 10;
			final int drawx = x-(col*width) -offset;
			// The clip exposes one cell and the image is shifted left by v cells, so only digit v
			// shows through.
			g.setClip(drawx, y, width, height);
			g.drawImage(GameCore.numberImages[size], drawx-(v*width),y, 0x14);		
			++col;
		} while ((value /= 10) != 0);
		// Restores the clip to the game area above the soft-key bar.
		g.setClip(0,0,GameCore.screen_width,GameCore.game_height);
		
	}		
	
	public final void drawLabel(final Graphics g,final String str,int alignment){
		// A clip twice the screen size starting off-screen, so the text is never cut.
		g.setClip(-GameCore.screen_width,-GameCore.screen_height,GameCore.screen_width <<1,GameCore.screen_height << 1);	
		int textX = 1;
		int font_attr = 4;
		if (alignment==1){
			textX= MenuBase.centerX;
			font_attr = 1;
		}
		else if (alignment==2){
			// Right-aligned assuming 6 pixels per character: a width of 240 and a 4-letter string
			// give textX = 240 - 1 - 23 = 216.
			textX = getWidth() - 1 - (str.length() * 6 - 1);
		}
		FontUtil.drawText(g,str,textX,getHeight()-11,font_attr,0);	
	}
	/**
	 * isSolid repaints the 12-pixel bar first, so the first call for a bar passes true and later
	 * calls pass false to draw over it.
	 */
	public final void drawSoftKey(final Graphics g,final int SKIndex,final int alignment,boolean isSolid) {
		g.setClip(0, 0, GameCore.screen_width, GameCore.screen_height);
		if (isSolid) {
			if (GameCore.test_mode) {
				g.setColor(20,109,0);

			}
			else
			{
				g.setColor(0);
			}
			
			g.fillRect(0, GameCore.screen_height - 12, GameCore.screen_width, 12);
		}
		// Indices 0, 1 and 5 draw symbol images at fixed spots (centre, right edge, left edge)
		// whatever alignment is; any other index draws softKeyLabels text placed by drawLabel.
		if(SKIndex==0 || SKIndex==1 || SKIndex==5){
			if(SKIndex==0){g.drawImage(symbol_image[1],GameCore.screen_width>>1,GameCore.screen_height-11,0x11);}
			else if(SKIndex==1){g.drawImage(symbol_image[2],GameCore.screen_width-2,GameCore.screen_height-11,0x18);}
			else if(SKIndex==5){g.drawImage(symbol_image[0],1,GameCore.screen_height-11,0x14);}

		}
		else{
			drawLabel(g,GameCore.softKeyLabels[SKIndex],alignment);
		}

	}
	public final void drawStatus(final Graphics g) {
		if (!UiUtil.exit_music) {
			// Each status picks one bar layout; -1 leaves an empty black bar, and a value with no
			// branch draws nothing there.
			if (softKeyMode == -1) {
				g.setClip(0, 0, GameCore.screen_width, GameCore.screen_height);
				g.setColor(0);
				g.fillRect(0, GameCore.screen_height - 12, GameCore.screen_width, 12);
			} else if (softKeyMode == 1) {
				drawSoftKey(g, 0, 1, true);
			} 
			else if (softKeyMode == 2) {
				drawSoftKey(g, 0, 1, true);
				drawSoftKey(g, 5, 0, false);  
			}
			else if (softKeyMode == 3) {
				drawSoftKey(g, 0, 1, true);
				drawSoftKey(g, 1, 2, false);  
			}
			else if (softKeyMode == 4) {
				drawSoftKey(g, 3, 0, true);
				drawSoftKey(g, 4, 2, false);  
			}
			else if (softKeyMode == 5) {
				drawSoftKey(g, 1, 2, true);
			}
			else if (softKeyMode == 6) {
				drawSoftKey(g, 6, 2, true);
			} 
			else if (softKeyMode == 7) {
				drawSoftKey(g, 0, 1, true);
				drawSoftKey(g, 6, 2, false);  
			}
			else if (softKeyMode == 8) {
				drawSoftKey(g, 0, 1, true);
				drawSoftKey(g, 5, 0, false);  
				drawSoftKey(g, 1, 2, false);  	
			}	
			else if (softKeyMode == 9) {
				drawSoftKey(g, 0, 1, true);
				drawSoftKey(g, 5, 0, false);  
				drawSoftKey(g, 8, 2, false);  	
			}
			else if (softKeyMode == 10) {
				drawSoftKey(g, 5, 0, true);
			}	
			else if (softKeyMode == 11) {
				drawSoftKey(g, 5, 0, true);
				drawSoftKey(g, 1, 2, false);  
			}	
					
		}
		// The info tag appears only on the main menu at screen ids 3, 4 (phase 0) and 4096, the
		// last one 10 pixels lower.
		if(!UiUtil.exit_music && MenuBase.current == menu){
		if (menu.screen_id == 3){
      drawInfoTag(g,0);

	}
  else if (menu.screen_id == 4){
    if(menu.phase==0){

      drawInfoTag(g,0);
    }
  }
  else if (menu.screen_id == 4096){

    if(!UiUtil.ENDING_OFF){
      drawInfoTag(g,10);
    }
  }
	}

	}
	
		public static final void  drawInfoTag(final Graphics g ,final int offset){
			// offset moves the tag down; with offset 10 its top is at game_height-11.
			MenuPanel.drawBorderedRect(g, 0,GameCore.game_height-20+offset-1,39,11,0x4455aa ,0xffffff,0x000000,1); 		
			FontUtil.drawText(g,"*:INFO.",1*2,GameCore.game_height-20+offset-1,20,0);
		}
		



	public final void loadSettings() {
		String on;
		// Each vendor code owns seven consecutive keyArr entries in the order soft left, soft
		// right, fire, up, down, left, right; an unmatched code keeps offset 0.
		final String[] vendorNames = { "NOKIA", "MOTO1", "MOTO2","MOTO3","MOTO4", "SHARP1", "SAGEM1", "SAGEM2", "LGT1" ,"BENQ"};
		final short keyArr[] =
		{
				// 0<-5 1<-6 2<-7 3<-1 4<-2 5<-3 6<-4 7<-20
				// 8<-21 9<-22 10<-1 11<-6 12<-2 13<-5
				// 14<20 15<21 16<22 17<1 18<6 19<2 20<5
				// 21<-5 22<-21 23<-22 24<-1 25<-2 26<-3 27<-4
				// 28<-5 29<-10 30<-11 31<-1 32<-2 33<-3 34<-4
				// 35<8 36<21 37<22 38<1 39<6 40<2 41<5
				// 42<-5 43<-7 44<-6 45<-1 46<-2 47<-3 48<-4
				// 49<-5 50<105 51<106 52<-1 53<-2 54<-3 55<-4
				// 56<-5 57<-202 58<-203 59<-1 60<-2 61<-3 62<-4
				// 63<-26 64<-1 65<-4 66<-59 67<-60 68<-61 69<-62

				-5, -6, -7, -1, -2, -3, -4, -20, -21, -22, -1, -6,
				-2, -5, 20, 21, 22, 1, 6, 2, 5, -5, -21, -22, -1, -2,
				-3, -4, -5, -10, -11, -1, -2, -3, -4, 8, 21, 22, 1, 6,
				2,
				5,
				-5,
				-7,
				-6,
				-1,
				-2,
				-3,
				-4,
				-5,
				105,
				106,
				-1,
				-2,
				-3,
				-4,
				-5,
				-202,
				-203,
				-1,
				-2,
				-3,
				-4,
				-26,
				-1,
				-4,
				-59,
				-60,
				-61,
				-62 };

		String vendorKey = midlet.getAppProperty("Default-Vendor-Key");

		int offset = 0;
		for (int i = 0; i < vendorNames.length; i++)
		{

			if (vendorKey.equals(vendorNames[i]))
			{
				// Example: the third code (i = 2) gives offset = 14, so soft left 20, soft right 21,
				// fire 22, up 1, down 6, left 2, right 5.
				offset = i*7;
				break;
			}
		}
		GameCore.soft_left_key = keyArr[offset];
		GameCore.soft_right_key = keyArr[offset + 1];
		GameCore.fire_key = keyArr[offset + 2];
		GameCore.up_key = keyArr[offset + 3];
		GameCore.down_key = keyArr[offset + 4];
		GameCore.left_key = keyArr[offset + 5];
		GameCore.right_key = keyArr[offset + 6];
		on = "ON";
		String flag = midlet.getAppProperty("Default-Cheat");
		// test_mode also turns the soft-key bar green.
		if (flag.equals(on)) {
			GameCore.test_mode = true;
			GameCore.cheatMode = true;
		}
		flag = midlet.getAppProperty("More-Menu");
		if (flag.equals(on)) {
			GameCore.more_game = true;
		}

		flag = midlet.getAppProperty("Force-SFC");
		if (flag.equals(on)) {
			GameCore.vodafone_flag = false;
		}
		else
		{
			GameCore.vodafone_flag = true;
		}


		flag = midlet.getAppProperty("D_Sound");
		flag.equals(on);
		
		GameCore.propertyValue = midlet.getAppProperty("D_Speed");

		if (!GameCore.propertyValue.equals("0")) {
			GameCore.propertyValue.equals("1");
		}
		
		GameCore.propertyValue = midlet.getAppProperty("Force-Language");
		
		// A listed code sets settings[2] to its lang index, e.g. FR gives 2; NONE or an unlisted
		// code keeps the current value.
		if (!GameCore.propertyValue.equals("NONE")) {
			for (int i = 0; i < lang.length; i++)
			{

				if (GameCore.propertyValue.equals(lang[i])) {
					GameCore.settings[2] = i;
					break;
				}
				else if (i == 6)
				{
					GameCore.settings[2] = 0;

				}
			}

		}



		// selected_lang follows settings[2] whether or not the language was forced.
		GameCore.selected_lang = GameCore.settings[2];
	}


}
