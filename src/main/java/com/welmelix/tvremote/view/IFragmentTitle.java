/*
 * Gives fragments a display title; the setter returns the fragment for chaining.
 */
package com.welmelix.tvremote.view;

import android.support.v4.app.Fragment;

public interface IFragmentTitle {

	public abstract Fragment setDisplayTitle(String Title);

	public abstract String getDisplayTitle();

}
