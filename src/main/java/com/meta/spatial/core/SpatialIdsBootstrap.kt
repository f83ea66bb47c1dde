package com.meta.spatial.core

import android.content.Context
import android.util.Log

import java.io.FileNotFoundException

import org.json.JSONObject

/**
 * Reads `assets/spatial_ids.json` and installs it into [SpatialIdRegistry].
 * If the asset is absent, [SpatialIdRegistry] keeps using the runtime auto-assignment fallback.
 */
object SpatialIdsBootstrap {

    private const val TAG = "SpatialIdsBootstrap"
    const val ASSET_PATH = "spatial_ids.json"

    /**
     * Install the asset's component and attribute ID maps if the asset is present; otherwise
     * leave [SpatialIdRegistry] unconfigured so fallback lookups auto-assign at runtime.
     * @return true when IDs were installed, false when the call became a no-op.
     */
    fun installIfPresent(context: Context): Boolean {
        val text = try {
            context.assets.open(ASSET_PATH).use { stream ->
                stream.bufferedReader(Charsets.UTF_8).readText()
            }
        } catch (_: FileNotFoundException) {
            // No ID asset bundled.
            return false
        } catch (e: Exception) {
            Log.w(TAG, "installIfPresent skipped (${e.javaClass.simpleName}); asset not loaded")
            return false
        }
        // Parsing runs outside the try. Malformed JSON, or a missing "components" or "attributes"
        // object, throws to the caller instead of returning false.
        val (components, attributes) = parse(text)
        SpatialIdRegistry.install(components, attributes)
        return true
    }

    @SpatialSDKInternalTestingAPI
    fun parse(json: String): Pair<Map<String, Int>, Map<String, Int>> {
        val obj = JSONObject(json)
        return toIntMap(obj.getJSONObject("components")) to
            toIntMap(obj.getJSONObject("attributes"))
    }

    private fun toIntMap(obj: JSONObject): Map<String, Int> {
        val map = HashMap<String, Int>(obj.length())
        for (key in obj.keys()) {
            // getInt throws when a value can't be converted to an int.
            map[key] = obj.getInt(key)
        }
        return map
    }
}
