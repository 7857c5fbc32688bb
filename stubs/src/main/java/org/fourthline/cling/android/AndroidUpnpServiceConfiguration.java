/*
 * Stand-in for Cling's Android binding, which jUPnP lacks; written from the app's calls.
 */
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;

/**
 * The default configuration, with an ephemeral stream port. jUPnP's public constructors check the
 * runtime and refuse Android, so the unchecked one is used.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }
}
