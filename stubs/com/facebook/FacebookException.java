// Stand-in for the Facebook SDK's FacebookException (com.facebook), which is served only as an
// Android archive: the error handed to FacebookCallback.onError, with its message.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
