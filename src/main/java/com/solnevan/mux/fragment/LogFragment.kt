package com.solnevan.mux.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.MenuCompat
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solnevan.mux.R
import com.solnevan.mux.databinding.DialogLogFontSizeBinding
import com.solnevan.mux.databinding.FragmentLogBinding
import com.solnevan.mux.muxManager
import com.solnevan.mux.utils.KEY_LOG_FONT_SIZE
import com.solnevan.mux.utils.KEY_LOG_TEXT_WRAP
import com.solnevan.mux.utils.dataStore
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

/**
 * 日志文件名中使用的时间戳格式。
 */
internal val logFileNameFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

/**
 * Shows the manager's logs, optionally filtered by source, and redraws on each logRevision
 * emission while started. The view follows the bottom until the user scrolls up, and follows again
 * after a scroll back near the end or a filter change. A redraw during a text selection is put off
 * and replayed when the selection finishes. Word wrap and font size are read from and written to
 * DataStore, and the whole log can be saved to a user-chosen text document.
 */
class LogFragment : Fragment() {
    private var _binding: FragmentLogBinding? = null
    private val binding get() = _binding!!
    private val manager get() = requireContext().muxManager
    // Null means all sources. The value survives recreation through onSaveInstanceState.
    private var sourceFilter: String? = null
    // The pending pre-draw scroll and the observer it was added to are kept so that only one
    // scroll is queued and onDestroyView can remove it.
    private var scrollPreDrawObserver: ViewTreeObserver? = null
    private var scrollPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    private var fontSizeDialog: Dialog? = null
    // Set when renderLogs skipped a redraw because text was selected; the selection-finished
    // callback uses it to redraw once.
    private var logsPending = false
    private var logWordWrap = true
    // Font size in sp; stored values are clamped to 10..20 when loaded.
    private var logFontSize = 14
    private var autoFollowLogs = true

