public final class AssetPreloader
{

    public AssetPreloader()
    {
  	  // Maps keys 7 and 13 to the select slot (5) and keys 9, 10 and 14 to the back slot (6) on the screen current at construction; a later screen is not covered.
  	  CodeUtil.setScreenValue(7, CodeUtil.selectKey, CodeUtil.context.frame);
      CodeUtil.setScreenValue(13, CodeUtil.selectKey, CodeUtil.context.frame);
      CodeUtil.setScreenValue(9, 6, CodeUtil.context.frame);
      CodeUtil.setScreenValue(10, 6, CodeUtil.context.frame);
      CodeUtil.setScreenValue(14, 6, CodeUtil.context.frame);
    }
}
