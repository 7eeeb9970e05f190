package com.pridaza.remote_nat.ac.engine;

import com.pridaza.remote_nat.ac.api.GUIFeature;

/**
 * GUIFeature as the native engine creates it, with the display type as a plain int (0, 1, 2) that
 * ACEng maps to GUIFeature.Display.
 */
class GUIDisplayF_xxx extends GUIFeature {
	int idisplayType;
}
