/*
 * Stand-in for the TUN device under Robolectric: a shadow of VpnService.Builder (Robolectric's own
 * gives no interface) that records what the service asks for and hands out one end of a pipe as
 * the interface. Used by the start (README) and the tests through @Config(shadows = ...).
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established interface was asked for: "address a/n", "route a/n", "dns a", "exclude pkg". */
    public static volatile List<String> established;

    @RealObject private VpnService.Builder real;
    private final List<String> asked = new ArrayList<>();

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        asked.add("address " + address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        asked.add("route " + address + "/" + prefix);
        return real;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        asked.add("dns " + address);
        return real;
    }

    @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) {
        asked.add("exclude " + pkg);
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        established = asked;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
