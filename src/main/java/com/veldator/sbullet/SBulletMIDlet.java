package com.veldator.sbullet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActorSprite;
import unnamed.Board;
import unnamed.Bullet;
import unnamed.Constants;
import unnamed.Font;
import unnamed.FrameAnimation;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.LoadingScreen;
import unnamed.MenuScreen;
import unnamed.ResourceManager;
import unnamed.SmallFont;
import unnamed.SoundManager;
import unnamed.Storage;
import unnamed.TextDecoder;
import unnamed.Tokenizer;

public class SBulletMIDlet extends MIDlet implements Runnable
{
	public static final int screenWidth = Constants.SCREEN_WIDTH;
	public static final int screenHeight = Constants.SCREEN_HEIGHT;
	public static final int[] skyRects = { 370606144, 121634816, 54200582, 71307264 };
	private Thread gameThread;
	public int state = 0;
	
	public static TextDecoder textCodec = new TextDecoder("^^ABC^DEF^GHI^JKL^MNO\u00d1^PQRS^TUV^WXYZ");
	private Display display;
	public static ActorSprite hero;
	/** Current level index */
	public int level = 0;
	/** Current stage index */
	public int stage = 0;
	/** Player score */
	public int score = 0;
	/** Height of the floor tile */
	public int floorHeight;
	/** Length of the stage, in floor tiles */
	public byte stageLength;
	/** Number of the wall tiles drawn in turn along the floor */
	public byte wallTileCount;
	public byte[] firstTileIds;
	/** Number of sprite sheets in the graphics file */
	public byte sheetCount;
	/** Head of the linked sprite list */
	public static Bullet firstSprite = null;

	public boolean useAltGraphics = false;

	/** Floor tile at the left edge of the view, and how far into it the view starts */
	public int floorTile;
	public int floorOffset;
	/** Pixels the stage has scrolled */
	public static int scrollX;
	/** Board sprite list */
	public Vector spriteList;
	public boolean noLifeLost = true;
	/** Sets if the game music is allowed to play */
	public boolean musicEnabled = true;
	/** Ids for the different sound files */
	public int menuMusicId;
	public int gameMusicId;
	public int cutSceneMusicId;
	/** Highest level reached by the player */
	public int highestLevel;
	public boolean levelsUnlocked = false;
	public byte waveCount;
	public byte[][] waves;
	/** Number of actors spawned in this level */
	public int spawnCount = 0;
	/** Milliseconds the hero has blinked since it lost a life */
	public int blinkTimer = 0;
	/** Level Image objects */
	public Image levelImage;
	public Image skyImage;
	public Image objectsImage;
	public Image arrowsImage;
	public Image buttonsImage;
	public Image goImage;
	public Image titleImage;
	public Image menuBkgImage;
	public Image finishImage;
	public Image[] introImages;
	public FrameAnimation eyeSprite;
	/** small font */
	public static Font smallFont = new SmallFont(ResourceManager.getInstance().getImage("smallfont.png"));
	public static Font smallFontRed;
	public static int kills;
	public Board board;
	public GameScene gameScene;
	public MenuScreen menuScreen;
	public boolean isGameOver = false;
	public static Random random = new Random(System.currentTimeMillis());
	// Level and sprite data structures
	public static short[][] partOffsets;
	public static int[][] clipRects;
	public static Image[] spriteImages;
	public static byte[][][][] frameData;
	public static int[] tileRects;
	public static FrameAnimation[] backgroundAnimations;
	public int floorWidth;
	public int tileRowCount;
	public byte[] tileVariants;
	public byte[] tileWidths;
	/** High score table */
	public int[] highScores = new int[5];
	/** Pool of reusable actor sprites */
	public ActorSprite[] actorPool;
	/** Flags a new level setup */
	public boolean loadAll = true;
	/** Time the GO sign last blinked; 0 while it is off */
	public long goBlinkTime = 0;
	public int gameMode = 6;
	public int sceneIndex = 0;
	public int deathTimer;
	public boolean palette7Applied = false;
	public boolean palette5Applied = false;
	public boolean palette3Applied = false;
	public boolean isStarted = false;
	public volatile boolean isPaused = false;

