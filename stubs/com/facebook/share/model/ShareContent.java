// Stand-in for the Facebook SDK's ShareContent (com.facebook.share.model), which is served only as
// an Android archive: the base of the contents a ShareDialog shows; the type parameters are the
// content type and its builder type.
package com.facebook.share.model;

public abstract class ShareContent<P extends ShareContent<P, E>, E> {
}
