/**
 * Base handler whose hooks do nothing. Subclasses override only the ones they use.
 */
public class InputHandler {
	
	public void onTick(int state, int delta) {
	}
	
	public void onEvent(int a, boolean b, PathSmoother pathSmoother) {
	}
	
	public void onBind(SpriteFrame frame) {
	}
}
