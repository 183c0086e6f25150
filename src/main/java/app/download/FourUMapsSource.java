package app.download;

import org.osmdroid.tileprovider.tilesource.e_2;
import org.osmdroid.tileprovider.tilesource.g_2;

/**
 * 4UMaps tile source
 */
public class FourUMapsSource implements TileSourceInfo
{
	public FourUMapsSource()
	{
	}

	@Override
	public e_2 createTileSource()
	{
		return new g_2("4UMaps", 6, 15, 256, ".png", new String[]{"http://www.4umaps.eu/"});
	}

	@Override
	public String getName()
	{
		return "4UMaps";
	}

	@Override
	public int getPreferredZoom()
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
