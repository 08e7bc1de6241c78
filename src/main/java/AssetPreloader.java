public final class AssetPreloader
{

    public AssetPreloader()
    {
  	  // Preloads for the screen current at construction; a later screen is not covered.
  	  Engine.preload(7, 5, Game.gameHolder.current);
      Engine.preload(13, 5, Game.gameHolder.current);
      Engine.preload(9, 6, Game.gameHolder.current);
      Engine.preload(10, 6, Game.gameHolder.current);
      Engine.preload(14, 6, Game.gameHolder.current);
    }
}
