/*
 * Holds a Vector of items that grows in steps of 32.
 */
import java.util.Vector;

public final class ItemList {
	public Vector items = new Vector(0, 32);

	public ItemList() {
	}

	public ItemList(byte marker) {
		this();
	}
}
