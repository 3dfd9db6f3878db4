/*
 * Runs the game's startup sequence, then serves as the per-frame paint and update dispatcher and
 * the driver for online account, score and achievement requests. init runs once, after the canvas
 * is current: it reads settings, shows the provider and intro splashes, loads fonts, sounds and
 * animations while raising progress, and then opens the first menu. screenState chooses what paint
 * draws and what update steps, and setScreenState changes it and loads the splash and animation
 * set 22 that several states need. pause moves play states to state 4 and sets busy and
 * pendingReload; update waits until resume clears busy. A network request starts in
 * startNetworkTask, runs in runNetworkTask, and ends in applyResult or resolveResult, which turn
 * resultCode, resultArgs and resultData into a menu screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the instance methods (init, paint, the splash and loading-bar
 * drawing) share it with static entry points such as update, pause and setScreenState.
 */
public final class GameScreen implements GameConstants {
	public static boolean identFlag;
	public static boolean levelStarting;
	public static boolean pearlFlag;
	public static String signedUrl = null;
	public static boolean debugOverlay = false;
	private static String urlSuffix = null;
	/**
	 * Shown in the debug overlay after division by 1000, so the initial value appears as 9999.
	 */
	public static long timeBudget = 9999999;
	public int sessionTimeout;
	public static MathUtil settings;
	public static boolean fontFallback = false;
	public static SoundPlayer soundPlayer;
	/**
	 * Sound id that update replays after a resume or after leaving state 4; it is replayed only
	 * when it is not -1 and musicPending is true.
	 */
	public static int pendingMusic = -1;
	public static boolean musicPending = false;
	/**
	 * Selects the branch in both paint and update; states 12, 13 and 15 (and unknown values) draw
	 * nothing and step nothing.
	 */
	public static int screenState;
	/**
	 * Filled lazily by loadSplash("/splash") in setScreenState and pause, and set to null in init
	 * once loading ends; drawSplash and drawLoadingBar draw it.
	 */
	private static Image splashImage;
	/**
	 * Intro animation created in loadProviderSplash; while it is non-null, state 3 draws the
	 * clipped progress bar with this animation over it.
	 */
	private static AnimatedSprite animPlayer;
	private static long lastFrameTime;
	public static int pendingCount;
	public static String currentLevelName;
	/**
	 * The state that pause replaced with state 4; update restores it when a key is pressed.
	 */
	private static int savedScreenState;
	/**
	 * States 6, 9 and 17 draw the loading bar unless this is -1; init sets 80, 35, -1 and finally
	 * 0 as it goes.
	 */
	public static int transitionMode;
	/**
	 * Load progress in percent, clamped to 100 in paint state 3, driving both the state-3 bar
	 * width and the loading-bar frame.
	 */
	public static int progress;
	public static int subProgress;
	public static int loadStep;
	/**
	 * Loading-bar frame for which the tick sound last played, so a sound plays only when the frame
	 * changes.
	 */
	private static int lastBarFrame;
	/**
	 * A third of a width: either the screen width or a width read from an app property in
	 * loadProviderSplash; loadTranslation passes it to the license check.
	 */
	public int providerWidth = 0;
	private Image providerImage = null;
	private int providerColor = 0;
	/**
	 * Result of AnimatedSprite.measureFrame(1, 0, 0); paint uses element 0 as an x offset and
	 * element 2 as the full bar width.
	 */
	private int[] animSizes;
	public static boolean keyControlFlag;
	public static boolean enableSoundCues = true;
	public static boolean noSound;
	public static boolean noScores;
	public static boolean noBack;
	public static boolean otherObjects;
	public static boolean noDownBorder;
	public static boolean minimalGraphics;
	public static boolean qwertyAlcatel;
	public static boolean qwertyNokia;
	public static boolean otherTransform;
	public static boolean d600Timeout;
	public static boolean flagR;
	public static boolean corbyMode;
	public static boolean nokia640;
	public static boolean flagU;
	private static boolean readJadUrl;
	public static boolean moreW240;
	public static int levelsDelta;
	public static boolean emotionGames;
	public static String emocGameUrl;
	private static boolean exitOnPlatformRequest;
	public static boolean flagX;
	public static String baseUrl;
	public static String serverHost;
	public static String serverPath;
	public static boolean flagY = true;
	/**
	 * Set by pause and consumed once by update after busy clears.
	 */
	private static boolean pendingReload;
	/**
	 * Set by init when the orientation is wrong at start; the first paint after flipScreen clears
	 * rebuilds the first menu.
	 */
	private static boolean pendingMenu = false;
	public static int prodId;
	public static int portId;
	public static int gameId;
	private static int provId;
	public static String langId;
	public static boolean gsceEnabled = false;
	/**
	 * Three parallel rows: language codes, a second comma list, and per entry the shared valueOne
	 * or valueZero instance.
	 */
	public static String[][] translateTable = null;
	/**
	 * Compared by reference (==) in loadTranslation, so translateTable[2] must hold these exact
	 * instances, not equal copies.
	 */
	private static String valueZero = "0";
	private static String valueOne = "1";
	public static boolean translateEnabled = false;
	public static boolean defaultFontFlag = false;
	private static boolean smsEnabled = false;
	/**
	 * With skipNextSound, throttles the loading-bar tick sound so repeated ticks stay at least 180
	 * ms apart.
	 */
	private long lastSoundTime = System.currentTimeMillis();
	private boolean skipNextSound = false;
	public static String moreGamesUrl = null;
	public String linkUrl = null;
	public static String frameUrl = null;
	private static String userAgentPhone = null;
	public static boolean ycRalFlag;
	public static String hcUid = null;
	public static String hcSession = null;
	public static String systemParams = "";
	public static String[] smsSettings = null;
	public static String appVersion = "1.0.0";
	public static String displayVersion = "1.0.0";
	public static boolean adsPending = false;
	public static String pendingUrl = null;
	public static boolean adMobEnabled = false;
	/**
	 * 0 accepts any shape; 1 requires height at least width, 2 requires width at least height; any
	 * other shape sets flipScreen.
	 */
	public static int orientation = 0;
	public static boolean flipScreen = false;
	/**
	 * Loaded on the first paint with flipScreen set, then kept.
	 */
	private static Image noFlipImage = null;

	/**
	 * Handed to SoundPlayer in this order; the seven empty entries hold positions 2 to 8, so
	 * "/sound/bonus_conveyer_stop" stays at position 9.
	 */
	public static String[] soundPaths = new String[] { "/sound/menu", "/sound/map", "", "", "", "", "", "", "",
			"/sound/bonus_conveyer_stop", "/sound/bonus_x2", "/sound/bonus_defrost", "/sound/bonus_fulleat",
			"/sound/bonus_spray", "/sound/bonus_turnover", "/sound/bonus_recolor", "/sound/bonus_eat_all",
			"/sound/bonus_usual", "/sound/collect_coins", "/sound/bug_click", "/sound/fruit_frost",
			"/sound/push_menu_button", "/sound/select_menu_button", "/sound/select_level", "/sound/crunch_logo",
			"/sound/pickup_yum", "/sound/yum_starts_eat", "/sound/yum_finish_eat", "/sound/yum_change_holes",
			"/sound/yum_wrong", "/sound/yum_super_ready", "/sound/yum_blows_fruit", "/sound/yum_destroy_fruit",
			"/sound/level_complete", "/sound/ability_bendy", "/sound/ability_commander", "/sound/ability_flash",
			"/sound/ability_ghost", "/sound/ability_miner", "/sound/ability_sapper", "/sound/ability_super",
			"/sound/ice_break", "/sound/level_unblocked", "/sound/yum_super_ready" };

