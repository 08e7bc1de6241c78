/**
 * Abstract element carrying a public layer index fixed at construction.
 */
public abstract class BaseLayer extends Element {
	public int layerIndex;

	public BaseLayer(int layerIndex) {
		this.layerIndex = layerIndex;
	}
}
