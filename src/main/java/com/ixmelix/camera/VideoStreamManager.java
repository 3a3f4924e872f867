/*
 * Shows a live feed from a network camera inside an Activity, plays its audio and turns touches on
 * the arrow buttons into pan/tilt commands. startCamera() shows a loading state, and a background
 * thread then checks whether the camera answers on its local address, its remote address or both.
 * startCameraFromUIThread() builds an HD or SD client for the address that answered and connects
 * it. The connection listener asks for video, the video listener starts VideoStreamTask, and that
 * task pulls frames into the surface one at a time. The client field is shared by all of these
 * paths: while it is non-null a session exists and startCamera() does nothing, and stopCamera()
 * clears it again.
 */
package com.ixmelix.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import com.ixmelix.AutoResetEvent;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.camera.video.AVDataClass;
import com.ixmelix.camera.video.CameraClient;
import com.ixmelix.camera.video.HDClient;
import com.ixmelix.camera.video.SDClient;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.WebHelper;
import com.jallevan.sdk.AppThreadPool;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Implements OnTouchListener so that this one instance handles touches on the four arrow buttons,
 * the audio button, the video surface and the frame around it (see onTouch).
 */
public class VideoStreamManager implements View.OnTouchListener {
	/**
	 * The task that is currently pulling frames. startStreaming() replaces it, and stopStreaming()
	 * cancels it and sets it to null.
	 */
	private VideoStreamTask videoStreamTask = null; 
	/**
	 * Read again from the client on every touch. When true, the up and down commands are swapped,
	 * and mirror swaps left and right.
	 */
	private boolean flipped = false;
	private boolean mirror = false;
	private ProgressBar webcamProgress = null;
	private ImageButton cameraUpButton = null;
	private ImageButton cameraDownButton = null;
	private ImageButton cameraLeftButton = null;
	private ImageButton cameraRightButton = null;
	private ImageButton cameraAudioButton = null;
	private ISurfaceView webcamSurface;
	/**
	 * Lock taken by each HD pan/tilt thread, so CGI commands run one at a time even though each
	 * one is started on its own thread.
	 */
	private Object cmdObject = new Object();
	/**
	 * Ids of the four arrow buttons. showCameraControls and hideCameraControls look these up again
	 * through the Activity instead of using the button fields.
	 */
	private int[] cameraControls ={R.id.cameraUpButton,R.id.cameraDownButton,R.id.cameraLeftButton,R.id.cameraRightButton};
	private int[] audioControls ={R.id.buttonInput,R.id.buttonAudio};
	/**
	 * Set by setModel() from the camera type. When false, showCameraControls() hides the arrows
	 * instead of showing them.
	 */
	private boolean showControls = false;
	private boolean webcamUpdated = false;
	private ImageView webcamStatus = null;
	private FrameLayout webcamFrame = null; 
	//=====================================
	//Audio VARs
	AudioTrack audioTrack  = null;
	private boolean isTryingtoConnect = false;
	/**
	 * The fade-out comes from a resource. The fade-in is a zero-length animation from alpha 1 to
	 * 1, which replaces any running or filled fade-out so the buttons are drawn fully opaque
	 * again.
	 */
	private Animation animationFadeOut = null;
	private Animation animationFadeIn = null;
	/**
	 * Only one fade-out is pending at a time: each call to showCameraControls() cancels this timer
	 * and task and makes new ones.
	 */
	private Timer fadeOutTimer  = null;
	private TimerTask fadeoutTask  = null;
	
	/**
	 * Null means there is no session. It is set in startCamera(String) before connect(), so
	 * connection callbacks find a non-null client.
	 */
	private CameraClient client = null;
	private Activity current_view;

	private Camera camera;
	private House house;
	/**
	 * In seconds. The probes pass LOGIN_TIMEOUT*1000.0 as an int, which gives 10000 ms.
	 */
	private static final int LOGIN_TIMEOUT = 10;
	
