// Stand-in for the GrowingIO analytics SDK (not served): the start options, kept as flags.
package com.growingio.android.sdk.collection;

public class Configuration {

    boolean useID;
    boolean trackAllFragments;

    public Configuration useID() {
        useID = true;
        return this;
    }

    public Configuration trackAllFragments() {
        trackAllFragments = true;
        return this;
    }
}
