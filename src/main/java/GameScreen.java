/**
 * Sets up the screen's shared state and runs its startup and lifecycle. The constructor seeds the
 * shared random state from the clock and creates the sessions, states and save store. It then
 * resets the story state through restart, stores twelve recipes in recipes by action id, and keeps
 * a first checkStarted reading. onTick works through pendingEvent's step stack: it loads a library
 * node, runs save-store load steps, turns the MG_Impl property into a HUD mode, sends opcode -86
 * and finally detaches the screen. The lifecycle hooks send opcodes through view, which links
 * stageRunner to stageStack.
 */
public final class GameScreen extends Screen
{
	public GameSession soundSession;
	public Options resources;
	public GameSession audio;
	public ObjectState storyState;
	public CodeUtil mixer;
	public ConfigState hud;
	public ScriptedBehavior backgroundA;
	public ScriptedBehavior keyReplay;
	private ScriptedBehavior stageRunner;
	public ItemPool elementPool;
	public GameState library;
	public GameState world;
	public AssetLoader saveStore;
	/**
	 * The step stack that onTick reads, created with argument 0. Step 9 sets it to null right
	 * after CodeUtil.detach(this).
	 */
	private GameState pendingEvent;
	public GameState inputMode;
	public GameState chapters;
	public FrameInfo[] recipes;
	public ObjectPool eventA;
	public ObjectPool eventB;

	/**
	 * Carries every lifecycle opcode. The constructor sets its owner to stageRunner and its
	 * resource to stageStack, and handleDrop pops that resource back to stage 0.
	 */
	public ResourceRef view;
	/**
	 * The last checkStarted result. onDestroy compares it with a fresh reading to choose between
	 * opcodes -54, -88 and -89.
	 */
	private boolean portrait;
	private RecordBuffer stageStack;

