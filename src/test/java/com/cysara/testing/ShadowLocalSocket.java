package com.cysara.testing;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the host has no local sockets, so a reserved socket name is a Unix domain socket
 * in a folder of this JVM's, where the dpmd stand-in listens.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static Path sReservedDir;

    private SocketChannel mChannel;

    /** Where a socket of the reserved namespace is, as /dev/socket/NAME on a device. */
    public static synchronized Path reservedSocket(String name) throws IOException {
        if (sReservedDir == null) {
            sReservedDir = Files.createTempDirectory("dpm-sockets");
            sReservedDir.toFile().deleteOnExit();
        }
        return sReservedDir.resolve(name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(reservedSocket(endpoint.getName())));
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mChannel == null) {
            throw new IOException("not connected");
        }
        return Channels.newOutputStream(mChannel);
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
