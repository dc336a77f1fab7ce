/*
 * Background thread that connects to the gateway at ip and port and sends one UserCertDownloadInfo
 * request through DownloadUserCert. The run ends by posting a single message, obtained from the
 * handler so it targets that handler, carrying flag_success with the download result, or flag_fail
 * with a null obj.
 */
package com.welvobex.sslvpn.development.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvobex.sslvpn.development.action.DownloadUserCert;
import com.welvobex.sslvpn.development.model.UserCertDownloadInfo;
import com.secure.sportal.gateway.GatewayLink;

import java.net.Socket;

public class UserDownloadCertThread extends Thread {
    private Handler handler;
    private int flag_success;
    private int flag_fail;
    private String ip;
    private int port;
    /**
     * Passed unchanged to DownloadUserCert; this thread never reads its fields.
     */
    private UserCertDownloadInfo request;

    public UserDownloadCertThread(Handler handler, int flag_success,
                                  int flag_fail, String ip, int port, UserCertDownloadInfo request) {
        super();
        this.handler = handler;
        this.flag_success = flag_success;
        this.flag_fail = flag_fail;
        this.ip = ip;
        this.port = port;
        this.request = request;
    }

    @Override
    public void run() {

        Message message = handler.obtainMessage();
        Socket socket = null;

        try {
            socket = GatewayLink.createSocket(ip, port);
        } catch (Exception e) {
            e.printStackTrace();
            message.what = flag_fail;
        }

        // Reset to failure before checking the socket, so the catch above and a null socket give
        // the same result; obj is cleared so a failed message carries no data.
        message.what = flag_fail;
        message.obj = null;
        if (socket != null) {
            try {
                message.obj = new DownloadUserCert().userCertDownload(socket,
                        request);
                message.what = flag_success;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("sslvpnlog", "send user download cert fail!");
                message.what = flag_fail;
            }
        }
        handler.sendMessage(message);
    }
}
