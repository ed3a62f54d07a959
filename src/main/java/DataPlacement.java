import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Umisteni prvku (x y w h), u obrazovky jeji velikost.
 */
public class DataPlacement extends Rectangle
{
	public DataPlacement(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}

	public Dimension getDimension()
	{
		return getSize();
	}
}
