/*
 * Describes tile source 8, which serves 256-pixel PNG tiles over HTTPS for zoom levels 9 to 17.
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Mapa-Turystyczna.pl tile source
 */
public class MapaTurPlSource implements TileSourceInfo
{
	public MapaTurPlSource()
	{
	}

	@Override
	public ITileSource createTileSource()
	{
		// The name and zoom bounds here must match the getters below, which report them
		// separately.
		return new XYTileSource("MapaTurPL", 9, 17, 256, ".png", new String[]{"https://tile.mapa-turystyczna.pl/map/"});
	}

	@Override
	public String getName()
	{
		return "MapaTurPL";
	}

	@Override
	public int getSourceId()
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
