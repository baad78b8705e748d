/*
 * Debounces search text changes. Each change cancels the pending autocomplete request and
 * schedules a new one on the activity's handler 300 ms later. A submit that comes before that run
 * makes it skip the request once and clear the flag.
 */
package kw.gov.paci.kuwaitfinderandroid

import androidx.appcompat.widget.SearchView

internal class SearchQueryListener(private val mainActivity: MainActivity) : SearchView.OnQueryTextListener {
    /**
     * Set by a submit and cleared only by the next scheduled run, so a submit with no pending run
     * stays set until the next change runs.
     */
    var isQuerySubmitted = false
    private var runnable = Runnable {
    }

    override fun onQueryTextChange(newText: String): Boolean {
        with(mainActivity) {
            // Debounce autocomplete requests while the user is typing
            handler.removeCallbacks(runnable)
            runnable = Runnable {
                if (isQuerySubmitted) {
                    isQuerySubmitted = false
                } else {
                    searchViewModel.getAutoCompleteResult(mapExtent, newText)
                }
            }
            handler.postDelayed(runnable, 300)
            return false
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        isQuerySubmitted = true
        // Returning false leaves the SearchView's default submit handling in place.
        return false
    }
}
