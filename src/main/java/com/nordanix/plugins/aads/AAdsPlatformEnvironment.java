/*
 * SessionMGluImpl asks for the activity anew on every call.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;

/** What the ad plug-ins need from the host: the activity to show ads over. */
public interface AAdsPlatformEnvironment {
	public Activity getCurrentActivity();
}
