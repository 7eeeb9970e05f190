package com.pridaza.irapi;

import com.pridaza.IRKit.BIRGUIFeature;

/**
 * AC GUI features.
 */
public class ACGUIFeatures {
	/**
	 * Display mode by the engine's number: 0 no display, 1 shown, 2 always shown.
	 */
	public enum DisplayMode {
		NoDisplay, Display, AlwaysDisplay;

		public static DisplayMode getDisplayMode(int value) {
			return values()[value];
		}
	}

	public DisplayMode displayMode;

	/**
	 * A remote without GUI features (null) has no display.
	 */
	public ACGUIFeatures(BIRGUIFeature feature) {
		this.displayMode = DisplayMode.getDisplayMode(feature != null ? feature.displayType : 0);
	}
}
