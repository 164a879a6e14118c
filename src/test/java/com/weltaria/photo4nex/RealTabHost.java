/*
 * Registers TabHost and TabSpec shadows that add no behaviour of their own, so MainTab's tab
 * activities really start under Robolectric.
 */
package com.weltaria.photo4nex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows keep a list of tabs and never start their content; these
 * empty ones in their place let the real TabHost start MainTab's tab activities.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * With no members, this shadow lets every TabSpec call reach the framework's own code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
