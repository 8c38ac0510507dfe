// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook), which is served only as an
// Android archive: the error of a failed Graph request, with its message.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
