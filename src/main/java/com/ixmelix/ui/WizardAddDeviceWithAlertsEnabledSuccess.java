/*
 * Final step of the add-device wizard for devices that send alerts. It shows the device's name and
 * the e-mail and SMS recipients, plus a sensor/relay choice for IO_LINC devices, and lets each
 * value be edited in a child activity. On Next it builds a set of Alert objects for the device
 * type from those fields, reusing any alert the device already holds for a state, and passes them
 * with the device to CreateAlertsTask. The task saves the device and alerts on a background
 * thread, sets each alert's enabled flag through SmartLincManager and saves settings locally.
 * Afterwards showConfirmAccount lists any unapproved contacts reported by the first alert and then
 * opens WizardAlertTest.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import com.ixmelix.ItemType;
/**
 * Activity launched with the extras "devtype" and "devid"; the three text fields it holds become
 * the recipients and device name used by every alert built on Next.
 */
public class WizardAddDeviceWithAlertsEnabledSuccess extends ChildActivity  {

    /**
     * Type code from the "devtype" extra, defaulting to ItemType.LEAK_SENSOR; it picks the title
     * and which alert set the Next button builds, while the row visibility in onCreate tests
     * device.deviceType instead.
     */
    private int deviceType;
    /**
     * Id from the "devid" extra, used to find the device in the account's house and passed on
     * unchanged to WizardAlertTest.
     */
    private String deviceID;
    /**
     * First alert handed to CreateAlertsTask, assigned in doInBackground; showConfirmAccount reads
     * its unApprovedContacts, so it only holds a value once a task has run.
     */
    private Alert baseAlert;
    private Device device = null;
    /**
     * Most recent task started by the Next button; each tap creates and starts a new one.
     */
    private CreateAlertsTask createAlertsTask = null;
    /**
     * Set by the Next button when the name field differs from device.deviceName, telling the task
     * to send a second device.update after the alerts.
     */
    private boolean deviceNameChanged = false;
    private TextView emailField;
    private TextView smsField;
    private TextView nameField;
    private TextView txtEditSettings = null;

