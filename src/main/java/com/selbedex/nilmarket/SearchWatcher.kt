/*
 * Debounces typing in the search box for the suggestion drop-down. Each text change cancels the
 * queued request and queues a new one 220 ms later on activity.ui. The pending runnable and the
 * last query asked are held in Ref cells shared with MainActivity.
 */
package com.selbedex.nilmarket

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView

import kotlin.jvm.internal.Ref

class SearchWatcher(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val lastAsked: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val list: ListView,
    private val input: EditText,
    private val titles: ArrayList<String>,
    private val links: ArrayList<String>,
    private val adapter: ArrayAdapter<String>,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Cancelling first means only the last edit in a burst reaches askSuggestions.
        pending.element?.let { activity.ui.removeCallbacks(it) }
        val q = s?.toString()?.trim().orEmpty()
        // With fewer than two characters after trimming, the list is hidden and lastAsked is
        // cleared.
        if (q.length < 2) {
            MainActivity.hideSuggestions(list)
            lastAsked.element = ""
            return
        }
        // Debounce: ask for suggestions only after typing pauses.
        val r = Runnable {
            MainActivity.askSuggestions(
                lastAsked, activity, input, titles, links, adapter, list, q
            )
        }
        pending.element = r
        activity.ui.postDelayed(r, 220)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
