public final class CountdownScreen extends BaseScene {
	
	public Sprite label;
	public int timeLeft;
	
	public CountdownScreen(int menuId) {
		super(menuId);
		CodeUtil.setTaskField(menuId, 0, 0, this);
	}
	
	public final int getKind() { return 0xf; }
	
	/**
	 * Font 0 maps to export 19, font 1 to 18, anything else to 0. The reference is released
	 * right after the lookup.
	 */
	public final ImageResource getFont(int fontIndex) {
		int exportIndex;
		switch(fontIndex) {
			case 0: exportIndex = 19; break;
			case 1: exportIndex = 18; break;
			default: exportIndex = 0;
		}
		
		ClassRef fontRef = CodeUtil.loadNode(1114146, (short)19, 0, CodeUtil.getLibrary());
		ImageResource result = (ImageResource)CodeUtil.getResource(exportIndex, fontRef.table);
		CodeUtil.releaseHandle(fontRef);
		return result;
	}
	
	public final void layoutTitle() {
	}
	
	public final void layoutContent() {
		super.layoutContent();
		
		// The label's height is read before positioning and becomes the content height. The label
		// stays hidden until onOpened.
		int labelHeight = label.height;
		CodeUtil.setPosition((short)0, (short)20, label);
		CodeUtil.setActive(false, label);
		
		CodeUtil.adjustTitleHeight((short)labelHeight, this);
	}
	
	public final short getPadX() { return 20; }
	
	public final short getContentTop() { return 20; }
	
	public final void onOpened() {
		super.onOpened();
		
		CodeUtil.setActive(true, label);
	}
	
	public final void startClosing() {
		CodeUtil.setActive(false, label);
		
		super.startClosing();
	}

	public final void markDone() {
		if (label != null) {
			CodeUtil.attach(null, label);
			label = null;
		}
		
		super.markDone();
	}
	
	public final void onTick(int time, int deltaMs) {
		super.onTick(time, deltaMs);
		
		// Only openState 2 counts down, using the second argument, not time. Close happens when
		// timeLeft goes below zero, not at zero.
		if (openState == 2) {
			timeLeft -= deltaMs;
			
			if (timeLeft < 0) {
				startClosing();
				openState = 3;
			}
		}
	}
	
}
