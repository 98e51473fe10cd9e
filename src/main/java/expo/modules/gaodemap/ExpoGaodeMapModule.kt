/*
 * Exposes the Gaode (AMap) map SDK to JavaScript as an Expo module named ExpoGaodeMap, covering
 * SDK and privacy setup, location, geometry helpers and runtime permissions. SDK and privacy calls
 * go to SDKInitializer. Every location call goes through one lazily created LocationManager, whose
 * updates are forwarded to JS as the onLocationUpdate event. Geometry functions turn loose JS maps
 * into coordinates with LatLngParser, compute with GeometryUtils and rebuild plain maps, returning
 * 0, false, -1 or null on unparseable input. Permission requests settle by polling the permission
 * state on the main looper, and the location manager lives from its first use until OnDestroy.
 */
package expo.modules.gaodemap

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.maps.MapsInitializer
import expo.modules.gaodemap.modules.LocationManager
import expo.modules.gaodemap.modules.SDKInitializer
import expo.modules.gaodemap.utils.GeometryUtils
import expo.modules.gaodemap.utils.LatLngParser
import expo.modules.gaodemap.utils.PermissionHelper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

/**
 * 高德地图 Expo Module
 */
class ExpoGaodeMapModule : Module() {

    // 定位管理器（懒加载）
    private var locationManager: LocationManager? = null

    /**
     * Builds the manager on first use and registers its location callback in the same step, so any
     * later start or one-shot request already emits events. It needs a non-null reactContext, or
     * the !! throws. After OnDestroy clears the field, the next call builds and wires a new
     * instance.
     */
    private fun getLocationManager(): LocationManager {
        if (locationManager == null) {
            locationManager = LocationManager(appContext.reactContext!!).apply {
                // Each location is sent unchanged under the event name declared by
                // Events("onLocationUpdate") below, so the two names must stay identical.
                setOnLocationUpdate { location ->
                    sendEvent("onLocationUpdate", location)
                }
            }
        }
        // The branch above assigns the field whenever it was null, so the assertion holds on this
        // path.
        return locationManager!!
    }

    /**
     * Returns its argument unchanged. The Function bodies wrap their results in it so that every
     * branch yields the same Any? type.
     */
    private fun jsValue(value: Any?): Any? = value

