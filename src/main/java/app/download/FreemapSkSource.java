/*
 * Describes tile source 7, which serves 256-pixel tiles with a ".jfif" suffix for zoom levels 6 to
 * 16.
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * FreemapSk tile source
 */
public class FreemapSkSource implements TileSourceInfo
{
	public FreemapSkSource()
	{
	}

	@Override
	public ITileSource createTileSource()
	{
		// The name and zoom bounds here must match the getters below, which report them
		// separately.
		return new XYTileSource("FreemapSk", 6, 16, 256, ".jfif", new String[]{"http://outdoor.tiles.fremap.sk/"});
	}

	@Override
	public String getName()
	{
		return "FreemapSk";
	}

	@Override
	public int getSourceId()
	{
		return 7;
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
