/*
 * Bundles an optional icon, a title and an integer id; the constructor sets all three.
 */
package zalsatix.com.tracker.ewe.Model

import android.graphics.drawable.Drawable

class HomeModel {
    var mIcon : Drawable? = null
    var mtitle : String = ""
    var id = 0
    constructor(icon :Drawable?, title : String, id : Int)
    {
        this.mIcon = icon
        this.mtitle = title
        this.id = id
    }
}
