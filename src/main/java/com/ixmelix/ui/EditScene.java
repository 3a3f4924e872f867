/*
 * Shows one scene of the house found by the "hubiid" extra, creates a new one, or edits which
 * devices and groups belong to it. In view mode (isNewScene and isEditScene both false) the list
 * holds only member devices, each with an edit/delete popup. In new or edit mode it holds every
 * device that can join a scene, with checkable rows that feed selectedDevices. Next runs
 * SetupSceneMembersTask and then opens EditSceneDeviceRoles. Removals run through a SceneBuilder
 * whose SceneNotifications finish listener rebuilds the screen. onResume calls InitViews, which
 * calls configureScene to rebuild roomList, noRoomDevices and the adapter; setExpandableListHeight
 * then sizes the list to its full content.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.IxmelixService.WebDataItemList;
import com.ixmelix.SceneBuilder;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.EditSceneDeviceRoles;
import com.ixmelix.ui.scene.EditSceneMember;
import com.ixmelix.ui.scene.SceneDeviceLayout;
import com.ixmelix.ui.scene.SceneDeviceLayout.OnSelectListener;
import com.ixmelix.ui.scene.SceneNotifications;
import com.ixmelix.util.CommonUtils;
import com.ixmelix.util.SceneDeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;

import com.ixmelix.ItemType;
/**
 * Keeps all edit state in instance fields that the list adapters, dialogs, listeners and async
 * tasks read and change. The two flags isNewScene and isEditScene choose which list mode
 * configureScene builds and how each row behaves.
 */
@SuppressWarnings("deprecation")
public class EditScene extends NavBarActivity {
	private static final String TAG = "EditScene";

	/**
	 * Request codes for the child screens. onActivityResult branches on them, and screens launched
	 * with request code 0 (member edit, the Add button, video instructions) land in its generic
	 * result-code branches.
	 */
	private final static int REQUEST_UPDATE_SCENE = 100;
	private final static int REQUEST_EDIT_SCENE_ROLE = 102;
	private final static int REQUEST_EDIT_NAME = 103;
	private final static int REQUEST_EDIT_ICON = 104;
    private static final int REQUEST_EDIT_MEMBERSHIP = 105;
	private final static int REQUEST_EDIT_SCHEDULE = 106;
	/**
	 * A result code, not a request code. onActivityResult treats it as the cue to resume the
	 * running SceneBuilder or to retry removing sceneDev.
	 */
	private final static int RESULT_STATIC = 99;
	/**
	 * Set by this activity after the roles screen succeeds. A parent instance that gets it for
	 * REQUEST_UPDATE_SCENE clears its edit flags and reloads the scene from the house.
	 */
	private static final int RESULT_DONE_EDIT_SCENE = 107;

	/**
	 * The only message code mHandler acts on; it re-runs setExpandableListHeight on roomListView.
	 */
	private static final int MSG_RESIZE = 1;

	private ImageView iconField = null;
	private TextView nameField = null;
	private TextView headerField = null;
	private House house = null;
	private Scene scene = null;
	String result;

	private TextView roomMemberCount = null;
	private TextView scheduleStatus = null;
	/**
	 * Thirty seconds in milliseconds; stopTimer cancels timer and puts startTime back to -1.
	 */
	private final int COUNT_DOWN = 30000;
	private long startTime = -1;
	private CountDownTimer timer;

	private boolean unlinkDevice = false;
	private boolean failedToUnLink = false;
	private ProgressDialog progressDlg = null;
	private ProgressDialog statusDlg = null;
	private AlertDialog failedMsgBox = null;

	/**
	 * True while a removal started from onCreate is in progress. configureScene finishes the
	 * activity if this is set and the scene has no devices left.
	 */
	private boolean removingDevices = false;
	/**
	 * Set by deleteScene before it removes every device, so the builder's finish listener calls
	 * deleteScene again once the scene is empty.
	 */
	private boolean deletingScene = false;
	private boolean exitAfterRemove = false;

	private int groupId = 0;
    private int groupNum = 0;
    private String iid = null;
	/**
	 * Static, so the value outlives this instance and is shared by every EditScene. The
	 * RESULT_STATIC branches use it to retry removing this device and group.
	 */
	private static SceneDevice sceneDev = null;
	private static SceneDevice sceneController = null;

	private static final int QA_EDIT = 1;
	private static final int QA_DELETE = 2;
	private QuickAction quickAction;

	/**
	 * Rebuilt by configureScene on each pass. It holds copies of the house rooms, filtered for the
	 * current mode, so that device removals here leave the house's own Room objects alone.
	 */
	private WebDataItemList<Room> roomList = new WebDataItemList<Room>();
	/**
	 * Devices that belong to no room. When non-empty they make up the last group of
	 * ParentEditListAdapter.
	 */
	private WebDataItemList<Device> noRoomDevices = new WebDataItemList<Device>();

    /**
     * Scene devices (device plus group number) checked in new or edit mode. showNext will not
     * continue while this is empty. The roles screen gets the difference between this and
     * scene.devices.
     */
    private SceneDeviceList selectedDevices=new SceneDeviceList();
	private ExpandableListView roomListView=null;
	private BaseExpandableListAdapter adapter=null;
	private boolean isNewScene = false;
	private boolean isEditScene = false;
	private SceneDeviceRowHolder gestureDevice = null;
	private GestureDetector gestureDetector = null;
	private View removeView = null;
	private SetupSceneMembersTask setupSceneTask = null;
	private SceneDevice currentSelectedDevice = null;
    /**
     * Only ever pruned here: deselecting a whole room removes every group of each device in it.
     */
    private SceneDeviceList updateDeviceList = new SceneDeviceList();
	SceneBuilder sceneBuilder = null;
    /**
     * Entries that removeDifference dropped from the scene. They are sent as "jsonRemovedDevices"
     * while editing, and onBackPressed counts them as a change.
     */
    private SceneDeviceList removedDevices = new SceneDeviceList();
	private ArrayList<SceneDevice> devicesToUpdate = new ArrayList<SceneDevice>();
	/**
	 * Devices whose rows the user has touched, keyed by ixmelix ID. Once a device is in here,
	 * getChildView keeps its expansion as the user left it instead of following the selection.
	 */
	private SceneDeviceList clickedDevices = new SceneDeviceList();
    /**
     * Devices whose group sub-list is shown expanded, keyed by ID. setExpandableListHeight only
     * counts child rows for these while in new or edit mode.
     */
    private SceneDeviceList expandedList = new SceneDeviceList();
    /**
     * One-shot guard: configureScene preselects the "iid"/"groupNum" device only on its first pass
     * in edit mode.
     */
    private boolean addFromiid = true;
    /**
     * One-shot guard: setupSceneMember runs the legacy upgrade at most once per activity instance.
     */
    private boolean supportsLegacySceneDevices = false;
	/**
	 * Only the first configureScene defers the height calculation by 80 ms. Later passes measure
	 * at once.
	 */
	private boolean scrollToTop = true;
	private SceneNotifications builderNotifications = null;

	/**
	 * Runs on the thread that created the activity. Besides MSG_RESIZE it carries the delayed
	 * height pass and the finish posted from onBackPressed's worker thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_RESIZE)
				setExpandableListHeight(roomListView);
			return;
		}
	};

	/**
	 * Handles the popup or QuickAction choice for currentSelectedDevice. QA_EDIT opens
	 * EditSceneMember with that device and group, using request code 0. Any other id goes to the
	 * confirming removeDevice().
	 */
	public void menuItemClick(int QAitem) {
		if (QAitem == QA_EDIT) {
			Intent intent = new Intent(this, EditSceneMember.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
	    	intent.putExtra("sceneID", scene.ID);
	    	intent.putExtra("iid", currentSelectedDevice.device.ixmelixID);
	    	intent.putExtra("updateScene", true);
	    	intent.putExtra("groupNum", currentSelectedDevice.groupNum);
	    	intent.putExtra("sceneDevice", currentSelectedDevice);
            startActivityForResult(intent, 0);
		} else {
			removeDevice();
		}
	}

	private PopupMenu.OnMenuItemClickListener onPopUpClick;

	@SuppressLint({ "NewApi", "NewApi", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// The NavBarActivity overload takes the layout to inflate; every findViewById below
    	// depends on it.
    	super.onCreate(savedInstanceState,R.layout.edit_scene, true);
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);

		Intent intent = getIntent();
    	
		String hubIID = intent.getStringExtra("hubiid");
		// house is null if the hub ID is unknown. Most of the setup below is guarded by house !=
		// null, and scene then stays null.
		house = Account.getInstance().getHouse(hubIID);
		
		headerField = (TextView) findViewById(R.id.header);
        nameField =  (TextView) findViewById(R.id.nameField);
        iconField = (ImageView) findViewById(R.id.iconField);

		iconField.setOnClickListener(onEditIcon);
		findViewById(R.id.iconLabel).setOnClickListener(onEditIcon);
		findViewById(R.id.iconRow).setOnClickListener(onEditIcon);
		findViewById(R.id.schedulesLabel).setOnClickListener(onEditSchedule);
		findViewById(R.id.schedulesRow).setOnClickListener(onEditSchedule);
        findViewById(R.id.roomMemberLabel).setOnClickListener(onRoomMembership);
        // The name row opens EditSceneName. For a new scene it passes doUpdate=false so the name
        // is not saved to the server before the scene exists there.
        findViewById(R.id.nameRow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (house != null && scene != null) {
					Intent intent = new Intent(EditScene.this, EditSceneName.class);
			    	intent.putExtra("hubiid", house.ixmelixHubID);
			    	intent.putExtra("sceneID", scene.ID);
                    if (isNewScene)
                        intent.putExtra("doUpdate", false);
                    startActivityForResult(intent, REQUEST_EDIT_NAME);
				}
			}
        	
        });

    	if (house != null) {
	    	// A missing or unknown sceneID (default 0) makes this a new scene, created at once
	    	// with defaults.
	    	int sceneID = intent.getIntExtra("sceneID", 0);
            scene = house.getSceneById(sceneID);

            if (scene == null) {
                createScene();
                isNewScene = true;
            }

	    	// When editing an existing scene, the activity works on the result of scene.copy()
	    	// from here on. onActivityResult later reloads from house.getSceneById to drop unsaved
	    	// edits.
	    	isEditScene = intent.getBooleanExtra("isEditScene", false);
	        if ((isEditScene) && !isNewScene){
	        	scene = scene.copy();
	        }
	    	
	    	if (scene != null) {
                groupId = scene.group;
                headerField.setText(scene.sceneName);
	    		nameField.setText(scene.sceneName);
	    		if (scene.icon >= 0 && scene.icon < Const.ICONS.length) {
	    			iconField.setImageResource(Const.getIcon(scene.icon));
				}
	    	}
    	}
    	roomMemberCount = (TextView) findViewById(R.id.roomMemberCount);
        scheduleStatus = (TextView) findViewById(R.id.scheduleStatus);
        scheduleStatus.setOnClickListener(onEditSchedule);
		if (house != null) {
			String deviceID = intent.getStringExtra("deviid");
			int groupnum = intent.getIntExtra("group", 0);
        	setupSceneMember();
		    // A "deviid" extra means the screen was opened to remove one device. Dots are stripped
		    // to match stored IDs, for example "AA.BB.CC" becomes "AABBCC". A found device with
		    // group > 0 loses just that group; otherwise group 0 removes every group of the ID.
		    // The builder's finish listener then finishes the activity.
		    if (deviceID != null) {
				// Ixmelix IDs are stored without dots.
				String ixmelixID = deviceID.replace(".", "");
				exitAfterRemove = true;
				sceneDev = scene.findSceneDevice(ixmelixID, groupnum);
				removingDevices = true;
				if (sceneDev != null && groupnum > 0) {
					removeDevice(sceneDev.device.ixmelixID, groupnum);
				} else{
					removeDevice(ixmelixID, 0);
				}
			}
		}
		selectSettings();

