/*
 * Draws three text lines onto a fixed 512 by 136 bitmap and uploads it to one GL texture, creating
 * the texture on the first update and overwriting it in place afterwards.
 */
package local.questlink.nativeclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.GLUtils

class StreamStatsTexture {
    private val bitmap = Bitmap.createBitmap(512, 136, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 32f
        color = Color.WHITE
    }
    /**
     * 0 means no texture has been created yet; the first update generates one.
     */
    private var texture = 0

    fun update(mode: String, rate: String, delay: String) {
        bitmap.eraseColor(Color.rgb(18, 30, 40))
        canvas.drawText(mode, 16f, 36f, paint)
        canvas.drawText(rate, 16f, 78f, paint)
        canvas.drawText(delay, 16f, 120f, paint)
        // Works on texture unit 1 and switches back to unit 0 at the end. It needs a current GL
        // context on the calling thread.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        if (texture == 0) {
            val names = IntArray(1)
            GLES20.glGenTextures(1, names, 0)
            texture = names[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            )
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
}