	/**
	 * Calls setupViews() so that every view field is bound before any other method uses it. The
	 * Activity must already have a content view that contains the ids looked up there.
	 */
	public VideoStreamManager(Activity v, House h, Camera c){
		animationFadeOut = AnimationUtils.loadAnimation(v,R.anim.fadeout);
		animationFadeIn = new AlphaAnimation(1.0f, 1.0f);
		animationFadeIn.setDuration(0);
		current_view = v;
		camera = c;
		house = h;
		setupViews();
	}
	
	/**
	 * A null camera is ignored. Otherwise the camera is replaced and the private startCamera()
	 * runs, which still does nothing while a client exists.
	 */
	public void startCamera(Camera c) {
		if(c != null) {
			camera = c;
			startCamera();
		}
	}
	
	/**
	 * Touches views directly, so it must run on the UI thread. It stops early if the Activity is
	 * gone or already has a client, and it only starts when the camera has an IP.
	 */
	private void startCamera() {
		if(current_view == null || current_view.isFinishing() || client != null) {
			return;
		}
		String cameraIP = camera.getCameraIP();

		if(cameraIP != null) {
			isTryingtoConnect = true;
			// Switches the UI to the loading state. The progress bar stays until showUI() or
			// hideUI() changes it.
			webcamProgress.setVisibility(View.VISIBLE);
			webcamStatus.setVisibility(View.VISIBLE);
			webcamStatus.setImageResource(R.drawable.loading);
			webcamSurface.setVisibility(View.GONE);
			cameraAudioButton.setVisibility(View.INVISIBLE);
			hideCameraControls();
			hideCameraControls();
			
			testCameraLocalOrRemote();
		}
	}
	
