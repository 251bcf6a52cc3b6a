// Stand-in for the ad service's ad formats: the app shows no ads here.
package com.mivorio.dev413647.app938445;

public final class AdFormat {

    public enum Placement {
        CONTENT
    }

    private AdFormat() {
    }
}
