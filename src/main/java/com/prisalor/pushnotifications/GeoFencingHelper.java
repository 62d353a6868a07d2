/*
 * Tests whether a point lies in a polygon. GeoPoint.createList parses a semicolon-separated list
 * of comma pairs into points, and isContainCoordinate runs an even-odd crossing test against them.
 * The polygon is treated as closed, with the last point joined to the first.
 */
package com.prisalor.pushnotifications;

public class GeoFencingHelper {

    public static class GeoPoint {

        private final double mLatitude;
        private final double mLongitude;

        public GeoPoint(final double latitude, final double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        /**
         * @param paths the polygon's points as "latitude,longitude;latitude,longitude;..."
         */
        public static GeoPoint[] createList(final String paths) {
            String[] pairs = paths.split(";");
            GeoPoint[] points = new GeoPoint[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                String[] coordinates = pairs[i].split(",");
                // A pair without a comma throws ArrayIndexOutOfBoundsException and a bad number
                // throws NumberFormatException; values after the second in a pair are ignored.
                points[i] = new GeoPoint(Double.parseDouble(coordinates[0].trim()), Double.parseDouble(coordinates[1].trim()));
            }
            return points;
        }
    }

    /**
     * Ray casting: the point is inside when a ray from it crosses the polygon's edges an odd number of times.
     */
    public static boolean isContainCoordinate(final GeoPoint[] polygon, final GeoPoint point) {
        boolean inside = false;
        // j trails i by one, starting at the last point, so the closing edge is checked first; an
        // empty polygon returns false.
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            GeoPoint a = polygon[i];
            GeoPoint b = polygon[j];
            // Counts an edge only if it straddles the point's longitude, which also keeps the
            // divisor non-zero; e.g. edge (0,0)-(2,2) at longitude 1 crosses latitude 1, so a
            // point at latitude 0.5 flips the result.
            if ((a.mLongitude > point.mLongitude) != (b.mLongitude > point.mLongitude)
                    && point.mLatitude < a.mLatitude + (b.mLatitude - a.mLatitude)
                            * (point.mLongitude - a.mLongitude) / (b.mLongitude - a.mLongitude)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
