/*
 * Shows each OCR text block beside its translated string in a RecyclerView list, pairing them by
 * position. The row count guards both lists' indexes, and each row's copy button gets a listener
 * that reads the holder's own views when it is clicked.
 */
package app.translate.contrast

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.Block

class ContrastAdapter(completeResult: CompleteResult) :
    RecyclerView.Adapter<ContrastAdapter.ContrastViewHolder>() {
    /**
     * Null when the OCR result is missing, which makes getItemCount return zero.
     */
    val blocks: List<Block>? = completeResult.ocrResult?.blocks
    val texts: List<String>? = completeResult.transResponse?.result?.texts

    class ContrastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sourceText: TextView = itemView.findViewById(R.id.source)
        val targetText: TextView = itemView.findViewById(R.id.target)
        val copyIcon: View = itemView.findViewById(R.id.ic_copy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContrastViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.contrast_item, parent, false)
        return ContrastViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContrastViewHolder, position: Int) {
        val sourceText = blocks?.get(position)?.text
        val targetText = texts?.get(position)
        // Set on every bind, even when empty, so a recycled holder keeps none of its earlier row's text.
        holder.sourceText.text = sourceText
        holder.targetText.text = targetText
        // The listener reads the holder's TextViews at click time, so it copies whatever row the
        // recycled holder currently shows.
        holder.copyIcon.setOnClickListener(CopyClickListener(holder))
    }

    override fun getItemCount(): Int {
        // The shorter list sets the count, so get(position) stays in range for both lists; 5
        // blocks and 3 texts give 3 rows.
        return minOf(blocks?.size ?: 0, texts?.size ?: 0)
    }
}
