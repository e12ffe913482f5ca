/*
 * Static wrappers for a layout-direction getter, a RadialGradient constructor taking colors as a
 * LongArray, a ClassValue lookup and an empty CompletableFuture factory. None of them shares
 * state, so each call stands alone.
 */
package okhttp3

import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.concurrent.CompletableFuture
import sg.bigo.ads.common.i.a_2

object HeadersApiHelper {

    @JvmStatic
    fun getLayoutDirection(context: a_2): Int = context.getLayoutDirection()

    /**
     * Colors and stops go straight to the constructor, so any checks on their lengths happen
     * there.
     */
    @JvmStatic
    fun createRadialGradient(
        startX: Float, startY: Float, startRadius: Float,
        endX: Float, endY: Float, endRadius: Float,
        colors: LongArray, stops: FloatArray?, tileMode: Shader.TileMode
    ): RadialGradient = RadialGradient(startX, startY, startRadius, endX, endY, endRadius, colors, stops, tileMode)

    // The cache is the anonymous ClassValue held by kotlinx.coroutines' ClassValueCtorCache.
    @JvmStatic
    fun getFromCache(cache: ClassValue<*>, key: Class<*>): Any? = cache.get(key)

    /**
     * Each call returns a new, uncompleted future that the caller must complete.
     */
    @JvmStatic
    fun createCompletableFuture(): CompletableFuture<Any?> = CompletableFuture<Any?>()
}