	/** Constructor */
	public SBulletMIDlet()
	{
		this.display = Display.getDisplay(this);
		this.display.setCurrent(GameScreen.display);
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public final void startApp()
	{
	}

	public final void pauseApp()
	{
	}

	public final void resume()
	{
		this.isPaused = false;
		if(this.isStarted)
		{
			// Music comes back only after init has finished and a title screen exists. gameMode 6
			// selects the cut-scene theme.
			if(this.musicEnabled && this.menuScreen != null)
			{
				if(this.gameMode == 6)
				{
					this.playMusic(this.cutSceneMusicId);
				}
				else
				{
					this.playMusic(this.menuMusicId);
				}
			}
		}
	}

	public final void pause()
	{
		// Before init finishes there is no game or sound state to pause.
		if(this.isStarted)
		{
			this.isPaused = true;
			if(this.board != null)
			{
				this.board.pause(System.currentTimeMillis());
			}
			SoundManager.getInstance().stopAll();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	private final void quit()
	{
		try
		{		
			this.notifyDestroyed();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the user save data
	 */
	public final void loadSave()
	{
		String saveString = Storage.load("SBSaveDat");

		// An empty save string means no record yet, so the defaults are kept.
		if(saveString.equals(""))
		{
			this.highestLevel = 0;
			int i;
			for( i = 0; i < 5; i++)
			{
				this.highScores[i] = 0;
			}

			return;
		}

		// Seven ';'-separated numbers are expected, in the order written by saveData.
		Tokenizer tokenizer = new Tokenizer(saveString, ';');
		this.highestLevel = Integer.parseInt(tokenizer.nextToken());

		for(int index = 0; index < 5; index++)
		{
			this.highScores[index] = Integer.parseInt(tokenizer.nextToken());
		}

		int music = Integer.parseInt(tokenizer.nextToken());
		if(music == 0)
		{
			this.musicEnabled = false;
		}
	}

	/**
	 * Saves user data
	 */
	public final void saveData()
	{
		// The save is "highest;s1;s2;s3;s4;s5;music;". For example, level 3 with scores 100 and 80
		// and music on gives "3;100;80;0;0;0;1;".
		int num = this.highestLevel > this.level ? this.highestLevel : this.level;
		StringBuffer buffer = new StringBuffer().append(num).append(';');
		for(int i=0; i<5; i++)
		{
			buffer.append(this.highScores[i]).append(';');
		}
		if(this.musicEnabled)
			buffer.append(1);
		else
			buffer.append(0);
		buffer.append(';');

		Storage.save("SBSaveDat", buffer.toString());
	}

	/**
	 * This method loads the level map data and its sprite objects
	 */
	public final void loadLevel()
	{
		try
		{
			// Both streams are wrapped around whole resource buffers, so loadSpriteSheet can call
			// reset() on the graphics reader to return to byte 0 for every sheet it reads.
			ByteArrayInputStream mByteStream = new ByteArrayInputStream(ResourceManager.getInstance().getData("SBGraphics.dat"));
			DataInputStream mInputStream = new DataInputStream(mByteStream);

			ByteArrayInputStream mapByteStream = new ByteArrayInputStream(ResourceManager.getInstance().getData("SBMap.dat"));
			DataInputStream mapInputStream = new DataInputStream(mapByteStream);

			// Create the data structures for this level
			partOffsets = new short[this.sheetCount][];
			clipRects = new int[this.sheetCount][];
			frameData = new byte[this.sheetCount][][][];

			// Set the seek pointer at the specified offset form the file header
			mapInputStream.readByte();
			mapInputStream.skipBytes(this.level << 2);

			// Check the current level information
			mapInputStream.skipBytes(mapInputStream.readInt());
			byte rowCount = mapInputStream.readByte();

			this.tileWidths = new byte[rowCount];
			this.tileVariants = new byte[rowCount];
			this.firstTileIds = new byte[rowCount];
			this.tileRowCount = this.tileWidths.length;
			byte data;
			// Grab the level board layout data
			for(int i = 0; i < rowCount; i++)
			{
				this.tileVariants[i] = mapInputStream.readByte();
				this.tileWidths[i] = mapInputStream.readByte();
				this.firstTileIds[i] = mapInputStream.readByte();
			}

			// Create the array of tile rectangles for this level
			byte tileRectCount = mapInputStream.readByte();
			tileRects = new int[tileRectCount];
			for(int i = 0; i < tileRectCount; i++)
			{
				tileRects[i] = mapInputStream.readInt();
			}
			// Bytes 2 and 3 of the first tile rectangle, the floor tile, hold its width and height, so
			// at least one tile rectangle is needed here.
			this.floorWidth = FrameAnimation.getUnsignedByte(tileRects[0], 2);
			this.floorHeight = FrameAnimation.getUnsignedByte(tileRects[0], 3);

			this.stageLength = mapInputStream.readByte();
			this.wallTileCount = mapInputStream.readByte();

			// Create the background animations
			byte spriteCount = mapInputStream.readByte();
			backgroundAnimations = new FrameAnimation[spriteCount];

			for(int i = 0; i < spriteCount; i++)
			{
				int res = mapInputStream.readInt();
				// Byte 0 of each background animation record selects the sprite sheet. Byte 1 is a
				// horizontal offset in units of 4, and byte 3 set to 1 marks state 4.
				int level = FrameAnimation.getUnsignedByte(res, 0);

				loadSpriteSheet(level, 0, mInputStream);
				backgroundAnimations[i] = new FrameAnimation(this.levelImage, level, true, clipRects, partOffsets, frameData);
				backgroundAnimations[i].offsetX = FrameAnimation.getUnsignedByte(res, 1) << 2;
				backgroundAnimations[i].offsetY = FrameAnimation.getUnsignedByte(res, 2);
				if(FrameAnimation.getUnsignedByte(res, 3) == 1)
				{
					backgroundAnimations[i].state = 4;
				}
				else
				{
					// When byte 3 is not 1 the horizontal offset is doubled again. Byte 1 = 5
					// gives 20, or 40 after this shift.
					backgroundAnimations[i].offsetX <<= 1;
				}
			}

			/** Load the object sprites */
			loadSpriteSheet(15, 0, mInputStream);
			loadSpriteSheet(16, 0, mInputStream);
			// Set the seek pointer at the specified stage file
			mapInputStream.skip(this.stage << 2);
			mapInputStream.skipBytes(mapInputStream.readInt());

			// Load the waves of the stage
			waveCount = mapInputStream.readByte();
			// When loadAll is false the animation bytes are still read, to keep the stream
			// position, but they are not stored. The sheet loads below then use the wave
			// arrays kept from the earlier load.
			if (this.loadAll)
			{
				waves = new byte[waveCount][];
			}

			byte count;
			for(int i = 0; i < waveCount; i++)
			{
				data = mapInputStream.readByte();
				count = mapInputStream.readByte();
				if (this.loadAll)
				{
					// The layout is one header byte followed by count groups of 4 bytes. Bytes 0
					// and 1 of each group are the sheet index and the tint switch passed to
					// loadSpriteSheet.
					this.waves[i] = new byte[1 + (count << 2)];
					this.waves[i][0] = data;
				}

				for(int j = 1; j <= count << 2 ; j += 4)
				{
					byte index;
					for(index = 0; index < 4; index++)
					{
						data = mapInputStream.readByte();
						if(loadAll)
						{
							this.waves[i][j + index] = data;
						}
					}

					if(loadAll || waves[i] != null)
					{
						loadSpriteSheet(this.waves[i][j], this.waves[i][j + 1], mInputStream);
					}
				}
			}

			if(this.level == 2 && this.stage == 3)
			{
				loadSpriteSheet(6, 0, mInputStream);
			}

			// Add the new board sprites
			spriteCount = mapInputStream.readByte();
			short[] mSpriteData = new short[4];
			for(int i = 0; i < spriteCount; i++)
			{
				for(int j = 0; j < 4; j++)
				{
					mSpriteData[j] = mapInputStream.readShort();
				}
				// Short values are passed as sheet indexes, so each type has to fit the clipRects
				// array sized by sheetCount.
				loadSpriteSheet(mSpriteData[0], mSpriteData[1], mInputStream);
				if (loadAll)
				{
					this.spawnSprite(mSpriteData);
				}
			}

			if (this.loadAll)
			{
				// Create the hero sprite
				this.createHero();
			}

			mapInputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (this.loadAll)
		{
			this.initActorPool();
		}
	}

	/**
	 * Use this method for the level switch of clean unused data
	 */
	private final void clearLevelData()
	{
		tileRects = null;
		clipRects = null;
		partOffsets = null;
		frameData = null;
		spriteImages = null;
		backgroundAnimations = null;
	}

	/**
	 * Returns the image data, recolored with the alternate palette of the given sprite type
	 */
	public final byte[] loadTinted(String imageType, int index)
	{
		byte[] tempArray = ResourceManager.getInstance().getData(imageType);
		ResourceManager.getInstance().release(imageType);
		switch(index)
		{
			case 3:
			case 4:
				if(!this.palette3Applied)
				{
					short[][] palette3 = { { 13, 0xAB, 0x36, 13 } };
					Storage.recolor(tempArray, palette3);
					this.palette3Applied = true;
				}
				break;

			case 5:
				if(!this.palette5Applied)
				{
					short[][] palette5 = { { 2, 13, 116, 2 }, { 4, 4, 183, 0 }, { 3,3,72, 0 }, { 5,136,255,117 } };
					Storage.recolor(tempArray, palette5);
					this.palette5Applied = true;
				}
				break;

			case 7:
				if(!this.palette7Applied)
				{
					short[][] palette7 = { { 3, 12, 92, 134 }, { 6, 46, 160, 240 } };
					Storage.recolor(tempArray, palette7);
					this.palette7Applied = true;
				}
				break;
		}

		return tempArray;
	}

	/**
	 * Returns the image data, restored to the original palette of the given sprite type
	 */
	public final byte[] loadUntinted(String imageType, int index)
	{
		byte[] tempArray = ResourceManager.getInstance().getData(imageType);
		ResourceManager.getInstance().release(imageType);
		switch(index)
		{
			case 3:
			case 4:
				if(this.palette3Applied)
				{
					short[][] palette3 = { { 13, 0x4b, 128 - 18, 0 } };
					Storage.recolor(tempArray, palette3);
					this.palette3Applied = false;
				}
				break;

			case 5:
				if(this.palette5Applied)
				{
					short[][] palette5 = { { 2, 129, 97, 0 }, { 4, 183, 153, 0 }, { 3,72,48, 0 }, { 5,255,255,0 } };
					Storage.recolor(tempArray, palette5);
					this.palette5Applied = false;
				}
				break;

			case 7:
				if(this.palette7Applied)
				{
					short[][] palette7 = { { 3, 134, 12, 64 + 1 }, { 6, 0xe5, 34, 0x79 } };
					Storage.recolor(tempArray, palette7);
					this.palette7Applied = false;
				}
				break;
		}

		return tempArray;
	}

	/**
	 * A sheet is built at most once per level. clipRects[animIndex] doubles as the loaded marker,
	 * and clearLevelData resets it. The reset() below needs a reader over the full SBGraphics.dat
	 * buffer.
	 */
	public final void loadSpriteSheet(int animIndex, int resizing, DataInputStream reader)
	{
		if(clipRects[animIndex] == null)
		{
			// Load the sprite objects images
			String imgRef = "";
			int index = animIndex;
			switch(animIndex)
			{
				case 0:
					imgRef = "hero.png";
					break;
				case 1:
					imgRef = "wolf.png";
					break;
				case 2:
					imgRef = "finalEnemy.png";
					break;
				case 3:
				case 4:
					imgRef = "armedEnemies.png";
					break;
				case 5:
					imgRef = "rollingEnemy.png";
					break;
				case 6:
					imgRef = "woman.png";
					break;
				case 7:
					imgRef = "pinkEnemy.png";					
					break;
				case 15:
				case 16:
					// Object sheets 15 and 16 share objects.png and are stored in image slots 8
					// and 9, inside the 10 slots made by loadLevelAssets.
					index -= 7;
					imgRef = "objects.png";
					break;
			}
			if(! imgRef.equals("") )
			{
				byte[] tempArray;
				if (resizing == 0)
				{
					tempArray = this.loadUntinted(imgRef, animIndex);
					spriteImages[index] = Image.createImage(tempArray, 0, tempArray.length);
				}
				else
				{
					tempArray = this.loadTinted(imgRef, animIndex);
					spriteImages[index] = Image.createImage(tempArray, 0, tempArray.length);
				}
			}

			// Reset the reader and get the reference to the array of numbers
			try
			{
				reader.reset();
				// The graphics file has one count byte and then a 4-byte offset per sheet. Sheet 3
				// skips 1 + 12 = 13 bytes to reach its offset.
				reader.skipBytes(1 + (animIndex << 2));

				// Read the tile index numbers
				reader.skipBytes(reader.readInt());
				byte count = reader.readByte();

				// Create the data arrays
				clipRects[animIndex] = new int[count];
				partOffsets[animIndex] = new short[count];

				// Read the animation indexes
				for(int i = 0; i < count; i++)
				{
					clipRects[animIndex][i] = reader.readInt();
					partOffsets[animIndex][i] = reader.readShort();
				}

				// Read the animation sequences
				count = reader.readByte();
				frameData[animIndex] = new byte[count][][];
				for(int i = 0; i < count; i++)
				{
					// Number of frames for this sequence
					byte frameCount = reader.readByte();
					frameData[animIndex][i] = new byte[frameCount][];

					for(int j = 0; j < frameCount; j++)
					{
						// Create the animation sequence array
						byte sequenceCount = reader.readByte();
						// Each frame record holds three fixed bytes followed by sequenceCount
						// extra bytes.
						frameData[animIndex][i][j] = new byte[3 + sequenceCount];

						frameData[animIndex][i][j][0] = reader.readByte();
						frameData[animIndex][i][j][1] = reader.readByte();
						frameData[animIndex][i][j][2] = reader.readByte();
						for(int k = 3; k < sequenceCount + 3 ; k++)
						{
							frameData[animIndex][i][j][k] = reader.readByte();
						}
					}
				}

				reader.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Create the new hero sprite
	 */
	public final void createHero()
	{
		ByteArrayInputStream mByteStream = new ByteArrayInputStream(ResourceManager.getInstance().getData("SBGraphics.dat"));
		DataInputStream mInputStream = new DataInputStream(mByteStream);

		int index, width, height;

		if(useAltGraphics)
		{
			index = 1;
			height = 28;
			width = 11;

		}
		else
		{			
			index = 0;
			height = 31;
			width = 9;

		}

		// Level 2 stage 3 loads the wolf sheet as well as the hero sheet, whichever graphics set
		// is selected.
		if(level == 2 && stage == 3)
		{
			loadSpriteSheet(1, 0, mInputStream);
			loadSpriteSheet(0, 0, mInputStream);
		}
		else
		{
			loadSpriteSheet(index, 0, mInputStream);
		}

		FrameAnimation anim = new FrameAnimation(spriteImages[index],
				index, true,
				clipRects, partOffsets, frameData);

		hero = new ActorSprite(50, 110,
				index, 0, anim, width, 3, height,
				Board.startSequences[index][0]);
		// The hero goes at the head of the sprite list like any spawned sprite.
		hero.next = firstSprite;
		firstSprite = hero;

	}

	private final void loadImages()
	{
		String[] uiSet = { "arrows.png",  "buttons.png", "eyes.png", "menubkg.png", "title.png", "smallfontRed.png" , "intro1.png", "intro2.png", "intro3.png", "intro4.png","intro5.png", "finish.png" };
		ResourceManager.getInstance().preload(uiSet);
		titleImage = ResourceManager.getInstance().getImage("title.png").image;
		ResourceManager.getInstance().release("title.png");
		arrowsImage = ResourceManager.getInstance().getImage("arrows.png").image;
		ResourceManager.getInstance().release("arrows.png");
		buttonsImage = ResourceManager.getInstance().getImage("buttons.png").image;
		Image eyesImage = ResourceManager.getInstance().getImage("eyes.png").image;
		ResourceManager.getInstance().release("eyes.png");
		
		eyeSprite = new FrameAnimation(eyesImage, 0, true, MenuScreen.clipRects, MenuScreen.partOffsets, MenuScreen.frameData);
		eyeSprite.offsetX = 60;
		eyeSprite.offsetY = 105;

		smallFontRed = new SmallFont(ResourceManager.getInstance().getImage("smallfontRed.png"));
		ResourceManager.getInstance().release("smallfontRed.png");

		menuBkgImage = ResourceManager.getInstance().getImage("menubkg.png").image;
		ResourceManager.getInstance().release("menubkg.png");

		if(gameMode == 6)
		{
			introImages = new Image[5];
			introImages[0] = ResourceManager.getInstance().getImage("intro1.png").image;
			ResourceManager.getInstance().release("intro1.png");
			introImages[1] = ResourceManager.getInstance().getImage("intro2.png").image;
			ResourceManager.getInstance().release("intro2.png");
			introImages[2] = ResourceManager.getInstance().getImage("intro3.png").image;
			ResourceManager.getInstance().release("intro3.png");
			introImages[3] = ResourceManager.getInstance().getImage("intro4.png").image;
			ResourceManager.getInstance().release("intro4.png");
			introImages[4] = ResourceManager.getInstance().getImage("intro5.png").image;
			ResourceManager.getInstance().release("intro5.png");
		}

		finishImage = ResourceManager.getInstance().getImage("finish.png").image;
		ResourceManager.getInstance().release("finish.png");
	}

	private final void unloadMenu()
	{
		// Clear the static data structures and objects
		GameScreen.setCurrent(GameScreen.defaultScreen);
		this.titleImage = null;
		this.menuBkgImage = null;
		this.finishImage = null;
		this.introImages = null;
		this.eyeSprite = null;
		this.clearLevelData();
		this.arrowsImage = null;
		this.buttonsImage = null;
		this.menuScreen = null;
		System.gc();
	}
	/**
	 * Load the level Image up and it's sprite objects
	 */
	private final void loadLevelAssets()
	{
		// Release old level objects
		if (this.loadAll)
		{
			this.unloadLevelAssets();
		}

		// Load the level images
		String buff = new StringBuffer("level").append(this.level + 1).append(".png").toString();
		String[] mResIds = { "objects.png" ,"sky.png", "go.png", buff };
		ResourceManager.getInstance().preload(mResIds);
		levelImage = ResourceManager.getInstance().getImage(buff).image;
		ResourceManager.getInstance().release(buff);
		goImage = ResourceManager.getInstance().getImage("go.png").image;
		ResourceManager.getInstance().release("go.png");
		objectsImage = ResourceManager.getInstance().getImage("objects.png").image;
		ResourceManager.getInstance().release("objects.png");
		spriteImages = new Image[10];

		// Load the backgrounds
		if(this.level < 2)
		{
			this.skyImage = ResourceManager.getInstance().getImage("sky.png").image;
			ResourceManager.getInstance().release("sky.png");
		}
		// initialize the object sets
		if (this.loadAll)
		{
			actorPool = new ActorSprite[4];
		}

		this.loadLevel();
	}

	private final void unloadLevelAssets()
	{
		// Clear the static data structures and objects
		this.board = null;
		this.gameScene = null;
		this.spriteList = null;
		this.smallFontRed = null;
		GameScreen.setCurrent(GameScreen.defaultScreen);
		this.levelImage = null;
		this.goImage = null;
		this.skyImage = null;
		this.objectsImage = null;
		this.clearLevelData();
		firstTileIds = null;
		tileVariants = null;
		tileWidths = null;
		if(this.loadAll)
		{
			this.clearGameRefs();
			waves = null;
		}
		System.gc();
	}

	public final void runLoadingScreen()
	{
		LoadingScreen ls = new LoadingScreen();
		GameScreen.setCurrent(ls);
		ls.run();
		GameScreen.setCurrent(GameScreen.defaultScreen);
	}

	public final static void drawLoading(Graphics gc)
	{
		gc.setColor(0xFF000000);
		gc.fillRect(0, SBulletMIDlet.screenHeight - 15, SBulletMIDlet.screenWidth, 15);
		smallFont.drawAligned(Storage.texts[11], gc, 0, SBulletMIDlet.screenHeight - 15,
				SBulletMIDlet.screenWidth, 1);
	}

	public final void initGame()
	{
		String[] files = { "SBGraphics.dat", "SBMap.dat" };
		ResourceManager.getInstance().preload(files);
		Storage.loadTexts("lang.dat");
		this.menuMusicId = SoundManager.getInstance().load("menuTheme");
		this.gameMusicId = SoundManager.getInstance().load("gameTheme");
		this.cutSceneMusicId = SoundManager.getInstance().load("cutScenesTheme");
		ByteArrayInputStream mByteStream = new ByteArrayInputStream(ResourceManager.getInstance().getData("SBGraphics.dat"));
		DataInputStream mInputStream = new DataInputStream(mByteStream);

		try {
			// Read the number of sprite sheets
			this.sheetCount = mInputStream.readByte();
		}
		catch (IOException e3) {
			e3.printStackTrace();
		}

		try {
			// Close the graphics stream
			mInputStream.close();
		}
		catch (IOException e2) {
			e2.printStackTrace();
		}

		// Load the user save data
		this.loadSave();

		this.board = new Board(this);
		this.board = null;
		this.gameScene = new GameScene(this);
		this.gameScene = null;

		System.gc();
		// Let the application know the initialization finished
		this.isStarted = true;
	}

	/**
	 * Creates a sprite or reinitializes the given one
	 * @param spriteData
	 */
	public final Bullet createSprite(short[] spriteData, Bullet baseSprite)
	{
		int width = 0;
		int height = 0;
		int direction = 0;

		byte type = (byte) spriteData[0];
		byte variant =(byte) spriteData[1];

		FrameAnimation anim = null;

		// Types above 7 are objects, the rest are actors
		if (type > 7)
		{
			Image objectImage = this.levelImage;
			int objectDirection = Board.startSequences[8][0];

			// Check the object type to set the correct image object
			switch(type)
			{
				case 8:
				case 9:
				case 10:
				case 11:
					width = 8;
					height = 16;
					break;

				case 13:
					width = 19;
					break;
				case 14:
					width = 6;
					height = 24;
					objectImage = this.objectsImage;
					break;

				case 15:
					width = 6;
					height = 3;
					objectImage = this.objectsImage;
					break;
				case 16:
					width = 6;
					height = 10;
					objectImage = this.objectsImage;
					break;
			}

			// Create the new object
			anim = new FrameAnimation(objectImage, type, true,
				clipRects, partOffsets, frameData);
			if(baseSprite == null)
			{
				baseSprite = new Bullet(spriteData[2], spriteData[3], type, anim, width, 3, height, objectDirection);
			}
			else
			{
				baseSprite.reset(spriteData[2], spriteData[3], type, anim, width, 3, height, objectDirection);
			}
		}
		else
		{
			// Check the enemy type to set the correct image object
			switch(type)
			{
				case 1:
					width = 11;
					height = 28;
					break;
				case 2:
					width = 15;
					height = 33;
					break;
				case 3:
					width = 9;
					height = 39;
					break;
				case 4:
					width = 11;
					height = 34;
					break;
				case 5:
					width =14;
					height = 20;
					break;
				case 6:
					width = 8;
					height = 31;
					break;
				case 7:
					width = 8;
					height = 36;
					break;
			}

			// Type -1 is the pool placeholder, so it gets no animation and keeps direction 0.
			if(type != -1)
			{
				anim = new FrameAnimation(spriteImages[type], type, true,
					clipRects, partOffsets, frameData);
				direction = Board.startSequences[type][variant];
			}

			if(baseSprite == null)
			{
				baseSprite = new ActorSprite(spriteData[2], spriteData[3], type, variant, anim, width, 3, height, direction);
			}
			else
			{
				((ActorSprite)baseSprite).reset(spriteData[2], spriteData[3], type, variant, anim, width, 3, height, direction);
			}
		}

		// Return the new sprite reference
		return baseSprite;
	}

	/**
	 * Spawns a new sprite; the given base sprite is not used
	 * @param spriteData
	 * @param baseSprite
	 */
	public final Bullet respawnSprite(short[] spriteData, Bullet baseSprite)
	{
		return this.spawnSprite(spriteData);
	}

	/**
	 * Add new sprite to the board sprite list
	 * @param spriteData
	 */
	public final Bullet spawnSprite(short[] spriteData)
	{
		// Actors are taken from the free slots of the pool
		Bullet baseSprite = null;
		// Types 7 and below are actors and must take a free pool slot (type -1). When all 4 slots
		// are busy nothing spawns, null is returned and spawnCount is unchanged. Objects are
		// always newly created.
		if (spriteData[0] <= 7)
		{
			for(int i = 0; i < 4; i++)
			{
				if(actorPool[i].type == -1)
				{
					baseSprite = actorPool[i];
					break;
				}
			}

			if(baseSprite == null)
			{
				return baseSprite;
			}

			// Increase the spawned actor count
			spawnCount++;
		}

		Bullet sprite = this.createSprite(spriteData, baseSprite);
		if(firstSprite != null)
		{
			sprite.next = firstSprite;
		}
		// New sprites are put at the head of the list, so the most recently spawned sprite comes
		// first.
		firstSprite = sprite;
		return sprite;
	}

	/**
	 * Fills the pool with inactive actor sprites
	 */
	public final void initActorPool()
	{
		short[] spriteData = new short[4];
		spriteData[0] = -1;
		spriteData[1] = 0;
		spriteData[2] = 0;
		spriteData[3] = 0;
		for(int i=0;i<4;i++)
		{
			this.actorPool[i] = (ActorSprite)this.createSprite(spriteData, null);
		}
	}

	/** Clear references */
	private final void clearGameRefs()
	{
		firstSprite = null;
		this.actorPool = null;
		hero = null;
	}

	/**
	 * Remove sprite from the board list
	 * @param sprite
	 */
	public final void removeSprite(Bullet sprite)
	{
		// check for null sprite
		if(sprite == null)
		{
			return;
		}
		// Get the pooled sprite index and make the slot free
		for(int i=0;i<4;i++)
		{
			if(actorPool[i] == sprite)
			{
				actorPool[i].type = -1;
				break;
			}
		}

		// Unlink the sprite from the list
		if(sprite != firstSprite)
		{
			Bullet p = firstSprite;
			while(p != null && p.next != sprite)
			{
				p = p.next;
			}

			if(p != null)
			{
				p.next = sprite.next;
			}
		}
		else
		{
			if(firstSprite != null)
			{
				firstSprite = firstSprite.next;
			}
		}
	}

	/** Start the game */
	private final void startLevel()
	{
		// Release the menu objects
		this.unloadMenu();

		// Load the level objects
		this.loadLevelAssets();

		// Reset the counters on a new level setup
		if(loadAll)
		{
			this.kills = 0;
			this.spawnCount = 0;
			this.floorTile = 0;
			this.floorOffset = 0;
			this.isGameOver = false;
			this.noLifeLost = true;
			this.goBlinkTime = 0;
			// Remember the highest level reached
			if(this.highestLevel < this.level)
			{
				this.highestLevel = this.level;
			}
		}
		this.board = new Board(this);
		this.gameScene = new GameScene(this);
		GameScreen.setCurrent(this.gameScene);

		// Start the game engine
		this.board.start(System.currentTimeMillis());
		if(this.musicEnabled)
		{
			this.playMusic(this.gameMusicId);
		}
		this.gameScene.runLoop();
	}

	/**
	 * Set the application back to the title
	 */
	private final void startIntro()
	{
		// Release the level data and load the menu images
		this.unloadLevelAssets();
		this.loadImages();
		this.menuScreen = new MenuScreen(this);
		GameScreen.setCurrent(menuScreen);
		menuScreen.runLoop();
	}

	public final void playMusic(int id)
	{
		// Play any loaded sound
		SoundManager.getInstance().play(id, true, false);
	}

	public final void updateHighScores()
	{
		// Update user score table if needed
		for(int i = 0; i < 5; i++)
		{
			// Check for a higher score
			if(this.score > this.highScores[i])
			{
				// Update the user high scores
				for(int j = 4; j > i; j--)
				{
					this.highScores[j] = this.highScores[j-1];
				}
				this.highScores[i] = this.score;

				break;
			}
		}
	}

	public final void resetGame()
	{
		// Reset the level counter and game state
		this.state = 1;
		this.gameMode = 0;
		this.score = 0;
		this.deathTimer = 0;
		this.blinkTimer = 0;
	}

	/**
	 * Advances the game to a new stage Level
	 */
	public final void advanceStage()
	{
		// Advance the maximum stage per level
		if(++this.stage > 2 && this.level < 2)
		{
			this.stage = 0;
			this.level ++;
		}

		this.state = 2;
		this.loadAll = true;
		this.blinkTimer = 0;
	}

	/** app loop */
	public final void run()
	{
		// States: 0 loads, 1 shows the title, 2 plays a level, 6 and 7 end the game, and -1 saves
		// and exits. State 1 waits without doing anything while paused.
		while(state != -1)
		{
			switch(state)
			{
				case 0:
					this.runLoadingScreen();
					this.initGame();
					this.state = 1;
					break;
				case 1:
					if(!this.isPaused)
					{
						this.startIntro();
					}
	  					break;
				case 2:
					this.startLevel();
					break;
				case 6:
				case 7:
					this.unloadMenu();
					// Both unloads run before resetGame, which sets state 1, so the title starts
					// with no level data held.
					this.unloadLevelAssets();
					this.updateHighScores();
					this.resetGame();
					break;
			}
		}

		this.saveData();
		this.quit();
	}
}