	public GameScreen()
	{
		// The millisecond clock is cut to an int, so the seed changes from run to run.
		CodeUtil.context.randomSeed = (int) System.currentTimeMillis();
		this.soundSession = new GameSession();
		this.resources = new Options();
		this.audio = new GameSession();
		this.library = new GameState(1);
		this.world = new GameState(2);
		this.saveStore = new AssetLoader();
		this.pendingEvent = new GameState(0);
		this.storyState = new ObjectState();
		// restart passes storyState to initState, so it has to come after storyState is created on
		// the line above.
		restart();
		this.mixer = new CodeUtil(500, 30);

		// mixer has to be built on the line above before initTables receives it.
		CodeUtil.initTables(this.mixer);
		this.inputMode = new GameState(3);
		this.stageRunner = new ScriptedBehavior(2);
		this.stageStack = new RecordBuffer();
		this.view = new ResourceRef();
		this.view.owner = this.stageRunner;
		this.view.resource = this.stageStack;

		// Each recipe is stored at the action id addRecipe gives it. An id of 26 or more throws
		// ArrayIndexOutOfBoundsException.
		this.recipes = new FrameInfo[26];

		this.backgroundA = new ScriptedBehavior(0);

		int[] recipeItemsA = new int[4];
		recipeItemsA[0] = 25;
		recipeItemsA[1] = 24;
		recipeItemsA[2] = 26;
		recipeItemsA[3] = 18;

		FrameInfo recipe1 = new FrameInfo(8);
		// Each call passes an id, an item array, that array's exact length (4, 3 or 5) and a flag.
		// The flag is 1 only in the calls whose first argument is 15 to 18.
		CodeUtil.addRecipe(6, recipeItemsA, 4, 0, recipe1);
		this.recipes[recipe1.actionId] = recipe1;

		int[] recipeItemsB = new int[4];
		recipeItemsB[0] = 25;
		recipeItemsB[1] = 25;
		recipeItemsB[2] = 17;
		recipeItemsB[3] = 17;

		FrameInfo recipe2 = new FrameInfo(6);
		CodeUtil.addRecipe(9, recipeItemsB, 4, 0, recipe2);
		this.recipes[recipe2.actionId] = recipe2;

		int[] recipeItemsC = new int[3];
		recipeItemsC[0] = 26;
		recipeItemsC[1] = 21;
		recipeItemsC[2] = 23;

		FrameInfo recipe3 = new FrameInfo(4);
		CodeUtil.addRecipe(21, recipeItemsC, 3, 0, recipe3);
		this.recipes[recipe3.actionId] = recipe3;

		int[] recipeItemsD = new int[4];
		recipeItemsD[0] = 20;
		recipeItemsD[1] = 19;
		recipeItemsD[2] = 21;
		recipeItemsD[3] = 22;

		FrameInfo recipe4 = new FrameInfo(5);
		CodeUtil.addRecipe(22, recipeItemsD, 4, 0, recipe4);
		this.recipes[recipe4.actionId] = recipe4;

		int[] recipeItemsE = new int[4];
		recipeItemsE[0] = 21;
		recipeItemsE[1] = 23;
		recipeItemsE[2] = 25;
		recipeItemsE[3] = 23;

		FrameInfo recipe5 = new FrameInfo(2);
		CodeUtil.addRecipe(23, recipeItemsE, 4, 0, recipe5);
		this.recipes[recipe5.actionId] = recipe5;

		int[] recipeItemsF = new int[4];
		recipeItemsF[0] = 21;
		recipeItemsF[1] = 23;
		recipeItemsF[2] = 25;
		recipeItemsF[3] = 24;

		FrameInfo recipe6 = new FrameInfo(3);
		CodeUtil.addRecipe(24, recipeItemsF, 4, 0, recipe6);
		this.recipes[recipe6.actionId] = recipe6;

		int[] recipeItemsG = new int[5];
		recipeItemsG[0] = 25;
		recipeItemsG[1] = 22;
		recipeItemsG[2] = 23;
		recipeItemsG[3] = 19;
		recipeItemsG[4] = 22;

		FrameInfo recipe7 = new FrameInfo(1);
		CodeUtil.addRecipe(25, recipeItemsG, 5, 0, recipe7);
		this.recipes[recipe7.actionId] = recipe7;

		int[] recipeItemsH = new int[4];
		recipeItemsH[0] = 25;
		recipeItemsH[1] = 24;
		recipeItemsH[2] = 25;
		recipeItemsH[3] = 21;

		FrameInfo recipe8 = new FrameInfo(7);
		// Recipes 8 to 11 share the items 25, 24, 25 and differ only in the last item (21, 22, 23,
		// 24). Recipes 8 to 12 all use FrameInfo(7).
		CodeUtil.addRecipe(15, recipeItemsH, 4, 1, recipe8);
		this.recipes[recipe8.actionId] = recipe8;

		int[] recipeItemsI = new int[4];
		recipeItemsI[0] = 25;
		recipeItemsI[1] = 24;
		recipeItemsI[2] = 25;
		recipeItemsI[3] = 22;

		FrameInfo recipe9 = new FrameInfo(7);
		CodeUtil.addRecipe(16, recipeItemsI, 4, 1, recipe9);
		this.recipes[recipe9.actionId] = recipe9;

		int[] recipeItemsJ = new int[4];
		recipeItemsJ[0] = 25;
		recipeItemsJ[1] = 24;
		recipeItemsJ[2] = 25;
		recipeItemsJ[3] = 23;

		FrameInfo recipe10 = new FrameInfo(7);
		CodeUtil.addRecipe(17, recipeItemsJ, 4, 1, recipe10);
		this.recipes[recipe10.actionId] = recipe10;

		int[] recipeItemsK = new int[4];
		recipeItemsK[0] = 25;
		recipeItemsK[1] = 24;
		recipeItemsK[2] = 25;
		recipeItemsK[3] = 24;

		FrameInfo recipe11 = new FrameInfo(7);
		CodeUtil.addRecipe(18, recipeItemsK, 4, 1, recipe11);
		this.recipes[recipe11.actionId] = recipe11;

		int[] recipeItemsL = new int[4];
		recipeItemsL[0] = 25;
		recipeItemsL[1] = 24;
		recipeItemsL[2] = 26;
		recipeItemsL[3] = 19;

		FrameInfo recipe12 = new FrameInfo(7);
		CodeUtil.addRecipe(19, recipeItemsL, 4, 0, recipe12);
		this.recipes[recipe12.actionId] = recipe12;

		this.keyReplay = new ScriptedBehavior(1);

		this.hud = new ConfigState(3);
		// Baseline for onDestroy, which flips its opcode choice when checkStarted gives a
		// different answer later.
		this.portrait = CodeUtil.checkStarted();

		CodeUtil.notifyChange(this);

		this.eventA = new ObjectPool((byte) 0);

		CodeUtil.setLanguage(0);
		this.eventB = new ObjectPool();

		this.elementPool = new ItemPool();

		this.chapters = new GameState();
	}

