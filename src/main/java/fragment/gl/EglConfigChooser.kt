/*
 * Picks an EGL config for RGBA8888 window and pbuffer surfaces that supports OpenGL ES 2, or ES 2
 * and 3 when the client version is 3 or more, and is optionally recordable. chooseConfig builds
 * the attribute list with createAttribList, asks EGL for at most one match and returns it, or null
 * when EGL reports failure.
 */
package fragment.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.util.Log

/*
 * 创建egl config
 */
internal object EglConfigChooser {
    const val TAG = "EglConfigChooser"

    @JvmStatic
    fun chooseConfig(eglDisplay: EGLDisplay, clientVersion: Int, recordable: Boolean): EGLConfig? {
        val attributes = createAttribList(clientVersion, recordable)
        val eglConfigs = arrayOfNulls<EGLConfig>(1)
        // Only one output slot is passed, so EGL fills at most the first match; if the call
        // succeeds but matches nothing, the slot stays null and null is returned.
        if (!EGL14.eglChooseConfig(
                eglDisplay,
                attributes,
                0,
                eglConfigs,
                0,
                eglConfigs.size,
                IntArray(1),
                0
            )
        ) {
            Log.w(TAG, "Unable to find RGB8888 / $clientVersion EGLConfig")
            return null
        }
        return eglConfigs[0]
    }

    fun createAttribList(clientVersion: Int, recordable: Boolean): IntArray {
        val renderableType = if (clientVersion >= 3) {
            EGLExt.EGL_OPENGL_ES3_BIT_KHR or EGL14.EGL_OPENGL_ES2_BIT
        } else {
            EGL14.EGL_OPENGL_ES2_BIT
        }
        val attribs = IntArray(15)
        attribs[0] = EGL14.EGL_RED_SIZE
        attribs[1] = 8
        attribs[2] = EGL14.EGL_GREEN_SIZE
        attribs[3] = 8
        attribs[4] = EGL14.EGL_BLUE_SIZE
        attribs[5] = 8
        attribs[6] = EGL14.EGL_ALPHA_SIZE
        attribs[7] = 8
        attribs[8] = EGL14.EGL_SURFACE_TYPE
        attribs[9] = EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT
        attribs[10] = EGL14.EGL_RENDERABLE_TYPE
        attribs[11] = renderableType
        // Without recording, this pair becomes NONE, 0, so the list ends here; with it, the NONE
        // at index 14 ends it.
        attribs[12] = if (recordable) {
            EGLExt.EGL_RECORDABLE_ANDROID
        } else {
            EGL14.EGL_NONE
        }
        attribs[13] = if (recordable) 1 else 0
        attribs[14] = EGL14.EGL_NONE
        return attribs
    }

}