	/**
	 * Blocks the calling thread for several seconds through the splash sleeps and loops, so it
	 * must not run on the thread that paints. Level.load comes before loadTranslation because that
	 * method reads Level.storeVersion, and loadProviderSplash comes before both because it sets
	 * providerWidth for the license check.
	 */
	public final void init() {
		Thread.yield();

		// wait until the canvas is actually shown
		do {
			Main.canvas.refresh();
			World.sleep(15L);
		} while (Display.getDisplay(Main.instance).getCurrent() != Main.canvas);

		// Provisional settings in the default language; loadTranslation replaces them once the
		// stored language is known.
		settings = new MathUtil("/translate", true, MathUtil.defaultLang);
		if (!Display.getDisplay(Main.instance).equals(MathUtil.recordTable)) {
			MathUtil.setProperty(new String(ToastMessage.codeBytes), "" + -ToastMessage.randomValue());
		}

		Screen.screenWidth = Main.canvas.getWidth();
		Screen.screenHeight = Main.canvas.getHeight();
		// -1 marks that no resize is pending; applyResize restores this marker after applying one.
		Screen.newHeight = -1;
		Screen.newWidth = -1;
		// baseHeight keeps the full height so setScreenState(1) can undo a height reduced for ads.
		Screen.lastHeight = Screen.baseHeight = Screen.screenHeight;
		loadProviderSplash();
		Level.load();
		loadTranslation();
		// Screens wider than 320 pixels get a 5-pixel top margin; setScreenState later recomputes
		// textYOffset from it (20 instead of 10 in state 17).
		Screen.topMargin = Screen.screenWidth > 320 ? 5 : 0;
		Screen.textYOffset = 10 + Screen.topMargin;
		Input.keyLeftSoft = MathUtil.getIntProperty("", -6);
		Input.keyLeftSoftAlt = MathUtil.getIntProperty("", 0);
		Input.keyRightSoft = MathUtil.getIntProperty("", -7);
		Input.keyRightSoftAlt = MathUtil.getIntProperty("", 0);
		Input.keyFire = MathUtil.getIntProperty("", 0);
		settings.getBoolean("HTCIS", false);
		debugOverlay = settings.getBoolean("", false);
		keyControlFlag = settings.getBoolean("KEY_CONTROLL", true);
		noSound = settings.getBoolean("NO_SOUND", false);
		noScores = settings.getBoolean("NO_SCORES", false);
		orientation = MathUtil.getIntProperty("ORIENT", 0);
		identFlag = settings.getBoolean("IDEN", false);
		pearlFlag = settings.getBoolean("PEARL", false);
		noBack = settings.getBoolean("NO_BACK", false);
		otherObjects = settings.getBoolean("OTHER_OBJ", false);
		flagR = settings.getBoolean("", false);
		corbyMode = settings.getBoolean("CORBY", false);
		noDownBorder = settings.getBoolean("NOT_DOWN_BORDER", false);
		minimalGraphics = settings.getBoolean("MINIMUM_GRAPHIC", false);
		qwertyAlcatel = settings.getBoolean("QWERTY_ALCATEL", false);
		qwertyNokia = settings.getBoolean("QWERTY_NOKIA", false);
		otherTransform = settings.getBoolean("OTHER_TRANSFORM", false);
		d600Timeout = settings.getBoolean("D600_TIMEOUT", false);
		nokia640 = settings.getBoolean("NOKIA_640", false);
		// Screens wider than 600 pixels set this flag whatever the setting says.
		if (Screen.screenWidth > 600) {
			nokia640 = true;
		}

		settings.getBoolean("", false);
		flagU = settings.getBoolean("", false);
		settings.getBoolean("", false);
		readJadUrl = settings.getBoolean("READ_JAD_URL", false);
		moreW240 = settings.getBoolean("MORE_W240", false);
		levelsDelta = MathUtil.getIntProperty("LEVELS_DELTA", 0);
		emotionGames = settings.getBoolean("EMOTION_GAMES", false);
		emocGameUrl = MathUtil.getProperty("Emoc_Game_Url");
		exitOnPlatformRequest = settings.getBoolean("EXIT_PLREQ", false);
		flagX = settings.getBoolean("", false);
		settings.getBoolean("MOBIROO", false);
		baseUrl = MathUtil.getProperty("BASE_URL");
		serverHost = MathUtil.getProperty("");
		serverPath = MathUtil.getProperty("");
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so
		// these four properties must be present and numeric for init to finish.
		prodId = Integer.parseInt(MathUtil.getProperty("PROD_ID"));
		portId = Integer.parseInt(MathUtil.getProperty("PORT_ID"));
		gameId = Integer.parseInt(MathUtil.getProperty("GAME_ID"));
		provId = Integer.parseInt(MathUtil.getProperty("PROV_ID"));
		langId = MathUtil.getProperty("LANG_ID");
		urlSuffix = SoundPlayer.getSetting("suffix", null);
		// loadSettings sets adMobEnabled, so the ad start check has to follow it.
		loadSettings();
		if (adMobEnabled) {
			Ads.start();
		}

		String ver;
		if ((ver = Main.instance.getAppProperty("MIDlet-Version")) != null) {
			appVersion = ver;
		}

		displayVersion = appVersion;
		// For example, version "1.2.0" with provId 7 displays as "1.2.0 (7)"; a provId of 0 or
		// less adds nothing.
		if (provId > 0) {
			displayVersion = displayVersion + " (" + provId + ")";
		}

		World.prepareFrame();
		if (translateEnabled) {
			Audio.init();
		}

		if (settings.getBoolean("COMMAND_LISTENER", false)) {
			Main.canvas.setupCommands();
		}

		// At this point the screen is still in state 3 from loadProviderSplash, so each step of 5
		// visibly widens the intro bar (5, 10, 15, 20).
		progress = 5;
		Main.canvas.refresh();
		// The ZTE_SOUND setting takes priority, then corbyMode, then the SMTYPE property's numeric
		// mode.
		soundPlayer = new SoundPlayer(Main.instance, null, soundPaths,
				settings.getBoolean("ZTE_SOUND", false) ? SoundPlayer.MODE_ZTE
						: (corbyMode ? SoundPlayer.MODE_CORBY : MathUtil.getIntProperty("SMTYPE", 0)),
				false);
		soundPlayer.setPriority(MathUtil.getProperty("SMPRIOR"));
		BitmapFont.initBanks(1);
		subProgress = 0;
		// Built only once; drawDebugOverlay and buildDebugString read one property per label.
		if (Point.labels == null) {
			Point.labels = new String[] { new String(ToastMessage.propertyKey),
					new String(ToastMessage.platformPropertyKey), new String(ToastMessage.jarSizeKey),
					new String(ToastMessage.jarUrlKey), new String((byte[]) Buffers.cachedBuffer),
					new String(ToastMessage.codeBytes) };
		}

		linkUrl = MathUtil.getProperty(new String(Main.engine.emptyBytes));
		progress += 5;
		Main.canvas.refresh();
		progress += 5;
		Main.canvas.refresh();
		BitmapFont.loadBanks(0, "font_main", null);
		progress += 5;
		Main.canvas.refresh();
		// The last argument is 8 on screens up to 400 pixels tall and 0 on taller ones.
		if (fontFallback) {
			BitmapFont.initFont(0, 16574565, 0, 1, Screen.screenHeight <= 400 && fontFallback ? 8 : 0);
		}

		if (translateEnabled && !defaultFontFlag) {
			BitmapFont.setFontMode(false, 5);
		}

		World.prepareFrame();
		transitionMode = 80;
		AnimatedSprite.loadSet("/anims", 1, null);
		// Set 10 is loaded with only the ids 7 to 12, after set 1 is loaded in full.
		byte[] animIds = new byte[] { 7, 8, 9, 10, 11, 12 };
		transitionMode = 35;
		AnimatedSprite.loadSet("/anims", 10, animIds);
		World.initWorld();
		transitionMode = -1;
		// The splash image and the intro set 0 are dropped here; setScreenState(1) loads the
		// splash again for the menu.
		splashImage = null;
		AnimatedSprite.unloadSet(0);
		setScreenState(1);
		// With the constructor's seeds (0, 11, 10) and levelsDelta 0, timers[0] becomes 1,
		// timers[2] becomes 11 - 10 = 1, and timers[9] becomes 10 + 1 = 11; with levelsDelta 4,
		// timers[2] is 5 instead.
		timers[0] += 1L;
		if (levelsDelta > 0) {
			timers[2] = levelsDelta + 1;
		} else {
			timers[2] -= timers[9];
		}

		timers[9] += timers[0];
		// paint repeats this choice of first menu when pendingMenu is set: screen 34 when the
		// record store check passes, otherwise the SOUND_Q confirm returning to screen 9; without
		// translation, screen 33.
		if (translateEnabled) {
			GameMenu.currentScreen = 9;
			if (AnimatedSprite.checkRecordStore(MathUtil.recordTable, new String(Buffers.names[0]),
					Buffers.cipherKey)) {
				GameMenu.openScreen(34);
			} else {
				MathUtil.props[4] = AnimatedSprite.checkOnline(MathUtil.recordTable,
						new String(Buffers.names[0]), Buffers.cipherKey);
				GameMenu.openConfirm(MathUtil.getProperty("SOUND_Q"), 9);
			}
		} else {
			GameMenu.openScreen(33);
		}

		progress = 0;
		subProgress = 0;
		transitionMode = 0;
		loadStep = 0;
		World.prepareFrame();
		MathUtil.props[3] = Input.checkLicense();
		World.syncState();

		// A wrong orientation at start pauses the game behind the no-flip image; pendingMenu then
		// rebuilds the menu on the first paint after the orientation fits.
		if (orientation == 1 && Main.canvas.getWidth() > Main.canvas.getHeight()
				|| orientation == 2 && Main.canvas.getWidth() < Main.canvas.getHeight()) {
			flipScreen = true;
			pendingMenu = true;
			pause();
			Main.canvas.refresh();
		}
	}

