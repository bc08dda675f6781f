/*
 * Debounces edits. Each afterTextChanged removes the callback posted for the previous edit and
 * posts a new one on the main looper, so a burst of typing reaches afterTextChangedDelayed once,
 * delayMillis after the last keystroke.
 */
package com.cylenor.amanah.model

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/** Calls afterTextChangedDelayed once typing has paused for delayMillis. */
abstract class DelayedTextWatcher(private val delayMillis: Long) : TextWatcher {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    abstract fun afterTextChangedDelayed(s: Editable?)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        pending?.let { handler.removeCallbacks(it) }
        // The Editable is the live buffer, so the delayed call sees the text as it is when it
        // runs.
        pending = Runnable { afterTextChangedDelayed(s) }.also { handler.postDelayed(it, delayMillis) }
    }
}
