/**
 * Base of the two timed mini-games, kind 35 (CombatUnit) and kind 36 (PuzzleLevel). state runs
 * the game: 0 not started, 1 waits to start the next entry, 2 intro, 3 build, 4 deal, 5 play,
 * 6 resolve, 7 time is over. step indexes the current entry of the count the script handed over.
 */
public abstract class PlayScreen extends TimedScene {
	public int state;
	public int step;
	public int count;
	public int tutorialMode;
	public int progress;
	public int objective;
	public Pawn timer;
	public Pawn tray;
	public ActionButton overlay;
	public ContainerSprite queue;
	public ContainerSprite pieceA;
	public ContainerSprite pieceB;
	public ImageResource numberFont;
	public IndexQueue rewardAmounts;
	public IndexQueue rewardDelays;

	public PlayScreen(int id) {
		super(id);
		state = 0;
		step = -1;
		progress = 0;
		timer = new Pawn(0);
	}

	/**
	 * Builds a fresh game, also for a pooled screen taken again. The nine-slot tray comes from
	 * resource 360459; queue holds the reward popups above everything else.
	 */
	public void onLoaded() {
		super.onLoaded();
		state = 0;
		// One pending reward per pick at most: an amount in rewardAmounts, its delay in rewardDelays.
		rewardAmounts = new IndexQueue(9);
		rewardDelays = new IndexQueue(9);
		tray = new Pawn(1);
		tray.context = CodeUtil.loadNode(360459, (short) 19, 0, CodeUtil.getLibrary());
		tray.restore(tray.context.table);
		CodeUtil.attach(this, tray);
		// The clock's face (entry 9, which Pawn(0) loads): export 0's children go to the clock, as
		// disposePawn hands them back (child 0 a backdrop, 1 and 2 blink, 2-9 the stages, then the
		// time's label, export 1).
		ContainerSprite face = (ContainerSprite) CodeUtil.getResource(0, timer.context.table);
		if (CodeUtil.countItems(face) > 0) {
			CodeUtil.setBounds(face.posX, face.posY, face.width, face.height, timer);
			while (CodeUtil.countItems(face) > 0) {
				CodeUtil.attach(timer, CodeUtil.getChildAt(0, face));
			}
			timer.target = (Sprite) CodeUtil.getResource(1, timer.context.table);
		}
		CodeUtil.attach(this, timer);
		// The round's layers over the tray: pieceA holds the flying items (the battle grid's
		// chain), pieceB the word view (its partner).
		pieceA = new ContainerSprite();
		CodeUtil.setSize(width, height, pieceA);
		CodeUtil.attach(this, pieceA);
		pieceB = new ContainerSprite();
		CodeUtil.setSize(width, height, pieceB);
		CodeUtil.attach(this, pieceB);
		numberFont = CodeUtil.loadIcon(1);
		queue = new ContainerSprite();
		CodeUtil.setSize(width, height, queue);
		CodeUtil.attach(this, queue);
	}

	/**
	 * Takes down what onLoaded built: the tray goes back to its resource, and the clock, the popups
	 * and any tutorial message box leave the screen.
	 */
	public void markDone() {
		if (tray != null) {
			ClassRef ref = tray.context;
			CodeUtil.disposePawn(tray);
			CodeUtil.releaseHandle(ref);
			tray = null;
		}
		// The clock hands its face's parts back to entry 9 (disposePawn), where the next game's
		// clock takes them.
		CodeUtil.disposePawn(timer);
		if (queue != null) {
			CodeUtil.attach((ContainerSprite) null, queue);
			queue = null;
		}
		if (overlay != null) {
			overlay.close();
			overlay = null;
		}
		super.markDone();
	}

	/**
	 * Starts the game: the clock is filled from its limit, and a tutorial gets its message box.
	 */
	public void prepare() {
		timer.capacity = timer.limit;
		timer.remaining = timer.limit;
		timer.stage = 9;
		timer.level = 9;
		// The clock shows minutes, tens and seconds of the limit and counts them down (tick).
		int seconds = timer.limit / 1000;
		timer.minutes = seconds / 60;
		timer.tens = seconds % 60 / 10;
		timer.seconds = seconds % 10;
		timer.flagged = false;
		CodeUtil.setText(CodeUtil.combineStrings(timer.minutes, timer.tens, timer.seconds), timer.target);
		if (hasTutorial()) {
			overlay = (ActionButton) CodeUtil.createElement(9, 425997, getTutorialBoxId(), 0, ((GameScreen) CodeUtil.context.frame).elementPool);
		}
		state = 1;
	}

	/**
	 * Time is over. Subclasses take their boards down first.
	 */
	public void onTimeUp() {
		state = 7;
	}

	/**
	 * The play phase runs the clock.
	 */
	public void tickPlay(int time, int delta) {
		timer.onTick(time, delta);
	}

	public boolean isBusy() {
		return false;
	}

	public boolean isClosed() {
		return lifecycle == 4;
	}

	public void onTick(int time, int delta) {
		super.onTick(time, delta);
		// Each reward waits in rewardDelays; when its delay runs out its amount from rewardAmounts
		// joins progress and the oldest popup leaves the queue.
		for (int i = rewardDelays.size; i > 0; i--) {
			int left = CodeUtil.dequeue(rewardDelays) - delta;
			if (left >= 0) {
				CodeUtil.pushQueue(left, rewardDelays);
				continue;
			}
			progress += CodeUtil.dequeue(rewardAmounts);
			if (CodeUtil.countItems(queue) > 0) {
				CodeUtil.disposePawn((Pawn) CodeUtil.getChildAt(0, queue));
			}
		}
		// Time is over once the clock runs out, but not while a kind-16 message is still up.
		if (state > 0 && state < 7 && timer.remaining <= 0 && CodeUtil.findEntry(16, ((GameScreen) CodeUtil.context.frame).elementPool) == null) {
			CodeUtil.clearSlots(tray);
			CodeUtil.setMode(1, ((GameScreen) CodeUtil.context.frame).inputMode);
			onTimeUp();
			return;
		}
		switch (state) {
			case 0:
				prepare();
				break;
			case 1:
				awaitNextEntry();
				break;
			case 2:
				startLevel();
				runIntro(delta);
				break;
			case 3:
				buildRound();
				break;
			case 4:
				dealRound(delta);
				break;
			case 5:
				tickPlay(time, delta);
				break;
			case 6:
				resolveRound(delta);
				break;
			case 7:
				// The game ends once the last popup is gone: 2 for at least 98% of the objective,
				// 1 above 75%, else 0.
				if (CodeUtil.countItems(queue) <= 0 && CodeUtil.findEntry(16, ((GameScreen) CodeUtil.context.frame).elementPool) == null) {
					int reward = 0;
					int percent = objective > 0 ? progress * 100 / objective : 0;
					if (percent >= 98) {
						reward = 2;
					} else if (percent > 75) {
						reward = 1;
					}
					CodeUtil.resetButtonLink(reward, CodeUtil.getStoryState().link);
				}
				break;
			default:
				break;
		}
	}

	public abstract void awaitNextEntry();

	public abstract void runIntro(int elapsed);

	public abstract void buildRound();

	public abstract void dealRound(int elapsed);

	public abstract void resolveRound(int elapsed);

	public abstract void startLevel();

	public abstract void endRound(short index);

	public abstract short getTutorialBoxId();

	public abstract boolean hasTutorial();

	public abstract boolean isTutorialRunning();
}
