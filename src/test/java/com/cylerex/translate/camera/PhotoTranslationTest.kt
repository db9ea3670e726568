package com.cylerex.translate.camera

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.ocr.permission.Permissions
import com.cylerex.translate.activity.CameraActivity
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import testsupport.Fixtures

@RunWith(RobolectricTestRunner::class)
class PhotoTranslationTest {

    @Before
    fun setUp() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(*Permissions.permissions)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        Fixtures.startServers()
        ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences("prefer_camera", 0).edit()
            .putString("key_source_lang", "en").putString("key_target_lang", "es").commit()
    }

    @Test
    fun sharedImageIsTranslated() {
        val file = Fixtures.save(Fixtures.textBitmap("Hello world", "Good morning"), ".png")
        val intent = Intent(ApplicationProvider.getApplicationContext(), CameraActivity::class.java)
            .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        Robolectric.buildActivity(CameraActivity::class.java, intent).setup().use { controller ->
            val fragment = controller.get().supportFragmentManager
                .findFragmentById(R.id.container) as CameraFragment
            Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY }
            println(fragment.binding.failToastText.text)
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
            val result = fragment.mCompleteResult!!
            println(result.ocrResult!!.blocks.map { it.text } + result.transResponse!!.result!!.texts!!)
        }
    }
}
