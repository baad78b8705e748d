package kw.gov.paci.kuwaitfinderandroid.fragments

import java.util.TimerTask

/**
 * Resumes the RoadView component while navigation is active
 * */

class RoadViewResumeTask(private val fragment: NavFragment) : TimerTask() {
    override fun run() {
        // Runs on the Timer's thread; when not navigating, the tick does nothing.
        if (fragment.isNavigating()) fragment.resumeRoadView()
    }
}
