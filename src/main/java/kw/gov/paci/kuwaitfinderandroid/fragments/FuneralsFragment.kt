/*
 * Shows funerals for the seven days around today: a horizontal calendar covering three days either
 * side of today drives a ViewPager with one page per calendar position, and each page lists the
 * funerals whose date range covers that day. onViewCreated builds the calendar, then
 * refreshCalender jumps to today and loads data through FuneralsSearchTask. The callback converts
 * the results, sorts them into funeralPages and creates the pager adapter on the first successful
 * load. Calendar and pager follow each other both ways, with positions mirrored as 12 minus the
 * position in Arabic. Pull-to-refresh is enabled only after a load fails before any data has
 * arrived.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import devs.mulham.horizontalcalendar.HorizontalCalendar
import devs.mulham.horizontalcalendar.HorizontalCalendarView
import devs.mulham.horizontalcalendar.model.CalendarEvent
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import devs.mulham.horizontalcalendar.utils.Utils
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.PagerAdapter
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.search.FuneralsSearchTask
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FuneralItem
import kw.gov.paci.kuwaitfinderandroid.helpers.DateManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FuneralsFragment : Fragment() {

    /**
     * Flat list of the funerals from the last successful load; it is cleared and refilled on each
     * success.
     */
    private val funeralsList = arrayListOf<FuneralItem>()
    /**
     * Thirteen buckets indexed like calendar positions, where index 6 is today; one funeral can
     * sit in several buckets.
     */
    val funeralPages = Array(13) { arrayListOf<FuneralItem>() }
    /**
     * Set after the first successful load, so later failures don't bring back the pull-to-refresh
     * prompt.
     */
    private var hasRetreivedData: Boolean = false

    /**
     * Stays null until the first successful load builds it in initFuneralPager.
     */
    private var funeralsPagerAdapter: PagerAdapter? = null

    /**
     * Must be built by initCalendar before refreshCalender, refreshView or any listener reads it.
     */
    private lateinit var horizontalCalendar: HorizontalCalendar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_funerals_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view's pager has no adapter yet; the next successful load sets it up.
        funeralsPagerAdapter = null

        // The calendar must exist first, because refreshCalender calls goToday on it.
        initCalendar()
        refreshCalender()
        // Refresh stays off while loading; getFunerals turns it back on only in the failed,
        // no-data case.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain).isEnabled = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
            .setColorSchemeResources(
                R.color.spinner_1,
                R.color.spinner_2,
                R.color.spinner_3,
                R.color.spinner_4
            )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
            .setOnRefreshListener {
                refreshCalender()
            }

    }

    fun refreshCalender() {
        // The calendar is moved to today before each fetch, so a refresh always starts from the
        // current day.
        horizontalCalendar.goToday(false)
        getFunerals()
    }

    private fun initCalendar() {

        // The range is today minus 3 to today plus 3, which matches the seven dates shown on
        // screen.
        val startDate = Calendar.getInstance()
        startDate.add(Calendar.DATE, -3)
        val endDate = Calendar.getInstance()
        endDate.add(Calendar.DATE, 3)

        // The calendar is found through the root of this fragment's view, and its locale comes
        // from the stored app language, so the weekday text ("EEE") follows the app's language.
        horizontalCalendar =

                HorizontalCalendar.Builder(view?.rootView, R.id.calendarView, Locale(Storage.getCurrentLanguage().toString()))
                    .range(startDate, endDate)
                    .datesNumberOnScreen(7)
                    .configure().showBottomText(false).formatTopText("EEE")
                    .formatMiddleText("d")
                    .end()
                    .addEvents { date ->
                        if (Utils.isSameDate(date, Calendar.getInstance()))
                            // Only today's date gets a marker, one white event; every other date
                            // gets an empty list.
                            mutableListOf(
                                CalendarEvent(
                                    ResourcesCompat.getColor(
                                        resources,
                                        android.R.color.white,
                                        null
                                    )
                                )
                            )
                        else
                            emptyList()

                    }.build()


        // After scrolling settles, sync the pager with the centred calendar item
        val h = Handler(Looper.getMainLooper())
        // Runs once scrolling has paused for 200 ms, and moves the pager only when the centred
        // position is 3 or 9.
        val r = Runnable {
            val currentItem = horizontalCalendar.calendarView.positionOfCenterItem
            if ((currentItem == 3 || currentItem == 9)) {
                // Pages run in reverse order for Arabic
                if (Storage.isArabic()) {
                    // In Arabic, calendar position 3 maps to pager page 9 (12 - 3), and 9 maps to
                    // 3.
                    if (requireView().findViewById<ViewPager>(R.id.funeralsPager)?.currentItem != 12 - currentItem) {
                        requireView().findViewById<ViewPager>(R.id.funeralsPager)
                            ?.setCurrentItem(12 - currentItem)
                    }
                } else {
                    if (requireView().findViewById<ViewPager>(R.id.funeralsPager)?.currentItem != currentItem) {
                        requireView().findViewById<ViewPager>(R.id.funeralsPager)
                            ?.setCurrentItem(currentItem)
                    }

                }
            }

        }

        horizontalCalendar.calendarListener = (object : HorizontalCalendarListener() {
            // Moves the pager to the tapped date, but only if it is not already there, which keeps
            // it from triggering onPageSelected again without need.
            override fun onDateSelected(date: Calendar, position: Int) {
                if (Storage.isArabic()) {
                    if (requireView().findViewById<ViewPager>(R.id.funeralsPager).currentItem != 12 - position) {
                        requireView().findViewById<ViewPager>(R.id.funeralsPager)
                            .setCurrentItem(12 - position)
                    }
                } else {
                    if (requireView().findViewById<ViewPager>(R.id.funeralsPager).currentItem != position) {
                        requireView().findViewById<ViewPager>(R.id.funeralsPager)
                            .setCurrentItem(position)
                    }
                }
            }

            override fun onCalendarScroll(calendarView: HorizontalCalendarView?, dx: Int, dy: Int) {

                // Each scroll event cancels the pending sync and posts it again, so only the last
                // event in a burst takes effect.
                h.removeCallbacks(r)
                h.postDelayed(r, 200)

            }

            // Returns true and does nothing else.
            override fun onDateLongClicked(date: Calendar, position: Int): Boolean {
                return true
            }


        })


    }

    private fun initFuneralPager() {
        // Every page's data comes from the shared funeralPages buckets, so later loads only need
        // notifyDataSetChanged.
        funeralsPagerAdapter = PagerAdapter(funeralPages, requireActivity().supportFragmentManager)
        requireView().findViewById<ViewPager>(R.id.funeralsPager)?.adapter = funeralsPagerAdapter
        requireView().findViewById<ViewPager>(R.id.funeralsPager)?.addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A page whose calendar position is disabled is not selected on the calendar; the
                // pager is pushed one step inward instead.
                if (!horizontalCalendar.isItemDisabled(position)) {
                    if (Storage.isArabic()) {
                        horizontalCalendar.selectDate(getSelectedDate(12 - position), false)
                    } else {
                        horizontalCalendar.selectDate(getSelectedDate(position), false)
                    }
                } else {
                    // For example, a disabled page 2 moves to 3, and a disabled page 10 moves to
                    // 9.
                    requireView().findViewById<ViewPager>(R.id.funeralsPager)
                        ?.setCurrentItem(if (position < 4) position + 1 else position - 1)
                }


            }
        })
        // After setup, the pager opens at the position the calendar already has selected.
        requireView().findViewById<ViewPager>(R.id.funeralsPager)
            ?.setCurrentItem(horizontalCalendar.selectedDatePosition)
    }

    private fun getFunerals() {
        // The search uses the activity's current map extent, or MapFragment.defaultExtent when the
        // activity is not a MainActivity or has no extent.
        FuneralsSearchTask().execute(
            (activity as? MainActivity)?.mapExtent ?: MapFragment.defaultExtent
        ) { taskResult ->
            // An answer that arrives after the view is gone is dropped.
            if (view == null) return@execute
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
                ?.isRefreshing = false
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
                ?.isEnabled = false
            // Runs before the data is rebuilt, so pages briefly show their old buckets.
            funeralsPagerAdapter?.notifyDataSetChanged()

            // The no-internet message is shown on every result, even a successful one.
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            }


            if (taskResult != null && taskResult.isSuccessful && taskResult.result != null) {
                requireView().findViewById<TextView>(R.id.tvPullToRefresh)?.visibility =
                    View.GONE
                requireView().findViewById<ImageView>(R.id.ivPullToRefresh)?.visibility =
                    View.GONE
                funeralsList.clear()
                funeralPages.forEach { it.clear() }
                // Each raw item is written to JSON and read back as a FuneralItem; if any item
                // fails, the whole list becomes null.
                val gson = Gson()
                val funerals = try {
                    val items = ArrayList<FuneralItem>()
                    for (item in taskResult.result as ArrayList<*>) {
                        items.add(gson.fromJson(gson.toJson(item), FuneralItem::class.java))
                    }
                    items
                } catch (e: Exception) {
                    KuwaitFinderApplication.instance.logError(e)
                    null
                }
                // Items that cannot be read leave the pages empty.
                funeralsList.addAll(
                   funerals.orEmpty()   )
                // Place each funeral on every page its date range covers
                funeralsList.forEach {
                    val startDate = Calendar.getInstance()
                    // Parsing is left to DateManager; a failure there is not caught inside this
                    // loop.
                    startDate.time = DateManager.getDateFromString(it.minimumDateFrom)

                    val endDate = Calendar.getInstance()
                    endDate.time = DateManager.getDateFromString(it.maximumDateTo)
                    // One day is added so the last day is counted too: a funeral from today to
                    // tomorrow spans 2 days.
                    endDate.add(Calendar.DATE, 1)

                    val daysBetween = Utils.daysBetween(startDate, endDate)

                    // This is the signed day offset of the start from today: negative when the
                    // start is in the past, positive otherwise.
                    val daysBetweenCurrentAndToday = abs(
                        Utils.daysBetween(startDate, Calendar.getInstance())
                    ) *
                            if (Utils.isDateBefore(
                                    startDate,
                                    Calendar.getInstance()
                                )
                            ) -1 else 1
                    // Example: a funeral from 2 days ago through tomorrow has offset -2 and span
                    // 4, so it fills pages 4 to 7.
                    val startIndex = 6 + daysBetweenCurrentAndToday
                    val endIndex = startIndex + daysBetween
                    for (i in startIndex until endIndex) {
                        // Indexes outside the pages are dropped, so long ranges are cut off at
                        // both ends of the shown days.
                        if (i in funeralPages.indices) {
                            funeralPages[i].add(it)
                        }
                    }
                }
                // The first success builds the adapter; later loads only refresh it.
                if (funeralsPagerAdapter == null) initFuneralPager() else funeralsPagerAdapter?.notifyDataSetChanged()
                hasRetreivedData = true
            } else if (taskResult != null && taskResult.error != null && activity != null && context != null) {
                // Shown only while the fragment is still attached, with "Server Error" when the
                // error has no message.
                MainActivity.showSnackbarMessage(taskResult.error.errorMessage ?: "Server Error")
            }
            // The prompt and pull-to-refresh come back only if no load has ever succeeded and
            // nothing is listed.
            if ((taskResult == null || taskResult.error != null) && funeralsList.size == 0 && !hasRetreivedData) {
                requireView().findViewById<TextView>(R.id.tvPullToRefresh)?.visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivPullToRefresh)?.visibility =
                    View.VISIBLE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshFuneralsMain)
                    ?.isEnabled = true
            }
        }
    }


    fun getSelectedDate(position: Int): Calendar {
        // Callers pass calendar positions; the pager listener mirrors them first in Arabic.
        return horizontalCalendar.getDateAt(position)
    }

    fun refreshView() {
        // The check keeps a call made before initCalendar from reading the lateinit field, which
        // would throw.
        if (::horizontalCalendar.isInitialized)
            horizontalCalendar.refresh()

    }


}
