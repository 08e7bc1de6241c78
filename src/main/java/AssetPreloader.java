public final class AssetPreloader
{

    public AssetPreloader()
    {
  	  // Preloads for the screen current at construction; a later screen is not covered.
  	  CodeUtil.setScreenValue(7, 5, CodeUtil.context.frame);
      CodeUtil.setScreenValue(13, 5, CodeUtil.context.frame);
      CodeUtil.setScreenValue(9, 6, CodeUtil.context.frame);
      CodeUtil.setScreenValue(10, 6, CodeUtil.context.frame);
      CodeUtil.setScreenValue(14, 6, CodeUtil.context.frame);
    }
}
