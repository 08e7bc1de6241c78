public final class GameScreen extends Screen
{
	public SceneGraph scene;
	public ResourcePool resources;
	public SoundBank audio;
	public Game input;
	public Engine mixer;
	public Hud hud;
	public Background backgroundA;
	public Background backgroundB2;
	private Background backgroundF;
	public SoundPlayer sound;
	public Cursor cursorA;
	public Cursor cursorB;
	public Storage mapGrid;
	private Cursor pendingEvent;
	public Cursor cursorC;
	public Cursor cursorD;
	public Recipe[] recipes;
	public Event eventA;
	public Event eventB;

	public ViewController view;
	private boolean started;
	private InputRouter inputRouter;

	public GameScreen()
	{
		int now = (int) System.currentTimeMillis();
		CodeUtil.context.active = now;
		this.scene = new SceneGraph();
		this.resources = new ResourcePool();
		this.audio = new SoundBank();
		this.cursorA = new Cursor(1);
		this.cursorB = new Cursor(2);
		this.mapGrid = new Storage();
		this.pendingEvent = new Cursor(0);
		this.input = new Game();
		this.mixer = new Engine(500, 30);

		CodeUtil.install(this.mixer);
		this.cursorC = new Cursor(3);
		this.backgroundF = new Background(2);
		this.inputRouter = new InputRouter();
		this.view = new ViewController();
		this.view.background = this.backgroundF;
		this.view.router = this.inputRouter;

		// Each recipe is stored at the index it carries after addRecipe. An index of 26 or more
		// throws ArrayIndexOutOfBoundsException.
		this.recipes = new Recipe[26];

		this.backgroundA = new Background(0);

		int[] recipeItemsA = new int[4];
		recipeItemsA[0] = 25;
		recipeItemsA[1] = 24;
		recipeItemsA[2] = 26;
		recipeItemsA[3] = 18;

		Recipe recipe1 = new Recipe(8);
		CodeUtil.addRecipe(6, recipeItemsA, 4, 0, recipe1);
		this.recipes[recipe1.index] = recipe1;

		int[] recipeItemsB = new int[4];
		recipeItemsB[0] = 25;
		recipeItemsB[1] = 25;
		recipeItemsB[2] = 17;
		recipeItemsB[3] = 17;

		Recipe recipe2 = new Recipe(6);
		CodeUtil.addRecipe(9, recipeItemsB, 4, 0, recipe2);
		this.recipes[recipe2.index] = recipe2;

		int[] recipeItemsC = new int[3];
		recipeItemsC[0] = 26;
		recipeItemsC[1] = 21;
		recipeItemsC[2] = 23;

		Recipe recipe3 = new Recipe(4);
		CodeUtil.addRecipe(21, recipeItemsC, 3, 0, recipe3);
		this.recipes[recipe3.index] = recipe3;

		int[] recipeItemsD = new int[4];
		recipeItemsD[0] = 20;
		recipeItemsD[1] = 19;
		recipeItemsD[2] = 21;
		recipeItemsD[3] = 22;

		Recipe recipe4 = new Recipe(5);
		CodeUtil.addRecipe(22, recipeItemsD, 4, 0, recipe4);
		this.recipes[recipe4.index] = recipe4;

		int[] recipeItemsE = new int[4];
		recipeItemsE[0] = 21;
		recipeItemsE[1] = 23;
		recipeItemsE[2] = 25;
		recipeItemsE[3] = 23;

		Recipe recipe5 = new Recipe(2);
		CodeUtil.addRecipe(23, recipeItemsE, 4, 0, recipe5);
		this.recipes[recipe5.index] = recipe5;

		int[] recipeItemsF = new int[4];
		recipeItemsF[0] = 21;
		recipeItemsF[1] = 23;
		recipeItemsF[2] = 25;
		recipeItemsF[3] = 24;

		Recipe recipe6 = new Recipe(3);
		CodeUtil.addRecipe(24, recipeItemsF, 4, 0, recipe6);
		this.recipes[recipe6.index] = recipe6;

		int[] recipeItemsG = new int[5];
		recipeItemsG[0] = 25;
		recipeItemsG[1] = 22;
		recipeItemsG[2] = 23;
		recipeItemsG[3] = 19;
		recipeItemsG[4] = 22;

		Recipe recipe7 = new Recipe(1);
		CodeUtil.addRecipe(25, recipeItemsG, 5, 0, recipe7);
		this.recipes[recipe7.index] = recipe7;

		int[] recipeItemsH = new int[4];
		recipeItemsH[0] = 25;
		recipeItemsH[1] = 24;
		recipeItemsH[2] = 25;
		recipeItemsH[3] = 21;

		Recipe recipe8 = new Recipe(7);
		CodeUtil.addRecipe(15, recipeItemsH, 4, 1, recipe8);
		this.recipes[recipe8.index] = recipe8;

		int[] recipeItemsI = new int[4];
		recipeItemsI[0] = 25;
		recipeItemsI[1] = 24;
		recipeItemsI[2] = 25;
		recipeItemsI[3] = 22;

		Recipe recipe9 = new Recipe(7);
		CodeUtil.addRecipe(16, recipeItemsI, 4, 1, recipe9);
		this.recipes[recipe9.index] = recipe9;

		int[] recipeItemsJ = new int[4];
		recipeItemsJ[0] = 25;
		recipeItemsJ[1] = 24;
		recipeItemsJ[2] = 25;
		recipeItemsJ[3] = 23;

		Recipe recipe10 = new Recipe(7);
		CodeUtil.addRecipe(17, recipeItemsJ, 4, 1, recipe10);
		this.recipes[recipe10.index] = recipe10;

		int[] recipeItemsK = new int[4];
		recipeItemsK[0] = 25;
		recipeItemsK[1] = 24;
		recipeItemsK[2] = 25;
		recipeItemsK[3] = 24;

		Recipe recipe11 = new Recipe(7);
		CodeUtil.addRecipe(18, recipeItemsK, 4, 1, recipe11);
		this.recipes[recipe11.index] = recipe11;

		int[] recipeItemsL = new int[4];
		recipeItemsL[0] = 25;
		recipeItemsL[1] = 24;
		recipeItemsL[2] = 26;
		recipeItemsL[3] = 19;

		Recipe recipe12 = new Recipe(7);
		CodeUtil.addRecipe(19, recipeItemsL, 4, 0, recipe12);
		this.recipes[recipe12.index] = recipe12;

		this.backgroundB2 = new Background(1);

		this.hud = new Hud(3);
		this.started = CodeUtil.checkStarted();

		CodeUtil.notifyChange(this);

		this.eventA = new Event((byte) 0);

		CodeUtil.onSetPage(0);
		this.eventB = new Event();

		this.sound = new SoundPlayer();

		this.cursorD = new Cursor();
	}

	/**
	 * Only event -103 is consumed. It pauses, which resets the storage entry mode, and then shuts
	 * down.
	 */
	public final boolean handleDrop(Node sys, int eventId, int param)
	{
		if (eventId == -103)
		{
			CodeUtil.releaseScreen(this);
			onPause();
			CodeUtil.shutdown();
			return true;
		}
		return false;
	}

	/**
	 * A step machine on pendingEvent. Steps 4, 7 and 8 reassign slot2 from advance, so later steps
	 * can run in the same call. Step 2 does not, so its successor waits for the next tick.
	 */
	public final void onTick(int activeMs, int deltaMs)
	{
		int slot2 = this.pendingEvent.slots[this.pendingEvent.currentSlot];

		if (slot2 == 2)
		{
			Cursor cursor = CodeUtil.activeCursor();
			// The cursor resource is requested only once. Later ticks only poll it until it is
			// non-zero.
			if (!this.pendingEvent.dirty)
			{
				cursor.cursor = CodeUtil.loadResource(0, (short) 19, 0, CodeUtil.getPageContext());
				this.pendingEvent.dirty = true;
			}

			if (CodeUtil.hasNonZero(cursor.cursor))
			{
				CodeUtil.setActive(true, cursor);
				CodeUtil.advance(this.pendingEvent);
			}
		}
		else
		{
			// Entry 0 is set to mode 0 here. onPause sets it to mode 1.
			if (slot2 == 4)
			{
				Storage loadItem = CodeUtil.getStorage();
				CodeUtil.setEntryMode(0, loadItem.entries[0]);
				CodeUtil.loadSection(0, loadItem);
				CodeUtil.loadSection(1, loadItem);
				CodeUtil.loadSection(3, loadItem);
				Game input = CodeUtil.getGame();
				DataReader reader = CodeUtil.openReader(loadItem);
				if (reader.hasHeader)
				{
					input.profile = CodeUtil.readProfile(reader);
				}
				slot2 = CodeUtil.advance(this.pendingEvent);
			}
		}

		if (slot2 == 7)
		{
			GameScreen screen = (GameScreen) CodeUtil.context.screen;
			Hud hudA = screen.hud;
			Hud hudB = new Hud(0);

			ByteString cmdStr = new ByteString(CodeUtil.toBytes(CodeUtil.getProperty("MG_Impl")));
			new ByteString(CodeUtil.toBytes(CodeUtil.getProperty("MG_Impl")));

			int textLen = CodeUtil.lengthOfZeroTerminated(cmdStr.bytes);
			int writeIndex = 0;
			int readIndex = textLen - 1;

			// trim leading and trailing whitespace
			while ((writeIndex < textLen) && (((cmdStr.bytes[writeIndex] == 32) || (cmdStr.bytes[writeIndex] == 9)) || ((cmdStr.bytes[writeIndex] == 10) || (cmdStr.bytes[writeIndex] == 13))))
			{
				writeIndex = writeIndex + 1;
			}
			while ((readIndex > writeIndex) && (((cmdStr.bytes[readIndex] == 32) || (cmdStr.bytes[readIndex] == 9)) || ((cmdStr.bytes[readIndex] == 10) || (cmdStr.bytes[readIndex] == 13))))
			{
				readIndex = readIndex - 1;
			}
			if ((writeIndex > 0) || (readIndex < (textLen - 1)))
			{
				CodeUtil.assign(CodeUtil.substring(writeIndex, readIndex - writeIndex + 1, cmdStr), cmdStr);
			}
			CodeUtil.normalize(cmdStr);
			int mode = 0;

			// Mode stays 0 both for the null info and for an unmatched value.
			if (!CodeUtil.matches(hudB.nullInfo, cmdStr))
			{
				if (CodeUtil.matches(hudB.staticInfo, cmdStr))
				{
					mode = 1;
				}
				else if (CodeUtil.matches(hudB.wapInfo, cmdStr))
				{
					mode = 2;
				}
				else if (CodeUtil.matches(hudB.wapStaticInfo, cmdStr))
				{
					mode = 3;
				}
				else
				{
					mode = 0;
				}
			}

			CodeUtil.applyMode(mode, hudA);
			slot2 = CodeUtil.advance(this.pendingEvent);
		}

		if (slot2 == 8)
		{
			GameScreen screen = (GameScreen) CodeUtil.context.screen;
			CodeUtil.dispatch(-86, screen.view);
			slot2 = CodeUtil.advance(this.pendingEvent);
		}

		// pendingEvent becomes null, so onTick must not run after this step.
		if (slot2 == 9)
		{
			CodeUtil.detach(this);
			this.pendingEvent = null;
		}
	}

	public final void onResume()
	{
		CodeUtil.dispatch(-78, view);
	}

	public final void onInit()
	{
		CodeUtil.dispatch(-79, view);
	}

	public final void onPause()
	{
		CodeUtil.dispatch(-77, view);
		CodeUtil.setEntryMode(1, CodeUtil.getStorage().entries[0]);
	}

	/**
	 * The started flag is compared before and after a re-check. Unchanged gives -54, true to false
	 * gives -88, and false to true gives -89. A ready view receives the event through the router
	 * overlay.
	 */
	public final void onDestroy()
	{
		ViewController l_castView = this.view;
		int skin1 = this.started ? 1 : 0;
		this.started = CodeUtil.checkStarted();
		int skin2 = this.started ? 1 : 0;

		if (skin1 != 0 && skin2 != 0)
		{
			CodeUtil.dispatch(-54, l_castView);
		}
		else if (skin1 != 0 && skin2 == 0)
		{
			if (CodeUtil.isViewReady(this.view))
			{
				needsLayout = true;
				CodeUtil.overlayFor(inputRouter).send(-88);
			}
			else
			{
				CodeUtil.dispatch(-88, this.view);
			}
		}
		else if (skin1 == 0 && skin2 != 0)
		{
			if (CodeUtil.isViewReady(this.view))
			{
				CodeUtil.overlayFor(inputRouter).send(-89);
			}
			else
			{
				CodeUtil.dispatch(-89, this.view);
			}
		}
		else
		{
			CodeUtil.dispatch(-54, l_castView);
		}
	}
}