	/**
	 * Exceptions from stopping the sound are ignored so the level, sprite and world cleanup still
	 * runs.
	 */
	public static void shutdown() {
		try {
			soundPlayer.stop();
		} catch (Exception ex) {
		}

		soundPlayer = null;
		Level.clearAll();
		AnimatedSprite.clearLoaded();
		World.setLoading(true);
	}

	/**
	 * Seeds the timers that init combines (see the worked numbers there) and clears the language
	 * and font state before init runs.
	 */
	public GameScreen() {
		screenState = 0;
		translateTable = null;
		sessionTimeout = 900000;
		fontFallback = false;
		timers[0] = 0L;
		timers[2] = 11L;
		timers[9] = 10L;
		translateEnabled = false;
	}

	/**
	 * With a language list present, each code receives a row-2 flag, and the first match among the
	 * listed codes sets fontFallback. The stored language index Level.storeVersion must be a valid
	 * position in the list; when it is negative, translateEnabled stays false. Without a list, the
	 * default translation loads and its DEFFNT value sets both font flags.
	 */
	private final void loadTranslation() {
		String locList;
		if ((locList = MathUtil.getProperty("")) != null) {
			translateTable = new String[3][];
			translateTable[0] = MathUtil.split(locList, ',');
			translateTable[1] = MathUtil.split(MathUtil.getProperty(""), ',');
			translateTable[2] = new String[translateTable[0].length];

			for (int i = 0; i < translateTable[0].length; i++) {
				if ("".equals(translateTable[0][i]) || "".equals(translateTable[0][i])
						|| "".equals(translateTable[0][i])) {
					translateTable[2][i] = valueOne;
					fontFallback = true;
				} else {
					translateTable[2][i] = valueZero;
				}
			}

			if (Level.storeVersion >= 0) {
				settings = new MathUtil("/translate", true, translateTable[0][Level.storeVersion]);
				translateEnabled = true;
				// Reference comparison, valid only because row 2 holds nothing but the shared
				// valueOne and valueZero instances.
				defaultFontFlag = translateTable[2][Level.storeVersion] == valueOne;
			}
		} else {
			settings = new MathUtil("/translate", true, null);
			fontFallback = defaultFontFlag = settings.getBoolean("DEFFNT", false);
			translateEnabled = true;
		}

		// Stores the license result in props[0]; it depends on providerWidth, which
		// loadProviderSplash set earlier.
		MathUtil.props[0] = ToastMessage.verifyLicense(Main.instance, MathUtil.recordTable,
				new String(MathUtil.licenseBytes), this.providerWidth);
	}

	private void loadProviderSplash() {
		// For example, a 240-pixel screen gives 80; a positive width property overrides this with
		// a third of that property.
		providerWidth = Screen.screenWidth / 3;
		String widthKey;
		if (MathUtil.getIntProperty(widthKey = new String(new byte[] {}), 0) > 0) {
			providerWidth = MathUtil.getIntProperty(widthKey, 0) / 3;
		}

		String[] paths = new String[] { "/prov.png", "/prov2.png" };
		// Each image has its own background color, defaulting to white (0xFFFFFF).
		int[] colors = new int[] { MathUtil.getIntProperty("ProvColor", 16777215),
				MathUtil.getIntProperty("ProvColor2", 16777215) };
		screenState = 18;

		// Each provider image that loads is shown for 2 seconds in state 18; a missing image
		// raises IOException and is skipped.
		for (int i = 0; i < paths.length; i++) {
			try {
				providerImage = Image.createImage(paths[i]);
			} catch (IOException ex) {
				providerImage = null;
			}

			if (providerImage != null) {
				providerColor = colors[i];
				Main.canvas.refresh();
				World.sleep(2000L);
				providerImage = null;
				World.prepareFrame();
			}
		}

		AnimatedSprite.loadSet("/anims", 0, null);
		// State 3 is first shown with animPlayer still null, so paint draws one centered frame;
		// the intro animation starts only after the short black pause.
		screenState = 3;
		Main.canvas.refresh();
		World.sleep(2000L);
		screenState = 0;
		Main.canvas.refresh();
		World.sleep(300L);
		screenState = 3;
		animPlayer = new AnimatedSprite(0);
		animPlayer.stopAtEnd = true;
		Main.canvas.refresh();
		World.sleep(200L);

		long startTime;
		// startTime is reset every pass, so each frame waits until 50 ms have passed since its own
		// start: a frame that takes 20 ms sleeps 30 ms. The loop ends when the animation stops at
		// its end.
		for (startTime = System.currentTimeMillis(); animPlayer.playing; startTime = System.currentTimeMillis()) {
			Main.canvas.refresh();
			long elapsed;
			if ((elapsed = System.currentTimeMillis() - startTime) < 50L) {
				World.sleep(50L - elapsed);
			}
		}

	}

