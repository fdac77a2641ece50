// Stand-in for the GrowingIO analytics SDK (not served): the start options; the stand-in needs none of them.
package com.growingio.android.sdk.collection;

public class Configuration {

    public Configuration useID() {
        return this;
    }

    public Configuration trackAllFragments() {
        return this;
    }
}
