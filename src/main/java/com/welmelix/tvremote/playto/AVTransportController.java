/*
 * Wraps one UPnP media renderer and binds its ConnectionManager and AVTransport services, plus
 * RenderingControl when the device has it. Construction reads the renderer's HTTP GET sink
 * protocols into a MIME type list, which IsFileTypeSupported checks against. It also subscribes to
 * AVTransport and RenderingControl events, and each LastChange update becomes one argument-free
 * listener callback. Playback, seek, volume and mute methods each build one action invocation on
 * instance 0 and run it through the app-wide control point. The getters then read that
 * invocation's output arguments.
 */
package com.welmelix.tvremote.playto;

import com.welmelix.tvremote.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class AVTransportController {

    /**
     * Namespace and ID pairs are passed to ServiceId to look up the standard service IDs, such as
     * urn:upnp-org:serviceId:ConnectionManager, on the device.
     */
    public static final String ConnectionManagerServiceUrn = "upnp-org";
    public static final String ConnectionManagerServiceId = "ConnectionManager";

    public static final String AVTransportServiceUrn = "upnp-org";
    public static final String AVTransportServiceId = "AVTransport";

    public static final String RenderingControlServiceUrn = "upnp-org";
    public static final String RenderingControlServiceId = "RenderingControl";

    private static final Logger log = Logger.getLogger(AVTransportController.class.getName());

    /**
     * Required: the constructor throws if the device lacks this service, and it is queried once to
     * fill SupportedMimeType.
     */
    private final Service ConnectionManagerService;

    /**
     * Required: after construction it is never null.
     */
    private final Service AVTransportService;

    /**
     * Optional and null when the device has no RenderingControl service. In that case no rendering
     * event subscription is made and the volume and mute methods fall back to fixed results.
     */
    private final Service AudioRenderingControlService;

    /**
     * Set once by the constructor and non-null afterwards; its friendly name backs toString and
     * GetDeviceName.
     */
    private Device device = null;

    /**
     * Holds at most one listener: each setter call replaces it rather than adding to it. While it
     * is null, events are still parsed but nobody is told.
     */
    private RendererVariableChangeListener rendererVariableChangeListener = null;

    /**
     * Distinct MIME type strings taken from the renderer's HTTP GET sink entries; filled during
     * construction and only read afterwards.
     */
    private List<String> SupportedMimeType = new ArrayList<>();

    /**
     * Service lookups run in the order ConnectionManager, AVTransport, RenderingControl. If either
     * of the first two is missing, a NullPointerException is thrown before any later step, so no
     * subscription is started for that device. Field initializers, including the empty
     * SupportedMimeType list, run before this body, so ParseSupportedMimeType can add to the list
     * here.
     */
    public AVTransportController(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("Parameter device cannot be null.");
        }

        this.device = device;

        ConnectionManagerService = device.findService(new ServiceId(ConnectionManagerServiceUrn, ConnectionManagerServiceId));
        if (ConnectionManagerService == null) {
            throw new NullPointerException("ConnectionManager Service not available.");
        }

        // Must come after the ConnectionManager assignment because GetProtocolInfo reads that
        // field; it also waits on a network round trip during construction.
        ParseSupportedMimeType();

        AVTransportService = device.findService(new ServiceId(AVTransportServiceUrn, AVTransportServiceId));
        if (AVTransportService == null) {
            throw new NullPointerException("AVTransport Service not available.");
        }

        // Placed after the AVTransportService assignment because the subscription callback is
        // bound to that field's value.
        SetupAVTransportEvent();

        AudioRenderingControlService = device.findService(new ServiceId(RenderingControlServiceUrn, RenderingControlServiceId));
        if (AudioRenderingControlService != null) {
            // RenderingControl events, such as volume or mute changes, feed the same listener as
            // transport events.
            SetupRendererControlEvent();
        }
    }

    /**
     * The new listener is notified once right away, so it can read the current state without
     * waiting for the renderer's first event. Passing null stops notifications.
     */
    public void setRendererVariableChangeListener(RendererVariableChangeListener listen){
        rendererVariableChangeListener = listen;
        RiseRendererVariableChanged();
    }

    /**
     * Runs on whichever thread calls it: the setter's caller or the thread delivering a
     * subscription event.
     */
    private void RiseRendererVariableChanged(){
        if (rendererVariableChangeListener != null){
            rendererVariableChangeListener.RendererVariableChanged();
        }
    }

    private void SetupAVTransportEvent() {
        // 600 is the requested subscription length in seconds. The empty overrides ignore setup,
        // failure, end, missed events and invalid messages.
        SubscriptionCallback AVTransportEvent = new SubscriptionCallback(AVTransportService, 600) {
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
                // LastChange carries an XML event document listing the changed state variables for
                // each instance.
                String lastChangeString = sub.getCurrentValues().get("LastChange").toString();
                try {
                    // Parsing serves only as a check, since the parsed values are not kept. A
                    // document that fails to parse is printed and the listener is not called.
                    LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeString);
                    lastChange.getInstanceIDs();

                    // The listener learns nothing about what changed, so it has to re-query the
                    // renderer through the getter methods.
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

        // execute hands the callback to the control point, which sends the subscription request
        // and later calls eventReceived for each notification.
        App.ServiceManager.GetControlPoint().execute(AVTransportEvent);
    }

    private void SetupRendererControlEvent() {
        // Uses the same 600-second subscription as the AVTransport one, bound to RenderingControl
        // instead.
        SubscriptionCallback RendererControlEvent = new SubscriptionCallback(AudioRenderingControlService, 600) {

            @Override
            public void established(GENASubscription sub) {
            }

            @Override
            protected void failed(GENASubscription subscription,
                                  UpnpResponse responseStatus,
                                  Exception exception,
                                  String defaultMsg) {
            }

            @Override
            public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
            }

            @Override
            public void eventReceived(GENASubscription sub) {
                String lastChangeString = sub.getCurrentValues().get("LastChange").toString();
                try {
                    // Uses the RenderingControl parser because this service's LastChange lists
                    // variables such as Volume and Mute rather than transport state.
                    LastChange lastChange = new LastChange(new RenderingControlLastChangeParser(), lastChangeString);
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

        // Only reached when the constructor found a RenderingControl service.
        App.ServiceManager.GetControlPoint().execute(RendererControlEvent);
    }

    /**
     * When false, GetMute returns false, GetVolume returns 100, and SetMute and SetVolume send
     * nothing.
     */
    public boolean IsAudioRenderingControlSupported() {
        return AudioRenderingControlService != null;
    }

    /**
     * Returns the device's friendly name, the same value GetDeviceName gives.
     */
    public String toString() {
        return device.getDetails().getFriendlyName();
    }

    public Device GetDevice() {
        return device;
    }

    /**
     * Points the renderer at the media. CurrentURIMetaData gets fixed text rather than item
     * metadata, and Play has to be called afterwards to start playback.
     */
    public void SetURI(String URI) {
        if (AVTransportService != null) {
            ActionInvocation SetAVTransportURIInvocation = new ActionInvocation(AVTransportService.getAction("SetAVTransportURI"));

            if (SetAVTransportURIInvocation != null) {
                SetAVTransportURIInvocation.setInput("InstanceID", InstanceID);
                SetAVTransportURIInvocation.setInput("CurrentURI", URI);
                SetAVTransportURIInvocation.setInput("CurrentURIMetaData", "NO METADATA");

                // run() executes the action on the calling thread, so this method returns only
                // after the renderer answers; no result or error reaches the caller.
                new ActionCallback.Default(SetAVTransportURIInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * Sends Play on instance 0 and waits for the renderer's answer like the other actions.
     */
    public void Play() {
        if (AVTransportService != null) {
            ActionInvocation PlayActionInvocation = new ActionInvocation(AVTransportService.getAction("Play"));

            if (PlayActionInvocation != null) {
                PlayActionInvocation.setInput("InstanceID", InstanceID);
                // A speed of "1" means normal forward playback.
                PlayActionInvocation.setInput("Speed", "1");

                new ActionCallback.Default(PlayActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    public void Pause() {
        // Pause is optional in AVTransport, so a renderer may not offer it.
        if (AVTransportService != null && AVTransportService.getAction("Pause") != null) {
            ActionInvocation PauseActionInvocation = new ActionInvocation(AVTransportService.getAction("Pause"));

            if (PauseActionInvocation != null) {
                PauseActionInvocation.setInput("InstanceID", InstanceID);

                new ActionCallback.Default(PauseActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * Next, Previous and Stop each send only the instance ID argument.
     */
    public void Next() {
        if (AVTransportService != null) {
            ActionInvocation NextActionInvocation = new ActionInvocation(AVTransportService.getAction("Next"));

            if (NextActionInvocation != null) {
                NextActionInvocation.setInput("InstanceID", InstanceID);

                new ActionCallback.Default(NextActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    public void Previous() {
        if (AVTransportService != null) {
            ActionInvocation PreviousActionInvocation = new ActionInvocation(AVTransportService.getAction("Previous"));

            if (PreviousActionInvocation != null) {
                PreviousActionInvocation.setInput("InstanceID", InstanceID);

                new ActionCallback.Default(PreviousActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    public void Stop() {
        if (AVTransportService != null) {
            ActionInvocation StopActionInvocation = new ActionInvocation(AVTransportService.getAction("Stop"));

            if (StopActionInvocation != null) {
                StopActionInvocation.setInput("InstanceID", InstanceID);

                new ActionCallback.Default(StopActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * Unit is the SeekMode constant's name: for example, SeekMode.REL_TIME gives "REL_TIME" paired
     * with a target such as "00:01:30". The target string is passed on without any check against
     * the unit.
     */
    public void Seek(SeekMode mode, String target) {
        if (AVTransportService != null) {
            ActionInvocation SeekActionInvocation = new ActionInvocation(AVTransportService.getAction("Seek"));

            if (SeekActionInvocation != null) {
                SeekActionInvocation.setInput("InstanceID", InstanceID);
                SeekActionInvocation.setInput("Unit", mode.name());
                SeekActionInvocation.setInput("Target", target);

                new ActionCallback.Default(SeekActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * Waits for the renderer's answer, then wraps the output arguments (transport state, status
     * and speed) in a TransportInfo. Returns null only when AVTransportService is null.
     */
    public TransportInfo GetTransportInfo() {
        if (AVTransportService != null) {
            ActionInvocation GetTransportInfoActionInvocation = new ActionInvocation(AVTransportService.getAction("GetTransportInfo"));

            if (GetTransportInfoActionInvocation != null) {
                GetTransportInfoActionInvocation.setInput("InstanceID", InstanceID);
                new ActionCallback.Default(GetTransportInfoActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return new TransportInfo(GetTransportInfoActionInvocation.getOutputMap());
            }
        }

        return null;
    }

    /**
     * Reads each output by name and casts it to the type the library gives that argument: Track as
     * a four-byte unsigned value, the two counts as Integer, and times and metadata as strings. A
     * missing argument or a different type throws from here.
     */
    public PositionInfo GetPositionInfo() {
        if (AVTransportService != null) {
            ActionInvocation GetPositionInfoActionInvocation = new ActionInvocation(AVTransportService.getAction("GetPositionInfo"));

            if (GetPositionInfoActionInvocation != null) {
                GetPositionInfoActionInvocation.setInput("InstanceID", InstanceID);
                new ActionCallback.Default(GetPositionInfoActionInvocation, App.ServiceManager.GetControlPoint()).run();

                Map<String, ActionArgumentValue> PositionInfoActionInvocationOutput = GetPositionInfoActionInvocation.getOutputMap();

                long track = ((UnsignedIntegerFourBytes)PositionInfoActionInvocationOutput.get("Track").getValue()).getValue();
                String trackDuration = (String)PositionInfoActionInvocationOutput.get("TrackDuration").getValue();
                String trackMetaData = (String)PositionInfoActionInvocationOutput.get("TrackMetaData").getValue();
                String trackURI = (String) PositionInfoActionInvocationOutput.get("TrackURI").getValue();
                String relTime = (String) PositionInfoActionInvocationOutput.get("RelTime").getValue();
                String absTime = (String)PositionInfoActionInvocationOutput.get("AbsTime").getValue();
                int relCount = (Integer) PositionInfoActionInvocationOutput.get("RelCount").getValue();
                int absCount = (Integer)PositionInfoActionInvocationOutput.get("AbsCount").getValue();

                // Drop the fractional seconds part of the time values
                if (trackDuration.lastIndexOf(".") != -1)
                    trackDuration = trackDuration.substring(0, trackDuration.lastIndexOf("."));
                if (relTime.lastIndexOf(".") != -1)
                    relTime = relTime.substring(0, relTime.lastIndexOf("."));
                if (absTime.lastIndexOf(".") != -1)
                    absTime = absTime.substring(0, absTime.lastIndexOf("."));

                // For example, a RelTime of "00:01:02.250" becomes "00:01:02", while a value with
                // no dot is kept as is.
                return new PositionInfo(track, trackDuration, trackMetaData, trackURI, relTime, absTime, relCount, absCount);
            }
        }

        return null;
    }

    /**
     * Same blocking pattern as above; the MediaInfo constructor picks its fields out of the output
     * map.
     */
    public MediaInfo GetMediaInfo() {
        if (AVTransportService != null) {
            ActionInvocation GetMediaInfoActionInvocation = new ActionInvocation(AVTransportService.getAction("GetMediaInfo"));

            if (GetMediaInfoActionInvocation != null) {
                GetMediaInfoActionInvocation.setInput("InstanceID", InstanceID);
                new ActionCallback.Default(GetMediaInfoActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return new MediaInfo(GetMediaInfoActionInvocation.getOutputMap());
            }
        }

        return null;
    }

    /**
     * Wraps the play media, record media and record quality modes the renderer reports for
     * instance 0.
     */
    public DeviceCapabilities GetDeviceCapabilities() {
        if (AVTransportService != null) {
            ActionInvocation GetDeviceCapabilitiesActionInvocation = new ActionInvocation(AVTransportService.getAction("GetDeviceCapabilities"));

            if (GetDeviceCapabilitiesActionInvocation != null) {
                GetDeviceCapabilitiesActionInvocation.setInput("InstanceID", InstanceID);
                new ActionCallback.Default(GetDeviceCapabilitiesActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return new DeviceCapabilities(GetDeviceCapabilitiesActionInvocation.getOutputMap());
            }
        }

        return null;
    }

    /**
     * Actions is a comma-separated string, so "Play,Stop,Seek" yields three TransportAction
     * values. Callers can use the result to offer only the controls the renderer currently allows.
     */
    public TransportAction[] GetCurrentTransportActions() {
        if (AVTransportService != null) {
            ActionInvocation GetCurrentTransportActionsActionInvocation = new ActionInvocation(AVTransportService.getAction("GetCurrentTransportActions"));

            if (GetCurrentTransportActionsActionInvocation != null) {
                GetCurrentTransportActionsActionInvocation.setInput("InstanceID", InstanceID);
                new ActionCallback.Default(GetCurrentTransportActionsActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return TransportAction.valueOfCommaSeparatedList((String) GetCurrentTransportActionsActionInvocation.getOutput("Actions").getValue());
            }
        }

        return null;
    }

    /**
     * Reads the Master channel only. It returns false when RenderingControl is absent, which looks
     * the same as an unmuted renderer.
     */
    public boolean GetMute() {
        if (AudioRenderingControlService != null) {
            ActionInvocation GetMuteActionInvocation = new ActionInvocation(AudioRenderingControlService.getAction("GetMute"));

            if (GetMuteActionInvocation != null) {
                GetMuteActionInvocation.setInput("InstanceID", InstanceID);
                GetMuteActionInvocation.setInput("Channel", Channel.Master);
                new ActionCallback.Default(GetMuteActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return (Boolean) GetMuteActionInvocation.getOutput("CurrentMute").getValue();
            }
        }

        return false;
    }

    /**
     * Applies to the Master channel and sends nothing without RenderingControl.
     */
    public void SetMute(boolean DesiredMute) {
        if (AudioRenderingControlService != null) {
            ActionInvocation SetMuteActionInvocation = new ActionInvocation(AudioRenderingControlService.getAction("SetMute"));

            if (SetMuteActionInvocation != null) {
                SetMuteActionInvocation.setInput("InstanceID", InstanceID);
                SetMuteActionInvocation.setInput("Channel", Channel.Master);
                SetMuteActionInvocation.setInput("DesiredMute", DesiredMute);
                new ActionCallback.Default(SetMuteActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * CurrentVolume arrives as a two-byte unsigned value and is widened to int. 100 is returned
     * when RenderingControl is absent.
     */
    public int GetVolume() {
        if (AudioRenderingControlService != null) {
            ActionInvocation GetVolumeActionInvocation = new ActionInvocation(AudioRenderingControlService.getAction("GetVolume"));

            if (GetVolumeActionInvocation != null) {
                GetVolumeActionInvocation.setInput("InstanceID", InstanceID);
                GetVolumeActionInvocation.setInput("Channel", Channel.Master);
                new ActionCallback.Default(GetVolumeActionInvocation, App.ServiceManager.GetControlPoint()).run();

                return ((UnsignedIntegerTwoBytes) GetVolumeActionInvocation.getOutput("CurrentVolume").getValue()).getValue().intValue();
            }
        }

        return 100;
    }

    /**
     * DesiredVolume is wrapped in the two-byte unsigned type the SetVolume argument uses, for the
     * Master channel.
     */
    public void SetVolume(int DesiredVolume) {
        if (AudioRenderingControlService != null) {
            ActionInvocation SetVolumeActionInvocation = new ActionInvocation(AudioRenderingControlService.getAction("SetVolume"));

            if (SetVolumeActionInvocation != null) {
                SetVolumeActionInvocation.setInput("InstanceID", InstanceID);
                SetVolumeActionInvocation.setInput("Channel", Channel.Master);
                SetVolumeActionInvocation.setInput("DesiredVolume", new UnsignedIntegerTwoBytes(DesiredVolume));
                new ActionCallback.Default(SetVolumeActionInvocation, App.ServiceManager.GetControlPoint()).run();
            }
        }
    }

    /**
     * Takes no inputs. Asks the ConnectionManager for its protocol lists and parses the Sink list,
     * a comma-separated set of entries like "http-get:*:video/mp4:*", into one ProtocolInfo each.
     */
    private ProtocolInfos GetProtocolInfo() {
        if (ConnectionManagerService != null) {
            ActionInvocation GetProtocolInfoInvocation = new ActionInvocation(
                    ConnectionManagerService.getAction("GetProtocolInfo")
            );

            if (GetProtocolInfoInvocation != null) {
                new ActionCallback.Default(
                        GetProtocolInfoInvocation,
                        App.ServiceManager.GetControlPoint()
                ).run();

                return new ProtocolInfos(GetProtocolInfoInvocation.getOutput("Sink").toString());
            }
        }

        return null;
    }

    public String GetDeviceName() {
        return device.getDetails().getFriendlyName();
    }

    /**
     * Declared down here but initialised before any constructor body runs. Every action addresses
     * instance 0, the default transport instance.
     */
    private final UnsignedIntegerFourBytes InstanceID = new UnsignedIntegerFourBytes(0);

    /**
     * Keeps only HTTP GET entries and adds each content format MIME string once, so two sink
     * entries for video/mp4 yield one list item. Any exception is printed and leaves whatever was
     * added so far, possibly nothing, so construction still succeeds.
     */
    private void ParseSupportedMimeType() {
        try {

            ProtocolInfos proto = GetProtocolInfo();
            if (proto != null) {
                for (ProtocolInfo info : GetProtocolInfo()
                ) {
                    if (info.getProtocol() == Protocol.HTTP_GET) {
                        if (!SupportedMimeType.contains(info.getContentFormatMimeType().toString()))
                            SupportedMimeType.add(info.getContentFormatMimeType().toString());
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the file name's extension to a MIME type and compares it case-insensitively with each
     * supported type. Returns false for a name without an extension or when the supported list is
     * empty.
     */
    public boolean IsFileTypeSupported(File file) {

        String ext = Utility.getExtension(file.getName());
        if (ext == null || ext.equals(""))
            return false;

        for (String MimeType : SupportedMimeType
        ) {
            if (MimeType.equalsIgnoreCase(Utility.ExtensionToMimeType(ext).toString())) {
                return true;
            }
        }

        return false;

    }

}
