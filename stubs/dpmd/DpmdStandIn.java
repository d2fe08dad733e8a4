// Stand-in (stubs/) for the dpmd daemon: it listens on its local socket, reads the frames that
// DpmService writes (a 4-byte length, then a parcel), decodes each request's code and serial and
// keeps its payload, in the order received.
package dpmd;

import android.os.Parcel;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DpmdStandIn implements Closeable {
    /** One request as dpmd decoded it. */
    public static final class Request {
        public final int code;
        public final int serial;
        private final byte[] mParcel;
        private final int mPayloadStart;

        Request(byte[] parcel) {
            Parcel p = Parcel.obtain();
            try {
                p.unmarshall(parcel, 0, parcel.length);
                p.setDataPosition(0);
                code = p.readInt();
                serial = p.readInt();
                mPayloadStart = p.dataPosition();
            } finally {
                p.recycle();
            }
            mParcel = parcel;
        }

        /** A new parcel positioned at the payload, after the code and the serial. */
        public Parcel payload() {
            Parcel p = Parcel.obtain();
            p.unmarshall(mParcel, 0, mParcel.length);
            p.setDataPosition(mPayloadStart);
            return p;
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocketChannel mServer;

    /** Listens on socketFile, as dpmd on its reserved socket, until closed. */
    public DpmdStandIn(Path socketFile) throws IOException {
        Files.deleteIfExists(socketFile);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(socketFile));
        Thread acceptor = new Thread(this::accept, "dpmd");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (mServer.isOpen()) {
            try {
                SocketChannel client = mServer.accept();
                Thread reader = new Thread(() -> read(client), "dpmd-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(SocketChannel client) {
        try (DataInputStream in = new DataInputStream(Channels.newInputStream(client))) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                received.add(new Request(frame));
            }
        } catch (EOFException e) {
            // the client closed its socket
        } catch (IOException e) {
            System.err.println("dpmd: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
