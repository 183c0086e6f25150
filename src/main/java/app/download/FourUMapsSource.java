/*
 * Describes tile source 3, which serves 256-pixel PNG tiles for zoom levels 6 to 15.
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * 4UMaps tile source
 */
public class FourUMapsSource implements TileSourceInfo
{
	public FourUMapsSource()
	{
	}

	@Override
	public ITileSource createTileSource()
	{
		// The zoom bounds given here must stay equal to getMinZoom and getMaxZoom, which report
		// them separately.
		return new XYTileSource("4UMaps", 6, 15, 256, ".png", new String[]{"http://www.4umaps.eu/"});
	}

	@Override
	public String getName()
	{
		return "4UMaps";
	}

	@Override
	public int getSourceId()
	{
		return 3;
	}

	@Override
	public int getMaxZoom()
	{
		return 15;
	}

	@Override
	public int getMinZoom()
	{
		return 6;
	}
}
