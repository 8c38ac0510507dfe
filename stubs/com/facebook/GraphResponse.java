// Stand-in for the Facebook SDK's GraphResponse (com.facebook), which is served only as an Android
// archive: the response of a Graph request; its error is null on success.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
