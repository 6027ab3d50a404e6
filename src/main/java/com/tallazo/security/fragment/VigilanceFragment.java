/*
 * Drives the security-mode screen for the device held in AppContext. The user can pick a device,
 * connect to it through the shared DeviceManager, and switch its security state between secure,
 * release and at-home; dispatch requests and door opening are offered when the device supports
 * them. Connection events arrive through the inner ConnectionListener, which ignores any device
 * other than the current one (compared by deviceIndex) and starts background tasks that fetch
 * connect info, device info or status, with at most two attempts each. These tasks and the
 * listener share the inherited task slot, the single dialog field and the deviceConnected flag.
 * Their results reach the buttons and menu through updateSecurityButtons, which derives what is
 * enabled from the device's securityState.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.DispatchPopup;
import com.tallazo.security.activity.ReleaseSecure;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.DisplayUtils;
import com.tallazo.security.dra.DeviceListener;
import com.tallazo.security.dra.DeviceManager;
import com.tallazo.security.model.Device;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.protocol.DeviceProtocol;
import com.tallazo.security.utils.AppUtils;
import com.tallazo.security.view.PopupController;

public class VigilanceFragment extends BaseFragment
{
	/**
	 * Holds whichever dialog is on screen: confirm, success, failure or reconnect. Each builder
	 * dismisses the previous one first, so at most one of these dialogs is tracked. Button
	 * handlers reset the field to null when they close their own dialog.
	 */
	private AlertDialog dialog = null;
	
	private TextView areaText;
	/**
	 * Overlay shown while a connect, disconnect or request is in progress; showProgress fills
	 * progressMessageView and makes it visible, hideProgress hides it and re-evaluates the
	 * buttons.
	 */
	private LinearLayout progressPopup;
	private TextView progressMessageView;
	
	private Button dispatchButton;
	private Button accessControlButton;
	
	private Button secureButton;
	private Button releaseButton;
	private Button athomeButton;
	
	private PopupController popupHelper;
	private LinearLayout popupAnchor;
	private ViewGroup secureContainer;
	private ViewGroup releaseContainer;
	private ViewGroup athomeContainer;
	
	/**
	 * Created in initViews and cleared in onDestroy after being removed from the manager. Its
	 * callbacks read and write this fragment's views and dialog field.
	 */
	private ConnectionListener connectionListener = null;
	private DeviceManager vigilanceManager;
	
    /**
     * Set to true only in onConnected and cleared on connecting, on user-initiated device switch,
     * on disconnect and on error disconnect. onDisconnectedByError reads it so the reconnect
     * dialog appears only for a link that had fully connected, not for one that dropped while
     * still connecting.
     */
    private boolean deviceConnected = false;
	
	/**
	 * Sub-users are checked against the permission list kept by AppContext; every other user is
	 * checked against their own UserInfo. Both checks use the same permission key "100".
	 */
	public static boolean hasVigilancePermission()
	{
		if (AppContext.isSubUser())
			return AppContext.hasPermission("100");
		
		return AppContext.getUserInfo().hasPermission("100");
	}
	
	@Override
	public int getMenuId()
	{
		return R.id.security_menu;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_vigilance;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registers the listener again on every resume; initViews also registers it. The manager's
		// handling of a repeated registration decides whether callbacks can arrive twice.
		vigilanceManager.addListener(connectionListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The listener is removed before the field is nulled, because removeListener needs the
		// same instance that was added.
		vigilanceManager.removeListener(connectionListener);
        connectionListener = null;
	}
	
	@Override
	protected void initViews(ViewGroup view)
	{
		// The listener is registered before the client check below, so it is attached even when
		// the fragment immediately switches away to the menu.
		connectionListener = new ConnectionListener();
		vigilanceManager = DeviceManager.getInstance();
		vigilanceManager.addListener(connectionListener);
		
		// A negative client id makes the fragment hand over to MenuFragment, passing this screen's
		// menu id as an argument. It returns before any button is bound, so none of the button
		// fields are set on this path.
		if (getClientId() < 0)
		{
			Bundle arguments = new Bundle();
			arguments.putInt("fragmentMenuId", R.id.security_menu);
			
			Fragment menu = switchFragment(MenuFragment.class);
			
			if (menu != null)
				menu.setArguments(arguments);
			
			return;
		}
		
		// bindMainButtons must come before updateMenuItems, which sets the visibility of
		// dispatchButton and accessControlButton. bindSecurityButtons must come before the
		// updateSecurityButtons calls below, which dereference the three security buttons.
		bindMainButtons(view);
		
		setupDeviceList(view);
		setupMenuList(view);
		
		bindAreaAndProgress(view);
		updateMenuItems();
		bindSecurityButtons(view);
		
		// Connect to the current device when vigilance is allowed
        Device currentDevice = AppContext.getCurrentDevice();

        if (currentDevice != null)
        {
            // Only devices of type 1 are connected from here; any other type gets the standalone
            // message and disabled buttons. A sub-user also needs the device-level permission
            // "100".
            if (currentDevice.deviceType == 1)
            {
            	if (!AppContext.isSubUser() || currentDevice.hasPermission("100"))
            	{
                	UserInfo client = AppContext.getUserInfo();
            		vigilanceManager.connect(currentDevice, client, true, false);
            	}
            	else
            	{
            		AppUtils.showMessage(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
            		
            		// Forces every security button and menu item off, since no connection will be
            		// made for this device.
            		updateSecurityButtons(false);
            	}
            }
            else
            {
	        	AppUtils.showMessage(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
	        	
	        	updateSecurityButtons(false);
            }
        }
	}
	
	@Override
	protected void setupDeviceList(ViewGroup view)
	{
		super.setupDeviceList(view);
		
		// Refreshes the inherited list and replaces its click handler so that picking a device
		// runs the checks and connection switch below.
		deviceAdapter.refresh();
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
            	UserInfo client = AppContext.getUserInfo();
            	
    			// A null item means the adapter has nothing at this position, and the click is
    			// ignored.
    			Device device = (Device) deviceAdapter.getItem(position);
    			
    			if (device == null)
    				return;
    			
    			Context context = getContext();
    			
    			if (context == null)
    				return;

    			if (!device.supported)
    			{
    				DisplayUtils.showToast(context, R.string.external_device_not_support, Toast.LENGTH_SHORT);
    				return;
    			}

            	// The checks run in this order: unsupported device, wrong type, then missing
            	// sub-user permission. Each shows its own message and stops before any connection
            	// change is made.
            	if (device.deviceType != 1)
            	{
                	AppUtils.showMessage(getMainActivity(), R.string.info, R.string.standalone_dev_vigilance);
                	return;
            	}
            	
            	if (AppContext.isSubUser() && !device.hasPermission("100"))
            	{
                	AppUtils.showMessage(getMainActivity(), R.string.info, R.string.no_permission_vigilance);
                	return;
            	}
				
				Device current = AppContext.getCurrentDevice();
				
				// When a different device is chosen, the old one is disconnected first and the
				// buttons are disabled. deviceConnected is cleared so that this deliberate
				// disconnect cannot raise the reconnect dialog.
				if (current != null && !current.deviceIndex.equals(device.deviceIndex))
				{
					deviceConnected = false;
					updateSecurityButtons(false);
					vigilanceManager.disconnect(current);
				}
				
				// The mode is set before connect so the manager sees it. The same value 1 is set
				// on every connect path in this fragment.
				device.connectMode = 1;
				vigilanceManager.connect(device, client, true, false);
            }
        });
	}

	@Override
	protected void setupMenuList(ViewGroup view)
	{
		super.setupMenuList(view);
		
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The item id is the long passed to menuAdapter.addItem in updateMenuItems: 1
                // dispatch, 2 secure, 3 release, 4 at-home, 5 refresh, 6 access control. The two
                // methods must keep these numbers in step.
                int action = (int)id;

                switch (action)
                {
                case 1:
                    dispatchButton.performClick();
	                break;
					
				case 2:
					// Prefers the real button, so that menu selection goes through the same
					// confirm flow as a tap. When the button is disabled but its container is
					// enabled, the popup is shown at the anchor instead, with index 0 (release
					// uses 1, at-home uses 2).
					if (secureButton != null && secureButton.isEnabled())
					{
						secureButton.performClick();
					}
					else if (secureContainer != null && secureContainer.isEnabled())
					{
						popupHelper.show(popupAnchor, 0, false);
					}
					break;
					
				case 3:
					if (releaseButton != null && releaseButton.isEnabled())
					{
						releaseButton.performClick();
					}
					else if (releaseContainer != null && releaseContainer.isEnabled())
					{
						popupHelper.show(popupAnchor, 1, false);
					}
					break;
					
				case 4:
					if (athomeButton != null && athomeButton.isEnabled())
					{
						athomeButton.performClick();
					}
					else if (athomeContainer != null && athomeContainer.isEnabled())
					{
						popupHelper.show(popupAnchor, 2, false);
					}
					break;
                    
                case 5:
                	refreshDevice();
                    break;
					
				case 6:
					accessControlButton.performClick();
					break;
                }
				
				// The menu is closed after every selection, including ids that match no case.
				showMenu(false);
            }
        });
	}

	private void bindMainButtons(ViewGroup view)
	{
		// The refresh button runs the same path as menu item 5.
		view.findViewById(R.id.refresh_btn).setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshDevice();
            }
        });

		view.findViewById(R.id.cs_btn).setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentActivity activity = getActivity();
                
                if (activity == null)
                	return;
                
                AppUtils.openCustomerService(activity);
            }
        });
		
		view.findViewById(R.id.setting_btn).setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchFragment(EnvSettingFragment.class);
            }
        });
		
		dispatchButton = view.findViewById(R.id.request_btn);
		dispatchButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openDispatchPopup();	
			}
		});
		
		accessControlButton = view.findViewById(R.id.access_control_btn);
		accessControlButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				Device device = AppContext.getCurrentDevice();
				
				if (device == null || !device.connected)
				{
					Log.v("3R_Fragment", "Device not connected");
					return;
				}
				
				// The task result is kept in the inherited task field. The door is opened only
				// after a fresh status check, so the lock-state test uses current data.
				task = new AccessControlTask().execute(device);
			}
		});
	}

	private void bindAreaAndProgress(ViewGroup view)
	{
		areaText = view.findViewById(R.id.select_security_area_text);
		Device device = AppContext.getCurrentDevice();
		
		if (device != null)
			areaText.setText(device.name);
		
		progressPopup = view.findViewById(R.id.progress_popup);
		// Returning true consumes every touch, so views under the overlay cannot be tapped while a
		// request is running.
		progressPopup.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		progressMessageView = progressPopup.findViewById(R.id.progress_message);
	}

	private void bindSecurityButtons(ViewGroup view)
	{
		secureButton = view.findViewById(R.id.security_secure_btn);
		secureButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Action 2 is the secure state. The request is sent only after the user confirms
				// in the dialog.
				confirmSecurityChange(2);
			}
		});
		
		releaseButton = view.findViewById(R.id.security_release_btn);
		releaseButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Release does not use the confirm dialog. It opens ReleaseSecure, and the change
				// is sent from onActivityResult only when that screen returns RESULT_OK.
				Intent intent = new Intent(getContext(), ReleaseSecure.class);
				// The same request code is checked in onActivityResult, and the two values must stay equal.
				startActivityForResult(intent, 34576);
			}
		});
		
		athomeButton = view.findViewById(R.id.security_athome_btn);
		athomeButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Action 3 is the at-home state, confirmed through the same dialog as secure.
				confirmSecurityChange(3);
			}
		});
	}

	private void refreshDevice()
	{
		Device device = AppContext.getCurrentDevice();
		
		if (device == null)
			return;
		
        // cancelTask is called before task is replaced, so the fragment tracks only the new
        // ConnectTask.
        cancelTask();
        
        // The status refresh starts whether or not the device may be used for vigilance; only the
        // connect below is gated.
        task = new ConnectTask().execute(device);
        
        // The connect is attempted only when the device is type 1, the user has permission and the
        // device is not already connected. A connected device just gets the status refresh.
        if ((device.deviceType == 1) && (!AppContext.isSubUser() || device.hasPermission("100")))
		{
	        if (!device.connected)
	        {
	        	UserInfo client = AppContext.getUserInfo();
	        	device.connectMode = 1;
	            vigilanceManager.connect(device, client, true, false);
	        }
		}
		else
        {
            Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
        }
	}
	
	private void openDispatchPopup()
	{
        Device device = AppContext.getCurrentDevice();
        
        if (device == null)
            return;
        
        Intent intent = new Intent(getActivity(), DispatchPopup.class);
        intent.putExtra("deviceIndex", device.deviceIndex);
        launchActivity(intent);
	}
	
	private void updateMenuItems()
	{
		Device device = AppContext.getCurrentDevice();
		
		if (device == null)
			return;
		
		// Dispatch and access-control buttons are hidden, not disabled, when the device lacks the
		// feature; the matching menu items are likewise left out below.
		dispatchButton.setVisibility(device.supportsDispatch()? View.VISIBLE : View.GONE);
		accessControlButton.setVisibility(device.supportsAccessControl()? View.VISIBLE : View.GONE);
		
		// The menu is rebuilt from scratch each time, so switching to a device without dispatch
		// drops item 1. Secure, release, at-home and refresh (ids 2 to 5) are added for every
		// device.
		menuAdapter.clear();
		
		if (device.supportsDispatch())
			menuAdapter.addItem(R.string.request_dispatch, 1L);
		
		menuAdapter.addItem(R.string.security_secure, 2L);
		menuAdapter.addItem(R.string.security_release, 3L);
		menuAdapter.addItem(R.string.security_athome, 4L);
		
		menuAdapter.addItem(R.string.refresh, 5L);
		
		if (device.supportsAccessControl())
			menuAdapter.addItem(R.string.access_control_open, 6L);
		
		menuAdapter.notifyDataSetChanged();
	}
	
	private void confirmSecurityChange(final int action)
	{
		// Only actions 2 and 3 come here. Any value other than 2 is labelled as at-home.
		String securityName = getString(action == 2? R.string.security_secure : R.string.security_athome);
		String message = getString(R.string.security_confirm, securityName);
		
		// Dismisses an older dialog still on screen before the field is overwritten, so it is not
		// left orphaned.
		if (dialog != null)
			dialog.dismiss();
		
		dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.security_control)
			.setMessage(message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
					UserInfo client = AppContext.getUserInfo();
					Device device = AppContext.getCurrentDevice();
					
					// A return of 0 from changeSecurity is taken as the request going out. The
					// buttons are then disabled until onSecurityChanged or onSecurityFailed
					// reports back. A null device also takes this branch and only disables the
					// buttons.
					if (device == null || vigilanceManager.changeSecurity(device, client, action) == 0)
					{
						updateSecurityButtons(false);
						
						dialog.dismiss();
						VigilanceFragment.this.dialog = null;
						return;
					}
					
					// Any non-zero return shows the failure dialog with error code 0, which gives
					// a title but no door list, since 0 has no door bits.
					showFailureDialog(device, 0);
                    
					dialog.dismiss();
					VigilanceFragment.this.dialog = null;
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	// Declining or cancelling re-enables the buttons; updateSecurityButtons still
                	// turns them off if the device is not connected.
                	updateSecurityButtons(true);
                	
                    dialog.dismiss();
					VigilanceFragment.this.dialog = null;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					updateSecurityButtons(true);
					
                    dialog.dismiss();
					VigilanceFragment.this.dialog = null;
				}
			}).show();
	}

	private void showSuccessDialog(Device device)
	{
		String securityName = "";
        
        // The label names the state the device reports it is now in: 1 release, 2 secure, 3
        // at-home. Any other value leaves the label empty.
        switch (device.securityState)
        {   
        case 1:
        	securityName = getString(R.string.security_release);
        	break;
        case 2:
        	securityName = getString(R.string.security_secure);
        	break;
        case 3:
        	securityName = getString(R.string.security_athome);
        	break;
        }
        
        String message = getString(R.string.security_succeed, securityName);

        if (dialog != null)
            dialog.dismiss();
			
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.info)
            .setMessage(message)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	        {
                @Override
                public void onClick(DialogInterface dialog, int which)
				{
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog)
				{
                    dialog.dismiss();
					VigilanceFragment.this.dialog = null;
				}
			}).setCancelable(true).show();
	}

	private void showFailureDialog(Device device, int errorCode)
	{
		String securityName = "";
        
        // The failure label uses the state that was requested rather than the current one, with
        // the same 1, 2, 3 mapping as the success dialog.
        switch (device.requestedSecurityState)
        {   
        case 1:
        	securityName = getString(R.string.security_release);
        	break;
        case 2:
        	securityName = getString(R.string.security_secure);
        	break;
        case 3:
        	securityName = getString(R.string.security_athome);
        	break;
        }
        
        String message = getString(R.string.security_failed, securityName);
		
		// The buttons are re-enabled so the user can retry; this also happens when a send fails
		// locally in confirmSecurityChange or onActivityResult.
		updateSecurityButtons(true);

		if (dialog != null)
			dialog.dismiss();
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(message)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	        {
                @Override
                public void onClick(DialogInterface dialog, int which)
				{
                    dialog.dismiss();
					VigilanceFragment.this.dialog = null;
                }                
            }).setCancelable(false);
        
        // Code -1 gets a fixed reader-disconnect message. Every other code is scanned for
        // open-door bits, and if none are set the dialog shows only the title.
        if (errorCode == -1)
        {
            builder.setMessage(R.string.security_error_reader_disconnect);
        }
        else
        {
        	// Bits above the lowest two mark the doors that are open
        	int openedDoors = errorCode >> 2;

        	// Example: errorCode 20 is binary 10100; shifted right by two it gives 5, binary 101,
        	// so bits 0 and 2 are set and the message lists doors "1, 3".
        	if (openedDoors != 0)
        	{
        		StringBuilder buffer = new StringBuilder();
        		
        		// Only the low 16 bits of the shifted value are examined, so at most doors 1 to 16
        		// can be listed. Bit i is reported as door i + 1.
        		for (int i = 0; i < 16; ++i)
        		{
        			if ((openedDoors & (1 << i)) != 0)
        			{
        				if (buffer.length() > 0)
        					buffer.append(", ");

        				buffer.append(i + 1);
        			}
        		}
        		
        		String doors = buffer.toString();
        		message = getString(R.string.security_error_door_open, doors);
        		
        		builder.setMessage(message);
        	}
        }

		// The failure dialog cannot be cancelled by back or outside touch; only OK closes it and
		// clears the field.
		dialog = builder.show();
	}

	private void showProgress(int resourceId)
	{
		progressMessageView.setText(resourceId);
		progressPopup.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		progressPopup.setVisibility(View.GONE);
		
		updateSecurityButtons(true);
	}
	
	private void updateSecurityButtons(boolean enabled)
	{	
		Device device = AppContext.getCurrentDevice();
		
		if (device == null || !device.connected)
			enabled = false;
		
		// The null or disconnected check above forces enabled to false. Each && below therefore
		// stops before reading device.securityState when device is null.
		secureButton.setSelected(enabled && device.securityState == 2);
		releaseButton.setSelected(enabled && device.securityState == 1);
		athomeButton.setSelected(enabled && device.securityState == 3);

		// State 1 (released) enables secure and at-home and disables release. Any other state,
		// such as 2 or 3, enables only release. Example: with state 2, release is enabled, secure
		// shows selected but is disabled, and at-home is off.
		secureButton.setEnabled(enabled && device.securityState == 1);
		releaseButton.setEnabled(enabled && device.securityState != 1);
		athomeButton.setEnabled(enabled && device.securityState == 1);

		// Menu items 2, 3 and 4 follow the same rule as their buttons, so the menu cannot offer a
		// change the buttons forbid.
		menuAdapter.setItemEnabled(2L, enabled && device.securityState == 1);
		menuAdapter.setItemEnabled(3L, enabled && device.securityState != 1);
		menuAdapter.setItemEnabled(4L, enabled && device.securityState == 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
		
		// 34576 must match the request code passed to startActivityForResult in the release button
		// handler.
		if (requestCode == 34576)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				UserInfo client = AppContext.getUserInfo();
				Device device = AppContext.getCurrentDevice();
				
				// Action 1 is release. As in the confirm dialog, 0 means the request went out and
				// the buttons wait for the security callback; any other result shows the failure
				// dialog.
				if (vigilanceManager.changeSecurity(device, client, 1) == 0 || device == null)
				{
					updateSecurityButtons(false);
					return;
				}
				
				showFailureDialog(device, 0);
			}
			else
			{
				// A cancelled or failed ReleaseSecure screen leaves the state unchanged and
				// re-enables the buttons.
				updateSecurityButtons(true);
			}
		}
	}
	
    /**
     * Started from onConnectInfoRequested. It fetches device info in the background and, on
     * success, reconnects using the device's last known address.
     */
    @SuppressLint("StaticFieldLeak")
    private class StatusCheckTask extends AsyncTask<Device, Void, UserInfo>
    {
        Device device;

        @Override
        protected UserInfo doInBackground(Device... args)
        {
        	UserInfo client = AppContext.getUserInfo();
        	device = args[0];

        	// With retry at 2, the loop makes at most two requests. After each failure it sleeps
        	// one second and logs 1 and then 0 remaining. Cancellation is checked only before each
        	// attempt, and an interrupted sleep is ignored.
        	int retry = 2;
        	while (retry-- > 0 && !isCancelled())
        	{
				if (DeviceProtocol.requestDeviceInfo(client, device.deviceIndex))
				{
                    return client;
				}
				
        		try
        		{
        			Thread.sleep(1000);
				}
				catch (InterruptedException ignore)
        		{
				}
                
                if (DebugConfig.enabled)
                	Log.w("3R_Fragment", "Retry count left: " + retry + " / 2");
			}
			
			return null;
        }

        @Override
        protected void onPreExecute()
        {
        	showProgress(R.string.progress_device);
        }

        @Override
        protected void onPostExecute(UserInfo client)
        {
			// The result may arrive after the view is gone or the fragment is detached. Each check
			// returns before any view or activity is touched.
			if (VigilanceFragment.this.viewDestroyed)
				return;
			
			FragmentActivity activity = getActivity();
			
			if (activity == null)
				return;
			
			Context context = getContext();
			
			if (context == null)
				return;

            progressPopup.setVisibility(View.GONE);
			
			// A null result (both attempts failed) or a status code of 400 or more is reported as
			// a network error.
			if (client == null || client.statusCode > 399)
			{
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			
			// Codes 1103 and 1008 go to the session error handler and 1009 to the account error
			// handler; both run before the general success check.
			switch (client.resultCode)
			{
			case 1103:
			case 1008:
				AppUtils.onSessionError(getMainActivity());
				return;
			case 1009:
				AppUtils.onAccountError(getMainActivity());
				return;
			}
			
			if (!client.success)
			{
				AppUtils.showError(activity, client);
				return;
			}
			
			// The same type and permission gate as initViews is applied again, since the device
			// info may have changed while the request ran.
			if (device.deviceType != 1 || (AppContext.isSubUser() && !device.hasPermission("100")))
            {
            	Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
            	return;
            }
			
			// The last address is applied to the device before connecting. Without any address the
			// user is told the device has no IP, and no connect is made.
			if (device.hasAddress())
			{
	            device.applyAddress(device.lastAddress);
	            device.connectMode = 1;
	            vigilanceManager.connect(device, client, true, false);
			}
			else
			{
				AppUtils.showMessage(activity, R.string.error, R.string.dvr_no_ip);
			}
        }
    }
	
    /**
     * Refreshes one device's status with at most two attempts. On success it updates the area
     * name, closes the device list and rebuilds the menu and buttons for that device.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectTask extends AsyncTask<Device, Void, Device>
    {
        @Override
        protected Device doInBackground(Device... args)
        {
            UserInfo client = AppContext.getUserInfo();

            Device device = args[0];

            int retry = 2;

            while (retry-- > 0 && !isCancelled())
            {
                if (DeviceProtocol.requestDeviceStatus(client, device))
                {
                    return device;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                }

                if (DebugConfig.enabled)
                	Log.w("3R_Fragment", "Retry count left: " + retry + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Device device)
        {
			if (VigilanceFragment.this.viewDestroyed)
				return;
			
			FragmentActivity activity = getActivity();
			
			if (activity == null)
				return;
			
			Context context = getContext();
			
			if (context == null)
				return;

            if (device == null || device.statusCode > 399)
            {
                DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

           	switch (device.resultCode)
           	{
           	case 1103:
           	case 1008:
           		AppUtils.onSessionError(getMainActivity());
           		return;
			
			case 1009:
				AppUtils.onAccountError(getMainActivity());
				return;
           	}
           
           	if (!device.success)
           	{
				AppUtils.showError(activity, device);
				return;
           	}
           	
           	// The area text, the menu and the button states are all refreshed from the returned
           	// device, whose status fields the request has just filled in.
           	areaText.setText(device.name);
			showDeviceList(false);
			updateMenuItems();
			updateSecurityButtons(true);
        }
    }
	
    /**
     * Started from onConnecting when the device has an address. It fetches connect info and, on
     * success, chains into a ConnectTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReconnectTask extends AsyncTask<Device, Void, Device>
    {
        @Override
        protected Device doInBackground(Device... args)
        {
            UserInfo client = AppContext.getUserInfo();

            Device device = args[0];

            int retry = 2;

            while (retry-- > 0 && !isCancelled())
            {
                if (DeviceProtocol.requestConnectInfo(client, device))
                {
                    return device;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                }

                if (DebugConfig.enabled)
                	Log.w("3R_Fragment", "Retry count left: " + retry + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Device device)
        {
			if (VigilanceFragment.this.viewDestroyed)
				return;
			
			FragmentActivity activity = getActivity();
			
			if (activity == null)
				return;
			
			Context context = getContext();
			
			if (context == null)
				return;

            if (device == null || device.statusCode > 399)
            {
                DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
                return;
            }

           	switch (device.resultCode)
           	{
           	case 1103:
           	case 1008:
           		AppUtils.onSessionError(getMainActivity());
           		return;
			
			case 1009:
				AppUtils.onAccountError(getMainActivity());
				return;
           	}
           
           	// Success is checked here after the error codes, unlike the other tasks which return
           	// early on failure.
           	if (device.success)
           	{
				if (device.hasAddress())
				{
				    // The ConnectTask replaces this task in the task field without a cancelTask
				    // call; this task has already finished when it runs.
				    task = new ConnectTask().execute(device);
				}
				else
				{   
					AppUtils.showMessage(activity, R.string.error, R.string.dvr_no_ip);
				}
           	}
           	else
           	{
				AppUtils.showError(activity, device);
           	}
        }
    }
    
    /**
     * Receives DeviceManager events. Handlers that touch views first check viewDestroyed, then
     * check that the event is for the current device by deviceIndex and ignore all others. Events
     * this screen has no use for have empty bodies.
     */
    private class ConnectionListener implements DeviceListener
    {
        @Override
        public void onDeviceAdded(Device device)
        {
        }
        
        @Override
        public void onConnectInfoRequested(Device device)
        {
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();

            // The event is ignored when there is no current device or its index differs from the
            // event's device.
            if (current == null || !current.deviceIndex.equals(device.deviceIndex))
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                
                return;
            }
            
        	// A running task is cancelled so that the StatusCheckTask becomes the only task held
        	// in task.
        	cancelTask();
	        task = new StatusCheckTask().execute(device);
        }

        @Override
        public void onConnecting(Device device)
        {
            if (DebugConfig.enabled)
        		Log.i("3R_Fragment", "[CONN] " + device.name + " device connecting");
        	
    		Context context = getContext();
    		
    		if (context == null)
    			return;
    		
        	// Cleared before the switch, so an error disconnect during this attempt does not open
        	// the reconnect dialog.
        	deviceConnected = false;
        	
        	// The connecting device becomes the current device, and its index is saved as
        	// lastDevice in preferences, before its state is reset. Later events are matched
        	// against this device.
        	PrefHelper.getPreferences(context).edit().putString("lastDevice", device.deviceIndex).apply();
    		AppContext.setCurrentDevice(device);
            
            // Stale state from an earlier session is cleared before the progress overlay and the
            // disabled buttons are shown.
            device.resetState();
            
            showProgress(R.string.progress_connect);
            areaText.setText(device.name);
            updateSecurityButtons(false);
            
            deviceAdapter.selectDevice(device);
            deviceAdapter.notifyDataSetChanged();
            
        	// With a known address, connect info is fetched through ReconnectTask; without one,
        	// nothing more is started here.
        	if (device.hasAddress())
        	{
        	    cancelTask();
                task = new ReconnectTask().execute(device);
        	}
        }

        @Override
        public void onConnected(Device device)
        {
            if (DebugConfig.enabled)
        		Log.i("3R_Fragment", "[CONN] " + device.name + " device connected");
            
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();

            if (current == null || !current.deviceIndex.equals(device.deviceIndex))
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connected] Device not matched, ignore");
                
                return;
            }
            
            // The flag goes true only here. hideProgress then hides the overlay and re-enables the
            // buttons from the device's current securityState.
            deviceConnected = true;
        	hideProgress();
        }

        @Override
        public void onDisconnected(Device device)
        {
            if (DebugConfig.enabled)
        		Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnected");
            
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();
            
            if (current != null && current.deviceIndex.equals(device.deviceIndex))
            {
            	// The overlay is hidden but the buttons are left as they are;
            	// updateSecurityButtons would turn them off anyway for a disconnected device.
            	deviceConnected = false;
            	
            	progressPopup.setVisibility(View.GONE);
            }
            else
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Disconnected] Device not matched, ignore");
            }   
        }

        @Override
        public void onDisconnecting(Device device)
        {
            if (DebugConfig.enabled)
            	Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnecting");
            
        	Device current = AppContext.getCurrentDevice();

            if (current != null && current.deviceIndex.equals(device.deviceIndex))
            {
                // Only the current device's disconnect shows progress; the matching onDisconnected
                // hides it.
                showProgress(R.string.progress_disconnect);
            }
            else
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Disconnecting] Device not matched, ignore");
            }
        }

        @Override
        public void onDisconnectedByError(final Device device, int errorCode)
        {
            if (DebugConfig.enabled)
        		Log.i("3R_Fragment", "[CONN] " + device.name + " device disconnected by error: " + errorCode);
            
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();
            
            if (current != null && current.deviceIndex.equals(device.deviceIndex))
            {
        		progressPopup.setVisibility(View.GONE);
                
            	// The reconnect dialog appears only when the link had reached onConnected. The
            	// flag is cleared first, so a second error event for the same drop shows nothing.
            	if (deviceConnected)
            	{
	    			deviceConnected = false;
	               
	            	if (dialog != null)
	                    dialog.dismiss();

	                dialog = new AlertDialog.Builder(getActivity())
	                        .setTitle(R.string.error)
	                        .setMessage(R.string.dvr_disconnected)
	                        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener()
	                        {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                                UserInfo client = AppContext.getUserInfo();

	                                // Reconnecting repeats the type and permission gate used
	                                // everywhere else before calling connect.
	                                if (device.deviceType == 1 && (!AppContext.isSubUser() || device.hasPermission("100")))
			                        {
	    								device.connectMode = 1;
	                                    vigilanceManager.connect(device, client, true, false);
			                        }
			                        else
			                        {
			                            Log.v("3R_Fragment", "Device not allowed vigilance, ignore");
			                        }
	
	                                dialog.dismiss();
	                                VigilanceFragment.this.dialog = null;
	                            }
	                        }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
	                        {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which)
	                            {
	                                dialog.dismiss();
	                                VigilanceFragment.this.dialog = null;
	                            }
	                        }).show();
            	}
            }
            else
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Disconnect by Error] Device not matched, ignore");
            }
        }

        @Override
        public void onConnectFailed(Device device)
        {
            if (DebugConfig.enabled)
        		Log.i("3R_Fragment", "[CONN] " + device.name + " device connect failed");
            
            if (VigilanceFragment.this.viewDestroyed)
            	return;
			
			FragmentActivity activity = getActivity();
			
			if (activity == null)
				return;
            
            Device current = AppContext.getCurrentDevice();
            
            // For the current device the overlay is removed, an error is shown and the security
            // controls are disabled.
            if (current != null && current.deviceIndex.equals(device.deviceIndex))
            {
        		progressPopup.setVisibility(View.GONE);
                AppUtils.showMessage(activity, R.string.error, R.string.dvr_error);
                
                // Disabled rather than re-enabled, because the device never reached the connected
                // state.
                updateSecurityButtons(false);
            }
            else
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect Failed] Device not matched, ignore");
            }
        }

        @Override
        public void onEventReceived(Device device, int code)
        {
        }

        @Override
        public void onPortUnavailable(Device device)
        {
            if (VigilanceFragment.this.viewDestroyed)
            	return;

            Device current = AppContext.getCurrentDevice();
            
            if (current != null && current.deviceIndex.equals(device.deviceIndex))
            {
        		progressPopup.setVisibility(View.GONE);
                AppUtils.showMessage(getMainActivity(), R.string.error, R.string.dvr_no_port);
            }
            else
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
            }
        }
        
        @Override
        public void onProgress(Device device, int progress)
        {
        }

        @Override
        public void onDeviceRemoved(Device device)
        {
        }

        @Override
        public void onSessionOpened(Device device)
        {
        }

        @Override
        public void onSessionClosed(Device device)
        {
        }

        @Override
        public void onDeviceUpdated(Device device)
        {
        }

        @Override
        public void onSecurityChanged(Device device, int code)
        {
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();
            
            if (current == null || !current.deviceIndex.equals(device.deviceIndex))
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                
                return;
            }
            
			// The success dialog reads securityState, which now holds the new state. hideProgress
			// then re-enables the buttons to match that state.
			showSuccessDialog(device);
			hideProgress();
        }

        @Override
        public void onSecurityFailed(Device device, int code)
        {
            if (VigilanceFragment.this.viewDestroyed)
            	return;
            
            Device current = AppContext.getCurrentDevice();
            
            if (current == null || !current.deviceIndex.equals(device.deviceIndex))
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                
                return;
            }
            
			// The code carries the open-door bits or -1. showFailureDialog re-enables the buttons,
			// and hideProgress then hides the overlay and evaluates them again.
			showFailureDialog(device, code);
			hideProgress();
        }

        @Override
        public void onNetworkChanged(Device device, boolean isLocal)
        {
        }

        @Override
        public void onInfoUpdated(Device device)
        {
        	if (VigilanceFragment.this.viewDestroyed)
        		return;
        	
        	Device current = AppContext.getCurrentDevice();
            
        	if (current == null || !current.deviceIndex.equals(device.deviceIndex))
            {
                if (DebugConfig.enabled)
                	Log.v("3R_Fragment", "[Connect info requested] Device not matched, ignore");
                
                return;
            }
        	
        	// Only the area name is refreshed; the buttons and menu keep their current state.
        	areaText.setText(device.name);
        }

        @Override
        public void onArmStatus(Device device, boolean collectArm, int monitorArm, String countryCode)
        {
        }

        @Override
        public void onRequestFailed(Device device, int errorCode)
        {
        }
	}
    
    /**
     * Refreshes the device status with at most two attempts, then opens the door unless the fresh
     * securityState forbids it.
     */
    @SuppressLint("StaticFieldLeak")
    private class AccessControlTask extends AsyncTask<Device, Void, Device>
    {
    	@Override
    	protected Device doInBackground(Device... args)
    	{
    		UserInfo client = AppContext.getUserInfo();
    		
    		Device device = args[0];
    		
    		int retry = 2;
    		
    		while (retry-- > 0 && !isCancelled())
            {
                // Status is requested again so that securityState is current before the lock check
                // below.
                if (DeviceProtocol.requestDeviceStatus(client, device))
                {
                    return device;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                }

                if (DebugConfig.enabled)
                	Log.w("3R_Fragment", "Retry count left: " + retry + " / 2");
            }
		    
    		return null;
    	}
		
		@Override
		protected void onPreExecute()
		{
			showProgress(R.string.progress_default);
		}
		
		@Override
		protected void onPostExecute(Device device)
		{
			if (VigilanceFragment.this.viewDestroyed)
				return;
			
			FragmentActivity activity = getActivity();
			
			if (activity == null)
				return;
			
			Context context = getContext();
			
			if (context == null)
				return;
			
			progressPopup.setVisibility(View.GONE);
			
			// Device may not be present
			if (device == null || device.statusCode > 399)
			{
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
				return;
			}
			
			switch (device.resultCode)
          	{
          	case 1103:
          	case 1008:
          		AppUtils.onSessionError(getMainActivity());
          		return;
			
			case 1009:
				AppUtils.onAccountError(getMainActivity());
				return;
          	}
          
          	if (!device.success)
          	{
				AppUtils.showError(activity, device);
				return;
          	}
          	
          	// State 2 (secure) and state 3 (at-home) each refuse with their own message; only
          	// state 1 reaches openDoor.
          	if (device.securityState == 2)
          	{
          		DisplayUtils.showToast(context, R.string.access_control_deny_lock, Toast.LENGTH_LONG);
          		return;
          	}
			else if (device.securityState == 3)
			{
				DisplayUtils.showToast(context, R.string.access_control_deny_athome, Toast.LENGTH_LONG);
	          	return;
			}
			
          	// A true return shows the opened message. Anything else falls through to the network
          	// error toast below.
          	if (vigilanceManager.openDoor(device, true))
			{
				DisplayUtils.showToast(context, R.string.access_control_opened_msg, Toast.LENGTH_LONG);
          		return;
			}
          	
          	DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
		}
    }
}
