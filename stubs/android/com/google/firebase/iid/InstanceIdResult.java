// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid; no registry serves it).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
