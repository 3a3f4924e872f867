/*
 * Drives a camera over two TCP connections to the same host and port: an operation channel for
 * login, stream control, pan/tilt and parameters, and an AV channel that carries video frames,
 * received audio and outgoing talk audio. connect() opens the operation socket on a background
 * thread and queues a login request. The login response triggers a user and password verify, and a
 * successful verify marks the client connected and asks for the camera parameters. Each start call
 * sends a request and sets a pending flag; the matching response opens the AV socket with the
 * returned connection id and marks the stream active. One worker thread per ClientSocket writes
 * queued commands, sends keep-alives and parses both incoming streams into Bitmaps for
 * getNextFrame() and decoded audio for the receive listener, while stopping the last active
 * stream, a read error or end of stream tears the whole connection down.
 */
package com.ixmelix.camera.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ixmelix.camera.CameraListeners;
import com.ixmelix.camera.RecvBuffer;
import com.ixmelix.camera.SDCommand;
import com.ixmelix.camera.audio.Adpcm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SDClient extends CameraClient implements CameraInterfaces.CameraControlerListener,
        CameraInterfaces.CameraPropertiesListener {
    /**
     * Sent by the worker thread after 60000 ms without any outgoing command, and also the opcode
     * of keep-alives received from the camera, which are answered or used to drop an idle
     * connection.
     */
    private static final short OPR_KEEP_ALIVE    = (short)(0xFF);

    /**
     * Operation Id
     */
    private static final short OPR_LOGIN_REQ    = (short)(0x00);
    private static final short OPR_LOGIN_RESP    = (short)(0x01);
    private static final short OPR_VERIFY_REQ    = (short)(0x02);
    private static final short OPR_VERIFY_RESP    = (short)(0x03);
    private static final short OPR_VIDEO_START_REQ    = (short)(0x04);
    private static final short OPR_VIDEO_START_RESP    = (short)(0x05);
    private static final short OPR_VIDEO_END    = (short)(0x06);
    private static final short OPR_VIDEO_RATE    = (short)(0x07);
    private static final short OPR_AUDIO_START_REQ    = (short)(0x08);
    private static final short OPR_AUDIO_START_RESP    = (short)(0x09);
    private static final short OPR_AUDIO_END    = (short)(0x0A);

    private static final short OPR_SPEAK_START_NOTIFY = (short)(0x0B);
    private static final short OPR_SPEAK_START_RESP = (short)(0x0C);
    private static final short OPR_SPEAK_END = (short)(0x0D);

    private static final short OPR_DECODER_CONTROL_REQ = (short)(0x0E);
    private static final short OPR_COMM_DATA = (short)(0x0F);

    private static final short OPR_PARAMS_FETCH_REQ    = (short)(0x10);
    private static final short OPR_PARAMS_FETCH_RESP    = (short)(0x11);
    private static final short OPR_PARAMS_CHANGED_NOTIFY = (short)(0x12);
    private static final short OPR_PARAMS_SET_REQ = (short)(0x13);

    private static final short OPR_ALARM2_NOTIFY = (short)(0x19);

    private static final short OPR_BUFFER = (short)(0x1D);
    private static final short OPR_OTHERDEVICES_PARAMS_NOTIFY = (short)(0x1C);

    /**
     * The socket thread routes each queued command by comparing its flag with this array or
     * MoIP_AV_FLAG: this flag goes to the operation stream and the AV flag to the AV stream.
     */
    private static final char[] MoIP_OPR_FLAG    = {'M','O','_','O'};

    /**
     * AV Operation Id
     */
    private static final short AV_LOGIN_REQ    = (short)(0x00);

    private static final char[] MoIP_AV_FLAG   = {'M','O','_','V'};

    private static final short VIDEO_DATA = (short)(0x01);
    private static final short AUDIO_DATA = (short)(0x02);
    // for transferring audio captured from client to camera
    private static final short TALK_DATA = (short)(0x03);

    /**
     * Error Code
     */
    private static final short OK = (short)(0x0000);
    private static final short FAIL_INCORRECT_USER = (short)(0x0001);
    private static final short FAIL_MAX_CONNS = (short)(0x0002);
    private static final short FAIL_INCORRECT_VERSION = (short)(0x0003);
    private static final short FAIL_INCORRECT_ID = (short)(0x0004);
    private static final short FAIL_INCORRECT_PWD = (short)(0x0005);
    private static final short FAIL_INCORRECT_PRI = (short)(0x0006);

    /**
     * These negative codes are produced locally and passed to the connection listener, while the
     * non-negative codes above come back from the camera in sResult and are forwarded unchanged.
     */
    private static final short ERROR_CONNECT = (short)(-1);
    private static final short ERROR_SOCKET = (short)(-2);
    private static final short ERROR_TIME_OUT = (short)(-3);
    private static final short ERROR_VERSION = (short)(-4);
    private static final short ERROR_CANCEL = (short)(-5);
    private static final short ERROR_CLOSED = (short)(-6);
    private static final short ERROR_UNKNOWN = (short)(-7);

    private static final short ERROR_THREAD = (short)(-10);
    private static final short ERROR_STATUS = (short)(-11);

    /**
     * The highest supported operation version
     */
    private static final int MOIP_OPR_VER    = (0x1000000);
    /**
     * Applied only to the AV socket as 14 * 1000 = 14000 ms, so a blocking AV read that sees no
     * data for that long throws and ends the worker loop.
     */
    private static final int SO_TIMEOUT_SECONDS = 14;

    private static final char UNICAST_TCP = 2;

    /**
     * Capacity of imageQueue; with 2 decoded frames waiting, further video packets are dropped
     * without being decoded until getNextFrame() takes one.
     */
    private static final int BUFFER_SIZE = 2;


    /**
     * Direction codes written as a short into an OPR_DECODER_CONTROL_REQ by the ptz methods.
     */
    private static final short PTZ_CONTROL_UP = 0;
    private static final short PTZ_CONTROL_STOP = 1;
    private static final short PTZ_CONTROL_DOWN = 2;
    private static final short PTZ_CONTROL_RIGHT = 4;
    private static final short PTZ_CONTROL_LEFT = 6;


    /**
     * The ordinal of each constant is matched against the parameter index in
     * OPR_PARAMS_CHANGED_NOTIFY; the order must stay as listed, for example SensorFlip has ordinal
     * 5.
     */
    private enum CamParam {
        SensorResolution,
        SensorBrightness,
        SensorContrast,
        SensorSaturation,
        SensorHue,
        SensorFlip,
        SensorRate
    }

    /**
     * Camera id length
     */
    private final static int CAMERA_ID_LENGTH = 12;


    private String mUser = "";
    private String mPass = "";
    private short mPort = 80;
    private String mHost = "";

    private ClientSocket mOprSocket = null;

    /**
     * The buffer to recv operation message
     */
    private RecvBuffer cRecv = new RecvBuffer();
    private RecvBuffer cRecvAv = new RecvBuffer();

    private int ucPri;
    private int dwModel;
    private int dwOprVersion;

    /**
     * Written as the only payload of video and audio start requests.
     */
    private char ucProtocol = UNICAST_TCP;

    private boolean bConnected = false;
    /**
     * Each "Try" flag is set when a start request is queued and cleared when its response arrives
     * or the stream is stopped, so a second start request is not sent while one is pending.
     */
    private boolean bVideoTryPlaying = false;
    private boolean bVideoPlaying = false;
    private boolean bAudioTryPlaying = false;
    private boolean bAudioPlaying = false;
    private boolean bAVLogon = false;

    private boolean bTalking = false;
    private boolean bTryTalking = false;

    private short sResult = OK;

    private String dwCameraVersion;

    private String pMsid;


    private int iVideoBandWidth = 0;
    private int iAudioBandWidth = 0;
    private int iAudioSamples = 0;

    private int iFramesRecvedPerS = 0;

    /**
     * Four-character id from a start response, sent in the AV login so the camera can tie the AV
     * socket to this session.
     */
    private char[] dwAVConnID;

    /**
     * The last time of interval to recv AVmsg
     */
    private long tAVRecvTime;

    /**
     * The last times a command was received and sent
     */
    private long tRecvTime;
    private long tSendTime;


    private long dwPre1Second;
    private long now = 0;
    private long interval = 0;

    /**
     * The tick of the first frame on the camera
     */
    private long dwFirstCameraTick = 0;

    /**
     * The index for the ADPCM decoder
     */
    private int decode_index = 0;

    /**
     * Together with decode_index, this is the ADPCM predictor state carried from one audio packet
     * to the next; both are reset to 0 when audio or talk starts.
     */
    private int decode_sample = 0;

    private int packetCount = 0;

    /**
     * Tick stamped on outgoing talk packets; it grows by 40 for each packet sent.
     */
    private int tAVStartTime = 0;

    /**
     * Hold raw bit values from the camera, 0 or 1 for flip and 0 or 2 for mirror, which
     * isCameraFlipped() and isCameraMirrored() turn into booleans by testing > 0.
     */
    private int cameraFlip = 0;
    private int cameraMirror = 0;

    /**
     * Bound to the main looper; a failed login response is the one event posted through it, while
     * the other listener calls run on the worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private CameraListeners.OnReceiveListener receiveListener = null;

    private CameraListeners.OnConnectionListener connectionListener = null;

    private CameraListeners.OnAVOperationChangeListener avOpertationListner = null;

    /**
     * Filled by the worker thread and drained by getNextFrame(); offer and poll never block, so
     * neither side waits on the other.
     */
    private BlockingQueue<Bitmap> imageQueue = new ArrayBlockingQueue<>(BUFFER_SIZE);

    public SDClient(String host, short port,  String user, String pass) {
        super();
        mHost = host;
        mPort = port;
        mUser = user;
        mPass = pass;

        // Registers this client for both listener roles it inherits from CameraClient.
        mCameraControlListener = this;
        mCameraPropertiesListener = this;
    }

    public void setOnReceivceListener(CameraListeners.OnReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void setOnConnectionListener(CameraListeners.OnConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setOnAVOpertionChangeListener(CameraListeners.OnAVOperationChangeListener listener) {
        this.avOpertationListner = listener;
    }

    @Override
    public boolean isCameraFlipped() {
        return cameraFlip > 0;
    }

    @Override
    public boolean isCameraMirrored() {
        return cameraMirror > 0;
    }

    public int getModel() {
        return this.dwModel;
    }

    public String getCameraVersion() {
        return this.dwCameraVersion;
    }


    private void freeImage(AVDataClass.IMAGE image) {
        image.pData = null;
    }

    private void freeAudio(AVDataClass.AUDIO audio) {
        audio.pData = null;
    }


    /**
     * Replaces the stored connection settings and then connects; when a socket already exists,
     * connect() does nothing and the new settings only take effect for a later socket.
     */
    public void connectToHost(String host, short port, String user, String pass) {
        mHost = host;
        mPort = port;
        mUser = user;
        mPass = pass;
        connect();
    }

    @Override
    public void connect() {
        // The outer check avoids starting a thread when a socket exists, and the check inside the
        // thread repeats it once the thread runs. The socket is created off the calling thread,
        // since Android throws on network I/O from the main thread.
        if (mOprSocket == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mOprSocket == null) {
                        try {
                            // The ClientSocket constructor already starts the worker thread, so
                            // the login request queued next is written by that thread on its next
                            // pass.
                            mOprSocket = new ClientSocket(mHost, mPort);
                            SDCommand cmd = new SDCommand(OPR_LOGIN_REQ, MoIP_OPR_FLAG);
                            cmd.encode();
                            mOprSocket.sendCommand(cmd);

                        } catch (Exception e) {
                            // Any failure to reach the host is reported as ERROR_CONNECT, and this
                            // callback runs on the connect thread.
                            if (connectionListener != null) {
                                connectionListener.onConnection(ERROR_CONNECT);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void disconnect() {
        // Each stop call acts only on a stream that is active or pending and only while connected;
        // the operation connection is then torn down with error 0.
        stopTalk();
        stopAudio();
        stopVideo();
        ClientSocket socket = mOprSocket;
        if (socket != null) {
            socket.disconnect(0);
        }
    }

    @Override
    public boolean isConnected() {
        // True only after the verify response returned OK and while a socket object exists.
        return bConnected && mOprSocket != null;
    }

    @Override
    public void startVideo() {
        // Does nothing when not connected; video only becomes active once OPR_VIDEO_START_RESP
        // arrives with OK.
        if (bConnected && mOprSocket != null) {
            if(bVideoPlaying || bVideoTryPlaying) {
                return;
            }
            SDCommand cmd = new SDCommand(OPR_VIDEO_START_REQ, MoIP_OPR_FLAG);
            cmd.put(ucProtocol);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
            bVideoTryPlaying = true;
        }
    }

    @Override
    public void stopVideo() {
        if (bConnected && mOprSocket != null) {
            // Both flags are cleared without waiting for a reply, and when no other stream is
            // active the operation connection is closed as well, so stopping the last stream ends
            // the session.
            if (bVideoPlaying || bVideoTryPlaying) {
                SDCommand cmd = new SDCommand(OPR_VIDEO_END, MoIP_OPR_FLAG);
                cmd.encode();
                mOprSocket.sendCommand(cmd);
                bVideoTryPlaying = false;
                bVideoPlaying = false;
                if (!bVideoPlaying && !bAudioPlaying && !bTalking) {
                    mOprSocket.disconnect(0);
                }
            }
        }
    }

    @Override
    public void startAudio() {
        // Same pattern as startVideo: one request until the response arrives or stopAudio() clears
        // the pending flag.
        if (bConnected && mOprSocket != null) {
            if (bAudioPlaying || bAudioTryPlaying) {
                return;
            }
            SDCommand cmd = new SDCommand(OPR_AUDIO_START_REQ, MoIP_OPR_FLAG);
            cmd.put(ucProtocol);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
            bAudioTryPlaying = true;
        }
    }

    @Override
    public void stopAudio() {
        if (bConnected && mOprSocket != null) {
            // Unlike stopVideo, this also notifies the AV listener that audio is off before a
            // possible teardown.
            if (bAudioPlaying || bAudioTryPlaying) {
                SDCommand cmd = new SDCommand(OPR_AUDIO_END, MoIP_OPR_FLAG);
                cmd.encode();
                mOprSocket.sendCommand(cmd);
                bAudioPlaying = false;
                bAudioTryPlaying = false;
                if (avOpertationListner != null) {
                    avOpertationListner.onAudioEnabled(false);
                }
                if (!bVideoPlaying && !bAudioPlaying && !bTalking) {
                    mOprSocket.disconnect(0);
                }
            }
        }
    }

    public void startTalk() {
        // The request carries the single byte 0x01; talking becomes active only on
        // OPR_SPEAK_START_RESP with OK, and until then sendAudioData() sends nothing.
        if (bConnected && mOprSocket != null) {
            if (bTalking || bTryTalking) {
                return;
            }
            SDCommand cmd = new SDCommand(OPR_SPEAK_START_NOTIFY, MoIP_OPR_FLAG);
            cmd.put((byte)0x01);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
            bTryTalking = true;
        }
    }

    public void stopTalk() {
        if (bConnected && mOprSocket != null) {
            // When talk was the last active stream, the operation connection is closed after the
            // end command is queued.
            if (bTalking || bTryTalking) {
                SDCommand cmd = new SDCommand(OPR_SPEAK_END, MoIP_OPR_FLAG);
                cmd.encode();
                mOprSocket.sendCommand(cmd);
                bTryTalking = false;
                bTalking = false;
                if (!bVideoPlaying && !bAudioPlaying && !bTalking) {
                    mOprSocket.disconnect(0);
                }
            }
        }
    }

    @Override
    public void ptzLeft() {
        // Each pan/tilt method queues one decoder-control request with its direction code and does
        // nothing while not connected; ptzStop sends code 1.
        if (bConnected && mOprSocket != null) {
            SDCommand cmd = new SDCommand(OPR_DECODER_CONTROL_REQ, MoIP_OPR_FLAG);
            cmd.put(PTZ_CONTROL_LEFT);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
        }
    }

    @Override
    public void ptzUp() {
        if (bConnected && mOprSocket != null) {
            SDCommand cmd = new SDCommand(OPR_DECODER_CONTROL_REQ, MoIP_OPR_FLAG);
            cmd.put(PTZ_CONTROL_UP);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
        }
    }

    @Override
    public void ptzRight() {
        if (bConnected && mOprSocket != null) {
            SDCommand cmd = new SDCommand(OPR_DECODER_CONTROL_REQ, MoIP_OPR_FLAG);
            cmd.put(PTZ_CONTROL_RIGHT);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
        }
    }

    @Override
    public void ptzDown() {
        if (bConnected && mOprSocket != null) {
            SDCommand cmd = new SDCommand(OPR_DECODER_CONTROL_REQ, MoIP_OPR_FLAG);
            cmd.put(PTZ_CONTROL_DOWN);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
        }
    }

    @Override
    public void ptzStop() {
        if (bConnected && mOprSocket != null) {
            SDCommand cmd = new SDCommand(OPR_DECODER_CONTROL_REQ, MoIP_OPR_FLAG);
            cmd.put(PTZ_CONTROL_STOP);
            cmd.encode();
            mOprSocket.sendCommand(cmd);
        }
    }

    @Override
    public Bitmap getNextFrame() {
        // Returns at once with null when no decoded frame is waiting; a returned Bitmap has left
        // the queue and is no longer touched by this client.
        if (!imageQueue.isEmpty()) {
            return imageQueue.poll();
        }
        return null;
    }

    public void sendAudioData(byte[] bytes) {
        // Packets are built only while talking is active. The length field is always 160 whatever
        // bytes.length is, and the tick advances 40 per call, so the first three packets carry
        // ticks 0, 40 and 80.
        if (bTalking) {
            AVDataClass.AUDIO pAudio = new AVDataClass.AUDIO();
            pAudio.uiTick = tAVStartTime;
            tAVStartTime += 40;
            pAudio.uiSeq = 0;
            // The millisecond wall-clock value is cast to int, so only its low 32 bits are sent.
            pAudio.iTime = (int) System.currentTimeMillis();
            pAudio.ucFormat = 0x00;
            pAudio.uiDataLen = 160;
            pAudio.pData = bytes;

            SDCommand cmd = new SDCommand(TALK_DATA, MoIP_AV_FLAG);
            cmd.put(pAudio.uiTick);
            cmd.put(pAudio.uiSeq);
            cmd.put(pAudio.iTime);
            cmd.put(pAudio.ucFormat);
            cmd.put(pAudio.uiDataLen);
            cmd.put(pAudio.pData, pAudio.uiDataLen);
            cmd.encode();

            // Carries the AV flag, so the worker writes it to the AV stream; if no AV stream is
            // open at that point, the worker polls and discards it.
            mOprSocket.sendCommand(cmd);

            freeAudio(pAudio);
        }

    }

    /**
     * Owns the operation and AV sockets, their buffered streams, a queue of up to 20 outgoing
     * commands and the single worker thread that does all socket reads and writes.
     */
    private class ClientSocket {
        public BufferedInputStream avIs; //read
        public BufferedOutputStream avOs; //write

        public BufferedInputStream oprIs; //read
        public BufferedOutputStream oprOs; //write

        private BlockingQueue<SDCommand> queue = new ArrayBlockingQueue<>(20);

        private SocketOperations operations = null;

        private Socket avSocket = null;

        private Socket oprSocket = null;


        public ClientSocket(String host, int port) throws UnknownHostException, IOException {
            this.oprSocket  = new Socket(host, port);
            this.oprIs = new BufferedInputStream(oprSocket.getInputStream());
            this.oprOs = new BufferedOutputStream(oprSocket.getOutputStream());
            this.beginConnection();
        }

        public void sendCommand(SDCommand csend) {
            // offer never blocks and returns false when 20 commands are already waiting, in which
            // case the command is dropped without notice.
            this.queue.offer(csend);
        }

        public void beginConnection() {
            // Only one worker is ever started per ClientSocket; a later call while one exists does
            // nothing.
            if (this.operations == null) {
                this.operations = this.new SocketOperations();
                this.operations.start();
            }
        }

        /**
         * Stops the worker through its flag, reports each active AV stream as disabled, closes
         * both sockets and clears both queues. onDisconnect fires only if something was actually
         * torn down, so a second call after a full teardown finds everything null and sends no
         * second event.
         */
        public void disconnect(int error) {

            boolean disconnected = false;

            if (this.operations != null && this.operations.isAlive()) {
                disconnected = true;
                this.operations.isRunning = false;
                this.operations = null;
            }

            try {
                if (this.avSocket != null) {
                    disconnected = true;
                    if (avOpertationListner != null) {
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
                    this.avSocket.close();
                    this.avSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.oprSocket != null) {
                    disconnected = true;
                    this.oprSocket.close();
                    this.oprSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageQueue.clear();

            this.queue.clear();

            if (connectionListener != null && disconnected) {
                connectionListener.onDisconnect(error);
            }
        }


        /**
         * Milliseconds from System.nanoTime(), a monotonic clock unaffected by wall-clock changes;
         * for example 5000000000 ns gives 5000.
         */
        private long getTick() {
            long uTim;
            long nanoseconds = System.nanoTime();
            uTim  = (nanoseconds / 1000000);
            return uTim;
        }


        /**
         * Returns false and does nothing when an AV socket is already open, so video, audio and
         * talk share one AV connection. Otherwise it connects to the same host and port, sets the
         * read timeout and queues the AV login with the connection id.
         */
        private boolean openAvSocket(char[] connectionID) throws UnknownHostException, IOException {
            if (this.avSocket == null) {
                avSocket = new Socket(mHost, mPort);
                avSocket.setSoTimeout(SO_TIMEOUT_SECONDS * 1000);

                avIs = new BufferedInputStream(avSocket.getInputStream());
                avOs = new BufferedOutputStream(avSocket.getOutputStream());
                bAVLogon = true;
                tAVRecvTime = now;
                dwPre1Second = getTick();

                //Send login av command
                SDCommand cmd = new SDCommand(AV_LOGIN_REQ, MoIP_AV_FLAG);
                cmd.put(connectionID);
                cmd.encode();
                // avOs is assigned above before this call, so the worker finds an open AV stream
                // and writes the login there instead of dropping it.
                sendCommand(cmd);
                System.out.println("Open Av Socket");
            } else {
                return false;
            }
            return true;
        }

        /**
         * Stops each active stream first, and any of those stops may close the whole operation
         * connection when nothing else is left; close errors are ignored and the result is always
         * true.
         */
        private boolean closeAvSocket() {

            if (this.avSocket != null) {

                if (bTalking) stopTalk();
                if (bAudioPlaying) stopAudio();
                if (bVideoPlaying) stopVideo();

                try {
                    this.avSocket.close();
                    this.avSocket = null;
                } catch (Exception e) {

                }

            }

            return true;
        }

        private class SocketOperations extends Thread {

            /**
             * Volatile so that disconnect(), called from another thread, can end the loop; the
             * loop reads it once per pass.
             */
            public volatile boolean isRunning;

            @Override
            public void run() {
                int status = 0;

                int lastError = 0;

                byte[] read = new byte[2048];
                isRunning = true;

                while (isRunning) {

                    now = getTick();

                    // Before the verify succeeds, the loop only checks that the operation stream
                    // exists; keep-alives start once connected.
                    if (!bConnected) {
                        if (oprOs == null) {
                            isRunning = false;
                            lastError = ERROR_CONNECT;
                            break;
                        }
                    } else {
                        // If the tick is below the last send time, the tick itself serves as the
                        // interval. With tSendTime 1000 and now 61000 the interval is 60000, so a
                        // keep-alive is queued.
                        if (now < tSendTime) {
                            interval = now;
                        } else {
                            interval = now - tSendTime;
                        }
                        if (interval >= 60000) {
                            SDCommand cmd = new SDCommand(OPR_KEEP_ALIVE, MoIP_OPR_FLAG);
                            cmd.encode();
                            sendCommand(cmd);
                            tSendTime = now;
                        }
                    }

                    try {
                        // At most one queued command is written per pass; a command whose flag
                        // matches no open stream is polled and lost.
                        if (!queue.isEmpty()) {
                            SDCommand csend = queue.poll();
                            if (oprOs != null && (Arrays.equals(csend.opFlag ,MoIP_OPR_FLAG))) {
                                oprOs.write(csend.getBytes(), 0, csend.size());
                                oprOs.flush();
                                tSendTime = getTick();
                            } else if (avOs != null && (Arrays.equals(csend.opFlag ,MoIP_AV_FLAG))) {
                                avOs.write(csend.getBytes(), 0, csend.size());
                                avOs.flush();
                                tSendTime = getTick();
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    try {
                        if (avIs != null) {
                            // Read Av Packet
                            status = avIs.read(read);
                            if (status > 0) {
                                now = getTick();
                                if (now < tAVRecvTime) {
                                    interval = now;
                                } else {
                                    interval = now - tAVRecvTime;
                                }
                                cRecvAv.receive(read, status);
                                short opCode;
                                // One read can hold several complete commands or only part of one;
                                // each opcode of zero or more is dispatched, and an incomplete
                                // command stays buffered in cRecvAv for the next read.
                                while ((opCode = cRecvAv.checkCommand(MoIP_AV_FLAG)) > -1) {
                                    onAvCommand(opCode);
                                }
                            }
                        }
                        // A read result of -1 means the AV peer closed its stream, which ends the
                        // session.
                        if (status == -1) {
                            isRunning = false;
                            lastError = ERROR_CONNECT;
                            break;
                        }
                    } catch (IOException e) {
                        lastError = ERROR_CONNECT;
                        isRunning = false;
                        Log.d("Camera", "Socket Closed");
                    }

                    try {
                        // available() keeps the operation read from blocking, so the loop still
                        // sends queued commands and services the AV stream when the camera is
                        // quiet.
                        if (oprIs != null && oprIs.available() > 0) {
                            // Read operation packet
                            status = oprIs.read(read);
                            if (status == -1) {
                                isRunning = false;
                                lastError = ERROR_CONNECT;
                                break;
                            }
                            cRecv.receive(read, status);
                            short opCode;
                            while ((opCode = cRecv.checkCommand(MoIP_OPR_FLAG)) > -1) {
                                onOperationCommand(opCode);
                            }
                        }
                    } catch (IOException e) {
                        isRunning = false;
                        lastError = ERROR_CONNECT;
                        Log.d("Camera", "Socket Closed");
                    }

                    // With no AV stream there is no blocking read to pace the loop, so it sleeps
                    // 100 ms per pass instead of spinning.
                    if (avIs == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }

                }
                // Runs whenever the loop ends; lastError stays 0 when the loop was stopped through
                // isRunning, and after an earlier external disconnect this call finds nothing left
                // and fires no event.
                disconnect(lastError);
            }


            private void onOperationCommand(short opCode) {

                now = getTick();

                switch (opCode) {
                    case OPR_LOGIN_RESP: //Login Response
                        // Reads in order a result short, a 13-character camera id, the operation
                        // version, the model and the firmware version fields.
                        if (!bConnected) {

                            System.out.println("Login Response");

                            sResult = cRecv.getNextShort();

                            if (sResult == OK) {

                                pMsid = String.valueOf(cRecv.getNextArray(CAMERA_ID_LENGTH+1)).trim();

                                dwOprVersion = cRecv.getNextInt(false);
                                dwModel = cRecv.getNextInt(false);
                                int[] ver = cRecv.getNextIntArrayWithChars(4);
                                dwCameraVersion = "";
                                if (ver.length > 0) {
                                    for (int j=0;j<ver.length;j++) {
                                        dwCameraVersion += String.valueOf(ver[j]);
                                        if (j < ver.length-1) {
                                            dwCameraVersion += ".";
                                        }

                                    }
                                }
                                System.out.println (String.format("MSID: %s - Opr Version: %d - Model: %d - Version: %s",
                                        pMsid,
                                        dwOprVersion,
                                        dwModel,
                                        dwCameraVersion
                                ));
                                // A camera version above 0x1000000 ends the login here: sResult
                                // becomes ERROR_VERSION, no verify request is sent and no listener
                                // is called.
                                if (dwOprVersion > MOIP_OPR_VER) {
                                    sResult = ERROR_VERSION;
                                    System.out.println("Error");
                                } else {
                                    // send user name and password verification
                                    SDCommand cmdVerify = new SDCommand(OPR_VERIFY_REQ, MoIP_OPR_FLAG);
                                    cmdVerify.put(mUser, 13);
                                    cmdVerify.put(mPass, 13);
                                    cmdVerify.encode();
                                    sendCommand(cmdVerify);
                                }

                            } else {
                                if (connectionListener != null) {
                                    // The Runnable reads sResult when it runs on the main thread,
                                    // not when it is posted.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectionListener.onConnection(sResult);
                                        }
                                    });
                                }
                            }

                        }

                        break;
                    case OPR_VERIFY_RESP: //Login Verify Response:
                        System.out.println("Login Verify Response");

                        sResult = cRecv.getNextShort();
                        // bConnected is set before the listener runs, so the listener can call
                        // startVideo() and the other start methods at once; the parameter fetch is
                        // queued after it.
                        if (sResult == OK) {
                            ucPri = cRecv.getNextChar();
                            bConnected = true;
                            if (connectionListener != null) {
                                connectionListener.onConnection(sResult);
                            }
                            SDCommand cmd = new SDCommand(OPR_PARAMS_FETCH_REQ, MoIP_OPR_FLAG);
                            cmd.encode();
                            sendCommand(cmd);
                        } else {
                            if (connectionListener != null) {
                                connectionListener.onConnection(sResult);
                            }
                        }
                        break;

                    case OPR_PARAMS_FETCH_RESP: {//Get all Params Response

                        // Fields arrive in a fixed order; the values before the sixth and the
                        // frame rate are read only to move past them, and only the sixth, the flip
                        // bits, is kept.
                        char bright = cRecv.getNextChar();
                        char contrast = cRecv.getNextChar();
                        char saturation = cRecv.getNextChar();
                        char hue = cRecv.getNextChar();
                        char brightness = cRecv.getNextChar();

                        //read flip
                        brightness = cRecv.getNextChar();
                        // For a value of 3, cameraFlip becomes 1 and cameraMirror becomes 2, so
                        // both report true.
                        cameraFlip = brightness & 1 ;
                        cameraMirror = brightness & 2 ;

                        //read frame rate
                        char frameRate = cRecv.getNextChar();
                        break;
                    }
                    case OPR_PARAMS_CHANGED_NOTIFY: {
                        char cSet = cRecv.getNextChar();
                        char cValue = cRecv.getNextChar();

                        //SensorFlip 0x05
                        if (cSet ==CamParam.SensorFlip.ordinal()) {
                            cameraFlip = cValue & 1;
                            cameraMirror = cValue & 2;
                        }

                        break;
                    }

                    case OPR_VIDEO_START_RESP: //Media Response
                        // A response is handled only while a start request is pending. The
                        // connection id is read only when no AV socket exists yet, since an open
                        // AV socket is reused for the new stream.
                        if (bVideoTryPlaying) {
                            System.out.println("Video Start Response");
                            bVideoTryPlaying = false;
                            sResult = cRecv.getNextShort();
                            if (sResult == OK) {
                                if (avSocket == null) {
                                    dwAVConnID = cRecv.getNextArray(4);
                                    // A failure to open the AV socket is swallowed here, and the
                                    // code below still runs.
                                    try {
                                        openAvSocket(dwAVConnID);
                                    } catch (Exception e) {

                                    }
                                }
                                tAVRecvTime = SystemClock.currentThreadTimeMillis();
                                dwPre1Second = getTick();
                                iVideoBandWidth = 0;
                                iFramesRecvedPerS = 0;
                                bVideoPlaying = true;
                                if (avOpertationListner != null) {
                                    avOpertationListner.onVideoEnabled(true);
                                }
                            } else {
                                System.out.println("Error");
                            }
                        }
                        break;
                    case OPR_DECODER_CONTROL_REQ: //Decoder Control Response
                        break;
                    case OPR_AUDIO_START_RESP: //Media Response
                        // Same flow as the video response; the ADPCM decoder state is also reset
                        // so decoding starts fresh for this stream.
                        if (bAudioTryPlaying) {
                            System.out.println("Audio Start Response");
                            System.out.println(Arrays.toString(cRecv.mData));
                            bAudioTryPlaying = false;
                            sResult = cRecv.getNextShort();
                            if (sResult == OK) {
                                if (avSocket == null) {
                                    dwAVConnID = cRecv.getNextArray(4);
                                    try {
                                        openAvSocket(dwAVConnID);
                                        tAVRecvTime = now;
                                        dwPre1Second = getTick();
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                                iAudioBandWidth = 0;
                                iAudioSamples = 0;
                                bAudioPlaying = true;
                                // Starting Audio
                                decode_index = decode_sample = 0;
                                if (avOpertationListner != null) {
                                    avOpertationListner.onAudioEnabled(true);
                                }
                            } else {
                                System.out.println("Error");
                            }
                        }
                        break;
                    case OPR_AUDIO_END: //Media Rep
                        break;
                    case OPR_SPEAK_START_NOTIFY: //Speek Notify
                        break;
                    case OPR_SPEAK_START_RESP: //Speek Response
                        // Talking reuses the same AV socket setup as audio; once bTalking is true,
                        // sendAudioData() starts sending packets.
                        if (bTryTalking) {
                            System.out.println("Audio Start Talk");
                            System.out.println(Arrays.toString(cRecv.mData));
                            bTryTalking = false;
                            sResult = cRecv.getNextShort();

                            if (sResult == OK) {
                                if (avSocket == null) {
                                    dwAVConnID = cRecv.getNextArray(4);
                                    try {
                                        openAvSocket(dwAVConnID);
                                        tAVRecvTime = now;
                                        dwPre1Second = getTick();
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }
                                iAudioBandWidth = 0;
                                iAudioSamples = 0;

                                bTalking = true;
                                // starting talk
                                decode_index = decode_sample = 0;
                                if (avOpertationListner != null) {
                                    avOpertationListner.onTalkEnabled(true);
                                }
                            } else {
                                System.out.println("Error");
                            }
                        }
                        break;
                    case OPR_SPEAK_END: //Speek Stop Accept
                        break;
                    case OPR_KEEP_ALIVE: {
                        // nothing is streaming: drop the connection, otherwise answer the keep alive

                        if ((!bVideoPlaying && !bAudioPlaying && !bTalking)) {
                            // This runs on the worker thread, so the disconnect stops the loop
                            // after the current pass.
                            disconnect(ERROR_UNKNOWN);
                        } else {
                            SDCommand cmd = new SDCommand(OPR_KEEP_ALIVE, MoIP_OPR_FLAG);
                            cmd.encode();
                            sendCommand(cmd);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            private void onAvCommand(short opCode) {
                switch (opCode) {
                    // Video packet layout: tick, time, one unused field, data length, then the
                    // image bytes that BitmapFactory decodes.
                    case VIDEO_DATA:
                        AVDataClass.IMAGE img = new AVDataClass.IMAGE();
                        img.uiTick = cRecvAv.getNextInt();
                        img.iTime = cRecvAv.getNextInt();
                        // unused value
                        cRecvAv.getNextChar();
                        img.uiDataLen = cRecvAv.getNextInt();
                        img.pData = null;
                        if (img.uiDataLen > 0) {
                            img.pData = cRecvAv.getNextBytes(img.uiDataLen);
                            // Bandwidth is counted for every non-empty packet, even one dropped
                            // because video is not active.
                            iVideoBandWidth = iVideoBandWidth + img.uiDataLen;
                            if (!bVideoPlaying) {
                                freeImage(img);
                                System.out.println("Other");
                                break;
                            }
                            if (receiveListener != null) {
                                // Remaining capacity is checked before decoding, so frames that
                                // would not fit in imageQueue skip the decode cost; if the offer
                                // still fails, the Bitmap is recycled.
                                if (imageQueue.remainingCapacity()>0 && receiveListener!=null) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(img.pData, 0,img.uiDataLen);
                                        if (bitmap != null) {
                                            if (!imageQueue.offer(bitmap)){
                                                bitmap.recycle();
                                                freeImage(img);
                                            }
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // Running out of memory while decoding a frame ends the
                                        // whole connection with ERROR_UNKNOWN.
                                        Log.d("Video Stream", "Out of Memory");
                                        disconnect(ERROR_UNKNOWN);
                                    }
                                } else {
                                    freeImage(img);
                                }

                            } else {
                                freeImage(img);
                            }

                        }
                        break;

                    case AUDIO_DATA:

                        // Audio packet layout: tick, sequence, time, one unused field, then the
                        // compressed length and data.
                        AVDataClass.AUDIO pAudio = new AVDataClass.AUDIO();

                        pAudio.uiTick = cRecvAv.getNextInt();
                        pAudio.uiSeq = cRecvAv.getNextInt();
                        pAudio.iTime = cRecvAv.getNextInt();
                        // unused value
                        cRecvAv.getNextChar();
                        pAudio.uiDataLen = cRecvAv.getNextInt();

                        // for decompressed data
                        pAudio.pData = new byte[640];

                        // each ADPCM byte decodes to 4 bytes of output
                        if (pAudio.uiDataLen < 0 || pAudio.uiDataLen > pAudio.pData.length / 4) {
                            freeAudio(pAudio);
                            break;
                        }

                        byte[] raw_data = cRecvAv.getNextBytes(pAudio.uiDataLen);
                        int[] sample;
                        iAudioBandWidth = iAudioBandWidth + pAudio.uiDataLen;
                        if (iAudioSamples - 1 >= Integer.MAX_VALUE) {
                            iAudioSamples = 0;
                        }
                        iAudioSamples++;

                        if (bAudioPlaying) {
                            // The returned sample and index are kept for the next packet, so
                            // packets must be decoded in arrival order.
                            sample = Adpcm.adpcm_decode(raw_data, pAudio.pData, pAudio.uiDataLen, decode_sample, decode_index);
                            decode_sample = sample[0];
                            decode_index = sample[1];
                            // change length to "uncompressed" length
                            pAudio.uiDataLen *= 4;

                            // The listener receives the 640-byte buffer, of which only uiDataLen
                            // bytes are valid; for example, 100 input bytes give 400.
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
                    default:
                        break;
                }
            }
        }
    }

}
