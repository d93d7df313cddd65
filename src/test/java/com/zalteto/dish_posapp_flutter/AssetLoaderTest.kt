/*
 * Tests AssetLoader as MainActivity leaves it, calling its callbacks by name through reflection as
 * static methods. readAssetBytes and getAssetSize are checked on present and missing assets, and
 * findNearestVersion on the numbered font assets.
 */
package com.zalteto.dish_posapp_flutter

import app.assets.AssetLoader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AssetLoader as MainActivity initializes it, with the callbacks called as the native side calls
 * them. The tests' assets: lm/fonts/font3, font7, font12 and fontbold.
 */
@RunWith(RobolectricTestRunner::class)
class AssetLoaderTest {
    /**
     * Dart() builds MainActivity, whose configureFlutterEngine runs AssetLoader.initialize; no
     * test initializes it any other way.
     */
    init {
        Dart()
    }

    /**
     * single throws unless exactly one declared method has that name; isAccessible opens it, and a
     * null receiver means a static call.
     */
    private fun callback(name: String, vararg args: Any): Any? =
        AssetLoader::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(null, *args)

    private fun nearest(version: Int, flags: Int = 3) = callback("findNearestVersion", "fonts/font", version, flags)

    @Test
    fun initializeServesTheAppsAssets() {
        assertArrayEquals("v7".toByteArray(), callback("readAssetBytes", "lm/fonts/font7") as ByteArray)
        assertEquals(3, callback("getAssetSize", "lm/fonts/font12"))
    }

    @Test
    fun findNearestVersionPicksTheExactOrClosestVersionAndTiesGoLower() {
        assertEquals(7, nearest(7))
        assertEquals(7, nearest(8))
        assertEquals(12, nearest(11))
        // 5 lies 2 from both 3 and 7, so this is the tie case, and the lower version wins.
        assertEquals(3, nearest(5))
    }

    @Test
    fun findNearestVersionKeepsToTheFlagsAndSkipsNamesThatDoNotParse() {
        assertEquals(12, nearest(8, flags = 2))
        assertEquals(7, nearest(11, flags = 1))
        assertEquals(0, nearest(8, flags = 0))
        assertEquals(0, nearest(1, flags = 1))
        assertEquals(12, nearest(100))
    }

    @Test
    fun aMissingAssetReadsAsNullAndSizeZero() {
        assertNull(callback("readAssetBytes", "lm/fonts/font99"))
        assertEquals(0, callback("getAssetSize", "lm/fonts/font99"))
    }
}
