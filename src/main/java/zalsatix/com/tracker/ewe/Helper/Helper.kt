package zalsatix.com.tracker.ewe.Helper

import zalsatix.com.tracker.ewe.R

object Helper {

    // A car that has not reported for longer than this many minutes counts as offline
    private const val OFFLINE_MINUTES = 30

    fun getIconCar(ignition: Boolean, lastUpdatesInMinuts: Int): Int {
        return when {
            lastUpdatesInMinuts > OFFLINE_MINUTES -> R.drawable.ic_car_offline
            ignition -> R.drawable.ic_car_on
            else -> R.drawable.ic_car_off
        }
    }

    fun getIconCarMap(ignition: Boolean, lastUpdatesInMinuts: Int): Int {
        return when {
            lastUpdatesInMinuts > OFFLINE_MINUTES -> R.drawable.ic_car_map_offline
            ignition -> R.drawable.ic_car_map_on
            else -> R.drawable.ic_car_map_off
        }
    }
}
