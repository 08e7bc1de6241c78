public final class TutorialStage extends BaseStage {

	// =========================================================
	// 레이어
	// =========================================================
	private ContainerSprite bodyLayer;
	private ContainerSprite dialogLayer;

	// =========================================================
	// 엔터티
	// =========================================================
	private ClassRef tutorialMenu;

	// =========================================================
	// 상태값
	// =========================================================
	public int state = 2;
	private int pausedMenuState = 2;
	public boolean paused;
	private boolean promptOpen;

	// =========================================================
	// 패널/컨트롤러
	// =========================================================
	public ContainerSprite mainPanel;
	public ContainerSprite overlayPanel;
	public ActionBuilder stageController;

	// =========================================================
	// 상태값
	// =========================================================
	private int pausedStep = 1;
	private int coveredKind = -1;
	private int savedRightLabel = -1;
	private int savedRightCommand = 0;
	private int savedMenuState;
	// The soft keys as the open element had them before a pause (-22) or a suspend (-88).
	private int pausedLeftLabel = -1;
	private int pausedLeftCommand = -1;
	private int pausedRightLabel = 2;
	private int pausedRightCommand = -22;
	private int savedLeftLabel = -1;
	private int savedLeftCommand = -1;

	// =========================================================
	// 생성자
	// =========================================================
	public TutorialStage() {
		super(58, 917532);
		this.flags |= 4;
	}

	// =========================================================
	// 진입/종료
	// =========================================================

	public final boolean isReady() {
		boolean inUse = false;
		SpriteData data = CodeUtil.getStoryState().second;
		if(data != null) {
			inUse = CodeUtil.typeCode(data.parent) != 0;
		}

		if(!inUse && (!super.isReady() || !CodeUtil.isValidItem(this.tutorialMenu))) {
			return false;
		}

		return true;
	}

	// =========================================================
	// 입력 핸들러
	// =========================================================

	public final boolean onKeyUp(int key) {

		// A soft key that carries a command is the stage's, its release too.
		if(isCommandKey(key)) {
			return true;
		}

		boolean consumed = false;

		ItemPool slots = ((GameScreen)CodeUtil.context.frame).elementPool;

		for(int i = 0; i < slots.capacity; ++i) {
			if(slots.slots[i] != null
					&& CodeUtil.isInFrame(slots.slots[i])) {
				if(slots.slots[i].isVisible()) {
					consumed = consumed || slots.slots[i].onKeyHeld(key);
				}
			}
		}

		return consumed;
	}

	public final boolean onKeyDown(int key) {

		// A soft key that carries a command (an open element's select or done key, the pause) is
		// the stage's first; other keys go to the open elements, then to the stage.
		boolean softKey = isCommandKey(key);
		if(softKey && super.onKeyDown(key)) {
			return true;
		}

		boolean consumed = false;

		ItemPool slots = ((GameScreen)CodeUtil.context.frame).elementPool;

		int i = 0;

		while(i < slots.capacity) {

			if(slots.slots[i] != null
					&& CodeUtil.isInFrame(slots.slots[i])
					&& slots.slots[i].isVisible()) {

				consumed = consumed || slots.slots[i].onKeyPress(key);
			}

			++i;
		}

		return consumed || !softKey && super.onKeyDown(key);
	}

	private boolean isCommandKey(int key) {
		return key == CodeUtil.selectKey ? this.leftKey.enabled : key == 6 && this.rightKey.enabled;
	}

	public final boolean runCommand(int cmd) {

		ObjectState story = CodeUtil.getStoryState();

		boolean consume = false;

		// 최상위 스테이지가 아니면 -88/-89 는 나중에 처리하도록 표시만 한다
		if(!CodeUtil.isTopStage(this)) {
			if(cmd == -88) {
				this.promptPending = true;
				return true;
			}
			if(cmd == -89) {
				this.promptPending = false;
				return true;
			}
		}

		if(story.visible) {
			return true;
		}

		ItemPool items = ((GameScreen)CodeUtil.context.frame).elementPool;

		for(int i = 0; i < items.capacity; ++i) {

			if(items.slots[i] != null
					&& CodeUtil.isInFrame(items.slots[i])
					&& items.slots[i].isVisible()) {

				consume = consume || items.slots[i].onCommand(cmd);
			}
		}

		// ====================== HANDLERS ======================

		if(!consume) {

			// =========================================================
			// 메뉴 대화상자 생성 (버튼 5개)
			// =========================================================
			if(cmd == -22) {

				ItemPool pool = ((GameScreen)CodeUtil.context.frame).elementPool;

				boolean canStart = !(this.paused
						&& (!this.paused
						|| this.state != 2
						|| CodeUtil.findEntry(19, pool) != null));

				if(canStart) {

					GameState gs = ((GameScreen)CodeUtil.context.frame).inputMode;

					if(!this.paused) {
						CodeUtil.detachRenderer(story);
						CodeUtil.updateAll(false, ((GameScreen)CodeUtil.context.frame).elementPool);
						this.pausedStep = gs.currentSlot;
						this.pausedMenuState = this.state;
						this.pausedLeftLabel = this.leftKey.style;
						this.pausedLeftCommand = this.leftKey.id;
						this.pausedRightLabel = this.rightKey.style;
						this.pausedRightCommand = this.rightKey.id;
					}

					CodeUtil.setMode(1, gs);

					if(this.activeDialog == null) {

						// create Dialog
						this.activeDialog = (Dialog) CodeUtil.createElement(
								21,
								425997,
								0, 0,
								((GameScreen)CodeUtil.context.frame).elementPool);

						Dialog dialog = this.activeDialog;
						dialog.resultStage = CodeUtil.getStoryState().stage;
						CodeUtil.attach(this.dialogLayer, dialog);

						dialog.onTextSet(CodeUtil.loadString(1081377, 10));

						if(dialog.dialog.count == 0) {

							CodeUtil.resizeItems(5, dialog.dialog);

							CodeUtil.createDialogPanel(CodeUtil.loadString(1081377, 12), 3, dialog);

							CodeUtil.createDialogPanel(CodeUtil.loadString(1081377, 13), -24, dialog);

							CodeUtil.createDialogPanel(CodeUtil.loadString(1015839, 12), 4, dialog);

							CodeUtil.createDialogPanel(CodeUtil.loadString(1081377, 14), -28, dialog);

							CodeUtil.createDialogPanel(CodeUtil.loadString(1081377, 15), -27, dialog);
						}

						this.state = 1;
					}

					consume = true;
					this.paused = true;

					CodeUtil.resetFrameInfo(CodeUtil.getRecipes()[23]);
				}
			}

			// =========================================================
			// 현재 화면 상태 저장 후 확인 프롬프트 표시
			// =========================================================

			else if(cmd == -88) {

				ItemPool pool = ((GameScreen)CodeUtil.context.frame).elementPool;

				this.coveredKind = -1;

				if(!this.paused) {

					if(CodeUtil.findEntry(7, pool) != null) {
						this.coveredKind = 7;
					}

					Toggle toggle = (Toggle)CodeUtil.findEntry(10, pool);
					if(toggle != null) {
						this.coveredKind = 10;
						CodeUtil.releaseInner(toggle);
					}
					else {
						toggle = (Toggle)CodeUtil.findEntry(1, pool);
						if(toggle != null) {
							this.coveredKind = 1;
							CodeUtil.releaseInner(toggle);
						}
					}
				}
				else {
					if(CodeUtil.findEntry(25, pool) != null) {
						this.coveredKind = 25;
					}
					else if(CodeUtil.findEntry(24, pool) != null) {
						this.coveredKind = 24;
					}
					else if(CodeUtil.findEntry(21, pool) != null) {
						this.coveredKind = 21;
					}
					else if(CodeUtil.findEntry(19, pool) != null) {
						this.coveredKind = 19;
					}
					else if(CodeUtil.findEntry(14, pool) != null) {
						this.coveredKind = 14;
					}
				}

				this.savedRightLabel = this.rightKey.style;
				this.savedRightCommand = this.rightKey.id;
				this.savedLeftLabel = this.leftKey.style;
				this.savedLeftCommand = this.leftKey.id;
				this.savedMenuState = this.state;

				if(!this.paused) {
					CodeUtil.detachRenderer(CodeUtil.getStoryState());
					CodeUtil.updateAll(false, pool);
				}
				else {
					Element element = CodeUtil.findEntry(this.coveredKind,
							pool);
					if(element != null) {
						CodeUtil.detach(element);
					}
				}

				CodeUtil.setValue(-1, 0, this.rightKey);
				CodeUtil.setValue(-1, 0, this.leftKey);
				CodeUtil.refreshTutorialLayer(true, this);

				StatusBar prompt = (StatusBar)CodeUtil.createElement(
						29,
						425997,
						0, 0,
						((GameScreen)CodeUtil.context.frame).elementPool);

				ByteString promptText = CodeUtil.loadString(1015839, 16);
				ByteString promptLabel = CodeUtil.loadString(1015839, 15);

				CodeUtil.initDialogEntry(this, this.container, promptText, promptLabel, -89, prompt);

				this.state = 0;
				this.promptOpen = true;
				consume = true;

				CodeUtil.activateScreen((GameScreen)CodeUtil.context.frame);
			}

			// =========================================================
			// 프롬프트 종료 후 저장한 화면 상태 복원
			// =========================================================

			else if(cmd == -89) {

				if(!this.promptPending) {

					ItemPool pool = ((GameScreen)CodeUtil.context.frame).elementPool;

					StatusBar prompt = null;

					int i = 0;

					while(true) {
						if(i < pool.capacity) {
							if(pool.slots[i] != null
									&& pool.slots[i].getKind() == 29
									&& pool.slots[i].lifecycle == 5) {
								prompt = (StatusBar)pool.slots[i];
								break;
							}

							++i;
							continue;
						}

						break;
					}

					if(prompt != null) {
						prompt.selectedId = 0;
						prompt.startClosing();
						prompt.openState = 3;
					}

					CodeUtil.refreshTutorialLayer(false, this);

					CodeUtil.setValue(this.savedLeftLabel, this.savedLeftCommand, this.leftKey);

					CodeUtil.setValue(this.savedRightLabel, this.savedRightCommand, this.rightKey);

					this.state = this.savedMenuState;

					if(this.paused) {
						BaseScene element = (BaseScene)CodeUtil.findEntry(this.coveredKind,
								pool);
						if(element != null) {
							element.onShown();
							CodeUtil.notifyChange(element);
						}
					}
					else {

						if(this.coveredKind == 1 || this.coveredKind == 10) {

							Toggle toggle = (Toggle)CodeUtil.findEntry(this.coveredKind, pool);

							if(toggle != null) {
								CodeUtil.notifyChange(toggle);
							}
						}

						CodeUtil.updateAll(true, pool);

						ButtonLink link = CodeUtil.getStoryState().link;

						if(link.state == 1) {
							CodeUtil.notifyChange(link);
						}
						else if(link.state == 2) {
							CodeUtil.restoreLink(link);
						}
					}

					CodeUtil.getStoryState().second.locked = false;
				}
				else {
					this.promptPending = false;
				}

				this.promptOpen = false;
				consume = true;
			}

			// =========================================================
			// 상태 메뉴 표시 (버튼 2개)
			// =========================================================

			else if(cmd == -28) {

				this.activeDialog = null;

				CodeUtil.setValue(0, -22, this.rightKey);

				// create the status menu (SpecialScreen, kind 24)
				SpecialScreen menu = (SpecialScreen) CodeUtil.createElement(
						24,
						425997,
						0, 0,
						((GameScreen) CodeUtil.context.frame).elementPool);

				menu.resultStage = CodeUtil.getStoryState().stage;

				CodeUtil.attach(this.dialogLayer, menu);

				menu.onTextSet(CodeUtil.loadString(1081377, 18));

				if(menu.dialog.count == 0) {

					CodeUtil.resizeItems(2, menu.dialog);

					CodeUtil.createDialogPanel(
							CodeUtil.loadString(1081377, 16), -84, menu);

					CodeUtil.createDialogPanel(
							CodeUtil.loadString(1081377, 17), -22, menu);
				}

				this.state = 1;
				consume = true;
			}

			// =========================================================
			// 선택 메뉴 표시 (버튼 2개)
			// =========================================================
			else if(cmd == -27) {

				this.activeDialog = null;

				CodeUtil.setValue(0, -22, this.rightKey);

				ConfirmScreen menu = (ConfirmScreen) CodeUtil.createElement(
						25,
						425997,
						0, 0,
						((GameScreen) CodeUtil.context.frame).elementPool);

				menu.resultStage = CodeUtil.getStoryState().stage;

				CodeUtil.attach(this.dialogLayer, menu);

				menu.onTextSet(CodeUtil.loadString(1015839, 14));

				if(menu.dialog.count == 0) {

					CodeUtil.resizeItems(2, menu.dialog);

					CodeUtil.createDialogPanel(
							CodeUtil.loadString(1081377, 16), -73, menu);

					CodeUtil.createDialogPanel(
							CodeUtil.loadString(1081377, 17), -22, menu);
				}

				this.state = 1;
				consume = true;
			}

			// =========================================================
			// 알림 화면 표시 (내용이 비어 있으면 기본 항목 추가)
			// =========================================================

			else if(cmd == 4) {

				this.activeDialog = null;

				CodeUtil.setValue(0, -22, this.rightKey);

				TitleScreen notice = (TitleScreen) CodeUtil.createElement(
						14,
						425997,
						0, 0,
						((GameScreen) CodeUtil.context.frame).elementPool);

				notice.ownerStage = this;

				CodeUtil.removeAllChildren(notice.frame);

				CodeUtil.attach(this.dialogLayer, notice);

				CodeUtil.drawTextWithOffset(CodeUtil.loadString(1015839, 12), notice);

				CodeUtil.resizeItems(1, notice.frame);

				if(notice.frame.count == 0) {

					ByteString text = new ByteString('\u0000');

					CodeUtil.concatBytes(CodeUtil.loadString(1015839, 13), text);

					ByteString formatted = CodeUtil.transformBytes(new ByteString(text));

					Sprite sprite = new Sprite(3);

					ImageResource firstPart = notice.getFont(2);
					ImageResource lastPart = notice.getFont(7);

					ImageResource[] parts = new ImageResource[3];

					parts[0] = firstPart;
					parts[1] = firstPart;
					parts[2] = lastPart;

					CodeUtil.setImages(parts, (short)3, sprite);

					CodeUtil.setMultiline(true, sprite);

					CodeUtil.setSize((short)(notice.getPanelWidth() - 50), (short)0, sprite);

					if(sprite.state != 0) {
						sprite.state = 0;
						CodeUtil.invalidate(sprite);
					}

					CodeUtil.setText(new ByteString(formatted), sprite);

					CodeUtil.insertChild(notice.frame, sprite, 0);
				}

				this.state = 1;
				consume = true;
			}

			// =========================================================
			// 선택 화면 표시 (항목이 없으면 기본 항목 추가)
			// =========================================================
			else if(cmd == -24) {

				this.activeDialog = null;

				CodeUtil.setValue(0, -22, this.rightKey);

				// create SelectionScene
				SelectionScene scene = (ResultScreen) CodeUtil.createElement(
						19,
						458766,
						0, 0,
						((GameScreen) CodeUtil.context.frame).elementPool);

				scene.renderer = this;

				CodeUtil.attach(this.dialogLayer, scene);

				CodeUtil.drawTextWithOffset(CodeUtil.loadString(1081377, 13), scene);

				boolean hasEntries = CodeUtil.countItems(scene.root) > 0;

				if(!hasEntries) {

					CodeUtil.addSettingsRow(1, scene);
					CodeUtil.addSettingsRow(0, scene);
					CodeUtil.addSettingsRow(2, scene);
				}

				this.state = 1;
				consume = true;
			}

			// =========================================================
			// 3: resume, closing the pause menu and restoring what -22 saved
			// =========================================================
			else if(cmd == 3) {

				this.state = this.pausedMenuState;
				this.pausedMenuState = 2;
				this.activeDialog = null;

				ItemPool pool = ((GameScreen) CodeUtil.context.frame).elementPool;

				CodeUtil.updateAll(true, pool);

				TextEntryScreen menu = (TextEntryScreen) CodeUtil.findEntry(7, pool);

				if(menu != null) {

					menu.setVisible(menu.showing);

					this.onTextChanged(menu.textField);

				} else {

					CodeUtil.setValue(this.pausedLeftLabel, this.pausedLeftCommand, this.leftKey);
					CodeUtil.setValue(this.pausedRightLabel, this.pausedRightCommand, this.rightKey);
				}

				boolean linkOpen = CodeUtil.getStoryState().link.state
						== 2;

				if(linkOpen) {

					boolean keepStep = CodeUtil.getStoryState().link.playScreen.state
							== 7;

					keepStep =
							keepStep
									|| CodeUtil.getStoryState().link.playScreen.hasTutorial();

					if(!keepStep) {

						CodeUtil.setMode(2, ((GameScreen) CodeUtil.context
								.frame).inputMode);

					} else {

						CodeUtil.setMode(this.pausedStep, ((GameScreen) CodeUtil.context
								.frame).inputMode);
					}

				} else {

					CodeUtil.setMode(this.pausedStep, ((GameScreen) CodeUtil.context
							.frame).inputMode);
				}

				story.second.locked = false;

				this.paused = false;

				CodeUtil.restoreLink(CodeUtil.getStoryState().link);

				consume = true;
				CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
			}
		}

		return consume || super.runCommand(cmd);
	}

	public final boolean handleAction(Drawable source, int event, int data) {
		ItemPool items = ((GameScreen)CodeUtil.context.frame).elementPool;

		boolean consumed = false;

		for(int i = 0; i < items.capacity; ++i) {
			if(items.slots[i] != null) {
				if(CodeUtil.isInFrame(items.slots[i])) {
					if(items.slots[i].isVisible()) {
						consumed = consumed || items.slots[i].dispatchEvent(source, event, data);
					}
				}
			}
		}

		return consumed || super.handleAction(source, event, data);
	}

	public final boolean dispatchAction(Drawable source, int event, int data) {
		if(this.promptOpen) {
			return false;
		}

		ItemPool items = ((GameScreen)CodeUtil.context.frame).elementPool;
		boolean consumed = false;

		for(int i = 0; i < items.capacity; ++i) {
			if(items.slots[i] != null) {
				if(CodeUtil.isInFrame(items.slots[i])) {
					if(items.slots[i].isVisible()) {
						consumed = consumed || items.slots[i].handleDrop(source, event, data);
					}
				}
			}
		}

		return consumed || super.dispatchAction(source, event, data);
	}

	// =========================================================
	// 액션 처리
	// =========================================================

	public final boolean onTextChanged(PlayerCharacter player) {
		if(CodeUtil.isEmpty(new ByteString(CodeUtil.getTileImage(player.textSprite)))) {
			CodeUtil.setValue(-1, 0, this.leftKey);
			CodeUtil.setValue(-1, 0, this.rightKey);
		}
		else {
			CodeUtil.setValue(4, -1, this.leftKey);
			CodeUtil.setValue(0, 2, this.rightKey);
		}

		return super.onTextChanged(player);
	}

	public final void onTick(int time, int dt) {

		// 보류된 -88 커맨드를 최상위가 되었을 때 처리
		if(this.promptPending && CodeUtil.isTopStage(this)) {
			runCommand(-88);
			this.promptPending = false;
		}

		// =====================================================
		// state 2
		// =====================================================
		if(this.state == 2) {

			if(!this.paused) {
				CodeUtil.processState((byte)2, -1, CodeUtil.getStoryState());
			}
		}

		// =====================================================
		// state 1 : 열린 메뉴가 모두 닫히면 state 2 로 복귀
		// =====================================================
		else if(this.state == 1) {

			ItemPool items = ((GameScreen) CodeUtil.context.frame).elementPool;

			CodeUtil.updateObjects(false, items);

			if(CodeUtil.isIdle(items)) {
				this.state = 2;

				CodeUtil.setActive(false, CodeUtil.getWorld());
			}
			else {
				boolean canResume = CodeUtil.getStoryState().stage.paused;

				if(canResume) {
					for(int i = 0; i < items.capacity; ++i) {

						boolean focusable = false;

						if(items.slots[i] != null) {
							int type = items.slots[i].getKind();

							focusable = type == 21
									|| type == 19
									|| type == 14
									|| type == 24
									|| type == 25;
						}

						if(focusable) {
							if(items.slots[i] != null) {
								if(items.slots[i].lifecycle != 4) {
									// An open element, not one only attached: its load is
									// queued after this tick (updateObjects).
									if(!CodeUtil.isActiveTask(items.slots[i])) {
										canResume = false;
										break;
									}
								}
							}
						}
					}
				}

				if(canResume) {
					this.state = 2;

					CodeUtil.setActive(false, CodeUtil.getWorld());
				}
			}

		}

		// =====================================================
		// state 0
		// =====================================================
		else if(this.state == 0) {

			ItemPool items = ((GameScreen) CodeUtil.context.frame).elementPool;

			CodeUtil.updateObjects(true, items);

			if(CodeUtil.isIdle(items)) {

				this.state = 2;
			}
		}

		// =====================================================
		// a pause that waited for the stage task to reach state 5
		// =====================================================
		if(this.pausePending) {
			this.pausePending = false;
			pause();
		}

		// =====================================================
		// 부모 처리
		// =====================================================
		super.onTick(time, dt);
	}

	// =========================================================
	// 라이프사이클
	// =========================================================

	public final void onEnter() {
		super.onEnter();

		// The stage's last exit cleared the story's state (clearState): it is made again as at
		// start-up, and a continue reads the saved scene back as start-up does.
		ObjectState story = CodeUtil.getStoryState();
		if(story.second == null) {
			boolean resumed = story.visible;
			((GameScreen) CodeUtil.context.frame).restart();
			if(resumed) {
				CodeUtil.runLoadStep(2, CodeUtil.getSaveStore());
				story.visible = true;
			}
		}

		this.tutorialMenu = CodeUtil.loadNode(
				163845,
				(short) 19,
				0,
				CodeUtil.getLibrary());

		((GameScreen) CodeUtil.context.frame).soundSession.state.overlay = tutorialMenu;
	}

	public final void build() {
		super.build();

		ObjectState story = CodeUtil.getStoryState();
		if(story.visible) {
			GameState context = ((GameScreen) CodeUtil.context.frame).inputMode;

			CodeUtil.refreshPanel(story);
			CodeUtil.setMode(2, context);
			// A continue: the loader takes the saved script from the stack; keys go on from here.
			story.visible = false;
		}
		else {
			CodeUtil.refreshPanel(story);
			// A new story: the loader's opcode 0 pushes the start level (x), which opcode 2 loads.
			CodeUtil.dispatchToState((byte) 0, -1, story);
		}

		CodeUtil.setValue(-1, -1, this.leftKey);
		CodeUtil.setValue(2, -22, this.rightKey);

		SpriteFrame frame = resources.table;

		this.mainPanel = (ContainerSprite) CodeUtil.getResource(2, frame);
		this.overlayPanel = (ContainerSprite) CodeUtil.getResource(3, frame);
		this.dialogLayer = (ContainerSprite) CodeUtil.getResource(4, frame);
		// The three layers go under the stage, the dialogs on top.
		CodeUtil.attach(this.container, this.mainPanel);
		CodeUtil.attach(this.container, this.overlayPanel);
		CodeUtil.attach(this.container, this.dialogLayer);

		this.bodyLayer = new ContainerSprite();
		CodeUtil.attach(this.mainPanel, this.bodyLayer);

		ContainerSprite body = this.bodyLayer;
		ContainerSprite panel = this.mainPanel;

		CodeUtil.setBounds(
				CodeUtil.makeRect(panel.posX, panel.posY, panel.width, panel.height),
				body);

		this.stageController = story.builder;
		this.stageController.root = this.mainPanel;
		this.stageController.overlay = this.bodyLayer;

		story.stage = this;
		this.state = 2;

		CodeUtil.enableSprite(CodeUtil.getRecipes()[23]);
	}

	// =========================================================
	// 라이프사이클
	// =========================================================

	public final void begin() {
		super.begin();
	}

	// =========================================================
	// 라이프사이클
	// =========================================================

	public final void onExit() {

		CodeUtil.getTable().enabled = false;

		this.activeDialog = null;
		this.mainPanel = null;
		this.overlayPanel = null;

		if(CodeUtil.getStoryState().link != null) {
			CodeUtil.resetLink(CodeUtil.getStoryState().link);
		}

		ItemPool slots = ((GameScreen)CodeUtil.context.frame).elementPool;
		if(slots.slots != null) {
			for(int i = 0; i < slots.capacity; ++i) {
				if(slots.slots[i] != null) {
					CodeUtil.attach((ContainerSprite) null, slots.slots[i]);
				}
			}

			for(int i = 0; i < slots.capacity; ++i) {
				if(slots.slots[i] != null) {
					slots.slots[i].markDone();
					slots.slots[i] = null;
				}
			}
		}

		ActionBuilder ctrl = CodeUtil.getStoryState().builder;
		if(ctrl != null) {
			ctrl.root = null;
			ctrl.overlay = null;
			ctrl.previous = null;
			ctrl.current = null;
			ctrl.lastIndex = -1;
			ctrl.locked = false;

			CodeUtil.detach(ctrl);
			ctrl.itemIds = null;
		}

		GameSession session = ((GameScreen)CodeUtil.context.frame).soundSession;

		CodeUtil.closeSession(session);
		CodeUtil.resetSession(session);

		session.state.overlay = null;

		if(this.tutorialMenu != null) {
			CodeUtil.releaseHandle(this.tutorialMenu);
		}

		if(this.bodyLayer != null) {
			CodeUtil.attach((ContainerSprite) null, this.bodyLayer);
			this.bodyLayer = null;
		}

		if(this.container != null) {
			CodeUtil.attach((ContainerSprite) null, this.container);
			this.container = null;
		}

		CodeUtil.clearState(CodeUtil.getStoryState());

		super.onExit();
	}

	// =========================================================
	// 라이프사이클
	// =========================================================

	public final void start() {
		super.start();
		CodeUtil.notifyChange(this);
	}

	// =========================================================
	// Pause timing
	// =========================================================
	// 스테이지 task state 가 5 가 아니면 다음 tick 으로 미룬다
	public final void pause() {

		if(super.state == 5) {

			if(!this.paused && !this.promptOpen) {
				runCommand(-22);
			}
		}
		else {
			this.pausePending = true;
		}
	}

	// =========================================================
	// 필드
	// =========================================================
	private boolean promptPending;
	private boolean pausePending;
	private Dialog activeDialog;

}
