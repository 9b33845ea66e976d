package zalsatix.com.tracker.ewe.Model

class pubVar {

    /**
     * Shared across the whole process; any screen can read or change these values.
     */
    companion object
    {
        var ewDeviceID : Int =0

        var MainOpen : Boolean =false

    }

}
