package com.norlaRio.MobileAssistant;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets Android's own AbsSpinner run under Robolectric instead of Robolectric's simplified shadow,
 * which calls onItemSelected at once from setSelection, where Android calls it at the next layout.
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView<android.widget.SpinnerAdapter> {
}