    // The launcher is registered when the fragment is constructed, as the Activity Result API
    // requires.
    private val saveLogLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val context = context?.applicationContext ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        // The snapshot is taken on the main thread before switching to IO, so the file holds the
        // logs as they were when the document was picked.
        val logs = context.muxManager.logSnapshot()
        context.muxManager.scope.launch {
            val throwable = withContext(Dispatchers.IO) {
                runCatching {
                    // The "wt" mode truncates an existing document. If openOutputStream returns
                    // null, use receives null and the IOException is raised inside runCatching,
                    // which turns it into the failure toast.
                    context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter(Charsets.UTF_8).use { writer ->
                        if (writer == null) throw IOException("无法打开目标文件")
                        logs.forEachIndexed { index, log ->
                            if (index > 0) writer.write("\n")
                            writer.write(log.toPlainText())
                        }
                    }
                }.exceptionOrNull()
            }
            if (throwable == null)
                Toast.makeText(context, "日志已保存", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(context, "保存日志失败: ${throwable.localizedMessage ?: throwable.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The observer is only touched while alive, because removing a listener from a dead
        // ViewTreeObserver throws.
        scrollPreDrawListener?.let { listener ->
            scrollPreDrawObserver?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(listener)
        }
        scrollPreDrawListener = null
        scrollPreDrawObserver = null
        // Clearing the callback keeps the old text view from calling back into the fragment after
        // the view is gone.
        _binding?.logText?.onSelectionFinished = null
        logsPending = false
        // The open font dialog is dismissed so its window does not outlive the view.
        fontSizeDialog?.dismiss()
        fontSizeDialog = null
        super.onDestroyView()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SOURCE_FILTER, sourceFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the filter after recreation; with no saved state this resets it to all sources.
        sourceFilter = savedInstanceState?.getString(STATE_SOURCE_FILTER)
        val logText = binding.logText
        // Any upward scroll stops following, while a downward scroll turns following back on only
        // inside the snap range, so a small nudge mid-log does not jump back to the end.
        binding.logScroll.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY < oldScrollY) autoFollowLogs = false
            else if (scrollY > oldScrollY && isWithinSnapRange()) autoFollowLogs = true
        }
        logText.onSelectionFinished = setOnSelectionFinished@{
            // The identity check ignores a callback from an older text view, and the flag limits
            // the redraw to cases where one was put off.
            if (_binding?.logText !== logText || !logsPending) return@setOnSelectionFinished
            renderLogs()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                manager.logRevision.collect { renderLogs() }
            }
        }
        setupMenu()
        updateFilterTitle()
        // Settings are loaded after setupMenu because loading enables the wrap and font items that
        // setupMenu disabled.
        loadLogSettings()
    }

    private fun setupMenu() {
        MenuCompat.setGroupDividerEnabled(binding.topAppBar.menu, true)
        binding.topAppBar.menu.findItem(R.id.logFilter).setOnMenuItemClickListener { showFilterMenu(); true }
        binding.topAppBar.menu.findItem(R.id.saveLog).setOnMenuItemClickListener {
            val name = logFileNameFormatter.format(LocalDateTime.now())
            runCatching {
                // launch can throw when no app handles the create-document request, so the error
                // becomes a toast.
                saveLogLauncher.launch("SakuraMux_$name.log")
            }.onFailure {
                Toast.makeText(requireContext(), "无法打开文件选择器", Toast.LENGTH_SHORT).show()
            }
            true
        }
        binding.topAppBar.menu.findItem(R.id.logWordWrap).apply {
            isChecked = logWordWrap
            // Both items stay disabled until loadLogSettings finishes, so a stored value read
            // later cannot overwrite a change the user has just made.
            isEnabled = false
            setOnMenuItemClickListener {
                logWordWrap = !isChecked
                isChecked = logWordWrap
                applyLogAppearance()
                saveLogSetting { preferences -> preferences[KEY_LOG_TEXT_WRAP] = logWordWrap }
                true
            }
        }
        binding.topAppBar.menu.findItem(R.id.logFontSize).apply {
            isEnabled = false
            setOnMenuItemClickListener { showFontSizeDialog(); true }
        }
        binding.topAppBar.menu.findItem(R.id.clearLog).setOnMenuItemClickListener {
            manager.clearLogs()
            sourceFilter = null
            updateFilterTitle()
            Toast.makeText(requireContext(), "日志已清空", Toast.LENGTH_SHORT).show()
            true
        }
        // Applies the defaults right away; the stored values replace them once loaded.
        applyLogAppearance()
    }

    private fun showFilterMenu() {
        // The popup is anchored on the filter item's view when the toolbar shows it, otherwise on
        // the toolbar itself.
        val source = binding.topAppBar.findViewById<View?>(R.id.logFilter) ?: binding.topAppBar
        val sources = manager.logSources
        PopupMenu(requireContext(), source).apply {
            // The all-sources item has id 0 and each source gets its index plus one. With sources
            // [a, b], a filter of b gives indexOf 1 and checks id 2, and a null or vanished filter
            // gives -1 + 1 = 0 and checks all sources.
            menu.add(Menu.NONE, 0, Menu.NONE, ALL_SOURCES)
            sources.forEachIndexed { index, logSource -> menu.add(Menu.NONE, index + 1, index + 1, logSource) }
            menu.setGroupCheckable(Menu.NONE, true, true)
            menu.findItem(sources.indexOf(sourceFilter) + 1)?.isChecked = true
            setOnMenuItemClickListener { item ->
                sourceFilter = if (item.itemId == Menu.NONE) null else sources[item.itemId - 1]
                updateFilterTitle()
                // Choosing a filter always goes back to following the newest lines.
                autoFollowLogs = true
                renderLogs()
                true
            }
            show()
        }
    }

    private fun updateFilterTitle() {
        val item = binding.topAppBar.menu.findItem(R.id.logFilter)
        item.setIcon(
            if (sourceFilter == null) R.drawable.baseline_filter_alt_outline_24
            else R.drawable.baseline_filter_alt_24
        )
        item.title = if (sourceFilter == null) "按日志来源过滤"
        else "按日志来源过滤 (当前: $sourceFilter)"
    }

    private fun saveLogSetting(block: (MutablePreferences) -> Unit) {
        // The edit runs in the manager's scope with the application context, so it completes even
        // if the fragment is gone; a failure only shows a toast.
        val context = requireContext().applicationContext
        context.muxManager.scope.launch {
            runCatching { context.dataStore.edit { block(it) } }.onFailure {
                Toast.makeText(context, "日志设置保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadLogSettings() {
        val context = requireContext().applicationContext
        val preferences = context.dataStore
        viewLifecycleOwner.lifecycleScope.launch {
            // first() reads a single snapshot. If the read fails, the result is null and the
            // defaults (wrap on, size 14) are used.
            val preferencesResult = runCatching { preferences.data.first() }

            preferencesResult.getOrNull().also { preferences ->
                logWordWrap = preferences?.get(KEY_LOG_TEXT_WRAP) ?: true
                // Out-of-range stored sizes are clamped, for example 25 becomes 20 and 6 becomes
                // 10.
                logFontSize = (preferences?.get(KEY_LOG_FONT_SIZE) ?: 14).coerceIn(10, 20)
            }

            // The items are enabled and the settings applied only while the binding exists, and
            // the read-failure toast is shown only after the defaults are in place.
            if (_binding != null) {
                binding.topAppBar.menu.findItem(R.id.logWordWrap).isEnabled = true
                binding.topAppBar.menu.findItem(R.id.logFontSize).isEnabled = true
                applyLogAppearance()

                preferencesResult.onFailure {
                    Toast.makeText(requireContext(), "日志设置读取失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showFontSizeDialog() {
        val dialogBinding = DialogLogFontSizeBinding.inflate(layoutInflater)
        dialogBinding.fontSizeSlider.value = logFontSize.toFloat()
        dialogBinding.fontSizePreview.text = logFontSize.toString()
        dialogBinding.fontSizePreview.textSize = logFontSize.toFloat()
        // The slider changes only the preview; logFontSize changes only when the dialog is
        // confirmed.
        dialogBinding.fontSizeSlider.addOnChangeListener { _, value, _ ->
            val size = value.roundToInt()
            dialogBinding.fontSizePreview.text = size.toString()
            dialogBinding.fontSizePreview.textSize = size.toFloat()
        }
        fontSizeDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("日志字号")
            .setView(dialogBinding.root)
            .setPositiveButton("确认") { _, _ ->
                logFontSize = dialogBinding.fontSizeSlider.value.roundToInt()
                applyLogAppearance()
                // The confirmed size is copied so the DataStore edit writes that value even if
                // logFontSize changes before the edit runs.
                val size = logFontSize
                saveLogSetting { preferences -> preferences[KEY_LOG_FONT_SIZE] = size }
            }
            .setNegativeButton("取消", null)
            .show()
            .also { dialog -> dialog.setOnDismissListener { fontSizeDialog = null } }
    }

    private fun applyLogAppearance() {
        if (_binding == null) return

        // Following is checked before wrap or size changes the text height, so a view that was at
        // the bottom scrolls back to the new end after layout.
        val keepBottom = shouldFollowLogs()
        binding.logHorizontalScroll.setWordWrap(logWordWrap)
        binding.logText.setWordWrap(logWordWrap)
        binding.logText.setLogFontSize(logFontSize)
        binding.topAppBar.menu.findItem(R.id.logWordWrap).isChecked = logWordWrap
        binding.topAppBar.menu.findItem(R.id.logFontSize).title = "日志字号 ($logFontSize sp)"
        if (keepBottom) postScrollToEnd()
    }

    fun renderLogs() {
        val currentView = _binding ?: return
        val logText = currentView.logText
        // Replacing the text would drop the user's selection, so the redraw is marked pending and
        // done when the selection ends.
        if (logText.hasTextSelection()) {
            logsPending = true
            return
        }

        logsPending = false
        val keepBottom = shouldFollowLogs()
        val scrollView = currentView.logScroll
        val oldScrollY = scrollView.scrollY
        // The trimmed amount returned by submitLogs is subtracted from the old scroll offset to
        // keep the same lines in view. For example, 900 - 300 gives 600, and 900 - 1200 is clamped
        // to 0.
        val trimmed = logText.submitLogs(manager.logSnapshot(sourceFilter))
        if (keepBottom) {
            postScrollToEnd()
        } else if (trimmed > 0) {
            scrollView.scrollTo(0, (oldScrollY - trimmed).coerceAtLeast(0))
        }
    }

    private fun postScrollToEnd() {
        // Only one pending scroll is queued, and it scrolls to whatever the end is when the next
        // frame is drawn.
        if (scrollPreDrawListener != null) return

        val scrollView = binding.logScroll
        // If the user scrolls before the pre-draw runs, the position no longer matches and the
        // queued scroll is dropped.
        val expectedScrollY = scrollView.scrollY
        val observer = scrollView.viewTreeObserver
        lateinit var listener: ViewTreeObserver.OnPreDrawListener
        listener = ViewTreeObserver.OnPreDrawListener {
            // The listener is one-shot and removes itself before doing anything else.
            if (observer.isAlive) observer.removeOnPreDrawListener(listener)
            // A listener that was replaced or cleared in onDestroyView lets the draw continue
            // without scrolling.
            if (scrollPreDrawListener !== listener) return@OnPreDrawListener true

            scrollPreDrawListener = null
            scrollPreDrawObserver = null
            if (_binding?.logScroll === scrollView && scrollView.scrollY == expectedScrollY) {
                if (binding.logText.hasTextSelection()) return@OnPreDrawListener true
                val content = scrollView.getChildAt(0)
                // Scrolling to the content height lands at the end, because ScrollView clamps
                // scrollTo to its maximum offset.
                scrollView.scrollTo(0, content?.height ?: 0)
            }
            // Returning true lets the frame draw as usual.
            true
        }

        scrollPreDrawListener = listener
        scrollPreDrawObserver = observer
        observer.addOnPreDrawListener(listener)
        // Invalidating makes sure a draw pass, and with it the pre-draw callback, happens even
        // when nothing else changed.
        scrollView.invalidate()
    }

    private fun shouldFollowLogs(): Boolean = autoFollowLogs && !binding.logText.hasTextSelection()

    // Near the bottom when the remaining scroll distance is within max(48dp, two text lines).
    private fun isWithinSnapRange(): Boolean {
        val scrollView = binding.logScroll
        // A view that cannot scroll further down is already at the bottom.
        if (!scrollView.canScrollVertically(1)) return true
        val child = scrollView.getChildAt(0) ?: return true
        val px = (48f * resources.displayMetrics.density).toInt()
        val range = maxOf(px, binding.logText.lineHeight * 2)
        val remain = child.height - scrollView.height - scrollView.scrollY
        return remain <= range
    }

    companion object {
        /**
         * Label for the id-0 item that removes the filter.
         */
        private const val ALL_SOURCES = "全部来源"
        private const val STATE_SOURCE_FILTER = "source_filter"
    }
}