    /**
     * Reads the extras, finds the device, adjusts views by type, wires the listeners and then
     * fills the fields; the Next listener reads the fields only at tap time, so filling them last
     * is enough.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // ChildActivity's three-argument onCreate receives the layout id here; every findViewById
        // below depends on that layout being in place.
        super.onCreate( savedInstanceState, R.layout.wizard_add_device_with_alerts_enabled_success, true );

        Intent intent = getIntent();
        deviceType = intent.getIntExtra("devtype", ItemType.LEAK_SENSOR);
        deviceID = intent.getStringExtra( "devid" );

        // The device is found by id in the house returned for a null argument, and the lines that
        // follow dereference it, so the id must match a device there.
        device = ( (TheApp) getApplication() ).getAccount().getHouse( null ).getDevice( deviceID );

        txtEditSettings = ( TextView ) findViewById( R.id.txtEditSettings );
        // Sensors get the sensor-specific text; other devices keep the text from the layout.
        if( device.isSensor() ){
            txtEditSettings.setText( getString( R.string.successSensorMsg ) );
        };

        // Only four type codes set a title; motion sensors and any other code keep the activity's
        // default title.
        if( deviceType == ItemType.LEAK_SENSOR )
            setTitle( R.string.setupLeak );
        else if( deviceType == ItemType.SMOKE_SENSOR )
            setTitle( R.string.setupSmoke );
        else if( deviceType == ItemType.OPEN_CLOSE_SENSOR )
            setTitle( R.string.setupOpenClose );
        else if( deviceType == ItemType.IO_LINC )
            setTitle( R.string.setupIOLinc );

        nameField = (TextView) findViewById( R.id.nameField );
        emailField = (TextView) findViewById( R.id.emailField );
        smsField = (TextView) findViewById( R.id.smsField );

        // The sensor/relay rows stay visible only for IO_LINC devices, judged here by the device's
        // own deviceType rather than the extra.
        if( device.deviceType != ItemType.IO_LINC ){
            findViewById( R.id.statusSensorRow ).setVisibility( View.GONE );
            findViewById( R.id.statusRelayRow ).setVisibility( View.GONE );
        }
        else{
            // Set relay as sensor by default
            device.humidity = true;

            // Rows and their labels share the same two listeners, so tapping any part of a row
            // flips device.humidity and moves the check mark.
            findViewById( R.id.statusSensorRow ).setOnClickListener( onStatusSensor );
            findViewById( R.id.statusRelayRow ).setOnClickListener( onStatusRelay );
            findViewById( R.id.statusSensorLabel ).setOnClickListener( onStatusSensor );
            findViewById( R.id.statusRelayLabel ).setOnClickListener( onStatusRelay );
            // humidity has just been set to true, so on create this branch always runs and the
            // sensor check is the one shown.
            if( device.humidity ){
                findViewById( R.id.sensorRowCheck ).setVisibility( View.VISIBLE );
                findViewById( R.id.relayRowCheck ).setVisibility( View.INVISIBLE );
            }
            else{
                findViewById( R.id.sensorRowCheck ).setVisibility( View.INVISIBLE );
                findViewById( R.id.relayRowCheck ).setVisibility( View.VISIBLE );
            }
        }

        // set handler for the Next button
        Button testAlert = (Button) findViewById( R.id.btnNext );
        // Builds the alert set for the chosen type and starts CreateAlertsTask; a type code
        // matching none of the five branches makes the tap do nothing.
        testAlert.setOnClickListener( new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick( View v ) {
                Account.getInstance().getHouse( null );
                // A changed name is written to the device at once so every alert subject built
                // below uses it; saving the device itself is left to the task through the flag.
                String devName = nameField.getText().toString();
                if( !devName.equals( device.deviceName ) ){
                    device.deviceName = devName;
                    deviceNameChanged = true;
                }

                // Leak set: the wet and dry alerts reuse the device's alerts for their states
                // through getAlertFromState or addAlert, while the two heartbeat alerts are always
                // new objects with push enabled and no recipients.
                if( deviceType == ItemType.LEAK_SENSOR ) {
                    // Names join the device id and a suffix, so an id of 1A2B3C gives
                    // "1A2B3C_Wet".
                    String alertName = device.ixmelixID + "_Wet";
                    Alert alert = device.getAlertFromState("1102");
                    if( alert == null )
                        alert = device.addAlert();
                    alert.deviceState = "1102";
                    alert.alertName = alertName;
                    alert.alertSubject = getString(R.string.leak_detected) + device.deviceName;
                    alert.alertBody = alert.alertSubject + getString(R.string.email_footer);
                    // notifyList is cleared before adding recipients so a reused alert ends up
                    // with just the two current field values instead of collecting old ones.
                    alert.notifyList.clear();

                    // Each field's whole text is passed as one string; how it is split or checked
                    // is left to Alert.addRecipients.
                    alert.addRecipients( emailField.getText().toString() );
                    alert.addRecipients( smsField.getText().toString() );

                    alert.pnsEnabled = true;

                    alertName = device.ixmelixID + "_Dry";
                    Alert alert2 = device.getAlertFromState("1101");
                    if( alert2 == null )
                        alert2 = device.addAlert();
                    alert2.deviceState = "1101";
                    alert2.alertName = alertName;
                    alert2.alertSubject = getString(R.string.leak_end) + device.deviceName;
                    alert2.alertBody = alert2.alertSubject + getString(R.string.email_footer);
                    alert2.notifyList.clear();

                    alert2.addRecipients( emailField.getText().toString() );
                    alert2.addRecipients( smsField.getText().toString() );

                    alert2.pnsEnabled = true;

                    alertName = device.ixmelixID + "_Dry_HeartBeat";
                    // Built with new Alert rather than addAlert; the task creates or updates an
                    // alert only when device.getAlertFromState finds one for its state.
                    Alert alert3 = new Alert( device );
                    alert3.deviceState = "1104";
                    alert3.alertName = alertName;
                    alert3.alertSubject = getString(R.string.leak_end_hb) + device.deviceName;
                    alert3.alertBody = alert3.alertSubject + getString(R.string.email_footer);
                    alert3.notifyList.clear();
                    alert3.pnsEnabled = true;

                    alertName = device.ixmelixID + "_Wet_HeartBeat";
                    Alert alert4 = new Alert( device );
                    alert4.deviceState = "1304";
                    alert4.alertName = alertName;
                    alert4.alertSubject = getString(R.string.leak_detected_hb) + device.deviceName;
                    alert4.alertBody = alert4.alertSubject + getString(R.string.email_footer);
                    alert4.notifyList.clear();
                    alert4.pnsEnabled = true;

                    createAlertsTask = new CreateAlertsTask();
                    // The device goes first and the wet alert second, so the wet alert becomes
                    // baseAlert for the approval check.
                    createAlertsTask.execute(device, alert, alert2, alert3, alert4);
                }
                else if( deviceType == ItemType.SMOKE_SENSOR ){
                    String alertName = device.ixmelixID + "_Smoke";
                    Alert smokeAlert = device.getAlertFromState("1101");
                    if( smokeAlert == null )
                        smokeAlert = device.addAlert();
                    smokeAlert.deviceState = "1101";
                    smokeAlert.alertName = alertName;
                    smokeAlert.alertSubject = getString(R.string.smoke_detected) + device.deviceName;
                    smokeAlert.alertBody = smokeAlert.alertSubject + getString(R.string.email_footer);
                    smokeAlert.notifyList.clear();

                    smokeAlert.addRecipients( emailField.getText().toString() );
                    smokeAlert.addRecipients( smsField.getText().toString() );

                    smokeAlert.pnsEnabled = true;

                    alertName = device.ixmelixID + "_CO";
                    Alert alert2 = device.getAlertFromState("1102");
                    if( alert2 == null )
                        alert2 = device.addAlert();
                    alert2.deviceState = "1102";
                    alert2.alertName = alertName;
                    alert2.alertSubject = getString(R.string.co_detected) + device.deviceName;
                    alert2.alertBody = alert2.alertSubject + getString(R.string.email_footer);
                    alert2.notifyList.clear();

                    alert2.addRecipients( emailField.getText().toString() );
                    alert2.addRecipients( smsField.getText().toString() );

                    alert2.pnsEnabled = true;

                    alertName = device.ixmelixID + "_Test";
                    Alert alert3 = device.getAlertFromState("1103");
                    if( alert3 == null )
                        alert3 = device.addAlert();
                    alert3.deviceState = "1103";
                    alert3.alertName = alertName;
                    alert3.alertSubject = getString(R.string.test_alert) + device.deviceName;
                    alert3.alertBody = alert3.alertSubject + getString(R.string.email_footer);
                    // The test alert gets recipients, but its pnsEnabled is left as it already
                    // was.
                    alert3.notifyList.clear();

                    alert3.addRecipients( emailField.getText().toString() );
                    alert3.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_Battery";
                    Alert batteryAlert = device.getAlertFromState("1106");
                    if( batteryAlert == null )
                        batteryAlert = device.addAlert();
                    batteryAlert.deviceState = "1106";
                    batteryAlert.alertName = alertName;
                    batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
                    batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
                    batteryAlert.notifyList.clear();

                    batteryAlert.addRecipients( emailField.getText().toString() );
                    batteryAlert.addRecipients( smsField.getText().toString() );

                    batteryAlert.pnsEnabled = true;

                    // This name ends with an underscore, which keeps it apart from the "_AllClear"
                    // name of the next alert although both use the all_clear subject.
                    alertName = device.ixmelixID + "_AllClear_";
                    Alert alert4 = device.getAlertFromState("1104");
                    if( alert4 == null )
                        alert4 = device.addAlert();
                    // An alert the device already holds for this state is reused, so repeated
                    // taps do not add another alert for it.
                    alert4.deviceState = "1104";
                    alert4.alertName = alertName;
                    alert4.alertSubject = getString(R.string.all_clear) + device.deviceName;
                    // No alertBody is set for either all-clear alert, so a reused alert keeps its
                    // previous body.
                    alert4.notifyList.clear();

                    alert4.addRecipients( emailField.getText().toString() );
                    alert4.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_AllClear";
                    Alert alert5 = device.getAlertFromState("1105");
                    if( alert5 == null )
                        alert5 = device.addAlert();
                    alert5.deviceState = "1105";
                    alert5.alertName = alertName;
                    alert5.alertSubject = getString(R.string.all_clear) + device.deviceName;
                    alert5.notifyList.clear();

                    alert5.addRecipients( emailField.getText().toString() );
                    alert5.addRecipients( smsField.getText().toString() );

                    // The malfunction alert gets a subject and the push flag only; its notifyList
                    // is neither cleared nor filled here.
                    alertName = device.ixmelixID + "_Malfunction";
                    Alert alert6 = device.getAlertFromState("1107");
                    if( alert6 == null )
                        alert6 = device.addAlert();
                    alert6.deviceState = "1107";
                    alert6.alertName = alertName;
                    alert6.alertSubject = getString(R.string.malfunction_detected) + device.deviceName;

                    alert6.pnsEnabled = true;

                    createAlertsTask = new CreateAlertsTask();
                    // From Honeycomb on, THREAD_POOL_EXECUTOR runs this task on the shared pool
                    // instead of the default serial executor; older releases only offer execute.
                    // Either way smokeAlert comes second and becomes baseAlert, and alert5 is
                    // passed before alert4.
                    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
                        createAlertsTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
                                device, smokeAlert, alert2, alert3, batteryAlert, alert5, alert4, alert6 );
                    else
                        createAlertsTask.execute( device, smokeAlert, alert2, alert3, batteryAlert, alert5, alert4, alert6 );
                }
                else if( deviceType == ItemType.OPEN_CLOSE_SENSOR ) {
                    // Open/close set: subjects put the device name first, and the two heartbeat
                    // alerts get only a state and a name, with subject, body and recipients left
                    // as they were.
                    String alertName = device.ixmelixID + "_Open";
                    Alert openAlert = device.getAlertFromState("1101");
                    if( openAlert == null )
                        openAlert = device.addAlert();
                    openAlert.deviceState = "1101";
                    openAlert.alertName = alertName;
                    openAlert.alertSubject = device.deviceName + getString(R.string.opened_msg);
                    openAlert.alertBody = openAlert.alertSubject + getString(R.string.email_footer);
                    openAlert.notifyList.clear();

                    openAlert.addRecipients( emailField.getText().toString() );
                    openAlert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_Closed_01";
                    Alert closedAlert = device.getAlertFromState("1301");
                    if( closedAlert == null )
                        closedAlert = device.addAlert();
                    closedAlert.deviceState = "1301";
                    closedAlert.alertName = alertName;
                    closedAlert.alertSubject = device.deviceName + getString(R.string.closed_msg);
                    closedAlert.alertBody = closedAlert.alertSubject + getString(R.string.email_footer);
                    closedAlert.notifyList.clear();

                    closedAlert.addRecipients( emailField.getText().toString() );
                    closedAlert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_Closed_02";
                    Alert closed2Alert = device.getAlertFromState("1102");
                    if( closed2Alert == null )
                        closed2Alert = device.addAlert();
                    closed2Alert.deviceState = "1102";
                    closed2Alert.alertName = alertName;
                    closed2Alert.alertSubject = device.deviceName + getString(R.string.closed_msg);
                    closed2Alert.alertBody = closedAlert.alertSubject + getString(R.string.email_footer);
                    closed2Alert.notifyList.clear();

                    closed2Alert.addRecipients( emailField.getText().toString() );
                    closed2Alert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_OPEN_HB";
                    Alert alert4 = device.getAlertFromState("1104");
                    if( alert4 == null )
                        alert4 = device.addAlert();
                    alert4.deviceState = "1104";
                    alert4.alertName = alertName;

                    alertName = device.ixmelixID + "_CLOSED_HB";
                    Alert alert5 = device.getAlertFromState("1304");
                    if( alert5 == null )
                        alert5 = device.addAlert();
                    alert5.deviceState = "1304";
                    alert5.alertName = alertName;

                    createAlertsTask = new CreateAlertsTask();
                    // No pnsEnabled is set anywhere in this branch, so each alert keeps its
                    // existing push setting.
                    createAlertsTask.execute( device, openAlert, closedAlert, closed2Alert, alert4, alert5 );
                }
                else if( deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2 ) {
                    String alertName = device.ixmelixID + "_Motion_Detected";
                    Alert motionAlert = device.getAlertFromState("1101");
                    if( motionAlert == null )
                        motionAlert = device.addAlert();

                    motionAlert.deviceState = "1101";
                    motionAlert.alertName = alertName;
                    motionAlert.alertSubject = getString(R.string.motion_detected) + device.deviceName;
                    motionAlert.alertBody = motionAlert.alertSubject + getString(R.string.email_footer);
                    motionAlert.notifyList.clear();

                    motionAlert.addRecipients( emailField.getText().toString() );
                    motionAlert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_No_Motion_Detected";
                    Alert noMotionAlert = device.getAlertFromState("1301");
                    if( noMotionAlert == null )
                        noMotionAlert = device.addAlert();

                    noMotionAlert.deviceState = "1301";
                    noMotionAlert.alertName = alertName;
                    noMotionAlert.alertSubject = getString(R.string.motion_end) + device.deviceName;
                    noMotionAlert.alertBody = noMotionAlert.alertSubject + getString(R.string.email_footer);
                    noMotionAlert.notifyList.clear();

                    noMotionAlert.addRecipients( emailField.getText().toString() );
                    noMotionAlert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_Battery";
                    // The battery alert is always a new object, so like the leak heartbeats it is
                    // sent to the server only if the device already reports an alert for its
                    // state.
                    Alert batteryAlert = new Alert(device);
                    batteryAlert.deviceState = "1103";
                    batteryAlert.alertName = alertName;
                    batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
                    batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
                    batteryAlert.notifyList.clear();

                    batteryAlert.addRecipients( emailField.getText().toString() );
                    batteryAlert.addRecipients( smsField.getText().toString() );

                    createAlertsTask = new CreateAlertsTask();
                    createAlertsTask.execute( device, motionAlert, noMotionAlert, batteryAlert );
                }
                    else if( deviceType == ItemType.IO_LINC ) {
                    String alertName = device.ixmelixID + "_On";
                    Alert onAlert = device.getAlertFromState("1101");
                    if( onAlert == null )
                        onAlert = device.addAlert();

                    onAlert.deviceState = "1101";
                    onAlert.alertName = alertName;
                    onAlert.alertSubject = getString(R.string.relay_on) + device.deviceName;
                    onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
                    onAlert.notifyList.clear();

                    onAlert.addRecipients( emailField.getText().toString() );
                    onAlert.addRecipients( smsField.getText().toString() );

                    alertName = device.ixmelixID + "_Off";
                    Alert offAlert = device.getAlertFromState("1301");
                    if( offAlert == null )
                        offAlert = device.addAlert();

                    offAlert.deviceState = "1301";
                    offAlert.alertName = alertName;
                    offAlert.alertSubject = getString(R.string.relay_off) + device.deviceName;
                    offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
                    offAlert.notifyList.clear();

                    offAlert.addRecipients( emailField.getText().toString() );
                    offAlert.addRecipients( smsField.getText().toString() );

                    createAlertsTask = new CreateAlertsTask();
                    createAlertsTask.execute( device, onAlert, offAlert );
                }
            }
        }); // btn Next click

        // Field, row and label all open the same editor, so the whole row works as one tap target.
        nameField.setOnClickListener( onNameRowClick );
        View nameRow = WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.nameRow );
        nameRow.setOnClickListener( onNameRowClick );
        TextView nameLabel = (TextView) WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.nameLabel );
        nameLabel.setOnClickListener( onNameRowClick );
        // Sensors get the sensor-specific label; other devices keep the layout text.
        if( device.isSensor() )
            nameLabel.setText( getString( R.string.nameSensor ) );

        View emailRow = WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.emailRow );
        TextView emailLabel = (TextView) WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.emailLabel );
        emailLabel.setOnClickListener( onEmailRowClick );
        emailRow.setOnClickListener( onEmailRowClick );
        emailField.setOnClickListener( onEmailRowClick );

        View smsRow = WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.smsRow );
        TextView smsLabel = (TextView) WizardAddDeviceWithAlertsEnabledSuccess.this.findViewById( R.id.smsLabel );
        smsLabel.setOnClickListener( onSmsRowClick );
        smsRow.setOnClickListener( onSmsRowClick );
        smsField.setOnClickListener( onSmsRowClick );

        // Fields start from the device name, the account's user name as the e-mail and the stored
        // default SMS when one exists; these are what the alerts use unless the user edits them.
        if( device != null ) {
            nameField.setText( device.deviceName );
            emailField.setText(Account.getInstance().credentials.userName);
            if( Account.getInstance().defaultSMS != null )
                smsField.setText(Account.getInstance().defaultSMS);
        }

    } // onCreate

    /**
     * Every child activity here is started with request code 0, so the result code alone picks the
     * field: 6 carries a name under "name", 7 an e-mail and 8 an SMS text under "result". Before
     * that, an EXIT or TO_ADD_DEVICE wizard status closes this screen, which also applies on
     * return from WizardAlertTest.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        int wizStatus = ( (TheApp) getApplication() ).getWizardStatus();
        if( wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE )
            finish();
        else if( data != null ) {
            switch( resultCode ) {
                case 6:
                    String name = data.getStringExtra( "name" );
                    // A missing or empty name is ignored so the field keeps its text, while e-mail
                    // and SMS results are applied as returned.
                    if( name != null && name.length() > 0 )
                        nameField.setText( name );
                    break;
                case 7:
                    emailField.setText( data.getStringExtra( "result" ) );
                    break;
                case 8:
                    smsField.setText( data.getStringExtra( "result" ) );
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens EditDeviceName with the current name and a prompt chosen by type code: codes up to 6
     * get the doorEditName text, higher codes the pluginModEditName text.
     */
    private View.OnClickListener onNameRowClick = new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
            Intent intent = new Intent( WizardAddDeviceWithAlertsEnabledSuccess.this, EditDeviceName.class );
            if( deviceType <= 6 )
                intent.putExtra( "msg", getString( R.string.doorEditName ) );
            else
                intent.putExtra( "msg", getString( R.string.pluginModEditName ) );

