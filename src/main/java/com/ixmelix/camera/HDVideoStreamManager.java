/*
 * Shows one network camera's live video inside a host activity. It binds the activity's pan, audio
 * and stream-quality buttons, tests whether the camera is reachable, opens the video stream
 * through the native SDK and paints each pulled frame onto a custom view. Connection progress
 * travels as Message objects keyed on arg1 into mStatusMsgHandler, which starts video and shows
 * the controls when a test succeeds. Background threads for video pull, audio playback and pan
 * commands all read camera.handleConnection. stopStream zeroes that handle before releaseFsAPI
 * logs out and releases the session. The constructor only prepares the views; streaming begins
 * when startStream is called.
 */
package com.ixmelix.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.FrameData;
import com.fos.sdk.P2PInfo;
import com.fos.sdk.ProductAllInfo;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.ActivtyUtil;
import com.jallevan.sdk.AppThreadPool;
import com.jallevan.sdk.DevInfo;
import com.jallevan.sdk.FSApi;
import com.jallevan.sdk.MyStatusListener;
import com.jallevan.sdk.UtilLog;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the single touch listener for every control button and for the video frame, so onTouch
 * tells them apart by comparing the view against the stored button fields.
 */
public class HDVideoStreamManager implements View.OnTouchListener {

	private static final String LOG_TAG = "HDVideoStreamManager";

	/**
	 * When set, flipped swaps the up and down pan commands and mirror swaps left and right in
	 * onTouch.
	 */
	private boolean flipped = false;
	private boolean mirror = false;

	private ProgressBar webcamProgress = null;

	private ImageButton cameraUpButton = null;
	private ImageButton cameraDownButton = null;
	private ImageButton cameraLeftButton = null;
	private ImageButton cameraRightButton = null;
	private ImageButton cameraAudioButton = null;
	private ImageButton cameraHDButton = null;

	/**
	 * Becomes true after the HD button is tapped and stays true for the life of the manager. From
	 * then on, setStreamType toggles the stream type on each call, and startConnectLoginAndConnect
	 * no longer picks one from the network.
	 */
	private boolean bUserOverrideStreamType = false;
	/**
	 * Lock shared by the short-lived pan threads, so PtzCmd calls on the same handle run one at a
	 * time in whatever order the threads reach it.
	 */
	private Object cmdObject = new Object();

	/**
	 * View ids that hideCameraControls and showCameraControls treat as a group: the four arrows
	 * and the HD button. The audio button is not in the list and is shown or hidden on its own.
	 */
	private int[] cameraControls = new int[] {
			R.id.cameraUpButton,
			R.id.cameraDownButton,
			R.id.cameraLeftButton,
			R.id.cameraRightButton,
			R.id.cameraHDButton
	};
	private int[] audioControls = new int[] {
			R.id.buttonInput,
			R.id.buttonAudio
	};

	/**
	 * Set by showUI. While it is false, showCameraControls hides the group instead of showing it.
	 */
	private boolean showControls = false;
	private boolean webcamUpdated = false;
	private ImageView webcamStatus = null;
	private FrameLayout webcamFrame = null;

	AudioTrack audioTrack = null;
	private boolean isTryingtoConnect = false;
	private Animation animationFadeOut = null;
	private Animation animationFadeIn = null;
	/**
	 * The pending fade-out of the controls. showCameraControls replaces both the timer and the
	 * task, so each tap on the frame restarts a fresh 5 second countdown.
	 */
	private Timer fadeOutTimer = null;
	private TimerTask fadeoutTask = null;
	/**
	 * Makes startVideo run at most once per session. stopStream clears it.
	 */
	private boolean isVVStarted = false;
	/**
	 * Set by message 1000 or 1002. Message 1001 and releaseFsAPI clear it. A tap on the frame only
	 * shows the controls while this flag and isVVStarted are both true.
	 */
	private boolean hasConnected = false;
	/**
	 * Written by the video thread. It is true only while the latest loop pass received a frame
	 * with data, and releaseFsAPI checks it before closing the stream.
	 */
	private boolean isVVStreaming = false;
	Audio mAudio = null;
	Talk mTalk = null;
	private int talkState = 0;
	private int audioState = 0;
	private boolean isFromOthers = false;
	/**
	 * Lets status case 4 look up its failure text only for the first failure, until stopStream
	 * resets the flag.
	 */
	private boolean isNoteConnectFail = false;
	private boolean isLoggedIn = false;
	/**
	 * Guards canvasBmp and bDataAvailable. The video thread replaces the bitmap while holding it,
	 * and onDraw draws and recycles the bitmap while holding it.
	 */
	private final Object lockCanvas = new Object();
	/**
	 * Written on TestConnectionTask's worker thread. stopStream runs its full teardown only when
	 * this is true.
	 */
	private boolean HDCameraCanConnect = false;

	private LinearLayout hdcamview;
	VideoView vv;
	private Activity current_view;
	/**
	 * The most recent reachability test. stopStream cancels it if it has not finished, which
	 * triggers onCancelled's handle cleanup.
	 */
	private TestConnectionTask mTestConnectionTask;
	private Timer loginTimer;

	/**
	 * Shared with every background thread. Its handleConnection field is the SDK session handle,
	 * and a value of 0 or below means there is no session.
	 */
	private com.ixmelix.IxmelixService.Camera camera;
	private House house;

	/**
	 * setupViews looks views up by id right away, so the activity's content view must already be
	 * set. Startup then leaves the overlay in the loading state until startStream is called.
	 */
	public HDVideoStreamManager(Activity v, House h, com.ixmelix.IxmelixService.Camera c) {
		animationFadeOut = AnimationUtils.loadAnimation(v, R.anim.fadeout);
		// An alpha animation from 1 to 1 with no duration. Starting it replaces a running or
		// filled fade-out, so the buttons snap back to fully opaque.
		animationFadeIn = new AlphaAnimation(1.0f, 1.0f);
		animationFadeIn.setDuration(0);
		current_view = v;
		camera = c;
		house = h;

		setupViews();
		startCameraUI();
	}

