/*
 * Runs a photo translation screen: it takes a picture through PhotoCapture, or an image from the
 * gallery or an ACTION_SEND intent, shows it in ivPreview with Glide, and asks TranslateViewModel
 * to recognize and translate it, drawing the rendered result in the overlay view. The int field
 * currentStatus drives the flow, from STATE_CAMERA to a TRANSLATING state, then to a camera or
 * gallery RESULT success or fail state, and back to STATE_CAMERA through clear().
 * PhotoTranslateState, the PhotoProcessor held in mState, binds the language LiveData to the
 * labels, re-translates when the languages change, and resets the UI. Source and target tags are
 * saved with savePreference and mirrored into the view model's LiveData. readLanguage loads them
 * back from the "prefer_camera" preferences on every reset.
 */
package com.cylerex.translate.camera

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable

import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity

import java.util.Locale
import kotlin.jvm.internal.Ref
import uk.co.senab.photoview.PhotoViewAttacher



import app.ocr.TranslatorFactory
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker
import fragment.FragmentHost
import fragment.FragmentViewModelFactory
import ui.config.ThemeParams
import app.ocr.photo.PhotoProcessor
import app.ocr.photo.transform.LanguageCodes
import app.ocr.photo.transform.LanguageOption
import app.ocr.photo.transform.reportClickFailure
import app.ocr.photo.transform.toLocaleList
import app.ocr.photo.transform.isNetworkConnected
import app.ocr.photo.transform.isRepeatedClick
import app.ocr.photo.transform.savePreference
import app.ocr.photo.transform.trackEvent
import app.ocr.photo.transform.trackEventWithParams
import app.camera.PhotoCapture
import app.camera.PictureListener
import app.ocr.photo.transform.LanguageLists
import app.ocr.TranslateViewModel
import ui.binding.CameraBinding