	public final void paint(Graphics gfx) {
		long renderStart;
		// In the wrong orientation only the no-flip image is drawn, centered on black; if it
		// cannot load, the exception is ignored and the screen stays black.
		if (flipScreen) {
			if (noFlipImage == null) {
				try {
					noFlipImage = Image.createImage("/noflip.png");
					Thread.sleep(50L);
				} catch (Throwable err) {
				}
			}

			int w = Screen.screenWidth;
			int h = Screen.screenHeight;
			gfx.setClip(0, 0, w, h);
			gfx.setColor(0);
			gfx.fillRect(0, 0, w, h);

			try {
				gfx.drawImage(noFlipImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Throwable err) {
			}
		} else {
			// Rebuilds the first menu once, after the orientation is correct again, with the same
			// choice of screen as init.
			if (pendingMenu) {
				pendingMenu = false;
				GameMenu.reset();
				if (translateEnabled) {
					GameMenu.currentScreen = 9;
					if (AnimatedSprite.checkRecordStore(MathUtil.recordTable, new String(Buffers.names[0]),
							Buffers.cipherKey)) {
						GameMenu.openScreen(34);
					} else {
						MathUtil.props[4] = AnimatedSprite.checkOnline(MathUtil.recordTable,
								new String(Buffers.names[0]), Buffers.cipherKey);
						GameMenu.openConfirm(MathUtil.getProperty("SOUND_Q"), 9);
					}
				} else {
					GameMenu.openScreen(33);
				}
			}

			renderStart = System.currentTimeMillis();
			Math.abs(renderStart - lastFrameTime);
			lastFrameTime = renderStart;
			switch (screenState) {
			case 0:
				try {
					int w = Main.canvas.getWidth();
					int h = Main.canvas.getHeight();
					gfx.setClip(0, 0, w, h);
					gfx.setColor(0);
					gfx.fillRect(0, 0, w, h);
				} catch (Exception ex) {
				}
				break;
			case 1:
				drawSplash(gfx, false);
				GameMenu.paint(gfx);
				break;
			case 2:
				World.drawWorld(gfx);
				break;
			case 3:
				gfx.setColor(0, 0, 0);
				gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				// Trace: a measured width of 200 and progress 40 give a bar 80 pixels wide,
				// revealed by clipping at half the screen width plus animSizes[0] plus 80.
				int barWidth = (animSizes = AnimatedSprite.measureFrame(1, 0, 0))[2];
				if (progress > 100) {
					progress = 100;
				}

				barWidth = barWidth * progress / 100;
				if (animPlayer == null) {
					AnimatedSprite.drawFrame(gfx, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 2, 0, 0, Graphics.HCENTER, Graphics.VCENTER);
				} else {
					gfx.setClip(0, 0, (Screen.screenWidth >> 1) + animSizes[0] + barWidth, Screen.screenHeight);
					AnimatedSprite.drawFrame(gfx, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 1, 0, 0, Graphics.LEFT, Graphics.TOP);
					gfx.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
					animPlayer.draw(gfx, Screen.screenWidth >> 1, Screen.screenHeight >> 1);
				}
				break;
			case 4:
				gfx.setColor(0, 0, 0);
				gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				drawSplash(gfx, false);
				int h;
				// The text starts one and a half line heights above the screen center: with
				// 16-pixel lines, 24 pixels above it.
				int y = (h = BitmapFont.getLineHeight(0)) + (h >> 1);
				BitmapFont.drawWrapped(gfx, 0, MathUtil.getProperty("PRESS_ON_KEY_TO_CONTINUE"),
						(Screen.screenHeight >> 1) - y, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
				break;
			case 5:
				gfx.setColor(0, 0, 0);
				gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				// Bonus loading shows the splash with the bar's last frame instead of animating
				// the bar.
				if (World.isBonus) {
					drawSplash(gfx, true);
				} else {
					drawLoadingBar(gfx);
				}

				GameMenu.paint(gfx);
				break;
			case 6:
				if (transitionMode == -1) {
					World.drawOverlay(gfx);
					if (GameMenu.pendingOpen) {
						GameMenu.paint(gfx);
					}
				} else {
					drawLoadingBar(gfx);
				}
				break;
			case 7:
				World.drawWorld(gfx);
				GameMenu.paint(gfx);
				break;
			case 8:
				World.drawWorld(gfx);
				GameMenu.paint(gfx);
				break;
			case 9:
				if (transitionMode == -1) {
					World.drawOverlay(gfx);
					if (GameMenu.pendingOpen) {
						GameMenu.paint(gfx);
					}
				} else {
					drawLoadingBar(gfx);
				}
				break;
			case 10:
				World.drawWorld(gfx);
				GameMenu.paint(gfx);
				break;
			case 11:
				gfx.setColor(0, 0, 0);
				gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				drawSplash(gfx, true);
				GameMenu.paint(gfx);
				break;
			case 12:
			case 13:
			case 15:
			default:
				break;
			case 14:
				World.drawMenuLayer(gfx);
				GameMenu.paint(gfx);
				break;
			case 16:
				drawSplash(gfx, false);
				GameMenu.paint(gfx);
				break;
			case 17:
				if (transitionMode == -1) {
					World.drawHud(gfx);
					if (GameMenu.pendingOpen) {
						GameMenu.paint(gfx);
					}
				} else {
					drawLoadingBar(gfx);
				}
				break;
			case 18:
				if (providerImage != null) {
					gfx.setClip(0, 0, Main.canvas.getWidth(),
							Main.canvas.getHeight());
					gfx.setColor(providerColor);
					gfx.fillRect(0, 0, Main.canvas.getWidth(),
							Main.canvas.getHeight());
					gfx.drawImage(providerImage, Main.canvas.getWidth() >> 1,
							Main.canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// When ads have shortened the usable height, the band below it is cleared: a
			// lastHeight of 320 and a screenHeight of 270 give a 50-pixel black band at y 270.
			if (adMobEnabled && Screen.screenHeight < Screen.lastHeight && Screen.lastHeight != 0) {
				try {
					gfx.setClip(0, 0, Screen.screenWidth, Screen.lastHeight);
					gfx.setColor(0);
					gfx.fillRect(0, Screen.screenHeight, Screen.screenWidth, Screen.lastHeight - Screen.screenHeight);
				} catch (Exception ex) {
				}
			}

			drawDebugOverlay(gfx);
			Math.abs(System.currentTimeMillis() - renderStart);
		}
	}

	/**
	 * Draws one digit per label, 1 when the property is above 0 (a missing one counts as 1), then
	 * " / " and timeBudget in thousands. For example "110111 / 9999" with the initial timeBudget.
	 */
	private static final void drawDebugOverlay(Graphics gfx) {
		if (debugOverlay && Point.labels != null && settings != null) {
			String binaryStr = "";

			for (int i = 0; i < Point.labels.length; i++) {
				binaryStr = binaryStr + (MathUtil.getIntProperty(Point.labels[i], 1) > 0 ? 1 : 0);
			}

			binaryStr = binaryStr + " / " + timeBudget / 1000L;
			int h = Font.getDefaultFont().getHeight();
			int w = Font.getDefaultFont().stringWidth(binaryStr) + 4;
			gfx.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			gfx.setColor(0);
			gfx.fillRect(5, 5, w, h);
			gfx.setColor(16777215);
			gfx.drawString(binaryStr, 7, 7, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Runs once per frame. After a pause, it blocks in the busy loop until resume, then repaints,
	 * waits 500 ms and replays the pending music outside states 2, 4 and 7. Keys are reset at the
	 * end so each press is seen by only one update.
	 */
	public static void update() {
		if (!d600Timeout && pendingReload) {
			pendingReload = false;

			while (busy) {
				World.sleep(70L);
			}

			Main.canvas.refresh();
			World.sleep(500);
			if (screenState != 2 && screenState != 4 && pendingMusic != -1 && musicPending && screenState != 7) {
				World.playSound(pendingMusic, -1);
			}

			Input.resetKeys();
		}

		long updateStart = System.currentTimeMillis();
		Screen.applyPointerState();
		switch (screenState) {
		case 0:
		case 3:
		case 12:
		case 13:
		case 15:
		default:
			break;
		case 1:
			GameMenu.tick();
			break;
		case 2:
			try {
				World.stepWorld();
			} catch (Throwable err) {
				err.printStackTrace();
			}
			break;
		case 4:
			// The paused screen stays until OK or any key is pressed.
			if (!Input.okPressed && !Input.anyKeyPressed) {
				break;
			}

			Input.resetKeys();
			screenState = savedScreenState;
			if (pendingMusic != -1 && musicPending) {
				World.playSound(pendingMusic, -1);
			}

			// A level paused in state 6 with an orientation lock is reset and redrawn at once; a
			// paused state 5 restarts loading at the next sublevel.
			if (screenState == 6 && orientation != 0) {
				setScreenState(6);
				GameMenu.reset();
				World.resetLevel();
				transitionMode = -1;
				Main.canvas.refresh();
			} else if (screenState == 5) {
				World.isBonus = false;
				World.setLoading(true);
				World.loadLevel(currentLevelName, World.levelIndex, World.levelSub + 1);
			}
			break;
		case 5:
			// Waits until both the level index and the sublevel are set.
			if (World.levelIndex == -1 || World.levelSub == -1) {
				break;
			}

			GameMenu.tick();

			try {
				// Loads the next sublevel when the game is over, or when no boards exist while the
				// menu is idle.
				if (World.gameOver || World.activeBoards == null && GameMenu.stateMode == 0) {
					Main.canvas.refresh();
					World.loadLevel(currentLevelName, World.levelIndex, World.levelSub + 1);
				}
			} catch (Throwable err) {
				err.printStackTrace();
			}

			// Once no menu is pending (or the game is over), plays the music for this level index
			// and enters play state 2.
			if (!GameMenu.pendingOpen || World.gameOver) {
				World.playSound(GameConstants.levelCounts[World.levelIndex], -1);
				setScreenState(2);
			}
			break;
		case 6:
			// Caches are cleared except while menu screen 2 is open.
			if (!GameMenu.pendingOpen || GameMenu.currentScreen != 2) {
				World.clearCaches();
			}

			GameMenu.tick();
			break;
		case 7:
			GameMenu.tick();
			if (World.actors != null) {
				// Updates only actors whose actionType is 3, walking from the last to the first.
				for (int i = World.actors.length - 1; i >= 0; i--) {
					if (World.actors[i].actionType == 3) {
						World.actors[i].update();
					}
				}
			}

			World.setTimeLimit(160);
			if (!World.multiplayer && World.particles != null) {
				World.particles.update();
			}
			break;
		case 8:
			GameMenu.tick();
			break;
		case 9:
			World.clearCaches();
			GameMenu.tick();
			break;
		case 10:
		case 11:
			GameMenu.tick();
			break;
		case 14:
			World.stepMenu();
			GameMenu.tick();
			break;
		case 16:
			GameMenu.tick();
			break;
		case 17:
			// Menu screen 32 finishes the level on every tick while it stays open.
			if (GameMenu.currentScreen == 32) {
				World.finishLevel();
			}

			GameMenu.tick();
		}

		Input.resetKeys();
		Math.abs(System.currentTimeMillis() - updateStart);
	}

	/**
	 * busy makes a second pause before resume a no-op. pendingReload is set even when Main.running
	 * is false, so update still handles the reload later.
	 */
	public static void pause() {
		if (busy) {
			return;
		}

		busy = true;
		pendingReload = true;
		if (!Main.running) {
			return;
		}

		World.sleep(50);
		// musicPending is saved before World.setActive and restored after it, so its value after
		// pause matches its value before.
		boolean savedPending = musicPending;
		World.frameDelay = 20;
		World.fastMode = true;
		World.setActive(true);
		musicPending = savedPending;
		Input.anyKeyPressed = false;
		// Only states 2 and 5, and state 6 under an orientation lock, switch to the paused state
		// 4; the splash and set 22 it draws are loaded here if needed.
		if (screenState != 4
				&& (screenState == 2 || screenState == 6 && orientation != 0 || screenState == 5)) {
			savedScreenState = screenState;
			screenState = 4;
			if (splashImage == null) {
				splashImage = loadSplash("/splash");
			}

			if (AnimatedSprite.cellData[22] == null) {
				AnimatedSprite.loadSet("/anims", 22, null);
			}
		}

	}

	/**
	 * Only clears busy; update then finishes the reload on its next call.
	 */
	public static void resume() {
		busy = false;
	}

	/**
	 * Tries stem + ".png", then stem + ".jpg", and returns null when neither loads.
	 */
	private static Image loadSplash(String stem) {
		Image img = null;

		try {
			img = Image.createImage(stem + ".png");
		} catch (Exception ex) {
			try {
				img = Image.createImage(stem + ".jpg");
			} catch (Exception ex2) {
			}
		}

		return img;
	}

	public static void setScreenState(int state) {
		// Returning to the menu restores the full height that ads may have reduced.
		if (state == 1 && adMobEnabled && Screen.screenHeight != Screen.baseHeight) {
			Screen.screenHeight = Screen.baseHeight;
		}

		// These states draw the splash or the loading bar, so both assets are ensured before the
		// state changes.
		switch (state) {
		case 1:
		case 5:
		case 6:
		case 9:
		case 11:
		case 14:
		case 16:
			if (splashImage == null) {
				splashImage = loadSplash("/splash");
			}

			if (AnimatedSprite.cellData[22] == null) {
				AnimatedSprite.loadSet("/anims", 22, null);
			}
		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
		case 15:
		case 17:
		default:
			break;
		}

		switch (state) {
		// Of all states, only 1 activates the world and starts sound 0.
		case 1:
			World.setActive(true);
			World.playSound(0, -1);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		}

		switch (state) {
		case 17:
			Screen.textYOffset = 20 + Screen.topMargin;
			break;
		default:
			Screen.textYOffset = 10 + Screen.topMargin;
		}

		screenState = state;
		World.prepareFrame();
	}

	/**
	 * The x value (width - frameWidth) >> 1 centers the bar, because - binds before >>: a
	 * 240-pixel screen and a 200-pixel frame give x 20.
	 */
	public static void drawSplash(Graphics gfx, boolean showLastFrame) {
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		gfx.drawImage(splashImage, Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		if (!showLastFrame) {
			AnimatedSprite.drawFrame(gfx, Screen.screenWidth - AnimatedSprite.getFrameWidth(22529, 0) >> 1, 0, 22529,
					0, 0, Graphics.TOP, Graphics.LEFT);
		} else {
			AnimatedSprite.drawFrame(gfx, Screen.screenWidth - AnimatedSprite.getFrameWidth(22529, 0) >> 1, 0, 22529,
					AnimatedSprite.getFrameCount(22529) - 1, 0, Graphics.TOP, Graphics.LEFT);
		}

	}

	/**
	 * Picks the bar frame from progress: with 8 frames, each frame covers 100 / 8 = 12 percent, so
	 * progress 50 gives frame 4 and progress 100 gives 8, clamped to 7.
	 */
	private void drawLoadingBar(Graphics gfx) {
		GameMenu.effectLayer.reset();
		gfx.drawImage(splashImage, Screen.screenWidth / 2, Screen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		int total = AnimatedSprite.getFrameCount(22529);
		int frame;
		// Frame 0 resets lastBarFrame so that a new load starts without a tick.
		if ((frame = progress / (100 / total)) == 0) {
			lastBarFrame = frame;
		}

		if (frame >= total) {
			frame = total - 1;
		}

		if (frame != lastBarFrame) {
			long sinceSound;
			boolean skipSound = false;
			// Within 180 ms of the last tick, calls alternate: one waits out the rest of the 180
			// ms and plays, the next skips the sound and waits not at all. Fast progress therefore
			// ticks on every other frame change.
			if ((sinceSound = Math.abs(System.currentTimeMillis() - lastSoundTime)) < 180L) {
				if (!(skipSound = skipNextSound)) {
					World.sleep(180L - sinceSound);
				}

				skipNextSound = !skipNextSound;
			} else {
				skipNextSound = false;
			}

			if (!skipSound) {
				World.playSound(24, 0);
				lastSoundTime = System.currentTimeMillis();
			}

			lastBarFrame = frame;
		}

		AnimatedSprite.drawFrame(gfx, Screen.screenWidth - AnimatedSprite.getFrameWidth(22529, 0) >> 1, 0, 22529, frame,
				0, Graphics.TOP, Graphics.LEFT);
		if (otherTransform) {
			BitmapFont.drawWrapped(gfx, 0, MathUtil.getProperty("LEVEL_LOADING"),
					AnimatedSprite.getFrameHeight(22529, 0), 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
		}

	}

	/**
	 * Online use needs the online flag plus a non-empty account name and password.
	 */
	public static final boolean canUseOnline(Level level) {
		return !Audio.onlineEnabled ? false
				: level.accountName != null && level.accountName.length() > 0 && level.accountPassword != null
						&& level.accountPassword.length() > 0;
	}

	/**
	 * Returns platformRequest's result, which in MIDP means the MIDlet must exit before the
	 * request is handled; exitOnPlatformRequest forces true. A false result costs a 1-second wait,
	 * and an exception returns false unless the flag is set.
	 */
	public static final boolean openPlatformUrl(String url) {
		boolean result = false;
		World.prepareFrame();

		try {
			if (!(result = Main.instance.platformRequest(url))) {
				World.sleep(1000L);
			}
		} catch (Exception e) {
		}

		return exitOnPlatformRequest ? true : result;
	}

	public static final void flushScreen() {
		Main.canvas.refresh();
	}

	public static final void clearMainRef(String url) {
		if (Main.exitUrl == null) {
			Main.exitUrl = null;
		}

		// Clearing Main.running is all this method changes.
		Main.running = false;
	}

	private void loadSettings() {
		// The SMS settings depend on the phone read from the system property, without a leading
		// "+", and on SLIFE. The third entry has each "[USER_AGENT]" replaced by the SMSUA
		// property, then urlSuffix appended.
		if (smsEnabled = MathUtil.getIntProperty(new String(new byte[] {}), 0) > 0) {
			if ((userAgentPhone = readUserAgent()) != null && userAgentPhone.startsWith("+")) {
				userAgentPhone = userAgentPhone.substring(1);
			}

			String uaToken = "[USER_AGENT]";
			String uaKey = "SMSUA";
			if ((smsSettings = buildSmsSettings(MathUtil.getProperty("SLIFE"), userAgentPhone)) != null) {
				smsSettings[2] = replaceAll(smsSettings[2], uaToken, MathUtil.getProperty(uaKey));
				if (urlSuffix != null) {
					smsSettings[2] = smsSettings[2] + urlSuffix;
				}
			}
		}

		if (settings.getBoolean(new String(new byte[] {}), false)) {
			String urlKey = "";
			moreGamesUrl = MathUtil.getProperty("");
			if (readJadUrl) {
				if (moreGamesUrl != null && !moreGamesUrl.startsWith("http://")
						&& !moreGamesUrl.startsWith("market://")) {
					moreGamesUrl = Main.instance.getAppProperty(moreGamesUrl);
				}
			} else if (moreGamesUrl != null
					&& !moreGamesUrl.startsWith(new String(ToastMessage.httpUrlPrefix))) {
				MathUtil.setProperty(urlKey, jadPrefix + moreGamesUrl);
				moreGamesUrl = MathUtil.getProperty(urlKey);
			}

			linkUrl = moreGamesUrl;
			// A frame URL is kept only when it starts with the URL prefix.
			if ((frameUrl = MathUtil.getProperty("UFRM")) != null
					&& !frameUrl.startsWith(new String(ToastMessage.httpUrlPrefix))) {
				frameUrl = null;
			}

			Audio.onlineEnabled = settings.getBoolean("HCOC", false);
			signedUrl = buildSignedUrl();
			Audio.secondaryFlag = settings.getBoolean("HCOCL", false);
			ycRalFlag = settings.getBoolean("YCRAL", false);
			// The secondary online flag is forced off when online play is off or the YCRAL mode is
			// set.
			if (!Audio.onlineEnabled || ycRalFlag) {
				Audio.secondaryFlag = false;
			}

			String encoded;
			if (ycRalFlag && (encoded = Main.instance.getAppProperty("")) != null) {
				String frameValue = null;
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Audio.decodeBase(encoded)));

				// read key/value pairs until the stream runs out
				try {
					while (true) {
						String key = dis.readUTF();
						String val = dis.readUTF();
						"HC-uid".equals(key);
						if ("".equals(key)) {
							hcUid = val;
						}

						if ("".equals(key)) {
							hcSession = val;
						}

						"".equals(key);
						if ("".equals(key)) {
							frameValue = val;
						}
					}
				} catch (Exception ex) {
					// The stream ends with an exception; UFRM is replaced only when all three
					// values were found.
					if (hcUid != null && hcSession != null && frameValue != null) {
						MathUtil.setProperty("UFRM", frameValue);
					}
				}
			}

			// With BOOL_SYSTEM on, YC_SYSTEM must exist, since length() is called on it; its value
			// is appended as "&system=" plus the value.
			if (settings.getBoolean("BOOL_SYSTEM", false)
					&& MathUtil.getProperty("YC_SYSTEM").length() > 0) {
				systemParams = systemParams + "&system=" + MathUtil.getProperty("YC_SYSTEM");
			}

			gsceEnabled = settings.getBoolean("GSCE", false);
			adsPending = false;
			adMobEnabled = settings.getBoolean("ADMB", false);
		}

		// Lines of the settings file take the form name: value, and the value starts two
		// characters past the colon, so "name: Off" yields "Off". An app or system property can
		// override the file. The URL is kept only when the state is on and the URL is non-empty,
		// otherwise it becomes null.
		if (MathUtil.getIntProperty("gmgPlayerX", 0) == 1) {
			int gmgState = 0;
			String gmgUrl = "";

			try {
				DataInputStream ins = new DataInputStream(Main.readResource("/GMG/GMG_settings.txt"));

				try {
					String line;
					while ((line = MathUtil.readLine(ins, false)) != null) {
						int colon;
						if ((colon = line.indexOf(':')) >= 0) {
							String key = line.substring(0, colon);
							if (key.equals("")) {
								String state = line.substring(colon + 2, line.length());
								if (state.equals("Off")) {
									gmgState = 0;
								} else if (state.equals("")) {
									gmgState = 1;
								}
							}

							if (key.equals("")) {
								gmgUrl = line.substring(colon + 2, line.length());
							}
						}
					}
				} catch (EOFException ex) {
				}

				ins.close();
			} catch (Exception ex) {
			}

			String jadState;
			if ((jadState = Main.instance.getAppProperty("")) == null) {
				jadState = System.getProperty("");
			}

			if (jadState != null) {
				if (jadState.equals("Off")) {
					gmgState = 0;
				} else if (jadState.equals("")) {
					String jadUrl;
					if ((jadUrl = Main.instance.getAppProperty("")) == null) {
						jadUrl = System.getProperty("");
					}

					if (jadUrl != null) {
						gmgState = 1;
						gmgUrl = jadUrl;
					}
				}
			}

			if (gmgState == 0 || gmgUrl.length() <= 0) {
				gmgUrl = null;
			}

			moreGamesUrl = gmgUrl;
			linkUrl = moreGamesUrl;
		}

		// Must follow the SMS block, because parseSettings reads smsEnabled and userAgentPhone; a
		// failure leaves hostSlots as it was.
		try {
			hostSlots = parseSettings(MathUtil.getProperty(new String(new byte[] {})));
		} catch (Exception ex) {
		}
	}

	/**
	 * Any Throwable from the property lookup gives null.
	 */
	private static String readUserAgent() {
		String result = null;

		try {
			result = System.getProperty(new String(userAgentKeyBytes));
		} catch (Throwable t) {
		}

		return result;
	}

	/**
	 * raw must have exactly four '%' parts, each a '|' list of the same length. A single entry
	 * applies to every phone, with a null prefix. With several entries, the first prefix that
	 * starts uaLine wins, and an entry with blank fields then gives null because the search stops
	 * there. Example: "a|b%M1|M2%P1|P2%N1|N2" with uaLine "b5" gives {"b","M2","P2","N2"}.
	 */
	private static String[] buildSmsSettings(String raw, String uaLine) {
		String[] result = null;
		String[] parts;
		if (raw != null && (parts = MathUtil.split(raw, '%')) != null && parts.length == 4) {
			String[] prefixes = MathUtil.split(parts[0], '|');
			String[] manufacturers = MathUtil.split(parts[1], '|');
			String[] providers = MathUtil.split(parts[2], '|');
			String[] numbers = MathUtil.split(parts[3], '|');
			int len = prefixes.length;
			if (manufacturers.length != len || providers.length != len || numbers.length != len) {
				return null;
			}

			if (prefixes.length == 1) {
				if (manufacturers[0].length() > 0 && providers[0].length() > 0
						&& numbers[0].length() > 0) {
					result = new String[] { null, manufacturers[0], providers[0], numbers[0] };
				}
			} else if (uaLine != null && uaLine.length() > 0) {
				for (int i = 0; i < prefixes.length; i++) {
					if (uaLine.startsWith(prefixes[i])) {
						if (manufacturers[i].length() > 0 && providers[i].length() > 0 && numbers[i].length() > 0) {
							result = new String[] { prefixes[i], manufacturers[i], providers[i], numbers[i] };
						}
						break;
					}
				}
			}

			try {
				String suffix;
				if (result != null
						&& (suffix = Main.instance.getAppProperty("HC-MP-suffix")) != null
						&& suffix.length() > 0) {
					// A non-empty HC-MP-suffix app property is appended after a space to the third
					// entry.
					result[2] = result[2] + " " + suffix;
				}
			} catch (Throwable t) {
			}
		}

		return result;
	}

	/**
	 * Replaces every occurrence by searching again from the start after each replacement:
	 * ("a[X]b[X]", "[X]", "1") gives "a1b1". A null replacement counts as "".
	 */
	private static String replaceAll(String src, String needle, String replacement) {
		if (src == null) {
			return null;
		} else {
			String result = src;
			if (needle == null) {
				return result;
			} else {
				if (replacement == null) {
					replacement = "";
				}

				try {
					int pos;
					while ((pos = result.indexOf(needle)) >= 0) {
						result = result.substring(0, pos) + replacement + result.substring(pos + needle.length());
					}
				} catch (Exception ex) {
				}

				return result;
			}
		}
	}

	/**
	 * Maps the finished task to a menu: 0 opens screen 10, 1 opens 32, 2 opens the stats from
	 * resultArgs, and 4 opens the high scores or, on failure, screen 21.
	 */
	public static final void resolveResult() {
		switch (networkTask) {
		case 0:
			GameMenu.openScreen(10);
			break;
		case 1:
			GameMenu.openScreen(32);
			break;
		case 2:
			GameMenu.openStats(resultArgs);
			break;
		case 3:
		default:
			break;
		case 4:
			if (resultCode == 0 && resultData != null) {
				Object[] data;
				// resultData is stored as {scores, ranks, names, ids}, while openHighScores takes
				// names before ranks, and ids[0] and ids[1] come last.
				int[] scores = (int[]) (data = (Object[]) resultData)[0];
				int[] ranks = (int[]) data[1];
				String[] names = (String[]) data[2];
				int[] counts = (int[]) data[3];
				GameMenu.openHighScores(scores, names, ranks, counts[0], counts[1]);
				return;
			}

			GameMenu.openScreen(21);
			break;
		}

	}

	public static final void applyResult() {
		// A task started with taskFlag set, or any non-zero code, goes to the code dialog, even
		// code 0. The one exception is task 0 after the connection failed, which still resolves
		// normally.
		if (taskFlag || resultCode != 0) {
			if (networkTask == 0 && offlineFlag) {
				resolveResult();
			} else {
				GameMenu.openDialogCode(resultCode);
			}
		} else {
			resolveResult();
		}

	}

	public static final void startNetworkTask(int taskType, boolean offlineMode) {
		// YCRAL mode supplies the stored uid and session as the account and marks it for login.
		if (ycRalFlag) {
			Level.current.accountName = hcUid;
			Level.current.accountPassword = hcSession;
			pendingSave = true;
		} else {
			pendingSave = false;
		}

		networkTask = taskType;
		retryFlag = false;
		resultCode = -1;
		resultData = null;
		// taskFlag keeps the caller's offlineMode choice, and offlineFlag is cleared so each
		// request gets a fresh connection attempt.
		taskFlag = offlineMode;
		offlineFlag = false;
		runNetworkTask();
	}

	public static final void runNetworkTask() {
		// Tasks 2 (score submit) and 4 (score fetch) may proceed without online mode; every other
		// task fails with code 1 when it is off.
		boolean simpleTask = networkTask != 2 && networkTask != 4;
		if (simpleTask && !Audio.onlineEnabled) {
			resultCode = 1;
			applyResult();
			return;
		}

		if (Audio.onlineEnabled && (networkTask == 0 && GameMenu.currentScreen != 37 || !canUseOnline(Level.current))
				&& !offlineFlag) {
			// Without credentials, opens account screen 17 and returns; the task has to be started
			// again from there.
			if (!retryFlag && GameMenu.currentScreen != 17 && !canUseOnline(Level.current)) {
				retryFlag = false;
				GameMenu.openScreen(17);
				return;
			}

			// The current credentials are saved so a failed login or registration can restore
			// them.
			savedName = Level.current.accountName;
			savedPassword = Level.current.accountPassword;
			if (!new Audio().connect()) {
				pendingSave = false;
				offlineFlag = true;
			} else {
				pendingSave = true;
			}

			World.prepareFrame();
		}

		// A failed connection ends the simple tasks with code 12.
		if (simpleTask && offlineFlag) {
			resultCode = 12;
			applyResult();
			return;
		}

		// Work is done only while progress screen 37 is shown; otherwise it opens that screen and
		// returns, so the task runs on a later call.
		if (GameMenu.currentScreen != 37) {
			GameMenu.openScreen(37);
			return;
		}

		World.sleep(500L);
		if (Audio.onlineEnabled && pendingSave) {
			resultCode = Audio.registering
					? Network.register(Level.current.accountName, Level.current.accountPassword)
					: Network.login(Level.current.accountName);
			if (resultCode != 0) {
				Level.current.accountName = savedName;
				Level.current.accountPassword = savedPassword;
			} else {
				pendingSave = false;
			}

			Audio.release();
			Level.save();
			World.sleep(200L);
		} else {
			resultCode = 0;
		}

		// The task body runs when login succeeded, when login was not needed, or when online mode
		// is off.
		if (resultCode == 0 || !Audio.onlineEnabled) {
			switch (networkTask) {
			case 0:
			case 3:
			default:
				break;
			case 1:
				if ((resultCode = Network.syncAchievements()) == 0) {
					for (int i = 0; i < Level.current.unsentAchievements.length; i++) {
						Level.current.unsentAchievements[i] = 0;
					}

					Level.save();
				}
				break;
			case 2:
				resultArgs = Network.submitScore(
						World.multiplayer ? GameMenu.duelTable : GameMenu.soloTable,
						World.multiplayer ? Level.current.pairs[1].value
								: Level.current.triples[0].value,
						World.multiplayer ? Level.current.bestRank : Level.current.lastRank);
				// A null reply gives code 1, a reply whose length is not 4 carries its error code
				// in the first element, and a 4-element reply stores the new rank.
				if (resultArgs == null) {
					resultCode = 1;
				} else if (resultArgs.length != 4) {
					resultCode = resultArgs[0];
				} else {
					if (World.multiplayer) {
						Level.current.bestRank = resultArgs[0];
					} else {
						Level.current.lastRank = resultArgs[0];
					}

					Level.save();
				}
				break;
			case 4: {
				int[] scores = new int[10];
				int[] ranks = new int[10];
				String[] names = new String[10];
				int[] ids = new int[] { 0, 0 };
				String partnerId = GameMenu.onlineMode ? GameMenu.duelTable : GameMenu.soloTable;
				int saveId = GameMenu.onlineMode ? Level.current.bestRank : Level.current.lastRank;
				// Accounts with credentials fetch scores directly; others use the delayed fetch.
				// Each fetch fills ten slots.
				if (canUseOnline(Level.current)) {
					resultCode = Network.fetchScores(Audio.networkId, partnerId, 3, saveId, 3, 3,
							scores, names, ranks, ids);
				} else {
					resultCode = Network.fetchScoresDelayed(Audio.networkId, partnerId, 3,
							saveId, 3, 3, scores, names, ranks, ids);
				}

				if (resultCode == 0) {
					resultData = new Object[] { scores, ranks, names, ids };
				}
				break;
			}
			}
		}

		// Audio's warning flag moves menu focus to item 49.
		if (Audio.warnFlag) {
			GameMenu.pendingItem = 49;
			GameMenu.focusedItem = 49;
		}

		World.prepareFrame();
		World.sleep(100L);
		GameMenu.showResultNext(0, false);
	}

	/**
	 * Decrypts raw with the cipher key and reads one UTF string, returning null when that fails.
	 * More than seven '|' parts are needed. The SMS mode copies parts 5 and 6 into slots 4 and 5;
	 * otherwise part 7 goes into slot 4. A 10-part string also matches the phone number against
	 * the ';' lists, and no phone or no match gives null.
	 */
	private static String[] parseSettings(String raw) {
		String[] result = null;
		byte[] decrypted = Cipher.decrypt(raw, Buffers.cipherKey, true);
		ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
		DataInputStream dis = new DataInputStream(bais);
		String encoded;

		try {
			encoded = dis.readUTF();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception ex) {
			}
		}

		String[] parts;
		if ((parts = MathUtil.split(encoded, '|')).length > 7) {
			result = new String[6];
			result[0] = parts[0];
			result[1] = parts[1];
			if (smsEnabled) {
				result[4] = parts[5];
				result[5] = parts[6];
			} else {
				result[4] = parts[7];
			}

			if (parts.length == 10) {
				String phone;
				if ((phone = userAgentPhone) == null) {
					return null;
				} else {
					if (phone.startsWith("+")) {
						phone = phone.substring(1);
					}

					String[] manufacturers = MathUtil.split(parts[3], ';');
					String[] providers = MathUtil.split(parts[4], ';');
					String[] numbers = MathUtil.split(parts[8], ';');
					String[] prefixes = MathUtil.split(parts[9], ';');

					// The first number prefix that starts the phone selects position i: parts
					// ";"-lists "A;B" in 3, "p;q" in 4, "33;44" in 8 and "x;y" in 9 with phone
					// "4412" give slot 1 + "B (y).", slot 2 "B" and slot 3 "q".
					for (int i = 0; i < numbers.length; i++) {
						if (phone.startsWith(numbers[i])) {
							result[1] = result[1] + manufacturers[i] + " (" + prefixes[i] + ").";
							if (smsEnabled) {
								result[1] = result[1] + " " + parts[2];
							}

							result[2] = manufacturers[i];
							result[3] = providers[i];
							return result;
						}
					}

					return null;
				}
			} else {
				if (smsEnabled) {
					result[1] = result[1] + " " + parts[2];
					result[2] = parts[3];
					result[3] = parts[4];
				}

				return result;
			}
		} else {
			return result;
		}
	}

	public static final void applyResize() {
		// Entering a wrong orientation pauses the game; leaving it clears flipScreen and busy
		// directly, so update resumes.
		if (orientation == 1 && Screen.newWidth > Screen.newHeight
				|| orientation == 2 && Screen.newWidth < Screen.newHeight) {
			flipScreen = true;
			pause();
		} else if (flipScreen) {
			flipScreen = false;
			busy = false;
		}

		// Applies the pending size and marks it consumed with -1.
		Screen.screenWidth = Screen.newWidth;
		Screen.screenHeight = Screen.newHeight;
		Screen.newHeight = -1;
		Screen.newWidth = -1;
		Main.canvas.refresh();
	}

	/**
	 * A URL is built only when the setting is on, the game is unlicensed and online mode is on,
	 * and only with positive game and provider ids and a language. The signature hashes the name,
	 * the ids, the current time and the version, and the encoded payload carries that signature
	 * and time. Any exception gives null.
	 */
	private static String buildSignedUrl() {
		if (settings.getBoolean("", false) && !GameMenu.isLicensed() && Audio.onlineEnabled) {
			if (gameId > 0 && provId > 0 && langId != null) {
				try {
					String prefix = new String(encodedName);
					String name = new String("Yumsters");
					long ts = System.currentTimeMillis();
					long sig = Buffers.hash(name + gameId + langId + provId + ts + appVersion);
					String encoded = Cipher.encode("" + gameId + "&lng=" + langId + "" + provId + "&port="
							+ sig + "" + ts + "" + appVersion);
					return prefix + encoded;
				} catch (Exception ex) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static void onTick(int timeVal, int savedCount, boolean unused) {
		// The license check runs only for a non-negative time value and a count of 10 or more.
		if (timeVal >= 0 && savedCount > 9) {
			GameMenu.checkLicense();
		}

	}

	/**
	 * The first call keeps the table's first value as the key (an empty table throws a
	 * RuntimeException) and waits for the record table. Each call then stores the next value of
	 * timers[10] (1, 2, 3, and so on) under that key.
	 */
	public static boolean registerKey(Object table) {
		if (cachedKey == null) {
			try {
				cachedKey = ((Hashtable) table).elements().nextElement();
			} catch (NoSuchElementException ex) {
				throw new RuntimeException("" + ex + " " + GameMenu.nextTrialToken());
			}

			while (MathUtil.recordTable == null) {
				World.sleep(40L);
			}
		}

		((Hashtable) table).put(cachedKey, new Long(timers[10] += 1L));
		return table == null && cachedKey == null;
	}

	/**
	 * Every label uses a positive default (3 + i), so a missing property still yields 1.
	 */
	public static String buildDebugString() {
		String result = "";

		for (int i = 0; i < Point.labels.length; i++) {
			result = result
					+ (MathUtil.getIntProperty(Point.labels[i], 3 + i) > 0 ? 1 : 0);
		}

		return result;
	}

	private static String jadPrefix;

	private static byte[] userAgentKeyBytes;

	/**
	 * Request type: 0 and 3 need no reply data, 1 syncs achievements, 2 submits a score, and 4
	 * fetches scores.
	 */
	private static int networkTask;

	/**
	 * Marks credentials that still have to be sent at login; it is cleared after a successful
	 * login.
	 */
	private static boolean pendingSave;

	/**
	 * Set by pause and cleared by resume or applyResize; update blocks while it is set.
	 */
	public static boolean busy;

	public static boolean retryFlag;

	/**
	 * -1 until a request sets it; 0 means success.
	 */
	private static int resultCode;

	private static int[] resultArgs;

	private static Object resultData;

	private static boolean taskFlag;

	public static boolean offlineFlag;

	/**
	 * Credentials in place before the connection; a failed login or registration restores them.
	 */
	private static String savedName;

	private static String savedPassword;

	private static final byte[] encodedName;

	public boolean sessionFlag = false;

	public String[] hostSlots = null;

	private byte[] emptyBytes = new byte[] {};

	public final byte[] emptyPayload = new byte[] {};

	public String sessionTag = "";

	/**
	 * Eleven slots: the constructor seeds 0, 2 and 9, init combines them, and registerKey counts
	 * with 10.
	 */
	public static final long[] timers;

	private static Object cachedKey;

	public static Object cachedBytes;

	public static final byte[][] packedBlobs;

	static {
		System.currentTimeMillis();
		busy = false;
		jadPrefix = "JADPRP-";
		userAgentKeyBytes = new byte[] {};
		networkTask = 0;
		pendingSave = false;
		retryFlag = false;
		resultCode = -1;
		resultArgs = null;
		resultData = null;
		taskFlag = false;
		offlineFlag = false;
		savedName = null;
		savedPassword = null;
		encodedName = new byte[] {};
		timers = new long[11];
		cachedKey = null;
		cachedBytes = new byte[] {};
		packedBlobs = new byte[][] {};
	}
}
