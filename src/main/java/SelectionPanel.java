/**
 * Two-slot panel. Pressing a slot and holding it repeats a side event to the host, or else to
 * ownerScene.
 */
public final class SelectionPanel extends ContainerSprite {
	public DelegateLayer		 firstSlot;
	public DelegateLayer		 secondSlot;
	public BaseScene			 ownerScene;
	public ButtonPanel		 host;
	public ContainerSprite  hitArea = new ContainerSprite();
	/**
	 * -1 means no slot is held; a press sets 0 and onTick counts up from there.
	 */
	public int	   holdTicks = -1;
	public int				 activeSide = -1;

	public final boolean handleDrop(Drawable source, final int eventCode, int data) {
		// There is a host when host has id 0 or ownerScene is set.
		boolean hasHost = (host != null && host.id == 0) || (ownerScene != null);
		if ((firstSlot != null && secondSlot != null) && (eventCode == -125) && hasHost) {
			// In a -125 event, data 0 dismisses the panel. Any other value selects the side whose
			// delegate sent the event.
			if (data == 0)
				CodeUtil.dismiss(this);
			else if (source == firstSlot.delegate) {
				activeSide = 0;
				holdTicks = 0;
			} else if (source == secondSlot.delegate) {
				activeSide = 1;
				holdTicks = 0;
			}
		}
		if (eventCode == -116 && holdTicks >= 0) {
			// touch coordinates are packed into the event data
			short touchX = (short)((data >> 18) & 16383);
			short touchY = (short)((data >> 4) & 16383);
			Drawable active;
			if (activeSide == 1)
				active = secondSlot;
			else
				active = firstSlot;
			// A touch that leaves the held slot's rectangle dismisses the panel.
			if (!CodeUtil.inRect(CodeUtil.absoluteX(active), CodeUtil.absoluteY(active), active.width, active.height, touchX, touchY))
				CodeUtil.dismiss(this);
		}
		if (eventCode == 5 && (firstSlot != null) && (secondSlot != null)) {
			CodeUtil.syncLayer(firstSlot);
			CodeUtil.syncLayer(secondSlot);
			CodeUtil.setActive(firstSlot.visible, hitArea);
		}
		if (super.handleDrop(source, eventCode, data))
			return true;
		return false;
	}

	public final void onTick(int state, int delta) {
		super.onTick(state, delta);
		if (holdTicks >= 0) {
			holdTicks += delta;
			// The first repeat comes after 500 ticks of holding; resetting to 350 then repeats
			// every 150. The first slot sends 1 and the second 2, to host in preference to
			// ownerScene.
			if (holdTicks > 500) {
				holdTicks = 350;
				int side = (activeSide == 1) ? 2 : 1;
				if (host != null)
					CodeUtil.notifyChain(host, -119, side, host);
				else if (ownerScene != null)
					ownerScene.onKeyPress(side);
			}
		}
	}
}
