/*
 * Shows categories fetched by CategoriesSearchTask, grouped under header rows, and turns a tap on
 * a category row into a text search in MainActivity. onViewCreated first binds the RecyclerView to
 * an adapter over categoriesArray, then starts the task. The task's callback fills that same list
 * and notifies the adapter, so the list must be bound before results arrive.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.CategoriesAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.CategoriesSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.CategoriesSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

class CategoriesFragment : Fragment() {
    /**
     * Set in initCategoriesListView and notified from the task callback after categoriesArray
     * changes.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Flat list of header and category rows in display order; both the adapter and the click
     * handler index into it by position.
     */
    private val categoriesArray = ArrayList<CategoriesSearchItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_categories_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the task starts, so adapter is already set when the callback adds rows and
        // calls notifyItemRangeInserted.
        initCategoriesListView()

        CategoriesSearchTask().execute { result ->
            if (result != null && result.isSuccessful) {
                val gson: Gson = Gson()
                val categories: ArrayList<CategoriesSearchItem> = try {
                    if ("Array" == "Object")
                        gson.fromJson(gson.toJson(result.result), CategoriesSearchItem::class.java) as ArrayList<CategoriesSearchItem>
                    else {
                        // Each untyped result element is serialized back to JSON and parsed as a
                        // CategoriesSearchItem.
                        val arrayList = ArrayList<CategoriesSearchItem>()
                        (result.result as ArrayList<Any>).forEach { trip ->
                            arrayList.add(gson.fromJson(gson.toJson(trip), CategoriesSearchItem::class.java))
                        }
                        arrayList
                    }
                } catch (e: Exception) {
                    // A parse failure is logged and yields null, which the elvis turns into an
                    // empty list, so no rows are added.
                    KuwaitFinderApplication.instance.logError(e)
                    null
                } ?: arrayListOf()


                // groupBy keeps keys in first-seen order; for example, items with details A, B, A
                // give groups A=[1st, 3rd] and B=[2nd].
                val map = categories.groupBy { it.detailsEnglish }

                // Each group is preceded by a header item holding the group's details as its title
                for (group in map) {
                    val detailsCategory = CategoriesSearchItem()
                    // Header titles come from the group's first member; first() cannot throw
                    // because groupBy never creates an empty group.
                    detailsCategory.titleEnglish = group.value.first().detailsEnglish
                    detailsCategory.titleArabic = group.value.first().detailsArabic

                    categoriesArray.add(detailsCategory)
                    categoriesArray.addAll(group.value)
                }

                // Reports every row from position 0 as inserted, so the adapter draws the list it
                // already holds.
                adapter?.notifyItemRangeInserted(0, categoriesArray.size)
            } else if (result?.error != null && activity != null && context != null)
                // Shown only while the fragment is attached; a null errorMessage falls back to a
                // fixed text.
                MainActivity.showSnackbarMessage(result.error.errorMessage ?: "Server Error")
        }
    }

    private fun initCategoriesListView() {
        adapter = CategoriesAdapter(categoriesArray)
        requireView().findViewById<RecyclerView>(R.id.RVCategoriesList).setAdapter(adapter)
        requireView().findViewById<RecyclerView>(R.id.RVCategoriesList).setLayoutManager(LinearLayoutManager(this.context?.applicationContext))
        requireView().findViewById<RecyclerView>(R.id.RVCategoriesList).setItemAnimator(DefaultItemAnimator())
        this.adapter?.notifyDataSetChanged()

        // Swipes are ignored; only clicks act.
        requireView().findViewById<RecyclerView>(R.id.RVCategoriesList).addOnItemTouchListener(ListTouchListener(requireContext(), requireView().findViewById<RecyclerView>(R.id.RVCategoriesList), object : ListTouchListener.OnTouchActionListener {
            override fun onLeftSwipe(view: View, position: Int) {
            }

            override fun onRightSwipe(view: View, position: Int) {
            }

            override fun onClick(view: View, position: Int) {
                // Ignores negative positions and positions past the end of the list, such as a tap
                // before rows are loaded.
                if (position >= 0 && position < categoriesArray.size) {
                    // Only rows with a non-null featureType start a search; it passes the title in
                    // the current app language, or an empty string if that title is null.
                    if (categoriesArray[position].featureType != null && Storage.isArabic())
                        (activity as? MainActivity)?.searchText(categoriesArray[position].titleArabic
                                ?: "", true)
                    else if (categoriesArray[position].featureType != null)
                        (activity as? MainActivity)?.searchText(categoriesArray[position].titleEnglish
                                ?: "", true)
                }
            }
        }))
    }
}
