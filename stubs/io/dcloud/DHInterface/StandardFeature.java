/*
 * Stand-in for the H5+ runtime's base class of a plug-in: only the members that the plug-in calls.
 */
package io.dcloud.DHInterface;

public class StandardFeature {
	public void onResume() {
	}
}
