package com.cysara.dpm;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The system DPM backend: delivers each DpmRequest to the dpmd daemon over its reserved local
 * socket, one frame a request (a 4-byte length, then the parcel's bytes). It connects at the
 * first send, and after a failed connect or write the next send connects again.
 */
public class DpmService extends Binder {
    private static final String SUB_TYPE = "DPMSERVICE";
    private static final String DPMD_SOCKET = "dpmd";

    private final Context mContext;
    private LocalSocket mSocket;

    public DpmService(Context context) {
        mContext = context;
    }

    public synchronized void send(DpmRequest rr) {
        try {
            byte[] frame = rr.mp.marshall();
            if (mSocket == null) {
                mSocket = new LocalSocket();
                mSocket.connect(new LocalSocketAddress(DPMD_SOCKET,
                        LocalSocketAddress.Namespace.RESERVED));
            }
            DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException | RuntimeException e) {
            DpmMsg.loge(SUB_TYPE, "send to dpmd failed: " + e);
            close();
        } finally {
            rr.mp.recycle();
        }
    }

    private void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                DpmMsg.loge(SUB_TYPE, "closing the dpmd socket: " + e);
            }
            mSocket = null;
        }
    }
}
