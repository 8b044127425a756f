/*
 * Decides whether a latitude/longitude point lies inside a polygon by ray casting: it counts the
 * edges that a ray from the point crosses, and an odd count means inside. The vertex array closes
 * implicitly, since the last vertex pairs with the first.
 */
package com.nordanix.utaxi.utils;

public class PolygonTest {

    private final LatLng[] _lista_koordinata_granica;

    public PolygonTest(LatLng[] koordinate) {
        this._lista_koordinata_granica = koordinate;
    }

    public LatLng[] getPoints(){ return this._lista_koordinata_granica; }

    //returns 1: Tacka je unutar poligona
    // returns -1: false
    public int PointIsWithinBounds(double latitude, double longitude) {

        if (PointIsInRegion(latitude, longitude, _lista_koordinata_granica))
            return 1;
        else
            return -1;
    }

    private boolean PointIsInRegion(double latitude, double longitude, LatLng[] vertices) {

        int intersectCount = 0;

        LatLng point = new LatLng(latitude, longitude);

        // j always equals i, so edge i runs from vertex i to vertex i+1, and the last edge wraps
        // to vertex 0. An empty array gives zero crossings, which means outside.
        for (int j = 0, i = 0, count = vertices.length; i < count; j = ++i) {
            final boolean hasNextVertex = j + 1 < count;
            if (RayCrossesSegment(point, vertices[j], (hasNextVertex) ? vertices[j + 1] : vertices[0]))
                intersectCount++;
        }

        return (intersectCount % 2 == 1); // odd = inside, even = outside;
    }

    boolean RayCrossesSegment(LatLng point, LatLng a, LatLng b) {

        double pX = point.Longitude;
        double pY = point.Latitude;
        double aX = a.Longitude;
        double aY = a.Latitude;
        double bX = b.Longitude;
        double bY = b.Latitude;

        // Swaps the ends so that a is always the lower-latitude end of the edge.
        if (aY > bY) {
            aX = b.Longitude;
            aY = b.Latitude;
            bX = a.Longitude;
            bY = a.Latitude;
        }

        // Shifts negative longitudes by 360, so a polygon that spans the 180° meridian is tested
        // on one continuous 0–360 scale.
        if (pX < 0) { pX += 360; }
        if (aX < 0) { aX += 360; }
        if (bX < 0) { bX += 360; }

        // Nudging the latitude off a vertex keeps a ray through a shared vertex from counting for
        // both edges.
        if (pY == aY || pY == bY) { pY += 0.00000001; }
        if ((pY > bY || pY < aY) || (pX > Math.max(aX, bX)))
            return false;
        if (pX < Math.min(aX, bX))
            return true;

        // Compares the slope from a to the point with the slope of the edge; a vertical line uses
        // Float.MAX_VALUE as its slope. red >= blue means the eastward ray meets the edge.
        double red = (aX != pX) ? ((pY - aY) / (pX - aX)) : Float.MAX_VALUE;
        double blue = (aX != bX) ? ((bY - aY) / (bX - aX)) : Float.MAX_VALUE;
        return (red >= blue);

    }


}