	/**
	 * Re-initialises storyState in place. The constructor calls it once storyState exists.
	 */
	public final void restart()
	{
		CodeUtil.initState(this.storyState);
	}

	/**
	 * Only event -103 is consumed. It empties the stage stack, pauses, which resets the storage
	 * entry mode, and then shuts down.
	 */
	public final boolean handleDrop(Drawable sys, int eventId, int param)
	{
		if (eventId == -103)
		{
			// The stage stack is emptied before onPause, so the -77 opcode and the bundle sync run
			// with no stages above 0.
			CodeUtil.popToStage(0, this.view.resource);
			onPause();
			CodeUtil.exit();
			return true;
		}
		// Any other event id is left for other handlers.
		return false;
	}

	/**
	 * A step machine on pendingEvent. Steps 4, 7 and 8 reassign slot2 from popState, so later steps
	 * can run in the same call. Step 2 does not, so its successor waits for the next tick.
	 */
	public final void onTick(int activeMs, int deltaMs)
	{
		// The step on top of pendingEvent's stack. Only 2, 4, 7, 8 and 9 do anything, and any
		// other value makes this tick do nothing.
		int slot2 = this.pendingEvent.slots[this.pendingEvent.currentSlot];

		if (slot2 == 2)
		{
			GameState cursor = CodeUtil.getWorld();
			// dirty makes sure loadNode is requested only once. Later ticks just poll isLoaded
			// until the node is ready.
			if (!this.pendingEvent.dirty)
			{
				cursor.cursor = CodeUtil.loadNode(0, (short) 19, 0, CodeUtil.getLibrary());
				this.pendingEvent.dirty = true;
			}

			if (CodeUtil.isLoaded(cursor.cursor))
			{
				// Once the node is loaded, its table becomes the shared uiFrames and the world is
				// activated. Only then is step 2 popped.
				CodeUtil.uiFrames = cursor.cursor.table;
				CodeUtil.setActive(true, cursor);
				CodeUtil.popState(this.pendingEvent);
			}
		}
		else
		{
			if (slot2 == 4)
			{
				AssetLoader store = CodeUtil.getSaveStore();
				// Bundle 0 is synced with argument 0 here, while onPause uses 1. Load steps 0, 1
				// and 3 always run; step 2 runs only if table entry 2 of that bundle is enabled.
				CodeUtil.syncRecordStore(0, store.bundles[0]);
				CodeUtil.runLoadStep(0, store);
				CodeUtil.runLoadStep(1, store);
				CodeUtil.runLoadStep(3, store);
				ResourceReader reader = CodeUtil.setTableEntry(2, 0, store.bundles[0]);
				if (reader.enabled)
				{
					CodeUtil.runLoadStep(2, store);
				}
				slot2 = CodeUtil.popState(this.pendingEvent);
			}
		}

		if (slot2 == 7)
		{
			GameScreen screen = (GameScreen) CodeUtil.context.frame;
			ConfigState hudA = screen.hud;
			ConfigState hudB = new ConfigState(0);

			// The trimmed text of the MG_Impl property decides the HUD mode below.
			ByteString cmdStr = new ByteString(CodeUtil.toByteString(CodeUtil.getProperty("MG_Impl")));
			new ByteString(CodeUtil.toByteString(CodeUtil.getProperty("MG_Impl")));

			// Example: the bytes " abc\n" give textLen 5. writeIndex stops at 1 and readIndex
			// moves from 4 to 3, so the 3 bytes "abc" are kept.
			int textLen = CodeUtil.lengthOfZeroTerminated(cmdStr.bytes);
			int writeIndex = 0;
			int readIndex = textLen - 1;

			// trim leading and trailing whitespace
			while ((writeIndex < textLen) && (((cmdStr.bytes[writeIndex] == 32) || (cmdStr.bytes[writeIndex] == 9)) || ((cmdStr.bytes[writeIndex] == 10) || (cmdStr.bytes[writeIndex] == 13))))
			{
				writeIndex = writeIndex + 1;
			}
			// The readIndex > writeIndex test stops the scan at the first kept byte. Text that is
			// all whitespace ends with writeIndex equal to textLen, so substringBytes gets a
			// length of 0.
			while ((readIndex > writeIndex) && (((cmdStr.bytes[readIndex] == 32) || (cmdStr.bytes[readIndex] == 9)) || ((cmdStr.bytes[readIndex] == 10) || (cmdStr.bytes[readIndex] == 13))))
			{
				readIndex = readIndex - 1;
			}
			// cmdStr is rewritten only when something was actually trimmed at either end.
			if ((writeIndex > 0) || (readIndex < (textLen - 1)))
			{
				CodeUtil.assignText(CodeUtil.substringBytes(writeIndex, readIndex - writeIndex + 1, cmdStr), cmdStr);
			}
			// foldCase runs after trimming and before every comparison below.
			CodeUtil.foldCase(cmdStr);
			int mode = 0;

			// A match with nullInfo keeps mode 0. The texts in a fresh ConfigState(0)'s
			// staticInfo, wapInfo and wapStaticInfo map to modes 1, 2 and 3, and any other text
			// also gives 0.
			if (!CodeUtil.equalBytes(hudB.nullInfo, cmdStr))
			{
				if (CodeUtil.equalBytes(hudB.staticInfo, cmdStr))
				{
					mode = 1;
				}
				else if (CodeUtil.equalBytes(hudB.wapInfo, cmdStr))
				{
					mode = 2;
				}
				else if (CodeUtil.equalBytes(hudB.wapStaticInfo, cmdStr))
				{
					mode = 3;
				}
				else
				{
					mode = 0;
				}
			}

			// The mode goes to the current frame's hud. hudB is used only for its reference texts.
			CodeUtil.applyMode(mode, hudA);
			slot2 = CodeUtil.popState(this.pendingEvent);
		}

		if (slot2 == 8)
		{
			GameScreen screen = (GameScreen) CodeUtil.context.frame;
			// Sends opcode -86 through the view of the screen that the shared context holds as its
			// frame.
			CodeUtil.executeOpcode(-86, screen.view);
			slot2 = CodeUtil.popState(this.pendingEvent);
		}

		if (slot2 == 9)
		{
			// The last step: the screen detaches itself and drops its step stack.
			CodeUtil.detach(this);
			this.pendingEvent = null;
		}
	}