    override fun definition() = ModuleDefinition {
        Name("ExpoGaodeMap")

        // 模块创建时恢复原生端保存的状态
        OnCreate {
            // Restores the state persisted by SDKInitializer before any JS call arrives. When no
            // React context exists yet, the restore is skipped silently.
            appContext.reactContext?.let { SDKInitializer.restorePersistedState(it) }
        }

        // MARK: - SDK 初始化（客户端主动调用）

        /**
         * 初始化高德地图SDK
         * ⚠️ 必须在用户同意隐私协议后调用
         *
         * @param params { androidKey?: string } - Android API Key（可选）
         * @throws 初始化失败时抛出异常
         */
        Function("initSDK") { params: Map<String, Any?> ->
            val androidKey = params["androidKey"] as? String

            // There are two setup paths. An explicit androidKey goes straight to initSDK, while a
            // call without a key falls back to the natively persisted privacy state.
            try {
                if (androidKey != null) {
                    // 通过参数传入 Key
                    SDKInitializer.initSDK(appContext.reactContext!!, androidKey)
                } else {
                    // 使用原生端持久化的隐私协议状态
                    if (!SDKInitializer.isPrivacyReady()) {
                        // Stops before applyPrivacyState when the stored privacy state is not
                        // ready, so that call is only reached with a ready state.
                        throw CodedException("PRIVACY_NOT_AGREED", "隐私协议未完成确认，请先调用 setPrivacyConfig", null)
                    }
                    SDKInitializer.applyPrivacyState(appContext.reactContext!!)
                }

                // 初始化成功后，立即创建 LocationManager
                getLocationManager()

                // Logs success only after both the SDK call and the creation of the location
                // manager have returned without throwing.
                Log.i("ExpoGaodeMap", "✅ SDK 初始化完成 - Version: ${MapsInitializer.getVersion()}")
            } catch (e: CodedException) {
                throw e
            } catch (e: SecurityException) {
                Log.e("ExpoGaodeMap", "隐私协议未同意: ${e.message}")
                // A SecurityException is reported under the PRIVACY_NOT_AGREED code, with a fixed
                // message when the exception carries none.
                throw CodedException("PRIVACY_NOT_AGREED", e.message ?: "用户未同意隐私协议", e)
            } catch (e: Exception) {
                Log.e("ExpoGaodeMap", "SDK 初始化失败: ${e.message}")
                // Any other failure becomes INIT_FAILED, and the original exception is kept as the
                // cause.
                throw CodedException("INIT_FAILED", e.message ?: "SDK 初始化失败", e)
            }
        }

        /**
         * 设置隐私协议配置
         * ⚠️ 必须在初始化SDK之前调用
         *
         * @param params { hasShow, hasContainsPrivacy, hasAgree, privacyVersion }
         */
        Function("setPrivacyConfig") { params: Map<String, Any?> ->
            val hasShow = params["hasShow"] as? Boolean ?: false
            // hasContainsPrivacy follows hasShow when omitted, so {hasShow: true, hasAgree: true}
            // yields true for both show flags. hasShow and hasAgree themselves default to false.
            val hasContainsPrivacy = params["hasContainsPrivacy"] as? Boolean ?: hasShow
            val hasAgree = params["hasAgree"] as? Boolean ?: false
            val privacyVersion = params["privacyVersion"] as? String
            // containsKey separates an absent key from an explicit null. {privacyVersion: null}
            // gives version null with versionProvided true, while {} gives null with false, and
            // both values are passed on.
            val versionProvided = params.containsKey("privacyVersion")

            SDKInitializer.setPrivacyConfig(
                appContext.reactContext!!,
                hasShow,
                hasContainsPrivacy,
                hasAgree,
                privacyVersion,
                versionProvided
            )
        }

        /**
         * 设置隐私协议版本
         * @param version 隐私协议版本号
         */
        Function("setPrivacyVersion") { version: String ->
            SDKInitializer.setPrivacyVersion(appContext.reactContext!!, version)
        }

        /**
         * 重置隐私同意状态（用户撤销同意时调用）
         */
        Function("resetPrivacyConsent") {
            SDKInitializer.resetPrivacyConsent(appContext.reactContext!!)
        }

        /**
         * 获取隐私协议状态（诊断用）
         */
        Function("getPrivacyStatus") {
            jsValue(SDKInitializer.getPrivacyStatus())
        }

        /**
         * 设置是否加载世界矢量地图
         */
        Function("setLoadWorldVectorMap") { enabled: Boolean ->
            SDKInitializer.setLoadWorldVectorMap(appContext.reactContext!!, enabled)
        }

        /**
         * 获取 SDK 版本号
         */
        Function("getVersion") {
            jsValue(SDKInitializer.getVersion())
        }

        /**
         * 检查 AndroidManifest 中是否配置了 API Key
         * @return true 表示已配置
         */
        Function("isNativeSDKConfigured") {
            try {
                // Reads the manifest meta-data of this application's own package; the key must sit
                // under com.amap.api.v2.apikey.
                val appInfo = appContext.reactContext!!.packageManager.getApplicationInfo(
                    appContext.reactContext!!.packageName,
                    android.content.pm.PackageManager.GET_META_DATA
                )
                val apiKey = appInfo.metaData?.getString("com.amap.api.v2.apikey")
                // A missing meta-data bundle, a missing key and an empty string all count as not
                // configured.
                !apiKey.isNullOrEmpty()
            } catch (e: Exception) {
                // Any failure, including a null React context, reports false instead of
                // propagating.
                false
            }
        }

        // MARK: - 定位管理

        /**
         * 开始连续定位
         */
        Function("start") {
            // The manager is created on demand, so start and stop build one even if initSDK has
            // not run yet.
            getLocationManager().start()
        }

        /**
         * 停止定位
         */
        Function("stop") {
            getLocationManager().stop()
        }

        /**
         * 获取当前定位状态
         * @return Boolean 是否正在定位
         */
        AsyncFunction("isStarted") { promise: Promise ->
            promise.resolve(getLocationManager().isStarted())
        }

        /**
         * 获取当前位置（一次性定位）
         * @return Promise 返回位置信息
         */
        AsyncFunction("getCurrentLocation") { promise: Promise ->
            getLocationManager().getCurrentLocation(promise)
        }

        /**
         * 坐标转换
         * @param params 包含 latitude 和 longitude 的 Map
         * @param coordType 目标坐标系类型
         * @return Promise 返回转换后的坐标
         */
        AsyncFunction("coordinateConvert") { params: Map<String, Any?>?, coordType: Int, promise: Promise ->
            val latLng = LatLngParser.parseLatLng(params)
            // Whatever shape LatLngParser accepts is normalised into a plain latitude/longitude
            // map, the only form handed to coordinateConvert.
            if (latLng != null) {
                val paramsMap = mapOf(
                    "latitude" to latLng.latitude,
                    "longitude" to latLng.longitude
                )
                getLocationManager().coordinateConvert(paramsMap, coordType, promise)
            } else {
                // An unparseable coordinate rejects the promise rather than resolving with null.
                promise.reject("INVALID_COORDINATE", "Invalid coordinate format", null)
            }
        }

        // --- Geometry Utils Extension ---

        /**
         * 计算两个坐标点之间的距离（米）
         */
        Function("distanceBetweenCoordinates") { p1Map: Map<String, Any?>?, p2Map: Map<String, Any?>? ->
            val p1 = LatLngParser.parseLatLng(p1Map)
            val p2 = LatLngParser.parseLatLng(p2Map)
            // Returns 0.0 when either point fails to parse, the same value as for two identical
            // points.
            val distance = if (p1 != null && p2 != null) {
                GeometryUtils.calculateDistance(p1, p2)
            } else {
                0.0
            }
            jsValue(distance)
        }

        /**
         * 计算能容纳所有坐标点的最佳缩放级别
         * 无坐标点时返回最小缩放级别
         */
        Function("calculateFitZoom") {
            pointsList: List<Map<String, Any?>>?,
            viewWidth: Double?,
            viewHeight: Double?,
            padding: Double?,
            minZoom: Int?,
            maxZoom: Int? ->

            val points = LatLngParser.parseLatLngList(pointsList)

            // Missing arguments take these defaults: a 390 by 844 view, padding 48 and a zoom
            // range of 3 to 20.
            val w = viewWidth ?: 390.0
            val h = viewHeight ?: 844.0
            val p = padding ?: 48.0
            val minZ = minZoom ?: 3
            val maxZ = maxZoom ?: 20

            // With no parsable points there is nothing to fit, so the minimum zoom is returned as
            // a Double. For example, omitting minZoom gives 3.0.
            if (points.isEmpty()) {
                jsValue(minZ.toDouble())
            } else {
                jsValue(GeometryUtils.calculateFitZoom(points, w, h, p, minZ, maxZ))
            }
        }
    
        /**
         * 计算多边形面积（减去洞口）
         * @param rings 第一个是外环，后面的是洞
         */
        Function("calculatePolygonArea") { rings: List<List<Map<String, Any?>>>? ->
            val parsedRings = LatLngParser.parseLatLngListList(rings)
            jsValue(
                if (parsedRings.isEmpty()) {
                    0.0
                } else {
                    // The first ring is the outer boundary, and every later ring is a hole whose
                    // area is subtracted.
                    val outer = GeometryUtils.calculatePolygonArea(parsedRings[0])
                    // Example: an outer area of 1000 with holes of 300 and 200 gives 1000 - 300 -
                    // 200 = 500.
                    val area = (1 until parsedRings.size).fold(outer) { acc, idx ->
                        acc - GeometryUtils.calculatePolygonArea(parsedRings[idx])
                    }
                    // Holes that together exceed the outer ring would make the result negative, so
                    // it is clamped. Outer 1000 with holes 700 and 600 yields 0.0.
                    maxOf(0.0, area)
                }
            )
        }
    
        /**
         * 判断点是否在多边形内（考虑洞）
         */
        Function("isPointInPolygon") { pointMap: Map<String, Any?>?, rings: List<List<Map<String, Any?>>>? ->
            val point = LatLngParser.parseLatLng(pointMap)
            val parsedRings = LatLngParser.parseLatLngListList(rings)
            jsValue(
                when {
                    // Order matters here. An unparseable point or no rings gives false, and a
                    // point outside the outer ring gives false without any hole being tested.
                    point == null -> false
                    parsedRings.isEmpty() -> false
                    !GeometryUtils.isPointInPolygon(point, parsedRings[0]) -> false
                    else -> {
                        // The point counts as inside only when no hole contains it; any() stops at
                        // the first hole that does.
                        val inHole = if (parsedRings.size > 1) {
                            (1 until parsedRings.size).any { idx ->
                                GeometryUtils.isPointInPolygon(point, parsedRings[idx])
                            }
                        } else {
                            false
                        }
                        !inHole
                    }
                }
            )
        }

        
        /**
         * 判断点是否在圆形内
         */
        Function("isPointInCircle") { pointMap: Map<String, Any?>?, centerMap: Map<String, Any?>?, radius: Double ->
            val p = LatLngParser.parseLatLng(pointMap)
            val c = LatLngParser.parseLatLng(centerMap)
            // An invalid point or center yields false, and the radius is passed through as given.
            val result = if (p != null && c != null) {
                GeometryUtils.isPointInCircle(p, c, radius)
            } else {
                false
            }
            jsValue(result)
        }
        
        /**
         * 计算矩形面积
         */
        Function("calculateRectangleArea") { southwestWrapper: Map<String, Any?>?, northeastWrapper: Map<String, Any?>? ->
            val sw = LatLngParser.parseLatLng(southwestWrapper)
            val ne = LatLngParser.parseLatLng(northeastWrapper)
            // If either corner fails to parse, the area is 0.0.
            val area = if (sw != null && ne != null) {
                GeometryUtils.calculateRectangleArea(sw, ne)
            } else {
                0.0
            }
            jsValue(area)
        }

        /**
         * 获取路径上离目标点最近的点 (吸附)
         */
        Function("getNearestPointOnPath") { pathList: List<Map<String, Any?>>?, targetPointMap: Map<String, Any?>? ->
            val pathPoints = LatLngParser.parseLatLngList(pathList)
            val targetPoint = LatLngParser.parseLatLng(targetPointMap)
            // Null when the target is invalid or the path is empty, so GeometryUtils is only
            // called with at least one path point.
            val result = if (targetPoint != null && pathPoints.isNotEmpty()) {
                val nearestResult = GeometryUtils.getNearestPointOnPath(pathPoints, targetPoint)
                if (nearestResult != null) {
                    // The segment index and distanceMeters from the nearest-point result are
                    // returned next to the snapped coordinate.
                    mapOf(
                        "latitude" to nearestResult.point.latitude,
                        "longitude" to nearestResult.point.longitude,
                        "index" to nearestResult.index,
                        "distanceMeters" to nearestResult.distanceMeters
                    )
                } else {
                    null
                }
            } else {
                null
            }
            jsValue(result)
        }

        /**
         * 计算多边形几何中心
         */
        Function("calculateCentroid") { rings: List<List<Map<String, Any?>>>? ->
            val parsedRings = LatLngParser.parseLatLngListList(rings)
            jsValue(
                if (parsedRings.isEmpty()) {
                    // The ring layout matches calculatePolygonArea: the first ring is outer and
                    // the rest are holes.
                    null
                } else if (parsedRings.size == 1) {
                    // A single ring returns its centroid directly, or null when calculateCentroid
                    // returns null.
                    GeometryUtils.calculateCentroid(parsedRings[0])?.let { c ->
                        mapOf("latitude" to c.latitude, "longitude" to c.longitude)
                    }
                } else {
                    // With holes, the result is an area-weighted mean of ring centroids in which
                    // holes carry negative weight. Example: an outer area of 100 at (10, 20) and a
                    // hole of 20 at (11, 21) give a total of 80, latitude (1000 - 220) / 80 = 9.75
                    // and longitude (2000 - 420) / 80 = 19.75.
                    val (totalArea, sumLat, sumLon) = parsedRings.indices.fold(Triple(0.0, 0.0, 0.0)) { acc, index ->
                        val ring = parsedRings[index]
                        val area = GeometryUtils.calculatePolygonArea(ring)
                        val centroid = GeometryUtils.calculateCentroid(ring)
                        // Rings whose centroid is null are skipped completely, area included, so
                        // they neither add nor subtract weight.
                        if (centroid != null) {
                            val weight = if (index == 0) area else -area
                            acc.copy(
                                first = acc.first + weight,
                                second = acc.second + centroid.latitude * weight,
                                third = acc.third + centroid.longitude * weight
                            )
                        } else {
                            acc
                        }
                    }
                    // Dividing by a net area near zero would give huge or infinite coordinates, so
                    // a total within 1e-9 of zero returns null.
                    if (kotlin.math.abs(totalArea) > 1e-9) {
                        mapOf(
                            "latitude" to (sumLat / totalArea),
                            "longitude" to (sumLon / totalArea)
                        )
                    } else {
                        null
                    }
                }
            )
        }

        /**
         * 计算路径的包围盒 (Bounds)
         */
        Function("calculatePathBounds") { pathList: List<Map<String, Any?>>? ->
            val pathPoints = LatLngParser.parseLatLngList(pathList)
            // An empty path returns null without calling calculatePathBounds.
            val result = if (pathPoints.isEmpty()) {
                null
            } else {
                val bounds = GeometryUtils.calculatePathBounds(pathPoints)
                if (bounds != null) {
                    // Flattens the bounds into north, south, east and west edges plus a nested
                    // center map.
                    mapOf(
                        "north" to bounds.north,
                        "south" to bounds.south,
                        "east" to bounds.east,
                        "west" to bounds.west,
                        "center" to mapOf(
                            "latitude" to bounds.centerLat,
                            "longitude" to bounds.centerLon
                        )
                    )
                } else {
                    null
                }
            }
            jsValue(result)
        }

        // --- GeoHash, RDP, Tile, PIP ---

        /**
         * 编码 GeoHash
         */
        Function("encodeGeoHash") { coordMap: Map<String, Any?>?, precision: Int ->
            val coord = LatLngParser.parseLatLng(coordMap)
            // An unparseable coordinate yields an empty string rather than null, and precision is
            // passed through unchanged.
            val hash = if (coord != null) {
                GeometryUtils.encodeGeoHash(coord, precision)
            } else {
                ""
            }
            jsValue(hash)
        }

        /**
         * RDP 路径简化
         */
        Function("simplifyPolyline") { pathList: List<Map<String, Any?>>?, tolerance: Double ->
            val points = LatLngParser.parseLatLngList(pathList)
            // Unlike the single-point helpers, the parsed list is passed through even when it is
            // empty.
            val result = GeometryUtils.simplifyPolyline(points, tolerance)
            // Each simplified point is rebuilt as a plain latitude/longitude map, so JS receives
            // an array of objects.
            val value = result.map { latLng ->
                mapOf("latitude" to latLng.latitude, "longitude" to latLng.longitude)
            }
            jsValue(value)
        }

        /**
         * 计算路径长度
         */
        Function("calculatePathLength") { pathList: List<Map<String, Any?>>? ->
            val points = LatLngParser.parseLatLngList(pathList)
            // The length is whatever calculatePathLength returns for the parsed list, with no
            // early return for empty input.
            val length = GeometryUtils.calculatePathLength(points)
            jsValue(length)
        }

        /**
         * 解码多边形 Polyline
         */
        Function("parsePolyline") { encodedString: String? ->
            val decoded = GeometryUtils.parsePolyline(encodedString)
            // A null encoded string is handed to parsePolyline as is, and the decoded points
            // become latitude/longitude maps.
            val value = decoded.map { latLng ->
                mapOf("latitude" to latLng.latitude, "longitude" to latLng.longitude)
            }
            jsValue(value)
        }

        /**
         * Get point at distance along path
         */
        Function("getPointAtDistance") { pathList: List<Map<String, Any?>>?, distanceMeters: Double ->
             val path = LatLngParser.parseLatLngList(pathList)
             val result = GeometryUtils.getPointAtDistance(path, distanceMeters)
             // A null result from GeometryUtils becomes null in JS. Otherwise the point is
             // returned together with its angle.
             val value = result?.let {
                 mapOf(
                     "latitude" to it.point.latitude,
                     "longitude" to it.point.longitude,
                     "angle" to it.angle
                 )
             }
             jsValue(value)
        }

        /**
         * LatLng 转地图瓦片坐标
         */
        Function("latLngToTile") { coordMap: Map<String, Any?>?, zoom: Int ->
            val coord = LatLngParser.parseLatLng(coordMap)
            // An unparseable coordinate skips the tile calculation and yields null.
            val coords = if (coord != null) {
                GeometryUtils.latLngToTile(coord, zoom)
            } else {
                null
            }
            // The tile result is read as an array with x at index 0 and y at index 1; anything
            // shorter becomes null.
            val value = coords?.let { if (it.size >= 2) mapOf("x" to it[0], "y" to it[1]) else null }
            jsValue(value)
        }

        /**
         * 瓦片坐标转 LatLng (获取瓦片左上角)
         */
        Function("tileToLatLng") { tilePoint: Map<String, Any?>? ->
            val tx = tilePoint?.get("x") as? Number
            val ty = tilePoint?.get("y") as? Number

            // Zoom is read from "z" first, and from "zoom" only when "z" is missing or not a
            // number.
            var tz = tilePoint?.get("z") as? Number
            if (tz == null) tz = tilePoint?.get("zoom") as? Number

            // Missing or non-numeric fields fall back to 0, and toInt truncates fractions. So {x:
            // 3.7, y: 1, zoom: 2} asks for tile 3, 1 at zoom 2.
            val x = tx?.toInt() ?: 0
            val y = ty?.toInt() ?: 0
            val z = tz?.toInt() ?: 0

            val coord = GeometryUtils.tileToLatLng(x, y, z)
            val value = coord?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
            jsValue(value)
        }

        /**
         * LatLng 转像素坐标
         */
        Function("latLngToPixel") { coordMap: Map<String, Any?>?, zoom: Int ->
            val coord = LatLngParser.parseLatLng(coordMap)
            val coords = if (coord != null) {
                GeometryUtils.latLngToPixel(coord, zoom)
            } else {
                null
            }
            // Same array layout as latLngToTile: index 0 is x and index 1 is y, and shorter
            // results become null.
            val value = coords?.let { if (it.size >= 2) mapOf("x" to it[0], "y" to it[1]) else null }
            jsValue(value)
        }

        /**
         * 像素坐标转 LatLng
         */
        Function("pixelToLatLng") { pointMap: Map<String, Any?>?, zoom: Int ->
            val x = (pointMap?.get("x") as? Number)?.toDouble() ?: 0.0
            // Missing pixel components default to 0.0 instead of failing the call.
            val y = (pointMap?.get("y") as? Number)?.toDouble() ?: 0.0
            val coord = GeometryUtils.pixelToLatLng(x, y, zoom)
            val value = coord?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
            jsValue(value)
        }

        /**
         * 查找点所在的多边形索引
         */
        Function("findPointInPolygons") { pointMap: Map<String, Any?>?, polygonsList: List<List<Map<String, Any?>>>? ->
            val point = LatLngParser.parseLatLng(pointMap)
            // Each polygon is parsed as a single flat ring, so holes are not modelled here, unlike
            // isPointInPolygon.
            val polys = polygonsList?.map { poly -> LatLngParser.parseLatLngList(poly) }
            // -1 is returned both for invalid input and, from GeometryUtils, for no match.
            val index = if (point == null || polys == null) {
                -1
            } else {
                GeometryUtils.findPointInPolygons(point, polys)
            }
            jsValue(index)
        }

        /**
         * 生成热力图网格数据
         */
        Function("generateHeatmapGrid") { points: List<Map<String, Any?>>?, radius: Double ->
            if (points.isNullOrEmpty()) {
                // Null or empty input returns an empty list without calling GeometryUtils.
                jsValue(emptyList<Any>())
            } else {
                val size = points.size
                // These are parallel arrays: index i in lats, lons and weights always refers to
                // the i-th input point.
                val lats = DoubleArray(size)
                val lons = DoubleArray(size)
                val weights = DoubleArray(size)

                var i = 0
                points.forEach { map ->
                    lats[i] = (map["latitude"] as? Number)?.toDouble() ?: 0.0
                    lons[i] = (map["longitude"] as? Number)?.toDouble() ?: 0.0
                    // Missing coordinates become 0.0, while a missing weight becomes 1.0, so an
                    // unweighted point counts once.
                    weights[i] = (map["weight"] as? Number)?.toDouble() ?: 1.0
                    i++
                }

                // The radius is passed unchanged, and each returned cell is mapped to latitude,
                // longitude and intensity.
                val cells = GeometryUtils.generateHeatmapGrid(lats, lons, weights, radius)
                val value = cells.map { cell ->
                    mapOf("latitude" to cell.latitude, "longitude" to cell.longitude, "intensity" to cell.intensity)
                }

                jsValue(value)
            }
        }

        /**
         * 设置是否进行逆地理编码
         */
        Function("setLocatingWithReGeocode") { withReGeocode: Boolean ->
            getLocationManager().setLocatingWithReGeocode(withReGeocode)
        }

        /**
         * 设置定位模式
         */
        Function("setLocationMode") { mode: Int ->
            getLocationManager().setLocationMode(mode)
        }

        /**
         * 设置定位间隔
         */
        Function("setInterval") { interval: Int ->
            getLocationManager().setInterval(interval)
        }

        /**
         * 设置是否单次定位
         */
        Function("setOnceLocation") { once: Boolean ->
            getLocationManager().setOnceLocation(once)
        }

        /**
         * 设置是否需要传感器
         */
        Function("setSensorEnable") { enable: Boolean ->
            getLocationManager().setSensorEnable(enable)
        }

        /**
         * 设置是否扫描 WiFi
         */
        Function("setWifiScan") { wifiScan: Boolean ->
            getLocationManager().setWifiScan(wifiScan)
        }

        /**
         * 设置是否优先使用 GPS
         */
        Function("setGpsFirst") { gpsFirst: Boolean ->
            getLocationManager().setGpsFirst(gpsFirst)
        }

        /**
         * 设置是否单次定位且需要最新数据
         */
        Function("setOnceLocationLatest") { onceLatest: Boolean ->
            getLocationManager().setOnceLocationLatest(onceLatest)
        }

        /**
         * 设置地理语言
         */
        Function("setGeoLanguage") { language: String ->
            getLocationManager().setGeoLanguage(language)
        }

        /**
         * 设置是否允许定位缓存
         */
        Function("setLocationCacheEnable") { enable: Boolean ->
            getLocationManager().setLocationCacheEnable(enable)
        }

        /**
         * 设置网络请求超时时间
         */
        Function("setHttpTimeOut") { timeout: Int ->
            getLocationManager().setHttpTimeOut(timeout)
        }

        /**
         * 设置定位精度
         */
        Function("setDesiredAccuracy") { accuracy: Int ->
            getLocationManager().setDesiredAccuracy(accuracy)
        }

        /**
         * 设置定位超时
         */
        Function("setLocationTimeout") { timeout: Int ->
            getLocationManager().setLocationTimeout(timeout)
        }

        /**
         * 设置逆地理超时
         */
        Function("setReGeocodeTimeout") { timeout: Int ->
            getLocationManager().setReGeocodeTimeout(timeout)
        }

        /**
         * 设置距离过滤
         */
        Function("setDistanceFilter") { filter: Double ->
            getLocationManager().setDistanceFilter(filter)
        }

        // MARK: - 后台定位配置
        Function("setPausesLocationUpdatesAutomatically") { pause: Boolean ->
            getLocationManager().setPausesLocationUpdatesAutomatically(pause)
        }

        // Background updates, like the other location settings, are forwarded to the shared
        // manager, which is created first if it does not exist.
        Function("setAllowsBackgroundLocationUpdates") { allow: Boolean ->
            getLocationManager().setAllowsBackgroundLocationUpdates(allow)
        }

        // The protocol value is passed as an Int without any range check on this side.
        Function("setLocationProtocol") { protocol: Int ->
            getLocationManager().setLocationProtocol(protocol)
        }

        // MARK: - Heading Support (Compass)
        Function("startUpdatingHeading") {
            // Heading updates use the same shared manager as the location calls, so they also
            // create it on first use.
            getLocationManager().startUpdatingHeading()
        }

        Function("stopUpdatingHeading") {
            // Stopping on a manager that was never started still creates the manager first.
            getLocationManager().stopUpdatingHeading()
        }

        // MARK: - Permission Functions (Android)

        /**
         * 检查定位权限状态
         * @return Promise<PermissionResult>
         */
        AsyncFunction("checkLocationPermission") { promise: Promise ->
            val context = appContext.reactContext!!
            // Foreground and background states are read separately; the top-level granted and
            // status fields reflect only the foreground check.
            val foreground = PermissionHelper.checkForegroundLocationPermission(context)
            val background = PermissionHelper.checkBackgroundLocationPermission(context)

            promise.resolve(mapOf(
                "granted" to foreground.granted,
                "status" to when {
                    // Status precedence: a grant wins, then a permanent denial maps to "denied".
                    // Everything else, including a refusal that can still be asked again, is
                    // "notDetermined".
                    foreground.granted -> "granted"
                    foreground.isPermanentlyDenied -> "denied"
                    else -> "notDetermined"
                },
                "fineLocation" to foreground.fineLocation,
                "coarseLocation" to foreground.coarseLocation,
                "backgroundLocation" to background.backgroundLocation,
                "shouldShowRationale" to foreground.shouldShowRationale,
                "isPermanentlyDenied" to foreground.isPermanentlyDenied,
                "isAndroid14Plus" to PermissionHelper.isAndroid14Plus()
            ))
        }

        /**
         * 请求前台定位权限
         * @return Promise<PermissionResult>
         */
        AsyncFunction("requestLocationPermission") { promise: Promise ->
            val activity = appContext.currentActivity
            // Without an activity no dialog can be shown, so the promise is rejected at once.
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity not available", null)
                return@AsyncFunction
            }

            // 发起权限请求
            PermissionHelper.requestForegroundLocationPermission(activity, 1001)

            // 轮询检查权限状态
            val context = WeakReference(appContext.reactContext)
            // The request call returns immediately, so the outcome is found by polling on the main
            // looper. The context is held weakly so queued polls do not keep it alive.
            val handler = Handler(Looper.getMainLooper())
            var checkCount = 0
            // The first check runs after 500 ms and later checks run every 100 ms. The check made
            // when checkCount reaches 50 resolves with whatever state exists then, so the promise
            // settles by about 500 + 50 × 100 = 5500 ms.
            val maxChecks = 50 // 最多检查50次

            val checkRunnable = object : Runnable {
                override fun run() {
                    // Once the context has been released, this run returns without posting another
                    // check.
                    val ctx = context.get() ?: return
                    val status = PermissionHelper.checkForegroundLocationPermission(ctx)
                    val background = PermissionHelper.checkBackgroundLocationPermission(ctx)

                    // Polling ends early on a grant or a permanent denial. Otherwise it continues
                    // until the count limit, then resolves with the current state.
                    if (status.granted || status.isPermanentlyDenied || checkCount >= maxChecks) {
                        promise.resolve(mapOf(
                            "granted" to status.granted,
                            "status" to when {
                                status.granted -> "granted"
                                status.isPermanentlyDenied -> "denied"
                                else -> "notDetermined"
                            },
                            "fineLocation" to status.fineLocation,
                            "coarseLocation" to status.coarseLocation,
                            "backgroundLocation" to background.backgroundLocation,
                            "shouldShowRationale" to status.shouldShowRationale,
                            "isPermanentlyDenied" to status.isPermanentlyDenied,
                            "isAndroid14Plus" to PermissionHelper.isAndroid14Plus()
                        ))
                    } else {
                        // checkCount is captured by the runnable and only changed on the main
                        // thread, where every run is posted.
                        checkCount++
                        handler.postDelayed(this, 100)
                    }
                }
            }

            // The first check waits 500 ms, leaving time for the permission dialog to appear
            // before polling begins.
            handler.postDelayed(checkRunnable, 500) // 等待权限对话框显示
        }

