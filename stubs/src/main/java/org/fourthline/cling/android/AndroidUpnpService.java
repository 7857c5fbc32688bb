/*
 * Stand-in for Cling's Android binding, which jUPnP lacks; written from the app's calls. The
 * org.jupnp imports become org.fourthline.cling when the stubs' build relocates jUPnP.
 */
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * What AndroidUpnpServiceImpl's binder hands to a bound client.
 */
public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
