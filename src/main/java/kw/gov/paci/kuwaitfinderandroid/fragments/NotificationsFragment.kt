/*
 * Shows a paged list of notifications in a RecyclerView, loaded through the activity-scoped
 * SearchViewModel and rendered from an observer that replaces the list contents and switches
 * between the list and an empty-state message. The fragment owns notificationsList and hands that
 * same instance to NotificationsAdapter, so every change to it must be followed by notifying the
 * adapter. Loads are requested from offset 0 on view creation, on pull-to-refresh and from
 * refreshNotifications, and from offset notificationsList.size when a downward scroll reaches the
 * end. Taps are dispatched by notification type: Id items go to SelectionViewModel, Text items to
 * MainActivity's search, and Info items open their URL.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.adapters.NotificationsAdapter
import kw.gov.paci.kuwaitfinderandroid.data.enums.NotificationType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.NotificationItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SelectionViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage
import kw.gov.paci.kuwaitfinderandroid.listeners.ListTouchListener

class NotificationsFragment : Fragment() {

    private val searchViewModel: SearchViewModel by activityViewModels()
    private val selectionViewModel: SelectionViewModel by activityViewModels()

    /**
     * Created in initNotificationsListView and null before it, which is why the observer only
     * notifies it through a safe call.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Backing list shared with the adapter by reference; it is only cleared and refilled in place,
     * never reassigned, so the adapter keeps seeing the same instance.
     */
    private val notificationsList = ArrayList<NotificationItem>()
    /**
     * Scroll metrics recomputed on each downward scroll and read only by the end-of-list check.
     */
    private var pastVisibleItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    /**
     * Blocks further scroll-triggered loads while one is pending; set in the scroll listener and
     * cleared only when the observer receives an emission, not by the load callbacks.
     */
    private var isUpdatingList = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the observer is registered and before the first load, so the adapter already
        // exists when the first emission calls notifyDataSetChanged.
        initNotificationsListView()

        // Bound to viewLifecycleOwner so emissions stop once the view is destroyed; every emission
        // ends the loading state, whether it holds items or not.
        searchViewModel.getNotificationsObserver().observe(viewLifecycleOwner) { notifications ->
            isUpdatingList = false
            requireView().findViewById<ProgressBar?>(R.id.spinner)?.visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeToRefreshNotifications)?.isRefreshing =
                false

            // the empty-list message depends on whether the device is online
            if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                requireView().findViewById<TextView?>(R.id.tvEmptyList)?.text =
                    getString(R.string.txt_no_internet)
            } else {
                requireView().findViewById<TextView?>(R.id.tvEmptyList)?.text =
                    getString(R.string.msg_empty_notifications)
            }

            //check if notification array still empty/ has no items to show finally
            if ((notifications == null && notificationsList.size == 0) || (notifications != null && notifications.count() == 0)) {
                requireView().findViewById<RecyclerView?>(R.id.RVNotificationsList)?.visibility =
                    View.GONE
                requireView().findViewById<TextView?>(R.id.tvEmptyList)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView?>(R.id.ivEmptyIcon)?.visibility = View.VISIBLE
            } else if (notifications != null && notifications.count() > 0) {
                requireView().findViewById<RecyclerView?>(R.id.RVNotificationsList)?.visibility =
                    View.VISIBLE
                requireView().findViewById<TextView?>(R.id.tvEmptyList)?.visibility = View.GONE
                requireView().findViewById<ImageView?>(R.id.ivEmptyIcon)?.visibility = View.GONE
                // The list is refilled in place rather than replaced with a new one because the
                // adapter holds this exact list.
                notificationsList.clear()
                notificationsList.addAll(notifications)
                adapter?.notifyDataSetChanged()
            }
        }

        // First page from offset 0; the callback hides the spinner separately from the observer.
        searchViewModel.getNotificationsResult(0) {
            requireView().findViewById<ProgressBar?>(R.id.spinner)?.visibility = View.GONE
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshNotifications)
            .setColorSchemeResources(
                R.color.spinner_1,
                R.color.spinner_2,
                R.color.spinner_3,
                R.color.spinner_4
            )
        // Pull-to-refresh asks for offset 0 again; the refresh indicator is turned off in the
        // observer, not in this callback.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshNotifications)
            .setOnRefreshListener {
                //pull to Refresh
                searchViewModel.getNotificationsResult(0) {
                    requireView().findViewById<ProgressBar?>(R.id.spinner)?.visibility = View.GONE
                }
            }
    }

    private fun initNotificationsListView() {
        adapter = NotificationsAdapter(notificationsList)
        requireView().findViewById<RecyclerView>(R.id.RVNotificationsList).adapter =
            adapter
        // Held in a local val so the scroll listener below can read its child and item counts.
        val layoutManager = LinearLayoutManager(context?.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.RVNotificationsList).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.RVNotificationsList).itemAnimator =
            DefaultItemAnimator()
        adapter?.notifyDataSetChanged()

        /*
             * Add ListTouchListener
             */
        requireView().findViewById<RecyclerView>(R.id.RVNotificationsList)
            .addOnItemTouchListener(
                ListTouchListener(
                    requireContext(),
                    requireView().findViewById(R.id.RVNotificationsList),
                    object :
                        ListTouchListener.OnTouchActionListener {
                        // Swipes are accepted by the listener but do nothing in either direction.
                        override fun onLeftSwipe(view: View, position: Int) {
                        }

                        override fun onRightSwipe(view: View, position: Int) {
                        }

                        override fun onClick(view: View, position: Int) {
                            // The bounds check drops taps on positions that fall outside the
                            // current list. Types are matched case-insensitively against enum
                            // constant names, and only the first branch whose type and required
                            // field match runs: Id needs a non-null ID, Text needs non-empty
                            // search text, Info needs a non-empty URL; anything else does nothing.
                            if (position >= 0 && position < notificationsList.size) {
                                if (notificationsList[position].notificationType != null && notificationsList[position].notificationType.equals(
                                        NotificationType.Id.name,
                                        ignoreCase = true
                                    ) && notificationsList[position].ID != null
                                ) {
                                    selectionViewModel.updateSelectedItem(notificationsList[position])
                                } else {
                                    if (notificationsList[position].notificationType != null && notificationsList[position].notificationType.equals(
                                            NotificationType.Text.name,
                                            ignoreCase = true
                                        ) && notificationsList[position].notificationSearchText != null && notificationsList[position].notificationSearchText?.length!! > 0
                                    ) {
                                        // pass search string to the activity
                                        (activity as? MainActivity)?.searchText(
                                            notificationsList[position].notificationSearchText.orEmpty(),
                                            notificationsList[position].notificationNearBy
                                        )
                                    } else {
                                        if (notificationsList[position].notificationType != null && notificationsList[position].notificationType.equals(
                                                NotificationType.Info.name,
                                                ignoreCase = true
                                            ) && notificationsList[position].notificationURL != null && notificationsList[position].notificationURL?.length!! > 0
                                        ) {

                                            //launch webpage
                                            try {
                                                // If no installed app can handle the VIEW intent,
                                                // the ActivityNotFoundException is logged and the
                                                // tap has no other effect.
                                                startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(notificationsList[position].notificationURL)
                                                    )
                                                )
                                            } catch (e: ActivityNotFoundException) {
                                                KuwaitFinderApplication.getInstance().logError(e)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
            )
        //add scroll listener on the list
        requireView().findViewById<RecyclerView>(R.id.RVNotificationsList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls (positive dy) can trigger loading.
                    if (dy > 0) {
                        visibleItemCount = layoutManager.childCount
                        totalItemCount = layoutManager.itemCount
                        pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                        // Reached when the last visible row is the last item; for example 8
                        // visible children starting at position 12 with 20 items gives 8 + 12 >=
                        // 20.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            if (!isUpdatingList) {
                                isUpdatingList = true
                                val count =
                                    notificationsList.size
                                // Falls back to 20 when the config or its search settings are
                                // missing.
                                val pageSize = Storage.config?.search?.pageSize ?: 20
                                // The spinner is shown only when the count is an exact multiple of
                                // the page size: 40 items with a page size of 20 shows it, 37 does
                                // not, and 0 also shows it. The next page is requested either way,
                                // starting at the current list size.
                                if (count % pageSize == 0) requireView().findViewById<ProgressBar?>(
                                    R.id.spinner
                                )?.visibility = View.VISIBLE
                                // get more data
                                searchViewModel.getNotificationsResult(
                                    notificationsList.size
                                ) {
                                    // Only hides the spinner; isUpdatingList stays true until the
                                    // observer runs.
                                    requireView().findViewById<ProgressBar?>(R.id.spinner)?.visibility =
                                        View.GONE
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Reloads from the start: clears the local list, requests offset 0, scrolls to the top and
     * shows the list area with the empty state hidden until the observer decides again. It calls
     * requireView, so it throws if the fragment has no view.
     */
    fun refreshNotifications() {
        notificationsList.clear()
        //refresh the list
        searchViewModel.getNotificationsResult(0) {
            requireView().findViewById<ProgressBar?>(R.id.spinner)?.visibility = View.GONE
        }
        requireView().findViewById<RecyclerView?>(R.id.RVNotificationsList)
            ?.scrollToPosition(0)
        requireView().findViewById<RecyclerView?>(R.id.RVNotificationsList)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView?>(R.id.tvEmptyList)?.visibility =
            View.GONE
        requireView().findViewById<ImageView?>(R.id.ivEmptyIcon)?.visibility = View.GONE
    }
}
