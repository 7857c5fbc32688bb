/*
 * Stand-in TV: a TV is a device, so it is not rebuilt here. This is a UPnP device made with the
 * Cling API (jUPnP, which this build relocates from org.jupnp to org.fourthline.cling), with the
 * name, manufacturer and model its caller gives and the services its caller asks for. It answers
 * from its own state and joins a UPnP registry in-process, so no traffic leaves the machine.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

public class StandInTv {

    private final String name;
    private final String manufacturer;
    private final String model;
    private final List<LocalService<?>> services = new ArrayList<>();
    private LocalDevice device;

    /** IRCC codes received, in order. */
    public final List<String> irccCodes = Collections.synchronizedList(new ArrayList<String>());

    /** AVTransport state. */
    public volatile String uri = "";
    public volatile TransportState transportState = TransportState.NO_MEDIA_PRESENT;
    public volatile String position = "00:00:00";
    public volatile byte[] fetchedBytes;
    public volatile String fetchedContentType;

    /** RenderingControl state. */
    public volatile int volume = 20;
    public volatile boolean mute = false;

    private LastChangeAwareServiceManager<Transport> transportManager;
    private LastChangeAwareServiceManager<Rendering> renderingManager;
    private ScheduledExecutorService events;

    public StandInTv(String name, String manufacturer, String model) {
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    /** Offers IRCC (X_SendIRCC). */
    public StandInTv ircc() {
        LocalService<Ircc> service = new AnnotationLocalServiceBinder().read(Ircc.class);
        service.setManager(new DefaultServiceManager<Ircc>(service, Ircc.class) {
            @Override
            protected Ircc createServiceInstance() {
                return new Ircc(StandInTv.this);
            }
        });
        services.add(service);
        return this;
    }

    /** Offers a ConnectionManager whose sink lists these protocol infos, comma separated. */
    public StandInTv connectionManager(final String sinkProtocolInfos) {
        LocalService<ConnectionManagerService> service = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        service.setManager(new DefaultServiceManager<ConnectionManagerService>(service, ConnectionManagerService.class) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(sinkProtocolInfos));
            }
        });
        services.add(service);
        return this;
    }

    /** Offers AVTransport, which fetches what it is told to play, without the actions named. */
    public StandInTv avTransport(final String... leftOut) {
        LocalService<Transport> service = new AnnotationLocalServiceBinder() {
            @Override
            protected boolean isActionExcluded(Action action) {
                return Arrays.asList(leftOut).contains(action.getName());
            }
        }.read(Transport.class);
        transportManager = new Manager<Transport>(service, Transport.class, new AVTransportLastChangeParser()) {
            @Override
            protected Transport createServiceInstance() {
                return new Transport(StandInTv.this);
            }
        };
        service.setManager(transportManager);
        services.add(service);
        return this;
    }

    /** Offers RenderingControl: volume 0 to 100 and mute. */
    public StandInTv renderingControl() {
        LocalService<Rendering> service = new AnnotationLocalServiceBinder().read(Rendering.class);
        renderingManager = new Manager<Rendering>(service, Rendering.class, new RenderingControlLastChangeParser()) {
            @Override
            protected Rendering createServiceInstance() {
                return new Rendering(StandInTv.this);
            }
        };
        service.setManager(renderingManager);
        services.add(service);
        return this;
    }

    /**
     * The device, made once from the services asked for so far. Like jUPnP support's renderers,
     * it sends the state changes gathered in LastChange as one event every half second (events
     * of LastChange come at most every 200 ms).
     */
    public synchronized LocalDevice device() throws Exception {
        if (device == null) {
            if (transportManager != null || renderingManager != null) {
                events = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, name + " events");
                    thread.setDaemon(true);
                    return thread;
                });
                events.scheduleWithFixedDelay(this::fireLastChange, 500, 500, TimeUnit.MILLISECONDS);
            }
            device = new LocalDevice(
                    new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)))),
                    new UDADeviceType("MediaRenderer", 1),
                    new DeviceDetails(name, new ManufacturerDetails(manufacturer), new ModelDetails(model)),
                    services.toArray(new LocalService[0]));
        }
        return device;
    }

    private void fireLastChange() {
        if (transportManager != null) {
            transportManager.fireLastChange();
        }
        if (renderingManager != null) {
            renderingManager.fireLastChange();
        }
    }

    /**
     * Keeps the changes gathered in LastChange until 200 ms after a subscriber last read the
     * initial state: jUPnP holds back a LastChange that comes sooner after a subscription's start,
     * and the change would be lost. The lock keeps a new subscription from starting in between.
     */
    private abstract static class Manager<T extends LastChangeDelegator> extends LastChangeAwareServiceManager<T> {

        private long subscribedAt;

        Manager(LocalService<T> service, Class<T> serviceClass, LastChangeParser parser) {
            super(service, serviceClass, parser);
        }

        @Override
        protected Collection<StateVariableValue> readInitialEventedStateVariableValues() throws Exception {
            subscribedAt = System.currentTimeMillis();
            return super.readInitialEventedStateVariableValues();
        }

        @Override
        public void fireLastChange() {
            lock();
            try {
                if (System.currentTimeMillis() - subscribedAt > 200) {
                    super.fireLastChange();
                }
            } finally {
                unlock();
            }
        }
    }

    /** Stops sending events. */
    public void stop() {
        if (events != null) {
            events.shutdownNow();
        }
    }

    @UpnpService(
            serviceId = @UpnpServiceId(namespace = "schemas-sony-com", value = "IRCC"),
            serviceType = @UpnpServiceType(namespace = "schemas-sony-com", value = "IRCC", version = 1))
    @UpnpStateVariables({
            @UpnpStateVariable(name = "X_A_ARG_TYPE_IRCCCode", datatype = "string", sendEvents = false)})
    public static class Ircc {

        private final StandInTv tv;

        public Ircc(StandInTv tv) {
            this.tv = tv;
        }

        @UpnpAction(name = "X_SendIRCC")
        public void sendIrcc(@UpnpInputArgument(name = "IRCCCode", stateVariable = "X_A_ARG_TYPE_IRCCCode") String code) {
            tv.irccCodes.add(code);
            System.out.println("[" + tv.name + "] IRCC " + code);
        }
    }

    public static class Transport extends AbstractAVTransportService {

        private final StandInTv tv;

        public Transport(StandInTv tv) {
            this.tv = tv;
        }

        private void moveTo(TransportState state) {
            tv.transportState = state;
            getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.TransportState(state));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) {
            tv.uri = currentURI;
            tv.position = "00:00:00";
            getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.AVTransportURI(java.net.URI.create(currentURI)));
            moveTo(TransportState.STOPPED);
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            // The metadata given to setAVTransportURI is not kept, so it is always reported as
            // empty. The track count is 1 once a URI is set and 0 before that.
            return new MediaInfo(tv.uri, "", new UnsignedIntegerFourBytes(tv.uri.isEmpty() ? 0 : 1), "00:00:00", StorageMedium.NETWORK);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(tv.transportState);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            // The position does not advance while playing, unlike a real renderer. It changes only
            // on a new URI, stop, seek, next or previous, and the track duration is always
            // reported as 00:00:00.
            return new PositionInfo(1, "00:00:00", "", tv.uri, tv.position, tv.position, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            tv.position = "00:00:00";
            moveTo(TransportState.STOPPED);
        }

        /** Fetches the current URI over HTTP and keeps what came back. */
        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            if (tv.uri.isEmpty()) {
                throw new AVTransportException(701, "No URI to play");
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(tv.uri).openConnection();
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    input.transferTo(buffer);
                    tv.fetchedContentType = connection.getContentType();
                    tv.fetchedBytes = buffer.toByteArray();
                }
            } catch (Exception e) {
                throw new AVTransportException(716, "Can't fetch " + tv.uri + ": " + e);
            }
            System.out.println("[" + tv.name + "] playing " + tv.uri + " (" + tv.fetchedContentType + ", " + tv.fetchedBytes.length + " bytes)");
            moveTo(TransportState.PLAYING);
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            moveTo(TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(703, "Recording is not supported");
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
            tv.position = target;
            moveTo(tv.transportState);
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
            tv.position = "00:00:00";
            moveTo(TransportState.TRANSITIONING);
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
            tv.position = "00:00:00";
            moveTo(TransportState.TRANSITIONING);
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (tv.transportState) {
                case PLAYING:
                    return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek, TransportAction.Next, TransportAction.Previous};
                case NO_MEDIA_PRESENT:
                    return new TransportAction[0];
                default:
                    return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
            }
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    public static class Rendering extends AbstractAudioRenderingControl {

        private final StandInTv tv;

        public Rendering(StandInTv tv) {
            this.tv = tv;
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            getChannel(channelName);
            return tv.mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
            getChannel(channelName);
            tv.mute = desiredMute;
            getLastChange().setEventedValue(getDefaultInstanceID(), new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, desiredMute)));
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            getChannel(channelName);
            return new UnsignedIntegerTwoBytes(tv.volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
            getChannel(channelName);
            int volume = desiredVolume.getValue().intValue();
            if (volume > 100) {
                throw new RenderingControlException(402, "Volume runs from 0 to 100");
            }
            tv.volume = volume;
            getLastChange().setEventedValue(getDefaultInstanceID(), new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
        }
    }
}
