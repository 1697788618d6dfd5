/*
 * Runs the game's menu shell on top of GameScreen2. It loads packed resources from "/b" paths (an
 * image pack with the level table and sounds, a sprite pack, and the background and map images),
 * builds the game's own menu screens by id, and turns menu actions into starting, restarting or
 * resetting levels. Progress is the single unlockedLevel value: onLevelEnd raises it and
 * readExtra/writeState store it. The map screen (id 110) copies node records into a y-sorted and
 * an x-sorted array, which moveSelection searches on each direction key and drawSelection draws as
 * markers. loadGame must run first, because it fills levelData, levelCount, marker and the text
 * arrays the other methods read.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends
		GameScreen2 
{
	/**
	 * Loaded lazily by loadBackground and set to null by startGame, so it is read again the next
	 * time a menu background is drawn.
	 */
	private Image background;
	/**
	 * Loaded once by loadMap and drawn by clearBackground instead of background while the menu
	 * with id 110 is shown.
	 */
	private Image mapImage;
	
	/**
	 * Read as one byte from the level pack; it bounds level unlocking, the level list and the
	 * summary screen's last-level check.
	 */
	public int levelCount;
	
	/**
	 * Blink counter for the selected map marker, advanced once per drawSelection call and reset to
	 * 0 whenever the map screen is built.
	 */
	public int tick;
	/**
	 * Horizontal offset added to every node x in drawSelection; it is taken from levelData[0] when
	 * the map screen is built.
	 */
	public int offsetX;

	/**
	 * Four shorts per level: offset +1 is the node's x and offset +2 its y on the map.
	 */
	public short[] levelData;
	
	/**
	 * Records of five shorts each: the level's four levelData values followed by its level index,
	 * kept in ascending y order by sortByY.
	 */
	public short[] sortedByY;
	/**
	 * Same five-short records as sortedByY, kept in ascending x order by sortByX.
	 */
	public short[] sortedByX;
	/**
	 * Number of nodes on the map, equal to unlockedLevel + 1 when screen 110 is built.
	 */
	public int nodeCount;
	
	public static int counterSequence = -1;

	/**
	 * Highest level index the player may start; 0 leaves only the first level open.
	 */
	public int unlockedLevel = 0;

	public static String[] textsMain;

	public Sprite marker;
	/**
	 * Timestamp that updateLoading measures each 1500 ms loading stage from; it is reset at the
	 * start of every stage.
	 */
	public long startTime;
	
	public static String[] textsInfo;
	
	public static String[] textsMenu;

	public static String[] textsDialog;

	private int prevUnlockedLevel;

	public static String[] textsExtra;

	
	public GameScreen(GMIDlet m)
	{
		super(m);
	}

	/**
	 * Resolves "/bg" to "/b/bg" and reads it at most once. On any exception background stays null,
	 * so the next call tries again.
	 */
	public final void loadBackground()
	{
		if (background != null)
		{
			return;
		}

		DataInputStream is = null;
		try
		{
			String filename = "/bg";

			if (!filename.startsWith("/"))
			{
				filename = "/b/" + filename;
			}
			else
			{
				filename = "/b" + filename;
			}

			is = new DataInputStream(this.getClass().getResourceAsStream(filename));

			background = GMIDlet.readImage(is, -1);
			is.close();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Loads everything in a fixed order. The image pack holds an image count byte, one skipped
	 * byte, the images, a level count byte, a short length followed by that many shorts, the
	 * marker id byte, the counterSequence byte, one skipped short and then the sound data.
	 */
	public final void loadGame() {
		startTime = System.currentTimeMillis();
		System.out.println("loading....");
		// State -3 is the first loading stage, which updateLoading advances while sprites load.
		screenState = -3;
		loadResource();
		repaintNow();
	

		try
		{
			String filename = "/l";
			if (!filename.startsWith("/"))
			{
				filename = "/b/" + filename;
			}
			else
			{
				filename = "/b" + filename;
			}
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
			
			byte imageCount = dis.readByte();
			dis.readByte();
			GMIDlet.initImages(imageCount);

			// the first two images are always read
			int iteration = 0;
			GMIDlet.readImage(dis, iteration++);
			GMIDlet.readImage(dis, iteration++);
			while (iteration < imageCount)
			{
				GMIDlet.readImage(dis, iteration++);
			}

			// itemFont uses images[0], so the image pack must always hold at least one image.
			itemFont = new MenuItem(4, -1, GMIDlet.images[0]);
			itemFont.y = 0;

			levelCount = dis.readByte();
			int levelDataLength = dis.readShort();
			levelData = new short[levelDataLength];
			for (int i = 0; i < levelDataLength; i++) {
				levelData[i] = dis.readShort();
			}
			
			short markerId = dis.readByte();
			counterSequence  = dis.readByte();
			
			dis.readShort();
			Sound.load(dis);
						
			dis.close();
			
			// Saved progress is read before the languages and texts, so onSetup receives both
			// result flags.
			boolean noRecord = loadRecord();

			// load languages
			boolean loadLangRet = loadLanguages();

			DataInputStream is = null;

			String spriteFile = "/spr";
			if (!spriteFile.startsWith("/"))
			{
				spriteFile = "/b/" + spriteFile;
			}
			else
			{
				spriteFile = "/b" + spriteFile;
			}
			try
			{
				is = new DataInputStream(this.getClass().getResourceAsStream(spriteFile));

				int i;
				// Masking with 255 reads the image count as an unsigned byte, so up to 255 images
				// are allowed.
				Sprite.setImageCount(255 & is.readByte());
				Sprite.readImages(is);
				short spriteCount = is.readShort();
				Sprite.setSpriteCount(spriteCount);
				for (i = 0; i < spriteCount; i++)
				{
					Sprite ms = new Sprite();
					ms.index = i;
					ms.read(is);
					Sprite.cache[i] = ms;

					updateLoading();
				}
				// Each sprite is initialised only after all sprites are in Sprite.cache, so a
				// sprite can refer to one with a higher index.
				for (i = 0; i < spriteCount; i++)
				{
					Sprite.initSprite(i);
				}
				Sprite.flush();
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (Exception ee)
				{
				}
			}
			
			marker = Level.createSprite(markerId, true, -1);
			
			loadTexts();

			createScreen(4, null);
			
			// Blocks until updateLoading sets screenState to 2. That needs the main menu from
			// createScreen(4) and two 1500 ms stages to pass.
			while (screenState != 2)
			{
				updateLoading();
				try
				{
					Thread.sleep(20);
				}
				catch (Exception ex)
				{
				}
			}
			onSetup(noRecord, loadLangRet);

			// Slot 1 holds the splash image; once it is cleared, drawSplash returns without
			// drawing.
			GMIDlet.images[1] = null;
			
			loadMap();

			Sprite.flush();
			
			
		} catch (Exception e){}
	}
	
	/**
	 * Nothing is drawn while resourceIndex is 2. The background colour is set before the call so
	 * that super.updateScreen uses it.
	 */
	public final void updateScreen()
	{
		if (resourceIndex == 2)
		{
			return;
		}

		backgroundColor = 0x1C6ED0;
		super.updateScreen();
	}

	/**
	 * Centres images[1] on a black screen; the bit shifts halve the width and height.
	 */
	public final void drawSplash()
	{
		int dispwidth, dispheight;

		Image image;

		if ((image = GMIDlet.images[1]) == null)
		{
			return;
		}

		dispwidth = screenWidth;
		dispheight = screenHeight;

		graphics.setColor(0);
		graphics.fillRect(0, 0, dispwidth, dispheight);

		graphics.drawImage(image, dispwidth >> 1, dispheight >> 1, (Graphics.VCENTER | Graphics.HCENTER));
	}

	/**
	 * Reads "/b/map" once, as loadBackground does for "/b/bg", but prints the stack trace on
	 * failure.
	 */
	public final void loadMap()
	{
		if (mapImage != null)
		{
			return;
		}

		DataInputStream is = null;
		try
		{
			String filename = "/map";

			if (!filename.startsWith("/"))
			{
				filename = "/b/" + filename;
			}
			else
			{
				filename = "/b" + filename;
			}

			is = new DataInputStream(this.getClass().getResourceAsStream(filename));

			mapImage = GMIDlet.readImage(is, -1);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	Unlocks the next level when the flag is set and the current level is the
	last unlocked one, then shows the level summary screen.
	* */
	public final void onLevelEnd(boolean won)
	{
		// prevUnlockedLevel keeps the pre-unlock value so screen 111 can tell a replay of an older level
		// from a first win.
		prevUnlockedLevel = unlockedLevel;
		
		if (won)
		{
			if (currentLevel == unlockedLevel)
			{
				// Winning the last level leaves unlockedLevel unchanged. For example, with
				// levelCount 5 and currentLevel 4, it stays at 4.
				if (currentLevel < levelCount - 1 )
				{
					unlockedLevel = currentLevel + 1;
				}
				if (demoMode && unlockedLevel > 2) {
					unlockedLevel = 2;
				}
			}
		}
		// Level state 2 is set before the summary screen 111 is built.
		super.screenState = 2;

		setScreen(createScreen(111, mainMenu));

	}

	/**
	 * While a level runs, the superclass clears the screen. Otherwise the screen is filled black
	 * and the menu image is drawn at the screen origin.
	 */
	public final void clearBackground()
	{
		if (activeScreen != null && Level.running)
		{
			super.clearBackground();
			return;
		}
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		loadBackground();
		
		int tx = graphics.getTranslateX();
		int ty = graphics.getTranslateY();
		// Translation is undone so the image lands at 0,0 whatever translation the menu set, and
		// it is restored afterwards.
		graphics.translate(-tx, -ty);
		
		if (currentMenu != null && currentMenu.id == 110)
		{
			GMIDlet.drawImage(mapImage, 0, 0, (Graphics.LEFT | Graphics.TOP));
		}
		else
		{
			GMIDlet.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
		}
		
		graphics.translate(tx, ty);
	}

	/**
	 * Adds a type-7 label. drawSelection draws only type-7 items whose action is between 10000 and
	 * 10050, which encodes the level index.
	 */
	private void addItem(MenuScreen menu, int action) {
		MenuItem item;
		item = menu.addLabel(7, -1, null);
		item.action = action;
	}

	/**
	 * Swaps two whole five-short records. Both offsets must be multiples of 5 and lie within the
	 * array.
	 */
	public final void swapRowsByY(int first, int second) {
		short[] arr = new short[5];

		arr[0] = sortedByY[first] ;
		arr[1] = sortedByY[first + 1] ;
		arr[2] = sortedByY[first + 2] ;
		arr[3] = sortedByY[first + 3] ;
		arr[4] = sortedByY[first + 4] ;

		sortedByY[first] = sortedByY[second] ;
		sortedByY[first + 1] = sortedByY[second + 1] ;
		sortedByY[first + 2] = sortedByY[second + 2] ;
		sortedByY[first + 3] = sortedByY[second + 3] ;
		sortedByY[first + 4] = sortedByY[second + 4] ;

		sortedByY[second] = arr[0] ;
		sortedByY[second + 1] = arr[1] ;
		sortedByY[second + 2] = arr[2] ;
		sortedByY[second + 3] = arr[3] ;
		sortedByY[second + 4] = arr[4] ;
	}
	
	public final void swapColsByX(int first, int second) {
		short[] arr = new short[5];

		arr[0] = sortedByX[first] ;
		arr[1] = sortedByX[first + 1] ;
		arr[2] = sortedByX[first + 2] ;
		arr[3] = sortedByX[first + 3] ;
		arr[4] = sortedByX[first + 4] ;

		sortedByX[first] = sortedByX[second] ;
		sortedByX[first + 1] = sortedByX[second + 1] ;
		sortedByX[first + 2] = sortedByX[second + 2] ;
		sortedByX[first + 3] = sortedByX[second + 3] ;
		sortedByX[first + 4] = sortedByX[second + 4] ;

		sortedByX[second] = arr[0] ;
		sortedByX[second + 1] = arr[1] ;
		sortedByX[second + 2] = arr[2] ;
		sortedByX[second + 3] = arr[3] ;
		sortedByX[second + 4] = arr[4] ;
	}
	
	/**
	 * Bubble sort on the y value at record offset +2; it swaps only on strictly greater, so equal
	 * y values keep their order. For y values 30,10,20, the inner loop at i=10 swaps twice and
	 * gives 10,20,30; the pass at i=5 changes nothing.
	 */
	public final void sortByY() {
		int low = 0;

		int step = 5, j;
		for (int i = sortedByY.length - step; i > 0; i -= step) {
			if (sortedByY[i + 2] < sortedByY[i - step + 2]) {
				swapRowsByY(i, i - step);
			}
			j = low;
			while (j < i) {
				if (sortedByY[j + 2] > sortedByY[j + step + 2]) {
					swapRowsByY(j, j + step);
				}
				j += step;
			}
		}
	}
	
	/**
	 * Same bubble sort as sortByY, but keyed on the x value at record offset +1.
	 */
	public final void sortByX() {
		int low = 0;
		int step = 5, j;
		for (int i = sortedByX.length - step; i > 0; i -= step) {
			
			if (sortedByX[i + 1] < sortedByX[i - step + 1]) {
				swapColsByX(i, i - step);
			}
			j = low;
			while (j < i) {
				if (sortedByX[j + 1] > sortedByX[j + step + 1]) {
					swapColsByX(j, j + step);
				}
				j += step;
			}
		}
	}
	
	/**
	 * The superclass builds the screen first. Screens 4, 9 and 7 are then adjusted in place and
	 * returned; the switch runs only when super returns null.
	 */
	public final MenuScreen createScreen(int screen, MenuScreen from)
	{
		MenuScreen menu = super.createScreen(screen, from);
		MenuItem item;

		if (screen == 4)
		{
			// Index 1 is removed before index 0, so the second removal still targets the original
			// first item.
			menu.items.removeElementAt(1);
			menu.items.removeElementAt(0);
		}

		// main menu
		if (screen == 4)
		{
			// The main menu's new first item opens the level map through action 1010.
			item = new MenuItem(0, 4);
			item.action = 1010;
			menu.items.insertElementAt(item, 0);
		}
		
		// Inserts a restart item (action 17, which leads to confirmation screen 202) under the
		// first entry and makes the menu 5 pixels taller for it.
		if (screen == 9) {
			item = new MenuItem(0, 5);
			item.action = 17;
			menu.items.insertElementAt(item, 1);
			menu.height += 5;
		}
		// A reset-progress item (action 1011) is added unless the screen was opened from the
		// secondary menu.
		if (screen == 7 && from != secondaryMenu) {
			item = new MenuItem(0, 60);
			item.action = 1011;
			menu.items.addElement(item);
			
			menu.layout();
		}
		
		if (menu != null)
		{
			return menu;
		}

		switch (screen)
		{
			//submenus
		case 6: 
		// Confirmation screens: 15 returns to mainMenu with left action 4, and 6 returns to
		// secondaryMenu with left action 6.
		case 15: {

			menu = createScreen(0, from);
			item = new MenuItem(0, 23, mainMenu);
			if (screen == 15) {
				menu.addText(3, textsMenu[2], false);				
				item.action = 4;
				menu.rightSoftKey = new MenuItem(10, 24, mainMenu);
			} else {
				menu.addText(3, textsMenu[1], false);				
				item.action = 6;
				menu.rightSoftKey = new MenuItem(10, 24, secondaryMenu);
			}
			menu.leftSoftKey = item;
			
			menu.layout();			
			break;
		}

		case 8:
		case 203:{
			menu = createScreen(0, from);
			menu.flags |= 1;
			if (screen == 203) {
				// The level number shown is 1-based, so currentLevel 0 displays as 1.
				item = menu.addLabel(2, -1, textsMain[6] + " " + (currentLevel + 1));				
				item.height = 31;
			}else 
				menu.addLabel(2, 31, null);

			menu.layout();
			break;
		}
		// Level list: one item per level, each with action 1202 and its 0-based index as value.
		case 100:
			menu = createScreen(0, from);
			for (int i = 0; i < levelCount; i++) {
				item = new MenuItem(0, -1, "Level " + Integer.toString(i + 1));
				item.action = 1202;
				item.value = i;
				menu.addItem(item, item.action);
			}
			menu.rightSoftKey = new MenuItem(10, 14, from);
			menu.layout();
			break;
		// Level map: one node for each level from 0 to unlockedLevel. For example, unlockedLevel 2
		// gives three nodes with level 2 preselected. levelData must hold at least nodeCount * 4
		// shorts.
		case 110: {
			menu = createScreen(0, from);
			loadMap();
			menu.flags |= 0x24;

			if (demoMode && unlockedLevel > 2) {
				unlockedLevel = 2;
			}
			int itemNum = 0;
			int lastIndex = 0;
			for (int i = 0; i <= unlockedLevel; i++) {
				addItem(menu, 10000 + i);
				itemNum++;
			}

			lastIndex = itemNum - 1;

			nodeCount = itemNum;
			int j = 0;
			// node record: four level values followed by the level index
			sortedByY = new short[itemNum * 5];
			j = 0;
			for (int i = 0; i < itemNum * 4; i += 4) {
				sortedByY[j++] = levelData[i] ;
				sortedByY[j++] = levelData[i + 1] ;
				sortedByY[j++] = levelData[i + 2] ;
				sortedByY[j++] = levelData[i + 3] ;
				sortedByY[j++] = (short)( i / 4 ) ;
			}

			sortByY();
						
			sortedByX = new short[itemNum * 5];
			j = 0;
			for (int i = 0; i < itemNum * 4; i += 4) {
				sortedByX[j++] = levelData[i] ;
				sortedByX[j++] = levelData[i + 1] ;
				sortedByX[j++] = levelData[i + 2] ;
				sortedByX[j++] = levelData[i + 3] ;
				sortedByX[j++] = (short) (i / 4) ;
			}
			
			sortByX();
			

			// Left soft key action 12 starts the level at the menu's selectedIndex, which equals
			// the level index because nodes are added in level order.
			menu.leftSoftKey = new MenuItem(0, 6, null);
			menu.leftSoftKey.action = 12;
			menu.rightItem = null;
			menu.leftItem = null;
			menu.margin = 10;

			menu.rightSoftKey = new MenuItem(10, 14, from);
			menu.layout();
			menu.selectedItem = (MenuItem) menu.items.elementAt(lastIndex);
			menu.selectedIndex = lastIndex;

			if (levelData != null && levelData.length > 0)
			{
				tick = 0;
				offsetX = levelData[0];
			}

			break;
		}

		case 111:
		{
			menu = createScreen(0, from);
			menu.addLabel(2, -1, textsMain[6] + " " + (currentLevel + 1));
			// place is used as a 1-based offset into textsInfo starting at 16, so a value of 0
			// would read index 15.
			menu.addLabel(2, -1, textsInfo[15] + " " + textsInfo[16 + activeScreen.place - 1]);

			String line;

			// Repeat failure of an already reached level shows the retry text; otherwise the level
			// advances, unless it is the last one, in which case leftSoftKey is null and no level is
			// started.
			if (currentLevel == prevUnlockedLevel && !activeScreen.won) {
				line = textsDialog[2];
				String[] text = MenuScreen.splitText(line, menu.width - 10, 0);
				for (int ii = 0; ii < text.length; ii++)
				{
					menu.addLabel(2, -1, text[ii]);
				}
				menu.leftSoftKey = new MenuItem(0, 58);
			} else {
				if ( currentLevel < levelCount - 1) {
					line = textsDialog[3];
				}else {
					line = textsDialog[7];
				}
				String[] text = MenuScreen.splitText(line, menu.width - 10, 0);
				for (int ii = 0; ii < text.length; ii++)
				{
					menu.addLabel(2, -1, text[ii]);
				}
				if ( currentLevel < levelCount - 1 ) {
					// currentLevel moves on here, so the left key (action 1202 with value
					// currentLevel) starts the next level.
					currentLevel++;
					menu.leftSoftKey = new MenuItem(0, 6);
				} else {
					// end game
					menu.leftSoftKey = null;
				}
			}
			
			if (menu.leftSoftKey != null) {
				menu.leftSoftKey.value = currentLevel;
				menu.leftSoftKey.action = 1202;
			}
			// This check runs after the increment. In demo mode, winning level 0 makes
			// currentLevel 1, so the left key is replaced by the demo notice screen 112.
			if (demoMode && currentLevel >= 1) {
				menu.leftSoftKey = new MenuItem(10, 6, createScreen(112, mainMenu));
			}
			
			// The map screen behind the right key is built now, using unlockedLevel as onLevelEnd
			// left it.
			menu.rightSoftKey = new MenuItem(10, 59, createScreen(110, mainMenu));

			menu.layout();
			break;
		}

		case 112:
		{
			menu = createScreen(0, from);

			String line = textsDialog[0];
			String[] text = MenuScreen.splitText(line, menu.width - 10, 0);
			for (int ii = 0; ii < text.length; ii++)
			{
				menu.addLabel(2, -1, text[ii]);
			}

			
			menu.leftSoftKey = new MenuItem(10, 0, from);
			menu.layout();
			break;
		}
		case 113:
		{
			menu = createScreen(0, from);

			// The text is split at its first "*" into two paragraphs, each wrapped to the menu
			// width minus 10.
			int separator = textsDialog[8].indexOf("*");

			String line = textsDialog[8].substring(0, separator);
			String[] text = MenuScreen.splitText(line, menu.width - 10, 0);
			for (int ii = 0; ii < text.length; ii++)
			{
				menu.addLabel(2, -1, text[ii]);
			}
			
			line = textsDialog[8].substring(separator + 1);
			text = MenuScreen.splitText(line, menu.width - 10, 0);
			for (int ii = 0; ii < text.length; ii++)
			{
				menu.addLabel(2, -1, text[ii]);
			}

			// Left action 3004 goes to the superclass; right action 20001 exits the application in
			// handleAction.
			menu.leftSoftKey = new MenuItem(0, -1, textsDialog[9]);
			menu.leftSoftKey.action = 3004;
			menu.rightSoftKey = new MenuItem(0, 1, null);
			menu.rightSoftKey.action = 20001;
			
			menu.layout();
			break;
		}

		// Confirms a progress reset: left action 1012 clears progress and returns to from.
		case 201: {
			menu = createScreen(0, from);
			
			menu.addItem(new MenuItem(2, 52), 0);
			
			// submenu items
			menu.leftSoftKey = new MenuItem(0, 23, from);			
			menu.leftSoftKey.action = 1012;

			menu.rightSoftKey = new MenuItem(10, 24, from);
			
			menu.layout();
			break;
			}
		// Confirms a level restart through action 1203.
		case 202: {
			menu = createScreen(0, from);
			
			menu.addItem(new MenuItem(2, 52), 0);
				
			// submenu items
			menu.leftSoftKey = new MenuItem(0, 23, from);			
			menu.leftSoftKey.action = 1203;

			
			menu.rightSoftKey = new MenuItem(10, 24, from);
			
			menu.layout();
			break;
			}
		
		default:
		}

		// The id is set only for screens built in this switch; screens from the superclass keep
		// their own id.
		if (menu != null)
		{
			menu.id = screen;
		}

		return menu;
	}

	/**
	 * Stage -3: every 1500 ms resourceIndex is advanced; once it reaches 1, the state moves to -1
	 * and backgroundImage is dropped. Stage -1: after another 1500 ms, the state becomes 2 if
	 * mainMenu exists. Every call repaints.
	 */
	public final void updateLoading()
	{
		long d = System.currentTimeMillis() - startTime;
		if (screenState == -3 && d > 1500)
		{
			++resourceIndex;
		    if (resourceIndex >= 1) {
		        screenState = -1;
		        backgroundImage = null;
		    } else {
		    	loadResource();

		    }
		    startTime = System.currentTimeMillis();

		    repaintNow();
			return;
		}
		if (screenState == -1 && d > 1500)
		{
			if (mainMenu != null)
			{
				screenState = 2;
			}
			repaintNow();
			return;
		}
		repaintNow();
	}


	/**
	 * Only the selected map item draws, so every node is drawn once per frame: first all nodes
	 * with animation 0, then the selected one again on top.
	 */
	public final void drawSelection(Graphics g, int anchor, MenuScreen menu, MenuItem item, boolean isSelected)
	{
		if (item.type != 7) {
			return;
		}
		int ox = 0;
		int top = item.y;
		int selectedX = 0;
		int selectedY = 0;

		if ((anchor & 1) != 0) {
			// Bit 1 of the anchor shifts the origin left by half the screen width.
			ox = 0 - (screenWidth >> 1);
		}

		if (item.action >= 10000 && item.action <= 10050) {
			if (isSelected) {
				g.setClip (ox, -10, screenWidth, screenHeight) ;

				int level = item.action - 10000;

				marker.animation = 0;
								
				for (int i = 0; i < nodeCount * 4; i += 4) {

					
					int nodeX	= levelData[i + 1];
					int nodeY	= levelData[i + 2];
					
					
					marker.draw(ox + offsetX + nodeX, top + nodeY);
					if (i / 4 == level) {
						FontRenderer.drawText(	2, 
								textsMain[6] + " " + (level + 1), 
								0, 
								-3, 
								17);

						selectedX = ox + offsetX + nodeX;
						selectedY = top + nodeY;
					}

				}
				// blink the marker of the selected level
				boolean selected = true;
				// tick is compared before it increments. Frames where tick was 7, -4, -3 or -2 use
				// animation 5, and the 8 frames from -1 to 6 use animation 1, giving a 12-frame
				// cycle.
				if (tick++ == 7) {
					selected = false;
					tick = -4;
				}else if (tick < 0)
				{
					selected = false;
				}

				marker.animation = selected ? 1 : 5;
				marker.draw(selectedX, selectedY);
			}

		}

	}
		
	/**
	 * Builds a new Level, drops the menu background, shows the level title screen 203 and sets
	 * loopStage to 4.
	 */
	private void startGame()
	{
		activeScreen = new Level(this);
		background = null;
		
		setScreen(createScreen(203, null));
		loopStage = 4;
	}

	public final void handleAction(MenuItem item, MenuScreen from)
	{
		// The superclass handles the action first, even when item is null.
		super.handleAction(item, from);

		if (item == null)
		{
			return;
		}

		switch (item.action)
		{
		case 1200:
			// Outside demo mode, action 1200 does nothing here.
			if (demoMode)
			{
				loopStage = 3;
				screenState = 2;
				Sound.stop();

				if (activeScreen != null)
				{
					activeScreen.unload();
					activeScreen = null;
				}
				showDemo();
				break;
			}
			break;
			// sub menu items !
		case 1201: {// level list
			setScreen(createScreen(100, from));
			break;
		}
		case 1202: {// level selected on map
			currentLevel = item.value ;
			// The demo allows level indices 0 and 1 through this action; higher ones show screen
			// 112 without unloading the active level.
			if (demoMode && currentLevel > 1) {
				setScreen(createScreen(112, from));
				break;
			}
			System.out.println("start game!");
			if (activeScreen != null) {
				activeScreen.unload();
			}

			startGame();
			break;
		}
		case 1203: {// restart level
			System.out.println("restart game!");
			if (activeScreen != null) {
				activeScreen.unload();
			}

			startGame();
			break;
		}
		case 1012: {// reset progress
			// Progress is cleared and saved at once, then the screen in item.target is shown.
			unlockedLevel = 0;
			saveState();
			setScreen((MenuScreen) item.target);
			break;
		}
		case 1010: {// open map
			setScreen(createScreen(110, from));
			break;
		}
		case 20001:
			midlet.exitApp();
			break;
		case 1011: {// confirm progress reset
			setScreen(createScreen(201, from));
			break;
		}
		case 17: {// confirm restart
			setScreen(createScreen(202, from));
			break;
		}
		
		case 12: {// start game
			System.out.println("start game!");
			
			if (activeScreen != null) {
				activeScreen.unload();
			}
			// Here the demo blocks any level from index 1 up, and this check comes after the
			// active level is unloaded.
			currentLevel = currentMenu.selectedIndex;
			if (demoMode && currentLevel >= 1) {
				setScreen(createScreen(112, from));
				break;
			}
			startGame();
			break;
		}
		} // end switch
	}
	
	/**
	 * The selected menu index doubles as the level index for reading the current node's x and y.
	 * Keys -2/56 go down, -1/50 up, -4/54 right and -3/52 left; other keys keep the selection.
	 */
	public final void moveSelection(int key) {
		
		int newSelected = currentMenu.selectedIndex;
		
		MenuItem selectedNode = (MenuItem) currentMenu.items.elementAt(newSelected);
		if (selectedNode != null) {
			newSelected = currentMenu.selectedIndex;
			int i = newSelected;
			
			short x = levelData[i * 4 + 1];
			short y = levelData[i * 4 + 2];
			
			if (key == -2 || key == 56) {
				int smallestDist = -1;
				int nearest = -1;

				int len = sortedByY.length ;
				for (i = 0; i < len ; i += 5) {
					int px = sortedByY[i + 1];
					int py = sortedByY[i + 2];

					// Find the node below
					try {
						if (py > y) {							

							// A difference from Math.abs is never below -1, so only the first node
							// below is taken in ascending y order: the one with the next larger y.
							// For example, at y 40 with nodes at 10, 50 and 70, the node at 50 is
							// chosen.
							if ((Math.abs(py - y) < -1
							&& Math.abs(py - y) < smallestDist
							|| nearest == -1)
							&& (nearest == -1 
							|| smallestDist > Math.abs(px - x))) {
								smallestDist = Math.abs(px - x);
								nearest = i;
							}
						}
					}catch (Exception ex) {
						System.out.println("Exception");
					}
				}
				
				// Wraps to the first record of the y-sorted array when no lower node was chosen.
				if (nearest == -1) {
					newSelected = sortedByY[4];
				} else {
					newSelected = sortedByY[nearest + 4]; // level index of the node
				}
			}
			if (key == -1 || key == 50) {			
				int smallestDist = -1;
				int smallestY = -1;
				int nearest = -1;
			
				// Search from the bottom
				for (i = sortedByY.length - 5; i >= 0; i -= 5) {

					
					int px = sortedByY[i + 1];
					int py = sortedByY[i + 2];

					if (py < y) { //Node is higher than current
						// The scan runs in descending y, so a later candidate never has a smaller
						// vertical gap than the kept one. The first node above is chosen; with
						// none above, selection wraps to the node with the largest y.
						if ((Math.abs(py - y) < smallestDist
						&& Math.abs(py - y) < smallestY 
						|| nearest == -1)
						&& (nearest == -1 
						|| smallestDist > Math.abs(px - x))) {
							nearest = i;
							smallestDist = Math.abs(px - x);
							smallestY = Math.abs(py - y);
						}
					}
				}

				if (nearest == -1) {							
					newSelected = sortedByY[sortedByY.length - 5 + 4];
				} else {
					newSelected = sortedByY[nearest + 4]; // level index of the node
				}
			}
			
			if (key == -4 || key == 54) {		
				int smallestDist = -1;
				int smallestY = -1;
				int nearest = -1;

				int len = sortedByX.length ;
				for (i = 0; i < len; i += 5) {
					int px = sortedByX[i + 1];
					int py = sortedByX[i + 2];
					
					//Find right
					if ((px > x)) {			
						// smallestY stays -1 in this branch, so only the first node to the right
						// is taken: the one with the next larger x.
						if ((Math.abs(px - x) < smallestDist
						&& Math.abs(px - x) < smallestY 
						|| nearest == -1)
						&& (nearest == -1 
						|| smallestDist > Math.abs(py - y))) {
							smallestDist = Math.abs(py - y);
							nearest = i;
						}
					}
				}
				
				// With no node to the right, selection wraps to the first record of the x-sorted
				// array.
				if (nearest == -1) {
					newSelected = sortedByX[4];
				} else {
					newSelected = sortedByX[nearest + 4]; // level index of the node
				}
			}
			
			if (key == -3 || key == 52) {		
				int smallestDist = -1;
				int smallestY = -1;
				int nearest = -1;

				int len = sortedByX.length;
				for (i = len - 5; i >= 0; i -= 5) {
					int px = sortedByX[i + 1];
					int py = sortedByX[i + 2];
					
					//Find left
					if ((px < x)) {			
						// As for the right key, only the first node to the left is taken: the one
						// with the next smaller x.
						if ((Math.abs(px - x) < smallestDist
						&& Math.abs(px - x) < smallestY 
						|| nearest == -1)
						&& (nearest == -1 
						|| smallestDist > Math.abs(py - y))) {
							smallestDist = Math.abs(py - y);
							nearest = i;
						}
					}
				}
				
				int candidate = (nearest == -1) ? newSelected : sortedByX[nearest + 4]; // level index of the node
				// When a node on the left was found, it is selected. With none found, selection
				// wraps to the node with the largest x, unless the map has only one node.
				if (x >= sortedByX[nearest + 1] && candidate != newSelected || sortedByX.length <= 5) {
					newSelected = candidate;
				} else {
					newSelected = sortedByX[sortedByX.length - 5 + 4];
				}
			}
			
			currentMenu.selectedItem = (MenuItem) currentMenu.items.elementAt(newSelected);
			currentMenu.selectedIndex = newSelected;
					
		}
	
	}
	
	public final void handleCommand(int command)
	{
		// After a sound interruption the music timer is reset, except while the secondary menu is
		// shown.
		if (Sound.wasInterrupted) {
			Sound.wasInterrupted = false;
			
			if (currentMenu != secondaryMenu) {
				musicStartTime = System.currentTimeMillis();
			}
		}
		
		// On the map screen, direction keys move between nodes before the superclass handles the
		// command.
		if (currentMenu != null && currentMenu.id == 110) {
			moveSelection(command);
		}
		
		super.handleCommand(command);
	}
	/**
	 * Translation is cleared so the text positions below are screen coordinates. Anchor 17 is
	 * HCENTER|TOP, and 24 is RIGHT|TOP, for the demo label in the top-right corner.
	 */
	public final void onPaintDone()
	{
		Graphics g = GMIDlet.graphics;
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		if (currentMenu.id == 9) {

			String text = textsMenu[0];
			FontRenderer.drawText(	0, 
					text, 
					getWidth() >> 1, 
					35, 
					17);
		}
		if (currentMenu.id == 4000) {
			String text = texts[31];
			FontRenderer.drawText(	0, 
					text, 
					getWidth() >> 1, 
					getHeight() >> 1, 
					17);
		}
		
		if (demoMode)
		{			
			String text = textsDialog[1];
			
			FontRenderer.drawText(	0, 
					text, 
					(getWidth()) - 5, 0, 
					24);
		}
		
	}
	/**
	 * Saved progress is one signed byte, matching writeState.
	 */
	public final void readExtra(DataInputStream dis) throws Exception {
		unlockedLevel = dis.readByte();
	}
	public final void writeState(DataOutputStream dos) throws Exception {
		dos.writeByte(unlockedLevel);
	}
	
	/**
	 * The string arrays must come in this stream order: one skipped, main, two skipped, info, one
	 * skipped, menu, dialog, extra. If an IOException occurs, the arrays not yet read keep their
	 * earlier values, and texts[57] is set only after every read succeeds.
	 */
	public final void loadStrings(DataInputStream dis) {
		super.loadStrings(dis);
		try {
			readStringArray(dis);
			
			textsMain = readStringArray(dis);
			
			readStringArray(dis);
		
			readStringArray(dis);
			textsInfo = readStringArray(dis);
			readStringArray(dis);
			textsMenu = readStringArray(dis);
			
			textsDialog = readStringArray(dis);
			
			textsExtra = readStringArray(dis);
			texts[57] = "Quick start";
		} catch (IOException ex){
			
		}
	}

	public final void onCode(String code) {
		// Code "551" ends the active level at once with place 1 and phase 2.
		if (code.equals("551")) {
			if (activeScreen != null) {
				activeScreen.place = 1;
				activeScreen.phase = 2;
				activeScreen.phaseTimer = 0;
				activeScreen.updateFinal();
			}
			
		}
	}
}
