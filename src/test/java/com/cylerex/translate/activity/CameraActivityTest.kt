/*
 * Launches the camera activity under Robolectric and checks the screen it builds: the container
 * must hold a CameraFragment whose control button is visible and whose source label reads English.
 */
package com.cylerex.translate.activity

import android.view.View
import com.cylerex.translate.camera.CameraFragment
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    @Before
    fun grantAndMountStorage() {
        // This must run before the activity is built, because setup() creates the fragment
        // straight away.
        Fixtures.prepareCameraScreen()
    }


    @Test
    fun showsTheCameraScreen() {
        Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)
            assertTrue(fragment is CameraFragment)
            // The non-null assertion relies on the is-check above, and requireView throws if the
            // fragment has no view yet.
            val view = fragment!!.requireView()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_control).visibility)
            assertEquals("English", view.findViewById<android.widget.TextView>(R.id.tv_source_language).text)
        }
    }
}
