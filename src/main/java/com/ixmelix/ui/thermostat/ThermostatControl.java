/*
 * Builds a thermostat panel around a SliderView, with mode buttons, a fan button, an optional
 * home/away button, and captions for current temperature, heat and cool set points and humidity.
 * setThermostat picks either a NestCommManager or a ThermostatManager for the device. User actions
 * (slider release, mode, fan and away clicks) are then sent through that manager. The manager's
 * update listener feeds reported state back into changeButtonMode, updateTemperature and
 * updateFanMode, and on the NestCommManager path also into updateAwayMode and disableControls. The
 * fields mHeatTo, mCoolTo, mode, mFanAuto and mIsAway are shared by both directions: user actions
 * change them at once, and later reports overwrite them. setThermostat must run before any click,
 * slider release or getThermostatInfo call, since those read mThermostat and the chosen manager.
 */
package com.ixmelix.ui.thermostat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.NestCommManager;
import com.ixmelix.ThermostatFan;
import com.ixmelix.ThermostatMode;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.IPubNubResponseListener;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.nest.AuthManager;
import com.ixmelix.nest.ClientMetadata;
import com.ixmelix.thermostat.ThermostatInfo;
import com.ixmelix.thermostat.ThermostatManager;
import com.ixmelix.ui.ControlThermostat;
import com.pubnub.api.PubnubError;

import org.json.JSONObject;

/**
 * Implements IPubNubResponseListener so PubNubHelper can deliver hub command responses to
 * onHub2Response.
 */
public class ThermostatControl extends FrameLayout implements IPubNubResponseListener {
    /**
     * Order matters: a button's position here is the mode index. changeButtonMode selects
     * modeButtons[i], getButtonColor reads 0 as off, 1 heat, 2 cool and 3 auto, and
     * buttonModeClick passes the index to ThermostatMode.getMode.
     */
    private int[] modeButtons = new int[]{R.id.therm_off_button, R.id.therm_heat_button, R.id.therm_cool_button, R.id.therm_auto_button};
    private int fanButton = R.id.therm_fan_button;
    private TextView mTextTemperature = null;
    private TextView mTextHeatTo = null;
    private TextView mTextHumidity = null;
    private TextView mTextCoolTo = null;
    private TextView mTextCoolCaption = null;
    private TextView mTextHeatCaption = null;

    private ProgressBar mCoolProgress = null;
    private ProgressBar mHeatProgress = null;
    private ProgressBar mHumidityProgress = null;

    private View mCoolLayout = null;
    private View mHeatLayout = null;
    private View mHumidtyLayout = null;

    private Device mThermostat = null;
    /**
     * Set points and readings use -1 for no value. After a change is sent, handlers reset these to
     * -1 or to the slider limits, so the next report always counts as a change and repositions the
     * slider.
     */
    public int mHeatTo = -1;
    public int mCoolTo = -1;
    public int mCurrentTemp = -1;
    public int mHumidity = -1;
    private boolean mHasFan = false;
    /**
     * True when the fan button shows the automatic state; toggled by clicks and overwritten from
     * each report's fan mode.
     */
    private boolean mFanAuto = false;
    /**
     * Set only by the NestCommManager update listener and passed only to NestCommManager set-point
     * calls.
     */
    private boolean mIsFahrenheit = false;
    /**
     * While true, mode buttons open an end-away prompt instead of changing mode.
     */
    private boolean mIsAway = false;

    /**
     * Set by changeButtonMode and buttonModeClick; read by updateTemperature and the slider
     * listener to decide which set points are shown and which are sent.
     */
    public ThermostatControlMode mode = ThermostatControlMode.THERMOSTATMODE_OFF;
    private ThermostatCurrentMode currentFunction = ThermostatCurrentMode.THERMOSTAT_OFF;


    private View view = null;
    private SliderView control = null;

    private Button btnHomeAway = null;

    private ThermostatManager thermostatMgr = null;
    /**
     * Assigned only in setThermostat for devices where isNestThermostat() is true; each call site
     * checks isNestThermostat() before choosing this over thermostatMgr.
     */
    public NestCommManager nestMgr = null;

    private Context ctx = null;
    /**
     * Kept so updateTemperature can tell whether its set-point error dialog is already on screen
     * and avoid stacking another.
     */
    private AlertDialog dlg = null;