        /**
         * 请求后台定位权限（仅 Android 10+）
         * 前台权限必须先授予
         * @return Promise<BackgroundPermissionResult>
         */
        AsyncFunction("requestBackgroundLocationPermission") { promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity not available", null)
                return@AsyncFunction
            }

            // Android 10 以下不需要单独申请后台权限
            if (!PermissionHelper.isAndroid10Plus()) {
                // Below Android 10, background access needs no separate request, so the promise
                // resolves as granted without polling.
                promise.resolve(mapOf(
                    "granted" to true,
                    "backgroundLocation" to true,
                    "message" to "Android 10 以下不需要单独请求后台位置权限"
                ))
                return@AsyncFunction
            }

            // 发起后台权限请求
            val requested = PermissionHelper.requestBackgroundLocationPermission(activity, 1002)
            // A false return from the request call is reported as missing foreground permission,
            // and nothing is polled.
            if (!requested) {
                promise.reject("FOREGROUND_PERMISSION_REQUIRED", "必须先授予前台位置权限才能请求后台位置权限", null)
                return@AsyncFunction
            }

            // 轮询检查权限状态
            val context = WeakReference(appContext.reactContext)
            val handler = Handler(Looper.getMainLooper())
            var checkCount = 0
            // Polling starts after 100 ms and makes up to 31 checks 100 ms apart, so it settles by
            // about 100 + 30 × 100 = 3100 ms.
            val maxChecks = 30 // 最多检查30次

