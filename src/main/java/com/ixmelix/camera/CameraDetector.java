/*
 * Searches the local network for cameras on a background AsyncTask and reports one not yet known
 * to the current house through a CameraFoundListener. start replaces any unfinished search with a
 * new task; doInBackground repeats the SDK discovery call once a second while the count is not
 * positive and the task is not cancelled, then maps the found nodes into CameraResponse objects.
 * onPostExecute runs on the main thread and hands the result to the listener set beforehand.
 */
package com.ixmelix.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.fos.sdk.FosDiscovery_Node;
import com.fos.sdk.FosSdkJNI;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraDetector {
	public interface CameraFoundListener{
		void onNewCameraFound(CameraResponse camera);
		void onError(String error);
	}

	private FindCameraTask findCameraTask = null;
	private Context context = null;
	DatagramSocket udpSocket = null;
	private Handler handler = new Handler();
	/**
	 * Shared 100-slot output array for the SDK discovery call; its size matches the capacity
	 * passed to Discovery2.
	 */
	private FosDiscovery_Node[]foundCameras=new FosDiscovery_Node[100];
	private List<CameraResponse> cameraList = new ArrayList<CameraResponse>();
	private CameraFoundListener mListener = null;

	public CameraDetector(Context ctx) {
		this.context = ctx;
	}

	public void setCameraFoundListener(CameraFoundListener listener){
		mListener = listener;
	}

	public void start(){

		// cancel(false) does not interrupt the running thread; the old loop stops at its next
		// isCancelled check.
		if(findCameraTask!=null && findCameraTask.getStatus()!= AsyncTask.Status.FINISHED){
			findCameraTask.cancel(false);
			findCameraTask = null;
		}


		findCameraTask = new FindCameraTask();
		// Before Honeycomb execute already runs tasks in parallel; later versions need the
		// thread-pool executor so the search does not wait behind other AsyncTasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			findCameraTask.execute((Void[])null);
		}else{
			findCameraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
	}

	public void stop(){
		if(findCameraTask!=null && findCameraTask.getStatus()!= AsyncTask.Status.FINISHED){
			findCameraTask.cancel(false);
			findCameraTask = null;
		}
	}

	public class FindCameraTask extends AsyncTask<Void, Void, String>{
		private final String BROADCAST_HOST = "255.255.255.255";
		private final String ANY_HOST = "0.0.0.0";
		private final int UDP_SOCKET_PORT = 10000;
		private final int DISCOVERY_PORT = 10000;
		private CameraResponse response = null;
		private boolean success = false;

		@Override
		protected String doInBackground(Void... arg0) {
			House house = Account.getInstance(  ).getHouse( null );

			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiManager.MulticastLock lock = null;
			boolean useTest1 = false;
			try {
				Integer searchCount = new Integer(-1);

				FosSdkJNI.Discovery2(foundCameras, 100, searchCount,2);					
				while( searchCount <= 0 ){
					// Keep searching until a camera is found or the task is cancelled
					if(isCancelled())
					{
						break;
					}
					if(isCancelled())
					{
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) { }
					FosSdkJNI.Discovery2(foundCameras, 100, searchCount, 2);
				}
				if(searchCount > 0){
					// Each camera not matched by IP and port in the house overwrites response, so
					// only the last new camera in the array reaches the listener.
					for(int ii = 0; ii < searchCount; ++ii)
					{
						// Only report cameras the house does not already know about
						if( house.findHDCamera (foundCameras[ii].ip,foundCameras[ii].port) != null ){
							continue;
						}else{
							success = true;
						}
						Log.d("CameraDetector", "Device searched size=" +searchCount+"devType="+foundCameras[ii].type);

						byte data[] = new byte[1];
						data[0] = 0;
						response= new CameraResponse();
						response.cameraName=(null!=foundCameras[ii].name && !foundCameras[ii].name.isEmpty())?foundCameras[ii].name:"";
						response.cameraPort=(foundCameras[ii].port);
						response.mac = foundCameras[ii].mac;
						response.UID=(foundCameras[ii].uid.isEmpty()?"":foundCameras[ii].uid);
						// Device type 0 marks the camera as high definition.
						response.highDef=(0==foundCameras[ii].type);
						response.ip=(foundCameras[ii].ip);
						// A media port of zero or below falls back to the discovered port.
						response.mediaPort=(foundCameras[ii].mediaPort<=0)?foundCameras[ii].port:foundCameras[ii].mediaPort;
						response.deviceType=foundCameras[ii].type;
						response.webPort=(foundCameras[ii].port);
						response.devName=(foundCameras[ii].name.isEmpty()?"":foundCameras[ii].name);
						response.uid = foundCameras[ii].uid.isEmpty() ? "" : foundCameras[ii].uid;
					}
				}
			} catch (Exception e) {
				// Any exception, including one from the house lookup or a node field, is printed
				// and ends the scan, keeping whatever success and response were set so far.
				e.printStackTrace();
			}

			if (useTest1) 
			{ 
				if(lock!=null && lock.isHeld())
					lock.release(); 
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; when no new camera was found nothing is reported unless an
			// error string was returned.
			if( success ){
				Log.d("zaokun","HDdevice onPostExecute CAMEAR port="+response.cameraPort);
				if(mListener!=null) {
					mListener.onNewCameraFound(response);
				}
				return;
			}
			if ((result != null) && (mListener != null))
				mListener.onError(result);
		}

	}
}
