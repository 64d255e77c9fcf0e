package com.peltatia.wireguard.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Android VPN device: Robolectric has no TUN interface, so establish() hands
 * GoBackend a descriptor over a temporary file, whose detachFd() gives its number.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return new ParcelFileDescriptor(
                ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public int detachFd() { return getFd(); }
        };
    }
}