		// QuickAction is the edit/delete menu used below Ice Cream Sandwich, or when building a
		// PopupMenu throws.
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.setRootViewId(R.layout.popup_custom);

		ActionItem edit	 = new ActionItem(QA_EDIT, getString(R.string.edit));
		ActionItem delete 	= new ActionItem(QA_DELETE, getString(R.string.delete));

		//add action items into QuickAction
		quickAction.addActionItem(edit);
		quickAction.addDivider();
		quickAction.addActionItem(delete);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {            
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
				// currentSelectedDevice is set by a row's edit button just before the menu opens;
				// without it there is nothing to act on.
				if (currentSelectedDevice != null){
					menuItemClick(actionId);
				}
			}
		});

    	// New scenes, and existing scenes being edited, get the custom Next button in the action
    	// bar. View mode gets the options menu from onCreateOptionsMenu.
    	if (isNewScene) {
	    	setTitle(R.string.newscene);
	    	showNextButton();
    	}else{
	    	setTitle(R.string.editScene);
	    	if (isEditScene){
	    		showNextButton();
	    	}
	    }

    	selectedDevices.clear();
    	// In edit mode the selection starts as every scene device, skipping entries
    	// findSceneDevice already matches, so each device and group appears once.
    	if (scene != null && selectedDevices.isEmpty() && isEditScene) {
    		selectedDevices.clear();
    		selectedDevices = new SceneDeviceList();
    		for (SceneDevice device : scene.devices)
                if (selectedDevices.findSceneDevice(device) == null) {
                    selectedDevices.replaceSceneDevice(device);
                }
    	}
        iid = getIntent().getStringExtra("iid");
        groupNum = getIntent().getIntExtra("groupNum",0);
        // An "iid" extra adds that device and group to the selection if the scene has it.
        if (iid != null) {
            SceneDevice device = scene.findSceneDevice(iid, groupNum);
            if (device != null)
                selectedDevices.replaceSceneDevice(device);
        }

    	// Snapshot used by onBackPressed. If, while editing, the count is the same and nothing was
    	// removed, leaving needs no confirmation.
    	beginningSelectedDevices = selectedDevices.size();
		((TextView) findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (house != null && scene != null) {
					isEditScene = true;
					Intent intent = getIntent();
	    			intent.putExtra("isEditScene", isEditScene);
                    startActivityForResult(intent, 0);
				}
			}
		});

        // Shows the scene's group number; with no scene the whole row is hidden.
        if (scene != null) {
            TextView textView = (TextView) findViewById(R.id.groupNumberLabel);
            textView.setText(String.format("%d", scene.group));
        } else {
            findViewById(R.id.groupRow).setVisibility(View.GONE);
        }

		// PopupMenu needs API 14. Older devices rely on quickAction, and onPopUpClick stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			onPopUpClick = new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (currentSelectedDevice != null) {
						switch (item.getItemId()) {
							case R.id.mnuEdit:
								menuItemClick(QA_EDIT);
								break;
							case R.id.mnuDelete:
								menuItemClick(QA_DELETE);
								break;
						}
					}
					return true;
				}
			};
    }

    /**
     * Puts an inflated next_button view into the action bar. Its title mirrors the activity title
     * set just before in onCreate.
     */
    private void showNextButton() {
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	View view = getLayoutInflater().inflate(R.layout.next_button, null);
    	getSupportActionBar().setCustomView(view);
        Drawable icon = getResources().getDrawable(R.drawable.ic_next);
        TextView btnNext = (TextView) view.findViewById(R.id.menu_next);
        btnNext.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        // The icon is scaled only if its current bounds are taller than the button's measured
        // height minus 10 px. Example: measured height 48 and bounds height 64 gives 64 > 38, so
        // the bounds become 0,0,38,38. Otherwise the drawable keeps its intrinsic size.
        if (icon.getBounds().height() > btnNext.getMeasuredHeight() - 10) {
			icon.setBounds(new Rect(0, 0, btnNext.getMeasuredHeight() -10, btnNext.getMeasuredHeight()-10));
			btnNext.setCompoundDrawables(icon, null, null, null);
		} else {
            btnNext.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        // Every touch is consumed and only ACTION_UP triggers showNext, so a press fires once when
        // the finger lifts.
        btnNext.setOnTouchListener(new OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
					showNext();
				return true;
			}
        });

        TextView btn = (TextView) view.findViewById(R.id.menu_title);
        btn.setText(getTitle());
    }

	@SuppressLint("NewApi")
	private void showNext() {
    	// Next needs at least one selected device. Otherwise a running setup task is cancelled,
    	// and a new one runs with a null parameter, which makes its onPostExecute open the roles
    	// screen instead of rebuilding the list.
    	if (selectedDevices.size() == 0) {
            AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("No Devices Selected")
            .setMessage("Please select at least one device.")
            .setNegativeButton("Ok", null)
            .create();
            if (!isFinishing())
                dlg.show();
    	} else {
    		if(setupSceneTask != null && setupSceneTask.getStatus() != Status.FINISHED){
    			setupSceneTask.cancel(false);
    			setupSceneTask = null;
    		}
    		setupSceneTask = new SetupSceneMembersTask();
    		// On Honeycomb and later the task runs on the thread pool, so it is not queued behind
    		// other AsyncTasks on the default serial executor.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    			setupSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
    		else
    			setupSceneTask.execute((String)null);
    	}
    }

	/**
	 * Adds a scene to the house with local defaults: a favorite, a unique name built from the
	 * "scene" string, a fixed default icon index and the next free group. addedSuccess=false marks
	 * it as not yet set up, and it is saved only locally here.
	 */
	private void createScene() {
        if (scene == null) {
            scene = house.addScene();
            scene.favorite = true;
            scene.sceneName = house.createUniqueSceneName(getString(R.string.scene));
            scene.icon = 26;
            scene.group = house.getNextAvailableGroup();
            nameField.setText(scene.sceneName);
            scene.addedSuccess=false;
            ((TheApp) getApplication()).saveSettingsToLocal();
        }
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Coming back from the nested EditScene started by addToScene: cancel or done ends editing
	    // here and reloads the saved scene from the house.
	    if (requestCode == REQUEST_UPDATE_SCENE) {
			if (resultCode == RESULT_CANCELED || resultCode == RESULT_DONE_EDIT_SCENE) {
	    		isEditScene = false;
	    		isNewScene = false;
	    		removedDevices.clear();
				scene = house.getSceneById(scene.ID);
				return;
	    	}
		}else if (requestCode == REQUEST_EDIT_SCENE_ROLE) {
			if (resultCode != RESULT_CANCELED) {
	    		isEditScene = false;
	    		isNewScene = false;
	        	setResult(RESULT_DONE_EDIT_SCENE);
	        	finish();
	    	}
			return;
		}else if (requestCode == REQUEST_EDIT_MEMBERSHIP){
			// handled by the common result handling below
		}else if (requestCode == REQUEST_EDIT_NAME){
	    	// RESULT_FIRST_USER means the name screen accepted a change; the labels are refreshed
	    	// from scene.sceneName.
	    	if (resultCode == RESULT_FIRST_USER) {
				((TheApp) getApplication()).trackEvent("SCENE", "Edit Name");
	    		headerField.setText(scene.sceneName);
	    		nameField.setText(scene.sceneName);
	    	}
	    }else if (requestCode == REQUEST_EDIT_ICON){
	    	if (resultCode == RESULT_CANCELED)
	    		return;
			((TheApp) getApplication()).trackEvent("SCENE", "Edit Icon");
	    	// The icon is applied both to the working scene and to the house's copy. If the house
	    	// does not have the scene, the working scene is used for both. A missing "icon" extra
	    	// falls back to Const.getIcon(0). The change is sent to the server only for existing
	    	// scenes whose house copy has an ID above zero.
	    	Scene houseScene = house.getSceneById(scene.ID);
	    	if (houseScene == null)
	    		houseScene = scene;
	    	scene.icon = data.getIntExtra("icon", Const.getIcon(0));
	    	houseScene.icon = scene.icon;
			if (scene.icon >= 0 && scene.icon < Const.ICONS.length) {
				iconField.setImageResource(Const.getIcon(scene.icon));
			}
           	if (isNewScene)
           		return;
           	if (houseScene.ID > 0) {
           		new SaveWebDataItemTask() {
           			ProgressDialog progressDlg = null;
					@Override
					protected void onPreExecute() {
						progressDlg = new ProgressDialog(EditScene.this);
						progressDlg.setCancelable(false);
						progressDlg.show();
						progressDlg.setMessage("Updating scene...");
					}
					
					@Override
					protected void onPostExecute(String result) {
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
						} catch (Exception e) {
						}
					}
           			
           		}.execute(houseScene);

           	}
		}else if (requestCode == REQUEST_EDIT_SCHEDULE) {
            // The schedule screen edits the scene by ID, so the working copy takes timerEnabled,
            // onTime and offTime from the house's copy.
            if (isNewScene)
                return;
			Scene houseScene = house.getSceneById(scene.ID);
            if (houseScene == null) {
                return;
            }
            scene.timerEnabled = houseScene.timerEnabled;
            scene.onTime = houseScene.onTime;
            scene.offTime = houseScene.offTime;
		} else if (resultCode == RESULT_STATIC) {
			if (sceneBuilder != null && !sceneBuilder.isFinished) {
			    boolean isFinish = data.getBooleanExtra("finish", true);
			    if (isFinish) {
                    sceneBuilder.continueLinking();
                    return;
                }
                sceneBuilder.continueLinking(true,true);
                return;
			}
	    	if (sceneDev != null)
	    		removeDevice(sceneDev.device.ixmelixID, sceneDev.groupNum);
	    	return;
		} else if (requestCode == 98 && resultCode == 98) {
			if (isNewScene)
				return;
			new SaveWebDataItemTask() {
				ProgressDialog progressDlg = null;
				@Override
				protected void onPreExecute() {
					progressDlg = new ProgressDialog(EditScene.this);
					progressDlg.setCancelable(false);
					progressDlg.show();
					progressDlg.setMessage("Updating scene...");
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						if (progressDlg != null) {
							progressDlg.dismiss();
							progressDlg = null;
						}
					} catch (Exception e) {
					}
					exitLinking();
					stopTimer();
					InitViews();
				}

			}.execute(scene);
			return;
        } else if (isEditScene && requestCode != 1) {
			if (resultCode == RESULT_STATIC) {
		    	if (sceneBuilder != null && !sceneBuilder.isFinished) {
		    		sceneBuilder.continueLinking();
		    	}
				return;
			}
	    	isEditScene = false;
	    	isNewScene = false;
	    	return;
	    } else if (resultCode == RESULT_OK){
        	if (scene == null) { finish(); return; }
        	if (scene.ID <= 0){
        		new SaveWebDataItemTask() {
                    ProgressDialog progressDlg = null;
                    @Override
                    protected void onPreExecute() {
                        progressDlg = new ProgressDialog(EditScene.this);
                        progressDlg.setCancelable(false);
                        progressDlg.show();
                        progressDlg.setMessage("Updating scene...");
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        try {
                            if (progressDlg != null) {
                                progressDlg.dismiss();
                                progressDlg = null;
                            }
                        } catch (Exception e) {
                        }
                        exitLinking();
                        stopTimer();
                        if (result != null){
                            finish();
                        }
                        InitViews();
                    }
                }.execute(scene);
	        }
	        return;
	    } else if (resultCode == -99) {
			finish();
	    } else {
			if(builderNotifications != null){
				builderNotifications.hideStatus();
			}
		}

		// Second chain, reached only by the fall-through cases noted at the top of this method.
		// Unlike the first chain, RESULT_STATIC here resumes the builder only while isUpdating()
		// is true.
		if (resultCode == RESULT_STATIC) {
			if (sceneBuilder != null && sceneBuilder.isUpdating()) {
				sceneBuilder.continueLinking();
			} else if (sceneDev != null) {
				removeDevice(sceneDev.device.ixmelixID, sceneDev.groupNum);
			}
		} else if (requestCode == 98 && resultCode == 98) {
			if (!isNewScene) {
				new SaveWebDataItemTask() {
					ProgressDialog progressDlg = null;
					@Override
					protected void onPreExecute() {
						progressDlg = new ProgressDialog(EditScene.this);
						progressDlg.setCancelable(false);
						progressDlg.show();
						progressDlg.setMessage("Updating scene...");
					}

					@Override
					protected void onPostExecute(String result) {
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
						} catch (Exception e) {
						}
						exitLinking();
						stopTimer();
						InitViews();
					}

				}.execute(scene);
			}
		} else if (resultCode == RESULT_OK) {
			if (scene == null) { finish(); return; }
			if (scene.ID <= 0) {
				new SaveWebDataItemTask() {
					ProgressDialog progressDlg = null;
					@Override
					protected void onPreExecute() {
						progressDlg = new ProgressDialog(EditScene.this);
						progressDlg.setCancelable(false);
						progressDlg.show();
						progressDlg.setMessage("Updating scene...");
					}

					@Override
					protected void onPostExecute(String result) {
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
						} catch (Exception e) {
						}
						exitLinking();
						stopTimer();
						if (result != null) {
							finish();
						}
						InitViews();
					}
				}.execute(scene);
			}
		} else if (resultCode == -99) {
			finish();
		} else if (builderNotifications != null) {
			builderNotifications.hideStatus();
		}
	}

    /**
     * Saves the working scene through SaveWebDataItemTask behind a non-cancelable progress dialog.
     * Afterwards it either finishes or rebuilds the list, depending on finish.
     */
    private void saveScene(final boolean finish) {
        new SaveWebDataItemTask() {
            ProgressDialog progressDlg = null;

            @Override
            protected void onPreExecute() {
                progressDlg = new ProgressDialog(EditScene.this);
                progressDlg.setCancelable(false);
                progressDlg.show();
                progressDlg.setMessage("Updating scene...");
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                } catch (Exception e) {
                }
                if (finish)
                    finish();
                else
                    configureScene();
            }
        }.execute(scene);
    }

    /**
     * Set once in onCreate from selectedDevices.size(); see onBackPressed.
     */
    private int beginningSelectedDevices = 0;

	@SuppressLint("NewApi")
	private void InitViews() {
		Log.d(TAG, "InitViews() called with: ");
		setupSceneMember();
		if (scene != null){
        	groupId = scene.group;
	        headerField.setText(scene.sceneName);
			nameField.setText(scene.sceneName);
			if (scene.icon >= 0 && scene.icon < Const.ICONS.length) {
				iconField.setImageResource(Const.getIcon(scene.icon));
			}
			// Clearing this first keeps configureScene from closing the screen just because a
			// scene is empty after a finished removal.
			removingDevices = false;
	        if (!isNewScene && !isEditScene) {
	        }
	        if (isNewScene) {
	    		if(setupSceneTask != null && setupSceneTask.getStatus() != Status.FINISHED){
	    			setupSceneTask.cancel(false);
	    			setupSceneTask = null;
	    		}
	    		setupSceneTask = new SetupSceneMembersTask();
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    			setupSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Resume");
	    		else
	    			setupSceneTask.execute("Resume");
	        }else{
				configureScene();
		    }
	        // While editing, the name, icon and schedule header is hidden so only the device list
	        // shows.
	        if (isEditScene){
	        	findViewById(R.id.layout_sceneheader).setVisibility(View.GONE);
	        }else{
	        	findViewById(R.id.layout_sceneheader).setVisibility(View.VISIBLE);
	        }
    	}else
    		finish();
    }

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp) getApplication()).tackPage("/EditScene");
		InitViews();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The edit menu (add member, delete scene) only exists in view mode. Returning true still
    	// shows an empty menu in the other modes.
    	if (!isNewScene && !isEditScene) {
        	getSupportMenuInflater().inflate(R.menu.edit, menu);
    	}
        return true;
    }

    @Override
    public void onBackPressed() {
		boolean changed = true;
		if (beginningSelectedDevices == selectedDevices.size() && removedDevices.isEmpty() && isEditScene)
			changed = false;
	    if (isNewScene || (isEditScene && changed)) {
	        AlertDialog msgBox = new AlertDialog.Builder(this)
	                .setTitle(R.string.sceneincomplete)
	                .setMessage(R.string.sceneincompletewarning)
	                .setPositiveButton(R.string.keepbuilding, null)
	                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Leaving a new scene deletes it on a worker thread, ignoring any
	                    	// delete failure, and saves settings locally. It then posts setResult
	                    	// and finish back through mHandler so they run on the main thread.
	                    	if (isNewScene){
	                    		new Thread(new Runnable(){

                            		public void run(){
                            			try {
                            				scene.delete();
                            			}catch(java.lang.Exception ex){}
                                        TheApp.getInstance().saveSettingsToLocal();
                            			mHandler.post(new Runnable(){
											@Override
											public void run() {
												setResult(RESULT_CANCELED);
												finish();
											}
                            			});
                            		}
                            	}).start();
	                    	}else{
	                    		setResult(RESULT_CANCELED);
		                        finish();
		                    }
	                    }
	                })
	                .create();
	            if (!isFinishing())
	                msgBox.show();
	    } else {
	    	setResult(RESULT_CANCELED);
	        finish();
	    }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // The home arrow behaves like Back. The edit item offers two choices whose indexes 0 and 1
        // map to the switch in the click listener.
        switch (item.getItemId()) {

        case android.R.id.home:
        	onBackPressed();
        	break;
        case R.id.edit:
        	if (house != null && scene != null)
        	{
        		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        		String[] options = { getText(R.string.addMember).toString(), getText(R.string.deletescene).toString() };
        		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        				android.R.layout.simple_list_item_1, options) {
                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView t = (TextView) v.findViewById(android.R.id.text1);
                        t.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
        				// The second option, delete scene, is drawn in red; the other in black.
        				if (position == 1)
        					t.setTextColor(Color.RED);
        				else
        					t.setTextColor(Color.BLACK);
        				return v;
        			}
                };
        		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			    switch (which) {
                            case 0:
                                addToScene();
                                break;
                            case 1:
                                confirmDeleteScene();
                                break;
        			    }
        			    dialog.dismiss();
        			}
        		});
        		alert.setNegativeButton(R.string.cancel, null);
        		alert.show();
        	}
            break;
        }
        return true;
    }

	/**
	 * Asks before deleting, showing the scene name.
	 */
	private void confirmDeleteScene() {
		Log.d(TAG, "confirmDeleteScene() called with: ");
		new AlertDialog.Builder(this)
				.setTitle(R.string.deletescene)
				.setMessage(String.format("Remove %s?", scene.sceneName))
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                deleteScene();
							}
						}).show();
	}

    /**
     * An empty scene is deleted directly. Otherwise every device is first unlinked through
     * removeDevice with removeAll, and the builder's finish listener calls back here once
     * scene.devices is empty, taking the first branch.
     */
    private void deleteScene() {
        Log.d(TAG, "deleteScene() called with: ");
        if (scene.devices.size() == 0) {
            DeleteEmptySceneTask task = new DeleteEmptySceneTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
            else
                task.execute((Void[])null);
        } else {
            deletingScene = true;
            removeDevice(null, 0, true);
        }
    }

	/**
	 * Switches to edit mode and refreshes device details, then relaunches this activity with
	 * REQUEST_UPDATE_SCENE and the scene serialised as "jsonScene". The result handling for that
	 * request then leaves edit mode again in this instance.
	 */
	private void addToScene() {
		Log.d(TAG, "addToScene() called with: ");
		isEditScene = true;
		if (setupSceneTask != null && setupSceneTask.getStatus() != Status.FINISHED) {
			setupSceneTask.cancel(false);
			setupSceneTask = null;
		}
		// This subclass replaces onPostExecute, so the default configure or roles flow does not
		// run. The setupSceneTask field is set before execute starts, so setupSceneTask.dlg is
		// this task's own dialog.
		setupSceneTask = new SetupSceneMembersTask() {
            @Override
            protected void onPostExecute(String result) {
                if (setupSceneTask.dlg != null) {
                    setupSceneTask.dlg.dismiss();
                    setupSceneTask.dlg = null;
                }
                if (!isFinishing()) {
                    Intent intent = getIntent();
                    intent.putExtra("isEditScene", isEditScene);
                    intent.putExtra("jsonScene", scene.save(true).toString());
                    startActivityForResult(intent, REQUEST_UPDATE_SCENE);
                }
            }
        };
		// isEditScene was just set to true, so the scene is always copied here before the task
		// runs.
		if (isEditScene){
    		scene = scene.copy();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setupSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
		else
			setupSceneTask.execute((String)null);
	}

	/**
	 * In view mode, and at most once per instance, lets the scene upgrade older member data. When
	 * setupLegacySceneSupport reports a change, the scene is saved to the server and then to local
	 * settings.
	 */
	private void setupSceneMember() {
		Log.d(TAG, "setupSceneMember() called with: ");
		if (scene != null && !supportsLegacySceneDevices && !isEditScene && !isNewScene) {
			supportsLegacySceneDevices = true;
			boolean update;
			if (scene.setupLegacySceneSupport())
				update = true;
			else
				update = false;
			if (update) {
				new SaveWebDataItemTask() {
					@Override
					protected void onPostExecute(String result) {
						TheApp.getInstance().saveSettingsToLocal();
					}
				}.execute(scene);
			}
		}
	}

	/**
	 * Rebuilds everything the list shows from scene and house: member count, schedule status,
	 * roomList, noRoomDevices and a fresh ParentEditListAdapter. It also installs the select-all
	 * click handler in new or edit mode and resizes the list. It finishes the activity when a
	 * removal left the scene empty or the house no longer has the scene.
	 */
	private void configureScene() {
		Log.d(TAG, "configureScene() called with: ");
		if (findViewById(R.id.itemList) != null)
			findViewById(R.id.itemList).setVisibility(View.VISIBLE);
		if (scene == null)
			return;
		// Orders scene devices by device name, ignoring case. A null entry compares as equal to
		// anything.
		Collections.sort(scene.devices, new Comparator<SceneDevice>() {
			@Override
			public int compare(SceneDevice s1, SceneDevice s2) {
				return (s1 != null && s2 != null) ? s1.device.deviceName.compareToIgnoreCase(s2.device.deviceName) : 0;
			}
		});
		if (removingDevices && scene.devices.size() == 0) {
			finish();
			return;
		}
		Scene houseScene = house.getSceneById(scene.ID);
		if (houseScene == null) {
			finish();
			return;
		}
		int iRoomCount = 0;
		iRoomCount += houseScene.rooms.size();
		roomMemberCount.setText(String.valueOf(iRoomCount));
		sceneController = null;
		removingDevices = false;
		// The schedule counts as enabled only when dayMask is non-zero and at least one of the on
		// and off times is not "00:00". Example: dayMask 5, onTime "07:30", offTime "00:00" shows
		// enabled; dayMask 0 is always disabled. The result is written back to the house copy's
		// timerEnabled.
		if (houseScene.dayMask != 0 && (!houseScene.onTime.equalsIgnoreCase("00:00")
				|| !houseScene.offTime.equalsIgnoreCase("00:00"))) {
			scheduleStatus.setText(R.string.enabled);
			houseScene.timerEnabled = true;
		} else {
			scheduleStatus.setText(R.string.disabled);
			houseScene.timerEnabled = false;
		}
		roomList.clear();
		if (!isNewScene && !isEditScene) {
			findViewById(R.id.addLayout).setVisibility(View.VISIBLE);
			// show only the rooms that contain members of this scene
			for (Room room : house.rooms) {
				if (room.devices.size() > 0) {
					Room roomCopy = new Room(house);
					boolean addroom = false;
					for (Device device : room.devices) {
						if (scene.findSceneDevice(device.ixmelixID) != null) {
							addroom = true;
							roomCopy.devices.add(device);
						}
					}
					if (addroom) {
						roomCopy.roomName = room.roomName;
						roomList.add(roomCopy);
					}
				}
			}
		} else {
			// New or edit mode: the scene is filled out with every device so each one has scene
			// device entries to select, and every non-empty room is copied in full before
			// filtering.
			scene.includeAllDevices();
			scene.setupSceneDevices(false);
			// Preselects the device and group passed in "iid" once. If that device group's sceneID
			// is 0 the entry becomes a controller, otherwise a responder.
			if (iid != null && groupNum > 0 && addFromiid) {
				SceneDevice device = scene.findSceneDevice(iid, groupNum);
				if (device != null) {
					selectedDevices.replaceSceneDevice(device);
					if (device.device.getDeviceGroup(groupNum).sceneID == 0) {
						device.setController(true);
						device.setResponder(false);
					} else {
						device.setController(false);
						device.setResponder(true);
					}
					addFromiid = false;
				}
			}
			for (Room room : house.rooms) {
				if (room.devices.size() > 0) {
					Room roomCopy = new Room(house);
					roomCopy.roomName = room.roomName;
					for (Device device : room.devices)
						roomCopy.devices.add(device);
					roomList.add(roomCopy);
				}
			}
			// drop devices that cannot join a scene, and rooms left empty
			CopyOnWriteArrayList<Room> roomListCopy = new CopyOnWriteArrayList<Room>(roomList);
			// The loop runs from the last room down, so removing index z from the copy never
			// shifts rooms that are still to be checked.
			for (int z = roomList.size() - 1; z > -1; z--) {
				Room room = roomList.get(z);
				for (int i = room.devices.size() - 1; i > -1; i--) {
					if (!Scene.canBeSceneMember(room.devices.get(i)))
						room.devices.remove(i);
				}
				if (room.devices.size() == 0)
					roomListCopy.remove(z);
			}
			roomList.clear();
			for (Room room : roomListCopy)
				roomList.add(room);
			findViewById(R.id.addLayout).setVisibility(View.GONE);
		}
		// Sorts the rooms. Without this the group order would follow house.rooms.
		roomList.sort();
		noRoomDevices.clear();
		noRoomDevices = new WebDataItemList<Device>();
		// In view mode a room-less device is listed only if it is in the scene. In the other modes
		// every room-less device that can be a member is listed.
		if (!isNewScene && !isEditScene) {
			for (Device device : house.devices) {
				if (device.rooms.size() == 0 && scene.findSceneDevice(device.ixmelixID) != null
						&& Scene.canBeSceneMember(device))
					noRoomDevices.add(device);
			}
		} else {
			for (Device device : house.devices) {
				if (device.rooms.size() == 0 && Scene.canBeSceneMember(device))
					noRoomDevices.add(device);
			}
		}
		// Device names inside rooms sort case-sensitively, unlike the scene device sort above.
		for (Room room : roomList) {
			Collections.sort(room.devices, new Comparator<Device>() {
				@Override
				public int compare(Device lhs, Device rhs) {
					return lhs.deviceName.compareTo(rhs.deviceName);
				}
			});
		}
		noRoomDevices.sort();
		// The outer list uses a transparent selector and no indicators, since all of its groups
		// are kept expanded.
		roomListView = (ExpandableListView) findViewById(R.id.itemList);
		roomListView.setSelector(R.drawable.selector_transparent);
		roomListView.setChildIndicator(null);
		roomListView.setSelected(false);
		roomListView.setGroupIndicator(null);
		roomListView.setDivider(getResources().getDrawable(R.drawable.divider));
		roomListView.setDividerHeight(CommonUtils.getPixels(1, getResources().getDisplayMetrics()));
		roomListView.setChildDivider(getResources().getDrawable(R.drawable.divider));
		adapter = new ParentEditListAdapter();
		roomListView.setAdapter(adapter);
		// Every group starts expanded, and ParentEditListAdapter.onGroupCollapsed re-expands any
		// group that collapses.
		for (int i = 0; i < adapter.getGroupCount(); i++)
			roomListView.expandGroup(i);
		if (isNewScene || isEditScene) {
			roomListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				@SuppressLint("NewApi")
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
						int childPosition, long id) {
					// Only the select-all row at the end of each group carries a SelectHolder tag
					// set by this class; a click on any row without one is swallowed.
					SelectHolder holder = (SelectHolder) v.getTag();
					if (holder == null) {
						Log.e(TAG, "Child Selector is NULL");
						return true;
					}
					// Group index equal to roomList.size() is the room-less group, which
					// getGroupCount adds last.
					if (groupPosition >= roomList.size()) {
						TextView view = holder.tvSelectAll;
						// The label decides the action: "Select All" adds entries, any other text
						// removes every group of each device. The first scene device of each
						// device is recorded in clickedDevices either way.
						if (view.getText().toString().compareToIgnoreCase("Select All") == 0) {
							for (Device device : noRoomDevices) {
								SceneDeviceList list = scene.devices.findAllDevices(device.ixmelixID);
								if (!list.isEmpty())
									clickedDevices.replaceSceneDevice(list.get(0));
								for (SceneDevice item : list) {
									// For sirens only group 5 is selected; any other selected
									// group of that siren is dropped.
									if (item.device.deviceType == ItemType.SIREN) {
										if (item.groupNum == 5) {
											selectedDevices.replaceSceneDevice(item);
										} else if (selectedDevices.contains(item)) {
											selectedDevices.remove(item);
										}
										continue;
									}
									selectedDevices.replaceSceneDevice(item);
								}
							}
						} else {
							for (Device device : noRoomDevices) {
								SceneDevice sd = scene.devices.findFirstSceneDevice(device.ixmelixID);
								if (sd != null)
									clickedDevices.replaceSceneDevice(sd);
								selectedDevices.removeAllSceneDevicesWithIxmelixID(device.ixmelixID);
								updateDeviceList.removeAllSceneDevicesWithIxmelixID(device.ixmelixID);
							}
						}
					} else {
						TextView view = holder.tvSelectAll;
						if (view.getText().toString().compareToIgnoreCase("Select All") == 0) {
							// Within one room, only the group-1 entry of the first Sonos player
							// met is selected; every other Sonos entry is skipped.
							SceneDevice selectedSonosDevice = null;
							for (Device device : roomList.get(groupPosition).devices) {
								SceneDeviceList list = scene.devices.findAllDevices(device.ixmelixID);
								if (!list.isEmpty())
									clickedDevices.replaceSceneDevice(list.get(0));
								for (SceneDevice item : list) {
									if (item.device.isSonosPlayer()) {
										// only one Sonos player can be selected at a time
										if (selectedSonosDevice == null && item.groupNum == 1) {
											selectedDevices.replaceSceneDevice(item);
											selectedSonosDevice = item;
										}
										continue;
									}
									if (item.device.deviceType == ItemType.SIREN) {
										if (item.groupNum == 5) {
											selectedDevices.replaceSceneDevice(item);
										} else if (selectedDevices.contains(item)) {
											selectedDevices.remove(item);
										}
										continue;
									}
									selectedDevices.replaceSceneDevice(item);
								}
							}
						} else {
							for (Device device : roomList.get(groupPosition).devices) {
								SceneDevice sd = scene.devices.findFirstSceneDevice(device.ixmelixID);
								if (sd != null)
									clickedDevices.replaceSceneDevice(sd);
								selectedDevices.removeAllSceneDevicesWithIxmelixID(device.ixmelixID);
								updateDeviceList.removeAllSceneDevicesWithIxmelixID(device.ixmelixID);
							}
						}
					}
					// After a bulk change the checkmarks, select-all labels and sub-list expansion
					// are brought back in line with selectedDevices.
					setSceneDeviceLayoutSelections();
					setSceneDeviceSelectAllButton();
					setSceneDeviceExpansion();
					return true;
				}
			});
		}
		// The first pass waits 80 ms before sizing the list. Later passes size it immediately.
		if (scrollToTop) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setExpandableListHeight(roomListView);
				}
			}, 80);
			scrollToTop = false;
		} else {
			setExpandableListHeight(roomListView);
		}
	}
    
    /**
     * Tag object for the room header views built in ParentEditListAdapter.getGroupView.
     */
    private class SceneHeaderHolder {
    	TextView headerLabel;
    }
    
    /**
     * Tag for a multi-group device's header row. ExpandableSceneItemAdapter.getGroupView assigns
     * only nameLabel and settingsLayout.
     */
    private class SceneDeviceRowHolder {
    	ImageView imgKeypad;
    	TextView nameLabel;
    	TextView roleLabel;
    	TextView onLevelLabel;
    	ImageView checkMark;
    	ImageView btnEdit;
    	LinearLayout settingsLayout;
    	int group;
    	String deviceIID;
    	int pos;
    }

    /**
     * Tap and scroll handling; a confirmed single tap hides removeView if one is shown.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// Hide remove button
        	if (removeView != null) {
				removeView.setVisibility(View.GONE);
			}
        	return false;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	if (gestureDevice != null) {
			}
			// Claims the scroll only when the horizontal step exceeds 45 px in either direction.
			// Example: distanceX -50 returns true; 30 returns false.
			if (distanceX < -45 || distanceX > 45)
				return true;
	        return false;
        }
    }
    
    /**
     * Inner list that shows the groups of one multi-group device inside a row of the outer list.
     * Its onMeasure lets it lay out at full height rather than scroll by itself.
     */
    public class ExpandableList extends ExpandableListView {
    	public ExpandableList(Context context) {
			super(context);
		}
    	
    	int groupPosition;
    	int childPosition;
    	int groupId;
    	
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
	        // measure with the largest possible height so every row is laid out
	        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
	    }
    }

    /**
     * Background pass over every house device that refreshes type and group details before the
     * device list or roles screen is shown. The parameter chooses what happens next: non-null
     * rebuilds the list, null opens EditSceneDeviceRoles.
     */
    private class SetupSceneMembersTask extends AsyncTask<String, String, String>
    {
    	private ProgressDialog dlg = null;
    	private String param = null;
    	
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "SetupSceneMembersTask.doInBackground() called with: params = [" + params + "]");
			// A null progress update shows the "Gathering Required Information" dialog right away,
			// and only once.
			publishProgress((String)null);
	    	param = params[0];
	    	SmartLincManager mgr = SmartLincManager.getInstance();
	    	for (Device device : house.devices) {
	    		// Cancellation is checked once per device, so a cancelled task stops before the
	    		// next device.
	    		if (isCancelled())
	    			break;
    			// setDeviceType reports whether the device needs saving. The branches below clear
    			// that flag once they have saved the device themselves.
    			boolean updateDevice = device.setDeviceType();
    			if (device.isKeypadDevice()) {
    				// A keypad is queried only when it has fewer configured groups than its
    				// minimum, or fewer group entries than its maximum.
    				if (device.configuredGroups < device.getMinGroups() || device.deviceGroups.size() < device.getMaxGroups()) {
    					publishProgress((String)null);
						CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetOpFlags,device.ixmelixID);
	    				try {
	    					mgr.sendCommand(house, cmdInfo, true, true);
	    					// Single bits of the operating flags, chosen by Const.getFlag, fill
	    					// the device options. configuredGroups becomes 5 when flag 3 is clear
	    					// and 8 when it is set.
	    					int flags = cmdInfo.result1;
	    					device.beepOnPress =  ((Const.getFlag(5) & flags) != 0);
	    					device.localProgramLock =  ((Const.getFlag(0) & flags) != 0);
	    					device.blinkOnTransmit =  ((Const.getFlag(1) & flags) != 0);
	    					device.configuredGroups =  ((Const.getFlag(3) & flags) == 0) ? 5 : 8;
	    					device.deviceType = ItemType.KEYPADLINC;
	    					// An extended get on group 1 returns ramp rate, on level, backlight
	    					// level and the two flag sets that GroupUtil uses to build the keypad
	    					// groups.
	    					CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.ExtendedGet,device.ixmelixID,1);
	    					mgr.sendCommand(house, cmdInfo1, true, false);
	    					int rampRate = cmdInfo1.result1;
	    					int onLevel = cmdInfo1.result2;
	    					int backlightLevel = cmdInfo1.result3;
	    					int toggleFlags = cmdInfo1.result4;
	    					int onOffFlags = cmdInfo1.result5;
	    					device.rampRate = rampRate;
	    					device.dimLevel = onLevel;
	    					device.ledLevel = backlightLevel;
	    					GroupUtil.setupKeypadGroups(toggleFlags, onOffFlags, device, device.getMaxGroups());
	    					// A device with a server ID is updated, one without is created. A
	    					// local save follows.
	    					if (device.ID > 0) 
	    						device.update();
	    					else
	    						device.create();
	    					TheApp.getInstance().saveSettingsToLocal();
	    				} catch (Exception e) {}
	    				updateDevice = false;
	    			}
    			} else if ((device.deviceType == ItemType.SMOKE_SENSOR || device.deviceType == ItemType.FANLINC || device.deviceType == ItemType.SIREN)
    					&& device.configuredGroups < device.getMinGroups()) {
    				publishProgress((String)null);
    				boolean update = false;
    				if (device.deviceType == ItemType.FANLINC)
    					update = GroupUtil.setupFanLincGroups(device);
    				else if (device.deviceType == ItemType.SMOKE_SENSOR)
    					update = GroupUtil.setupSmokeSensorGroups(device);
    				else if (device.deviceType == ItemType.SIREN)
    					update = GroupUtil.setupSirenGroups(device);
    				if (!update) continue;
    				try {
						if (device.ID > 0)
							device.update();
						else
							device.create();
    				} catch (Exception e) {}
    				((TheApp) getApplication()).saveSettingsToLocal();
    				updateDevice = false;
    				// Scene entries for this device that still lack a detail ID get one looked up
    				// from their onLevel.
    				SceneDeviceList sceneDevices = scene.findAllDevicesByIxmelixID(device.ixmelixID);
    				for (SceneDevice sceneDevice : sceneDevices) {
    					if (sceneDevice.deviceDetailID == 0)
    						sceneDevice.deviceDetailID = sceneDevice.device.getDeviceGroupID(sceneDevice.onLevel);
    				}
    			}
    			if (updateDevice) {
    				try {
						if (device.ID > 0)
							device.update();
						else
							device.create();
					} catch (Exception e) {}
    				((TheApp) getApplication()).saveSettingsToLocal();
    			}
	    	}
	    	return null;
		}
        @Override
        protected void onProgressUpdate(String... values) {
        	if (dlg == null && !isFinishing())
        		dlg = ProgressDialog.show(EditScene.this, null, "Gathering Required Information...", true);
        }

		@Override
		protected void onPostExecute(String result) {
	        if (dlg != null) {
	        	dlg.dismiss();
	        	dlg = null;
	        }
	        // A finishing activity or a cancelled task does nothing beyond closing the dialog.
	        if (!isFinishing() && !isCancelled()) {
				if (param != null) {
	        		configureScene();
	        	} else {
                    // Drops scene entries that are not in selectedDevices, compared with the
                    // house's saved scene, and records the dropped ones for the roles screen.
                    removedDevices.replaceSceneDevices(scene.devices.removeDifference(selectedDevices, house.getSceneById(scene.ID)));
		    		Intent intent = new Intent(EditScene.this, EditSceneDeviceRoles.class);
	    			intent.putExtra("hubiid", house.ixmelixHubID);
		    		intent.putExtra("sceneID", scene.ID);
		    		intent.putExtra("isNewScene", isNewScene);
                    intent.putExtra("iid", iid);
		    		intent.putExtra("isEditScene", isEditScene);
		    		// When editing, the roles screen gets the working scene and the removed
		    		// entries as JSON, since they differ from the house's saved scene.
		    		if (isEditScene) {
		    			intent.putExtra("jsonScene", scene.save(true).toString());
                        intent.putExtra("jsonRemovedDevices", removedDevices.saveDetails().toString());
		    		}
		    		startActivityForResult(intent, REQUEST_EDIT_SCENE_ROLE);
                }
	        }
		}
    }

    /**
     * Deletes a scene that has no devices, then clears its schedule on the hub, behind a
     * non-cancelable dialog.
     */
    private class DeleteEmptySceneTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDlg;
		@Override
        protected void onPreExecute()
        {
			progressDlg = ProgressDialog.show(EditScene.this, "", "Deleting " + scene.sceneName + " ...", true);
            progressDlg.setCancelable(false);
        }

		@Override
		protected String doInBackground(Void... params) {
			Log.d(TAG, "DeleteEmptySceneTask.doInBackground() called with: params = [" + params + "]");
			String result = null;
			try {
                scene.delete();
                // The schedule fields are zeroed after the delete call and sent with
                // setSceneSchedule.
                scene.dayMask = 0;
                scene.onTime = "00:00";
                scene.offTime = "00:00";
                scene.timerEnabled = false;
                SmartLincManager.getInstance().setSceneSchedule(house, scene);
			} catch (JSONException e) {
				result = e.toString();
				e.printStackTrace();
			} catch (IOException e) {
				result = e.toString();
				e.printStackTrace();
			} catch (CommException e) {
				e.printStackTrace();
			}
			((TheApp) getApplication()).saveSettingsToLocal();
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
            if (progressDlg != null) {
                progressDlg.dismiss();
                progressDlg = null;
            }
            if (!isFinishing()) {
                if (result != null) {
                    new AlertDialog.Builder(EditScene.this)
                            .setTitle(R.string.deletescene)
                            .setMessage("Failed to delete " + scene.sceneName)
                            .setNegativeButton("Ok", null)
                            .show();
                    return;
                }
                // Success returns RESULT_OK with an intent whose action is "DELETE_SCENE".
                setResult(RESULT_OK, new Intent("DELETE_SCENE"));
                finish();
            }
        }

	}

	/**
	 * Removes one group of a device, or all of its groups when group is 0.
	 */
	private void removeDevice(String tag, int group) {
		removeDevice(tag, group, false);
	}

	@SuppressLint("NewApi")
	private void removeDevice(String tag, int group, final boolean removeAll) {
		Log.d(TAG, "removeDevice() called with: tag = [" + tag + "], group = [" + group + "], removeAll = [" + removeAll + "]");
		final String ixmelixID = tag;

		SceneDeviceList removeDevices;
		removeDevices = new SceneDeviceList();
		if (removeAll) {
			removeDevices = this.scene.copy().devices;
		} else if (group > 0) {
			SceneDevice sceneDevice = this.scene.copy().findSceneDevice(tag, group);
			removeDevices.add(sceneDevice);
		} else {
			removeDevices = this.scene.copy().findAllDevicesByIxmelixID(ixmelixID);
		}

		// Only one builder runs at a time; a running one is cancelled before the new one starts.
		if (sceneBuilder != null){
			sceneBuilder.cancel();
			sceneBuilder = null;
		}
		sceneBuilder = new SceneBuilder(house, scene);
		builderNotifications = new SceneNotifications(this, sceneBuilder);
		// When the builder finishes, the status is hidden. The flow then goes on to delete the
		// now-empty scene, closes a screen opened with "deviid", or rebuilds the views.
		builderNotifications.setOnFinishListener(new SceneNotifications.OnFinishListener() {
			@Override
			public void onFinish(SceneNotifications notifications) {
				notifications.hideStatus();
				removingDevices = false;
				if (deletingScene && scene.devices.size() == 0) {
					deleteScene();
				} else if (getIntent().getStringExtra("deviid") != null) {
					finish();
				} else {
					InitViews();
				}
			}
		});

		// A group lookup that finds nothing adds null to the list; null entries are skipped here
		// but still go into the array.
		for (SceneDevice item : removeDevices) {
			if (item != null)
				item.roleMask = 0;
		}
		SceneDevice[] unlinkDevices = new SceneDevice[removeDevices.size()];
		removeDevices.toArray(unlinkDevices);
		sceneBuilder.startDifference(unlinkDevices);

		// Clears only the local list; the array already handed to startDifference keeps its own
		// references.
		removeDevices.clear();
	}


	/**
	 * Cancels timer if one exists and resets startTime to -1.
	 */
	private void stopTimer() {
		Log.d(TAG, "stopTimer() called with: ");
		if (timer != null)
	    	timer.cancel();
	    startTime = -1;
	}

	/**
	 * Taking the hub out of link mode means network I/O, so it runs on its own thread. Failures
	 * are only logged.
	 */
	private void exitLinking() {
		Log.d(TAG, "exitLinking() called with: ");
	    new Thread(new Runnable() {
	        public void run() {
                if (house != null) {
                    try {
                        SmartLincCommandFactory.exitLinkMode(house);
                    } catch (CommException e) {
                        Log.e("exit linking mode",e.toString());
                    }
                }
            }}).start();
	}
	
	@Override
	protected void onPause() {
		if(builderNotifications != null){
			builderNotifications.hideStatus();
		}
		super.onPause();
	}
	
    /**
     * Shows a single failure dialog, dismissing any earlier one, with three choices. Remove takes
     * the entry out of the scene anyway and saves. Try again repeats removeDevice for the same
     * device and group. Cancel only stops the timer.
     */
    void showFailedToRemove(final SceneDevice sceneDevice) {
    	if (failedMsgBox != null) {
    		failedMsgBox.dismiss();
    		failedMsgBox = null;
    	} 
    	failedMsgBox = new AlertDialog.Builder(this).create();
    	failedMsgBox.setCancelable(false);
    	failedMsgBox.setTitle("Failed to Remove");
		if (sceneDevice != null)
	    	failedMsgBox.setMessage("Failed to Remove " + sceneDevice.device.deviceName + " from " + scene.sceneName);
		else
	    	failedMsgBox.setMessage("Failed to Remove device from " + scene.sceneName);
		
		failedMsgBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.removeDevice), new DialogInterface.OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
					try  {
						dialog.dismiss();
	        		} catch (Exception e){}
                }
				// Drops the entry from the local scene only. The save then sends the scene without
				// it, and afterwards link mode is left and the timer stopped.
				if (sceneDevice != null)
                    scene.removeSceneDevice(sceneDevice);
            	new SaveWebDataItemTask() {
            		@Override
        			protected void onPreExecute() {
        				EditScene.this.progressDlg = new ProgressDialog(EditScene.this);
        				EditScene.this.progressDlg.setCancelable(false);
        				EditScene.this.progressDlg.show();
        				EditScene.this.progressDlg.setMessage("Updating scene...");
        			}
        			
        			@Override
        			protected void onPostExecute(String result) {
						Log.d(TAG, "showFailedToRemove.SaveWebDataItemTask.onPostExecute() called with: result = [" + result + "]");
						try {
        					if (EditScene.this.progressDlg != null) {
        						EditScene.this.progressDlg.dismiss();
        						EditScene.this.progressDlg = null;
        					}
        				} catch (Exception e) {
        				}
        				exitLinking();
        				stopTimer();
        			}
        		}.execute(scene);
            	// Runs at once, before the save task finishes, so the list already reflects the
            	// removal.
            	configureScene();
			}
		});
		failedMsgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tryAgain), new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
					try  {
						dialog.dismiss();
					} catch (Exception e){}
                }
			// Retry only applies when a device was named; with a null device the button just
			// closes.
			if (sceneDevice != null)
				removeDevice(sceneDevice.device.ixmelixID, sceneDevice.groupNum);
			}
		});
		failedMsgBox.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
					try  {
						dialog.dismiss();
					} catch (Exception e){}
                }
				stopTimer();
			}
		});

		if (!isFinishing())
			failedMsgBox.show();
	}
        
    /**
     * Picks an instruction video by sensor type and whether the controller link is being removed
     * or created. Other device types send a null "video" extra. Opens SceneCreateControllerLink
     * with request code 0.
     */
    private void showVideoInstuctions(SceneDevice device, boolean removeSensor) {
		String video = null;
		if (device.device.deviceType == ItemType.LEAK_SENSOR) {
			if (removeSensor)
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.multi_sensor_rc_remove;
			else
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.multi_sensor_rc_controller;
		} else if (device.device.deviceType == ItemType.DOOR_SENSOR || device.device.deviceType == ItemType.OPEN_CLOSE_SENSOR) {
			if (removeSensor)
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.relay_sensor_remove;
			else
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.relay_sensor_controller;
		} else if (device.device.deviceType == ItemType.MOTION_SENSOR) {
			if (removeSensor)
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.garage_door_sensor_rc_remove;
			else
				video = "android.resource://com.ixmelix.ixmelix3/" + R.raw.garage_door_sensor_rc_controller;
		}
    	Intent intent = new Intent(this, SceneCreateControllerLink.class);
    	intent.putExtra("type","Remove " + device.device.deviceName + " Controller Link");
    	intent.putExtra("video", video);
        startActivityForResult(intent, 0);
	}

    /**
     * Opens the icon picker with the current name and icon. The chosen icon returns through
     * REQUEST_EDIT_ICON.
     */
    private OnClickListener onEditIcon = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(EditScene.this,EditDeviceIcon.class);
			intent.putExtra("msg", "Edit scene icon");
            intent.putExtra("name",scene.sceneName);
        	intent.putExtra("icon",scene.icon);
            startActivityForResult(intent, REQUEST_EDIT_ICON);
		}
    	
    };

    /**
     * Opens the schedule editor by scene ID. A new scene passes doUpdate=false, and its result is
     * ignored in onActivityResult.
     */
    private OnClickListener onEditSchedule = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((TheApp) getApplication()).trackEvent("SCENE", "Edit Schedule");
			Intent intent = new Intent(EditScene.this, EditSchedule.class);
			intent.putExtra("type", "Scene");
			intent.putExtra("id", String.valueOf(scene.ID));
			if (isNewScene)
				intent.putExtra("doUpdate", false);
			startActivityForResult(intent, REQUEST_EDIT_SCHEDULE);
		}

    };

    /**
     * Opens room membership for this scene, with type -1 and the scene flag set. The result falls
     * through to the second result chain.
     */
    private OnClickListener onRoomMembership = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((TheApp) getApplication()).trackEvent("SCENE", "Room Membership");
			Intent intent = new Intent(EditScene.this, AddRoomMembership.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("type", -1);
			intent.putExtra("scene", true);
			intent.putExtra("sceneID", scene.ID);
			startActivityForResult(intent, REQUEST_EDIT_MEMBERSHIP);
		}

    };

	/**
	 * Asks before removing currentSelectedDevice's group, then calls the two-argument
	 * removeDevice. Does nothing without a selected device.
	 */
	private void removeDevice()
	{
		Log.d(TAG, "removeDevice() called with: ");
		final SceneDevice device = currentSelectedDevice;
		if (device != null) {
			String deviceTitle = device.device.deviceName;

			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setMessage(String.format(getResources().getString(R.string.remove_scene_message), deviceTitle, scene.sceneName))
					.setTitle(getResources().getString(R.string.confirm_remove))
					.setNegativeButton("Cancel", null)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
                                    removeDevice(device.device.ixmelixID, device.groupNum);
								}
							}).create();
			alertDialog.show();
		}
	}

	/**
	 * Shows a fixed "Feature Coming Soon!" message with an OK button.
	 */
	private OnClickListener onEditFuture = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog msgBox = new AlertDialog.Builder(EditScene.this).create();
			msgBox.setTitle(getString(R.string.app_name));
			msgBox.setMessage("Feature Coming Soon!");
	        msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                if (dialog != null) {
						try  {
							dialog.dismiss();
						} catch (Exception e){}
	                }
	            }
	        });
	        msgBox.show();
		}
		
	};
	
    /**
     * Gives the outer list a fixed height equal to all its rows plus dividers, so it does not
     * scroll inside its parent. Group headers are always counted. A nested device list adds its
     * header row and, when expanded, its group rows.
     */
    private void setExpandableListHeight(ExpandableListView view) {
    	if (adapter == null || view == null || adapter.getGroupCount() == 0) return;
		int totalheight = 0;
		int itemCount = 0;
    	int adapterCount = adapter.getGroupCount();
    	for (int i = 0; i < adapterCount; i++) {
    		View listItem = adapter.getGroupView(i, true, null, view);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			listItem.measure(0,0);
			totalheight += listItem.getMeasuredHeight();
			if (view != null) {
				int count = adapter.getChildrenCount(i);
				for (int z = 0; adapter != null && z < count; z++)
				{
		            // With convertView null each call builds new row views, and the adapters add
		            // those to their tracking lists as well.
		            listItem = adapter.getChildView(i, z, false,null, view);

                    if (listItem instanceof ExpandableList) {
                        ExpandableList elist = (ExpandableList) listItem;
                        ExpandableSceneItemAdapter eadapter = (ExpandableSceneItemAdapter)elist.getExpandableListAdapter();
                        Device device = (Device)eadapter.getGroup(0);
                        int itemCount1 = eadapter.getGroupCount();
                        for (int x = 0; x < itemCount1; x++)
                        {
                            View elistItem = eadapter.getGroupView(x, true, null, view);
                            elistItem.measure(0,0);
                            totalheight += elistItem.getMeasuredHeight();
                            // In new or edit mode, a device's group rows count only when its ID is
                            // in expandedList; in view mode they always count.
                            if (elistItem == null || (expandedList.findFirstSceneDevice(device.ixmelixID) == null && (isNewScene || isEditScene))) continue;
                            int childCount = eadapter.getChildrenCount(x);
                            for (int y = 0; eadapter != null && y < childCount; y++)
                            {
                                elistItem = eadapter.getChildView(x, y, false, null, view);
                                elistItem.measure(0, 0);
                                totalheight += elistItem.getMeasuredHeight();
                                itemCount++;
                            }
                        }
                    } else {
                        listItem.measure(0, 0);
                        totalheight += listItem.getMeasuredHeight();
                        itemCount++;
                    }
		        }
			}
			// Each group header adds one divider to the count. Nested headers add height but no
			// divider.
			itemCount++;
		}
    	
    	ViewGroup.LayoutParams params = view.getLayoutParams();
    	// Example: 2 room headers of 40 px, 3 plain child rows of 60 px and a 1 px divider give 80
    	// + 180 = 260 px of rows and 5 dividers, so height = 265.
    	params.height = (view.getDividerHeight() * itemCount) + totalheight;
    	view.setLayoutParams(params);
    	view.requestLayout();
    }

    /**
     * Selection handler for single-group rows. It updates selectedDevices, then sets every tracked
     * layout showing the same scene device to the same state, and refreshes the select-all labels.
     */
    private OnSelectListener onItemSelect = new OnSelectListener() {

    	@Override
		public void onSelect(boolean selected, SceneDevice sceneDevice) {
    		if (selected) {
				selectedDevices.replaceSceneDevice(sceneDevice);
			} else {
				selectedDevices.removeSceneDevice(sceneDevice);
			}
			if (adapterSceneDeviceLayouts != null && !adapterSceneDeviceLayouts.isEmpty() && (adapterSceneDeviceLayouts instanceof ArrayList)) {
        		// Works over a copy of the tracked layouts, so setSelected callbacks that touch
        		// the list cannot disturb the loop.
        		ArrayList<SceneDeviceLayout> lo = (ArrayList<SceneDeviceLayout>) adapterSceneDeviceLayouts.clone();
				for (SceneDeviceLayout layout : lo) {
					if (layout.compareSceneDevice(sceneDevice) == 0) {
						layout.setSelected(selected);
					}
				}
			}
			setSceneDeviceSelectAllButton();
		}
    };
    
    /**
     * Selection handler for rows inside a multi-group device list. It adds exclusivity rules for
     * Sonos players and sirens before refreshing the select-all labels.
     */
    private OnSelectListener onGroupItemSelect = new OnSelectListener() {

    	@Override
		public void onSelect(boolean selected, SceneDevice sceneDevice) {
			 if (selected) {
				selectedDevices.replaceSceneDevice(sceneDevice);
			} else {
				selectedDevices.removeSceneDevice(sceneDevice);
			}
    		// Selecting a Sonos entry deselects every other tracked Sonos layout, whatever its
    		// device, so at most one Sonos entry stays selected.
    		if (sceneDevice.device.deviceType == ItemType.SONOS_PLAYER) {
	    		if (adapterSceneDeviceLayouts != null && !adapterSceneDeviceLayouts.isEmpty()) {
	    			ArrayList<SceneDeviceLayout> lo = new ArrayList<SceneDeviceLayout>(adapterSceneDeviceLayouts);
	    			for (SceneDeviceLayout layout : lo) {
	    				if (layout.compareSceneDevice(sceneDevice) == 0) {
		    				layout.setSelected(selected);
	    				} else if (selected) {
	    					SceneDevice loSceneDevice = layout.getSceneDevice();
			    			if (loSceneDevice != null && loSceneDevice.device.deviceType == sceneDevice.device.deviceType) {
			    				layout.setSelected(false);
			    				selectedDevices.removeSceneDevice(loSceneDevice);
			    			}
	    				}
	    			}
	    		}
    		}
    		// Selecting a siren group deselects the other groups of the same siren only. Other
    		// sirens keep their selection.
    		if (sceneDevice.device.deviceType == ItemType.SIREN) {
	    		if (adapterSceneDeviceLayouts != null && !adapterSceneDeviceLayouts.isEmpty()) {
	    			ArrayList<SceneDeviceLayout> lo = new ArrayList<SceneDeviceLayout>(adapterSceneDeviceLayouts);
	    			for (SceneDeviceLayout layout : lo) {
	    				if (layout.compareSceneDevice(sceneDevice) == 0) {
		    				layout.setSelected(selected);
	    				} else if (selected) {
	    					SceneDevice loSceneDevice = layout.getSceneDevice();
			    			if (loSceneDevice != null && loSceneDevice.device.deviceType == sceneDevice.device.deviceType) {
			    				if (sceneDevice.device.ixmelixID.compareTo(loSceneDevice.device.ixmelixID) == 0 && loSceneDevice.groupNum != sceneDevice.groupNum) {
				    				layout.setSelected(false);
				    				selectedDevices.removeSceneDevice(loSceneDevice);
			    				}
			    			}
	    				}
	    			}
	    		}
    		}
    		setSceneDeviceSelectAllButton();
    	}
	};
    
	/**
	 * Tag for a select-all row: its label, the devices it covers and the row view.
	 */
	private class SelectHolder {
		TextView tvSelectAll;
		WebDataItemList<Device> devices;
		View view;
	}

	/**
	 * Registries filled by the adapters as rows are built. The selection helpers below walk them,
	 * and ParentEditListAdapter.notifyDataSetChanged clears them.
	 */
	private ArrayList<SceneDeviceLayout> adapterSceneDeviceLayouts = new ArrayList<SceneDeviceLayout>();
	private ArrayList<SelectHolder> adapterSelectAllButtons = new ArrayList<SelectHolder>();
	private ArrayList<ExpandableList> adapterExpandableLists = new ArrayList<ExpandableList>();
	/**
	 * Sets each tracked layout's checkmark from whether selectedDevices contains its scene device.
	 * Layouts without a scene device are skipped.
	 */
	private void setSceneDeviceLayoutSelections() {
		Log.d(TAG, "setSceneDeviceLayoutSelections() called with: ");
		if (adapterSceneDeviceLayouts != null && !adapterSceneDeviceLayouts.isEmpty()) {
			ArrayList<SceneDeviceLayout> lo = new ArrayList<SceneDeviceLayout>(adapterSceneDeviceLayouts);
			for (SceneDeviceLayout layout : lo) {
				SceneDevice sceneDevice = layout.getSceneDevice();
				if (sceneDevice == null) {
					Log.d(TAG, "setSceneDeviceLayoutSelections() - Layout with no scene device");
					continue;
				}
				if (selectedDevices.findSceneDevice(sceneDevice) != null) {
					layout.setSelected(true);
					Log.d(TAG, "layout.setSelected: true, scene device : " + sceneDevice.device.deviceName  + ", groupnum = " + sceneDevice.groupNum);
				} else {
					layout.setSelected(false);
					Log.d(TAG, "layout.setSelected: false, scene device : " + sceneDevice.device.deviceName  + ", groupnum = " + sceneDevice.groupNum);
				}
			}
		}
	}

	/**
	 * Re-evaluates the label of every tracked select-all row.
	 */
	private void setSceneDeviceSelectAllButton() {
		if (adapterSelectAllButtons != null && !adapterSelectAllButtons.isEmpty()) {
			ArrayList<SelectHolder> lo = new ArrayList<SelectHolder>(adapterSelectAllButtons);
			for (SelectHolder holder : lo) {
				if (holder != null)
					setSceneDeviceSelectAllButton(holder);
			}
		}
	}

	/**
	 * Shows "deselect all" unless some device in the row's list has no selected group. Example:
	 * three devices with one unselected give "select all". An empty list keeps "deselect all".
	 */
	private void setSceneDeviceSelectAllButton(SelectHolder holder) {
		WebDataItemList<Device> devices = holder.devices;
		TextView textView = holder.tvSelectAll;
		if (devices == null || textView == null) {
			return;
		}
		textView.setText(R.string.deselectall);
		for (Device sceneDevice : devices) {
			if(selectedDevices.findFirstGroupSceneDevice(sceneDevice.ixmelixID) == null) {
				textView.setText(R.string.selectall);
				break;
			}
		}
	}

	/**
	 * Expands each device sub-list whose device has any selected entry, and records it in
	 * expandedList. Lists already in expandedList are re-expanded too. The outer height is
	 * recomputed only if something actually expanded.
	 */
	private void setSceneDeviceExpansion() {
		ArrayList<ExpandableList> lo = new ArrayList<ExpandableList>(adapterExpandableLists);
		boolean needsLayout = false;
		for (ExpandableList item : lo) {
			ExpandableSceneItemAdapter elistAdapter = (ExpandableSceneItemAdapter) item.getExpandableListAdapter();
			Device device = (Device) elistAdapter.getGroup(0);
			// This entry only carries the device ID for lookups in expandedList.
			SceneDevice sd = new SceneDevice(device, 255, 0);
			if (selectedDevices.findFirstSceneDevice(device.ixmelixID) != null) {
				if (!item.isGroupExpanded(0)) {
					item.expandGroup(0);
					needsLayout = true;
				}
				expandedList.replaceSceneDevice(sd);
			} else if (expandedList.findFirstSceneDevice(device.ixmelixID) != null && !item.isGroupExpanded(0)) {
				item.expandGroup(0);
				needsLayout = true;
			}
		}
		if (needsLayout)
			setExpandableListHeight(roomListView);
	}

	/**
	 * Outer adapter: one group per room in roomList, plus a last group for room-less devices when
	 * there are any. In new or edit mode each group ends with a select-all row.
	 */
	private class ParentEditListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int group, int pos) {
			return null;
		}

		@Override
		public long getChildId(int group, int pos) {
			return 0;
		}

		@Override
		public Object getGroup(int item) {
			return null;
		}

		@Override
		public long getGroupId(int arg0) {
			return 0;
		}

		@Override public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public int getChildrenCount(int group) {

			// Index roomList.size() is the room-less group. Example: 3 rooms in edit mode with 4
			// room-less devices gives 5 children in group 3.
			if (group == roomList.size()) {
				return noRoomDevices.size() + ((isNewScene || isEditScene)? 1 : 0);
			}else if (group <= roomList.size()) {
				return roomList.get(group).devices.size() + ((isNewScene || isEditScene)? 1 : 0);
			}
			return 0;
		}

		@Override
		public int getGroupCount() {
			// The room-less group exists only when noRoomDevices is non-empty.
			return roomList.size() +(noRoomDevices.isEmpty() ? 0 : 1);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getChildView(int group, final int pos, boolean isLastChild,
				View convertView, ViewGroup parent) {
			Log.d(TAG, "getChildView() called with: group = [" + group + "], pos = [" + pos + "], isLastChild = [" + isLastChild + "], convertView = [" + convertView + "], parent = [" + parent + "]");
			View view = convertView;
			Device device = null;
			boolean showSelectAll = false;
			// The last group is the room-less one only when noRoomDevices is non-empty; otherwise
			// the last group is a room.
			if (group == getGroupCount()-1 && noRoomDevices.size() > 0) {
				if (pos >= noRoomDevices.size()) {
					showSelectAll = true;
				} else {
					device = noRoomDevices.get(pos);
				}
			} else {
				if (pos >= roomList.get(group).devices.size()){
					showSelectAll = true;
				} else {
					device = roomList.get(group).devices.get(pos);
				}
			}

            boolean isExpandable = (device != null && (SceneDeviceUtil.supportsMultipleGroups(device) || device.deviceType == ItemType.SONOS_PLAYER));
            if (!isExpandable) {
	        	SceneDeviceLayout layout;
	        	// A recycled SceneDeviceLayout is reused. A new one is added to
	        	// adapterSceneDeviceLayouts so selection helpers can reach it.
	        	if (view != null && view instanceof SceneDeviceLayout) {
					layout = (SceneDeviceLayout) view;
				} else {
					layout = new SceneDeviceLayout(EditScene.this);
					adapterSceneDeviceLayouts.add(layout);
				}
	        	layout.setOnSelectListener(onItemSelect);
		        if (isNewScene || isEditScene) {
		        	layout.setEditable(false);
		        	layout.setSelectable(true);
		        } else {
		        	layout.setEditable(true);
		        	layout.setSelectable(false);
		        }
	        	layout.setOnEditClickListener(new SceneDeviceLayout.OnEditClickListener() {

                    @Override
                    public void onEditClick(SceneDevice sceneDevice, View button) {
                        currentSelectedDevice = sceneDevice;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            try {
                                PopupMenu menu = new PopupMenu(EditScene.this, button);
                                menu.inflate(R.menu.edit_scene);
                                menu.setOnMenuItemClickListener(onPopUpClick);
                                menu.show();
                            } catch (Exception e) {
                                quickAction.show(button);
                            }
                        } else {
                            quickAction.show(button);
                        }
                    }
                });
				view = layout;
				// For the select-all row the layout prepared above is replaced by an inflated text
				// row. Its SelectHolder covers the room's devices or the room-less list, and is
				// registered and tagged for onChildClick.
				if (showSelectAll) {
					view = getLayoutInflater().inflate(R.layout.simple_item, null);
					TextView textView = (TextView) view.findViewById(R.id.simple_text);
					textView.setGravity(Gravity.CENTER);
					textView.setBackgroundColor(Color.WHITE);
					textView.setTextColor(Color.BLACK);
					SelectHolder holder = new SelectHolder();
					holder.tvSelectAll = textView;
					holder.view = view;
                    if (group == getGroupCount()-1 && noRoomDevices.size() > 0) {
                        holder.devices = noRoomDevices;
                        setSceneDeviceSelectAllButton(holder);
                    } else {
                        holder.devices = roomList.get(group).devices.toWebDataItemList();
                        setSceneDeviceSelectAllButton(holder);
                    }
                    adapterSelectAllButtons.add(holder);
					view.setTag(holder);
				} else {
					SceneDeviceLayout layout1 = (SceneDeviceLayout) view;
					// Binds the first scene entry found for the device ID. If none exists, the row
					// binds the scene's first entry with the true flag, or stays unbound when the
					// scene is empty.
					SceneDevice sceneDevice = scene.findSceneDevice(device.ixmelixID);
					if (sceneDevice != null) {
						layout1.setSceneDevice(sceneDevice, false);
						if (isNewScene || isEditScene) {
							layout1.setEditable(false);
							layout1.setSelectable(true);
							if (selectedDevices.findSceneDevice(sceneDevice) == null) {
								layout1.setSelected(false);
							} else {
								layout1.setSelected(true);
							}
						} else {
							layout1.setEditable(true);
							layout1.setSelectable(false);
						}
					} else {
						if (scene.devices.size() > 0)
							layout1.setSceneDevice(scene.devices.get(0), true);
					}
				}
			} else {
                ExpandableList list;
				// A recycled nested list is reused. A new one gets white background, no indicator,
				// a 1 px divider and a gradient child divider, and is registered in
				// adapterExpandableLists.
				if (view != null && view instanceof ExpandableList) {
					list = (ExpandableList) view;
					view = list;
				} else { 
					list = new ExpandableList(EditScene.this);
					view = list;
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
		                    AbsListView.LayoutParams.MATCH_PARENT,
		            		AbsListView.LayoutParams.MATCH_PARENT);
					list.setLayoutParams(params);
					list.setBackgroundColor(Color.WHITE);
					list.setGroupIndicator(null);
                    Drawable drawable;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = getResources().getDrawable(R.drawable.divider, getTheme());
                    } else {
                        drawable = getResources().getDrawable(R.drawable.divider);
                    }
                    int dividerHeight = CommonUtils.getPixels(1,getResources().getDisplayMetrics());
                    list.setDivider(drawable);
                    int[] array = {android.graphics.Color.TRANSPARENT, android.graphics.Color.WHITE, android.graphics.Color.TRANSPARENT};
                    list.setChildDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, array));
                    list.setDividerHeight(dividerHeight);
					adapterExpandableLists.add(list);
				}

                // A new adapter is attached on every bind, so the nested list always reflects the
                // current scene entries of this device.
                list.setAdapter(new ExpandableSceneItemAdapter(list, device));
                final Device finalDevice = device;
                // In view mode the device's groups are always shown.
                if (!isNewScene && !isEditScene) {
                    list.expandGroup(0);
				} else {
                    // Group clicks never collapse the list while the device has a selected group.
                    // Otherwise they toggle the expansion, keep expandedList in step and resize
                    // the outer list. Every click marks the device in clickedDevices.
                    list.setOnGroupClickListener(new OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
                            // In these expansion lists a SceneDevice built with 255 and 0 only
                            // records the device's ixmelix ID, and lookups go by ID. The 255 and 0
                            // are left as they are.
                            SceneDevice sd = new SceneDevice(finalDevice, 255 ,0);
                            if (selectedDevices.findFirstGroupSceneDevice(finalDevice.ixmelixID) != null) {
                                if (!arg0.isGroupExpanded(arg2)) {
                                    arg0.expandGroup(arg2);
                                    expandedList.replaceSceneDevice(sd);
                                }
                                clickedDevices.replaceSceneDevice(sd);
                            } else {
                                clickedDevices.replaceSceneDevice(sd);
                                if (arg0.isGroupExpanded(0)) {
                                    expandedList.removeAllSceneDevicesWithIxmelixID(sd.device.ixmelixID);
                                    arg0.collapseGroup(0);
                                    setExpandableListHeight(roomListView);
                                } else {
                                    expandedList.replaceSceneDevice(sd);
                                    arg0.expandGroup(0);
                                    setExpandableListHeight(roomListView);
                                }
                            }
                            return true;
                        }
                    });
                    // Initial state on bind: until the user clicks the device, expansion follows
                    // selection. After a click it expands if the device is selected or was left
                    // expanded.
                    SceneDevice sd = new SceneDevice(device, 255, 0);
                    if (clickedDevices.findFirstSceneDevice(device.ixmelixID) == null) {
                        if (selectedDevices.findFirstSceneDevice(device.ixmelixID) != null) {
                            if (!list.isGroupExpanded(0)) {
                                list.expandGroup(0);
                            }
                            expandedList.replaceSceneDevice(sd);
                        } else {
                            if (list.isGroupExpanded(0)) {
                                list.collapseGroup(0);
                            }
                            expandedList.removeAllSceneDevicesWithIxmelixID(finalDevice.ixmelixID);
                        }
                    } else {
                        if (selectedDevices.findFirstSceneDevice(device.ixmelixID) != null) {
                            list.expandGroup(0);
                            expandedList.replaceSceneDevice(sd);
                        } else if (expandedList.findFirstSceneDevice(device.ixmelixID) != null) {
                            list.expandGroup(0);
                        }
                    }
                }
				list.setSelector(R.drawable.selector_transparent);
			}
			return view;
		}
		
		@Override
		public View getGroupView(int pos, boolean isExpanded, View convertView, ViewGroup parent) {
			
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.scene_header, null);
				SceneHeaderHolder holder = new SceneHeaderHolder();
				holder.headerLabel = (TextView) view.findViewById(R.id.headerLabel);
				view.setTag(holder);
			}
			SceneHeaderHolder holder = (SceneHeaderHolder) view.getTag();
			if (pos == getGroupCount()-1 && noRoomDevices.size() > 0) {
				holder.headerLabel.setText(R.string.deviceswithoutroom);
			} else {
				holder.headerLabel.setText(roomList.get(pos).roomName + " Devices");
			}
			return view;
		}
		
		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		/**
		 * Clears the row registries before the rows are rebuilt, so they only ever hold views from
		 * the current data set.
		 */
		@Override
		public void notifyDataSetChanged() {
			adapterSelectAllButtons.clear();
			adapterSceneDeviceLayouts.clear();
			adapterExpandableLists.clear();
			super.notifyDataSetChanged();
		}

		/**
		 * Immediately re-expands any collapsed group, keeping every room open.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			roomListView.expandGroup(groupPosition);
		}
	}

	@SuppressWarnings("ConstantConditions")
	protected class ExpandableSceneItemAdapter extends BaseExpandableListAdapter {
	    private ExpandableListView list = null;
	    private Device device = null;
	    private SceneDeviceList deviceList = new SceneDeviceList();

	    public ExpandableSceneItemAdapter(ExpandableListView list, Device device) {
	        this.list = list;
	        this.device = device;
	        // Collects every scene entry for this device ID, drops the group-0 entry and sorts by
	        // group number, so child positions follow group order.
	        deviceList = scene.devices.findAllDevices(device.ixmelixID);
	        deviceList.removeSceneDevice(deviceList.findSceneDevice(device.ixmelixID, 0));
            deviceList.sortByGroupNumber();
	    }

	    @Override
	    public Object getChild(int arg0, int arg1) {
	        return null;
	    }

	    @Override
	    public long getChildId(int arg0, int arg1) {
	        return 0;
	    }

	    @Override
	    public View getChildView(int groupPos, final int childPos, boolean lastChild, View convertView, ViewGroup parent) {
			Log.d(TAG, "getChildView() called with: groupPos = [" + groupPos + "], childPos = [" + childPos + "], lastChild = [" + lastChild + "], convertView = [" + convertView + "], parent = [" + parent + "]");
	        SceneDeviceLayout deviceLayout = (SceneDeviceLayout)convertView;
			if (deviceLayout == null){
	        	deviceLayout = new SceneDeviceLayout(EditScene.this);
		        deviceLayout.setEditable(true);
		        deviceLayout.setOnSelectListener(onGroupItemSelect);  
	        	adapterSceneDeviceLayouts.add(deviceLayout);
			}
	        SceneDevice sceneDevice = deviceList.get(childPos);
	        if (isNewScene || isEditScene) {
		        deviceLayout.setEditable(false);
			    deviceLayout.setSelectable(true);
	        } else {
		        deviceLayout.setEditable(true);
			    deviceLayout.setSelectable(false);
	        }
	        deviceLayout.setSceneDevice(sceneDevice, false);
			if (selectedDevices.findSceneDevice(sceneDevice) == null) {
				deviceLayout.setSelected(false);
			} else {
				deviceLayout.setSelected(true);
			}

	        deviceLayout.setOnEditClickListener(new SceneDeviceLayout.OnEditClickListener() {

                @Override
                public void onEditClick(SceneDevice sceneDevice, View button) {
                    currentSelectedDevice = sceneDevice;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        try {
                            PopupMenu menu = new PopupMenu(EditScene.this, button);
                            menu.inflate(R.menu.edit_scene);
                            menu.setOnMenuItemClickListener(onPopUpClick);
                            menu.show();
                        } catch (Exception e) {
                            quickAction.show(button);
                        }
                    } else {
                        quickAction.show(button);
                    }
                }
            });
	        return deviceLayout;
	    }

	    @Override
	    public int getChildrenCount(int arg0) {
	    	int i = 0;
	    	if (deviceList.findSceneDevice(device.ixmelixID,0) != null)
	    		i = deviceList.size() - 1;
	    	else
	    		i = deviceList.size();
	    	return i;
	    }

	    @Override
	    public Object getGroup(int arg0) {
	        return device;
	    }
	    	
	    @Override
	    public int getGroupCount() {
	        // Always one group, the device itself, which setExpandableListHeight and
	        // setSceneDeviceExpansion read at index 0.
	        return 1;
	    }
		
	    @Override
	    public long getGroupId(int arg0) {
	        return 0;
	    }
		
	    @SuppressWarnings("ConstantConditions")
        @Override
	    public View getGroupView(int pos, boolean isLastGroup, View convertView, ViewGroup parent) {
	    	View view = convertView;
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.scene_device_row, null);
				SceneDeviceRowHolder rowHolder = new SceneDeviceRowHolder();
				rowHolder.nameLabel = (TextView) view.findViewById(R.id.deviceName);
				rowHolder.settingsLayout = (LinearLayout) view.findViewById(R.id.crLayout);
				view.findViewById(R.id.MainLayout).setClickable(false);
				view.setTag(rowHolder);
			}
			
			SceneDeviceRowHolder holder = (SceneDeviceRowHolder) view.getTag();
			holder.nameLabel.setText(device.deviceName);
			
    		holder.settingsLayout.setVisibility(View.GONE);
	    	return view;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }

	     @Override
	     public boolean isChildSelectable(int arg0, int arg1) {
	         return false;
	     }

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			if (isNewScene || isEditScene)
				super.onGroupCollapsed(groupPosition);
			else
				list.expandGroup(groupPosition);
		}
	}
}
