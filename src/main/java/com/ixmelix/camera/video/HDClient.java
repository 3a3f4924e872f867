/*
 * Connects to an HD IP camera over two TCP sockets and turns what it sends into connection events,
 * decoded H.264 video and audio packets. connect() opens the operation socket on a worker thread
 * and queues a login and a ping. The inner ClientSocket owns both sockets and starts a
 * SocketOperations thread. That thread first fetches stream parameters over CGI, then loops: it
 * pings every few seconds, writes queued commands to the socket their avCommand flag selects, and
 * feeds received bytes into HDRecvBuffer parsers whose command ids go to handlers. Starting video
 * or audio opens the second (AV) socket on demand and queues start commands; the matching response
 * turns the try-flag into the playing flag.
 */
package com.ixmelix.camera.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ixmelix.camera.CameraHDCGI;
import com.ixmelix.camera.CameraListeners;
import com.ixmelix.camera.HDCommand;
import com.ixmelix.camera.HDRecvBuffer;
import com.ixmelix.camera.ISurfaceView;
import com.ixmelix.decoder.H264Data;
import com.ixmelix.decoder.H264Decoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Listener callbacks run on the worker threads this class starts, not on the main thread:
 * onConnection(ERROR_CONNECT) comes from the connect thread, onConnection(0) and stream-enabled
 * events from the socket loop, and onDisconnect from whichever thread runs
 * ClientSocket.disconnect.
 */
public class HDClient extends CameraClient {

    /**
     * Minimum gap in milliseconds between pings sent by the socket loop, compared against
     * getTick() values.
     */
    private static final int       PING_DURATION             = 3000;
    /**
     * Read timeout for the operation socket, multiplied by 1000 when applied.
     */
    private static final int       SO_TIMEOUT_SECONDS        = 14;

    // COMMANDS - ACTIONS
    private static final int       OPR_CONNECTED             = 100;
    /**
     * Ids produced by the AV stream parser and dispatched in onAvCommand; any other id is ignored
     * there.
     */
    private static final int       AV_START_VIDEO_RESPONSE   = 0x10;
    private static final int       AV_START_AUDIO_RESPONSE   = 0x12;
    private static final int       AV_IMAGE_RECV             = 0x1a;
    private static final int       AV_AUDIO_RECV             = 0x1b;

    private static final int       OPR_LOGIN                 = 12;
    private static final int       OPR_PING                  = 15;
    private static final int       OPR_PING_RESPONSE         = 29;

    /**
     * AV command ids; AV_VIDEO_START shares the value 0 with AV_LOGIN, so the id alone does not
     * tell them apart.
     */
    private static final int       AV_LOGIN                  = 0;
    private static final int       AV_VIDEO_START            = 0;
    private static final int       AV_VIDEO_STOP             = 1;
    private static final int       AV_AUDIO_START            = 2;
    private static final int       AV_AUDIO_STOP             = 3;
    private static final int       AV_TALK_START             = 4;
    private static final int       AV_TALK_STOP              = 5;


    /**
     * Tick in milliseconds of the last ping, set when the loop starts and after each ping it
     * queues.
     */
    private int lastPing = 0;

    // VARIABLES

    private static final char   UNICAST_TCP    = 0x2;
    private char                ucProtocol     = UNICAST_TCP;

    /**
     * Set once the operation socket has opened; connect() does nothing while it is set, and
     * disconnect() clears it so connect() can run again.
     */
    private ClientSocket        mOprSocket     = null;

    /**
     * Becomes true only when the server sends OPR_CONNECTED; cleared on every disconnect and when
     * the loop ends.
     */
    private boolean             bConnected     = false;

    /**
     * Try-flags are set when a start command is queued; the playing flag becomes true only when
     * the matching start response arrives while the try-flag is still set.
     */
    private boolean             bVideoTryPlaying = false;
    private boolean             bVideoPlaying    = false;

    private boolean             bAudioTryPlaying = false;
    private boolean             bAudioPlaying    = false;

    private boolean             bAVLogon       = false;

    private boolean             bTalking       = false;
    private boolean             bTryTalking    = false;

    private short               sResult        = 0;

