/*
 * Callback through which an implementer receives a selected SpeedHistory record.
 */
package zalsatix.com.tracker.ewe.Model

interface OnItemSelectedSpeed {

    fun itemSelectedSpeed(model : SpeedHistory)
}
