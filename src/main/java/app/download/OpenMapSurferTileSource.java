/*
 * Builds an osmdroid XYTileSource named "OpenMapSurfer" from a single base URL and reports its
 * zoom range 6 to 17, source id 5 and name through TileSourceInfo.
 */
package app.download;

public class OpenMapSurferTileSource implements TileSourceInfo {

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource createTileSource() {
        // Tiles are 256-pixel .png images; the zoom limits passed here are repeated in getMinZoom
        // and getMaxZoom, so change both together.
        return new org.osmdroid.tileprovider.tilesource.XYTileSource(
                "OpenMapSurfer"// name
                , 6// min
                , 17// max
                , 256, ".png"
                , new String[]{"http://korona.geog.uni-heidelberg.de/tiles/roads/"});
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
        return 5;
    }


    @Override
    public String getName() {
        return "OpenMapSurfer";
    }

}