    private int                 decode_index   = 0;
    private int                 decode_sample  = 0;
    private int                 packetCount    = 0;
    private int                 tAVStartTime   = 0;
    private Handler             handler        = new Handler(Looper.getMainLooper());
    private CameraListeners.OnReceiveListener      receiveListener     = null;
    private CameraListeners.OnConnectionListener   connectionListener  = null;
    private CameraListeners.OnAVOperationChangeListener avOpertationListner = null;
    private BlockingQueue<Bitmap>  imageQueue           = new ArrayBlockingQueue<Bitmap>(2);
    /**
     * Commands waiting for the socket loop. At most 20 are held; offer() drops any beyond that
     * instead of blocking the caller.
     */
    private BlockingQueue<HDCommand>        queue           = new ArrayBlockingQueue<HDCommand>(20);
    private String mUser = "";
    private String mPass = "";
    private int mPort = 80;
    private String mHost = "";
    /**
     * Fixed per client at construction, truncated to int, and sent as the encode key in login,
     * ping and start/stop commands.
     */
    private int timeStamp     = (int) System.currentTimeMillis();

    /**
     * Separate parsers for the two sockets, so a partial command on one stream never mixes with
     * bytes from the other; the loop appends raw reads and pulls complete commands out.
     */
    private HDRecvBuffer oprRecv    = new HDRecvBuffer();
    private HDRecvBuffer avRecv     = new HDRecvBuffer();

    /**
     * cameraStreamInfo is filled by the socket loop from the CGI stream parameters before the loop
     * processes any response, so it is set by the time the video response initialises the decoder.
     */
    private H264Decoder decoder     = new H264Decoder();
    private H264Decoder.CameraStreamInfo cameraStreamInfo = null;

    /**
     * Without credentials, user and password stay empty strings and are still sent in their
     * 64-byte fields.
     */
    public HDClient (String ip, int actual) {
        this.mHost = ip;
        this.mPort = actual;
    }

    public HDClient (String ip, int actual, String user, String pass) {
        this.mHost = ip;
        this.mPort = actual;
        this.mUser = user;
        this.mPass = pass;
    }

    public void setReceiveListener(CameraListeners.OnReceiveListener listner) { this.receiveListener = listner; }
    public void setConnectionListener(CameraListeners.OnConnectionListener listner) { this.connectionListener = listner; }
    public void setAvOpertationListner(CameraListeners.OnAVOperationChangeListener listner) { this.avOpertationListner = listner; }

    /**
     * callback is created on the first video start response and from then on reinitialises the
     * decoder whenever the surface changes.
     */
    private ISurfaceView surfaceView        = null;
    private CameraSurfaceCallback callback  = null;
    public void setSurfaceView(ISurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }
    /**
     * Set by the surface callback, or when the decoder was initialised directly on a surface that
     * could already draw.
     */
    private boolean surfaceAvailable  = false;

