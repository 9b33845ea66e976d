package zalsatix.com.tracker.ewe.Model

class pubVar {

    /**
     * Shared across the whole process; any screen can read or change these values.
     */
    companion object
    {
        var ewDeviceID : Int =0

        var MainOpen : Boolean =false

        // The tracking server's address; runs and tests point it elsewhere with -Dewe.server
        var serverUrl : String = System.getProperty("ewe.server", "http://203.0.113.10")

        // The password that the alert service asks for, kept out of the screens; -Dewe.alertPassword sets it
        var alertPassword : String = System.getProperty("ewe.alertPassword", "YOUR_API_PASSWORD")

    }

}
