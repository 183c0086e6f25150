package app.download;

import org.osmdroid.tileprovider.tilesource.e_2;
import org.osmdroid.tileprovider.tilesource.g_2;

/**
 * FreemapSk tile source
 */
public class FreemapSkSource implements TileSourceInfo
{
	public FreemapSkSource()
	{
	}

	@Override
	public e_2 createTileSource()
	{
		return new g_2("FreemapSk", 6, 16, 256, ".jfif", new String[]{"http://outdoor.tiles.fremap.sk"});
	}

	@Override
	public String getName()
	{
		return "FreemapSk";
	}

	@Override
	public int getPreferredZoom()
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