    /**
     * All three constructors funnel into init, so the inflated layout and listeners exist however
     * the view is created.
     */
    public ThermostatControl(Context context) {
        super(context);
        init(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThermostatControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void init(Context context) {
        ctx = context;

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached below with addView, so its layout params come
        // from the tablet branch or from addView's defaults.
        view = inflater.inflate(R.layout.thermostat_control, null);

        /**
         * Automatic adjustment for tablets
         */
        if (isTablet(getContext())) {
            // get device metrics
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // On large screens the panel takes half the display width at a 4:5 width-to-height
            // ratio. For a 1200-pixel-wide display, frameWidth is 600 and frameHeight 750, centred
            // horizontally.
            int frameWidth = (int)((float)metrics.widthPixels * 0.5f);
            int frameHeight =  (int)((float)frameWidth * 1.25f);


            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(layoutParams);
        }

        this.addView(view);

        control = (SliderView) view.findViewById(R.id.thermostat_control_surface);
        // measure(0, 0) passes UNSPECIFIED measure specs, so the slider computes a size before the
        // first layout pass.
        control.measure(0, 0);
        this.setDrawingCacheBackgroundColor(Color.WHITE);
        control.setOnSliderChangedListener(changedListener);

        mTextTemperature = (TextView) view.findViewById(R.id.therm_temp);
        mTextHeatTo = (TextView) view.findViewById(R.id.therm_heat);
        mTextHumidity = (TextView) view.findViewById(R.id.therm_humidity);
        mTextCoolTo = (TextView) view.findViewById(R.id.therm_cool);

        mTextCoolCaption = (TextView) view.findViewById(R.id.therm_cool_caption);
        mTextHeatCaption = (TextView) view.findViewById(R.id.therm_heat_caption);

        mHeatProgress = (ProgressBar) view.findViewById(R.id.therm_heat_prog);
        mCoolProgress = (ProgressBar) view.findViewById(R.id.therm_cool_prog);
        mHumidityProgress = (ProgressBar) view.findViewById(R.id.therm_humidity_prog);

        mCoolLayout = view.findViewById(R.id.therm_cool_layout);
        mHumidtyLayout = view.findViewById(R.id.therm_humidity_layout);
        mHeatLayout = view.findViewById(R.id.therm_heat_layout);

        // Looked up on this view rather than on view; both reach the button, since view is this
        // layout's child.
        findViewById(fanButton).setOnClickListener(buttonFanClick);
        for (int id : modeButtons) {
            View v = view.findViewById(id);
            v.setOnClickListener(buttonModeClick);
        }

        // Starts with every set-point and humidity section hidden and Off selected in plain gray;
        // the first report from the manager fills them in.
        mCoolLayout.setVisibility(View.GONE);
        mHumidtyLayout.setVisibility(View.GONE);
        mHeatLayout.setVisibility(View.GONE);
        control.setShowCool(false);
        control.setShowHeat(false);
        changeButtonMode(ThermostatMode.Off, false, false, false);
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so LARGE and XLARGE screens count as tablets and
        // NORMAL and SMALL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setHomeAwayButton(Button btn) {
        // A null button is ignored, leaving any earlier home/away button and its listener in
        // place.
        if (btn != null) {
            btnHomeAway = btn;
            btnHomeAway.setOnClickListener(btnHomeAwayClick);
        }
    }

    public void stopMonitoring() {
        // Only the NestCommManager path has monitoring to stop; a ThermostatManager is left as is.
        if (mThermostat.isNestThermostat() && nestMgr != null) {
            nestMgr.stopMonitoring();
        }
    }

    public void setThermostat(Device thermostat) {
        mThermostat = thermostat;
        // thermostatMgr is cleared first so a device switched to the NestCommManager path keeps no
        // ThermostatManager from an earlier device.
        thermostatMgr = null;

        try {
            if (thermostat.isNestThermostat()) {
                nestMgr = new NestCommManager();
                // The update listener is set on the manager and also passed to each Monitor call,
                // so thermostat and structure monitoring both report through it.
                nestMgr.setNestThermostatUpdateListener(nestThermostatUpdateListener);

                nestMgr.MonitorThermostat(thermostat, nestThermostatUpdateListener);
                nestMgr.MonitorStructure(thermostat, nestThermostatUpdateListener);
            } else {
                thermostatMgr = new ThermostatManager(mThermostat);
                thermostatMgr.setOnThermostatUpdateListener(thermostatUpdateListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while creating the manager or starting monitoring hides the inflated
            // panel; INVISIBLE keeps its space in the layout, unlike GONE.
            view.setVisibility(INVISIBLE);
        }
    }

    public void cancelAllRequests() {
    }

    /**
     * Updates display after info is received from the API or socket.
     *
     * @param cool        new cooling temp
     * @param heat        new heating temp
     * @param temperature ambient temperature
     * @param isHeating   if thermostat is currently heating
     * @param isCooling   if thermostat is currently cooling
     */
    private void updateTemperature(int temperature, int cool, int heat, int humidity, boolean isHeating, boolean isCooling) {
        // updateTemp becomes true only when a reported heat or cool point differs from the stored
        // one, so the slider is repositioned only on real changes. With mHeatTo 68 and a report of
        // heat 68 and cool -1, nothing is flagged and the handles stay put.
        boolean updateTemp = false;

        if (heat > -1) {
            if (mHeatTo != heat) {
                updateTemp = true;
            }
            mHeatTo = heat;
        }

        if (cool > -1) {
            if (mCoolTo != cool) {
                updateTemp = true;
            }
            mCoolTo = cool;
        }

        if (temperature > -1) {
            mCurrentTemp = temperature;
        }

        if (humidity > -1) {
            mHumidity = humidity;
        }

        // show controls
        control.setVisibility(VISIBLE);

        // Records on the device whether this report carried humidity; updateAwayMode and
        // disableControls read the flag to decide whether humidity stays visible.
        mThermostat.humidity = humidity > -1;

        if (mThermostat.humidity) {
            mHumidtyLayout.setVisibility(VISIBLE);
        } else {
            mHumidtyLayout.setVisibility(View.GONE);
        }
        // show controls?
        mHeatLayout.setVisibility(VISIBLE);
        mCoolLayout.setVisibility(VISIBLE);

        if (temperature > -1)
            setTempCaption(temperature);

        if (cool > -1)
            setCoolCaption(cool, isCooling);

        if (heat > -1)
            setHeatCaption(heat, isHeating);

        if (humidity > -1)
            setHumidityCaption(humidity);

        if (temperature > -1)
            control.setCurrentTemp(temperature);

        // mode was set by changeButtonMode before this call, so programmed modes arrive here as
        // AUTO and show both handles.
        switch (mode) {
            case THERMOSTATMODE_AUTO:
                control.setShowCool(true);
                control.setShowHeat(true);
                changeButtonMode(ThermostatMode.Auto, true, isHeating, isCooling);
                break;
            case THERMOSTATMODE_COOL:
                mHeatLayout.setVisibility(View.GONE);
                control.setShowCool(true);
                control.setShowHeat(false);
                changeButtonMode(ThermostatMode.Cool, true, isHeating, isCooling);
                break;
            case THERMOSTATMODE_HEAT:
                changeButtonMode(ThermostatMode.Heat, true, isHeating, isCooling);
                mCoolLayout.setVisibility(View.GONE);
                control.setShowHeat(true);
                control.setShowCool(false);
                break;
            case THERMOSTATMODE_OFF:
            case THERMOSTATMODE_UNKNOWN:
                changeButtonMode(ThermostatMode.Off, true, isHeating, isCooling);
                mCoolLayout.setVisibility(View.GONE);
                mHeatLayout.setVisibility(View.GONE);
                mHumidtyLayout.setVisibility(View.GONE);
                control.setShowCool(false);
                control.setShowHeat(false);
                break;
        }

        // Repositions the slider handles only when a set point changed above.
        if (updateTemp) {
            control.setHeatCoolPoint(heat, cool, false);
        }

        control.refresh();

        // A reported set point equal to ThermostatInfo.ERROR_HEATPOINT, for heat or cool, raises
        // one error dialog. Any exception while building or showing it is ignored.
        if (heat == ThermostatInfo.ERROR_HEATPOINT || cool == ThermostatInfo.ERROR_HEATPOINT) {
            if (ctx != null) {
                try {
                    if (dlg == null || !dlg.isShowing()) {
                        dlg = new AlertDialog.Builder(ctx).setTitle(R.string.errorTitle)
                                .setMessage(R.string.couldnotsettemp).setPositiveButton(R.string.ok, null).create();
                        dlg.show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Changes the color of the currently selected button
     *
     * @param mode      thermostat mode whose button is selected
     * @param isHeating if thermostat is currently heating
     * @param isCooling if thermostat is currently cooling
     */
    private void changeButtonMode(ThermostatMode mode, boolean isHeating, boolean isCooling) {
        // Overload for callers without a thermostat report; it always draws the selected button
        // gray.
        changeButtonMode(mode, false, isHeating, isCooling);
    }

    private void changeButtonMode(ThermostatMode mode, boolean updateFromThermostat, boolean isHeating, boolean isCooling) {
        // Unknown leaves mode and every button untouched.
        if (mode == ThermostatMode.Unknown)
            return;

        this.mode = this.thermostatModetoControlMode(mode);

        // Mode values above 4 are replaced with Auto's value, so those modes select the same
        // button as Auto before modeButtons is indexed.
        int i = mode.getModeValue();
        if (i > 4)
            i = ThermostatMode.Auto.getModeValue();


        for (int button : modeButtons) {

            final Button v = (Button) view.findViewById(button);
            // Disabled buttons keep their current look; only enabled ones are restyled.
            if ((v != null) && v.isEnabled()) {
                if (button == modeButtons[i]) {
                    v.setSelected(true);
                    // With a thermostat report the selected button is tinted by getButtonColor.
                    // Otherwise it is plain gray, because heating or cooling state is unknown.
                    if (updateFromThermostat)
                        v.setBackgroundColor(getButtonColor(i, isHeating, isCooling));
                    else
                        v.setBackgroundColor(getResources().getColor(R.color.thermostat_gray));

                    v.setTextColor(Color.WHITE);
                } else {
                    v.setSelected(false);
                    v.setBackgroundColor(getResources().getColor(R.color.wz_white));
                    v.setTextColor(Color.BLACK);
                }
            }
        }
    }

    // Gets the color of the button depending on mode and current state of thermostat
    public int getButtonColor(int buttonIndex, boolean isHeating, boolean isCooling) {
        // Index 0 (off) is always gray, and 1 and 2 use the heat or cool colour only while that
        // action runs. Index 3 (auto) prefers cool: isHeating true with isCooling false gives the
        // heat colour, and both true gives the cool colour. Any other index returns white.
        int result = Color.WHITE;
        switch (buttonIndex) {
            case 0:
                result = getResources().getColor(R.color.thermostat_gray);
                break;
            case 1:
                result = isHeating ? getResources().getColor(R.color.thermostat_heat) : getResources().getColor(R.color.thermostat_gray);
                break;
            case 2:
                result = isCooling ? getResources().getColor(R.color.thermostat_cool) : getResources().getColor(R.color.thermostat_gray);
                break;
            case 3:
                result = isCooling ? getResources().getColor(R.color.thermostat_cool) : isHeating ? getResources().getColor(R.color.thermostat_heat) : getResources().getColor(R.color.thermostat_gray);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Updates mode text for Fan button.
     *
     * @see #buttonFanClick
     */
    private void updateFanMode() {
        // mFanAuto picks the label. For devices where isNestThermostat() is true, the automatic
        // state is labelled with the fan_off_camelcase string in place of fan_auto.
        Button button = (Button) view.findViewById(fanButton);
        if (button != null) {
            if (mFanAuto) {
                button.setText(R.string.fan_auto);
                if (mThermostat.isNestThermostat())
                    button.setText(R.string.fan_off_camelcase);

            } else
                button.setText(R.string.fan_always);
        }
    }

    /**
     * Updates HOME/AWAY button depending on away status.
     *
     * @param isAway
     */
    private void updateAwayMode(boolean isAway) {
        // Without a home/away button nothing changes here, including the controls.
        if (btnHomeAway != null) {
            // Away greys the panel much as disableControls does: it hides both set points and
            // deselects every mode button, but leaves the fan button enabled.
            if (isAway) {
                final int colorGray = getResources().getColor(R.color.thermostat_gray);
                final int colorDisabled = getResources().getColor(R.color.disabled_grey);
                btnHomeAway.setText(R.string.away);
                control.setShowCool(false);
                control.setShowHeat(false);
                mCoolLayout.setVisibility(GONE);
                mHeatLayout.setVisibility(GONE);

                if (mThermostat.humidity) {
                    mHumidtyLayout.setVisibility(VISIBLE);
                    mTextTemperature.setTextColor(colorDisabled);
                }
                mTextTemperature.setTextColor(colorDisabled);
                control.setBackgroundColor(colorDisabled);
                for (int button : modeButtons) {
                    final Button v = (Button) view.findViewById(button);
                    if (v != null) {
                        v.setSelected(false);
                        v.setTextColor(colorDisabled);
                        v.setBackgroundColor(getResources().getColor(R.color.wz_white));
                    }
                }
            } else {
                // Returning home only relabels the button; the controls were already redrawn by
                // the changeButtonMode and updateTemperature calls that run earlier in each
                // report.
                btnHomeAway.setText(R.string.home);
            }
            // Re-enables the button that btnHomeAwayClick disabled while an away change was
            // pending.
            btnHomeAway.setEnabled(true);
        }
    }

    /**
     * Disable all views when the thermostat is offline.
     */
    private void disableControls() {
        // Called when a report says the thermostat is offline, after that report has been drawn,
        // so these greys override the colours just applied.
        final int colorGray = getResources().getColor(R.color.thermostat_gray);
        final int colorDisabled = getResources().getColor(R.color.disabled_grey);
        control.setShowCool(false);
        control.setShowHeat(false);

        mCoolLayout.setVisibility(GONE);
        mHeatLayout.setVisibility(GONE);

        if (mThermostat.humidity) {
            mHumidtyLayout.setVisibility(VISIBLE);
            mTextTemperature.setTextColor(colorDisabled);
        }

        mTextTemperature.setTextColor(colorDisabled);
        control.setBackgroundColor(colorDisabled);

        for (int button : modeButtons) {
            final Button v = (Button) view.findViewById(button);
            if (v != null) {
                v.setSelected(false);
                v.setTextColor(colorDisabled);
                v.setBackgroundColor(getResources().getColor(R.color.wz_white));
            }
        }

        // The fan button is enabled again by the next report with isOnline true.
        findViewById(fanButton).setEnabled(false);

        // updateAwayMode enables this button again on the next report.
        btnHomeAway.setEnabled(false);
    }

    /**
     * Helper function for given temperature.
     *
     * @return formatted temperature string; degree symbol
     */
    private String formatTemperature(int temperature) {
        // For example 72 becomes "72°"; no unit letter is added.
        return String.format("%d\u00b0", temperature);
    }

    /**
     * Listener for setting cool/heat point separately.
     */
    SliderView.OnSliderChangedListener changedListener = new SliderView.OnSliderChangedListener() {
        // Runs when the user releases a slider handle; compares the released values with the
        // stored ones to decide which set points to send.
        @Override
        public void onUpdate(int cool, int heat) {
            boolean updateHeat = mHeatTo != heat;
            boolean updateCool = mCoolTo != cool;
            boolean heatSet = false;
            boolean coolSet = false;

            // In AUTO, both points are sent together whenever either changed. With mHeatTo 68 and
            // mCoolTo 75, dragging heat to 70 sets both flags, and one setThermostatSetPoints call
            // sends 70 and 75.
            if ((updateCool || updateHeat) && mode == ThermostatControlMode.THERMOSTATMODE_AUTO) {
                updateCool = updateHeat = true;
            }

            // COOL and HEAT modes never send the hidden point, even if its value differs.
            if (mode == ThermostatControlMode.THERMOSTATMODE_COOL) {
                updateHeat = false;
            }

            if (mode == ThermostatControlMode.THERMOSTATMODE_HEAT) {
                updateCool = false;
            }

            if (updateCool && updateHeat) {
                // Stored points are reset to -1 so the thermostat's next report always counts as a
                // change and moves the slider to the confirmed values.
                mCoolTo = mHeatTo = -1;

                // The paired call's result is kept in heatSet only; coolSet stays false on this
                // path.
                if (mThermostat.isNestThermostat())
                    heatSet = nestMgr.setThermostatSetPoints(mThermostat, heat, cool, mIsFahrenheit);
                else
                    heatSet = thermostatMgr.setThermostatSetPoints(heat, cool);

            } else {
                if (updateCool) {
                    if (mThermostat.isNestThermostat())
                        coolSet = nestMgr.setThermostatCoolPoint(mThermostat, cool, mIsFahrenheit);
                    else
                        coolSet = thermostatMgr.setThermostatCoolPoint(cool);

                    mCoolTo = -1;
                }

                if (updateHeat) {
                    if (mThermostat.isNestThermostat())
                        heatSet = nestMgr.setThermostatHeatPoint(mThermostat, heat, mIsFahrenheit);
                    else
                        heatSet = thermostatMgr.setThermostatHeatPoint(heat);

                    mHeatTo = -1;
                }
            }

            // When any request was accepted, both numeric captions give way to progress spinners
            // until the next report, whose setCoolCaption and setHeatCaption swap them back.
            if (coolSet || heatSet) {
                mTextCoolTo.setVisibility(GONE);
                mTextHeatTo.setVisibility(GONE);
                mCoolProgress.setVisibility(VISIBLE);
                mHeatProgress.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onChange(int cool, int heat) {
            // Runs while dragging. A handle value of 0 is shown as the stored set point instead.
            // Captions revert to the gray idle wording, since heating or cooling state is not
            // known until the next report.
            mTextCoolTo.setText(formatTemperature(cool == 0 ? mCoolTo : cool));
            mTextHeatTo.setText(formatTemperature(heat == 0 ? mHeatTo : heat));

            final int greyColor = getResources().getColor(R.color.thermostat_gray);

            mTextCoolCaption.setText(R.string.cool_to);
            mTextCoolCaption.setTextColor(greyColor);
            mTextCoolTo.setTextColor(greyColor);

            mTextHeatCaption.setText(R.string.heat_to);
            mTextHeatCaption.setTextColor(greyColor);
            mTextHeatTo.setTextColor(greyColor);
        }
    };

    private View.OnClickListener buttonModeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While away, mode changes are blocked and the user is asked whether to end away.
            if (!mIsAway) {
                for (int i = 0; i < modeButtons.length; i++) {
                    if (view.getId() == modeButtons[i]) {
                        // The stored points jump to the slider's limits, cool to the maximum and
                        // heat to the minimum, so the report that follows the mode change always
                        // differs and repositions the handles.
                        mCoolTo = control.getMaxValue();
                        mHeatTo = control.getMinValue();

                        mTextCoolCaption.setTextColor(getResources().getColor(R.color.thermostat_gray));
                        mTextHeatCaption.setTextColor(getResources().getColor(R.color.thermostat_gray));

                        // The clicked button's index in modeButtons is the mode index handed to
                        // ThermostatMode.getMode.
                        mode = thermostatModetoControlMode(ThermostatMode.getMode(i));

                        control.setHeatCoolPoint(mHeatTo, mCoolTo, false);

                        switch (mode) {
                            case THERMOSTATMODE_AUTO:
                                control.setShowCool(true);
                                control.setShowHeat(true);

                                mHeatLayout.setVisibility(VISIBLE);
                                mCoolLayout.setVisibility(VISIBLE);

                                // Numeric values are hidden behind progress spinners until the
                                // thermostat reports set points for the new mode.
                                mTextHeatTo.setVisibility(GONE);
                                mTextCoolTo.setVisibility(GONE);

                                mHeatProgress.setVisibility(VISIBLE);
                                mCoolProgress.setVisibility(VISIBLE);
                                break;

                            case THERMOSTATMODE_COOL:
                                control.setShowCool(true);
                                control.setShowHeat(false);

                                mHeatLayout.setVisibility(GONE);
                                mCoolLayout.setVisibility(VISIBLE);
                                mTextCoolTo.setVisibility(GONE);
                                mCoolProgress.setVisibility(VISIBLE);
                                break;

                            case THERMOSTATMODE_HEAT:
                                control.setShowCool(false);
                                control.setShowHeat(true);

                                mHeatLayout.setVisibility(VISIBLE);
                                mCoolLayout.setVisibility(GONE);

                                mHeatProgress.setVisibility(VISIBLE);
                                mTextHeatTo.setVisibility(GONE);
                                break;

                            default:
                                control.setShowCool(false);
                                control.setShowHeat(false);
                                mHeatLayout.setVisibility(GONE);
                                mCoolLayout.setVisibility(GONE);
                        }

                        control.refresh();

                        // Buttons are drawn in gray, since the heating or cooling state under the
                        // new mode is not reported yet.
                        changeButtonMode(ThermostatMode.getMode(i), false, false, false);

                        // The mode request goes to whichever manager setThermostat created; with
                        // no thermostat and no ThermostatManager, nothing is sent.
                        if (mThermostat != null && mThermostat.isNestThermostat()) {
                            nestMgr.setThermostatMode(mThermostat, ThermostatMode.getMode(i));
                        } else if (thermostatMgr != null) {
                            thermostatMgr.setThermostatMode(ThermostatMode.getMode(i));
                        }
                        break;
                    }
                }
            } else {
                // Not cancellable by back or an outside touch, so the user must choose between
                // ending and keeping away.
                final AlertDialog msgBox = new AlertDialog.Builder(ctx).create();
                msgBox.setCancelable(false);
                msgBox.setTitle("Away");
                msgBox.setMessage("Home is set to Away.\rDo you want to end Away?");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.away_end), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception e) {
                        }
                        // Flipping mIsAway ends away locally. Only the NestCommManager path sends
                        // the change, and it disables the home/away button until a report
                        // re-enables it.
                        mIsAway = !mIsAway;

                        if ((mThermostat != null) && mThermostat.isNestThermostat()) {
                            // disable home/away button until result is received
                            if (btnHomeAway != null)
                                btnHomeAway.setEnabled(false);

                            nestMgr.setAway(mThermostat, mIsAway);
                        }
                    }
                });

                msgBox.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.away_remain), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
                msgBox.show();
            }
        }
    };

    /**
     * Fan, Auto and all program modes collapse to AUTO; any mode not listed, such as Unknown,
     * yields UNKNOWN.
     */
    private ThermostatControlMode thermostatModetoControlMode(ThermostatMode mode) {
        ThermostatControlMode result = ThermostatControlMode.THERMOSTATMODE_UNKNOWN;
        switch (mode) {
            case Off:
                result = ThermostatControlMode.THERMOSTATMODE_OFF;
                break;
            case Cool:
                result = ThermostatControlMode.THERMOSTATMODE_COOL;
                break;
            case Heat:
                result = ThermostatControlMode.THERMOSTATMODE_HEAT;
                break;
            case Fan:
            case Auto:
            case Program:
            case ProgramHeat:
            case ProgramCool:
                result = ThermostatControlMode.THERMOSTATMODE_AUTO;
                break;
        }
        return result;
    }

    /**
     * HOME/AWAY button listener.
     *
     * @see #btnHomeAwayClick
     */
    private OnClickListener btnHomeAwayClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is flipped before the request, so the panel treats the new state as current
            // until a report's isAway overwrites it.
            mIsAway = !mIsAway;

            if ((mThermostat != null) && mThermostat.isNestThermostat()) {
                // disable home/away button until result is received
                if (btnHomeAway != null)
                    btnHomeAway.setEnabled(false);

                nestMgr.setAway(mThermostat, mIsAway);
            }
        }
    };

    private OnClickListener buttonFanClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggled and relabelled before the request is sent; a later report overwrites
            // mFanAuto from its fan mode.
            mFanAuto = !mFanAuto;

            updateFanMode();

            if (mThermostat != null && mThermostat.isNestThermostat())
                nestMgr.setFanMode(mThermostat, mFanAuto);
            else if (thermostatMgr != null) {
                thermostatMgr.setFanMode(mFanAuto);
            }
        }
    };

    ThermostatManager.OnThermostatUpdateListener thermostatUpdateListener = new ThermostatManager.OnThermostatUpdateListener() {

        @Override
        public void infoReceived(ThermostatMode mode, ThermostatFan fanMode, int currentTemp, int setPointHeat, int setPointCool, int humidity, ThermostatInfo info) {
            // ThermostatManager reports set slider limits of 35 to 95 in Fahrenheit and 4 to 38 in
            // Celsius; the NestCommManager listener below uses narrower limits.
            if (info.isFahrenheit) {
                control.setMinValue(35);
                control.setMaxValue(95);
            } else {
                control.setMinValue(4);
                control.setMaxValue(38);
            }

            // mIsAway is taken from the report, but this path does not update the home/away
            // button.
            mIsAway = info.isAway;

            // changeButtonMode must run first: it sets mode, which the switch in updateTemperature
            // reads to decide which sections to show.
            changeButtonMode(mode, true, info.isHeating, info.isCooling);
            updateTemperature(currentTemp, setPointCool, setPointHeat, humidity, info.isHeating, info.isCooling);

            // Unknown keeps the current mFanAuto. On means always running, and any other known fan
            // mode counts as automatic.
            if (fanMode != ThermostatFan.Unknown) {
                switch (fanMode) {
                    case On:
                        mFanAuto = false;
                        break;
                    default:
                        mFanAuto = true;
                }
            }
            updateFanMode();
        }

        @Override
        public void onError(ErrorCode errorCode, ThermostatManager.THERMOSTAT_ERROR error) {

            // Only a failed away change is handled: the home/away button is enabled again. Other
            // errors are ignored.
            switch (error) {
                case ERROR_SETTING_AWAY:
                    if (btnHomeAway != null) {
                        btnHomeAway.setEnabled(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Completion listener for Nest requests
     */
    NestCommManager.CompletionListener completionListener = new NestCommManager.CompletionListener() {

        @Override
        public void onComplete(JSONObject jsonObject) {
        }

        @Override
        public void onCompletionFailure(ErrorCode error) {
        }
    };


    /**
     * NestThermostatUpdateListener
     */
    NestCommManager.NestThermostatUpdateListener nestThermostatUpdateListener = new NestCommManager.NestThermostatUpdateListener() {

        @Override
        public void infoReceived(ThermostatMode mode, ThermostatFan fanMode, int currentTemp, int setPointHeat, int setPointCool, int humidity, ThermostatInfo info) {
            // Reports on this path limit the slider to 50 to 90 in Fahrenheit and 9 to 32 in
            // Celsius.
            if (info.isFahrenheit) {
                control.setMinValue(50);
                control.setMaxValue(90);
            } else {
                control.setMinValue(9);
                control.setMaxValue(32);
            }

            // Stored so later NestCommManager set-point calls state which unit the slider values
            // are in.
            mIsFahrenheit = info.isFahrenheit;

            mIsAway = info.isAway;

            changeButtonMode(mode, true, info.isHeating, info.isCooling);
            updateTemperature(currentTemp, setPointCool, setPointHeat, humidity, info.isHeating, info.isCooling);

            if (fanMode != ThermostatFan.Unknown) {
                switch (fanMode) {
                    case On:
                        mFanAuto = false;
                        break;
                    default:
                        mFanAuto = true;
                }
            }
            updateFanMode();

            // Enabling the fan button here undoes disableControls from an earlier offline report.
            if (info.isOnline)
                findViewById(fanButton).setEnabled(true);

            if (btnHomeAway != null) {
                updateAwayMode(info.isAway);
            }

            // disableControls runs last so the drawing steps above cannot overwrite the offline
            // styling.
            if (!info.isOnline)
                disableControls();

        }

        @Override
        public void onError(ErrorCode errorCode, ThermostatManager.THERMOSTAT_ERROR error) {
            // One dialog per error; the error code, checked in the order below, picks its title,
            // message and buttons.
            AlertDialog msgBox = new AlertDialog.Builder(ctx).create();
            msgBox.setCancelable(true);
            // An Unauthorized code or a failure to read settings stops monitoring before offering
            // a new login, so no further updates arrive with the rejected access.
            if ((errorCode == ErrorCode.Unauthorized) || (error == ThermostatManager.THERMOSTAT_ERROR.ERROR_GETTING_SETTINGS)) {
                stopMonitoring();
                msgBox.setTitle("Unauthorized");
                msgBox.setMessage(" Ixmelix no longer has access to your Nest account. Please log in again.");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                            ClientMetadata clientMetadata = new ClientMetadata.Builder().setClientID("YOUR_NEST_CLIENT_ID").setClientSecret("YOUR_NEST_CLIENT_SECRET").setRedirectURL("https://localhost/?state=").build();
                            // ctx must be a ControlThermostat for the auth flow to start; a failed
                            // cast or launch is caught and ignored after the dialog is dismissed.
                            AuthManager.launchAuthFlow((ControlThermostat) ctx, 101, clientMetadata);
                        } catch (Exception ex) {
                        }
                    }
                });
                msgBox.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (errorCode == ErrorCode.TooManyRequests) {
                msgBox.setTitle("Rate Limit Exceeded");
                msgBox.setMessage("Nest has reported that you have reached your rate limit. Please try again later");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (errorCode == ErrorCode.TooManyRedirects) {
                msgBox.setTitle("Server redirects");
                msgBox.setMessage("Nest servers have exceeded the maximum number of redirects. Please try again later");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if ((errorCode == ErrorCode.InvalidRequest) || (errorCode == ErrorCode.NoResponse)) {
                msgBox.setTitle("Error");
                msgBox.setMessage("Your Nest is not reporting correct information. Please try again later");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (errorCode == ErrorCode.ThermostatHasNoFan) {
                msgBox.setTitle("Invalid Operation");
                msgBox.setMessage("Thermostat does not have a fan");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (errorCode == ErrorCode.ThermostatCannotHeat) {
                msgBox.setTitle("Error");
                msgBox.setMessage("Cannot change HVAC mode to heat: HVAC cannot heat.");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            } else if (errorCode == ErrorCode.ThermostatCannotCool) {
                msgBox.setTitle("Invalid Operation");
                msgBox.setMessage("Cannot change HVAC mode to heat: HVAC cannot cool.");
                msgBox.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (dialog != null)
                                dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            msgBox.show();
        }
    };

    /**
     * Send Get HVAC value to control thermostat UI
     */
    public void getThermostatInfo() {
        // Only requests settings; the panel is redrawn when the manager calls the matching
        // infoReceived listener.
        if (mThermostat != null && mThermostat.isNestThermostat()) {
            nestMgr.getThermostatSettings(mThermostat);
        } else if (thermostatMgr != null) {
            thermostatMgr.getThermostatSettings();
        }
    }

    private void setTempCaption(int temp) {
        // A value of -1 shows "--" instead of a number; both cases use gray.
        int color = this.getResources().getColor(R.color.thermostat_gray);

        mTextTemperature.setVisibility(View.VISIBLE);

        if (temp == -1) {
            mTextTemperature.setText("--");
            mTextTemperature.setTextColor(color);
            return;
        }

        mTextTemperature.setText(formatTemperature(temp));
        mTextTemperature.setTextColor(color);
    }

    private void setCoolCaption(int temp, boolean isCooling) {
        int color = this.getResources().getColor(R.color.thermostat_gray);

        // Spinner and value start in the reported state. -1 means the set point is still pending,
        // so the spinner is shown again. For 75 with isCooling true, the value reads "75°" in the
        // cool colour under the cooling_to caption.
        mCoolProgress.setVisibility(View.GONE);
        mTextCoolTo.setVisibility(View.VISIBLE);

        if (temp == -1) {
            mTextCoolCaption.setText(R.string.cool_to);
            mCoolProgress.setVisibility(View.VISIBLE);
            mTextCoolTo.setVisibility(View.GONE);
        } else if (isCooling) {
            color = this.getResources().getColor(R.color.thermostat_cool);
            mTextCoolCaption.setText(R.string.cooling_to);
        } else {
            mTextCoolCaption.setText(R.string.cool_to);
        }

        mTextCoolTo.setText(formatTemperature(temp));
        mTextCoolTo.setTextColor(color);
        mTextCoolCaption.setTextColor(color);
    }

    private void setHeatCaption(int temp, boolean isHeating) {
        int color = this.getResources().getColor(R.color.thermostat_gray);

        // Mirrors setCoolCaption with the heat colour and heating_to caption, except that the -1
        // branch leaves the caption text unchanged.
        mHeatProgress.setVisibility(View.GONE);
        mTextHeatTo.setVisibility(View.VISIBLE);

        if (temp == -1) {
            mHeatProgress.setVisibility(View.VISIBLE);
            mTextHeatTo.setVisibility(View.GONE);
        } else if (isHeating) {
            color = this.getResources().getColor(R.color.thermostat_heat);
            mTextHeatCaption.setText(R.string.heating_to);
        } else {
            mTextHeatCaption.setText(R.string.heat_to);
        }

        mTextHeatTo.setText(formatTemperature(temp));
        mTextHeatTo.setTextColor(color);
        mTextHeatCaption.setTextColor(color);
    }

    private void setHumidityCaption(int humidity) {
        int color = this.getResources().getColor(R.color.thermostat_gray);

        // For example, 45 becomes "45%", since the doubled percent sign in the format is a literal
        // %. A value of -1 keeps the spinner instead.
        mHumidityProgress.setVisibility(View.GONE);
        mTextHumidity.setVisibility(View.VISIBLE);

        if (humidity == -1) {
            mHumidityProgress.setVisibility(View.VISIBLE);
            mTextHumidity.setVisibility(View.GONE);

        } else
            mTextHumidity.setText(String.format("%d%%", humidity));

        mTextHumidity.setTextColor(color);
    }

    //<editor-fold desc="Hub2">

    public enum ThermostatControlMode {
        THERMOSTATMODE_OFF,
        THERMOSTATMODE_HEAT,
        THERMOSTATMODE_COOL,
        THERMOSTATMODE_AUTO,
        THERMOSTATMODE_UNKNOWN
    }

    /**
     * The currentFunction field holds a value of this type.
     */
    public enum ThermostatCurrentMode {
        THERMOSTAT_OFF,
        THERMOSTAT_HEATING,
        THERMOSTAT_COOLING
    }

    /**
     * Only houses whose hubType is above 1 take part. The view is unregistered first, then
     * registered with PubNubHelper when an instance exists.
     */
    private void registerHub2Listener() {
        if (mThermostat != null) {
            House house = mThermostat.house;

            if (house.hubType > 1) {
                unRegisterHub2Listener();

                if (PubNubHelper.getInstance() != null)
                    PubNubHelper.getInstance().registerHub2Listener(this);
            }
        }
    }

    private void unRegisterHub2Listener() {
        PubNubHelper.getInstance().unRegisterHub2Listener(this);
    }

    @Override
    public <T extends Hub2Response> void onHub2Response(boolean success, Hub2Command.Cmd commandType, T result, PubnubError error) {
        // A response arriving after the thermostat is cleared unregisters this view from further
        // hub responses.
        if (mThermostat != null) {
            if (success) {
                if ((commandType != null) && (result != null)) {
                    boolean error2 = !result.isSuccessed();
                }
            }
        } else {
            unRegisterHub2Listener();
        }
    }
    //</editor-fold>
}