/**
 * Implements View.OnClickListener for every button wired in initView, and PictureListener for the
 * capture callbacks that PhotoCapture delivers once onViewCreated sets this fragment as its
 * listener.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraFragment : Fragment(R.layout.fragment_camera), View.OnClickListener, PictureListener {
    /**
     * The status values are only ever compared for equality. Each result state records whether the
     * image came from the camera or the gallery, so a re-translation can go back to the matching
     * pair. The request codes tell onActivityResult which picker has returned.
     */
    companion object {
        const val STATE_CAMERA = 100
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL = 403
        const val STATE_TRANSLATING_CAMERA = 500
        const val STATE_TRANSLATING_GALLERY = 501
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        const val EXTRA_DATA = "data"
        const val ACTION_FOR_DICTIONARY_TRANS =
            "com.cylerex.translate.ACTION_FOR_DICTIONARY_TRANS_DETAIL"
    }

    /**
     * Assigned in onViewCreated. Any access before that throws, so nothing that touches views may
     * run earlier.
     */
    lateinit var binding: CameraBinding

    /**
     * Moves 100 → 500/501 when a capture or gallery load starts. The recognition callbacks then
     * move it to 400/401 or 402/403, and clear() moves it back to 100. Back press, finish, the
     * control button and the language picker all branch on it.
     */
    internal var currentStatus = STATE_CAMERA
    /**
     * The last successful recognition. A null here makes setLocales report "no content" instead of
     * re-running. clear() resets it, and the contrast button hands it to ContrastActivity.
     */
    internal var mCompleteResult: CompleteResult? = null

    /**
     * The delegate is lazy, so the view model is built on first access. By then
     * photoTranslateState, declared below, has already been initialized and can be handed to the
     * factory.
     */
    internal val translateViewModel by viewModels<TranslateViewModel> {
        FragmentViewModelFactory(photoTranslateState)
    }

    /**
     * Created in onViewCreated before initPreviewView, which stores the camera view in it. It must
     * exist before any torch call.
     */
    lateinit var mCameraSource: PhotoCapture

    /**
     * Switching processors turns off the old one's LiveData observers and turns on the new one's.
     * The initial value is a separate instance, so the first assignment in onViewCreated disables
     * that spare one and enables photoTranslateState.
     */
    internal var mState: PhotoProcessor = PhotoTranslateState()
        set(value) {
            field.setEnabled(false)
            value.setEnabled(true)
            field = value
        }

    /**
     * The processor actually used: it is both handed to the view model factory and assigned to
     * mState.
     */
    internal val photoTranslateState = PhotoTranslateState()

    /**
     * Capture metadata from the last picture. While it is null, translateImage returns null and no
     * recognition starts.
     */
    internal var mMetadata: ThemeParams? = null

    /**
     * The torch state before a capture or a gallery pick. clear() turns the torch back to this
     * value when returning to the camera.
     */
    internal var mPreTorchState: Boolean = false

    /**
     * When true, clear() finishes the activity instead of returning to the live camera.
     */
    internal var screenShotMode = false

    /**
     * Gives every processor the owning fragment through FragmentHost.
     */
    abstract inner class StateBase : PhotoProcessor, FragmentHost {

        override val fragment = this@CameraFragment

    }

    inner class PhotoTranslateState : StateBase() {

        val cameraFragment = this@CameraFragment

        /**
         * With the online translator, the source list is the Latin tags followed by the non-Latin
         * ones. Offline, only the Latin tags are offered.
         */
        override val sourceLocales: LocaleListCompat
            get() {
                return if (TranslatorFactory.useOnlineTranslator) {
                    toLocaleList(
                            LanguageLists.latinTags.value,
                            LanguageLists.nonLatinTags.value
                    )
                } else {
                    toLocaleList(LanguageLists.latinTags.value)
                }
            }
        /**
         * Every known tag may be a target, whatever translator is in use.
         */
        override val targetLocales: LocaleListCompat
            get() = toLocaleList(LanguageLists.allTags.value)

        /**
         * Enabling attaches observers that turn each tag into a display name for its label.
         * Disabling removes every observer these two LiveData hold for the fragment's lifecycle,
         * not only the ones added here.
         */
        override fun setEnabled(enabled: Boolean) {
            if (enabled) {
                // The observers use the fragment as their owner, so they first fire once the
                // fragment is started. That is after onViewCreated has assigned binding. For
                // example, "fr" shows as "French" on an English-language device.
                translateViewModel.sourceLanguageLive.observe(this@CameraFragment) { languageCode ->
                    binding.tvSourceLanguage.text = Locale.forLanguageTag(languageCode).displayLanguage
                }
                translateViewModel.targetLanguageLive.observe(this@CameraFragment) { languageCode ->
                    binding.tvTargetLanguage.text = Locale.forLanguageTag(languageCode).displayLanguage

                }
            } else {
                translateViewModel.sourceLanguageLive.removeObservers(this@CameraFragment)
                translateViewModel.targetLanguageLive.removeObservers(this@CameraFragment)
            }
        }

        /**
         * Mode 0 makes every when (defaultMode) block send the "PT_" analytics events. Mode 1
         * would select the "LO_" ones.
         */
        override val defaultMode: Int
            get() = 0

        /**
         * Saves and publishes the chosen pair. In a result state it also redoes the work on the
         * image already shown, either a full recognition or only a new translation.
         */
        override fun setLocales(sourceOption: LanguageOption, targetOption: LanguageOption) {
            // Without a context nothing is saved or published.
            val context = context ?: return
            context.savePreference(
                "key_source_lang",
                sourceOption.languageTag
            )
            context.savePreference(
                "key_target_lang",
                targetOption.languageTag
            )
            // Setting these values triggers the label observers, so both labels update at once.
            translateViewModel.getSourceLanguageLive(mState).value = sourceOption.languageTag
            translateViewModel.getTargetLanguageLive(mState).value = targetOption.languageTag

            // In the camera and translating states the change only affects the next capture. Only
            // the four result states re-process the current image.
            if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS
                || currentStatus == STATE_RESULT_FROM_CAMERA_FAIL || currentStatus == STATE_RESULT_FROM_GALLERY_FAIL
            ) {
                // With no image in the preview, the new languages stay saved but no translation
                // starts and the status does not change.
                val currentDrawable = binding.ivPreview.drawable ?: return
                // Re-uses the bitmap already displayed instead of loading the source image again.
                val bitmap = currentDrawable.toBitmap()
                showProgressBar()
                enterTranslateState()
                // Only success states move to a translating state. A fail state stays as it is, so
                // a retry from 402 ends in recognitionSuccess's fail branch (402 → 400) or stays
                // 402 on failure.
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS) {
                    currentStatus = STATE_TRANSLATING_CAMERA
                } else if (currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    currentStatus = STATE_TRANSLATING_GALLERY
                }

                // A new source language means the text must be recognized again, so the full
                // translateImage path runs. The same source re-uses the recognized text through
                // retranslateImage.
                val previousSource = mCompleteResult?.sourceLanguage
                val newSource = sourceOption.languageTag

                if (mCompleteResult != null) {
                    if (previousSource != newSource) {
                        this@CameraFragment.translateImage(
                            bitmap,
                            sourceOption.languageTag,
                            targetOption.languageTag
                        )?.observe(viewLifecycleOwner, RecognitionResultObserver(
                            bitmap, this, sourceOption, targetOption, context))
                    } else {
                        // Source language unchanged: only the translation is redone
                        val sourceLang =
                            translateViewModel.getSourceLanguageLive(mState).value ?: return
                        val targetLang =
                            translateViewModel.getTargetLanguageLive(mState).value ?: return
                        translateViewModel.retranslateImage(bitmap, sourceLang, targetLang)
                            .observe(viewLifecycleOwner, RecognitionResultObserverAlt(
                                bitmap, this, sourceOption, targetOption, context))

                    }
                } else {
                    // Without a prior result there is nothing to re-translate, so the attempt is
                    // reported as failed with a localized message. Controls are then restored with
                    // status false, which leaves the contrast button off.
                    val noContent = NoContentException(context.getString(R.string.no_content_identified))
                    recognitionFailure(noContent)
                    onTranslateFinished(false)
                }
            }

        }

        /**
         * Undoes enterTranslateState after a run. Only a successful run (status true) also turns
         * the torch button into the contrast button.
         */
        fun onTranslateFinished(status: Boolean) {
            hideProgressBar()
            binding.tvSourceLanguage.isClickable = true
            binding.tvTargetLanguage.isClickable = true
            binding.btnControl.animation?.cancel()
            // Switching the control to resultState fits the status, since a click in a result
            // state goes to clear() in onClick.
            binding.btnControl.state = binding.btnControl.resultState
            binding.btnControl.isClickable = true
            binding.btnControl.visibility = View.VISIBLE
            // Full opacity, reversing the 0x66 dimming applied by enterTranslateState.
            binding.languageSelector.background?.alpha = 0xff
            binding.languageSelector.isClickable = true
            binding.tvSourceLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.camera_tool_bg
                )
            )
            binding.tvTargetLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.camera_tool_bg
                )
            )
            if (binding.ivExchange.isEnabled) {
                binding.ivExchange.alpha = 1f
                binding.ivExchange.isClickable = false
            }

            // Tapping the original shows the translated overlay, and tapping the overlay hides it
            // again, so taps toggle between the two. This only happens in success states.
            binding.ivPreview.setOnViewTapListener { _, _, _ ->
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    binding.overlay.isVisible = true
                }
            }

            binding.overlay.setOnViewTapListener { _, _, _ ->
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    binding.overlay.isVisible = false
                }
            }

            // The torch button is re-used as the contrast entry. clear() puts its torch drawable
            // and listener back.
            if (status) {
                binding.torchSelector.run {
                    visibility = View.VISIBLE
                    setButtonDrawable(R.drawable.ic_contrast)
                    setOnClickListener {
                        val bundle = Bundle().apply {
                            // CompleteTransfer goes in as an IBinder, since putBinder accepts only
                            // that type.
                            putBinder("complete_result", CompleteTransfer(mCompleteResult))
                        }
                        val context = this@CameraFragment.context ?: return@setOnClickListener
                        val intent = Intent(context, ContrastActivity::class.java).apply {
                            putExtras(bundle)
                        }
                        startActivity(intent)
                        trackEvent("PT_camera_contrast")
                    }
                }
            }
            // Picking another image stays hidden while a result is shown. clear() shows it again.
            binding.ivSelectImage.isInvisible = true
        }

        /**
         * Translates a given bitmap and languages directly. It does not change currentStatus
         * itself: recognitionSuccess and recognitionFailure map whatever status is current. The
         * analytics start event is sent even when translateImage returns null.
         */
        override fun applyTranslation(
            imageBitmap: Bitmap,
            sourceLanguage: String,
            targetLanguage: String
        ) {
            this@CameraFragment.translateImage(
                imageBitmap,
                sourceLanguage,
                targetLanguage
            )?.observe(viewLifecycleOwner) { result ->
                if (result.isSuccess) {
                    val completeResult = result.getOrNull()
                    // Stored before recognitionSuccess and onTranslateFinished, so the contrast
                    // button created there reads this result.
                    mCompleteResult = completeResult
                    val bitmap = mCompleteResult?.renderResult
                    recognitionSuccess(bitmap)
                } else {
                    recognitionFailure(result.exceptionOrNull())
                }
                // Runs on success and failure alike, so the controls are always restored once a
                // result arrives.
                onTranslateFinished(result.isSuccess)
            }
            trackEventWithParams(
                "Trans_start_translate",
                hashMapOf(
                    "language" to "$sourceLanguage-$targetLanguage",
                    "moduleType" to "modulePic"
                )
            )
        }

        /**
         * Returns the screen to the live camera, or finishes the activity in screenshot mode. In
         * both cases the shared tail from torchSelector onward still runs.
         */
        override fun clear() {
            if (screenShotMode) {
                activity?.finish()
            } else {
                mCompleteResult = null
                // The control goes back to its camera state, so the next click in onClick takes a
                // new picture.
                currentStatus = STATE_CAMERA
                binding.btnControl.isVisible = true
                binding.btnControl.state = binding.btnControl.cameraState
                binding.btnControl.animation?.cancel()
                binding.btnControl.isClickable = true
                binding.overlay.isVisible = false
                binding.ivPreview.isInvisible = true
                // Reverses the contrast-button takeover from onTranslateFinished.
                binding.torchSelector.setOnClickListener(this@CameraFragment)
                binding.torchSelector.setButtonDrawable(R.drawable.selector_torch)
                hideProgressBar()
                binding.tvSourceLanguage.isClickable = true
                binding.tvTargetLanguage.isClickable = true
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg
                    )
                )
                if (binding.ivExchange.isEnabled) {
                    binding.ivExchange.alpha = 1f
                    binding.ivExchange.isClickable = true
                }
                // Turns the torch back on only if it was on before the capture. A gallery pick has
                // already cleared mPreTorchState.
                mCameraSource.setTorch(mPreTorchState)
                (binding.ivPreview.iPhotoViewImplementation as PhotoViewAttacher).update()
                (binding.overlay.iPhotoViewImplementation as PhotoViewAttacher).update()
            }
            binding.torchSelector.isVisible = true
            binding.ivSelectImage.isVisible = true
            // Reloads the saved languages into the LiveData on every reset. This also picks up
            // tags stored by onActivityResult.
            readLanguage()
            // The two listeners keep the preview and the overlay at the same zoom and pan. Only
            // the view on top leads (the overlay while it shows), and each copies the matrix only
            // when the rectangles differ, so an update does not bounce back and forth between them.
            binding.overlay.setOnMatrixChangeListener { rect ->
                if (binding.overlay.isVisible && binding.ivPreview.displayRect != rect) {
                    binding.ivPreview.setDisplayMatrix(binding.overlay.imageMatrix)
                }
            }

            binding.ivPreview.setOnMatrixChangeListener { rect ->
                if (!binding.overlay.isVisible && binding.overlay.displayRect != rect) {

                    binding.overlay.setDisplayMatrix(binding.ivPreview.imageMatrix)
                }
            }
        }

    }

    /**
     * Only ACTION_SEND with an EXTRA_STREAM URI starts a translation. Other actions, or a missing
     * stream, leave the camera as it is.
     */
    private fun handleIntent() {
        val intent: Intent? = requireActivity().intent
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                    setImageFromGallery(it)
                }
            }
        }
    }

    /**
     * Returns null while no capture metadata has been stored. Callers use ?.observe, so in that
     * case no result is ever observed.
     */
    internal fun translateImage(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<CompleteResult>>? {
        val metadata = mMetadata ?: return null
        return translateViewModel.translateImage(bitmap, metadata, sourceLanguage, targetLanguage)
    }

    /**
     * The order matters: mState first, then binding, the camera source and its camera view, the
     * listeners, and a reset. handleIntent comes after clear() so a shared image is not wiped by
     * the reset.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the system bars and lays the screen out full screen before the camera preview
        // starts.
        ImmersionBar.with(this).apply {
            hideBar(BarHide.FLAG_HIDE_BAR)
            fullScreen(true)
            init()
        }
        // Enables photoTranslateState's label observers through the mState setter.
        mState = photoTranslateState
        binding = CameraBinding.bind(view)
        mCameraSource = PhotoCapture()
        initPreviewView(view)
        initView(view)
        // Puts the UI into the camera state and loads the saved languages.
        mState.clear()
        handleIntent()
        // From here, capture results and torch status changes come back to this fragment.
        mCameraSource.listener = this
        // Tied to the view's lifecycle. From a result state, back returns to the camera. In any
        // other state, including while translating, it finishes the activity.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentStatus != STATE_RESULT_FROM_GALLERY_FAIL && currentStatus != STATE_RESULT_FROM_GALLERY_SUCCESS
                    && currentStatus != STATE_RESULT_FROM_CAMERA_SUCCESS && currentStatus != STATE_RESULT_FROM_CAMERA_FAIL
                ) {
                    activity?.finish()
                } else {
                    mState.clear()
                }
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView(view: View) {
        binding.btnControl.setOnClickListener(this)
        binding.ivSelectImage.setOnClickListener(this)
        binding.languageSelector.setOnClickListener(this)
        binding.ivFinish.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)
        binding.ivExchange.setOnClickListener { exchangeLanguage(it.context) }
        // Returning true consumes every touch on the progress view, so the controls underneath
        // cannot be used while it is visible.
        binding.progress.setOnTouchListener { _, _ ->
            // consume touches while the progress animation is on top
            true
        }
    }


    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, view: View) {
        val bottomSheetDialog = BottomSheetDialog(requireActivity())
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        bottomSheetDialog.apply {
            setContentView(contentView)
            window?.apply {
                // Clears the sheet container's background so only the inflated layout's own
                // background shows.
                findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheetView ->
                    bottomSheetView.setBackgroundResource(android.R.color.transparent)
                }
            }
        }

        val sourcePicker = contentView.findViewById<WheelView>(R.id.np_source_picker)
        val targetPicker = contentView.findViewById<WheelView>(R.id.np_target_picker)
        val submit = contentView.findViewById<View>(R.id.submit_language)
        val sourceList = mState.sourceLocales
        val sourceSize = sourceList.size()
        // Each entry is built from the locale's language code and display name. The !! requires
        // the locale list to have no null entry in range.
        val sourceArray = Array<LanguageOption?>(sourceSize) { i ->
            val locale = sourceList[i]!!
            LanguageOption(locale.language, locale.displayLanguage)
        }

        // Ends on the last index whose tag equals the current source, or stays 0 if none matches.
        // For example, with [en, fr, de] and current "fr" the wheel starts at 1.
        var sourceIndex = 0

        translateViewModel.getSourceLanguageLive(mState).value?.run {
            for (i in 0 until sourceArray.size) {
                val item = sourceArray[i]!!
                if (item.languageTag == this) {
                    sourceIndex = i
                }
            }
        }

        sourcePicker.setData(sourceArray.toList())
        sourcePicker.setSelectedItemPosition(sourceIndex)

        val targetList = mState.targetLocales
        val targetSize = targetList.size()

        val targetArray = Array<LanguageOption?>(targetSize) { i ->
            val locale = targetList[i]!!
            LanguageOption(locale.language, locale.displayLanguage)
        }

        // Takes the first index whose language equals the current target and stops there. It stays
        // 0 when nothing matches.
        var targetIndex = 0
        translateViewModel.getTargetLanguageLive(mState).value?.run {
            for (i in 0..targetSize) {
                val item = targetList[i] ?: continue
                if (item.language == this) {
                    targetIndex = i
                    break
                }
            }
        }

        targetPicker.setData(targetArray.toList())
        targetPicker.setSelectedItemPosition(targetIndex)
        // The holder starts at the wheel's initial position, so a submit without scrolling keeps
        // the current language. The same holder is passed to the wheel listener.
        val sourceLanguageOption = Ref.ObjectRef<LanguageOption?>()
        sourceLanguageOption.element = sourceArray[sourcePicker.selectedItemPosition]
        val sourceListener = WheelSelectionListener(sourceLanguageOption)
        val targetLanguageOption = Ref.ObjectRef<LanguageOption?>()
        targetLanguageOption.element = targetArray[targetPicker.selectedItemPosition]
        val targetListener = WheelSelectionListenerAlt(targetLanguageOption)
        sourcePicker.setOnItemSelectedListener(sourceListener)
        targetPicker.setOnItemSelectedListener(targetListener)
        // In a result state a change re-processes the image, so submit requires a network
        // connection there. Offline it shows a Snackbar and leaves the languages unchanged.
        submit.setOnClickListener {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            if ((currentStatus != STATE_RESULT_FROM_CAMERA_SUCCESS && currentStatus != STATE_RESULT_FROM_GALLERY_SUCCESS
                        && currentStatus != STATE_RESULT_FROM_CAMERA_FAIL && currentStatus != STATE_RESULT_FROM_GALLERY_FAIL)
                || context.isNetworkConnected()
            ) {
                mState.setLocales(sourceLanguageOption.element!!, targetLanguageOption.element!!)

                // The analytics event carries the published pair as "source&target", for example
                // "en&fr". It is skipped if either value is missing.
                when (mState.defaultMode) {
                    0 -> {
                        val source = translateViewModel.getSourceLanguageLive(mState).value ?: return@setOnClickListener
                        val target = translateViewModel.getTargetLanguageLive(mState).value ?: return@setOnClickListener
                        val event = "PT_lan_click_success" to "$source&$target"
                        trackEvent(event.first, event.second)
                    }
                    1 -> {
                        val source = translateViewModel.getSourceLanguageLive(mState).value ?: return@setOnClickListener
                        val target = translateViewModel.getTargetLanguageLive(mState).value ?: return@setOnClickListener
                        val event = "LO_lan_click_success" to "$source&$target"
                        trackEvent(event.first, event.second)
                    }
                }
            } else {
                Snackbar.make(view, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
            }
        }

        // The selector is hidden while the sheet is up. On dismiss it is shown again and full
        // screen is re-applied, but only while the fragment is still attached to an activity.
        bottomSheetDialog.setOnShowListener {
            binding.languageSelector.visibility = View.INVISIBLE
        }

        bottomSheetDialog.setOnDismissListener {
            if (activity != null) {
                binding.languageSelector.visibility = View.VISIBLE
                ImmersionBar.with(this@CameraFragment).fullScreen(true).init()
            }
        }
        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        bottomSheetDialog.show()
    }


    /**
     * Swaps source and target. For example, en → fr becomes fr → en. It saves and publishes both
     * values, and does nothing if either is unset. Unlike setLocales, it does not re-translate the
     * current image.
     */
    private fun exchangeLanguage(context: Context) {
        val sourceLang =
            translateViewModel.getTargetLanguageLive(mState).value ?: return
        val targetLang =
            translateViewModel.getSourceLanguageLive(mState).value ?: return
        context.savePreference("key_source_lang", sourceLang)
        context.savePreference("key_target_lang", targetLang)
        translateViewModel.getSourceLanguageLive(mState).value = sourceLang
        translateViewModel.getTargetLanguageLive(mState).value = targetLang
    }


    /**
     * Configures the camera view for still pictures: Camera2 engine, GL surface preview, rear
     * camera, no sound, grid, flash or audio. Tap focuses, pinch zooms, and long tap does nothing.
     */
    private fun initPreviewView(view: View) {
        val camera = binding.previewContainer
        camera.setExperimental(true)
        camera.setEngine(Engine.CAMERA2)
        camera.setPreview(Preview.GL_SURFACE)
        camera.setPlaySounds(false)
        camera.setGrid(Grid.OFF)
        camera.setFlash(Flash.OFF)
        camera.setAudio(Audio.OFF)
        camera.setFacing(Facing.BACK)
        camera.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
        camera.mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
        camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        camera.setMode(Mode.PICTURE)
        camera.setAutoFocusMarker(DefaultAutoFocusMarker())
        camera.setUseDeviceOrientation(false)
        camera.setFrameProcessingFormat(35)
        // The camera is stored in PhotoCapture before the lifecycle owner and listener are set.
        // takePicture and the torch calls reach it through mCameraSource.
        mCameraSource.camera = camera
        // Binding to the fragment's lifecycle lets the camera view open and close with it.
        camera.setLifecycleOwner(this)
        mCameraSource.camera.addCameraListener(mCameraSource.PictureCallback())
    }

    /**
     * The picture arrives later, through onPicturetaked or onPicturetakeFail.
     */
    private fun takePicture(context: Context) {
        mCameraSource.camera.takePicture()

    }

    /**
     * Loads either captured bytes or a URI as a bitmap into ivPreview. GlideImageRequestListener
     * receives the outcome of that load.
     */
    private fun doOcrTranslate(img: Any?) {
        Glide.with(requireContext()).asBitmap().load(img)
            .listener(GlideImageRequestListener(this)).into(binding.ivPreview)

    }

    /**
     * The metadata is stored before the image load starts. The torch state is remembered for
     * clear() and then switched off.
     */
    private fun onImageSaved(data: ByteArray, metadata: ThemeParams) {
        mMetadata = metadata
        doOcrTranslate(data)
        mPreTorchState = binding.torchSelector.isChecked
        mCameraSource.setTorch(false)
    }

    /**
     * The dialog cannot be cancelled. Its only button finishes the activity, so a camera error
     * always ends the screen.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val builder = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                activity?.finish()
            })
            .setCancelable(false)
        builder.create().show()
    }

    /**
     * Moves a translating state to its fail state (for example 501 → 403) and leaves result states
     * as they are. It then shows the error and reports it. The final event is skipped if either
     * language is unset, because the return sits inside the map.
     */
    internal fun recognitionFailure(throwable: Throwable? = null) {
        if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_FAIL
        } else if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_FAIL
        }
        showTranslateError(throwable)
        when (mState.defaultMode) {
            0 -> {
                reportClickFailure("PT__camera_click_fail", currentStatus, throwable)
            }
            1 -> {
                reportClickFailure("LO__camera_click_fail", currentStatus, throwable)
            }
        }
        trackEventWithParams(
            "Trans_translate_failure", hashMapOf(
                "language" to ((translateViewModel.getSourceLanguageLive(mState).value
                    ?: return) +
                        "-" + (translateViewModel.getTargetLanguageLive(mState).value
                    ?: return)),
                "moduleType" to "modulePic",
                "errorMessage" to (throwable?.message ?: "unknown error")
            )
        )
    }

    /**
     * Shows the error text for 2000 ms. A throwable with no message shows an empty toast. Each
     * call posts its own hide.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        binding.failToast.visibility = View.VISIBLE
        binding.failToastText.text = throwable?.message ?: ""
        binding.failToast.postDelayed({
            binding.failToast.visibility = View.GONE
        }, 2000L)
    }

    /**
     * The saved source is kept only if LanguageCodes.allTags contains it, otherwise English is
     * used. The target is not checked and defaults to the device language.
     */
    internal fun readLanguage() {
        val defLanguage = Locale.getDefault().language.let {
            if (it == Locale.ENGLISH.language) {
                Locale.ENGLISH.language
            } else {
                Locale.ENGLISH.language
            }
        }
        val context = context ?: return
        val sp = context.getSharedPreferences("prefer_camera",
            Context.MODE_PRIVATE) ?: return
        val sourceLang = sp.getString("key_source_lang", defLanguage) ?: defLanguage
        val checkedSourceLanguage = if (LanguageCodes.allTags.contains(sourceLang))
            sourceLang else Locale.ENGLISH.language

        val targetLang =
            sp.getString("key_target_lang", Locale.getDefault().language)
                ?: Locale.getDefault().language
        translateViewModel.getSourceLanguageLive(mState).value = checkedSourceLanguage
        translateViewModel.getTargetLanguageLive(mState).value = targetLang
    }

    /**
     * Reads the label keys. When they are missing, the defaults are crossed: the source falls back
     * to the current target and the target to the current source. With en → ja and nothing stored,
     * the result is ja → en, if ja is in allTags.
     */
    internal fun readLanguageLabel() {
        val context = context ?: return
        val sp = context.getSharedPreferences("prefer_camera",
            Context.MODE_PRIVATE) ?: return
        val sourceLang = sp.getString(
            "key_source_lang_label",
            translateViewModel.targetLanguageLive.value
        ) ?: translateViewModel.targetLanguageLive.value

        val checkedSourceLanguage = if (LanguageCodes.allTags.contains(sourceLang))
        sourceLang
        else
            Locale.ENGLISH.language
        val targetLang = sp.getString(
            "key_target_lang_label",
            translateViewModel.sourceLanguageLive.value
        ) ?: translateViewModel.sourceLanguageLive.value
        translateViewModel.getSourceLanguageLive(mState).value = checkedSourceLanguage
        translateViewModel.getTargetLanguageLive(mState).value = targetLang
    }

    /**
     * Moves the status to the matching success state. Fresh runs from a translating state send
     * success events. If a language is unset, the method returns before showing the overlay. It
     * then loads the rendered bitmap into the overlay.
     */
    internal fun recognitionSuccess(newBitmap: Bitmap?) {
        when (currentStatus) {
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            }
            STATE_TRANSLATING_CAMERA -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
                trackEvent("PT__camera_click_success")
                if (!trackTranslateSuccess()) return
            }
            STATE_TRANSLATING_GALLERY -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
                trackEvent("PT__gallery_click_success")
                if (!trackTranslateSuccess()) return
            }
        }
        // Captured before the new image loads, so the new render keeps the overlay's current zoom
        // and pan.
        val matrix = binding.overlay.imageMatrix

        Glide.with(context ?: return).load(newBitmap).listener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning true tells Glide the resource was handled here, so the drawable and
                // saved matrix set below are not replaced.
                binding.overlay.visibility = View.VISIBLE
                binding.overlay.setImageDrawable(resource)
                binding.overlay.setDisplayMatrix(matrix)
                return true
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false leaves a failed load to Glide's default handling.
                return false
            }

        }).into(binding.overlay)
    }

    // Returns false when a language is not set yet
    private fun trackTranslateSuccess(): Boolean {
        // A null language returns false from inside the map construction, before
        // trackEventWithParams is called, so no event is sent.
        trackEventWithParams(
            "Trans_translate_success", hashMapOf(
                "language" to ((translateViewModel.getSourceLanguageLive(mState).value
                    ?: return false) +
                        "-" + (translateViewModel.getTargetLanguageLive(mState).value
                    ?: return false)),
                "moduleType" to "modulePic"
            )
        )
        return true
    }

    internal fun showProgressBar() {
        binding.progress.visibility = View.VISIBLE
    }

    internal fun hideProgressBar() {
        binding.progress.visibility = View.GONE
    }

    /**
     * Loads the given image and starts translating it.
     */
    private fun setImageFromUri(uri: Uri) {
        // The gallery status must be set before the load, so the outcome maps to the gallery
        // result states (403 or 401).
        currentStatus = STATE_TRANSLATING_GALLERY
        enterTranslateState()
        doOcrTranslate(uri)
    }


    fun setImageFromShot(uri: Uri) {
        setImageFromUri(uri)
        trackEvent("PT_gallery_iden_click")
    }

    /**
     * Used by both onActivityResult and handleIntent.
     */
    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        trackEvent("PT_gallery_iden_click")
    }

    /**
     * Only read by clear().
     */
    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    /**
     * Capture, gallery and finish clicks return early when isRepeatedClick reports the view.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_control -> {
                if (v.isRepeatedClick()) return
                val context = v.context ?: return
                // Network is checked before the status branch, so even returning to the camera
                // from a result needs a connection.
                val isNetworkConnected = context.isNetworkConnected()
                if (!isNetworkConnected) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }

                // The camera state takes a picture, and the result states reset. The translating
                // states fall through, so a click during a run does nothing.
                when (currentStatus) {
                    STATE_CAMERA -> {
                        // The status is set before the capture, so the later success or failure
                        // maps to the camera result states.
                        currentStatus = STATE_TRANSLATING_CAMERA
                        enterTranslateState()
                        takePicture(v.context)
                        when (mState.defaultMode) {
                            0 -> {
                                trackEvent("PT_camera_click")
                            }
                            1 -> {
                                trackEvent("LO_camera_click")
                            }
                        }
                    }

                    STATE_RESULT_FROM_CAMERA_SUCCESS, STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_GALLERY_FAIL, STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                        mState.clear()
                        when (mState.defaultMode) {
                            0 -> {
                                trackEvent("PT_exit")
                                trackEvent("PT_camera_refresh")
                            }
                            1 -> {
                                trackEvent("LO_camera_refresh")
                            }
                        }
                    }
                }
            }
            R.id.iv_select_image -> {
                if (v.isRepeatedClick()) return
                val context = v.context ?: return
                val isNetworkConnected = context.isNetworkConnected()
                if (!isNetworkConnected) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                // If no activity can pick an image, the fail toast shows for 2000 ms instead. In
                // both cases the torch is switched off and mPreTorchState is cleared, so clear()
                // will not turn it back on.
                try {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                    photoPickerIntent.type = "image/*"
                    startActivityForResult(
                        photoPickerIntent,
                        REQUEST_CODE_SELECT_IMAGE
                    )
                    trackEvent("PT_gallery_click")
                } catch (e: ActivityNotFoundException) {
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = this.context?.getString(R.string.gallery_not_found)
                    binding.failToast.postDelayed({
                        binding.failToast.visibility = View.GONE
                    }, 2000L)
                }
                mCameraSource.setTorch(false)
                mPreTorchState = false
            }
            R.id.torch_selector -> {
                // A view that is not Checkable counts as unchecked and turns the torch off.
                val isChecked = (v as? Checkable)?.isChecked == true
                mCameraSource.setTorch(isChecked)
                mPreTorchState = isChecked
                trackEvent("PT_flash_click")
            }
            R.id.iv_finish -> {
                if (v.isRepeatedClick()) return
                // From a result, this returns to the camera. In every other state, translating
                // included, it finishes the activity.
                when (currentStatus) {
                    STATE_RESULT_FROM_GALLERY_SUCCESS, STATE_RESULT_FROM_CAMERA_SUCCESS, STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_GALLERY_FAIL -> {
                        mState.clear()
                    }
                    else -> {
                        activity?.finish()
                    }
                }
            }
            // All three views open the same picker, passing the clicked view for the offline
            // Snackbar.
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                if (v.isRepeatedClick()) return
                val context = v.context ?: return
                languagePicker(context, v)
            }
        }
    }

    override fun onPicturetaked(data: ByteArray, metadata: ThemeParams) {
        // Drops a picture that arrives after the activity is gone or the fragment is detached, so
        // no view or Glide call runs on a dead screen.
        if (activity === null || activity!!.isDestroyed || isDetached) return
        onImageSaved(data, metadata)
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * State 0 checks the torch button and 1 unchecks it. Any other value is ignored.
     */
    override fun onStatusChange(state: Int) {
        if (state == 0) {
            binding.torchSelector.isChecked = true
        } else if (state == 1) {
            binding.torchSelector.isChecked = false
        }
    }

    /**
     * Shows the same dialog as a failed capture. requireContext throws if the fragment is not
     * attached.
     */
    fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * mPreTorchState is not touched here, so the next clear() can turn the torch back on.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false)
    }

    /**
     * Locks language and action controls while a run is in progress, and hides the overlay, torch
     * and gallery buttons. onTranslateFinished or clear() undoes each step.
     */
    internal fun enterTranslateState() {
        binding.tvSourceLanguage.isClickable = false
        binding.tvTargetLanguage.isClickable = false
        binding.btnControl.startAnimation(binding.btnControl.shrinkAnimation)
        binding.btnControl.isClickable = false
        binding.languageSelector.background?.alpha = 0x66
        binding.languageSelector.isClickable = false
        binding.tvSourceLanguage.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        binding.tvTargetLanguage.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        binding.ivExchange.alpha = 0.5f
        binding.ivExchange.isClickable = false
        binding.overlay.isInvisible = true
        binding.torchSelector.isInvisible = true
        binding.ivSelectImage.isInvisible = true
    }

    /**
     * A picked image starts a gallery translation. The language request codes only save the
     * returned tag. The LiveData keeps its old value until readLanguage runs on the next clear().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            val uri: Uri? = data?.data
            if (uri != null) {
                setImageFromGallery(uri)
            }
        } else if (requestCode == REQUEST_CODE_SELECT_SOURCE_LANGUAGE) {
            data ?: return
            val languageTag = data.getStringExtra("languageTag") ?: return
            val context = context ?: return
            context.savePreference("key_source_lang", languageTag)
        } else if (requestCode == REQUEST_CODE_SELECT_TARGET_LANGUAGE) {
            data ?: return
            val languageTag = data.getStringExtra("languageTag") ?: return
            val context = context ?: return
            context.savePreference("key_target_lang", languageTag)
        }
    }

}
