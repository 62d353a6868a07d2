/*
 * Checks GeoFencingHelper.isContainCoordinate on a concave C-shaped polygon built from
 * semicolon-separated coordinate pairs.
 */
package com.prisalor.pushnotifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisalor.pushnotifications.GeoFencingHelper.GeoPoint;

import org.junit.Test;

public class GeoFencingHelperTest {

    // a "C" whose notch between latitudes 1 and 2 opens to the east
    private static final GeoPoint[] C_SHAPE = GeoPoint.createList("0,0;3,0;3,3;2,3;2,1;1,1;1,3;0,3");

    @Test
    public void pointsInsideTheArea() {
        // (0.5, 2) lies in an arm, and (1.5, 0.5) lies in the spine joining the arms.
        assertTrue(GeoFencingHelper.isContainCoordinate(C_SHAPE, new GeoPoint(0.5, 2)));
        assertTrue(GeoFencingHelper.isContainCoordinate(C_SHAPE, new GeoPoint(1.5, 0.5)));
    }

    @Test
    public void pointsOutsideTheAreaAndInItsConcaveNotch() {
        assertFalse(GeoFencingHelper.isContainCoordinate(C_SHAPE, new GeoPoint(5, 5)));
        // (1.5, 2) lies inside the bounding box but in the notch, so a bounding-box test alone
        // would call it inside.
        assertFalse(GeoFencingHelper.isContainCoordinate(C_SHAPE, new GeoPoint(1.5, 2)));
    }
}