	/**
	 * Probes run on the shared pool. When the house is connected remotely, only the remote address
	 * is tried; otherwise the local and remote addresses are tried at the same time. Each probe
	 * requests get_params.cgi with the credentials. The local address wins over the remote one. If
	 * neither answers, no client is created and the views stay as startCamera() left them.
	 */
	private void testCameraLocalOrRemote(){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Two permits, one for each probe, so both probes can run at once.
				Semaphore semTasks = new Semaphore(2, true);
				// Index 0 is the local result and index 1 the remote result. The pool threads
				// write these values and this thread reads them.
				boolean[] cmdResult = {false, false};
				final short LOCAL_AVAILABLE = 0;
				final short REMOTE_AVAILABLE = 1;
				boolean bCanConnect = false;
				Future taskConnectLocal = null;
				Future taskConnectRemote = null;
				String sIP = camera.url.replace("http://", "");
				// Cleared before probing. A remote probe that succeeds sets it to true.
				camera.isRemote = false;
				
				Thread.currentThread().setName("VideoStreamManager - testCameraLocalOrRemote");
				
				// A remote house gets only the remote probe, and taskConnectLocal stays null.
				if(house.connectedRemote) {
					taskConnectRemote = AppThreadPool.getTheadPool(false).submit(new Runnable()  {
						@Override
				        public void run() {
				        	String url = "";
				        	
				        	try {
				        		semTasks.acquire();
				        	} catch (InterruptedException e) {
				        		e.printStackTrace();
				        	}
				        	
				        	try {
				        		// Uri.encode escapes the username and password so that characters
				        		// such as & or = cannot break the query string.
				        		url = String.format("http://%s:%d/get_params.cgi?user=%s&pwd=%s",house.Remote_IP,camera.port,Uri.encode(camera.username),Uri.encode(camera.password));
				        		cmdResult[REMOTE_AVAILABLE] = WebHelper.isUrlAccessable(url, (int)(LOGIN_TIMEOUT*1000.0));
				        		
				        		if(cmdResult[REMOTE_AVAILABLE]==true){
				        		    System.out.println("loginResult[REMOTE_AVAILABLE]"+String.valueOf(cmdResult[REMOTE_AVAILABLE]));
				                    camera.isRemote = true;
				        		}	        		
				        		semTasks.release();
				        	}catch (Exception e){
				        		e.printStackTrace();
				        	}
				        }
					});	
				}else{
				   	taskConnectLocal = AppThreadPool.getTheadPool(false).submit(new Runnable()  {
						@Override
				        public void run() {
				        	String url = "";
				        	
				        	try {
				        		semTasks.acquire();
				        	} catch (InterruptedException e) {
				        		e.printStackTrace();
				        	}
				        	
				        	try {
					        	// Same request as the remote probe, but sent to the camera's own
					        	// host from camera.url.
					        	url = String.format("http://%s:%d/get_params.cgi?user=%s&pwd=%s",sIP,camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
					    		cmdResult[LOCAL_AVAILABLE] = WebHelper.isUrlAccessable(url, (int)(LOGIN_TIMEOUT*1000.0));

					        	if(cmdResult[LOCAL_AVAILABLE]){
	        				    	System.out.println("loginResult[LOCAL_AVAILABLE]"+String.valueOf(cmdResult[LOCAL_AVAILABLE]));
	        				    }		        		
				        		semTasks.release();
				        	}catch (Exception e){
				        		e.printStackTrace();
				        	}
				        }
				   	});

				   	taskConnectRemote = AppThreadPool.getTheadPool(false).submit(new Runnable()  {
						@Override
				        public void run() {
				        	String url = "";
				        	
				        	try {
				        		semTasks.acquire();
				        	} catch (InterruptedException e) {
				        		e.printStackTrace();
				        	}
				        	
				        	try {
				        		url = String.format("http://%s:%d/get_params.cgi?user=%s&pwd=%s",house.Remote_IP,camera.port,Uri.encode(camera.username),Uri.encode(camera.password));
				        		cmdResult[REMOTE_AVAILABLE] = WebHelper.isUrlAccessable(url, (int)(LOGIN_TIMEOUT*1000.0));
				        		
				        		if(cmdResult[REMOTE_AVAILABLE]==true){
				        		    System.out.println("loginResult[REMOTE_AVAILABLE]"+String.valueOf(cmdResult[REMOTE_AVAILABLE]));
                                    camera.isRemote = true;
				        		}	        		
				        		semTasks.release();
				        	}catch (Exception e){
				        		e.printStackTrace();
				        	}
				        }
					});
				}
				
				try {
					// Gives both probes one second. If either has already succeeded by then,
					// nothing below blocks.
					Thread.sleep(1000);
					Date time = new Date(System.nanoTime());
					

					// Neither probe has succeeded yet: wait for the local probe, and wait for the
					// remote one only if the local probe failed. So a local success is never
					// delayed by a slow remote probe.
					if(!(cmdResult[LOCAL_AVAILABLE])&&!(cmdResult[REMOTE_AVAILABLE])) {
						if(taskConnectLocal!=null)taskConnectLocal.get();
						if(!cmdResult[LOCAL_AVAILABLE] && taskConnectRemote!=null)taskConnectRemote.get();
					}
					
					// Local takes precedence. The remote probe is cancelled and isRemote is forced
					// back to false, even if the remote probe had already set it to true.
					if(cmdResult[LOCAL_AVAILABLE]==true) {
						if(taskConnectRemote!=null)taskConnectRemote.cancel(true);
                        camera.isRemote = false;
						bCanConnect = true;
					}else if(cmdResult[REMOTE_AVAILABLE]==true) {
						if(taskConnectLocal!=null)taskConnectLocal.cancel(true);
						camera.isRemote = true;
						bCanConnect = true;
					}

					if(bCanConnect) {
						// Connects to the address that answered: the house's Remote_IP when
						// remote, otherwise the local host.
						startCameraFromUIThread((camera.isRemote ? house.Remote_IP : sIP));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} finally {
					try {
					semTasks.release();
					semTasks.release();
					} catch (Exception ex) {
					}
				}
			}
		}).start();
	}

	/**
	 * The probe thread cannot touch views, so building and connecting the client is posted to the
	 * UI thread.
	 */
	private void startCameraFromUIThread(final String ip) {
		current_view.runOnUiThread(new Runnable() {
            @Override 
            public void run() {
            	startCamera(ip);
            }
        });
	}
	
	/**
	 * Both client types get the same three listener objects. The HD client draws into the surface
	 * itself, while for SD the surface callback is cleared and frames arrive through
	 * VideoStreamTask and onImage. The client is assigned before connect() so onConnection can
	 * call startVideo() on it.
	 */
	private void startCamera(final String ip) {
		if(camera.isHighDef()) {
			HDClient c = new HDClient(ip, camera.port, camera.username, camera.password);
			c.setSurfaceView(webcamSurface);
			c.setConnectionListener(connectionListener);
			c.setAvOpertationListner(opListner);
			c.setReceiveListener(receiveListner);
			client = c;
			client.connect();
		}
		else{//SD Camera.
			// The port is narrowed to short, so values above 32767 wrap to negative numbers, e.g.
			// 40000 becomes -25536.
			SDClient c = new SDClient(ip, (short)camera.port, camera.username, camera.password);
			c.setOnConnectionListener(connectionListener);
			c.setOnAVOpertionChangeListener(opListner);
			c.setOnReceivceListener(receiveListner);
			webcamSurface.setCallback(null);
			client = c;
			client.connect();
		}
	}
	
	/**
	 * Can be called from listener callbacks on any thread, because view changes are posted to the
	 * UI thread. With no client it only cancels the frame task and hides the UI.
	 */
	public void stopCamera() {
		isTryingtoConnect = false;
		if (client != null) {
			try {
				client.disconnect();
				client = null;
			} catch (Exception e) {
			}
			if (current_view != null) {
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						cameraAudioButton.setSelected(false);
					}
				});
			}
		}
		stopStreaming();
		hideUI();
	}

	/**
	 * Runs setModel() on the UI thread once video is enabled, so the arrow controls match the
	 * camera type.
	 */
	private void showUI() {
		if (current_view != null && !current_view.isFinishing()) {
			current_view.runOnUiThread(new Runnable() {
				public void run() {
					webcamProgress.setVisibility(View.INVISIBLE);
					cameraAudioButton.setVisibility(View.VISIBLE);
					webcamSurface.setVisibility(View.VISIBLE);
					webcamStatus.setVisibility(View.GONE);
					setModel();
				}
			});
		}

	}

	/**
	 * Clears the surface bitmap and hides every control, but leaves the status image visible, so
	 * the last status icon (loading or no video) stays on screen.
	 */
	private void hideUI() {
		if (current_view != null && !current_view.isFinishing()) {
			current_view.runOnUiThread(new Runnable() {
				public void run() {
					webcamProgress.setVisibility(View.INVISIBLE);
					webcamStatus.setVisibility(View.VISIBLE);
					webcamSurface.setVisibility(View.GONE);
					webcamSurface.setBitmapImage(null);
					cameraAudioButton.setVisibility(View.GONE);
					hideCameraControls();
					cameraUpButton.setVisibility(View.INVISIBLE);
					cameraDownButton.setVisibility(View.INVISIBLE);
					cameraLeftButton.setVisibility(View.INVISIBLE);
					cameraRightButton.setVisibility(View.INVISIBLE);
				}
			});
		}

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startStreaming() {
		// Cancels any unfinished earlier task so that only one loop is pulling frames from the
		// client.
		if(videoStreamTask != null && videoStreamTask.getStatus() != AsyncTask.Status.FINISHED) {
			videoStreamTask.cancel(true);
			videoStreamTask = null;
		}
		videoStreamTask = new VideoStreamTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On API 11 and later, the task runs on the pool executor, so its endless loop does
			// not block other AsyncTasks on the default serial executor.
			videoStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{null});
		} else {
			videoStreamTask.execute(new Void[]{null});
		}
	}
	
	/**
	 * cancel(true) interrupts doInBackground. onCancelled then clears running and signals
	 * resetEvent, so the loop cannot stay blocked. A null or finished task is left alone.
	 */
	private void stopStreaming() {
		try {
		if(videoStreamTask != null && videoStreamTask.getStatus() != AsyncTask.Status.FINISHED) {
			videoStreamTask.cancel(true);
			videoStreamTask = null;
		}
		} catch(NullPointerException e) {
			Log.d("Video Stream Task", "Canceled");
		}
	}