            intent.putExtra( "name", nameField.getText().toString() );
            startActivityForResult( intent, 0 );
        }

    };

    private View.OnClickListener onEmailRowClick = new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
            // Opens EditEmail with the field's current text; the edited value comes back through
            // onActivityResult, which reads it under "result" for result code 7.
            Intent intent = new Intent( WizardAddDeviceWithAlertsEnabledSuccess.this, EditEmail.class );
            intent.putExtra( "email", emailField.getText().toString() );
            startActivityForResult( intent, 0 );
        }
    };

    private View.OnClickListener onSmsRowClick = new View.OnClickListener() {

        @Override
        public void onClick( View v ) {
            // Opens EditSMS with the current number; onActivityResult reads the returned text for
            // result code 8.
            Intent intent = new Intent( WizardAddDeviceWithAlertsEnabledSuccess.this, EditSMS.class );
            intent.putExtra( "sms", smsField.getText().toString() );
            startActivityForResult( intent, 0 );
        }
    };

    /**
     * Marks the IO_LINC device as a sensor by setting humidity to true and moves the check mark to
     * the sensor row; nothing is saved until the task runs.
     */
    private View.OnClickListener onStatusSensor = new View.OnClickListener(){
        @Override
        public void onClick( View v ){
            device.humidity = true;
            findViewById( R.id.sensorRowCheck ).setVisibility( View.VISIBLE );
            findViewById( R.id.relayRowCheck ).setVisibility( View.INVISIBLE );
        }
    };
    /**
     * The opposite choice: humidity becomes false and the check moves to the relay row.
     */
    private View.OnClickListener onStatusRelay = new View.OnClickListener(){
        @Override
        public void onClick( View v ){
            device.humidity = false;
            findViewById( R.id.relayRowCheck ).setVisibility( View.VISIBLE ); 
            findViewById( R.id.sensorRowCheck ).setVisibility( View.INVISIBLE );
        }
    };

    /**
     * Opens WizardAlertTest for the same type and id; its return lands in onActivityResult, where
     * the wizard status decides whether this screen closes.
     */
    private void goToTestScreen(){
        Intent intent = new Intent( this, WizardAlertTest.class );
        intent.putExtra( "devtype", deviceType );
        intent.putExtra( "devid", deviceID );

        startActivityForResult( intent, 0 );
    }

    /**
     * Runs on the UI thread after the task, and baseAlert must already hold the first alert passed
     * to it; with no unapproved contacts it goes straight to the test screen.
     */
    private void showConfirmAccount(){
        if( baseAlert.unApprovedContacts.size() == 0 )
            goToTestScreen();
        else{
            ArrayList< String > emails = new ArrayList< String >();
            ArrayList< String > SMS = new ArrayList< String >();

            String message = "";
            // Contacts are split on whether they contain '@': those with one count as e-mail, all
            // others as SMS.
            for( String contact : baseAlert.unApprovedContacts ){
                if( contact.indexOf( '@' ) >= 0 )
                    emails.add( contact );
                else
                    SMS.add( contact );
            }

            // With one e-mail contact E and two SMS contacts S1 and S2, the message becomes the
            // email string, " E and ", the sms string, then " S1 S2"; the plural emails string is
            // used only for two or more e-mail contacts, and SMS has no plural form.
            if( emails.size() > 0 ){
                if( emails.size() == 1 )
                    message += getString( R.string.email );
                else
                    message += getString( R.string.emails );

                for( String email : emails )
                    message += " " + email;

                if( SMS.size() > 0 )
                    message += " and ";
            }

            if( SMS.size() > 0 ){
                message += getString( R.string.sms );
                for( String sms : SMS )
                    message += " " + sms;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( R.string.allowAlerts );
            // The joined text fills the format slot in approve_alerts; the dialog cannot be
            // cancelled, so OK is the only way out and it always continues to the test screen.
            String msg = String.format( getString( R.string.approve_alerts ), message );
            builder.setMessage( msg )
                    .setCancelable( false )
                    .setPositiveButton( getString( android.R.string.ok ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) {
                            goToTestScreen();
                        }
                    } );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Background save of a device and its alerts: params[0] must be the Device and each later
     * entry an Alert, or the casts in doInBackground fail.
     */
    public class CreateAlertsTask extends AsyncTask< WebDataItem, String, String > {
        ProgressDialog progressDlg = null;

        @Override
        protected void onPreExecute() {
            // The dialog is built, its text is set and it is shown while the task runs.
            progressDlg = new ProgressDialog( WizardAddDeviceWithAlertsEnabledSuccess.this );
            // Without cancel the dialog stays up until onPostExecute dismisses it, keeping the
            // user on this screen while requests run.
            progressDlg.setCancelable(false);
            progressDlg.setMessage("Creating alerts...");
            progressDlg.show();
        }

        @Override
        protected String doInBackground( WebDataItem... params ){
            // Runs off the UI thread; the house is obtained the same way as in onCreate and is
            // used for each enable call.
            SmartLincManager mgr = SmartLincManager.getInstance();
            House house = ( (TheApp) getApplication() ).getAccount().getHouse( null );
            Device device = (Device) params[0];
            try{
                // The device is updated before its alerts; a JSON or IO failure is only printed
                // and the alert loop still runs.
                device.update();
            } catch( JSONException e1 ){
                e1.printStackTrace();
            } catch( IOException e1 ){
                e1.printStackTrace();
            }

            // The entry right after the device becomes baseAlert, which showConfirmAccount reads
            // once the task ends.
            baseAlert = (Alert) params[ 1 ];
            for( int i = 1; i < params.length; ++i ){
                Alert alert = (Alert) params[ i ];

                // An alert is sent only when the device reports an alert for its state; a positive
                // ID selects update, and zero or below selects create. Failures are printed and
                // the loop moves on.
                if( alert != null && device.getAlertFromState( alert.deviceState ) != null ) {
                    try {
                        if (alert.ID > 0)
                        {
                            publishProgress( "Updating alert " + alert.alertName );
                            alert.update();
                        }
                        else
                        {
                            publishProgress( "Creating alert " + alert.alertName );
                            alert.create();
                        }
                    } catch( JSONException e ){
                        e.printStackTrace();
                    } catch( IOException e ){
                        e.printStackTrace();
                    }
                }

                // Create alerts first, then enable them
                int deviceID = Integer.parseInt(device.ixmelixID, 16);
                // The group is the state with its first two characters dropped, so "1102" gives 2
                // and "1304" gives 4; the device id above is read as hexadecimal, so 1A2B3C gives
                // 1715004.
                int group = Integer.parseInt(alert.deviceState.substring(2));
                try {
                    // Runs for each alert, including those skipped by the check above, using the
                    // device's alertsEnabled flag; IO and communication failures are ignored so
                    // one failed call does not stop the rest.
                    mgr.setAlertEnabled(house, alert.alertName, deviceID, group, device.alertsEnabled);
                } catch (IOException e) {
                } catch (CommException e) {
                }
            }

            // The device is saved a second time only when the Next tap found a changed name, so
            // the server gets the new name after the alerts.
            if( deviceNameChanged ){
                try{
                    publishProgress( "Updating " + device.deviceName );
                    device.update();
                } catch( JSONException e ){
                    e.printStackTrace();
                } catch( IOException e ){
                    e.printStackTrace();
                }
            }

            ( (TheApp) getApplication() ).saveSettingsToLocal();
            // Settings are saved locally after all server calls, whatever failed along the way.
            return null;
        }


        @Override
        protected void onProgressUpdate( String... values ) {
            // Shows the latest progress text, such as "Creating alert " followed by the alert
            // name.
            if( progressDlg != null )
                progressDlg.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute( String result ){
            // Dismissing is guarded so that any exception, for example when the dialog's window is
            // already gone, still lets the approval step run.
            try{
                if( progressDlg != null ){
                    progressDlg.dismiss();
                    progressDlg = null;
                }
            } catch( Exception e ){
            }

            if( result != null )
                Log.i( "creating alert", result );

            // Called after every run once the dialog is closed, so the approval dialog or the test
            // screen always follows the task.
            showConfirmAccount();
        }
    } // CreateAlertsTask
}
