package app.download;

import org.osmdroid.tileprovider.tilesource.e_2;
import org.osmdroid.tileprovider.tilesource.g_2;

/**
 * Mapa-Turystyczna.pl tile source
 */
public class CustomSource1 implements TileSourceInfo
{
	public CustomSource1()
	{
	}

	@Override
	public e_2 createTileSource()
	{
		return new g_2("Custom1", 6, 16, 256, ".png", new String[]{"http://m0.mapa-turystyczna.pl/map"});
	}

	@Override
	public String getName()
	{
		return "Custom1";
	}

	@Override
	public int getPreferredZoom()
	{
		return 6;
	}

	@Override
	public int getMaxZoom()
	{
		return 17;
	}

	@Override
	public int getMinZoom()
	{
		return 2;
	}
}