    /**
     * Runs the socket setup on a new thread so the blocking socket open stays off the caller's
     * thread. If opening fails, mOprSocket stays null and the listener gets ERROR_CONNECT, so
     * connect() can be tried again.
     */
    @Override
    public void connect() {
        // Connect to the Server.
        if (mOprSocket == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mOprSocket == null) {
                        try {
                            // The constructor already starts the socket loop, so the login and
                            // ping below wait in the queue until the loop has fetched stream
                            // parameters and sent the server-push preamble.
                            mOprSocket = new ClientSocket(mHost, mPort);
                            // Login carries the user name and password in 64-byte fields, followed
                            // by the encode key.
                            HDCommand csend = new HDCommand(OPR_LOGIN);
                            csend.put(mUser, 64);                             // username
                            csend.put(mPass, 64);                             // password
                            csend.put(timeStamp);                                    // encode key
                            csend.encode();
                            mOprSocket.sendCommand(csend);
                            // First ping right after login; the loop sends later pings every
                            // PING_DURATION.
                            csend = new HDCommand(OPR_PING);
                            csend.put(timeStamp);
                            csend.encode();
                            mOprSocket.sendCommand(csend);
                        } catch (Exception e) {
                            if(null != connectionListener) {
                                connectionListener.onConnection(ERROR_CONNECT);
                            }
                        }
                    }
                }
            }).start();
        }
    }
    /**
     * Queues stop commands and releases the decoder. It then tears down both sockets through
     * ClientSocket.disconnect(0), which clears the command queue and reports onDisconnect(0) if
     * anything was still open.
     */
    @Override
    public void disconnect() {
        stopTalk();
        stopAudio();
        stopVideo();
        decoder.unInitDecoder();
        bConnected = false;
        if (mOprSocket != null) {
            mOprSocket.disconnect(0);
            mOprSocket = null;
        }
    }

    /**
     * Delegates to ClientSocket.startVideo and ignores its result; success is reported later
     * through onVideoEnabled(true).
     */
    @Override
    public void startVideo() { if (mOprSocket != null) mOprSocket.startVideo(); }
    /**
     * Does nothing without a connection. Clears both video flags before queuing AV_VIDEO_STOP,
     * which is built without setting avCommand, unlike the start commands.
     */
    @Override
    public void stopVideo() {
        if (mOprSocket != null) {
            bVideoPlaying = false;
            bVideoTryPlaying = false;
            HDCommand csend = new HDCommand(AV_VIDEO_STOP);
            csend.put(mUser, 64);                             // username
            csend.put(mPass, 64);                             // password
            csend.put(timeStamp);                                    // encode key
            csend.encode();
            mOprSocket.sendCommand(csend);
        }
    }

    /**
     * Audio is reported enabled only once the server's audio start response arrives, not when this
     * returns.
     */
    @Override
    public void startAudio() { if (mOprSocket != null) mOprSocket.startAudio(); }
    /**
     * Once bAudioPlaying is cleared, onAvCommand discards any audio packets still arriving.
     */
    @Override
    public void stopAudio() {
        if (mOprSocket != null) {
            bAudioPlaying = false;
            bAudioTryPlaying = false;
            HDCommand csend = new HDCommand(AV_AUDIO_STOP);
            csend.put(mUser, 64);                             // username
            csend.put(mPass, 64);                             // password
            csend.put(timeStamp);                                    // encode key
            csend.encode();
            mOprSocket.sendCommand(csend);
        }
    }

    public void startTalk () {

    }
    public void stopTalk () {

    }

    /**
     * Returns null on every call; video frames go to the H.264 decoder and its surface instead.
     */
    @Override
    public Bitmap getNextFrame() {
        return null;
    }
    @Override
    public boolean isConnected() { return this.bConnected; }

    /**
     * Owns the operation and AV sockets with their buffered streams, plus the loop thread; the AV
     * socket opens only when video or audio is first started.
     */
    private class ClientSocket {
        private SocketOperations operations = null;
        private Socket           avSocket   = null;
        private Socket           oprSocket  = null;
        public BufferedInputStream oprIs    = null;
        public BufferedOutputStream oprOs   = null;
        public BufferedInputStream avIs     = null;
        public BufferedOutputStream avOs    = null;

        /**
         * Opens the operation socket synchronously, so it throws on an unreachable host before any
         * thread is started.
         */
        public ClientSocket(String ip, int iActual) throws UnknownHostException, IOException
        {
            System.out.println("SERVERPUSH " + ip + ":" + iActual);

            oprSocket = new Socket(ip, iActual);
            oprSocket.setSoTimeout(SO_TIMEOUT_SECONDS * 1000);  // time out 14 seconds.
            oprIs = new BufferedInputStream(oprSocket.getInputStream());
            oprOs = new BufferedOutputStream(oprSocket.getOutputStream());

            // Starts the loop at once; nothing is written to the socket until the loop has
            // finished its CGI query.
            beginConnection();
        }
        /**
         * Never writes directly: the loop thread performs all socket writes, in queue order.
         */
        public void sendCommand(HDCommand csend) {
            queue.offer(csend);
        }

        /**
         * Starts a loop only when none exists for this ClientSocket; otherwise it just clears
         * bConnected.
         */
        public void beginConnection ()
        {
            bConnected = false;
            if (operations == null) {
                operations = new SocketOperations();
                operations.start();
            }
        }

        /**
         * Can run more than once: each step checks for null, and onDisconnect fires only if the
         * loop thread or a socket was still present. Stopping the loop only clears isRunning; the
         * thread finishes its current pass and then calls this method itself with ERROR_CLOSED,
         * which reports nothing if the sockets are already closed.
         */
        public void disconnect (int errCode) {
            boolean bDisconnected = false;
            bConnected = false;
            if (operations != null && operations.isAlive()) {
                bDisconnected = true;
                operations.isRunning = false;
                operations = null;
            }
            try {
                // The AV listener hears that streams are off only when an AV socket existed, using
                // the flags as they stood before teardown.
                if (avSocket != null) {
                    bDisconnected = true;
                    if (avOpertationListner != null) {
                        if (null != avOpertationListner) {
                            if (bVideoPlaying) {
                                avOpertationListner.onVideoEnabled(false);
                            }
                            if (bTalking) {
                                avOpertationListner.onTalkEnabled(false);
                            }
                            if (bAudioPlaying) {
                                avOpertationListner.onAudioEnabled(false);
                            }
                        }
                    }
                    avSocket.close();
                    avSocket = null;
                }
            } catch (Exception e) {
                Log.d("HDClient", "AV Socket Already Closed");
            }

            try {
                if (oprSocket != null) {
                    bDisconnected = true;
                    oprSocket.close();
                    oprSocket = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Drops any frames and commands still queued.
            imageQueue.clear();
            queue.clear();


            if (connectionListener != null) {
                if (bDisconnected) {
                    connectionListener.onDisconnect(errCode);
                }
            }
        }

        /**
         * Sends a minimal HTTP-style SERVERPUSH request on the given socket. Each socket gets it
         * before any command is written on it: the loop sends it on the operation socket before
         * its first pass, and the start methods send it when they open the AV socket.
         */
        private void initServerPush(Socket socket) throws IOException {
            String szPush = "SERVERPUSH / HTTP/1.1\r\n";
            szPush += "HOST:" + mHost + ":" + Integer.toString(mPort) + "\r\n";
            szPush += "Accept:*/*\r\n";
            szPush += "Connection:Close\r\n\r\n";
            Log.d("HDCilent", "====Hub 1  initServerPush=====" + szPush);
            // Compared by reference; any socket other than oprSocket is treated as the AV socket.
            if(socket == oprSocket) {
                if (oprOs != null) {
                    oprOs.write(szPush.getBytes());
                    oprOs.flush();
                }
            } else {
                if (avOs != null) {
                    avOs.write(szPush.getBytes());
                    avOs.flush();
                }
            }
        }
        /**
         * Only OPR_CONNECTED is handled; every other operation id falls through.
         */
        private void onOperationCommand (int iOperation) {
            switch (iOperation) {
                case OPR_CONNECTED:
                    bConnected = true;
                    if (connectionListener != null) {
                        connectionListener.onConnection(0);
                    }
                    break;
            }
        }

        private void onAvCommand (int iDataId) {
            switch(iDataId)
            {
                // The response counts only while bVideoTryPlaying is set, so a repeated response
                // does nothing. The surface callback is registered once; the decoder starts now if
                // the surface can already draw, otherwise later from surfaceChanged.
                case AV_START_VIDEO_RESPONSE:    // 0x10 - Video Operation
                    if (bVideoTryPlaying) {
                        bVideoPlaying = true;
                        bVideoTryPlaying = false;
                        if(null == callback) {
                            callback = new CameraSurfaceCallback();
                            surfaceView.setCallback(callback);
                            if (surfaceView.canDraw()) {
                                decoder.initDecoder(cameraStreamInfo, surfaceView.getHolder().getSurface());
                                surfaceAvailable = true;
                            }
                        }
                        if (avOpertationListner != null) {
                            avOpertationListner.onVideoEnabled(true);
                        }
                    }
                    break;
                case AV_START_AUDIO_RESPONSE:    // 0x12 - Audio Operation
                    if (bAudioTryPlaying) {
                        bAudioPlaying = true;
                        bAudioTryPlaying = false;
                        if (avOpertationListner != null) {
                            avOpertationListner.onAudioEnabled(true);
                        }
                    }
                    break;

                case AV_IMAGE_RECV:
                {
                    // The header is 36 bytes, little-endian: bytes 8-11 hold the payload length,
                    // 20-23 the width and 24-27 the height, and the other words are skipped.
                    // ByteBuffer reads big-endian, so each value is byte-reversed: bytes 00 10 00
                    // 00 read as 0x00100000 and reverse to 0x1000, a 4096-byte payload.
                    int nHeaderLen = 36;
                    byte[] header = avRecv.getNextBytes(nHeaderLen);
                    ByteBuffer buff = ByteBuffer.wrap(header);
                    // Header fields are little-endian
                    H264Data frameInfo = new H264Data();
                    buff.getInt();
                    buff.getInt();
                    frameInfo.dataLen = Integer.reverseBytes(buff.getInt());
                    buff.getInt();
                    buff.getInt();
                    frameInfo.width = Integer.reverseBytes(buff.getInt());
                    frameInfo.height = Integer.reverseBytes(buff.getInt());
                    // Frames go to the decoder whether or not bVideoPlaying is set, and the raw
                    // header is passed along with the data.
                    byte[] data = avRecv.getNextBytes(frameInfo.dataLen);
                    int[] size = {frameInfo.width, frameInfo.height};
                    decoder.receivePacket(data, header, size);
                }
                    break;
                // The audio header is nine ints, four kept and five skipped, followed by uiDataLen
                // bytes of sample data.
                case AV_AUDIO_RECV:
                    AVDataClass.AUDIO pAudio = new AVDataClass.AUDIO();
                    pAudio.uiTick = avRecv.getNextInt();
                    pAudio.uiSeq = avRecv.getNextInt();
                    pAudio.iTime = avRecv.getNextInt();
                    pAudio.uiDataLen = avRecv.getNextInt();
                    avRecv.getNextInt(); //hidden
                    avRecv.getNextInt(); //hidden
                    avRecv.getNextInt(); //hidden
                    avRecv.getNextInt(); //hidden
                    avRecv.getNextInt(); //hidden
                    pAudio.pData = avRecv.getNextBytes(pAudio.uiDataLen);


                    // Audio is passed on only while playing and when a receive listener exists;
                    // otherwise the data reference is dropped.
                    if (bAudioPlaying) {
                        if (receiveListener != null) {
                            receiveListener.onAudio(pAudio);
                        } else {
                            freeAudio(pAudio);
                        }
                    } else {
                        System.out.println("Audio Stopped But Receiving Packets");
                        freeAudio(pAudio);
                    }
                    break;
            }
        }
        /**
         * Returns true without doing anything if audio is already playing or starting. It runs on
         * the caller's thread and may block while opening the AV socket and during a 500 ms pause
         * after the preamble. On any exception both audio flags are reset and it returns false, so
         * a later call can try again.
         */
        public boolean startAudio() {
            if (bAudioPlaying || bAudioTryPlaying)
                return true;
            bAudioTryPlaying = true;
            try {
                // Audio and video share the AV socket, which is opened by whichever starts first,
                // with a 3 s read timeout.
                if (avSocket == null) {
                    avSocket = new Socket(mHost, mPort);
                    avSocket.setSoTimeout(3000);
                    avIs = new BufferedInputStream(avSocket.getInputStream());
                    avOs = new BufferedOutputStream(avSocket.getOutputStream());
                    initServerPush(avSocket);
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                // Marked avCommand so the loop writes it to the AV stream; it is queued through
                // mOprSocket, the same ClientSocket this method runs on.
                HDCommand csend = new HDCommand(AV_AUDIO_START, 0);
                csend.avCommand = true;
                csend.put(mUser, 64);						// username
                csend.put(mPass, 64);						// password
                csend.put(timeStamp);
                csend.putEmpty(20);
                csend.encode();
                mOprSocket.sendCommand(csend);
            } catch (Exception e) {
                e.printStackTrace();
                bAudioPlaying = false;
                bAudioTryPlaying = false;
                return false;
            }

            return true;
        }

        /**
         * Follows the same pattern as startAudio, but queues two AV commands, which the loop
         * writes in this order: AV_TALK_STOP with a zero key and 32 empty bytes, then
         * AV_VIDEO_START.
         */
        public boolean startVideo() {
            if (bVideoPlaying || bVideoTryPlaying)
                return true;
            bVideoTryPlaying = true;
            try {
                if (avSocket == null) {
                    avSocket = new Socket(mHost, mPort);
                    avSocket.setSoTimeout(3000);
                    avIs = new BufferedInputStream(avSocket.getInputStream());
                    avOs = new BufferedOutputStream(avSocket.getOutputStream());
                    initServerPush(avSocket);
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
                HDCommand csend = new HDCommand(AV_TALK_STOP, 0);
                csend.avCommand = true;
                csend.put(mUser, 64);						// username
                csend.put(mPass, 64);						// password
                csend.put(0);
                csend.putEmpty(32);
                csend.encode();
                mOprSocket.sendCommand(csend);

                /// Start Video
                csend = new HDCommand(AV_VIDEO_START, 0);
                csend.avCommand = true;
                csend.put(mUser, 64);						// username
                csend.put(mPass, 64);						// password
                csend.put(timeStamp);
                csend.putEmpty(20);
                csend.encode();
                mOprSocket.sendCommand(csend);
            } catch (Exception e) {
                e.printStackTrace();
                bVideoPlaying = false;
                bVideoTryPlaying = false;
                return false;
            }
            return true;
        }

        /**
         * A single thread does all socket reads and writes for one connection. It polls with
         * available() instead of blocking reads, so each pass sends a due ping, writes the whole
         * queue, then reads whatever has arrived on each socket.
         */
        private class SocketOperations extends Thread {
            /**
             * Volatile because disconnect() clears it from another thread to end the loop.
             */
            public volatile boolean isRunning = false;
            int lastError           = 0;
            int count               = 0;
            /**
             * Read buffer reused on every pass; each read passes only count bytes on to the
             * parser.
             */
            byte[] bytes            = new byte[2048];
            @Override
            public void run() {
                // Get Video Stream Info
                CameraHDCGI cgiCommand = new CameraHDCGI(mHost, mPort, mUser, mPass);
                // Stream parameters come from a separate CGI request. Without at least one entry,
                // the connection is torn down with ERROR_CONNECT before any queued command is
                // sent.
                ArrayList<CameraHDCGI.CameraStreamInfo> info = cgiCommand.getVideoStreamParam();
                if (null == info || info.isEmpty() || info.get(0) == null) {
                    isRunning = false;
                    lastError = ERROR_CONNECT;
                    disconnect(lastError);
                    return;
                }

                // Only the first stream's parameters are used for the decoder.
                CameraHDCGI.CameraStreamInfo camInfo = info.get(0);
                cameraStreamInfo = new H264Decoder.CameraStreamInfo();
                cameraStreamInfo.bitRate = camInfo.bitRate;
                cameraStreamInfo.frameRate = camInfo.frameRate;
                cameraStreamInfo.GOP = camInfo.GOP;
                cameraStreamInfo.iResolution = camInfo.iResolution;
                cameraStreamInfo.isVBR = camInfo.isVBR;
                cameraStreamInfo.streamType = camInfo.streamType;

                // If the preamble or the pause throws, the thread ends here and no loop pass runs.
                try {
                    initServerPush(oprSocket);
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                isRunning = true;
                // getTick() is cast to int here and below, and the ping test compares these
                // truncated values.
                lastPing = (int) getTick();
                while (isRunning) {

                    // =======================================================================
                    // Send Ping
                    int n = (int) getTick();
                    // A ping is queued when more than PING_DURATION ms have passed: with lastPing
                    // 10000 and n 13001, the test 10000 < 10001 holds and a ping is queued; at n
                    // 13000 it is not.
                    if (lastPing < n - PING_DURATION) {
                        HDCommand csend = new HDCommand(OPR_PING);
                        csend.put(timeStamp);
                        csend.encode();
                        sendCommand(csend);
                        lastPing = n;
                    }
                    // =======================================================================
                    // Process Queue.

                    try {
                        HDCommand csend;
                        // Drains everything queued so far, pausing 500 ms between consecutive
                        // commands; nothing is read from either socket during these pauses.
                        while (!queue.isEmpty()) {
                            csend = queue.poll();
                            // avCommand picks the stream; a command whose stream is not open is
                            // polled and discarded.
                            if (oprOs != null && csend.avCommand == false) {
                                oprOs.write(csend.getBytes(), 0, csend.size());
                                oprOs.flush();
                            } if (avOs != null && csend.avCommand == true) {
                                avOs.write(csend.getBytes(), 0, csend.size());
                                avOs.flush();
                            }
                            if (!queue.isEmpty()) {
                                Thread.sleep(500);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                    // =======================================================================
                    // Get Incoming Messages

                    try {
                        int op;
                        // Reads only when bytes are available, so an idle socket does not stall
                        // the loop; a result of -1 means the camera closed the stream and ends the
                        // loop.
                        if (oprIs != null && oprIs.available() > 0) {
                            count = oprIs.read(bytes);
                            if (count == -1) {
                                isRunning = false;
                                lastError = ERROR_CONNECT;
                                break;
                            } else {
                                oprRecv.receive(bytes, count);
                                // One read may complete several commands, so parsing repeats until
                                // checkCommand returns a negative value.
                                while ((op = oprRecv.checkCommand()) > -1) {
                                    onOperationCommand(op);
                                }
                            }
                        } if (avIs != null && avIs.available() > 0) {
                            count = avIs.read(bytes);
                            if (count == -1) {
                                isRunning = false;
                                lastError = ERROR_CONNECT;
                                break;
                            } else {
                                avRecv.receive(bytes, count);
                                while ((op = avRecv.checkCommand()) > -1) {
                                    onAvCommand(op);
                                }
                            }
                        }
                    } catch (Exception e) {
                        break;
                    }
                    // The loop sleeps 1 s per pass only when nothing is playing or talking; while
                    // a stream is active it polls without pause.
                    try {
                        if (!(bVideoPlaying == true || bAudioPlaying == true || bTalking == true))
                            sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Every stream flag is reset here, so a later start begins from the try state.
                // Every path that reaches this point reports ERROR_CLOSED through disconnect,
                // whatever lastError holds.
                bVideoPlaying = false;
                bTryTalking = false;
                bVideoTryPlaying = false;
                bAudioPlaying = false;
                bAudioTryPlaying = false;
                bConnected = false;

                disconnect(ERROR_CLOSED);
            }
        }
    }

    /**
     * Releases only the payload array reference; the object itself stays with the caller.
     */
    private void freeImage (AVDataClass.IMAGE img) {
        img.pData = null;
    }

    private void freeAudio (AVDataClass.AUDIO audio) {
        audio.pData = null;
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes.
     */
    private long getTick () {
        return System.nanoTime() / 1000000;
    }

    /**
     * Keeps surfaceAvailable in step with the surface lifecycle. surfaceChanged reinitialises the
     * decoder with the current surface, which covers a surface that could not draw when video
     * started.
     */
    private class CameraSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (surfaceAvailable) {
                decoder.initDecoder(cameraStreamInfo, surfaceView.getHolder().getSurface());
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }

    }

        // =======================================================================
        // Error Handling

        private static final short ERROR_CANCEL             = -5;
        /**
         * Negative codes for the connection listeners. Of these, the code here passes only
         * ERROR_CONNECT and ERROR_CLOSED; 0 marks a successful connection or a disconnect
         * requested through disconnect().
         */
        private static final short ERROR_CLOSED             = -6;
        private static final short ERROR_CONNECT            = -1;
        private static final short ERROR_SOCKET             = -2;
        private static final short ERROR_TIME_OUT           = -3;
        private static final short ERROR_UNKNOWN            = -7;
        private static final short ERROR_VERSION            = -4;
        private static final short ERROR_STATUS             = -11;
        private static final short ERROR_THREAD             = -10;

        // =======================================================================
        // Result Handling

        private static final short OK                       = (short) 0x0000;
        private static final short FAIL_INCORRECT_USER      = (short) 0x0001;
        private static final short FAIL_MAX_CONNS           = (short) 0x0002;
        private static final short FAIL_INCORRECT_VERSION   = (short) 0x0003;
        private static final short FAIL_INCORRECT_ID        = (short) 0x0004;
        private static final short FAIL_INCORRECT_PWD       = (short) 0x0005;
        private static final short FAIL_INCORRECT_PRI       = (short) 0x0006;

        // =======================================================================
        // CONSTANTS.

        private static final int HEAD_LENGTH                = 10;
        private static final char[] MO_FOSC                 = { 'F', 'O', 'S', 'C' };
        private static final int BUFFER_SIZE                = 2;

}
