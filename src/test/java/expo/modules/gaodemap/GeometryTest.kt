/*
 * Checks the geometry functions of the ExpoGaodeMap module end to end. Each test boots
 * MainActivity under Robolectric, takes the ReactHost from its application and calls functions by
 * name through ReactHost.call, passing maps and lists shaped like JavaScript values. Expected
 * values are worked out by hand on a 6371 km sphere, from the Web Mercator tile and pixel
 * formulas, or from fixed encoded strings. They are checked within tolerances sized to each
 * quantity. The last tests feed empty, out-of-range and wrongly typed input and pin down the
 * fallback each function returns.
 */
package expo.modules.gaodemap

import com.calrodor.mazeapp.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sinh
import kotlin.math.tan
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** ExpoGaodeMap's geometry functions, called by name through the React host as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class GeometryTest {
    /**
     * Set fresh by startApp before every test; reading it before that throws an
     * uninitialised-property error.
     */
    private lateinit var host: ReactHost

    // Metres per degree of arc on the 6371 km sphere; areas may differ by the SDK's radius, so 0.5 %.
    private val m = 6371000.0 * PI / 180

    private fun p(latitude: Double, longitude: Double) = mapOf("latitude" to latitude, "longitude" to longitude)

    /**
     * Corners run south-west, south-east, north-east, north-west, and the ring isn't closed by
     * repeating its first point.
     */
    private fun square(south: Double, west: Double, side: Double) =
        listOf(p(south, west), p(south, west + side), p(south + side, west + side), p(south + side, west))

    /**
     * ReactHost.call turns each Number into Int or Double to match the parameter, so an Int
     * literal can fill a Double parameter. It passes null for parameters beyond those given, as an
     * omitted JavaScript argument would.
     */
    private fun call(function: String, vararg args: Any?) = host.call("ExpoGaodeMap", function, *args)

    @Suppress("UNCHECKED_CAST")
    private fun map(function: String, vararg args: Any?) = call(function, *args) as Map<String, Any?>

    /**
     * The cast fails the test with a ClassCastException when the function returns null or an Int.
     */
    private fun near(expected: Double, actual: Any?, tolerance: Double) = assertEquals(expected, actual as Double, tolerance)

    private fun assertPoint(lat: Double, lon: Double, actual: Any?, tolerance: Double = 1e-9) {
        near(lat, (actual as Map<*, *>)["latitude"], tolerance)
        near(lon, actual["longitude"], tolerance)
    }

    @Before
    fun startApp() {
        // ReactHost creates its modules only in start(), so call() finds ExpoGaodeMap only once
        // setup() has created the activity and started the host.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = (activity.application as ReactApplication).reactHost
    }

    @Test
    fun distancesAlongAnEastThenNorthPath() {
        // 0.01 degree is about 1111.95 m; the path runs one such leg east along the equator, then
        // one north.
        val leg = 0.01 * m
        val path = listOf(p(0.0, 0.0), p(0.0, 0.01), p(0.01, 0.01))
        near(leg, call("distanceBetweenCoordinates", p(0.0, 0.0), p(0.0, 0.01)), leg * 1e-3)
        near(2 * leg, call("calculatePathLength", path), leg * 1e-3)
        // Half the first leg lands at longitude 0.005 heading east, which the angle gives as 90,
        // with north as 0.
        val east = map("getPointAtDistance", path, 0.5 * leg)
        assertPoint(0.0, 0.005, east, 1e-6)
        near(90.0, east["angle"], 1e-6)
        // 1.5 legs passes the corner and goes half way up the second leg.
        val north = map("getPointAtDistance", path, 1.5 * leg)
        assertPoint(0.005, 0.01, north, 1e-6)
        near(0.0, north["angle"], 1e-6)
        // On a long leg the point lies on the leg's great circle, at the distance asked.
        val leg2 = listOf(p(39.9087, 116.3975), p(31.2304, 121.4737))
        val far = call("getPointAtDistance", leg2, 500000.0)
        near(500000.0, call("distanceBetweenCoordinates", leg2[0], far), 1.0)
        near(call("calculatePathLength", leg2) as Double - 500000, call("distanceBetweenCoordinates", far, leg2[1]), 1.0)
        // (0.005, 0.012) lies 0.002 degree east of the north leg, so the nearest point is due west
        // of it on that leg, about 222 m away.
        val nearest = map("getNearestPointOnPath", path, p(0.005, 0.012))
        assertPoint(0.005, 0.01, nearest)
        assertEquals(1, nearest["index"])
        near(0.002 * m, nearest["distanceMeters"], 0.002 * m * 1e-3)
    }

    @Test
    fun shapesOfASquare() {
        val side = square(0.0, 0.0, 0.01)
        val area = (0.01 * m) * (0.01 * m)
        // The 0.01-degree square at the equator covers about 1111.95² ≈ 1.236 million square
        // metres.
        near(area, call("calculatePolygonArea", listOf(side)), area * 5e-3)
        near(area, call("calculateRectangleArea", p(0.0, 0.0), p(0.01, 0.01)), area * 5e-3)
        assertPoint(0.005, 0.005, call("calculateCentroid", listOf(side)))
        // Bounds are compared with exact equality, centre included.
        assertEquals(
            mapOf("north" to 0.01, "south" to 0.0, "east" to 0.01, "west" to 0.0, "center" to p(0.005, 0.005)),
            call("calculatePathBounds", side)
        )
        assertEquals(true, call("isPointInPolygon", p(0.005, 0.005), listOf(side)))
        // Longitude 0.011 lies just east of the square.
        assertEquals(false, call("isPointInPolygon", p(0.005, 0.011), listOf(side)))
        // 0.0099 degree east is 99 % of the 0.01-degree radius, and 0.0101 is 101 %.
        assertEquals(true, call("isPointInCircle", p(0.0, 0.0099), p(0.0, 0.0), 0.01 * m))
        assertEquals(false, call("isPointInCircle", p(0.0, 0.0101), p(0.0, 0.0), 0.01 * m))
        // The result is the list index of the polygon that holds the point; the square at (1, 1)
        // misses, so 1.
        assertEquals(1, call("findPointInPolygons", p(0.005, 0.005), listOf(square(1.0, 1.0, 0.01), side)))
    }

    @Test
    fun mapViewMaths() {
        // 20 degrees of longitude span 20 / 360 × 256 px at zoom 0; the view less padding is 294 px wide.
        near(log2(294 / (20.0 / 360 * 256)), call("calculateFitZoom", listOf(p(0.0, -10.0), p(0.0, 10.0)), 390, 844, 48, 3, 20), 1e-9)
        // At zoom 10 there are 1024 tiles across, and at zoom 2 the world is 256 × 4 = 1024 px
        // wide. So x and y, about 511.7 and 340.6, serve both as the tile at zoom 10 and as the
        // pixel at zoom 2.
        val lat = 51.5
        val lon = -0.12
        val x = (lon + 180) / 360 * 1024
        val y = (1 - ln(tan(PI / 4 + lat * PI / 360)) / PI) / 2 * 1024
        assertEquals(mapOf("x" to floor(x).toInt(), "y" to floor(y).toInt()), call("latLngToTile", p(lat, lon), 10))
        val pixel = map("latLngToPixel", p(lat, lon), 2)
        near(x, pixel["x"], 1e-9)
        near(y, pixel["y"], 1e-9)
        // Pixel (512, 512) is the middle of the 1024 px world at zoom 2, which is the point (0,
        // 0).
        assertPoint(0.0, 0.0, call("pixelToLatLng", mapOf("x" to 512, "y" to 512), 2))
        // Tile (1, 1) at zoom 1 has its north-west corner at (0, 0), and that corner is what comes
        // back.
        assertPoint(0.0, 0.0, call("tileToLatLng", mapOf("x" to 1, "y" to 1, "z" to 1)))
    }

    @Test
    fun encodings() {
        // The precision argument is the number of characters in the hash.
        assertEquals("ezs42", call("encodeGeoHash", p(42.6, -5.6), 5))
        assertEquals("u4pruydqqvj", call("encodeGeoHash", p(57.64911, 10.40744), 11))
        assertEquals(listOf(p(38.5, -120.2), p(40.7, -120.95), p(43.252, -126.453)), call("parsePolyline", "_p~iF~ps|U_ulLnnqC_mqNvxq`@"))
        // The middle point lies 0.0001 degree (about 11 m) off the straight line between the ends.
        val path = listOf(p(0.0, 0.0), p(0.0001, 0.005), p(0.0, 0.01))
        // At a 5 m tolerance the 11 m offset keeps the middle point; at 20 m it is dropped and
        // only the ends remain.
        assertEquals(path, call("simplifyPolyline", path, 5.0))
        assertEquals(listOf(path[0], path[2]), call("simplifyPolyline", path, 20.0))
    }

    @Test
    fun heatmapSumsWeightsIntoCellsOfTheRadius() {
        // At 1000 m a cell spans about 0.009 degree, so 0.0095 starts the next row.
        val points = listOf(
            p(0.001, 0.001) + ("weight" to 1), p(0.002, 0.002) + ("weight" to 3),
            p(0.0095, 0.001), p(0.0095, 0.0015) + ("weight" to 1.0)
        )
        // The first cell sums 1 + 3 = 4. The second sums 1 + 1 = 2, so a point without a weight
        // counts as 1, and Int and Double weights both work.
        val cells = call("generateHeatmapGrid", points, 1000.0) as List<*>
        assertEquals(2, cells.size)
        // A cell's position is the weighted mean of its points: (0.001 × 1 + 0.002 × 3) / 4 =
        // 0.00175.
        assertPoint(0.00175, 0.00175, cells[0], 1e-12)
        // Intensity is the cell's sum over the largest sum: 4 / 4 here and 2 / 4 for the second
        // cell.
        near(1.0, (cells[0] as Map<*, *>)["intensity"], 1e-12)
        assertPoint(0.0095, 0.00125, cells[1], 1e-12)
        near(0.5, (cells[1] as Map<*, *>)["intensity"], 1e-12)
    }

    @Test
    fun holesAreCutFromAreaCentroidAndContainment() {
        val rings = listOf(square(0.0, 0.0, 0.02), square(0.002, 0.002, 0.006))
        // A 0.02-degree square less its 0.006-degree hole is 0.0004 − 0.000036 square degrees,
        // turned into square metres through m².
        val area = (0.0004 - 0.000036) * m * m
        near(area, call("calculatePolygonArea", rings), area * 5e-3)
        // Area-weighted: (0.0004 × 0.01 − 0.000036 × 0.005) / 0.000364 on both axes.
        val centre = (0.0004 * 0.01 - 0.000036 * 0.005) / 0.000364
        assertPoint(centre, centre, call("calculateCentroid", rings), 1e-5)
        // (0.005, 0.005) lies in the hole, which spans 0.002 to 0.008, so it counts as outside;
        // (0.015, 0.015) is in the outer ring only.
        assertEquals(false, call("isPointInPolygon", p(0.005, 0.005), rings))
        assertEquals(true, call("isPointInPolygon", p(0.015, 0.015), rings))
        // An outer ring that doesn't parse keeps its place, so the hole doesn't become the outline.
        val unparsedOuter = listOf(listOf(p(116.39, 39.9)), rings[1])
        assertEquals(0.0, call("calculatePolygonArea", unparsedOuter))
        assertEquals(false, call("isPointInPolygon", p(0.005, 0.005), unparsedOuter))
    }

    @Test
    fun fitZoomIsClampedToTheRange() {
        // A single point has no span, so the result is the given maximum, 17.
        assertEquals(17.0, call("calculateFitZoom", listOf(p(30.0, 120.0)), 390, 844, 48, 3, 17))
        // Nearly the whole world can't fit in 80 px at any zoom from 5 up, so the result is held
        // at the minimum, 5.
        assertEquals(5.0, call("calculateFitZoom", listOf(p(-60.0, -170.0), p(60.0, 170.0)), 100, 100, 10, 5, 20))
        // Minimum and maximum are left out and arrive as null, and padding 200 on each side is
        // more than the 390 px width; the expected result is 3.0.
        assertEquals(3.0, call("calculateFitZoom", listOf(p(0.0, -10.0), p(0.0, 10.0)), 390, 844, 200))
    }

    @Test
    fun tilesAndPixelsRoundTripAndStayInTheGrid() {
        // Zoom 1 splits the world at the equator and the prime meridian.
        assertEquals(mapOf("x" to 0, "y" to 0), call("latLngToTile", p(0.001, -0.001), 1))
        assertEquals(mapOf("x" to 1, "y" to 1), call("latLngToTile", p(-0.001, 0.001), 1))
        // Zoom 2 has four tiles a side: longitude 179.99 falls in column 3, and latitude 89, north
        // of the Mercator limit of about 85.05, stays in row 0.
        assertEquals(mapOf("x" to 3, "y" to 0), call("latLngToTile", p(89.0, 179.99), 2))
        // The zoom may come under the key zoom as well as z; tile (0, 0) at zoom 0 starts at the
        // projection's north-west corner.
        assertPoint(85.0511287798, -180.0, call("tileToLatLng", mapOf("x" to 0, "y" to 0, "zoom" to 0)), 1e-9)
        // Column 4 doesn't exist at zoom 2, whose columns run from 0 to 3.
        assertEquals(null, call("tileToLatLng", mapOf("x" to 4, "y" to 0, "z" to 2)))
        val pixel = call("latLngToPixel", p(39.9, 116.4), 15)
        assertPoint(39.9, 116.4, call("pixelToLatLng", pixel, 15), 1e-9)
        // The top edge of tile row 3 at zoom 3 is atan(sinh(π × (1 − 6/8))) = atan(sinh(π/4)),
        // about 40.98 degrees, and column 3 starts at longitude −45.
        val top = 180 / PI * atan(sinh(PI * (1 - 2.0 * 3 / 8)))
        // A point just inside that tile's north-west corner must map to the tile and back to its
        // corner.
        assertPoint(top, -45.0, call("tileToLatLng", call("latLngToTile", p(top - 0.01, -44.99), 3) as Map<*, *> + ("z" to 3)))
        assertEquals(null, call("latLngToTile", p(0.0, 0.0), -1))
    }

    @Test
    fun badInputGivesTheDocumentedFallbacks() {
        // The latitude is a string, not a number, so this point doesn't parse.
        val bad = mapOf("latitude" to "39.9", "longitude" to 116.4)
        val path = listOf(p(0.0, 0.0), p(0.0, 0.01))
        // A null point, or a path holding one unparsable point, gives 0 rather than a partial
        // length.
        assertEquals(0.0, call("distanceBetweenCoordinates", null, p(0.0, 0.0)))
        assertEquals(0.0, call("calculatePathLength", listOf(p(0.0, 0.0), bad)))
        assertEquals(0.0, call("calculatePolygonArea", listOf(listOf(bad))))
        // Latitude 91 is out of range, so the point is refused even inside a 1e9 m radius.
        assertEquals(false, call("isPointInCircle", p(91.0, 0.0), p(0.0, 0.0), 1e9))
        assertEquals(-1, call("findPointInPolygons", p(5.0, 5.0), listOf(square(0.0, 0.0, 1.0))))
        // Two points enclose no area, so there is no centroid.
        assertEquals(null, call("calculateCentroid", listOf(listOf(p(0.0, 0.0), p(0.0, 1.0)))))
        assertEquals(null, call("getNearestPointOnPath", emptyList<Any>(), p(0.0, 0.0)))
        // A distance below zero, or past the path's length of 0.01 × m, gives null.
        assertEquals(null, call("getPointAtDistance", path, -1.0))
        assertEquals(null, call("getPointAtDistance", path, 0.02 * m))
        assertEquals("", call("encodeGeoHash", bad, 5))
        assertEquals(emptyList<Any>(), call("parsePolyline", null))
        assertEquals(emptyList<Any>(), call("simplifyPolyline", null, 1.0))
        // A radius of 0 gives no cells.
        assertEquals(emptyList<Any>(), call("generateHeatmapGrid", listOf(p(0.0, 0.0)), 0.0))
    }
}
