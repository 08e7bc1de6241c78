public final class AssetPreloader
{

    public AssetPreloader()
    {
  	  // Preloads for the screen current at construction; a later screen is not covered.
  	  CodeUtil.preload(7, 5, CodeUtil.context.current);
      CodeUtil.preload(13, 5, CodeUtil.context.current);
      CodeUtil.preload(9, 6, CodeUtil.context.current);
      CodeUtil.preload(10, 6, CodeUtil.context.current);
      CodeUtil.preload(14, 6, CodeUtil.context.current);
    }
}