/*-------------------------------Listeners------------------------------*/
	CameraListeners.OnConnectionListener connectionListener = new CameraListeners.OnConnectionListener() {
		@Override
		public void onDisconnect(final int error) {
			System.out.println("Disconnect");
			stopCamera();
			current_view.runOnUiThread(new Runnable() {
				public void run() {
					if(error != 0) {
						webcamStatus.setImageResource(R.drawable.novideo);
					}
				}
			});
		}

		@Override
		public void onConnection(int result) {
			if (result == 0 && !current_view.isFinishing()) {
				System.out.println("Connection Success");
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						setModel();

					}
				});
				if (client != null) {
					client.startVideo();
				}
			} else {
				stopCamera();
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						webcamStatus.setImageResource(R.drawable.novideo);
						webcamStatus.setVisibility(View.VISIBLE);
					}
				});

			}
		}
	};
	
	CameraListeners.OnAVOperationChangeListener opListner = new CameraListeners.OnAVOperationChangeListener() {
		@Override
		public void onVideoEnabled(boolean result) {
			// The video stream has started: begin pulling frames and show the surface. On false,
			// the task stops and the surface, progress bar and arrows are hidden.
			if(result)  {
				startStreaming();
				showUI();
			}
			else {
				stopStreaming();
				current_view.runOnUiThread(new Runnable() {
					public void run() {
						webcamProgress.setVisibility(View.INVISIBLE);
						webcamSurface.setVisibility(View.INVISIBLE);
						webcamStatus.setVisibility(View.GONE);
						hideCameraControls();
					}
				});
			}
		}
		@Override
		public void onTalkEnabled(boolean result) {
		}
		
		@Override
		public void onAudioEnabled(boolean result) {
			if(result) {
				current_view.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						  8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						  AudioFormat.ENCODING_PCM_16BIT, 0x00000C000, AudioTrack.MODE_STREAM);
				if(audioTrack.getState()== AudioTrack.STATE_INITIALIZED 
						|| audioTrack.getState()== AudioTrack.STATE_NO_STATIC_DATA)
				audioTrack.play();
			}
			else {
				// Releasing the track and setting it to null makes onAudio drop any later buffers.
				if(audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
				current_view.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			}
		}
	};
	
	CameraListeners.OnReceiveListener receiveListner = new CameraListeners.OnReceiveListener()
	{
		@Override
		public void onImage(Bitmap bmpImage) {
			Bitmap tmp = webcamSurface.getBitmapImage();
			webcamSurface.setBitmapImage(bmpImage);
			if(tmp != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tmp.recycle();
			}
		}

		@Override
		public void onAudio(AVDataClass.AUDIO audioBuf) {
			try{
				if (audioTrack != null && audioBuf != null) {
					audioTrack.write(audioBuf.pData, 0, audioBuf.uiDataLen);
					audioTrack.flush();
				}
			}catch (Exception e){Log.d("Camera Audio","On Audio Error");}
			if (audioBuf != null) {
				audioBuf.pData = null;
			}
		}
	};
