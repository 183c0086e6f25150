package app.download;

import org.osmdroid.tileprovider.tilesource.e_2;

/**
 * Describes a selectable map tile source
 */
public interface TileSourceInfo
{
	e_2 createTileSource();

	String getName();

	int getPreferredZoom();
	
	int getMaxZoom();
	
	int getMinZoom();
}
