package edu.bramebex.mobile.aggie;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric: its built-in shadow looks for the tabs in
 * the activity, before a fragment's view is attached there.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The same for the tab specs, whose built-in shadow keeps the indicator from the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
