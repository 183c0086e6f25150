package app.download;

import org.osmdroid.tileprovider.tilesource.e_2;
import org.osmdroid.tileprovider.tilesource.g_2;

/**
 * Mapa-Turystyczna.pl tile source
 */
public class MapaTurPlSource implements TileSourceInfo
{
	public MapaTurPlSource()
	{
	}

	@Override
	public e_2 createTileSource()
	{
		return new g_2("MapaTurPL", 9, 17, 256, ".png", new String[]{"https://tile.mapa-turystyczna.pl/map/"});
	}

	@Override
	public String getName()
	{
		return "MapaTurPL";
	}

	@Override
	public int getPreferredZoom()
	{
		return 8;
	}

	@Override
	public int getMaxZoom()
	{
		return 17;
	}

	@Override
	public int getMinZoom()
	{
		return 9;
	}
}