	/**
	 * A Handler created with no Looper argument is bound to the constructing thread, so building
	 * the manager on the UI thread makes these cases run there. Codes 1000 to 1005 come from
	 * TestConnectionTask. Code 1006, posted by the bitmap scalers, falls to default.
	 */
	public Handler mStatusMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {

			case 0: // login succeeded
				isLoggedIn = true;
				break;
			case 1: // wrong user name or password
				connectFail();
				String dsUsrPwdError = current_view.getResources().getString(R.string.login_promote_fail_usr_pwd_error);
				break;
			case 2: // access denied
				connectFail();
				String dsAccessDeny = current_view.getResources().getString(R.string.login_promote_fail_access_deny);
				break;
			case 3: // too many users
				connectFail();
				String dsMaxUser = current_view.getResources().getString(R.string.login_promote_fail_exceed_max_user);
				break;
			case 4: // connection failed
				connectFail();
				// The failure text is looked up only on the first connection failure. Later
				// failures still reset the UI through connectFail.
				if (isNoteConnectFail == false) {
					isNoteConnectFail = true;

					String dsConnectFail = "";
					dsConnectFail = current_view.getResources().getString(R.string.login_promote_fail_connect_fail);
				}

				break;

			case 51: // talk closed
				if (true == hasConnected) {
					String dsStrSucc = current_view.getResources().getString(R.string.close_talk_promote_success);
				}
				break;
			case 52: // closing talk failed
				String dsStrFail = current_view.getResources().getString(R.string.close_talk_promote_fail);
				break;

			// Reuses an existing VideoView by opening its stream, showing the container only if
			// the open succeeds. Otherwise it builds, initialises and starts a new view first.
			// showUI then runs on both paths, unless a new view fails to initialise.
			case 1000: // connection test succeeded
				String dsConnectionSucce = current_view.getResources().getString(R.string.connect_promote_success);
				UtilLog.d("connect success 1000 ");
				hasConnected = true;
				if (vv != null) {
					vv.clearScreen();
					if(vv.startVideoStream()) {
						hdcamview.setVisibility(View.VISIBLE);
					}
				} else {
					// vv is known to be null here. initVideoView swallows its own exceptions, so
					// vv can still be null afterwards, which the next check catches.
					if (vv == null) {
						initVideoView();
						hideUI();
					}
					if (vv == null || !vv.init()) {
						break;
					}
					vv.start();
					vv.clearScreen();
					vv.startVideoStream();
				}
				showUI();
				break;

			case 1001: // disconnected
				// Only marks the session as down and requests a redraw. The stream and the pull
				// thread are left running.
				hasConnected = false;
				if (vv != null)
					vv.clearScreen();
				break;

			case 1002: // logged in, connect the camera
				UtilLog.d("Login success, connect camera");
				// hasConnected is set to true whichever branch connectCamera takes.
				connectCamera();
				hasConnected = true;
				break;

			case 1003: // connected on the local route
				if ((current_view != null) && !current_view.isFinishing())
					Toast.makeText(current_view, "Connected local: " + (camera.isP2pUsed == 1 ? "P2P" : "IP"), Toast.LENGTH_SHORT).show();
				break;

			case 1004: // connected on the remote route
				if ((current_view != null) && !current_view.isFinishing())
					Toast.makeText(current_view, "Connected remote: " + (camera.isP2pUsed == 1 ? "P2P" : "IP"), Toast.LENGTH_SHORT).show();
				break;

			case 1005: // connection test failed, arg2 holds the error code
				if ((current_view != null) && !current_view.isFinishing()) {
					String error = "Unknown";
					// arg2 carries an ErrorCode ordinal. Only Timeout and Unauthorized get their
					// own text; any other ordinal shows Unknown.
					if (msg.arg2 == ErrorCode.Timeout.ordinal()) {
						error = "Timeout";
					} else if (msg.arg2 == ErrorCode.Unauthorized.ordinal()) {
						error = "Access Denied";
					}
					if ((current_view != null) && !current_view.isFinishing())
						Toast.makeText(current_view, "Connection failed: " + (camera.isP2pUsed == 1 ? "P2P" : "IP") + " - " + error, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Puts the overlay into the no-video state by touching views directly, so it must run on the
	 * UI thread. It is reached from the handler.
	 */
	private void connectFail() {

		webcamProgress.setVisibility(View.INVISIBLE);
		cameraAudioButton.setVisibility(View.INVISIBLE);
		cameraAudioButton.setSelected(false);
		webcamStatus.setVisibility(View.VISIBLE);
		webcamStatus.setImageResource(R.drawable.novideo);
		cameraUpButton.setVisibility(View.INVISIBLE);
		cameraDownButton.setVisibility(View.INVISIBLE);
		cameraLeftButton.setVisibility(View.INVISIBLE);
		cameraRightButton.setVisibility(View.INVISIBLE);
		hdcamview.setVisibility(View.GONE);
	}

	/**
	 * Creates a VideoView if needed and starts its pull thread once per session. The flag is set
	 * before the attempt, so a failed init is not retried until stopStream clears it. Any
	 * exception, such as vv still being null, is silently dropped.
	 */
	private void startVideo() {
		try {
			if (!isVVStarted) {
				isVVStarted = true;

				if (vv == null) {
					initVideoView();
					hideUI();
				}
				if (vv.init()) {
					vv.start();
					startCameraUI();
				} else {
					ActivtyUtil.openToast(current_view, "Video init error: out of memory!");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reached from message 1002 and from the HD button. With no ip, or with webPort 0, it tears
	 * down audio and video and logs out. Otherwise it restarts the whole connection through
	 * startConnectLoginAndConnect.
	 */
	@SuppressLint("NewApi")
	private void connectCamera() {
		UtilLog.d("HDVideoStreamManager connectCamera===========================================camera=" + (camera == null));
		try {
			if (camera.ip == null) {
				camera.ip = camera.url.replace("http://", "");
			}
			UtilLog.d("HDVideoStreamManager connectCamera===========================================camera.deviceType=" + camera.deviceType
					  + " camera.ip=" + camera.ip + " camera.username=" + camera.username
					  + " camera.webPort=" + camera.port
					  + " camera.mediaPort=" + camera.mediaPort + " camera.uid=" + camera.uid);
			if (camera == null || camera.ip == null || camera.webPort == 0) {
				if (mTalk != null && mTalk.isThreadRun) {
					mTalk.stop();
				}
				talkState = 0;
				audioState = 0;
				FosSdkJNI.CloseAudio(camera.handleConnection, 1000);
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						cameraAudioButton.setSelected(false);
					}
				});
				vv.stopVideoStream(camera.handleConnection);
				// Pauses the calling thread for half a second between closing and clearing the
				// video. From the handler or onTouch, that thread is the UI thread.
				SystemClock.sleep(500);
				vv.clearScreen();

				// Logout gets its own thread with a 1000 ms timeout, so the caller does not wait
				// for the SDK.
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.Logout");
						Log.d("FosSdkJNI call", "calling FosSdkJNI.Logout");
						FosSdkJNI.Logout(camera.handleConnection, 1000);
						Log.d("FosSdkJNI call", "FosSdkJNI.Logout called");
					}
				}).start();
			} else if (camera != null) {
				startConnectLoginAndConnect();
			} else {
				if (!camera.isRemote) {
					UpdateCameraUIDTask saveTask = new UpdateCameraUIDTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera);
					else
						saveTask.execute(camera);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			UtilLog.d("HDVideoStreamManager connectCamera" + e.toString());
		}

	}

	/**
	 * Stops talk and any open stream and marks the session down. Then, on a pool thread, it picks
	 * the stream type and calls startStream(camera). UpdateCameraUIDTask and ReleaseCameraTask
	 * also use it to reconnect.
	 */
	private void startConnectLoginAndConnect() {
		talkState = 0;
		audioState = 0;
		if (mTalk != null && mTalk.isThreadRun) {
			mTalk.stop();
		}
		if (vv != null) {
			vv.stopVideoStream(camera.handleConnection);
			vv.clearScreen();
		}
		hasConnected = false;

		Runnable runnable = new Runnable() {
			String ip;
			@Override
			public void run() {
				// Remote cameras take the house's remote address. Here ip is only logged;
				// startStream reads the camera fields itself.
				ip = camera.isRemote ? house.Remote_IP : camera.ip;
				UtilLog.d("startConnectLoginAndConnect Remote_IP=" + house.Remote_IP + " camera ip=" + camera.ip + " ip=" + ip);
				// Without an override, mobile data selects type 1 and anything else, including no
				// active network, selects type 0. For example, on Wi-Fi the type becomes 0, which
				// setStreamType shows as the active HD icon.
				if (!bUserOverrideStreamType) {
					ConnectivityManager manager = (ConnectivityManager) current_view
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo nInfo = manager.getActiveNetworkInfo();
					boolean samanufacturer = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
					camera.streamType = 1;
					if (nInfo == null || nInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
						camera.streamType = 0;
					}
				}
				startStream(camera);
			}
		};
		// Runs everything, including startStream and its TestConnectionTask.execute, on the shared
		// pool rather than on the caller's thread.
		AppThreadPool.getTheadPool(false).submit(runnable);

	}

	/**
	 * Shows the spinner and loading image and hides the audio button and the control group. The
	 * spinner stays until setStreamType, showUI or connectFail changes it.
	 */
	private void startCameraUI() {
		if ((current_view != null) && !current_view.isFinishing()) {
			isTryingtoConnect = true;
			webcamProgress.setVisibility(View.VISIBLE);
			webcamStatus.setVisibility(View.VISIBLE);
			webcamStatus.setImageResource(R.drawable.loading);
			cameraAudioButton.setVisibility(View.INVISIBLE);
			hideCameraControls();
		}
	}

	/**
	 * On the UI thread, hideUI's runnable runs immediately, so the spinner ends up GONE while the
	 * status image stays visible.
	 */
	public void stopCamera() {
		hideUI();
		webcamProgress.setVisibility(View.GONE);
	}

	/**
	 * showControls must be set before showCameraControls so that call shows the group instead of
	 * hiding it. The runnable then swaps the spinner and status image for the arrows and an
	 * unselected audio button.
	 */
	private void showUI() {
		showControls = true;

				if ((current_view != null) && !current_view.isFinishing()) {
					showCameraControls();
					current_view.runOnUiThread(new Runnable() {
						public void run() {

					webcamProgress.setVisibility(View.INVISIBLE);
					cameraAudioButton.setVisibility(View.VISIBLE);
					cameraAudioButton.setSelected(false);
					webcamStatus.setVisibility(View.GONE);
					cameraUpButton.setVisibility(View.VISIBLE);
					cameraDownButton.setVisibility(View.VISIBLE);
					cameraLeftButton.setVisibility(View.VISIBLE);
					cameraRightButton.setVisibility(View.VISIBLE);
						}
					});
				}

	}

	/**
	 * Posts the loading look back. It does not hide the arrows; hideCameraControls does that.
	 */
	private void hideUI() {
		
		if ((current_view != null) && !current_view.isFinishing()) {
			current_view.runOnUiThread(new Runnable() {
				public void run() {
					webcamProgress.setVisibility(View.VISIBLE);
					webcamStatus.setVisibility(View.VISIBLE);
					cameraAudioButton.setVisibility(View.GONE);
				}
			});
		}
	}

	private void setupViews() {
		setupViews(current_view);
	}

	/**
	 * Finds every control in the given activity and makes this object their touch listener. It
	 * then builds a fresh VideoView, replacing vv. hideCameraControls, called first, works on
	 * current_view rather than on the argument.
	 */
	public void setupViews(Activity activity) {
		hideCameraControls();

		cameraUpButton = (ImageButton) activity.findViewById(R.id.cameraUpButton);
		cameraDownButton = (ImageButton) activity.findViewById(R.id.cameraDownButton);
		cameraLeftButton = (ImageButton) activity.findViewById(R.id.cameraLeftButton);
		cameraRightButton = (ImageButton) activity.findViewById(R.id.cameraRightButton);
		cameraAudioButton = (ImageButton) activity.findViewById(R.id.buttonAudio);
		cameraHDButton = (ImageButton) activity.findViewById(R.id.cameraHDButton);

		// Setup camera control events
		cameraUpButton.setOnTouchListener(this);
		cameraDownButton.setOnTouchListener(this);
		cameraLeftButton.setOnTouchListener(this);
		cameraRightButton.setOnTouchListener(this);
		cameraAudioButton.setOnTouchListener(this);
		cameraHDButton.setOnTouchListener(this);

		webcamProgress = (ProgressBar) activity.findViewById(R.id.webcamProgress);
		webcamStatus = (ImageView) activity.findViewById(R.id.webcamProgressImage);
		webcamFrame = (FrameLayout) activity.findViewById(R.id.webcamFrame);
		webcamFrame.setOnTouchListener(this);

		// hdcamview is looked up inside webcamFrame, and initVideoView places the VideoView into
		// it.
		hdcamview = (LinearLayout) webcamFrame.findViewById(R.id.hdcamview);

		initVideoView();
	}

	/**
	 * The video takes the full screen width, and its height follows the aspect. HD uses 0.5625
	 * (16:9) and other cameras use 0.75 (4:3), so a 1080 px wide screen gives round(607.5)=608 or
	 * 810 px.
	 */
	private void initVideoView() {
		try {
			Display display = current_view.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int vvWidth = dm.widthPixels;
			float ratio = camera.isHighDef() ? 0.5625f : 0.75f;

			int vvHeight = Math.round(vvWidth * ratio);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(vvWidth, vvHeight);
			layout.gravity = Gravity.CENTER;
			// webcamFrame is fetched again and sized to exactly the video area before the new view
			// replaces any older one in hdcamview.
			webcamFrame = (FrameLayout) current_view.findViewById(R.id.webcamFrame);
			webcamFrame.setLayoutParams(layout);
			vv = new VideoView(current_view, vvWidth, vvHeight);
			hdcamview.removeAllViews();
			hdcamview.addView((View) vv, vvWidth, vvHeight);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Touches views directly, so it must run on the UI thread. It cancels any running fade on the
	 * group, forces full opacity, then schedules a fade-out 5000 ms later.
	 */
	private void showCameraControls() {
		if ((current_view != null) && !current_view.isFinishing()) {
			if (!showControls) {
				hideCameraControls();
			} else {
				cameraUpButton.setVisibility(View.VISIBLE);
				cameraDownButton.setVisibility(View.VISIBLE);
				cameraLeftButton.setVisibility(View.VISIBLE);
				cameraRightButton.setVisibility(View.VISIBLE);
				cameraHDButton.setVisibility(View.VISIBLE);
				cameraAudioButton.setVisibility(View.VISIBLE);
				cameraAudioButton.setSelected(false);
				// Cancelling each button's animation first stops a half-finished fade-out from
				// overriding the visibility set here.
				for (int id : cameraControls) {
					Animation anim = current_view.findViewById(id).getAnimation();
					if (anim != null) anim.cancel();
					((ImageButton) current_view.findViewById(id)).setVisibility(View.VISIBLE);
				}
				// The fade-in only runs when the up button is actually visible. This is the same
				// test the fade-out task uses.
				if (cameraUpButton.getVisibility() != View.INVISIBLE && cameraUpButton.getVisibility() != View.GONE) {
					cameraUpButton.startAnimation(animationFadeIn);
					cameraDownButton.startAnimation(animationFadeIn);
					cameraLeftButton.startAnimation(animationFadeIn);
					cameraRightButton.startAnimation(animationFadeIn);
					cameraHDButton.startAnimation(animationFadeIn);
					cameraAudioButton.startAnimation(animationFadeIn);

				}
				// The old timer is cancelled and replaced, so only one countdown exists at a time.
				if (fadeOutTimer != null) {
					fadeOutTimer.cancel();
					fadeOutTimer = null;
				}
				fadeOutTimer = new Timer();
				if (fadeoutTask != null) {
					fadeoutTask.cancel();
					fadeoutTask = null;
				}
				UtilLog.d("showCameraControls showControls=" + showControls);
				fadeoutTask = new TimerTask() {
					@Override
					public void run() {
						current_view.runOnUiThread(new Runnable() {
							public void run() {
								UtilLog.d("showCameraControls time is ontime");
								if (cameraUpButton.getVisibility() != View.INVISIBLE && cameraUpButton.getVisibility() != View.GONE) {
									// setFillAfter keeps the buttons transparent after the fade
									// ends, although their visibility stays VISIBLE. The next
									// showCameraControls call restores them.
									animationFadeOut.setFillAfter(true);
									cameraUpButton.startAnimation(animationFadeOut);
									cameraDownButton.startAnimation(animationFadeOut);
									cameraLeftButton.startAnimation(animationFadeOut);
									cameraRightButton.startAnimation(animationFadeOut);
									cameraHDButton.startAnimation(animationFadeOut);
									cameraAudioButton.startAnimation(animationFadeOut);
									fadeoutTask = null;
								}
							}
						});
					}
				};
				if (fadeOutTimer != null && fadeoutTask != null) {
					fadeOutTimer.schedule(fadeoutTask, 5000);
				}
			}
		}
	}

	/**
	 * Hides the arrows and the HD button as INVISIBLE, so the layout keeps their space. The work
	 * is posted to the UI thread, so it is safe to call from any thread.
	 */
	private void hideCameraControls() {
		try {
			if (current_view != null) {
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						for (int id : cameraControls) {
							Animation anim = current_view.findViewById(id).getAnimation();
							if (anim != null) anim.cancel();
							((ImageButton) current_view.findViewById(id)).setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a MyStatusListener bound to mStatusMsgHandler with FSApi. It then polls status
	 * slots 0 to 3 every 50 ms, forwarding each non-negative id to the listener. A negative id
	 * means the slot is empty, and the poller waits 50 ms before checking the next slot.
	 */
	private void startLoginTimer() {
		try {
			final MyStatusListener statusListener = new MyStatusListener(current_view, 54, mStatusMsgHandler);
			FSApi.setStatusListener(statusListener);
			loginTimer = new Timer();
			loginTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					for (int id = 0; id < 4; id ++) {
						int StatusID = FSApi.getStatusId(id);
						if (StatusID < 0) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						statusListener.OnStatusCbk(StatusID, id, 0, 0, 0);
					}
				}}, 0, 50);
		} catch (Exception e) {
			UtilLog.d("startLoginTimer start e=" + e.toString());
		}

	}

	/**
	 * Cancelling the timer also drops the poll task. A later startLoginTimer builds a new timer.
	 */
	private void stopLoginTimer() {
		if (loginTimer != null) {
			loginTimer.cancel();
			loginTimer = null;
		}
	}

	/**
	 * With the override, each call flips type 0 and type 1 and leaves other values alone. For
	 * example, tapping HD at type 0 makes connectCamera keep type 0, and this call then makes it
	 * 1, showing the disabled HD icon.
	 */
	private void setStreamType() {
		if (bUserOverrideStreamType) {
			if (camera.streamType == 1) {
				camera.streamType = 0;
			} else if (camera.streamType == 0) {
				camera.streamType = 1;
			}
		} else {
			// Without the override, the type is chosen the same way startConnectLoginAndConnect
			// chooses it, and any earlier value is overwritten.
			ConnectivityManager manager = (ConnectivityManager) current_view
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = manager.getActiveNetworkInfo();
			// mobile data gets stream type 1, everything else stream type 0
			camera.streamType = 0;
			if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				camera.streamType = 1;
			}
		}

		// The icon update is posted to the UI thread because this method also runs on pool
		// threads.
		if ((current_view != null) && !current_view.isFinishing()) {
			current_view.runOnUiThread(new Runnable() {
				public void run() {
					cameraHDButton.setImageResource(camera.streamType == 0 ? R.drawable.camera_hd_active
							: R.drawable.camera_hd_disabled);
					webcamProgress.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Order matters: the stream type must be set before the reachability test, because message
	 * 1000 opens video with camera.streamType. Each call starts a new TestConnectionTask.
	 */
	public void startStream() {
		setStreamType();
		startVideo();
		mTestConnectionTask = new TestConnectionTask();
		mTestConnectionTask.execute((Void)null);
	}

	/**
	 * Replaces the camera used by every other method before starting, and marks the session as
	 * started from another caller.
	 */
	public void startStream(com.ixmelix.IxmelixService.Camera temCamera) {
		camera = temCamera;
		isFromOthers = true;

		setStreamType();
		startVideo();
		mTestConnectionTask = new TestConnectionTask();
		mTestConnectionTask.execute((Void)null);
	}

	/**
	 * Reads the handle and zeroes camera.handleConnection first. That makes the video loop disable
	 * itself and the pan and audio checks see no session. It then cancels the test and stops the
	 * view. releaseFsAPI runs only when the last test reported the camera reachable. Exceptions
	 * are swallowed.
	 */
	public void stopStream(boolean bRestart) {
		try {
	    	int handle = camera.handleConnection;
	    	camera.handleConnection = 0;
			if (mTestConnectionTask != null && mTestConnectionTask.getStatus() != AsyncTask.Status.FINISHED) {
				mTestConnectionTask.cancel(true);
			}
			if (vv != null) {
				vv.stopVideoStream(handle);
				vv.stop();
				vv.clearScreen();
			}

			// bRestart is passed on as releaseFsAPI's stopAudio flag, so only a restarting stop
			// also stops playback.
			if(HDCameraCanConnect) {
				isNoteConnectFail = false;
				isFromOthers = false;

				hdcamview.setVisibility(View.GONE);
				stopCamera();
				hideCameraControls();
				hdcamview.postInvalidate();
				stopLoginTimer();
				releaseFsAPI(handle, bRestart);
			}
			isVVStarted = false;
			HDCameraCanConnect = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Runs releaseFsAPI with audio shutdown off the UI thread. When built with true, it reconnects
	 * from onPostExecute, which runs on the UI thread.
	 */
	private class ReleaseCameraTask extends AsyncTask<Integer, Void, Void> {

		ProgressDialog progressDlg = null;
		private boolean bRestart = false;
		int cameraHandle = 0;

		public ReleaseCameraTask(boolean bRestart) {
			this.bRestart = bRestart;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			cameraHandle = params[0];
			releaseFsAPI(cameraHandle, true);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (bRestart) {
				startConnectLoginAndConnect();
			}
		}
	}

	/**
	 * Stops talk, stops playback when asked, closes the video stream if it is live, then logs out
	 * and releases the handle if it is positive. Nulling vv, mAudio and mTalk at the end makes the
	 * next session build fresh objects.
	 */
	private void releaseFsAPI(final int cameraHandle, boolean stopAudio) {
		try {
			if (mTalk != null && mTalk.isThreadRun) {
				mTalk.stop();
			}
			talkState = 0;
			// CloseAudio uses the field, not the argument. After stopStream has zeroed the field,
			// only the local player is stopped.
			if (mAudio != null && stopAudio) {
				mAudio.stop();
				if (camera != null && camera.handleConnection > 0) {
		    		FosSdkJNI.CloseAudio(camera.handleConnection, 500);
	    			Log.d("FosSdkJNI call", "FosSdkJNI.CloseAudio called on handle: " + cameraHandle);
				}
			}
			
			audioState = 0;
			// The stream is closed only if a frame actually arrived on the last loop pass.
			// Otherwise just releasing the handle remains.
			if(hasConnected && vv.bEnableVideoStream && isVVStreaming) {
				vv.stopVideoStream(cameraHandle);
				if (vv != null) {
					vv.stop();
				}
			}
			hasConnected = false;
			vv.clearScreen();
			// Logout and Release both need a positive handle. Release comes after Logout on the
			// same handle.
			if(cameraHandle > 0) {
				Log.d("FosSdkJNI call", "calling FosSdkJNI.Logout");
				FosSdkJNI.Logout(cameraHandle, 1000);
	    		Log.d("FosSdkJNI call", "FosSdkJNI.Logout called on handle: " + cameraHandle);
	    			
	    		Log.d("FosSdkJNI call", "FosSdkJNI.Release called on handle: " + cameraHandle);
	    		FosSdkJNI.Release(cameraHandle);
	    		camera.handleConnection = 0;
			}
			isLoggedIn = false;

			vv = null;
			mAudio = null;
			mTalk = null;
		} catch (Exception e) {
		}
	}

	/**
	 * A press on an arrow starts moving and shows the pressed image. Lifting the finger sends
	 * command 4 and restores the image. A lifted tap toggles audio, shows the controls from the
	 * frame, or switches the stream from HD. Only arrow, frame and HD events return true.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isConsumed = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == cameraUpButton) {
				// Unflipped, the up arrow sends 1 and the down arrow sends 0. Unmirrored, the left
				// arrow sends 2 and the right arrow sends 3.
				if (flipped) {
					onCameraControl(0);
				} else {
					onCameraControl(1);
				}
				cameraUpButton.setImageResource(R.drawable.btn_cam_up_pressed);
				isConsumed = true;
			} else if (v == cameraDownButton) {
				if (flipped) {
					onCameraControl(1);
				} else {

					onCameraControl(0);
				}
				cameraDownButton.setImageResource(R.drawable.btn_cam_down_pressed);
				isConsumed = true;
			} else if (v == cameraLeftButton) {
				if (mirror) {
					onCameraControl(3);
				} else {
					onCameraControl(2);
				}
				cameraLeftButton.setImageResource(R.drawable.btn_cam_left_pressed);
				isConsumed = true;
			} else if (v == cameraRightButton) {
				if (mirror) {
					onCameraControl(2);
				} else {
					onCameraControl(3);
				}
				cameraRightButton.setImageResource(R.drawable.btn_cam_right_pressed);
				isConsumed = true;
			}
		}  else if (event.getAction() == MotionEvent.ACTION_UP) {

			if (v == cameraAudioButton) {
				// The selected state tracks whether audio is on. Selected means close SDK audio
				// and stop the player on a pool thread. Unselected means start a local player and
				// open SDK audio at the current stream type on this thread. The selected state
				// flips in both cases.
				if(cameraAudioButton.isSelected()) {
					AppThreadPool.getTheadPool(false).submit(new Runnable() {
						@Override
						public void run() {
							if(camera.handleConnection > 0) {
								FosSdkJNI.CloseAudio(camera.handleConnection, 500);
							}
							if (mAudio != null) {
								mAudio.stop();
								mAudio = null;
							}
						}
					});
				} else {
					if (mAudio == null)
						mAudio = new Audio();
					if (mAudio != null) {
						mAudio.start();
					}
					if(camera.handleConnection > 0) {
						FosSdkJNI.OpenAudio(camera.handleConnection, camera.streamType, 500);
					}
				}
				cameraAudioButton.setSelected(!cameraAudioButton.isSelected());
			}

			if (v == cameraUpButton) {
				onCameraControl(4);
				cameraUpButton.setImageResource(R.drawable.btn_cam_up_normal);
				isConsumed = true;
			} else if (v == cameraDownButton) {
				onCameraControl(4);
				cameraDownButton.setImageResource(R.drawable.btn_cam_down_normal);

				isConsumed = true;
			} else if (v == cameraLeftButton) {
				onCameraControl(4);
				cameraLeftButton.setImageResource(R.drawable.btn_cam_left_normal);

				isConsumed = true;
			} else if (v == cameraRightButton) {
				onCameraControl(4);
				cameraRightButton.setImageResource(R.drawable.btn_cam_right_normal);

				isConsumed = true;
			} else if (v == webcamFrame) {
				// Controls only reappear once a test has succeeded and the video thread has
				// started.
				if (hasConnected && isVVStarted) {
					showCameraControls();
				}
				isConsumed = true;
			} else if (v == cameraHDButton) {
				// The override is never cleared, so every later reconnect toggles the stream type.
				bUserOverrideStreamType = true;
				connectCamera();
				isConsumed = true;
			}
		}

		return isConsumed;
	}

	// 0 = down, 1 = up, 2 = left, 3 = right, anything else stops the movement
	private void onCameraControl(int command) {

		// Each command spawns a thread named after its direction, which calls PtzCmd under
		// cmdObject with a 1000 ms timeout. It does this only for HD cameras that have a positive
		// handle. Commands map to codes as 0→1, 1→0, 2→2, 3→3, and 4 or anything else→9.
		switch (command) {
		case 0:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_DOWN");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 1, 1000);
				        	}
						}
					}
				}).start();
			}

			break;
		case 1:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_UP");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 0, 1000);
				        	}
						}
					}
				}).start();
			}
			break;
		case 2:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_LEFT");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 2, 1000);
				        	}
						}
					}
				}).start();
			}
			break;
		case 3:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_RIGHT");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 3, 1000);
				        	}
						}
					}
				}).start();
			}
			break;
		case 4:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_STOP");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 9, 1000);
				        	}
						}
					}
				}).start();
			}
			break;
		default:
			if (camera.isHighDef()) {
				new Thread(new Runnable() {
					public void run() {
						Thread.currentThread().setName("HDVideoStreamManager - FosSdkJNI.PtzCmd.FOSPTZ_STOP");
						synchronized (cmdObject) {
				        	if (camera != null && camera.handleConnection > 0) {
			    				FosSdkJNI.PtzCmd(camera.handleConnection, 9, 1000);
				        	}
						}
					}
				}).start();
			}
			break;
		}
	}

	/**
	 * Reads microphone PCM on its own thread. Reading only happens after startTalk sets sendTalk
	 * to 1; otherwise the thread sleeps 10 ms per pass. stop releases the recorder and ends the
	 * loop.
	 */
	class Talk implements Runnable {

		private AudioRecord mAudioRecord;
		private boolean hasRecordStart = false;
		private boolean isThreadRun = true;
		/**
		 * Sized for the largest read that run makes.
		 */
		private byte[] buffer = new byte[960];
		private int bytesRead = 0;
		private int sendTalk = 0;
		private int deviceType = 1;

		public void start() {
			Thread thread = new Thread(this);
			thread.start();
		}

		/**
		 * Stops and releases the recorder only if recording began. It always ends the run loop,
		 * and it does so while holding this object's lock.
		 */
		public void stop() {
			synchronized (this) {
				if (hasRecordStart) {
					hasRecordStart = false;

					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;

				}
				isThreadRun = false;
			}
		}

		/**
		 * Records at 8000 Hz, 16 bit, with the smallest buffer AudioRecord allows. A failed
		 * startRecording is swallowed, and the object is still marked as recording.
		 */
		public void startTalk(int devType) {
			int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT);
			mAudioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, 
					8000,
					AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize);

			try {
				mAudioRecord.startRecording();
			} catch (Exception e) {
			}
			hasRecordStart = true;
			deviceType = devType;
			sendTalk = 1;

		}

		public void stopTalk() {

			if (hasRecordStart) {
				hasRecordStart = false;
				try {
					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;
				} catch (Exception e) {
				}
			}
			sendTalk = 0;

		}

		@Override
		public void run() {

			while (isThreadRun) {
				if (sendTalk == 1) {
					int nbrBytes;

					// At 8000 Hz with 2 bytes per mono sample, 640 bytes is 320 samples, or 40 ms.
					// 960 bytes is 480 samples, or 60 ms.
					if (deviceType == 0) {
						nbrBytes = 640;
					} else if (deviceType == 1) {
						nbrBytes = 960;
					} else {
						nbrBytes = 960;
					}
					try {

						bytesRead = mAudioRecord.read(buffer, 0, nbrBytes);
					} catch (Exception e) {
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Plays camera audio. start opens a streaming AudioTrack and launches a thread that moves each
	 * SDK audio frame into it. stop clears isRunning so the loop exits, and stops the track.
	 */
	class Audio implements Runnable {
		private AudioTrack mAudioTrack;
		private FrameData audioStreamData = new FrameData();
		private boolean hasPlayStarted = false;
		private boolean isRunning = false;

		public Audio() {
		}

		public void start() {
			int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// 8000 Hz mono 16-bit output with twice the minimum buffer. That gives room for one
			// frame to be written while the previous one is still playing.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
			hasPlayStarted = true;
			new Thread(this).start();
			isRunning = true;
		}

		public void stop() {
			isRunning = false;
			if (hasPlayStarted) {
				hasPlayStarted = false;
				mAudioTrack.stop();
			}
		}

		@Override
		public void run() {
			String msg = String.format("Audio thread is started {0}", this.toString());
			UtilLog.d(LOG_TAG, msg);

			while (isRunning) {
				// The loop skips its pass while there is no session handle and tries again at
				// once.
				if (camera == null || camera.handleConnection <= 0 || audioStreamData == null)
					continue;
				try {
					Integer frameNum = new Integer(-1);
					FosSdkJNI.GetAudioData(camera.handleConnection, audioStreamData);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				// Frames with data are written straight to the track. An empty fetch sleeps 10 ms,
				// and any exception in fetching, writing or sleeping ends the thread.
				if (audioStreamData.len > 0) {
					try {
						mAudioTrack.write(audioStreamData.data, 0, audioStreamData.len);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			msg = String.format("Audio thread is stopped {0}", this.toString());
			UtilLog.d(LOG_TAG, msg);
		}
	}

	/**
	 * Shows a modal progress dialog, updates the uid from the SDK's device list, saves settings,
	 * then reconnects in onPostExecute whatever the outcome. It works on the outer camera field
	 * rather than its parameter.
	 */
	private class UpdateCameraUIDTask extends AsyncTask<Camera, Void, String> {

		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress =  ProgressDialog.show(current_view, "", "Update camera uid...", true, false);
		}

		@Override
		protected String doInBackground(Camera... params) {
			String error = null;
			try {
				DevInfo[] deviceInfo = FSApi.getDevList();
				UtilLog.d("HDVideoStreamManager UpdateCameraUIDTask deviceInfo length==" + deviceInfo.length);
				if (deviceInfo != null && deviceInfo.length > 0) {
					for (int i = 0; i < deviceInfo.length; i++) {
						if (camera.url.replace("http://", "").equals(deviceInfo[i].ip)
								&& camera.webPort == deviceInfo[i].webPort) {
							UtilLog.d("update uid ");
								camera.uid = deviceInfo[i].uid;
								try {
									camera.update();
								} catch (Exception e) {
								}
						}
					}
				}

				((TheApp)current_view.getApplication()).saveSettingsToLocal();

			} catch (Exception e) {
				error = e.getMessage();
			}

			// Returns the message of the exception that stopped the work, or null if none did.
			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// Dismiss progress
			try {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				startConnectLoginAndConnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the P2P uid, product flags, enable state and port from the live session, each with a
	 * 1000 ms timeout. If anything differs from the stored values, it copies them onto the camera
	 * and hands over to UpdateCameraUIDTask, which saves and reconnects.
	 */
	private class RetrieveP2PSettingsTask extends AsyncTask<Camera, Void, Boolean> {

		private ProgressDialog progress;
		private String errorMsg;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Camera... params) {
			boolean bUpdateCamera = false;
			try {
				// This local camera hides the outer field, so the comparison uses the passed
				// camera while onPostExecute saves the outer one.
				Camera camera = params[0];
				P2PInfo p2pInfo = new P2PInfo();

				FosSdkJNI.GetP2PInfo(camera.handleConnection, 1000, p2pInfo);
				UtilLog.d("HDVideoStreamManager RetrieveCameraUIDTask p2pInfo.uid: " + p2pInfo.uid);
				ProductAllInfo productInfo = new ProductAllInfo();
				FosSdkJNI.GetProductAllInfo(camera.handleConnection, 1000, productInfo);
				UtilLog.d("HDVideoStreamManager RetrieveCameraUIDTask productInfo.p2pFlag: " + productInfo.p2pFlag);
				Integer intP2Penabled = new Integer(-1);
				FosSdkJNI.GetP2PEnable(camera.handleConnection, 1000, intP2Penabled);
				UtilLog.d("HDVideoStreamManager RetrieveCameraUIDTask P2P enabled: " + intP2Penabled);
				Integer intP2Pport = new Integer(-1);
				FosSdkJNI.GetP2PPort(camera.handleConnection, 1000, intP2Pport);
				UtilLog.d("HDVideoStreamManager RetrieveCameraUIDTask P2P port: " + intP2Pport);

				// A null uid is treated as empty, so a uid change alone triggers the update. The
				// enable flag and the port are compared only when the camera reports a non-empty
				// uid.
				String p2pUID = p2pInfo.uid == null ? "" : p2pInfo.uid;
				// Check if uid has changed
				if (camera.uid.compareTo(p2pUID) != 0) {
					bUpdateCamera = true;
				}

				// Check if any p2p settings have changed
				if (p2pUID.length() > 0) {
					// For example, if P2P is enabled locally but the camera reports 0, the update
					// is triggered.
					if ((camera.isP2Penabled() && intP2Penabled.intValue() == 0)
							|| (!camera.isP2Penabled() && intP2Penabled.intValue() == 1)) {
						bUpdateCamera = true;
					}

					if (camera.p2pPort != intP2Pport.intValue()) {
						bUpdateCamera = true;
					}
				}

				// The raw uid is stored here, so a null reported uid becomes null on the camera.
				if (bUpdateCamera) {
					camera.uid = p2pInfo.uid;
					camera.setP2Psupported(productInfo.p2pFlag, camera.uid);
					camera.setP2Penabled(intP2Penabled.intValue() == 1);
					camera.p2pPort = intP2Pport;
				}
			} catch (Exception e) {
				errorMsg = e.getMessage();
			}

			return bUpdateCamera;
		}

		@Override
		protected void onPostExecute(Boolean bUpdateCamera) {
			try {
				// Dismiss progress
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}

				if (bUpdateCamera) {
					UpdateCameraUIDTask saveTask = new UpdateCameraUIDTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera);
					else
						saveTask.execute(camera);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs CameraUtil.testCameraLocalOrRemote off the UI thread. Success on a known route posts
	 * 1000, then 1003 for local or 1004 for remote. Any other result resets the overlay and posts
	 * 1005.
	 */
	private class TestConnectionTask extends AsyncTask<Void, Integer, CameraUtil.ConnectionResult> {

		private CameraUtil.ConnectionResult connectionResult;

		@Override
		protected void onPreExecute() {
			// Creating the result before the work starts lets onCancelled release handles the test
			// already opened, even if doInBackground never returned.
			connectionResult = new CameraUtil.ConnectionResult();
		}

		@Override
		protected CameraUtil.ConnectionResult doInBackground(Void... v) {
			if (camera != null) {
				CameraUtil.testCameraLocalOrRemote(camera, connectionResult);
				// Written on the worker thread so that stopStream knows whether a full teardown is
				// needed.
				HDCameraCanConnect = connectionResult.isConnected;
				UtilLog.d("TestConnectionTask route = " + connectionResult.route);
			}

			return connectionResult;
		}

		@Override
		protected void onPostExecute(CameraUtil.ConnectionResult connectionResult) {
			UtilLog.d("TestConnectionTask result=" + connectionResult.isConnected);
			Message msg;
			// A connected result with an unknown route is handled as a failure.
			if (connectionResult.isConnected && connectionResult.route != CameraUtil.NETWORK_ROUTE.NR_UNKNOWN) {

				msg = Message.obtain();
				msg.arg1 = 1000;
				mStatusMsgHandler.sendMessage(msg);

				if (connectionResult.route == CameraUtil.NETWORK_ROUTE.NR_LOCAL) {
					msg = Message.obtain();
					msg.arg1 = 1003;
					mStatusMsgHandler.sendMessage(msg);
				} else if (connectionResult.route == CameraUtil.NETWORK_ROUTE.NR_REMOTE) {
					msg = Message.obtain();
					msg.arg1 = 1004;
					mStatusMsgHandler.sendMessage(msg);
				}
			} else {
				hdcamview.setVisibility(View.GONE);
				stopCamera();
				webcamStatus.setImageResource(R.drawable.novideo);
				hideCameraControls();
				msg = Message.obtain();
				msg.arg1 = 1005;
				// The failure path requires connectionResult.error to be set; otherwise ordinal
				// throws NullPointerException here.
				msg.arg2 = connectionResult.error.ordinal();
				mStatusMsgHandler.sendMessage(msg);
			}
		}

		/**
		 * Runs after stopStream's cancel. It releases the session if the handle is still positive,
		 * plus any local or remote handle the test opened.
		 */
		@Override
		protected void onCancelled() {
			if (camera != null) {
				if (camera.handleConnection > 0) {
					Log.d("FosSdkJNI call", "FosSdkJNI.Release called on connected handle: " + camera.handleConnection);
					releaseFsAPI(camera.handleConnection, false);
				}

				if (connectionResult != null) {
					if (connectionResult.handleLocal > 0) {
						Log.d("FosSdkJNI call", "FosSdkJNI.Release called on local handle: " + connectionResult.handleLocal);
			    		FosSdkJNI.Release(connectionResult.handleLocal);
					}

					if (connectionResult.handleRemote > 0) {
						Log.d("FosSdkJNI call", "FosSdkJNI.Release called on remote handle: " + connectionResult.handleRemote);
			    		FosSdkJNI.Release(connectionResult.handleRemote);
					}
				}
			}
		}

	}

	/**
	 * A view that owns a pull thread. run fetches a frame roughly every 30 ms while the stream is
	 * enabled and copies the raw pixels into an ARGB_8888 bitmap. It then scales that bitmap to
	 * the view into canvasBmp and requests a redraw. onDraw paints each canvasBmp once and
	 * recycles it.
	 */
	class VideoView extends View implements Runnable {

		ByteBuffer buffer;
		FrameData videoStreamData = new FrameData();
		/**
		 * Initial frame size, replaced by the first frame's reported picture size.
		 */
		int videoWidth = 720;
		int videoHeight = 480;
		int vvWidth = 0;
		int vvHeight = 0;

		boolean bEnableVideoStream = false;
		boolean bDataAvailable = false;
		boolean isThreadRun = true;
		int gotPicture[] = new int[4];
		Bitmap VideoBit = null;
		Bitmap bmpMJ = null;
		/**
		 * 0 selects the raw-bitmap branch of onDraw; any other value selects the branch that draws
		 * bmpMJ.
		 */
		int videoFormat = 0;
		Bitmap canvasBmp = null;
		boolean bRecycle = false;
		long nRecycleCount = 0;

		public VideoView(Context context, int width, int height) {
			super(context);

			// A hardware layer on API 11 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			setFocusable(true);
			vvWidth = width;
			vvHeight = height;
		}

		/**
		 * Returns true unless reading the manufacturer throws. The bRecycle value set here is
		 * overridden in onDraw.
		 */
		public boolean init() {
			boolean res = false;
			try {
				bRecycle = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
				res = true;
			} catch (Exception e) {

			}
			return res;
		}

		public void setVVMetric(int w, int h) {
			vvWidth = w;
			vvHeight = h;
		}

		/**
		 * Each call starts another thread. isThreadRun reads the thread's state right after start,
		 * which is normally not TERMINATED.
		 */
		public void start() {
			try {
				Thread threadObj = new Thread(this);
				threadObj.start();

				isThreadRun = threadObj.getState() != Thread.State.TERMINATED;
			} catch (Exception e) {

			}
		}

		/**
		 * Only clears the flag. The loop ends at its next check, and the thread then recycles its
		 * bitmaps.
		 */
		public void stop() {
			isThreadRun = false;
		}

		/**
		 * Disables pulling first, so a failed open leaves the loop idle. It opens the stream at
		 * camera.streamType and enables pulling only when OpenVideo returns 0. With no session it
		 * returns false.
		 */
		public boolean startVideoStream() {
			bEnableVideoStream = false;
    		try {
	        	if (camera.handleConnection > 0) {
        			Log.d("FosSdkJNI call", "calling FosSdkJNI.OpenVideo");
		    		int iResult = FosSdkJNI.OpenVideo(camera.handleConnection, camera.streamType, 1000);
        			Log.d("FosSdkJNI call", "FosSdkJNI.OpenVideo returned: " + iResult);
		    		bEnableVideoStream = iResult == 0 ? true : false;
	        	}
    		}
    		catch (Exception e) {
			}

    		return bEnableVideoStream;
		}

		/**
		 * Handles below 1 are ignored. Pulling is disabled before CloseVideo, so the loop stops
		 * fetching from the handle being closed.
		 */
		public void stopVideoStream(int handle) {

			if(handle < 1)
				return;
    		bEnableVideoStream = false;
	    	Log.d("FosSdkJNI call", "calling FosSdkJNI.CloseVideo");
			int iResult = FosSdkJNI.CloseVideo(handle, 1000);
			Log.d("FosSdkJNI call", "FosSdkJNI.CloseVideo returned: " + iResult);
		}

		/**
		 * Only schedules a redraw, which is safe from any thread. With no new frame flagged,
		 * onDraw draws no bitmap.
		 */
		public void clearScreen() {
			postInvalidate();
		}

		protected Bitmap getScaledBmp(Bitmap src) {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = current_view.getWindowManager()
					.getDefaultDisplay();
			display.getMetrics(dm);

			int w = src.getWidth();
			int h = src.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(h, w);
			Bitmap resizeBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);

			return resizeBmp;
		}

		/**
		 * Scales each axis separately to vv's current size, so the picture is stretched to fill.
		 * For example, 1280x720 into a 1080x608 view uses 0.84375 and 0.8444. Unusable input or a
		 * failed scale returns the bitmap that was passed in; a failed scale also posts 1006.
		 */
		protected Bitmap getHorizontalBmp(Bitmap src, Bitmap resizedBmp) {
			int vwWidth;
			int vwHeight;
			int imgWidth;
			int imgHeight;
			float scalX, scalY;

			if (vv == null || src == null || src.getWidth() <= 0 || src.getHeight() <= 0)
				return resizedBmp;

			imgWidth = src.getWidth();
			imgHeight = src.getHeight();
			vwWidth = vv.getWidth();
			vwHeight = vv.getHeight();

			Matrix matrix = new Matrix();
			scalX = (float)vwWidth / imgWidth;
			scalY = (float)vwHeight / imgHeight;
			if (matrix != null) {
				matrix.postScale(scalX, scalY);

				try {
					resizedBmp = Bitmap.createBitmap(src, 0, 0, imgWidth, imgHeight, matrix, true);
				} catch (Exception e) {
					Message msg;
					msg = Message.obtain();
					msg.arg1 = 1006;
					mStatusMsgHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}

			return resizedBmp;
		}

		protected Bitmap getHorizontalBmp(ByteBuffer buffer, int imageWidth, int imageHeight) {

			int vwWidth = 0;
			int vwHeight = 0;
			int imgWidth = 0;
			int imgHeight = 0;
			float scalX, scalY;

			Bitmap resizedBmp = null;
			if (vv == null || buffer == null || imageWidth <= 0 || imageHeight <= 0)
				return resizedBmp;

			imgWidth = imageWidth;
			imgHeight = imageHeight;
			vwWidth = vv.getWidth();
			vwHeight = vv.getHeight();

			Matrix matrix = new Matrix();
			scalX = (float)vwWidth / imgWidth;
			scalY = (float)vwHeight / imgHeight;
			if (matrix != null) {
				matrix.postScale(scalX, scalY);

				try {
					Bitmap bmp = BitmapFactory.decodeByteArray(buffer.array(), 0, imageWidth * imageHeight * 4);
					resizedBmp = Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, matrix, true);
				} catch (Exception e) {
					Message msg;
					msg = Message.obtain();
					msg.arg1 = 1006;
					mStatusMsgHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}

			return resizedBmp;
		}

		/**
		 * Uses one scale, vvWidth/videoWidth, on both axes. For example, with vvWidth 1080 a
		 * 720x480 frame becomes 1080x720. Callers centre the result vertically.
		 */
		protected Bitmap getVerticalBmp(Bitmap src) {
			Matrix matrix = new Matrix();
			matrix.postScale(vvWidth * 1.0f / videoWidth, vvWidth * 1.0f
					/ videoWidth);

			Bitmap resizeBmp = null;
			try {
				resizeBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
			} catch (Exception e) {
				Message msg;
				msg = Message.obtain();
				msg.arg1 = 1006;
				mStatusMsgHandler.sendMessage(msg);
				e.printStackTrace();
			}
			return resizeBmp;
		}

		/**
		 * Draws nothing until the pull thread has built VideoBit and wrapped a buffer.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (null == VideoBit || null == buffer) {
				UtilLog.e(LOG_TAG, "VideoBit or buffer == null");
				return;
			}
			try {

				if (videoFormat == 0) { // bitmap

					synchronized (lockCanvas) {

						// A landscape view draws the prepared canvasBmp once and then recycles it.
						// A portrait view rescales VideoBit on every draw. For example, 600x800
						// with a 720x480 frame gives 600x400, drawn at y=(800-400)/2=200.
						if (vvWidth > vvHeight) {
							if (canvasBmp != null) {
								if (bDataAvailable) {
									canvas.drawBitmap(canvasBmp, 0, 0, null);
									bDataAvailable = false;
								}

								// all platforms now call recycle
								bRecycle = true;

								// After recycling, canvasBmp stays non-null but unusable. The next
								// frame replaces it under the same lock, and bDataAvailable stops
								// it from being drawn again.
								if (bRecycle) {
									if (!canvasBmp.isRecycled()) {
										canvasBmp.recycle();
									}
								}
								bDataAvailable = false;
							}
						} else {
							Bitmap bmp = getVerticalBmp(VideoBit);
							if (bmp != null) {
								bmp = getVerticalBmp(VideoBit);

								canvas.drawBitmap(bmp, 0,
										(vvHeight - vvWidth * 1.0f / videoWidth
												* videoHeight) / 2, null);
								bmp = null;
							}
						}
					}
				} else { // jpeg
					if (bmpMJ != null) {
						Bitmap bmp = null;
						// A JPEG frame is fitted by width, centred vertically, when the view is
						// taller than the frame or in portrait. Otherwise it is fitted by height
						// and centred horizontally.
						if (vvWidth > vvHeight) {
							if (vvHeight > videoHeight) {
								bmp = getVerticalBmp(bmpMJ);
								if (bmp != null) {
									canvas.drawBitmap(
											bmp,
											0,
											(vvHeight - vvWidth * 1.0f
													/ videoWidth * videoHeight) / 2,
											null);
									bmp = null;
								}
							} else {
								bmp = getHorizontalBmp(bmpMJ, bmp);
								canvas.drawBitmap(
										bmp,
										(vvWidth - vvHeight * 1.0f / videoHeight
												* videoWidth) / 2, 0, null);
							}
						} else {
							bmp = getVerticalBmp(bmpMJ);
							canvas.drawBitmap(bmp, 0, (vvHeight - vvWidth
									* 1.0f / videoWidth * videoHeight) / 2, null);
							bmp = null;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void run() {
			String msg = String.format("Video stream thread is started {0}", this.toString());
			UtilLog.d(LOG_TAG, msg);
			Thread.currentThread().setName("HDVideoStreamManager - Video stream thread");
			while (isThreadRun) {
				// Reset on every pass; set again only when this pass receives a frame with data.
				isVVStreaming = false;
				if (bEnableVideoStream) {
					try {
						// The 30 ms pause per pass caps the loop at about 33 fetches per second.
						Thread.sleep(30);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					Integer frameNum = new Integer(0);
					if (videoStreamData != null && videoStreamData.data!= null) {
						// Clearing len and the first byte lets a fetch that fills nothing show up
						// as len 0.
						videoStreamData.len = 0;
						videoStreamData.data[0] = 0;
					}
					// A zeroed handle, as stopStream leaves it, turns pulling off until
					// startVideoStream succeeds again.
					if (camera.handleConnection == 0) {
						bEnableVideoStream = false;
					} else {
						int iResult = FosSdkJNI.GetVideoData(camera.handleConnection, videoStreamData, 2);
						// A positive result from GetVideoData skips this pass without painting.
						if (iResult > 0) {
							continue;
						}

						if (videoStreamData.len > 0 && videoStreamData.data!= null) {
							isVVStreaming = true;

							// The bitmap is rebuilt when it is missing, recycled or a different
							// size from the frame. copyPixelsFromBuffer needs at least
							// width×height×4 bytes; a 1280x720 frame needs 3,686,400.
							if (VideoBit == null || VideoBit.isRecycled()
									|| videoWidth > 0 && videoHeight > 0
									&& videoWidth <= 2000 && videoHeight <= 2000
									&& videoStreamData.picWidth != videoWidth
									|| videoStreamData.picHeight != videoHeight) {
								if (VideoBit != null && !VideoBit.isRecycled()) {
									VideoBit.recycle();
								}
								if (VideoBit == null || VideoBit.isRecycled()
										|| videoWidth != videoStreamData.picWidth
										|| videoHeight != videoStreamData.picHeight) {

									videoWidth = videoStreamData.picWidth;
									videoHeight = videoStreamData.picHeight;
									msg = String.format("videoWidth: %d, videoHeight: %d", videoWidth, videoHeight);
									UtilLog.d(LOG_TAG, msg);
									try {
										VideoBit = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									}
								}
							}

							// wrap shares the SDK's array without copying. rewind returns the
							// position to 0 after the copy has advanced it.
							buffer = ByteBuffer.wrap(videoStreamData.data);

							VideoBit.copyPixelsFromBuffer(buffer);
							buffer.rewind();

							// The scaled bitmap and the availability flag are published together
							// under lockCanvas, so onDraw never pairs a new flag with an old
							// bitmap.
							synchronized (lockCanvas) {
								canvasBmp = getHorizontalBmp(VideoBit, canvasBmp);
								bDataAvailable = true;
								postInvalidate();
							}

						} else {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// The thread frees both bitmaps on exit, so a stopped view has nothing left to draw.
			if (VideoBit != null && !VideoBit.isRecycled()) {
				VideoBit.recycle();
			}
			if (canvasBmp != null && !canvasBmp.isRecycled()) {
				canvasBmp.recycle();
			}

			msg = String.format("Video stream thread is stopped {0}", this.toString());
			UtilLog.d(LOG_TAG, msg);
		}
	}

}
