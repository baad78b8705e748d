/*
 * Logs the current GPS state to "logging/loggps". The heading, speed, time and satellite count are
 * read from GPSLocationManager when the parameters are built, not when the task is constructed.
 */
package kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging

import kw.gov.paci.kuwaitfinderandroid.helpers.GPSLocationManager

class GPSLoggingTask : BaseLoggingTask() {
    override fun getRestMethod(): String {
        return super.getRestMethod() + "loggps"
    }

    override fun initializeParameters() {
        super.initializeParameters()

        // toInt drops the fraction, so a heading of 187.9 is sent as "187".
        parameters["heading"] = GPSLocationManager.getLocationHeading().toInt().toString()
        parameters["speed"] = GPSLocationManager.getLocationSpeed().toInt().toString()
        parameters["gpstime"] = GPSLocationManager.getLocationTime()
        parameters["numofsatellites"] = GPSLocationManager.getNumOfSatellites().toString()
    }
}
