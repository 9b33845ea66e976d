/*
 * Callback through which an implementer receives a selected CarsListGroup instance.
 */
package zalsatix.com.tracker.ewe.Model

interface OnItemSelected {

    fun itemSelected(model : CarsListGroup)
}
