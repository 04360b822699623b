package com.norlaRio.MobileAssistant;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run under Robolectric instead of Robolectric's simplified shadow,
 * which neither selects the first tab nor fills the tab widget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * TabSpec gets its own empty shadow as well, so Android's own TabSpec code runs under
     * Robolectric.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
