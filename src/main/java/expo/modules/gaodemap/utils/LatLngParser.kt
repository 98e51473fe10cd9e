package expo.modules.gaodemap.utils

import com.amap.api.maps.model.LatLng

/**
 * Turns JS coordinate objects into LatLng. The only shape accepted is a map whose "latitude"
 * (-90..90) and "longitude" (-180..180) are numbers.
 */
object LatLngParser {
    /** The map's coordinate, or null when it is missing, not numeric or out of range. */
    fun parseLatLng(map: Map<String, Any?>?): LatLng? {
        val latitude = (map?.get("latitude") as? Number)?.toDouble() ?: return null
        val longitude = (map["longitude"] as? Number)?.toDouble() ?: return null
        return if (latitude in -90.0..90.0 && longitude in -180.0..180.0) LatLng(latitude, longitude) else null
    }

    /** The parseable points in order; empty for null. */
    fun parseLatLngList(list: List<Map<String, Any?>>?): List<LatLng> =
        list.orEmpty().mapNotNull { parseLatLng(it) }

    /** The rings in order, each parsed as by [parseLatLngList]; a ring left empty keeps its place. */
    fun parseLatLngListList(list: List<List<Map<String, Any?>>>?): List<List<LatLng>> =
        list.orEmpty().map { parseLatLngList(it) }
}
