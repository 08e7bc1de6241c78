/**
 * Element kind 2: a narration box with a title, shown over the linked view the script made for
 * it. Its mode is 5, which runPhase2 gives the second title font.
 */
public final class StatusBar2 extends ActionScreen {

	public StatusBar2(int id) {
		super(id);
		CodeUtil.setTaskField(id, 0, 0, this);
	}

	public final int getKind() {
		return 2;
	}
}
