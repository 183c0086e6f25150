/*
 * Describes tile source 6, which serves 256-pixel PNG tiles for zoom levels 6 to 16.
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Mapa-Turystyczna.pl tile source
 */
public class CustomSource1 implements TileSourceInfo
{
	public CustomSource1()
	{
	}

	@Override
	public ITileSource createTileSource()
	{
		// The name and zoom bounds passed here must match getName, getMinZoom and getMaxZoom,
		// which report them separately.
		return new XYTileSource("Custom1", 6, 16, 256, ".png", new String[]{"http://m0.mapa-turystyczna.pl/map/"});
	}

	@Override
	public String getName()
	{
		return "Custom1";
	}

	@Override
	public int getSourceId()
	{
		return 6;
	}

	@Override
	public int getMaxZoom()
	{
		return 16;
	}

	@Override
	public int getMinZoom()
	{
		return 6;
	}
}
