package app.download;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Describes a selectable map tile source
 */
public interface TileSourceInfo
{
	ITileSource createTileSource();

	String getName();

	/**
	 * Each implementation returns a different value (3, 6, 7, 8).
	 */
	int getSourceId();
	
	/**
	 * Implementations return the same bounds they pass to createTileSource.
	 */
	int getMaxZoom();
	
	int getMinZoom();
}
