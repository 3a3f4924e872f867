/*
 * Adds a Sonos speaker as one wizard step, running a chain of background tasks. When this step is
 * the wizard's current one, it asks the hub for its four player slots and takes the first marked
 * "open". It then starts a speaker discovery and, in parallel, asks the hub to make the chosen
 * speaker the active player in that slot. On success it makes sure the house has media settings
 * and adds a device with seven named command groups. It saves that device, stores settings
 * locally, opens EditSonosDevice and finishes the wizard activity. The slot index is shared
 * between the tasks through speakerIndex.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.DeviceType;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.MediaSetting;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2SonosPlayerSettingsResponse;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;

import org.priratra.wizardroid.WizardStep;
import org.priratra.wizardroid.persistence.ContextVariable;
import org.json.JSONException;

import com.ixmelix.ItemType;
public class WizardAddSonosDeviceConfigure extends WizardStep {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so getPlayerSettings
     * can already read the wizard's current step from it.
     */
    private WizardAddSonosDevice ctx;
    @ContextVariable
    private String ipAddress;
    @ContextVariable
    private String macAddress;
    @ContextVariable
    private String name;
    @ContextVariable
    private int port;

    private boolean isCurrentPage = false;

    /**
     * Resolved once when the step is built; the media-settings check and the new device both use
     * this same House instance.
     */
    House house = Account.getInstance().getHouse(null);

    ProgressBar progressBar;
    TextView tv;
    /**
     * -1 means there is no free slot or the hub gave no answer, and 0 to 3 is the chosen hub slot.
     * It is written on the first task's background thread and read by SaveSonosDeviceTask, which
     * starts only from that task's onPostExecute, after the value is set.
     */
    private int speakerIndex = -1;

    public WizardAddSonosDeviceConfigure() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_add_sonos_step, container, false);

        this.tv = (TextView) v.findViewById(R.id.textView);
        tv.setText("Configuring your Sonos Player.");

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // Starts the hub query as soon as the view exists; the progress bar stays visible until
        // the first task finishes.
        getPlayerSettings();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onExit(int nExitCode) {

        // Code 0 calls OnStepChanged with null, code 1 goes back to the discovery step, code 2
        // only sets the flag, and any other code does nothing.
        switch (nExitCode) {

            case 0:
                ctx.OnStepChanged(null);
                break;
            case 1:
                ctx.OnStepChanged(WizardAddSonosDeviceDiscovery.class);
                break;
            case 2:
                isCurrentPage = true;
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ctx = (WizardAddSonosDevice) activity;
    }

    private void getPlayerSettings() {
        // Skips the hub query when this step's view is built while another step is current, so hub
        // commands go out only for the visible step.
        Class<? extends WizardStep> stepClass = ctx.GetCurrentStep();
        if (stepClass == null || stepClass != WizardAddSonosDeviceConfigure.class) {
            return;
        }

        AsyncTask<Void, Void, Integer> getPlayerSettings = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Hub2Response smartlincResponse = SmartLincCommandFactory.sonosGetPlayerList();
                // A missing answer is handled like a full hub: -1 leads to the maxSonosPlayers
                // message.
                if (smartlincResponse == null) {
                    speakerIndex = -1;
                    return speakerIndex;
                }
                // Assumes the player-list command always returns this subclass; any other response
                // type would throw ClassCastException on the background thread.
                Hub2SonosPlayerSettingsResponse response = (Hub2SonosPlayerSettingsResponse) smartlincResponse;
                UtilLog.d("Sonos", "Port 0: " + response.getUrl0());
                UtilLog.d("Sonos", "Port 1: " + response.getUrl1());

                String url_0 = response.getUrl0();
                String url_1 = response.getUrl1();
                String url_2 = response.getUrl2();
                String url_3 = response.getUrl3();

                // Pick the first open player slot on the hub.
                speakerIndex = -1;
                // The match is exact and case-sensitive. For example, if url_0 holds a player
                // address and url_1 is "open", the result is 1. If none of the four is "open", or
                // all are null, it stays -1.
                if (url_0 != null && url_0.compareTo("open") == 0) {
                    speakerIndex = 0;
                } else if (url_1 != null && url_1.compareTo("open") == 0) {
                    speakerIndex = 1;
                } else if (url_2 != null && url_2.compareTo("open") == 0) {
                    speakerIndex = 2;
                } else if (url_3 != null && url_3.compareTo("open") == 0) {
                    speakerIndex = 3;
                }
                return speakerIndex;
            }

            @Override
            protected void onPostExecute(Integer speakerIndex) {
                // Hide the progress bar.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // No available slots case.
                if (tv != null && speakerIndex < 0) {
                    String strText = ctx.getString(R.string.maxSonosPlayers);
                    tv.setText(strText);
                }
                else {
                    // Discover Sonos speakers.
                    AsyncTask<Void, Void, Integer> discoverDevices = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // Runs without waiting for any result and without an order relative to
                            // SaveSonosDeviceTask; its return value is ignored.
                            SmartLincCommandFactory.sonosDiscoverDevices(0);
                            return 0;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {

                        }
                    };
                    discoverDevices.execute((Void[]) null);

                    // Set selected Sonos Speaker.
                    SaveSonosDeviceTask task2 = new SaveSonosDeviceTask();
                    // From Honeycomb on, plain execute() uses a serial executor, so the thread
                    // pool lets the save run alongside the discovery task instead of waiting
                    // behind it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        task2.execute();
                }
            }
        };

        // AsyncTask must be started from the UI thread; onCreateView runs there.
        getPlayerSettings.execute((Void[]) null);
    }

    /*
        Fills in the given device as a Sonos player in the given hub slot
        and returns it.
     */
    public Device BuildDevice(Device device, int slot) {
        // Name, MAC, IP and port come from the @ContextVariable fields. The MAC becomes the serial
        // number, which later also sets ixmelixID and is passed as "iid" to the edit screen.
        device.deviceName = name;
        device.serialNumber = macAddress;
        device.deviceType = ItemType.SONOS_PLAYER;
        device.icon = 94;
        device.setProductType(DeviceType.DeviceTypeName(device.deviceType));
        device.setManufacturer("Sonos");
        device.setIP(ipAddress);
        device.setPort(port);
        // Records the hub slot picked in getPlayerSettings, so the device matches the slot the hub
        // was told to use.
        device.setHubPlayerSlot(slot);

        // Create Groups.
        BuildDeviceGroups(device);

        return device;
    }

    private void BuildDeviceGroups(Device dev) {
        // Matches the seven groups added below, numbered 1 to 7.
        dev.configuredGroups = 7;

        for (int i=1; i<=7; i++) {
            // Group numbers map to commands in this order: 1 Play/Pause, 2 Play, 3 Pause, 4 Next,
            // 5 Previous, 6 Volume Up, 7 Volume Down.
            DeviceGroup group = dev.addGroup(i);
            switch (i) {
                case 1:
                    group.groupName = "Play/Pause";
                    break;
                case 2:
                    group.groupName = "Play";
                    break;
                case 3:
                    group.groupName = "Pause";
                    break;
                case 4:
                    group.groupName = "Next";
                    break;
                case 5:
                    group.groupName = "Previous";
                    break;
                case 6:
                    group.groupName = "Volume Up";
                    break;
                case 7:
                    group.groupName = "Volume Down";
                    break;
            }
        }
    }

    public class SaveSonosDeviceTask extends AsyncTask<Void,String,String> {

        ProgressDialog progressDlg = null;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {

            // Set the Sonos speaker.
            Hub2Response response = SmartLincCommandFactory.sonosSetActivePlayer(speakerIndex, macAddress, ipAddress, port);

            // Create the default media settings object if none.
            if (response != null && response.isSuccessed()) {
                // Checked only when the house has no local media settings: it loads them from the
                // cloud and creates a default only if that still yields none. Any exception is
                // printed and ignored, so the device is still added once the hub has accepted it.
                if (house.mediaSettings.size() == 0) {
                    try {
                        house.mediaSettings.loadFromCloud(house);
                        if (house.mediaSettings.size() == 0) {
                            // Create the settings object.
                            MediaSetting mSetting = new MediaSetting(house);
                            mSetting.create();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // "OK" only for a successful hub answer; null makes onPostExecute show sonosNoAnswer
            // and add no device.
            return (response != null && response.isSuccessed()) ? "OK" : null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                if (tv != null)
                    tv.setText(R.string.sonosNoAnswer);
                return;
            }

            // house.addDevice supplies the new device, which BuildDevice then fills for the chosen
            // slot.
            Device dev = BuildDevice(house.addDevice(), speakerIndex);

            UtilLog.d("Sonos", "Added device id:" + String.valueOf(dev.ID));

            dev.setDeviceType();

            // Save device on cloud and in settings.
            SaveWebDataItemTask task = new SaveWebDataItemTask() {

                ProgressDialog progressDlg = null;

                @Override
                protected void onPreExecute() {

                    // The dialog is always created but shown only while the activity is not
                    // finishing; onPostExecute dismisses it if it exists.
                    progressDlg = new ProgressDialog(ctx);
                    progressDlg.setCancelable(false);
                    if (!(ctx.isFinishing())) {
                        progressDlg.show();
                        progressDlg.setMessage("Updating device...");
                    }

                }

                @Override
                protected String doInBackground(WebDataItem... params) {

                    WebDataItem w = params[0];

                    // The base task performs the actual save of the device.
                    super.doInBackground(w);

                    Device d = (Device)w;
                    // Runs after the base save, so the ixmelixID copied from the MAC serial is set
                    // only on the in-memory object, not on what was just sent.
                    d.ixmelixID = d.serialNumber;

                    return null;

                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // Errors from dismissing are swallowed so the settings save and the edit
                        // screen still follow.
                        if (progressDlg != null) {
                            progressDlg.dismiss();
                            progressDlg = null;
                        }
                    }
                    catch(Exception e) {
                    }
                    // Runs after every save attempt, because doInBackground always returns null
                    // and no outcome is checked here.
                    TheApp.getInstance().saveSettingsToLocal();

                    // Start device edit activity.
                    Intent intent = new Intent(getActivity(), EditSonosDevice.class);
                    // The edit screen gets the MAC as "iid" and isWizard set to true;
                    // FLAG_ACTIVITY_CLEAR_TOP is set on the intent.
                    intent.putExtra("iid", macAddress);
                    intent.putExtra("isWizard", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // Closes the wizard once the edit screen has been launched, unless it is
                    // already finishing.
                    if (!(ctx.isFinishing())) {
                        ctx.finish();
                    }
                }

            };

            // Uses the same executor choice as the save task, with the new device as the single
            // parameter that doInBackground reads as params[0].
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dev);
            else
                task.execute(dev);

        }

    }

}
