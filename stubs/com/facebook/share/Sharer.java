// Stand-in for the Facebook SDK's Sharer (com.facebook.share), which is served only as an Android
// archive: holds the result type of a finished share.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
