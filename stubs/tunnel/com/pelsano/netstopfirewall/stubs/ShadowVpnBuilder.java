package com.pelsano.netstopfirewall.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's tunnel device, which Robolectric does not have: a shadow of
 * VpnService.Builder with only what FirewallService calls. establish() keeps the tunnel's settings
 * and hands back a descriptor over a file that plays the device: packets put into it are what the
 * phone's apps send into the tunnel, and whatever is written to the descriptor comes back out.
 * As on a phone, establish() gives nothing while VpnService.prepare() asks for consent.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    private static volatile Tunnel established = null;

    @RealObject
    private VpnService.Builder builder;

    private final Tunnel tunnel = new Tunnel();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        tunnel.device = File.createTempFile("tun", ".dev");
        tunnel.device.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tunnel.device, ParcelFileDescriptor.MODE_READ_WRITE);
        tunnel.descriptor = descriptor.getFileDescriptor();
        established = tunnel;
        return descriptor;
    }

    /** The tunnel established last, or null before any. */
    public static Tunnel getEstablished() {
        return established;
    }

    @Resetter
    public static void reset() {
        established = null;
    }

    public static class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public String session = null;
        private File device = null;
        private FileDescriptor descriptor = null;
        private long sent = 0;

        /** Puts a packet into the tunnel, as an app on the phone would send it. */
        public void send(byte[] packet) throws IOException {
            try (FileOutputStream out = new FileOutputStream(device, true)) {
                out.write(packet);
            }
            sent += packet.length;
        }

        /** Bytes that the tunnel's owner has read out of the device. */
        public long taken() {
            try {
                return new FileInputStream(descriptor).getChannel().position();
            } catch (IOException e) {
                throw new IllegalStateException("the tunnel is closed", e);
            }
        }

        /** Bytes that the tunnel's owner has written back into the device. */
        public long cameBack() {
            return device.length() - sent;
        }

        public boolean isOpen() {
            return descriptor.valid();
        }
    }

}
