// Stand-in for Firebase's InstanceIdResult (a push service; no version of the Support Library era is served).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
