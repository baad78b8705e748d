/*
 * Supplies one FuneralsPageFragment per entry of pagesList to a ViewPager, passing only a page
 * number in each fragment's arguments under the key kuwaitfinder.funeralspagenumber.
 */
package kw.gov.paci.kuwaitfinderandroid.adapters

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsPageFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class PagerAdapter(private var pagesList: Array<ArrayList<FuneralItem>>, fm : FragmentManager) : FragmentStatePagerAdapter (fm) {

    override fun getCount(): Int {
        return pagesList.size
    }

    override fun getItem(position: Int): Fragment {

        val fragment = FuneralsPageFragment()
        // In Arabic the number counts down from 12, so position 0 becomes page 12 and position 3
        // becomes page 9; otherwise it equals the position.
        val bundle = Bundle().apply {
            // if arabic, reverse the page number
            putInt(
                "kuwaitfinder.funeralspagenumber",
                if (Storage.isArabic()) 12 - position else position
            )
        }
        fragment.arguments = bundle
        return fragment
    }

    // forces ViewPager to refresh automatically
    override fun getItemPosition(item: Any): Int {
        // Returning POSITION_NONE for every item makes notifyDataSetChanged destroy and rebuild
        // each page through getItem.
        return POSITION_NONE
    }

}
