/*
 * Stand-in for the VPN part of the Android host, not the app: a Robolectric shadow of
 * VpnService.Builder, loaded for every run by robolectric.properties. Android parses the numeric
 * addresses that the app gives with a runtime call that the JVM lacks, so the String overloads hand
 * them on to the real InetAddress overloads. There is no tun driver here: establish() hands the
 * settings to the host's list of tunnels as the real one does, and gives the app a descriptor of an
 * empty file in place of the interface, which the app holds and closes like a tunnel's.
 */
package vpnhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The tunnels established, each with its settings; a closed descriptor is a tunnel taken down. */
    public static final Map<ParcelFileDescriptor, VpnConfig> tunnels = new LinkedHashMap<>();
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        tunnels.put(descriptor, config);
        return descriptor;
    }

    private static InetAddress numeric(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
