/**
 * A full-screen stage of the stage stack. id is the stage id (createStage), resourceId the node
 * its layout is loaded from. The stage task steps state and calls, in order: onEnter (load),
 * isReady, advance(0), prepare, build, start, isComplete (entry done), begin; when it
 * is taken off: onExit (leaving starts), isDone (leaving done), advance(1), release. leftKey and
 * rightKey hold the soft keys, each as a label index (style) and a command (id).
 */
public abstract class BaseStage extends ContainerSprite {

    public int id;

    public int resourceId;

    public int state;

    public int flags;

    public ClassRef resources;

    public ContainerSprite container;

    public ButtonPanel leftKey;

    public ButtonPanel rightKey;

    public BaseStage(int id, int resourceId) {
        this.id = id;
        this.resourceId = resourceId;
        this.state = 0;
        this.flags = 0;
        this.leftKey = new ButtonPanel(2);
        this.rightKey = new ButtonPanel(2);
    }

    /**
     * Loads the stage's node when the stage task enters it (state 0); the same hook runs on every
     * later change of the stage's bounds, which loads nothing.
     */
    public void onEnter() {
        if (state != 0) {
            return;
        }
        resources = CodeUtil.loadNode(resourceId, (short) 19, 0, CodeUtil.getLibrary());
    }

    public boolean isReady() {
        return resources != null && CodeUtil.isLoaded(resources);
    }

    /**
     * A transition step the task waits on: direction 0 after loading, before prepare; direction 1
     * after leaving, before release. A stage without a transition is done at once.
     */
    public boolean advance(int direction) {
        return true;
    }

    public void prepare() {
    }

    /**
     * The content container covers the whole stage and is made once; the layout the stage's node
     * exports first is shown in it.
     */
    public void build() {
        if (container == null) {
            container = new ContainerSprite();
        }
        CodeUtil.setBounds((short) 0, (short) 0, width, height, container);
        CodeUtil.attach(this, container);
        Object[] exports = resources.table.slots;
        if (exports.length > 0 && exports[0] instanceof Drawable) {
            CodeUtil.attach(container, (Drawable) exports[0]);
        }
    }

    public void start() {
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * The entered stage takes the key focus; a stage with a list or content moves it on.
     */
    public void begin() {
        CodeUtil.moveFocus(this);
    }

    public void onExit() {
    }

    public boolean isDone() {
        return true;
    }

    public void release() {
        if (container != null) {
            CodeUtil.attach((ContainerSprite) null, container);
            container = null;
        }
        if (resources != null) {
            CodeUtil.releaseHandle(resources);
            resources = null;
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Told by the stage events before the save is written (-77 passes 1). The stage task's own
     * state is not touched; a stage with data of its own stores it here.
     */
    public void setState(int op) {
    }

    /**
     * Key events -119 (press or repeat) and -121 (release) carry the key in data and go to
     * onKeyDown and onKeyUp first, touches to handleAction first. What they leave, and every other
     * event, goes to dispatchAction.
     */
    public boolean handleDrop(Drawable source, int event, int data) {
        if (event == -119 && onKeyDown(data)) {
            return true;
        }
        if (event == -121 && onKeyUp(data)) {
            return true;
        }
        if ((event == -118 || event == -117 || event == -116 || event == -115) && handleAction(source, event, data)) {
            return true;
        }
        return dispatchAction(source, event, data);
    }

    /**
     * The data packs the pointer id in the low 4 bits and both coordinates in 14-bit fields, as
     * for elements.
     */
    public boolean handleAction(Drawable source, int event, int data) {
        byte pointer = (byte) (data & 15);
        short x = (short) (data >> 18 & 16383);
        short y = (short) (data >> 4 & 16383);
        switch (event) {
            case -118:
                return onTouchEnd(source, pointer, x, y);
            case -117:
                return onTouchStart(source, pointer, x, y);
            case -116:
                return onTouchMove(source, pointer, x, y);
            default:
                return false;
        }
    }

    public boolean onTouchStart(Drawable source, byte pointer, short x, short y) {
        return false;
    }

    public boolean onTouchEnd(Drawable source, byte pointer, short x, short y) {
        return false;
    }

    public boolean onTouchMove(Drawable source, byte pointer, short x, short y) {
        return false;
    }

    public boolean dispatchAction(Drawable source, int event, int data) {
        return false;
    }

    /**
     * The select key (5) sends the left soft key's command and the back key (6) the right one's;
     * without a left command, select goes to the stage as it is.
     */
    public boolean onKeyDown(int key) {
        if (key == CodeUtil.selectKey) {
            return runCommand(leftKey.enabled ? leftKey.id : key);
        }
        if (key == 6 && rightKey.enabled) {
            return runCommand(rightKey.id);
        }
        return false;
    }

    public boolean onKeyUp(int key) {
        return false;
    }

    /**
     * Asked with 0 before the stage is entered; a stage that answers nothing returns false.
     */
    public boolean onCommand(int command) {
        return false;
    }

    /**
     * A command the stage does not take is run as a stage event (-74 goes back).
     */
    public boolean runCommand(int command) {
        return CodeUtil.executeOpcode(command, ((GameScreen) CodeUtil.context.frame).view);
    }

    /**
     * A dialog hands the id of the button that closed it to its stage as a command.
     */
    public void setResult(int result) {
        runCommand(result);
    }

    /**
     * Told when the text of a text entry on the stage may have changed; a stage that shows no
     * soft keys for it returns false.
     */
    public boolean onTextChanged(PlayerCharacter player) {
        return false;
    }
}
