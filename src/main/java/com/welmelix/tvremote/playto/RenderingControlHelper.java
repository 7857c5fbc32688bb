/*
 * Wraps one UPnP media renderer so the app can drive playback, volume and mute through the Cling
 * control point held by App.ServiceManager. The constructor looks up the AVTransport service,
 * which it requires, and the RenderingControl service, which it treats as optional, and starts an
 * event subscription for each one it finds. Incoming LastChange events are parsed and then passed
 * to a single registered listener as a bare change signal that carries no values, so current state
 * is read back through the getters here. Each action method builds an ActionInvocation for
 * instance 0, fills its inputs and runs it synchronously, so every call blocks on the network.
 */
package com.welmelix.tvremote.playto;

import com.welmelix.tvremote.App;

import java.util.Map;
import java.util.logging.Logger;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.gena.RemoteGENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class RenderingControlHelper {

    private static final Logger log = Logger.getLogger(RenderingControlHelper.class.getName());

    /**
     * Namespace and id pairs that the constructor combines into ServiceIds; both services sit in
     * the same namespace.
     */
    public final static String AVTransportServiceUrn = "upnp-org";
    public final static String AVTransportServiceId = "AVTransport";
    public final static String RenderingControlServiceUrn = "upnp-org";
    public final static String RenderingControlServiceId = "RenderingControl";

    /**
     * Assigned once in the constructor after the null check, so toString and GetDeviceName can
     * dereference it without a check.
     */
    private Device device = null;
    /**
     * A single listener slot: setting a new listener replaces the old one, and null turns
     * notifications off.
     */
    private RendererVariableChangeListener rendererVariableChangeListener = null;

    private final Service AVTransportService;
    private final Service AudioRenderingControlService;
    /**
     * Every action in this class targets instance 0, and the same object is reused as the
     * InstanceID input for each invocation.
     */
    private final UnsignedIntegerFourBytes InstanceID = new UnsignedIntegerFourBytes( 0L );

    /**
     * Throws IllegalArgumentException for a null device and NullPointerException when the device
     * has no AVTransport service, so a constructed helper always holds one. A missing
     * RenderingControl service only makes volume and mute fall back to defaults. The subscriptions
     * start before the constructor returns, so events that arrive before a listener is set are
     * dropped.
     */
    public RenderingControlHelper( Device device ) {

        if ( device == null ) {
            throw new IllegalArgumentException("Parameter device cannot be null.");
        }
        this.device = device;

        // findService returns null when the device lacks the service; AVTransport is looked up and
        // subscribed before RenderingControl, so a device without it throws before any
        // subscription is started.
        AVTransportService = device.findService(new ServiceId(AVTransportServiceUrn, AVTransportServiceId));
        if ( AVTransportService != null ) {
            SetupAVTransportEvent();
        } else {
            throw new NullPointerException("AVTransport Service not available.");
        }
        // No exception here, unlike AVTransport; IsAudioRenderingControlSupported reports the
        // result of this lookup.
        AudioRenderingControlService = device.findService(new ServiceId(RenderingControlServiceUrn, RenderingControlServiceId));
        if ( AudioRenderingControlService != null ) {
            SetupRendererControlEvent();
        }

    }

    /**
     * Fires the new listener once at once, so it can read the current state without waiting for
     * the first event; passing null only clears the slot.
     */
    public void setRendererVariableChangeListener(RendererVariableChangeListener listen) {
        rendererVariableChangeListener = listen;
        RiseRendererVariableChanged();
    }

    /**
     * Shared by both event callbacks and the listener setter; with no listener set it does
     * nothing.
     */
    private void RiseRendererVariableChanged() {
        if ( rendererVariableChangeListener != null ) {
            this.rendererVariableChangeListener.RendererVariableChanged();
        }
    }

    private void SetupAVTransportEvent() {

        // Requests a 600-second GENA subscription to AVTransport. The empty overrides mean
        // establishment, failure, ending, missed events and invalid messages are all ignored, and
        // only eventReceived does any work.
        SubscriptionCallback AVTransportEvent = new SubscriptionCallback( AVTransportService, 600 ) {

            @Override
            public void established(GENASubscription sub) {
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                // The LastChange lookup sits outside the try, so an event without that variable
                // throws out of the callback instead of being printed.
                String lastChangeString = sub.getCurrentValues().get("LastChange").toString();
                try {
                    // Building LastChange parses the event XML with the AVTransport schema; if
                    // parsing throws, control jumps to the catch, so the listener hears only about
                    // events that parsed.
                    LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeString);
                    lastChange.getInstanceIDs();

                    RiseRendererVariableChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription sub, UnsupportedDataException ex) {
            }

        };

        // Hands the subscription to the shared control point, which carries it out; nothing in
        // this class ends it.
        App.ServiceManager.GetControlPoint().execute(AVTransportEvent);
    }

    private void SetupRendererControlEvent() {

        // Same 600-second subscription as for AVTransport, but against RenderingControl, so volume
        // and mute changes also reach the listener.
        SubscriptionCallback RendererControlEvent = new SubscriptionCallback( AudioRenderingControlService, 600 ) {

            @Override
            public void established(GENASubscription sub) {
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                String lastChangeString = sub.getCurrentValues().get("LastChange").toString();
                try {
                    // Uses the RenderingControl parser, since that service's LastChange holds
                    // rendering variables rather than transport state.
                    LastChange lastChange = new LastChange( new RenderingControlLastChangeParser(), lastChangeString );
                    lastChange.getInstanceIDs();

                    RiseRendererVariableChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
            }

            @Override
            protected void invalidMessage(RemoteGENASubscription sub, UnsupportedDataException ex) {
            }

        };

        App.ServiceManager.GetControlPoint().execute( RendererControlEvent );
    }

    /**
     * Lets callers check before using volume and mute, because those methods fall back quietly
     * when the service is absent.
     */
    public boolean IsAudioRenderingControlSupported() {
        return (AudioRenderingControlService != null);
    }
    

    @Override
    public String toString() {
        // Returns the friendly name, the same value as GetDeviceName, so the helper prints as the
        // device name wherever it is turned into text.
        return device.getDetails().getFriendlyName();
    }

    public Device GetDevice() {
        return device;
    }

    /**
     * Runs synchronously on the calling thread, so callers must stay off the UI thread.
     */
    public void SetURI( String URI ) {
        if (AVTransportService != null ) {
            ActionInvocation SetAVTransportURIInvocation = new ActionInvocation( AVTransportService.getAction("SetAVTransportURI") );

            if ( SetAVTransportURIInvocation != null ) {
                // CurrentURIMetaData is sent as the literal text "NO METADATA" rather than a
                // DIDL-Lite document, so the renderer gets no title or format details.
                SetAVTransportURIInvocation.setInput("InstanceID", InstanceID );
                SetAVTransportURIInvocation.setInput("CurrentURI", URI );
                SetAVTransportURIInvocation.setInput("CurrentURIMetaData", "NO METADATA" );
                // run() blocks until the renderer answers; the outcome is not inspected, so a
                // rejected URI gives the caller no sign.
                new ActionCallback.Default(SetAVTransportURIInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    public void Play() {
        if ( AVTransportService != null ) {
            ActionInvocation PlayActionInvocation = new ActionInvocation( AVTransportService.getAction("Play") );

            if ( PlayActionInvocation != null ) {
                PlayActionInvocation.setInput("InstanceID", InstanceID );
                // Speed "1" asks for normal-rate playback, the one value AVTransport requires
                // every renderer to accept.
                PlayActionInvocation.setInput("Speed", "1" );
                new ActionCallback.Default( PlayActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public void Pause() {
        // Pause is optional in AVTransport, so a renderer may not offer it.
        if ( AVTransportService != null && AVTransportService.getAction("Pause") != null ) {
            ActionInvocation PauseActionInvocation = new ActionInvocation( AVTransportService.getAction("Pause") );

            if ( PauseActionInvocation != null ) {
                PauseActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( PauseActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public void Next() {
        if ( AVTransportService != null ) {
            ActionInvocation NextActionInvocation = new ActionInvocation( AVTransportService.getAction("Next") );

            if ( NextActionInvocation != null ) {
                NextActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( NextActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public void Previous() {
        if ( AVTransportService != null ) {
            ActionInvocation PreviousActionInvocation = new ActionInvocation( AVTransportService.getAction("Previous") );

            if ( PreviousActionInvocation != null ) {
                PreviousActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( PreviousActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public void Stop() {
        if ( AVTransportService != null ) {
            ActionInvocation StopActionInvocation = new ActionInvocation( AVTransportService.getAction("Stop") );

            if ( StopActionInvocation != null ) {
                StopActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( StopActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    /**
     * The Unit string is the enum constant's name, so SeekMode.REL_TIME sends "REL_TIME" with a
     * target such as "00:01:30"; a null mode throws before anything is sent.
     */
    public void Seek( SeekMode mode, String target ) {
        if ( AVTransportService != null ) {
            ActionInvocation SeekActionInvocation = new ActionInvocation( AVTransportService.getAction("Seek") );

            if ( SeekActionInvocation != null ) {
                SeekActionInvocation.setInput( "InstanceID", InstanceID );
                SeekActionInvocation.setInput( "Unit", mode.name() );
                SeekActionInvocation.setInput( "Target", target );
                new ActionCallback.Default( SeekActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public TransportInfo GetTransportInfo() {
        if ( AVTransportService != null ) {
            ActionInvocation GetTransportInfoActionInvocation = new ActionInvocation( AVTransportService.getAction("GetTransportInfo") );

            if ( GetTransportInfoActionInvocation != null ) {
                GetTransportInfoActionInvocation.setInput("InstanceID", InstanceID );

                new ActionCallback.Default( GetTransportInfoActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                // The TransportInfo is built from the output map that the blocking call has just
                // filled.
                return new TransportInfo( GetTransportInfoActionInvocation.getOutputMap() );
            }
        }
        // Null is reached only when AVTransportService is null.
        return null;
    }

    public PositionInfo GetPositionInfo() {
        if ( AVTransportService != null ) {
            ActionInvocation GetPositionInfoActionInvocation = new ActionInvocation( AVTransportService.getAction("GetPositionInfo") );

            if ( GetPositionInfoActionInvocation != null ) {
                GetPositionInfoActionInvocation.setInput("InstanceID", InstanceID );

                new ActionCallback.Default( GetPositionInfoActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                Map<String, ActionArgumentValue> PositionInfoActionInvocationOutput = GetPositionInfoActionInvocation.getOutputMap();

                // Outputs are read by argument name and cast to the types Cling assigns each
                // AVTransport state variable; a missing output makes get return null and the
                // chained getValue throw.
                long track = ((UnsignedIntegerFourBytes) PositionInfoActionInvocationOutput.get("Track").getValue()).getValue();
                String trackDuration = (String) PositionInfoActionInvocationOutput.get("TrackDuration").getValue();
                String trackMetaData = (String) PositionInfoActionInvocationOutput.get("TrackMetaData").getValue();
                String trackURI = (String) PositionInfoActionInvocationOutput.get("TrackURI").getValue();
                String relTime = (String) PositionInfoActionInvocationOutput.get("RelTime").getValue();
                String absTime = (String) PositionInfoActionInvocationOutput.get("AbsTime").getValue();
                int relCount = (Integer) PositionInfoActionInvocationOutput.get("RelCount").getValue();
                int absCount = (Integer) PositionInfoActionInvocationOutput.get("AbsCount").getValue();
                // Each time string is cut at its last dot to drop fractional seconds, e.g.
                // "0:03:25.500" becomes "0:03:25"; values without a dot, such as
                // "NOT_IMPLEMENTED", pass through unchanged.
                if (trackDuration.lastIndexOf(".") !=-1) {
                    trackDuration = trackDuration.substring(0, trackDuration.lastIndexOf("."));
                }
                if (relTime.lastIndexOf(".") !=-1) {
                    relTime = relTime.substring(0, relTime.lastIndexOf("."));
                }
                if (absTime.lastIndexOf(".") !=-1) {
                    absTime = absTime.substring(0, absTime.lastIndexOf("."));
                }
                // Rebuilt from the trimmed parts instead of from the output map, so the
                // PositionInfo holds whole-second times.
                return new PositionInfo(track, trackDuration, trackMetaData, trackURI, relTime, absTime, relCount, absCount );
            }
        }
        return null;
    }

    public MediaInfo GetMediaInfo() {
        if ( AVTransportService != null ) {
            ActionInvocation GetMediaInfoActionInvocation = new ActionInvocation( AVTransportService.getAction("GetMediaInfo") );

            if ( GetMediaInfoActionInvocation != null ) {
                GetMediaInfoActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( GetMediaInfoActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                return new MediaInfo( GetMediaInfoActionInvocation.getOutputMap() );
            }
        }
        return null;
    }

    public DeviceCapabilities GetDeviceCapabilities() {

        if ( AVTransportService != null ) {
            ActionInvocation GetDeviceCapabilitiesActionInvocation = new ActionInvocation( AVTransportService.getAction("GetDeviceCapabilities") );

            if ( GetDeviceCapabilitiesActionInvocation != null ) {
                GetDeviceCapabilitiesActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( GetDeviceCapabilitiesActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                return new DeviceCapabilities( GetDeviceCapabilitiesActionInvocation.getOutputMap() );
            }
        }
        return null;
    }

    public TransportAction[] GetCurrentTransportActions() {
        if ( AVTransportService != null ) {
            ActionInvocation GetCurrentTransportActionsActionInvocation = new ActionInvocation( AVTransportService.getAction("GetCurrentTransportActions") );

            if ( GetCurrentTransportActionsActionInvocation != null ) {
                GetCurrentTransportActionsActionInvocation.setInput("InstanceID", InstanceID );
                new ActionCallback.Default( GetCurrentTransportActionsActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                // The Actions output is a comma-separated string such as "Play,Stop,Seek",
                // converted into the matching TransportAction values.
                return TransportAction.valueOfCommaSeparatedList((String) GetCurrentTransportActionsActionInvocation.getOutput("Actions").getValue());
            }
        }
        return null;
    }

    /**
     * Queries the Master channel. False comes back both for an unmuted renderer and when
     * RenderingControl is missing, so the two cases look the same to the caller.
     */
    public boolean GetMute() {
        if (AudioRenderingControlService != null ) {
            ActionInvocation GetMuteActionInvocation = new ActionInvocation( AudioRenderingControlService.getAction("GetMute") );

            if ( GetMuteActionInvocation != null ) {
                GetMuteActionInvocation.setInput( "InstanceID", InstanceID );
                GetMuteActionInvocation.setInput( "Channel", Channel.Master );
                new ActionCallback.Default( GetMuteActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                // The CurrentMute output is cast straight to Boolean, the type Cling gives that
                // state variable.
                return (Boolean) GetMuteActionInvocation.getOutput("CurrentMute").getValue();
            }
        }
        return false;
    }

    public void SetMute( boolean DesiredMute ) {
        if (AudioRenderingControlService != null ) {
            ActionInvocation SetMuteActionInvocation = new ActionInvocation( AudioRenderingControlService.getAction("SetMute") );

            if ( SetMuteActionInvocation != null ) {
                SetMuteActionInvocation.setInput( "InstanceID", InstanceID );
                SetMuteActionInvocation.setInput( "Channel", Channel.Master );
                SetMuteActionInvocation.setInput( "DesiredMute", Boolean.valueOf(DesiredMute) );
                new ActionCallback.Default( SetMuteActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    /**
     * Reads the Master channel volume, which arrives as an unsigned two-byte value and is narrowed
     * to int; without RenderingControl it returns 100 instead of failing.
     */
    public int GetVolume() {
        if (AudioRenderingControlService != null ) {
            ActionInvocation GetVolumeActionInvocation = new ActionInvocation( AudioRenderingControlService.getAction("GetVolume") );

            if ( GetVolumeActionInvocation != null ) {
                GetVolumeActionInvocation.setInput("InstanceID", InstanceID );
                GetVolumeActionInvocation.setInput( "Channel", Channel.Master );

                new ActionCallback.Default( GetVolumeActionInvocation, App.ServiceManager.GetControlPoint() ).run();

                return ((UnsignedIntegerTwoBytes)GetVolumeActionInvocation.getOutput("CurrentVolume").getValue()).getValue().intValue();
            }
        }
        return 100;
    }

    public void SetVolume( int DesiredVolume ) {
        if (AudioRenderingControlService != null ) {
            ActionInvocation SetVolumeActionInvocation = new ActionInvocation( AudioRenderingControlService.getAction("SetVolume") );

            if ( SetVolumeActionInvocation != null ) {
                SetVolumeActionInvocation.setInput( "InstanceID", InstanceID );
                SetVolumeActionInvocation.setInput( "Channel", Channel.Master );
                // Wrapping in the unsigned two-byte type means only 0 to 65535 can be expressed;
                // any narrower range the renderer enforces is not checked here.
                SetVolumeActionInvocation.setInput( "DesiredVolume", new UnsignedIntegerTwoBytes(DesiredVolume) );
                new ActionCallback.Default( SetVolumeActionInvocation, App.ServiceManager.GetControlPoint() ).run();
            }
        }
    }

    public String GetDeviceName() {
        // Returns the same value as toString.
        return device.getDetails().getFriendlyName();
    }

}
