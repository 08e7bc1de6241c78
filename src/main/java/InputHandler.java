/**
 * Base with empty tick, event and bind hooks for subclasses.
 */
public class InputHandler {
	
	public void onTick(int time, int delta) {
	}
	
	public void onEvent(int eventCode, boolean isEnter, PathSmoother pathSmoother) {
	}
	
	public void onBind(SpriteFrame frame) {
	}
}