/*-------------------------------Listeners------------------------------*/

	private class VideoStreamTask extends AsyncTask<Void, Bitmap, String>  {
		/**
		 * Starts unsignalled. onProgressUpdate signals it after drawing, and onCancelled and
		 * onPostExecute signal it as well so a waiting loop is released.
		 */
		AutoResetEvent resetEvent = new AutoResetEvent(false);
		/**
		 * Set in onPreExecute on the UI thread before doInBackground reads it.
		 */
		public boolean running = false;
		@Override
		protected void onPreExecute() {
			running = true;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			while(running) {
			    try {
					if(client != null) {
						if(client != null)
						{
						  Bitmap frame = client.getNextFrame();
						  
						  if(frame != null) {
								publishProgress(new Bitmap[] { frame });
								resetEvent.waitOne(-1);
							} else { 
								Thread.sleep(100);
							}	
						}	
					} else {
						running = false;
					}
				} catch (Exception e) {
					running = false;;
				}	
			}
			return null;
		}
	    @Override
	    protected void onProgressUpdate(Bitmap... values) {
	    	Bitmap tmp = webcamSurface.getBitmapImage();
	    	webcamSurface.setBitmapImage(values[0]);
			if(tmp != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tmp.recycle();
			}
			resetEvent.set();
	    }
	    @Override
	    protected void onCancelled(String result) { 
	    	running = false;
	    	resetEvent.set();
	    }
	    @Override
		protected void onPostExecute(String result) {
	    	running = false;
	    	resetEvent.set();
	    }
	}
	

	private static final int NO_FLIP = 0;
	private static final int VERTICAL_FLIP = 1;
	private static final int HORIZONTAL_FLIP = 2;	
	private static final int VERTICAL_HORIZONTAL_FLIP = 3;
		
	/**
	 * Maps the SD firmware version to a model number: "11.22." or "11.37." gives 75790, "11.25."
	 * gives 75791, and "1.4." or any HD camera gives 2864226; anything else gives 0. For an HD
	 * client sys_ver stays "0", so only the isHighDef() branch applies. If the SD client returns a
	 * null version, neither the controls nor the model are updated.
	 */
	private void setModel() {	
		if (current_view == null || current_view.isFinishing() || camera == null || client == null) {
			return;
		}
		String sys_ver = "0";
		int ver = 0;
		if(client instanceof SDClient) {
			sys_ver = ((SDClient)client).getCameraVersion();
		} 
		if(sys_ver != null) {
			if (sys_ver.startsWith("11.22.") || sys_ver.startsWith("11.37.")) {
				ver = 75790;
			} else if (sys_ver.startsWith("11.25.")) {
				ver = 75791;
			} else if(sys_ver.startsWith("1.4.")) {
				ver = 2864226;
			} 
			else if (camera.isHighDef()) {
				ver = 2864226;
			}
			// Arrows are offered only to HD cameras or to cameras whose view CGI contains "video".
			if (camera.viewCgi.contains("video") || camera.isHighDef()) {		
				showControls = true;
				showCameraControls();
			}else{ 
				showControls = false;
				hideCameraControls();
			}
			// The camera is saved only when the model changes. For example, a stored 0 with
			// version "11.25.1" becomes 75791. A nonzero stored model that no longer matches is
			// overwritten, even with 0.
			if ((camera.model == 0 && ver != 0) || (camera.model != 0 && camera.model != ver)) {
				camera.model = ver;
				new SaveWebDataItemTask() {}.execute(new WebDataItem[] { camera });
			} 			
		}
	}
	
	private void setupViews() {
		setupViews(current_view);
	}
	
	/**
	 * Rebinds every view field from the given Activity and makes this object their touch listener.
	 * The webcam frame's parent must use LinearLayout params, or the cast below throws.
	 */
	public void setupViews(Activity activity) {
		//Camera Controls..
		hideCameraControls();
		cameraUpButton = (ImageButton)activity.findViewById(R.id.cameraUpButton);
		cameraDownButton = (ImageButton)activity.findViewById(R.id.cameraDownButton);
		cameraLeftButton = (ImageButton)activity.findViewById(R.id.cameraLeftButton);
		cameraRightButton = (ImageButton)activity.findViewById(R.id.cameraRightButton);
		cameraAudioButton = (ImageButton)activity.findViewById(R.id.buttonAudio);

		cameraUpButton.setOnTouchListener(this);
		cameraDownButton.setOnTouchListener(this);
		cameraLeftButton.setOnTouchListener(this);
		cameraRightButton.setOnTouchListener(this);
		cameraAudioButton.setOnTouchListener(this);
		
		webcamSurface = (ISurfaceView)activity.findViewById(R.id.webcamSurface);
		webcamSurface.setOnTouchListener(this);
		webcamSurface.setBitmapImage(null);
		
		webcamProgress = (ProgressBar)activity.findViewById(R.id.webcamProgress);
		
		webcamStatus = (ImageView)activity.findViewById(R.id.webcamProgressImage);
		webcamFrame = (FrameLayout)activity.findViewById(R.id.webcamFrame);
		webcamFrame.setOnTouchListener(this);
		
		// The display size comes from current_view even when another Activity is passed in.
		Display display = current_view.getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		// The frame is sized to the full display width with a 3:4 height, e.g. 1080 px wide gives
		// 810 px high.
		float ratio = 3.0f/4.0f;
		int height = Math.round(width * ratio);
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams)webcamFrame.getLayoutParams();
		layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParam.width = width;
		layoutParam.height = (int)(width * ratio);
		webcamFrame.setLayoutParams(layoutParam);
	}

	/**
	 * Shows the four arrows, cancelling their animations, and resets opacity with the zero-length
	 * fade-in. It then starts a 5-second timer that fades out the arrows and the audio button.
	 * Each call restarts that timer, so tapping the video keeps the controls visible.
	 */
	private void showCameraControls() {
		if (current_view == null || current_view.isFinishing()) {
			return;
		}

		if(!showControls)
			{
				hideCameraControls();
			}
		else
			{
				for (int id : cameraControls)
				{
					View vw = current_view.findViewById(id);
					if(vw != null)
					{
						ImageButton btn = (ImageButton) vw;
						Animation anim;
						if ((anim = btn.getAnimation()) != null) {
							anim.cancel();
						}
						btn.setVisibility(View.VISIBLE);
					}
				}

				// Visibility was just set to VISIBLE above, so this check is true whenever the up
				// button was found.
				if (cameraUpButton.getVisibility() != View.INVISIBLE
						&& cameraUpButton.getVisibility() != View.GONE) {
					cameraUpButton.startAnimation(animationFadeIn);
					cameraDownButton.startAnimation(animationFadeIn);
					cameraLeftButton.startAnimation(animationFadeIn);
					cameraRightButton.startAnimation(animationFadeIn);
					cameraAudioButton.startAnimation(animationFadeIn);
				}

				if (fadeOutTimer != null) {
					fadeOutTimer.cancel();
					fadeOutTimer = null;
				}
				fadeOutTimer = new Timer();

				if (fadeoutTask != null) {
					fadeoutTask.cancel();
					fadeoutTask = null;
				}
				fadeoutTask = new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so starting animations is
						// posted to the UI thread.
						current_view.runOnUiThread(new Runnable() {

							@Override
							 public void run() {
								if (cameraUpButton.getVisibility() != View.INVISIBLE && cameraUpButton.getVisibility() != View.GONE) {

									// fillAfter keeps the buttons at the fade's final alpha. Their
									// visibility stays VISIBLE, so they still receive touches.
									animationFadeOut.setFillAfter(true);

									cameraUpButton.startAnimation(animationFadeOut);
									cameraDownButton.startAnimation(animationFadeOut);
									cameraLeftButton.startAnimation(animationFadeOut);
									cameraRightButton.startAnimation(animationFadeOut);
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
	
	/**
	 * Posted to the UI thread, so it can be called from any thread. Only the four arrow buttons
	 * are made invisible; the audio button is not changed here.
	 */
	private void hideCameraControls() {
		try {
	    	if(current_view != null) {
	    		current_view.runOnUiThread(new Runnable() {
	    			public void run() {
	    				Animation anim;
	    				for (int id : cameraControls) {
	    					if((anim = current_view.findViewById(id).getAnimation()) != null) {
	    						anim.cancel();
	    					}
	    					((ImageButton)(current_view.findViewById(id))).setVisibility(View.INVISIBLE);    					
	    				}
	    			}
                });			
	    	}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Ignored when there is no client. HD cameras get each command as a CGI request on a new
	 * thread, serialised by cmdObject. SD cameras forward the command to the client's control
	 * listener if one is set. Unknown values are treated as stop.
	 */
	private void onCameraControl(int control) {
		if(client == null) {
			return;
		}
		
		switch(control) {
			case Camera.CAMERA_DOWN:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveDown");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveDown();
							}			
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzDown();
				}
				break;
			case Camera.CAMERA_UP:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveUp");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveUp();
			    			}			
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzUp();
				}
				break;
			case Camera.CAMERA_LEFT:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveLeft");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveLeft();
			    			}		
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzLeft();
				}
				break;
			case Camera.CAMERA_RIGHT:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveRight");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveRight();
			    			}			
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzRight();
				}
				break;
			case Camera.CAMERA_STOP:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveStop");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveStop();
			    			}
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzStop();
				}
				break;
			default:
				if(camera.isHighDef()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("VideoStreamManager - cgi.PTZMoveStop");
							synchronized (cmdObject) {
								CameraHDCGI cg = new CameraHDCGI(camera);
								cg.PTZMoveStop();
			    			}
						}					
					}).start();	
				} else {
					if(client.mCameraControlListener != null)
						client.mCameraControlListener.ptzStop();
				}
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		
		if(client != null && client.mCameraPropertiesListener != null) {
			flipped = client.mCameraPropertiesListener.isCameraFlipped();
			mirror = client.mCameraPropertiesListener.isCameraMirrored();
		}
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(v == cameraUpButton) {
				if(flipped)
					onCameraControl(Camera.CAMERA_DOWN);
				else
					onCameraControl(Camera.CAMERA_UP);
				cameraUpButton.setImageResource(R.drawable.btn_cam_up_pressed);
			}
			else if(v == cameraDownButton) {
				if(flipped)
					onCameraControl(Camera.CAMERA_UP);
				else
					onCameraControl(Camera.CAMERA_DOWN);
				cameraDownButton.setImageResource(R.drawable.btn_cam_down_pressed);
			}
			else if(v == cameraLeftButton) {
				if(mirror)
					onCameraControl(Camera.CAMERA_RIGHT);
				else
					onCameraControl(Camera.CAMERA_LEFT);
				cameraLeftButton.setImageResource(R.drawable.btn_cam_left_pressed);
			}
			else if(v == cameraRightButton) {
				if(mirror)
					onCameraControl(Camera.CAMERA_LEFT);
				else
					onCameraControl(Camera.CAMERA_RIGHT);
				cameraRightButton.setImageResource(R.drawable.btn_cam_right_pressed);
			} else {
				return ret;
			}
			ret = true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			// The audio button toggles on release, and its selected state decides between starting
			// and stopping audio. It is not in the chain below, so it falls through to the final
			// else and returns false.
			if(v == cameraAudioButton)
				{
				cameraAudioButton.setSelected(!cameraAudioButton.isSelected()); 
				if(cameraAudioButton.isSelected())
					{
					if(client != null)client.startAudio();
					}
				else 
					{
					if(client != null)client.stopAudio();
					}
				}

			if(v == cameraUpButton) {
				onCameraControl(Camera.CAMERA_STOP);
				cameraUpButton.setImageResource(R.drawable.btn_cam_up_normal);
			}
			else if(v == cameraDownButton) {
				onCameraControl(Camera.CAMERA_STOP);
				cameraDownButton.setImageResource(R.drawable.btn_cam_down_normal);
			}
			else if(v == cameraLeftButton) {
				onCameraControl(Camera.CAMERA_STOP);
				cameraLeftButton.setImageResource(R.drawable.btn_cam_left_normal);
			}
			else if(v == cameraRightButton) {
				onCameraControl(Camera.CAMERA_STOP);
				cameraRightButton.setImageResource(R.drawable.btn_cam_right_normal);
			}
			else if(v == webcamSurface || v == webcamFrame) {
				// Tapping the video starts the camera when there is no connected client. Otherwise
				// it shows the controls again and restarts their fade timer.
				if(client != null && client.isConnected() == false || client == null) {
					startCamera();
				} else {
					showCameraControls();
				}
			} else {
				return ret;
			}
			ret = true;
		}
		return ret;
	}
}
