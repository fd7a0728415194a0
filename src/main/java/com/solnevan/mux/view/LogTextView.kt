/*
 * Shows log entries as colored, selectable, read-only text, and updates the text in place instead
 * of resetting it on every change. submitLogs matches the new list of entries against the ones
 * already shown by id. It then trims lines from the top and appends new ones, or rebuilds
 * everything when the two lists don't line up. renderedLogs and renderedLengths must stay in step
 * with the text, so every text change goes through clearDocument, rebuild, trimStart or
 * appendLogs.
 */
package com.solnevan.mux.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.solnevan.mux.R
import com.solnevan.mux.model.MuxLogEntry

class LogTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Parallel to the displayed lines, one element per line in order; lengths leave out the
     * newline separators.
     */
    private val renderedLogs = ArrayList<MuxLogEntry>()
    private val renderedLengths = ArrayList<Int>()
    private val colorTime = ContextCompat.getColor(context, R.color.log_time)
    private val colorLevel = ContextCompat.getColor(context, R.color.log_level)
    private val colorSource = ContextCompat.getColor(context, R.color.log_source)
    private val colorText = ContextCompat.getColor(context, R.color.log_data)
    private val colorWarning = ContextCompat.getColor(context, R.color.log_warning)
    private val colorError = ContextCompat.getColor(context, R.color.log_error)

    /**
     * Fires only once a selection has collapsed and stays collapsed until the posted check runs.
     */
    var onSelectionFinished: (() -> Unit)? = null
    private var selectionActive = false

    init {
        setTextIsSelectable(true)
        // An editable buffer allows lines to be appended and deleted in place, and the null
        // keyListener stops typing into it.
        setText("", TextView.BufferType.EDITABLE)
        keyListener = null
        setTextColor(colorText)
    }

    fun setWordWrap(enabled: Boolean) {
        setHorizontallyScrolling(!enabled)
        isHorizontalScrollBarEnabled = false
        // Turning wrapping on resets any horizontal offset left from unwrapped scrolling.
        if (enabled && scrollX != 0) {
            scrollTo(0, 0)
        }
        requestLayout()
    }

    fun setLogFontSize(size: Int) {
        // Values outside 10..20 sp are clamped, so 25 becomes 20.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size.coerceIn(10, 20).toFloat())
    }

    fun hasTextSelection(): Boolean = selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val selected = selStart >= 0 && selEnd >= 0 && selStart != selEnd
        // True only when the selection goes from non-empty to empty.
        val finished = selectionActive && !selected
        selectionActive = selected
        // The check is posted and repeated so that a selection that reappears before the post runs
        // does not fire the callback.
        if (finished) post {
            if (!hasTextSelection()) {
                onSelectionFinished?.invoke()
            }
        }
    }

    // Returns the height of the text trimmed from the top, or 0 when the document was rebuilt.
    fun submitLogs(logs: List<MuxLogEntry>): Int {
        if (logs.isEmpty()) {
            clearDocument()
            return 0
        }

        if (renderedLogs.isEmpty()) {
            rebuild(logs)
            return 0
        }

        // For example, if ids 1..5 are shown and ids 3..7 arrive, firstKeptIndex is 2 and
        // oldStillRenderedCount is 3. Because logs[2].id equals 5, ids 1 and 2 are trimmed and ids
        // 6 and 7 are appended.
        val newFirstId = logs.first().id
        val oldLastId = renderedLogs.last().id
        val firstKeptIndex = renderedLogs.indexOfFirst { it.id == newFirstId }
        val oldStillRenderedCount = renderedLogs.size - firstKeptIndex
        // Left-to-right evaluation matters here. A missing id or a kept run longer than logs is
        // rejected before logs is indexed, and a rebuild follows whenever the kept run doesn't end
        // at the old last entry.
        if (firstKeptIndex < 0 || oldStillRenderedCount > logs.size || oldLastId != logs[oldStillRenderedCount - 1].id) {
            rebuild(logs)
            return 0
        }

        // A firstKeptIndex of 0 removes nothing and yields 0.
        val removedTextHeight = trimStart(firstKeptIndex)
        if (oldStillRenderedCount < logs.size) {
            appendLogs(logs.subList(oldStillRenderedCount, logs.size))
        }
        return removedTextHeight
    }

    private fun clearDocument() {
        editableText.clear()
        renderedLogs.clear()
        renderedLengths.clear()
    }

    private fun rebuild(logs: List<MuxLogEntry>) {
        val document = buildDocument(logs, leadingNewline = false)
        // Replacing the contents keeps the same Editable, which later appends and deletes rely on.
        editableText.replace(0, editableText.length, document.text)
        renderedLogs.clear()
        renderedLogs += logs
        renderedLengths.clear()
        renderedLengths += document.lineLengths
    }

    private fun trimStart(count: Int): Int {
        if (count <= 0) return 0
        // Removing every line falls back to a full clear with no height.
        if (count >= renderedLogs.size) {
            clearDocument()
            return 0
        }

        // Each removed line is followed by a newline separator.
        val removedLength = renderedLengths.take(count).sum() + count
        // Measured before deleting, as the top of the line holding the first kept character. It is
        // 0 when no layout exists yet.
        val removedTextHeight = layout?.let { textLayout ->
            textLayout.getLineTop(textLayout.getLineForOffset(removedLength.coerceAtMost(editableText.lastIndex)))
        } ?: 0
        editableText.delete(0, removedLength)
        renderedLogs.subList(0, count).clear()
        renderedLengths.subList(0, count).clear()
        return removedTextHeight
    }

    private fun appendLogs(logs: List<MuxLogEntry>) {
        if (logs.isEmpty()) return
        // The last existing line has no trailing newline, so a separator is added first when text
        // is already present.
        val document = buildDocument(logs, leadingNewline = editableText.isNotEmpty())
        editableText.append(document.text)
        renderedLogs += logs
        renderedLengths += document.lineLengths
    }

    private fun buildDocument(logs: List<MuxLogEntry>, leadingNewline: Boolean): RenderedDocument {
        val text = SpannableStringBuilder()
        val lengths = ArrayList<Int>(logs.size)
        if (leadingNewline) text.append('\n')
        logs.forEachIndexed { index, log ->
            if (index > 0) text.append('\n')
            val start = text.length
            appendColored(text, "${log.time} ", colorTime)
            appendColored(text, "${log.level} ", levelColor(log.level))
            appendColored(text, "${log.source} ", colorSource)
            text.append(log.message)
            // Counts the time, level, source and message but not the separator, matching
            // trimStart's arithmetic.
            lengths += text.length - start
        }
        return RenderedDocument(text, lengths)
    }

    /**
     * Only "W", "E" and "D" get special colors; "D" uses plain text color and any other level the
     * generic level color.
     */
    private fun levelColor(level: String): Int {
        return when (level) {
            "W" -> colorWarning
            "E" -> colorError
            "D" -> colorText
            else -> colorLevel
        }
    }

    private fun appendColored(builder: SpannableStringBuilder, value: String, color: Int) {
        val start = builder.length
        builder.append(value)
        // Exclusive bounds stop text appended right after the span, such as the message, from
        // taking its color.
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private class RenderedDocument(
        val text: SpannableStringBuilder,
        val lineLengths: List<Int>,
    )
}
