/*
 * Holds one entry's package name, a label that defaults to "Unknown", an icon, an Intent and a
 * secured flag, all public and set directly.
 */
package tv.evtaro.android.transport;

import android.content.Intent;
import android.graphics.drawable.Drawable;

class App {
	public String package_name = null;

	public CharSequence label = "Unknown";

	public Drawable icon = null;

	public Intent intent = null;

	public boolean secured;

	public App(String package_name) {
		this.package_name = package_name;
	}
}
