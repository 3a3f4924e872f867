/*
 * Watches a hub's buffer after a scene command and sorts each responding device into success,
 * failure or not-a-member lists. start() runs a background task that polls the buffer status,
 * matches hex messages in it, and records device ids through logDevice. Polling ends on a quiet
 * timeout, on a repeat report once cleanup is flagged, on a failed read, or on cancellation. The
 * listener then gets onSuccess or onFailure, or onStop if stop() cancels a running task.
 */
package com.ixmelix.ui.scene;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ui.StatusableItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneMonitor {
	/**
	 * Milliseconds without a newly logged device before polling gives up, used until a
	 * cleanup-complete or cleanup-cancelled message is seen; after that the limit is 3000.
	 */
	private int TIMEOUT = 30000;
	private House house = null;
	private int groupNum = 0;
	private Scene scene = null;
	private MonitorSceneTask monitorTask = null; 
	/**
	 * Six-hex-character device ids, cleared in onPreExecute, filled by logDevice and read in
	 * onPostExecute to choose the callback.
	 */
	private ArrayList<String> successList = new ArrayList<String>();
	private ArrayList<String> failedList = new ArrayList<String>();
	private ArrayList<String> notMemberList = new ArrayList<String>();
	private OnSceneMonitorEventListener listener = null;
	private StatusableItem item = null;
	private StatusableItem lastItem = null;
	
	public interface OnSceneMonitorEventListener {
		public void onSuccess();
		public void onFailure();
		public void onStop();
	}
	/**
	 * Keeps the previous item so callers can read both the old and new one after a change.
	 */
	public void setItem(StatusableItem item) {
		this.lastItem = this.item;
		this.item = item;
	}
	public StatusableItem getItem() {
		return item;
	}
	public StatusableItem getLastItem() {
		return lastItem;
	}
	/**
	 * Read only when the task builds its failure pattern, so a change affects the next start() and
	 * not a task already polling.
	 */
	public void setGroupNum(int groupNum) {
		this.groupNum = groupNum;
	}
	public SceneMonitor(Scene scene) {
		house = scene.house;
		groupNum = scene.group;
		this.scene = scene;	
	}
	/**
	 * The listener is set before stop() runs, so a task still in progress reports onStop to the
	 * new listener. On HONEYCOMB and later the thread pool executor lets this task run alongside
	 * other AsyncTasks.
	 */
	@SuppressLint("NewApi")
	public void start(OnSceneMonitorEventListener listener) {
		this.listener = listener;
		
		stop();

		
		monitorTask = new MonitorSceneTask();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);					
		} else {
			monitorTask.execute((Void[])null);
		}

	}
	/**
	 * Does nothing once the task has finished. A cancelled AsyncTask skips onPostExecute, so
	 * onStop is the only callback in that case.
	 */
	public void stop() {
		if (monitorTask != null) {
			if (monitorTask.getStatus() != AsyncTask.Status.FINISHED) {
				if (listener != null) {
					listener.onStop();
				}
				monitorTask.cancel(true);
				monitorTask = null;
			}
		}		
	}

	
	
	private class MonitorSceneTask extends AsyncTask<Void, String, Void> {
		private boolean isCleanupComplete = false;
		private long lastResponse = 0;
		@Override
		protected void onPreExecute() {
			successList.clear();
			failedList.clear();
			notMemberList.clear();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			isCleanupComplete = false;
			Pattern cleanupComplete = Pattern.compile("025806");
			Pattern cleanupCancelled = Pattern.compile("025815");
			String s = null;
			// For groupNum 3 this matches "025603" followed by six hex characters, which are the
			// device id.
			Pattern failure = Pattern.compile(String.format("0256%02X[0-9A-Fa-f]{6}", groupNum));
			// A match is 22 characters: the id is characters 4 to 10, the flag byte 16 to 18 and
			// cmd2 20 to 22.
			Pattern success = Pattern.compile("0250[0-9A-Fa-f]{18}");
			boolean bRun = true;
			if(house != null) {			
				try {										
					if(house.hubType == 1) {
						// Send "M=1" before reading buffstatus
						SmartLincManager.httpRequest(house.IP, house.port, "1?XB=M=1", "POST", null, house.authentication, true,3000);	
					}	
				} catch (Exception e2) {}					
				
				s = getBuffstatus();	
				lastResponse = getTimestamp();
				// A null buffer status, from a short reply or a failed request, ends polling, and
				// onPostExecute still runs.
				while (s != null && bRun) {
					if (isCancelled()) {
						bRun = false;
						break;
					}
					long now = getTimestamp();
					String d = s;
					s += d;
					Matcher successMatcher = success.matcher(s);
					Matcher failureMatcher = failure.matcher(s);                					
					Matcher cleanupCompleteMatcher = cleanupComplete.matcher(s);
					Matcher cleanupCancelledMatcher = cleanupCancelled.matcher(s);

					// cleanup failure reports for this group
					while (failureMatcher.find()){
						String ixmelixId = failureMatcher.group().substring(6);
						// Returns only when a newly logged device arrives after cleanup was
						// flagged.
						if (logDevice(ixmelixId, false) && isCleanupComplete) {
							return null;
						}
					}
					while(successMatcher.find()) {
						String ixmelixId = successMatcher.group().substring(4,10);
						String flagByte = successMatcher.group().substring(16,18);
						String cmdByte = successMatcher.group().substring(20,22);
						
						int flags = Integer.parseInt(flagByte, 16);
						int cmd2 = Integer.parseInt(cmdByte, 16);

						// Check type of message
						if ((flags & 0x40) == 0x40) {
							boolean logged;
							// 111xxxxx flags with cmd2 FF count as a failure
							if((flags & 0xE0) == 0xE0 && ((cmd2 & 0xFF) == 0xFF)) {
								logged = logDevice(ixmelixId, false);							
							} else {
								logged = logDevice(ixmelixId, true);	
							}
							if (isCleanupComplete && logged) {
								return null;
							}												
						}
					}												
					// lastResponse moves forward only when logDevice records a device, so repeated
					// old messages do not extend the wait.
					if (now-lastResponse > (isCleanupComplete ? 3000 : TIMEOUT)) {
						return null;
					} 
					if (cleanupCompleteMatcher.find() || cleanupCancelledMatcher.find()) {
						isCleanupComplete = true;										
					}
					try {
						// Polling slows to every 500 ms after cleanup is flagged and runs every
						// 200 ms before that.
						if (isCleanupComplete) {
							Thread.sleep(500);	
						} else {
							Thread.sleep(200);
						}
					} catch (Exception e1){}

					s = getBuffstatus();						
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A timeout before cleanup is flagged reports success even when failures were logged.
			if ((failedList.size() > 0 || notMemberList.size() > 0 ) &&  isCleanupComplete ) {
				// not a complete success so...
				if (listener != null) {
					listener.onFailure();
				}
			} else {
				if (listener != null) {
					listener.onSuccess();
				}
			}
			
			super.onPostExecute(result);
		}
		private String getBuffstatus() {
			String xml = null;
			final String bs1 = "<BS>";
			final String bs2 = "</BS>";
			try {						
				int bsStart = -1;
				int bsEnd = -1;
				// For hubType above 1, the command factory's result is wrapped in BS tags so the
				// same extraction below works for both hub types.
				if(house.hubType > 1) {
					xml = bs1 + SmartLincCommandFactory.getBuffStatus() + bs2;					
				} else {
					xml = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "buffstatus.xml", 1,3000);
				}
				if(xml != null && xml.length() > 21) {
					bsStart = xml.indexOf(bs1);
					bsEnd = xml.indexOf(bs2);
					xml = xml.substring(bsStart+bs1.length(), bsEnd);
				} else {
					xml = null;
				}
			} catch (Exception e){
				e.printStackTrace();
				xml = null;
			}
			return xml;
		}	
		private long getTimestamp() {
			return System.nanoTime() / 1000000;
		}
		/**
		 * Returns true only when the id is not yet in the list for this outcome. A device outside
		 * the scene goes to notMemberList instead of successList or failedList.
		 */
		private boolean logDevice(String ixmelixId, boolean success) {
			if(success) {
				if(!successList.contains(ixmelixId)) {
					lastResponse = getTimestamp();
					
					if (scene.findSceneDevice(ixmelixId) == null) {
						if (!notMemberList.contains(ixmelixId)) {
							notMemberList.add(ixmelixId);
						}
						return true;
					} else {
						successList.add(ixmelixId);
						return true;						
					}
				}
			} else {
				if(!failedList.contains(ixmelixId)) {
					lastResponse = getTimestamp();
					
					if (scene.findSceneDevice(ixmelixId) == null) {
						if (!notMemberList.contains(ixmelixId)) {
							notMemberList.add(ixmelixId);
						}
						return true;
					} else {
						failedList.add(ixmelixId);
						return true;						
					}							
				}

			}
			return false;			
		}

			
	}
	
}
