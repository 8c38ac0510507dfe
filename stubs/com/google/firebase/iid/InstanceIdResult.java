// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid), which is served only as an
// Android archive: the registration token a getInstanceId task completes with.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
