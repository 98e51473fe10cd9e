package expo.modules.gaodemap.utils

import com.amap.api.maps.model.LatLng

object LatLngParser {
    fun parseLatLng(map: Map<String, Any?>?): LatLng? = TODO()

    fun parseLatLngList(list: List<Map<String, Any?>>?): List<LatLng> = TODO()

    fun parseLatLngListList(list: List<List<Map<String, Any?>>>?): List<List<LatLng>> = TODO()
}
