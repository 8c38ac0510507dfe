// Stand-in for Google Play services' Api (com.google.android.gms.common.api), which is served only
// as an Android archive: names one API a GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
