/*
 * Runs hub commands off the UI thread. start wraps one CommandInfo and launches the task.
 * doInBackground then sends each command through the SmartLincManager singleton, using the
 * getResult and acceptNak flags fixed at construction or by init, and waits commandInfo.sleepMili
 * after each one. The first exception ends the batch and is returned as an Error; a null result
 * means every command went through.
 */
package com.ixmelix.comm.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;

public class SendCommandTask extends AsyncTask<CommandInfo, String, Error>{
	private House house;
	private boolean getResult=true;
	private boolean acceptNak=false;
	
	
	
	public SendCommandTask(House house) {
		super();
		init(house,true,false);
	}

	public SendCommandTask(House house, boolean getResult,boolean acceptNak) {
		super();
		init(house,getResult,acceptNak);
	}

	public void init(House house, boolean getResult,boolean acceptNak) {
		this.house = house;
		this.getResult=getResult;
		this.acceptNak=acceptNak;
		
	}
	
	@SuppressLint("InlinedApi")
	public void start(CommandInfo cmd) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// lets this task run alongside others.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new CommandInfo[]{cmd});
		}
		else {
			this.execute(new CommandInfo[]{cmd});
		}
	}
	

	@Override
	protected Error doInBackground(CommandInfo... params) {
		if(params!=null){
			for (CommandInfo commandInfo : params) {
				try {
					SmartLincManager.getInstance().sendCommand(house,commandInfo,getResult,acceptNak);
					Thread.sleep(commandInfo.sleepMili);
				} catch (Exception e) {
					return new Error(e.getMessage());
				}
			}
		} else {
			return new Error("No Command");
		}
		return null;
	}	
}
