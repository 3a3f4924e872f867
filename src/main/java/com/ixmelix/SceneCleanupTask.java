/*
 * Background task that removes scenes from the current house when they have no devices, were not
 * added successfully, or still have ID 0. A first pass only selects scenes, so no delete runs
 * while the house's scene list is being iterated. Each selected scene is then deleted, and its
 * blanked schedule is sent through SmartLincManager. Settings are saved locally even after a
 * cancel, and the result is the last JSON or I/O error text, or null.
 */
package com.ixmelix;

import android.os.AsyncTask;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SceneCleanupTask extends AsyncTask<Void, Void, String>
{
    public SceneCleanupTask()
    {
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(Void... params)
    {
        String errors = null;

        Account account = TheApp.getInstance().getAccount();
        if (account != null)
        {
            House house = account.getHouse(null);
            if (house != null)
            {
				List<Scene> scenes = TheApp.getInstance().getAccount().getHouse(null).scenes;
				List<Scene> scenesToRemove = new ArrayList<Scene>();
				
				// collect scenes that are empty or failed to upload
				for (Scene scene : scenes)
				{
					if (isCancelled())
					{
						break;
					}
					if (scene.devices.size() == 0 || !scene.addedSuccess || scene.ID == 0)
					{
						scenesToRemove.add(scene);
					}
				}

				// remove the collected scenes and clear their schedules
				for (Scene scene : scenesToRemove)
				{
					if (isCancelled())
					{
						break;
					}

					try
					{
						// If delete() throws, the schedule reset below is skipped for that scene
						// and the loop continues.
						scene.delete();
						scene.dayMask = 0;
						scene.onTime = "00:00";
						scene.offTime = "00:00";
						scene.timerEnabled = false;
						SmartLincManager.getInstance().setSceneSchedule(house, scene);
					}
					catch (JSONException e)
					{
						errors = e.toString();
						e.printStackTrace();
					}
					catch (IOException e)
					{
						errors = e.toString();
						e.printStackTrace();
					}
					catch (CommException e)
					{
						// CommException is only printed, so it leaves the returned error text
						// unchanged.
						e.printStackTrace();
					}
				}
				
				// save changes we might have made
				TheApp.getInstance().saveSettingsToLocal();
            }
        }

        return errors;
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
}
