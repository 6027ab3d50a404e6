/*
 * Builds the settings screen: it binds each settings button to an activity launch or a dialog,
 * shows the current channel OSD mode, start menu and app version, and enables buttons according to
 * the user's permissions. Without full access, LoadAccountTask first loads permissions in the
 * background and then calls updateMenuState; with full access the cached UserInfo is applied at
 * once. Each edit dialog keeps its views in fields that the matching request method reads and that
 * its dismiss listener clears. Each change runs in its own AsyncTask, which retries the
 * DeviceProtocol call and dismisses the dialog on success. Choices made in the list dialogs are
 * saved in shared preferences under fixed keys.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.setting.ManageDevice;
import com.tallazo.security.activity.setting.ManageUserAccount;
import com.tallazo.security.activity.setting.ModifyMemberInfo;
import com.tallazo.security.activity.setting.NoticeList;
import com.tallazo.security.activity.setting.PushSetting;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.common.DisplayUtils;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.NumberUtils;
import com.tallazo.security.common.VersionUtils;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.data.UserInfo;
import com.tallazo.security.data.PushData;
import com.tallazo.security.data.PrefHelper;
import com.tallazo.security.protocol.DeviceProtocol;
import com.tallazo.security.utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EnvSettingFragment extends BaseFragment {

	/**
	 * Members
	 */
	private AlertDialog popupDialog = null;
	/**
	 * Set by showPasswordDialog and dismissed by VigilancePassTask after a successful change; the
	 * dialog's dismiss listener sets it back to null.
	 */
	private AlertDialog passwordDialog = null;
	/**
	 * Holds the user password, new password and confirmation inputs in that order, because
	 * requestPasswordChange reads them by index 0, 1 and 2.
	 */
	private EditText[] passwordInputs = null;
	/**
	 * eventTimeDialog, prevInput and postInput are set only while the event time dialog is open;
	 * requestEventTimeChange returns early when the inputs are null.
	 */
	private AlertDialog eventTimeDialog = null;
	private EditText prevInput = null;
	private EditText postInput = null;
	/**
	 * smsDialog and smsInput belong to the dispatch message dialog; SendSmsTask dismisses
	 * smsDialog on success.
	 */
	private AlertDialog smsDialog = null;
	private EditText smsInput = null;
	/**
	 * Start menu choices, stored as indices into menuLabels and filled by updateMenuState. The
	 * list stays empty until that method runs, so the start menu button shows the no_allowed_menu
	 * toast in the meantime.
	 */
	private ArrayList<Integer> menuIndices = new ArrayList<>();
	/**
	 * Labels indexed by a start menu index from 0 to 4; showStartMenuDialog reaches them only
	 * through menuIndices, which updateMenuState never fills with 0.
	 */
	private int[] menuLabels = new int[]{
			R.string.security_control,
			R.string.live_security,
			R.string.event_log,
			R.string.setting,
			R.string.gallery
	};

	/**
	 * Metas
	 */
	private TextView channelOsdText;
	private TextView startMenuText;
	private TextView versionText;

	@Override
	public int getMenuId() {
		return R.id.env_setting_menu;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void initViews(ViewGroup group) {
		channelOsdText = group.findViewById(R.id.channel_osd_text);
		startMenuText = group.findViewById(R.id.start_menu_text);
		versionText = group.findViewById(R.id.version_meta);

		// Buttons are wired first, so that updateMenuState, called now or later from
		// LoadAccountTask, only needs to change their enabled state.
		bindButtons(group);
		// Both texts come from stored state (AppContext and shared preferences), so they show the
		// last saved choices before any network work starts.
		updateChannelOsdText();
		updateStartMenuText();

		// Without full access, the button states depend on permissions that LoadAccountTask loads;
		// until it finishes, the buttons keep the states set in bindButtons and the layout.
		if(!AppContext.isFullAccess()) {
			task = new LoadAccountTask().execute();
		}
		else {
			updateMenuState(group, AppContext.getUserInfo());
		}

		// The arguments carry push data; when the push is a notice, the notice list opens on top
		// of this screen.
		Bundle extras = getArguments();
		if(extras != null) {
			PushData payload = new PushData();
			payload.readBundle(extras);

			if (payload.isNotice) {
				Context context = getContext();
				if(context == null) return;
				startActivity(new Intent(context, NoticeList.class));
			}
		}

		// Applies the current debug flag to the log sending row. The toast in setDebugVisible
		// appears only when the flag changes, so this first call shows no toast.
		setDebugVisible(DebugConfig.enabled);

		// Long press on the title toggles debug mode
		View title = group.findViewById(R.id.title_text);
		title.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setDebugVisible(!DebugConfig.enabled);
				return true;
			}
		});
	}

	/**
	 * Attaches a click handler to every settings button and sets the fixed visibility of some
	 * rows, then fills in the version text. The enabled states set here can later be overwritten
	 * by updateMenuState.
	 */
	private void bindButtons(ViewGroup group) {
		Button memberButton = group.findViewById(R.id.member_btn);
		memberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				Intent modifyMemberInfo = new Intent(context, ModifyMemberInfo.class);
				startActivity(modifyMemberInfo);
			}
		});

		Button manageUserButton = group.findViewById(R.id.manage_user_btn);
		manageUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				Intent manageUserAccount = new Intent(context, ManageUserAccount.class);
				startActivity(manageUserAccount);
			}
		});

		Button manageDeviceButton = group.findViewById(R.id.manage_device_btn);
		manageDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				Intent deviceConfig = new Intent(context, ManageDevice.class);
				startActivity(deviceConfig);
			}
		});

		Button eventTimeButton = group.findViewById(R.id.event_time_btn);
		eventTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventTimeDialog();
			}
		});
		// The event time row is always shown; updateMenuState later enables its button only for
		// admins.
		group.findViewById(R.id.event_time_split_line).setVisibility(View.VISIBLE);
		eventTimeButton.setVisibility(View.VISIBLE);

		Button channelOsdButton = group.findViewById(R.id.channel_osd_btn);
		channelOsdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelOsdDialog();
			}
		});

		Button passwordButton = group.findViewById(R.id.vigilance_password_btn);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordDialog();
			}
		});

		// The vigilance password button is enabled by permission but then hidden together with its
		// divider, whatever the permission is.
		passwordButton.setEnabled(VigilanceFragment.hasVigilancePermission());
		group.findViewById(R.id.vigilance_split_line).setVisibility(View.GONE);
		passwordButton.setVisibility(View.GONE);

		Button dispatchButton = group.findViewById(R.id.dispatch_message_btn);
		dispatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmsDialog();
			}
		});

		Button pushSettingButton = group.findViewById(R.id.push_setting_btn);
		pushSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				Intent pushSetting = new Intent(context, PushSetting.class);
				startActivity(pushSetting);
			}
		});

		Button startMenuButton = group.findViewById(R.id.start_menu_btn);
		startMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				// Once updateMenuState has run, menuIndices holds at least the entries 4 and 3, so
				// the toast branch is taken only before that has happened.
				if(menuIndices.size() > 1) {
					showStartMenuDialog();
				}
				else {
					DisplayUtils.showToast(context, R.string.no_allowed_menu, Toast.LENGTH_SHORT);
				}
			}
		});

		Button logoutButton = group.findViewById(R.id.logout_btn);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().logout();
			}
		});

		Button noticeButton = group.findViewById(R.id.notice_btn);
		noticeButton.setVisibility(View.VISIBLE);
		noticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if(context == null) return;

				Intent noticeList = new Intent(context, NoticeList.class);
				startActivity(noticeList);
			}
		});
		group.findViewById(R.id.notice_split_line).setVisibility(View.VISIBLE);

		Button sendLogButton = group.findViewById(R.id.send_log_btn);
		sendLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogSendDialog();
			}
		});

		try {
			Context context = getContext();
			// Without a context this returns from bindButtons itself, leaving the version text as
			// the layout defines it.
			if(context == null) return;

			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The version name and version code are joined with a dot; for example, version name
			// 1.2 with version code 34 gives 1.2.34.
			String version = packInfo.versionName + "." + VersionUtils.getVersionCode(packInfo);
			versionText.setText(version);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package cannot be found, the version row is hidden instead of showing an
			// empty value.
			versionText.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets DebugConfig.enabled to the requested value, toasting only on a real change, and shows
	 * or hides the log sending button and its divider. Nothing happens when the fragment's view is
	 * not available.
	 */
	private void setDebugVisible(boolean visible) {
		View root = getView();
		if(root == null) return;


		if (DebugConfig.enabled != visible) {
			DebugConfig.enabled = visible;
			String msg = visible ? "Debug Mode Enabled" : "Debug Mode Disabled";
			DisplayUtils.showToastText(root.getContext(), msg, Toast.LENGTH_SHORT);
		}

		int vis = visible ? View.VISIBLE : View.GONE;
		root.findViewById(R.id.send_log_btn).setVisibility(vis);
		root.findViewById(R.id.send_log_split_line).setVisibility(vis);
	}

	private void showPasswordDialog() {
		Context context = getContext();
		if(context == null) return;

		FragmentActivity activity = getActivity();
		if(activity == null) return;

		View body = View.inflate(context, R.layout.popup_vigilance_pass, null);
		passwordInputs = new EditText[]{
				body.findViewById(R.id.user_pw_input),
				body.findViewById(R.id.new_pw_input),
				body.findViewById(R.id.confirm_input)
		};

		// The positive button gets a null listener here and its real one after show(), so pressing
		// Change runs the request without closing the dialog; only a successful VigilancePassTask
		// closes it.
		AlertDialog.Builder pwBuilder = new AlertDialog.Builder(activity)
				.setTitle(R.string.vigilance_password_change)
				.setView(body)
				.setPositiveButton(R.string.change, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		// The dismiss listener is set only on API levels above JELLY_BEAN. It clears the fields so
		// that requestPasswordChange stops reading inputs from a closed dialog.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			pwBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					passwordInputs = null;
					passwordDialog = null;
				}
			});
		}

		passwordDialog = pwBuilder.show();
		// getButton returns the button only after show() has built the dialog, which is why the
		// listener is attached here rather than on the builder.
		Button posiButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		posiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPasswordChange();
			}
		});
	}

	private void showSmsDialog() {
		FragmentActivity activity = getActivity();
		if(activity == null) return;

		UserInfo userInfo = AppContext.getUserInfo();
		// The root of the popup_sms layout is used directly as the EditText, filled in advance
		// with the cached dispatch message.
		smsInput = (EditText)View.inflate(activity, R.layout.popup_sms, null);
		smsInput.setText(userInfo.dispatchMessage);

		AlertDialog.Builder smsBuilder = new AlertDialog.Builder(activity)
				.setTitle(R.string.dispatch_message)
				.setView(smsInput)
				.setPositiveButton(R.string.change, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			smsBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					smsDialog = null;
					smsInput = null;
				}
			});
		}

		smsDialog = smsBuilder.show();
		Button button = smsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent as entered, with no checks; SendSmsTask updates the cached
				// message only when the server accepts it.
				String message = smsInput.getText().toString();
				task = new SendSmsTask().execute(message);
			}
		});
	}

	private void showEventTimeDialog() {
		Context context = getContext();
		if(context == null) return;

		FragmentActivity activity = getActivity();
		if(activity == null) return;

		UserInfo userInfo = AppContext.getUserInfo();
		View body = View.inflate(context, R.layout.popup_event_time, null);
		prevInput = body.findViewById(R.id.event_time_prev_input);
		postInput = body.findViewById(R.id.event_time_post_input);
		// Both fields are filled in advance from the cached UserInfo, which EventTimeTask updates
		// after a successful change.
		prevInput.setText(String.valueOf(userInfo.eventPrevTime));
		postInput.setText(String.valueOf(userInfo.eventPostTime));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.event_time_title)
				.setView(body)
				.setPositiveButton(R.string.change, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					eventTimeDialog = null;
					prevInput = null;
					postInput = null;
				}
			});
		}

		eventTimeDialog = builder.show();
		Button changeButton = eventTimeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestEventTimeChange();
			}
		});
	}

	private void showLogSendDialog() {
		FragmentActivity activity = getActivity();
		if(activity == null) return;

		final EditText memoInput = new EditText(activity);
		memoInput.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.logger_title)
				.setMessage(R.string.logger_hint)
				.setView(memoInput)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Context context = getContext();
						if(context == null) return;

						UserInfo userInfo = AppContext.getUserInfo();
						// The report starts with device info, then the user id and name, the FCM
						// token and the typed memo, and ends with a separator line. SendLogTask
						// puts this report in front of the logcat dump.
						String report = DebugConfig.getDeviceInfo(context)
								+ "\nUser: " + userInfo.userId + " (" + userInfo.userName + ")"
								+ "\nFCM : " + AppContext.getFcmToken()
								+ "\nMemo: " + memoInput.getText().toString()
								+ "\n==================================================\n\n";

						task = new SendLogTask().execute(report);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();

		// The margins are set after show(), when the dialog has placed memoInput inside its
		// FrameLayout container; the cast depends on that layout.
		int padding = (int)DisplayUtils.dpToPx(20);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)memoInput.getLayoutParams();
		layout.leftMargin = padding;
		layout.rightMargin = padding;
	}

	private void showStartMenuDialog() {
		Context context = getContext();
		if(context == null) return;

		FragmentActivity activity = getActivity();
		if(activity == null) return;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		// Dialog rows follow the order of menuIndices. For example, with full access [1, 2, 4, 3]
		// lists live_security, event_log, gallery and setting.
		for(int key : menuIndices) {
			adapter.add(getString(menuLabels[key]));
		}

		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setSelector(R.color.gray_d7);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Context context = getContext();
				if(context == null) return;

				// The position is mapped back through menuIndices; in the example above, tapping
				// the third row stores 4, not 2.
				int menuIndex = menuIndices.get(position);
				PrefHelper.getPreferences(context).edit().putInt("startMenuIndex", menuIndex).apply();
				updateStartMenuText();
				// popupDialog is shared with showChannelOsdDialog; each handler clears it after
				// dismissing, and only one of these dialogs is open at a time.
				popupDialog.dismiss();
				popupDialog = null;
			}
		});

		popupDialog = new AlertDialog.Builder(activity)
				.setView(list)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						popupDialog.dismiss();
						popupDialog = null;
					}
				})
				.setCancelable(true)
				.show();
	}

	private void showChannelOsdDialog() {
		Context context = getContext();
		if(context == null) return;

		FragmentActivity activity = getActivity();
		if(activity == null) return;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		adapter.add(getString(R.string.name));
		adapter.add(getString(R.string.index));

		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setSelector(R.color.gray_d7);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Context context = getContext();
				if(context == null) return;

				// The list position is stored directly, 0 for name and 1 for index. This matches
				// updateChannelOsdText, which treats 0 as name and any other value as index.
				PrefHelper.getPreferences(context).edit().putInt("channOsdType", position).apply();
				// The new value is written to both preferences and AppContext, so the stored value
				// and the value in use stay the same.
				AppContext.setChannelOsdType(position);
				updateChannelOsdText();
				popupDialog.dismiss();
				popupDialog = null;
			}
		});

		popupDialog = new AlertDialog.Builder(activity)
				.setView(list)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						popupDialog.dismiss();
						popupDialog = null;
					}
				})
				.setCancelable(true)
				.show();
	}

	/**
	 * Enables the admin-only buttons from the given UserInfo and rebuilds menuIndices from the
	 * access checks. The start menu choices are rebuilt from scratch on every call.
	 */
	private void updateMenuState(ViewGroup group, UserInfo userInfo) {
		Button manageUserButton = group.findViewById(R.id.manage_user_btn);
		manageUserButton.setEnabled(userInfo.isAdmin());

		Button manageDeviceButton = group.findViewById(R.id.manage_device_btn);
		manageDeviceButton.setEnabled(ManageDevice.isAllowed());

		Button dispatchButton = group.findViewById(R.id.dispatch_message_btn);
		dispatchButton.setEnabled(userInfo.isAdmin());

		Button eventTimeButton = group.findViewById(R.id.event_time_btn);
		eventTimeButton.setEnabled(userInfo.isAdmin());

		Button passwordButton = group.findViewById(R.id.vigilance_password_btn);
		passwordButton.setEnabled(VigilanceFragment.hasVigilancePermission());

		// Clearing first means repeated calls do not add duplicate entries.
		menuIndices.clear();
		// Full access gets 1 and 2 without checking; otherwise each entry depends on its own
		// fragment's permission. For example, live stream access only gives [1, 4, 3].
		if(AppContext.isFullAccess()) {
			menuIndices.add(1);
			menuIndices.add(2);
		}
		else {
			if(LiveStreamFragment.hasPermission()) {
				menuIndices.add(1);
			}
			if(EventLogFragment.hasPermission()) {
				menuIndices.add(2);
			}
		}
		// Gallery (4) and setting (3) are always added last, so menuIndices never has fewer than
		// two entries after this method.
		menuIndices.add(4);
		menuIndices.add(3);
	}

	private void updateChannelOsdText() {
		int osdType = AppContext.getChannelOsdType();
		int dispId = osdType == 0 ? R.string.name : R.string.index;
		channelOsdText.setText(dispId);
	}

	private void updateStartMenuText() {
		Context context = getContext();
		if(context == null) return;

		SharedPreferences p = PrefHelper.getPreferences(context);
		// When nothing is stored, 1 (live_security) is assumed.
		int startMenuIndex = p.getInt("startMenuIndex", 1);
		int dispId = 0;
		// Index 0 shows security_service, a different string from menuLabels[0]. Index 3 and any
		// unknown value fall to the default, which shows setting; 4 still matches its own case
		// even though default is written above it.
		switch (startMenuIndex) {
			case 0:
				dispId = R.string.security_service;
				break;

			case 1:
				dispId = R.string.live_security;
				break;

			case 2:
				dispId = R.string.event_log;
				break;

			default:
				dispId = R.string.setting;
				break;

			case 4:
				dispId = R.string.gallery;
				break;
		}
		startMenuText.setText(dispId);
	}

	private void requestEventTimeChange() {
		Context context = getContext();
		if(context == null) return;

		// The inputs are null when the dialog has been dismissed.
		if(prevInput == null || postInput == null) return;
		// Parsing depends on NumberUtils.parseInt; a result outside 0 to 120 is rejected by the
		// range check below.
		int prevTime = NumberUtils.parseInt(prevInput.getText().toString());
		int postTime = NumberUtils.parseInt(postInput.getText().toString());
		// Both times must lie between 0 and 120, inclusive; for example, 0 and 120 pass, while -1
		// or 121 in either field shows the invalid toast.
		if(prevTime < 0 || prevTime > 120 || postTime < 0 || postTime > 120) {
			DisplayUtils.showToast(context, R.string.event_time_invalid, Toast.LENGTH_SHORT);
			return;
		}

		task = new EventTimeTask().execute(prevTime, postTime);
	}

	/**
	 * Checks the inputs in a fixed order (user password empty, new password empty, confirmation
	 * different) and shows the first matching message. If all checks pass, both passwords are
	 * encoded and VigilancePassTask starts.
	 */
	private void requestPasswordChange() {
		Context context = getContext();
		if(context == null) return;

		if(passwordInputs == null) return;
		String user = passwordInputs[0].getText().toString();
		String pass = passwordInputs[1].getText().toString();
		String confirm = passwordInputs[2].getText().toString();

		int msgId = 0;
		if(user.isEmpty()) {
			msgId = R.string.vigilance_pass_no_user;
		}
		else if(pass.isEmpty()) {
			msgId = R.string.vigilance_pass_no_pass;
		}
		else if(!pass.equals(confirm)) {
			msgId = R.string.vigilance_pass_not_match;
		}
		else {
			// Only the user password and the new password are encoded and sent; the confirmation
			// is used only for the local match check.
			String userPass = UserInfo.encodePassword(user);
			String newPass = UserInfo.encodePassword(pass);
			task = new VigilancePassTask().execute(userPass, newPass);

			return;
		}

		DisplayUtils.showToast(context, msgId, Toast.LENGTH_SHORT);
	}

	/**
	 * Loads the user's permissions into the shared UserInfo while a progress indicator is shown,
	 * then applies them to the buttons or routes the error.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadAccountTask extends AsyncTask<HttpClient.ConnectionResponse, Void, UserInfo> {

		@Override
		protected void onPreExecute() {
			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.showProgress(activity, R.string.progress_permission);
		}

		@Override
		protected UserInfo doInBackground(HttpClient.ConnectionResponse... params) {
			// The same UserInfo object is passed to loadPermission and returned, so onPostExecute
			// reads whatever loadPermission stored in it.
			UserInfo response = AppContext.getUserInfo();
			int count = 2;
			// count-- runs the call at most twice. With count 2, the first check leaves count 1
			// and the second leaves 0; after two failures the third check fails and null is
			// returned.
			while(count-- > 0 && !isCancelled()) {

				if(DeviceProtocol.loadPermission(response)) {
					return response;
				}

				// The one-second pause also follows the final failed attempt before null is
				// returned; an interrupt only cuts the pause short.
				try { Thread.sleep(1000); }
				catch(InterruptedException e) {}

				if(DebugConfig.enabled) {
					Log.w("3R_Fragment", "Retry count left: " + count + " / 2");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(UserInfo response) {
			// When viewDestroyed is set, all UI work is skipped, including hiding the progress
			// indicator.
			if(viewDestroyed) return;

			Context context = getContext();
			if(context == null) return;

			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.hideProgress(activity);
			// A null result or a status of 400 or above shows the network error toast; the result
			// codes are checked only after that.
			if(response == null || response.statusCode > 399) {
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if(response.resultCode == 1103 || response.resultCode == 1008) {
				AppUtils.onSessionError(getMainActivity());
			}
			else if(response.resultCode == 1009) {
				AppUtils.onAccountError(getMainActivity());
			}
			else if(response.success) {
				// The root view is read again here because the view from initViews may be gone by
				// the time the task finishes.
				ViewGroup root = (ViewGroup)getView();
				if(root == null) return;
				updateMenuState(root, response);
			}
			else {
				AppUtils.showError(activity, response);
			}
		}
	}

	/**
	 * Sends the encoded user password and the new password to the device, retrying once after a
	 * one-second pause, and closes the password dialog on success. The result handling follows
	 * LoadAccountTask.
	 */
	@SuppressLint("StaticFieldLeak")
	private class VigilancePassTask extends AsyncTask<String, Void, HttpClient.ConnectionResponse> {

		@Override
		protected void onPreExecute() {
			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected HttpClient.ConnectionResponse doInBackground(String... params) {
			String user = params[0];
			String pass = params[1];

			// The shared UserInfo serves as the response object; the request fills it in, and it
			// is returned as a ConnectionResponse.
			UserInfo response = AppContext.getUserInfo();
			int count = 2;
			while(count-- > 0 && !isCancelled()) {

				if(DeviceProtocol.changeVigilancePassword(response, user, pass)) {
					return response;
				}

				try { Thread.sleep(1000); }
				catch(InterruptedException e) {}

				if(DebugConfig.enabled) {
					Log.w("3R_Fragment", "Retry count left: " + count + " / 2");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(HttpClient.ConnectionResponse response) {
			if(viewDestroyed) return;

			Context context = getContext();
			if(context == null) return;

			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.hideProgress(activity);
			if(response == null || response.statusCode > 399) {
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if(response.resultCode == 1103 || response.resultCode == 1008) {
				AppUtils.onSessionError(getMainActivity());
			}
			else if(response.resultCode == 1009) {
				AppUtils.onAccountError(getMainActivity());
			}
			else if(response.success) {
				DisplayUtils.showToast(context, R.string.vigilance_pass_changed, Toast.LENGTH_SHORT);
				passwordDialog.dismiss();
			}
			else {
				AppUtils.showError(activity, response);
			}
		}
	}

	/**
	 * Sends the new before and after event times, with the same retry and result handling as the
	 * other tasks, and closes the event time dialog on success.
	 */
	@SuppressLint("StaticFieldLeak")
	private class EventTimeTask extends AsyncTask<Integer, Void, HttpClient.ConnectionResponse> {

		@Override
		protected void onPreExecute() {
			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected HttpClient.ConnectionResponse doInBackground(Integer... params) {
			UserInfo response = AppContext.getUserInfo();
			int prev = params[0];
			int post = params[1];

			int count = 2;
			while(count-- > 0 && !isCancelled()) {

				if(DeviceProtocol.changeEventTime(response, prev, post)) {
					// The cached times change only when the server accepts the change, so the next
					// dialog opens with either the new values or the old ones.
					if(response.success) {
						response.eventPrevTime = prev;
						response.eventPostTime = post;
					}

					return response;
				}

				try { Thread.sleep(1000); }
				catch(InterruptedException e) {}

				if(DebugConfig.enabled) {
					Log.w("3R_Fragment", "Retry count left: " + count + " / 2");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(HttpClient.ConnectionResponse response) {
			if(viewDestroyed) return;

			Context context = getContext();
			if(context == null) return;

			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.hideProgress(activity);
			if(response == null || response.statusCode > 399) {
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if(response.resultCode == 1103 || response.resultCode == 1008) {
				AppUtils.onSessionError(getMainActivity());
			}
			else if(response.resultCode == 1009) {
				AppUtils.onAccountError(getMainActivity());
			}
			else if(response.success) {
				DisplayUtils.showToast(context, R.string.event_time_changed, Toast.LENGTH_SHORT);
				eventTimeDialog.dismiss();
			}
			else {
				AppUtils.showError(activity, response);
			}
		}
	}

	/**
	 * Sends the new dispatch message using the same retry pattern, and closes the SMS dialog on
	 * success.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SendSmsTask extends AsyncTask<String, Void, HttpClient.ConnectionResponse> {

		@Override
		protected void onPreExecute() {
			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected HttpClient.ConnectionResponse doInBackground(String... params) {
			UserInfo userInfo = AppContext.getUserInfo();
			String message = params[0];

			int count = 2;
			while(count-- > 0 && !isCancelled()) {

				if(DeviceProtocol.changeDispatchMessage(userInfo, message)) {
					// The cached message changes only on a successful response, so a rejected change
					// leaves the old message in the next dialog.
					if(userInfo.success)
						userInfo.dispatchMessage = message;

					return userInfo;
				}

				try { Thread.sleep(1000); }
				catch(InterruptedException e) {}

				if(DebugConfig.enabled) {
					Log.w("3R_Fragment", "Retry count left: " + count + " / 2");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(HttpClient.ConnectionResponse response) {
			if(viewDestroyed) return;

			Context context = getContext();
			if(context == null) return;

			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.hideProgress(activity);
			if(response == null || response.statusCode > 399) {
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
			else if(response.resultCode == 1103 || response.resultCode == 1008) {
				AppUtils.onSessionError(getMainActivity());
			}
			else if(response.resultCode == 1009) {
				AppUtils.onAccountError(getMainActivity());
			}
			else if(response.success) {
				DisplayUtils.showToast(context, R.string.dispatch_message_changed, Toast.LENGTH_SHORT);
				smsDialog.dismiss();
			}
			else {
				AppUtils.showError(activity, response);
			}
		}
	}

	/**
	 * Dumps the device log and uploads it with the report in front. The result has three states:
	 * null when no log lines could be read, true when the upload succeeded, and false when every
	 * attempt failed.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SendLogTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.showProgress(activity, R.string.progress_default);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			StringBuilder builder = new StringBuilder();
			Process proc;

			try {
				// logcat -d prints the current log buffer and exits, so the read loop ends when
				// the stream ends.
				proc= Runtime.getRuntime().exec("logcat -d");
				InputStream stream = proc.getInputStream();
				InputStreamReader reader = new InputStreamReader(stream);
				BufferedReader buffer = new BufferedReader(reader);

				String line;
				while((line = buffer.readLine()) != null) {
					builder.append(line).append("\n");
				}

				stream.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// An empty dump, whether from an exception or from no output, returns null without
			// uploading anything.
			if(builder.length() < 1) return null;
			// params[0] is the report built in showLogSendDialog; it is placed in front of the log
			// lines.
			builder.insert(0, params[0]);

			int count = 2;
			while(count-- > 0 && !isCancelled()) {

				// The whole text is sent in one call, at most twice, with a one-second pause after
				// each failure.
				if (DeviceProtocol.sendLog(builder.toString())) {
					return true;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}

				if(DebugConfig.enabled) {
					Log.w("3R_Fragment", "Retry count left: " + count + " / 2");
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			if(viewDestroyed) return;

			Context context = getContext();
			if(context == null) return;

			FragmentActivity activity = getActivity();
			if(activity == null) return;

			AppUtils.hideProgress(activity);
			// null gets its own fixed-text toast, separate from the network error toast shown for
			// false.
			if(response == null) {
				DisplayUtils.showToastText(context, "로그 데이터 추출에 실패하였습니다", Toast.LENGTH_SHORT);
			}
			else if(response) {
				DisplayUtils.showToastText(context, "로그가 전송되었습니다", Toast.LENGTH_SHORT);
			}
			else {
				DisplayUtils.showToast(context, R.string.network_error_occur, Toast.LENGTH_SHORT);
			}
		}
	}
}
