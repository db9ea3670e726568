/*
 * Lists the OCR result sentence by sentence and opens the edit screen for it. The CompleteResult
 * comes from an activity-scoped CompleteResultViewModel, and every new value builds a fresh
 * ContrastAdapter for the recycler view. A click on the menu view packs the current value into a
 * CompleteTransfer binder under complete_result, the key ContrastEditFragment reads from its
 * arguments, and starts ContrastEditActivity.
 */
package app.translate.contrast

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.ocr.photo.transform.trackEvent
import ui.binding.ListBinding
import com.photo.translation.R
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastEditActivity

class ContrastSentenceFragment : Fragment(R.layout.contrast_sentence_fragment),
    View.OnClickListener {

    private lateinit var binding: ListBinding

    private val viewModel: CompleteResultViewModel by activityViewModels()

    private var adapter: ContrastAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ListBinding.bind(view)
        viewModel.completeResult.observe(viewLifecycleOwner) {
            adapter = ContrastAdapter(it)
            binding.recyclerView.adapter = adapter
        }
        binding.toolbar.setNavigationOnClickListener {
            activity?.finish()
        }
        binding.titleText.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.menu -> {
                val bundle = Bundle()
                // The value may still be null if nothing has been posted yet; it is wrapped as it
                // is.
                bundle.putBinder("complete_result", CompleteTransfer(viewModel.completeResult.value))
                Intent(requireContext(), ContrastEditActivity::class.java).also {
                    it.putExtras(bundle)
                    startActivity(it)
                }
                trackEvent("PT_contrast_edit")
            }
        }
    }
}
