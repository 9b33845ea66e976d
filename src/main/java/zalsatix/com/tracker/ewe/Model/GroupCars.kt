/*
 * Pairs a group name with a mutable list of Cars entries.
 */
package zalsatix.com.tracker.ewe.Model

import java.util.ArrayList

class GroupCars(var GroupName: String , var Cars :ArrayList<Cars>)
