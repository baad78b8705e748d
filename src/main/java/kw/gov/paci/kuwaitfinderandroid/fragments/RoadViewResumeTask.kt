package kw.gov.paci.kuwaitfinderandroid.fragments

/**
 * Resumes the RoadView component while navigation is active
 * */

class RoadViewResumeTask(private val fragment: NavFragment) : Runnable {
    override fun run() {
        // Posted to the main thread; when not navigating, it does nothing.
        if (fragment.isNavigating()) fragment.resumeRoadView()
    }
}
