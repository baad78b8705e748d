/*
 * Lists categories using two row layouts, picked by each entry's featureType: entries equal to
 * FeatureType.CATEGORY use the sub-category layout, and all others use the category header layout.
 * In both layouts the title follows Storage.isArabic(), and rows have no click handling.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.CategoriesSearchItem
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class CategoriesAdapter(
    private val categoriesList: List<CategoriesSearchItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returns 1 for CATEGORY entries and 0 for every other type. The result of the super call is
     * discarded.
     */
    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        return if (categoriesList[position].featureType == FeatureType.CATEGORY.value) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // View type 0 gets a header layout, and any other value gets the sub-category layout.
        if (viewType == 0) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            return HeaderHolder(view)
        } else {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_sub_category, parent, false)
            return ItemHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = categoriesList[position]

        // Computing the view type again from the list keeps the cast in step with the holder type
        // that onCreateViewHolder built for this position.
        if (getItemViewType(position) == 0) {
            val headerHolder = (holder as HeaderHolder)
            headerHolder.categoryTitle.text = if(Storage.isArabic()) categoriesList[position].titleArabic else categoriesList[position].titleEnglish
        } else {
            val itemHolder = (holder as ItemHolder)
            itemHolder.subCategoryTitle.text =  if(Storage.isArabic()) categoriesList[position].titleArabic else categoriesList[position].titleEnglish
        }

    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    /**
     * Holds the rows whose featureType is CATEGORY.
     */
    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val subCategoryTitle: TextView = view.findViewById(R.id.tv_sub_category_title)
    }

    inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val categoryTitle: TextView = view.findViewById(R.id.tv_category_title)
    }

}
