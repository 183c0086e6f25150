/*
 * Describes osmdroid's built-in MAPNIK tile source through TileSourceInfo, reporting zoom levels 7
 * to 18, numeric source id 1 and the display name "Mapnik".
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapnikTileSource implements TileSourceInfo {

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource createTileSource() {
        return TileSourceFactory.MAPNIK;
    }

    @Override
    public int getMinZoom() {
        return 7;
    }


    @Override
    public int getMaxZoom() {
        return 18;
    }

    @Override
    public int getSourceId() {
        return 1;
    }


    @Override
    public String getName() {
        return "Mapnik";
    }

}
