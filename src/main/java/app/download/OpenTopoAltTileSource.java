/*
 * Builds an osmdroid XYTileSource named "OpenTopo" for zoom 4 to 14 from one base URL, and reports
 * that range, source id 5 and name "OpenTopo" through TileSourceInfo.
 */
package app.download;

public class OpenTopoAltTileSource implements TileSourceInfo {

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource createTileSource() {
        // Tiles are 256-pixel .png images; these limits must match getMinZoom and getMaxZoom.
        return new org.osmdroid.tileprovider.tilesource.XYTileSource(
                "OpenTopo"// name
                , 4// min
                , 14// max
                , 256, ".png"
                , new String[]{"https://opentopomap.org/"});
    }

    @Override
    public int getMinZoom() {
        return 4;
    }


    @Override
    public int getMaxZoom() {
        return 14;
    }

    @Override
    public int getSourceId() {
        return 5;
    }


    @Override
    public String getName() {
        return "OpenTopo";
    }

}
