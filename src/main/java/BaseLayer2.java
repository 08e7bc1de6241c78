public abstract class BaseLayer2 extends ScreenLayer
{
	  public abstract BaseScene createContent();

	  public BaseScene content;

	  public BaseLayer2(int id, int resourceId)
	  {
	      super(id, resourceId);
	  }

	  public void release()
	  {
	      // Content is marked done and dropped before the base class releases the layer.
	      if(content != null)
	      {
	          content.markDone();
	          content = null;
	      }
	      super.release();
	  }

	  public final boolean isReady()
	  {
	      // Dereferences content without a null check, so this is only valid between onEnter and
	      // release. The same holds for begin.
	      return super.isReady() && content.isLoaded();
	  }

	  public final void onEnter()
	  {
	      // Only the stage task's entry (state 0) loads and makes the content, not a bounds change.
	      if(state != 0)
	          return;
	      super.onEnter();
	      content = createContent();
	      content.activate();
	  }

	  public void build()
	  {
	      super.build();
	      CodeUtil.setValue(0, -74, rightKey);
	  }

	  public final boolean handleAction(Drawable source, int event, int data)
	  {
	      // Content gets the action first; the base class sees it only if content declines.
	      return (content != null && content.dispatchEvent(source, event, data)) || super.handleAction(source, event, data);
	  }

	  /**
	   * The content opens once the stage is laid out.
	   */
	  public void start()
	  {
	      super.start();
	      CodeUtil.restartScene(content);
	  }

	  public final void begin()
	  {
	      super.begin();
	      content.onShown();
	  }

	  public final boolean dispatchAction(Drawable source, int event, int data)
	  {
	      return (content != null && content.handleDrop(source, event, data)) || super.dispatchAction(source, event, data);
	  }

	  public final boolean runCommand(int command)
	  {
	      // Content gets the command only while CodeUtil.isActiveTask reports it, so a closed
	      // content passes its result on. Then the acceptsKey hook is
	      // tried, then the base class.
	      boolean contentHandled = content != null && CodeUtil.isActiveTask(content) && content.onCommand(command);
	      return contentHandled || acceptsKey(command) || super.runCommand(command);
	  }

	  public final void releaseContent()
	  {
	      if(content != null)
	          CodeUtil.detach(content);
	  }

	  public final void recycleContent()
	  {
	      if(content != null)
	      {
	          BaseScene scene = content;
	          // Only openState values 1, 2 and 3 trigger the change notification.
	          boolean needsNotify = scene.openState == 2 || scene.openState == 3 || scene.openState == 1;
	          if(needsNotify)
	              CodeUtil.notifyChange(content);
	      }
	  }

	  public boolean acceptsKey(int command)
	  {
	      return false;
	  }
}