            val checkRunnable = object : Runnable {
                override fun run() {
                    val ctx = context.get() ?: return
                    val status = PermissionHelper.checkBackgroundLocationPermission(ctx)

                    // Only a grant ends polling early, because there is no permanent-denial exit.
                    // A refusal therefore waits for the full limit and resolves with the timeout
                    // message.
                    if (status.backgroundLocation || checkCount >= maxChecks) {
                        promise.resolve(mapOf(
                            "granted" to status.backgroundLocation,
                            "backgroundLocation" to status.backgroundLocation,
                            "message" to if (status.backgroundLocation) {
                                "后台位置权限已授予"
                            } else {
                                "后台位置权限请求超时，请确认用户是否允许"
                            }
                        ))
                    } else {
                        checkCount++
                        handler.postDelayed(this, 100)
                    }
                }
            }

            handler.postDelayed(checkRunnable, 100)
        }

        /**
         * 打开应用设置页面（引导用户去设置开启权限）
         */
        Function("openAppSettings") {
            // Uses the React context rather than the current activity, and throws through !! when
            // that context is null.
            PermissionHelper.openAppSettings(appContext.reactContext!!)
        }

        // 定位事件
        Events("onLocationUpdate")

        // MARK: - 生命周期

        OnDestroy {
            // Releases the manager and clears the field, so any later location call builds and
            // wires a new instance.
            locationManager?.destroy()
            locationManager = null
        }
    }
}
