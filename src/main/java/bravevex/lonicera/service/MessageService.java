/*
 * Keeps a UDP connection to the server alive. onCreate builds the connection manager with a
 * dispatcher for incoming server messages, starts a heartbeat thread and watches network changes.
 * The heartbeat thread sends a hello packet, then sleeps for three minutes. Network reconnection,
 * a start command after an overdue heartbeat and a failed hello all interrupt that sleep to get an
 * earlier attempt. onDestroy stops the watcher, ends the thread and closes the channel.
 */
package bravevex.lonicera.service;

import android.content.Intent;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;

import bravevex.android.sdk.net.ConnectionManager;
import bravevex.android.sdk.net.IdGenerator;
import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.RequestCallback;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.AppConfig;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.service.sync.AcceptMemberHandler;
import bravevex.lonicera.service.sync.ChangedHandler;
import bravevex.lonicera.service.sync.DeleteMemberHandler;
import bravevex.lonicera.service.sync.HandlerDispatcher;
import bravevex.lonicera.service.sync.InviteMemberHandler;
import bravevex.lonicera.service.sync.QuitMemberHandler;
import bravevex.lonicera.service.sync.RemoveMemberHandler;
import bravevex.lonicera.service.sync.TargetCheckHandler;
import bravevex.lonicera.service.sync.UpdateRoleHandler;
import bravevex.lonicera.service.sync.UvChangedHandler;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.InstallationId;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.NetworkMonitor;

/**
 * 数据同步
 */
public class MessageService extends BaseService {
    /**
     * 3 × 60 × 1000 = 180000 ms between heartbeats. onStartCommand also uses this age to judge the
     * last heartbeat overdue.
     */
    private static long heartbeatIntervalMillis = 3 * 60 * 1000L;
    private ConnectionManager socketClient = null;
    private NetworkMonitor networkWatcher;

    private volatile HeartbeatThread heartbeatThread = null;
    /**
     * Taken from SystemClock.elapsedRealtime, which keeps counting in deep sleep and ignores
     * wall-clock changes. It stays -1 until the first hello is sent.
     */
    private volatile long lastHeartbeatTime = -1;

    private HandlerDispatcher createHandlers() {
        LoniceraApplication application = (LoniceraApplication) getApplication();
        HandlerDispatcher dispatcher = new HandlerDispatcher();
        dispatcher.addHandler(new TargetCheckHandler(application));
        dispatcher.addHandler(new InviteMemberHandler(application));
        dispatcher.addHandler(new UvChangedHandler(application));
        dispatcher.addHandler(new AcceptMemberHandler(application));
        dispatcher.addHandler(new UpdateRoleHandler(application));
        dispatcher.addHandler(new RemoveMemberHandler(application));
        dispatcher.addHandler(new QuitMemberHandler(application));
        dispatcher.addHandler(new DeleteMemberHandler(application));
        dispatcher.addHandler(new ChangedHandler(application));

        return dispatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        socketClient = new ConnectionManager();
        socketClient.setMessageListener(createHandlers());
        socketClient.getChannelOrReset(true);

        //启动心跳
        heartbeatThread = new HeartbeatThread();//心跳
        heartbeatThread.start();

        networkWatcher = new NetworkMonitor(getApplicationContext(), new NetworkMonitor.ConnectionListener() {
            @Override
            public void onStateChanged(boolean connected) {
                // Interrupting cuts the thread's sleep short, so a heartbeat or reconnect follows
                // right after connectivity returns instead of up to three minutes later.
                if (connected && heartbeatThread != null) {
                    heartbeatThread.interrupt();
                }
            }
        });
        networkWatcher.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (networkWatcher != null) {
            networkWatcher.stop();
        }
        if (heartbeatThread != null) {
            // requestStop comes before interrupt so the loop sees the flag when it wakes. Clearing
            // the field stops the network listener and the failure callback from interrupting the
            // stopped thread.
            heartbeatThread.requestStop();
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }

        socketClient.closeChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long nowTime = SystemClock.elapsedRealtime();
        // Example: a last hello at 1000 ms and a start command at 181000 ms give 180000 ≥ 180000,
        // so the sleeping thread is woken. Before any hello has been sent, nothing happens.
        if (lastHeartbeatTime > 0 && nowTime - lastHeartbeatTime >= heartbeatIntervalMillis) {
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class HeartbeatThread extends Thread {
        /**
         * 当前线程是否已经停止了
         */
        private volatile boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // While ClickThrottle reports not busy, or while no network is available, the
                    // loop polls every 10 ms and sends nothing.
                    if (!ClickThrottle.isBusy()) {
                        Thread.sleep(10);
                        continue;
                    }

                    if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                        Thread.sleep(10);
                        continue;
                    }

                    // A closed channel is reopened in this round, and the hello waits for the next
                    // round.
                    if (socketClient.isChannelClosed()) {
                        socketClient.getChannel();
                    } else {
                        try {
                            sendHello();
                            // Recorded only when sendHello returns without throwing. A failed host
                            // lookup keeps the previous time.
                            lastHeartbeatTime = SystemClock.elapsedRealtime();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }

                    Thread.sleep(heartbeatIntervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 发送心跳包
         */
        private void sendHello() throws UnknownHostException {
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            // Resolving the host name happens on every hello and runs on the heartbeat thread, not
            // the main thread.
            Packet packet = new Packet(InetAddress.getByName(bravevex.lonicera.api.ServerAddress.host("203.0.113.10")), bravevex.lonicera.api.ServerAddress.port(29913));
            packet.setType(Packet.PacketType.REQUEST);
            packet.setId(IdGenerator.nextId());
            packet.setAction("hello");
            packet.setCreateTime(System.currentTimeMillis());
            packet.setVersion(1);
            packet.putParameter("platform", String.valueOf(AppConfig.AppPlatform.code));
            packet.putParameter("userId", String.valueOf(settings.getUserId()));
            packet.putParameter("installationId", InstallationId.getInstallationId(getApplicationContext()));
            packet.setHandler(new RequestCallback() {
                @Override
                public void onResponseReceived(UdpChannel channel, Packet request, Packet response) {
                }

                @Override
                public void onRequestFailed(UdpChannel channel, Packet request, Throwable error) {
                    // Reads the volatile field once, so an onDestroy that clears it cannot cause a
                    // null dereference between the check and the call. It wakes the loop for an
                    // early retry unless this thread has been asked to stop.
                    HeartbeatThread thread = heartbeatThread;
                    if (thread != null) {
                        if (!stopped) {
                            thread.interrupt();
                        }
                    }
                }
            });
            socketClient.send(packet);
        }


        public void requestStop() {
            stopped = true;
        }
    }
}
