/*
 * Describes osmdroid's built-in MAPQUESTOSM tile source through TileSourceInfo, reporting zoom
 * levels 6 to 17, numeric source id 2 and display name "MapquestOSM"; the range is returned as
 * constants.
 */
package app.download;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapquestOsmTileSource implements TileSourceInfo {

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource createTileSource() {
        return TileSourceFactory.MAPQUESTOSM;
    }

    @Override
    public int getMinZoom() {
        return 6;
    }


    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public int getSourceId() {
        return 2;
    }


    @Override
    public String getName() {
        return "MapquestOSM";
    }

}