	/**
	 * Sends opcode -78 through view. onInit sends -79 and onPause sends -77 the same way.
	 */
	public final void onResume()
	{
		CodeUtil.executeOpcode(-78, view);
	}

	public final void onInit()
	{
		CodeUtil.executeOpcode(-79, view);
	}

	public final void onPause()
	{
		CodeUtil.executeOpcode(-77, view);
		// After the pause opcode, save bundle 0 is synced with argument 1.
		CodeUtil.syncRecordStore(1, CodeUtil.getSaveStore().bundles[0]);
	}

	public final void onDestroy()
	{
		// Compares the previous checkStarted result with a fresh one. If it is unchanged in either
		// direction, opcode -54 is sent. A change from true to false gives -88 and from false to
		// true gives -89. These go straight to the stage when isViewReady holds, and through view
		// otherwise.
		int wasPortrait = this.portrait ? 1 : 0;
		this.portrait = CodeUtil.checkStarted();
		int isPortrait = this.portrait ? 1 : 0;

		if (wasPortrait != 0 && isPortrait != 0)
		{
			CodeUtil.executeOpcode(-54, this.view);
		}
		else if (wasPortrait != 0 && isPortrait == 0)
		{
			if (CodeUtil.isViewReady(this.view))
			{
				// Only the true-to-false path clears loaded before running the command on the
				// stage.
				loaded = false;
				CodeUtil.getStage(stageStack).runCommand(-88);
			}
			else
			{
				CodeUtil.executeOpcode(-88, this.view);
			}
		}
		else if (wasPortrait == 0 && isPortrait != 0)
		{
			if (CodeUtil.isViewReady(this.view))
			{
				CodeUtil.getStage(stageStack).runCommand(-89);
			}
			else
			{
				CodeUtil.executeOpcode(-89, this.view);
			}
		}
		else
		{
			CodeUtil.executeOpcode(-54, this.view);
		}
	}
}
