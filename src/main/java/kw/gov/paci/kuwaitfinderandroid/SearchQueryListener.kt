package kw.gov.paci.kuwaitfinderandroid

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.Ref

internal class SearchQueryListener(private val isQuerySubmitted: Ref.BooleanRef, private val mainActivity: MainActivity, private val runnable: Ref.ObjectRef<Runnable>) : SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String): Boolean {
        with(mainActivity) {
            // Debounce autocomplete requests while the user is typing
            handler.removeCallbacks(runnable.element)
            runnable.element = Runnable {
                // A submit in between skips one autocomplete run and clears the flag.
                if (isQuerySubmitted.element) {
                    isQuerySubmitted.element = false
                } else {
                    searchViewModel.getAutoCompleteResult(mapExtent, newText)
                }
            }
            handler.postDelayed(runnable.element, 300)
            // Returning false leaves the SearchView's default handling in place.
            return false
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        isQuerySubmitted.element = true
        return false
    }
}
