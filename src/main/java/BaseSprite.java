/**
 * Abstract scene subclass that only forwards its scene id to BaseScene.
 */
public abstract class BaseSprite extends BaseScene {

    public BaseSprite(int sceneId) {
        super(sceneId);
    }
}
