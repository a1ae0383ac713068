/*
 * Shows the scanner settings held in the AppConfig instance and writes every user change back to
 * it. onCreateView inflates the layout, obtains the context, the UHF device and the settings, then
 * calls bindViews, which finds each widget and registers this fragment as its click or check
 * listener. Each listener stores a value with settings.setValue and then calls updateViews, which
 * redraws every widget from the settings fields. onResume clears the ReaderControl pause flag and
 * starts a thread that posts a message to the handler, which attaches the go/stop switch listener
 * and refreshes the screen. onPause sets the pause flag again.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavio.sleduhf.UhfDevice;

public class SettingsFragment extends Fragment implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * Inflated in onCreateView. Every findViewById in bindViews goes through it, so bindViews only
	 * works after inflation.
	 */
	View rootView;

	/**
	 * context, resources, uhfDevice and settings are all assigned in onCreateView before bindViews
	 * runs, and bindViews reads settings.scanKey on its last line.
	 */
	Context context;
	Resources resources;
	UhfDevice uhfDevice;
	AppConfig settings;

	LinearLayout developerLayout;
	Switch playSoundSwitch, vibrateSwitch, bootStartSwitch, goStopSwitch;
	Button prefixButton, suffixButton;
	EditText prefixEdit, suffixEdit;
	TextView endCharText, intervalCharText;
	RadioGroup dataAreaGroup, sendModeGroup;
	RadioButton epcRadio, tidRadio, sendFocusRadio, sendBroadRadio;
	EditText dataStartEdit, dataLenEdit;
	Button dataStartButton, dataLenButton;
	RelativeLayout endCharOnEmuLayout;
	Switch endCharOnEmuSwitch, defAddEnterSwitch;
	Button developerButton;
	EditText actionSendEdit, actionKeyEdit, actionStartEdit, actionStopEdit;
	Button devSaveButton, devDefaultButton, defaultButton;
	Button testButton;
	TextView scanKeyText;

	/**
	 * Looks up each widget and registers this fragment as its listener. A widget that is missing
	 * from the layout would make the following listener call fail with a NullPointerException.
	 */
	private void bindViews() {
		// General Options
		playSoundSwitch = (Switch) rootView.findViewById(R.id.swt_playsound);
		playSoundSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch = (Switch) rootView.findViewById(R.id.swt_vibrate);
		vibrateSwitch.setOnCheckedChangeListener(this);
		bootStartSwitch = (Switch) rootView.findViewById(R.id.swt_bootstart);
		bootStartSwitch.setOnCheckedChangeListener(this);
		// No listener is set here. The handler attaches it on each refresh after onResume, so
		// until then toggling this switch neither stores a value nor reaches the device.
		goStopSwitch = (Switch) rootView.findViewById(R.id.swt_go_stop);

		// Scan Options
		prefixButton = (Button) rootView.findViewById(R.id.btn_prefix);
		prefixButton.setOnClickListener(this);
		prefixEdit = (EditText) rootView.findViewById(R.id.edt_prefix);
		suffixButton = (Button) rootView.findViewById(R.id.btn_suffix);
		suffixButton.setOnClickListener(this);
		suffixEdit = (EditText) rootView.findViewById(R.id.edt_suffix);
		endCharText = (TextView) rootView.findViewById(R.id.txt_end_char);
		endCharText.setOnClickListener(this);
		intervalCharText = (TextView) rootView
				.findViewById(R.id.txt_interval_char);
		intervalCharText.setOnClickListener(this);
		dataAreaGroup = (RadioGroup) rootView.findViewById(R.id.rg_data_area);
		epcRadio = (RadioButton) rootView.findViewById(R.id.rb_epc);
		epcRadio.setOnClickListener(this);
		tidRadio = (RadioButton) rootView.findViewById(R.id.rb_tid);
		// The TID radio is hidden but still has a listener, and updateViews still checks it when
		// partOfCard is 1.
		tidRadio.setVisibility(View.INVISIBLE);
		tidRadio.setOnClickListener(this);
		
		sendModeGroup = (RadioGroup) rootView.findViewById(R.id.rg_sendmode);
		sendFocusRadio = (RadioButton) rootView.findViewById(R.id.rb_sendFocus);
		sendFocusRadio.setOnClickListener(this);
		sendBroadRadio = (RadioButton) rootView.findViewById(R.id.rb_sendBroad);
		sendBroadRadio.setOnClickListener(this);

		dataStartEdit = (EditText) rootView.findViewById(R.id.edt_data_start);
		dataLenEdit = (EditText) rootView.findViewById(R.id.edt_data_len);
		dataStartButton = (Button) rootView.findViewById(R.id.btn_data_start);
		dataStartButton.setOnClickListener(this);
		dataLenButton = (Button) rootView.findViewById(R.id.btn_data_len);
		dataLenButton.setOnClickListener(this);
		endCharOnEmuLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_endchar_on_emu);
		endCharOnEmuSwitch = (Switch) rootView
				.findViewById(R.id.swt_endchar_on_emu);
		endCharOnEmuSwitch.setOnCheckedChangeListener(this);

		developerButton = (Button) rootView.findViewById(R.id.btn_developer);
		developerButton.setOnClickListener(this);
		developerLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_developer);
		// Hidden until the developer password dialog accepts the entry. Recreating the view hides
		// it again.
		developerLayout.setVisibility(View.GONE);
		// Developer Settings
		actionSendEdit = (EditText) rootView.findViewById(R.id.et_action_send);
		actionKeyEdit = (EditText) rootView.findViewById(R.id.et_action_key);
		actionStartEdit = (EditText) rootView.findViewById(R.id.et_action_start);
		actionStopEdit = (EditText) rootView.findViewById(R.id.et_action_stop);
		defAddEnterSwitch = (Switch) rootView
				.findViewById(R.id.swt_def_add_enter);
		defAddEnterSwitch.setOnCheckedChangeListener(this);
		devSaveButton = (Button) rootView.findViewById(R.id.btn_dev_save);
		devSaveButton.setOnClickListener(this);
		devDefaultButton = (Button) rootView.findViewById(R.id.btn_dev_def);
		devDefaultButton.setOnClickListener(this);
		defaultButton = (Button) rootView.findViewById(R.id.btn_def);
		defaultButton.setOnClickListener(this);
		testButton = (Button) rootView.findViewById(R.id.btn_test);
		testButton.setOnClickListener(this);
		scanKeyText = (TextView) rootView.findViewById(R.id.tv_scan_key);
		scanKeyText.setOnClickListener(this);

		scanKeyText.setText(KeyCodeMapper.getLabelByValue(settings.scanKey));
	}

	/**
	 * Holds the value captured by the scan key dialog. It is reset to empty each time the dialog
	 * opens, so confirming without pressing a key shows the error toast and stores nothing.
	 */
	String pendingKey = "";

	/**
	 * The dialog shows the current key label. Every key pressed while it is open replaces the
	 * label and pendingKey, and only Confirm stores pendingKey under scan_key.
	 */
	private void showScanKeyDialog() {

		final TextView keyView = new TextView(context);
		keyView.setGravity(Gravity.CENTER);
		keyView.setText(KeyCodeMapper.getLabelByValue(settings.scanKey));
		keyView.setTextSize(24);
		pendingKey = "";

		new AlertDialog.Builder(context)
				.setView(keyView)
				.setTitle(
						context.getResources().getString(R.string.msg_key_select))
				.setNegativeButton(
						getResources().getString(R.string.msg_cancel), null)
				.setPositiveButton(
						context.getResources()
								.getString(R.string.msg_confirm),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (pendingKey != null && !pendingKey.isEmpty()) {
									settings.setValue("scan_key", pendingKey);
									ServiceController.resume();
								} else {
									Toast.makeText(
											context,
											context.getResources()
													.getString(R.string.msg_keyset_error),
											Toast.LENGTH_SHORT).show();
								}
								dialog.cancel();
								updateViews();
							}

						}).setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						LogUtil.logInfo("UHF", "" + event.getKeyCode());
						keyView.setText(KeyCodeMapper.getLabelByCode(event
								.getKeyCode()));
						pendingKey = KeyCodeMapper.getValueByCode(event
								.getKeyCode());
						// Returning true consumes every key event, including Back, so the dialog
						// closes only through its buttons. Both the down and the up event pass
						// through here and record the same key.
						return true;
					}
				}).create().show();
	}

	/**
	 * Preselects the option whose text equals the current label. If none matches, selected stays
	 * -1 and no item is checked. The chosen index, not its text, is stored under endchar.
	 */
	private void showEndCharDialog() {
		int selected = -1;
		for (int i = 0; i < AppConfig.endCharOptions.length; i++) {
			if (AppConfig.endCharOptions[i].equals(endCharText.getText()
					.toString())) {
				selected = i;
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setNegativeButton(
						getResources().getString(R.string.msg_cancel), null)
				.setSingleChoiceItems(AppConfig.endCharOptions, selected,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// updateViews indexes endCharOptions with the stored value, so
								// only an index inside the array is written. For example, which 1
								// stores 1 and the label becomes endCharOptions[1].
								if (which > -1
										&& which < AppConfig.endCharOptions.length) {
									endCharText
											.setText(AppConfig.endCharOptions[which]);
									settings.setValue("endchar", which);
									dialog.cancel();
									updateViews();
								}
							}

						}).create();
		dialog.show();
	}

	/**
	 * Works like the end character dialog: it preselects by label text, stores the chosen index
	 * under interval_char, and updateViews reads it back from intervalCharOptions.
	 */
	private void showIntervalCharDialog() {
		int selected = -1;
		for (int i = 0; i < AppConfig.intervalCharOptions.length; i++) {
			if (AppConfig.intervalCharOptions[i].equals(intervalCharText
					.getText().toString())) {
				selected = i;
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setNegativeButton(
						getResources().getString(R.string.msg_cancel), null)
				.setSingleChoiceItems(AppConfig.intervalCharOptions, selected,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which > -1
										&& which < AppConfig.intervalCharOptions.length) {
									intervalCharText
											.setText(AppConfig.intervalCharOptions[which]);
									settings.setValue("interval_char", which);
									dialog.cancel();
									updateViews();
								}
							}

						}).create();
		dialog.show();
	}

	/**
	 * Asks for a password in a masked text field. A matching entry makes the developer section
	 * visible, and a wrong entry only shows an error toast.
	 */
	private void showDeveloperDialog() {
		final EditText input = new EditText(context);
		input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog inputDialog = new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString( R.string.msg_developer_psw))
				.setView(input)
				.setPositiveButton(
						context.getResources()
								.getString(R.string.msg_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) { // 获取EditView中的输入内容
								if ("888888".equals(input.getText().toString())) {
									developerLayout.setVisibility(View.VISIBLE);
								} else {
									Toast.makeText(context, context.getResources().getString(R.string.msg_psw_error),
											Toast.LENGTH_SHORT).show();
								}

							}
						})
				.setNegativeButton(context.getResources().getString(R.string.msg_cancel), null) // 退出按钮
				.create();
		// Touching outside does not dismiss the dialog, so the user must answer with Confirm or
		// Cancel.
		inputDialog.setCanceledOnTouchOutside(false);
		inputDialog.show();
	}
	
	/**
	 * Uses the same password check as the developer dialog. On a match it opens
	 * FactoryTestActivity with request code 1.
	 */
	private void showFactoryTestDialog(){
		final EditText input = new EditText(context);
		input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog inputDialog = new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString( R.string.msg_factory_psw))
				.setView(input)
				.setPositiveButton(
						context.getResources()
								.getString(R.string.msg_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) { // 获取EditView中的输入内容
								if ("888888".equals(input.getText().toString())) {
									Intent intent = new Intent(context,FactoryTestActivity.class);
									startActivityForResult(intent, 1);
								} else {
									Toast.makeText(context, context.getResources().getString(R.string.msg_psw_error),
											Toast.LENGTH_SHORT).show();
								}

							}
						})
				.setNegativeButton(context.getResources().getString(R.string.msg_cancel), null) // 退出按钮
				.create();
		inputDialog.setCanceledOnTouchOutside(false);
		inputDialog.show();
	}

	/**
	 * Redraws every widget from the current settings fields. It is called after each change, so
	 * the screen always reflects the stored values. For example, settings.endChar 2 shows
	 * endCharOptions[2] in endCharText.
	 */
	public void updateViews() {
		// General Settings
		playSoundSwitch.setChecked(settings.playSound);
		vibrateSwitch.setChecked(settings.vibrate);
		bootStartSwitch.setChecked(settings.bootStart);
		goStopSwitch.setChecked(settings.goStop);

		// Scan Settings
		prefixEdit.setText(settings.prefix);
		suffixEdit.setText(settings.suffix);
		endCharText.setText(AppConfig.endCharOptions[settings.endChar]);
		intervalCharText
				.setText(AppConfig.intervalCharOptions[settings.intervalChar]);

		// 0 = EPC, 1 = TID
		if (0 == settings.partOfCard) {
			epcRadio.setChecked(true);
			tidRadio.setChecked(false);
		}

		if (1 == settings.partOfCard) {
			epcRadio.setChecked(false);
			tidRadio.setChecked(true);
		}

		dataStartEdit.setText(String.valueOf(settings.dataStart));
		dataLenEdit.setText(String.valueOf(settings.dataLen));
		// The end-char-on-emulation row is hidden first and shown again only for sendMode 0. So it
		// appears only when data is sent to the focused field, and stays hidden for broadcast (1)
		// or any other value.
		endCharOnEmuLayout.setVisibility(View.GONE);

		// 0 = send to focus, 1 = send as broadcast
		if (0 == settings.sendMode) {
			sendFocusRadio.setChecked(true);
			endCharOnEmuLayout.setVisibility(View.VISIBLE);
			endCharOnEmuSwitch.setChecked(settings.endCharOnEmu);
		} else if (1 == settings.sendMode) {
			sendBroadRadio.setChecked(true);
		}
		actionSendEdit.setText(settings.devBroadcast);
		actionKeyEdit.setText(settings.devDataKey);
		actionStartEdit.setText(settings.devStart);
		actionStopEdit.setText(settings.devStop);

		defAddEnterSwitch.setChecked(settings.devAddEnter);

		scanKeyText.setText(KeyCodeMapper.getLabelByValue(settings.scanKey));
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {

		String status = String.valueOf(isChecked);
		switch (button.getId()) {
		case R.id.swt_playsound:
			settings.setValue("playsound", status);
			break;
		case R.id.swt_vibrate:
			settings.setValue("vibrate", status);
			break;
		case R.id.swt_bootstart:
			settings.setValue("bootstart", status);
			break;
		case R.id.swt_go_stop:
			settings.setValue("go_stop", status);
			LogUtil.logInfo("SettingsFragment", "go_stop");
			// Mirrors the go/stop switch to the device: parameter 0x05 receives 1 when checked and
			// 0 otherwise.
			if( isChecked )
				uhfDevice.setSledParam( 0x05 , 1 );
			else
				uhfDevice.setSledParam( 0x05 , 0 );
			break;
		case R.id.swt_endchar_on_emu:
			settings.setValue("endchar_on_emu", status);
			break;
		case R.id.swt_def_add_enter:
			settings.setValue("dev_add_enter", status);
			break;
		}
		updateViews();
	}

	@Override
	public void onClick(View v) {
		String modify = resources.getString(R.string.msg_revise);
		String save = resources.getString(R.string.msg_save);
		switch (v.getId()) {
		case R.id.btn_prefix:
			if (prefixButton.getText().toString().equals(modify)) {
				prefixButton.setText(save);
				prefixEdit.setEnabled(true);
			} else if (prefixButton.getText().toString().equals(save)) {
				prefixButton.setText(modify);
				prefixEdit.setEnabled(false);
				settings.setValue("prefix", prefixEdit.getText().toString());
			}
			break;

		case R.id.btn_suffix:
			if (suffixButton.getText().toString().equals(modify)) {
				suffixButton.setText(save);
				suffixEdit.setEnabled(true);
			} else if (suffixButton.getText().toString().equals(save)) {
				suffixButton.setText(modify);
				suffixEdit.setEnabled(false);
				settings.setValue("suffix", suffixEdit.getText().toString());
			}

			break;
		// The radios store 0 or 1, the same codes that updateViews checks for partOfCard and
		// sendMode.
		case R.id.rb_tid:
			settings.setValue("part_of_card", 1);
			break;
		case R.id.rb_epc:
			settings.setValue("part_of_card", 0);
			break;
		case R.id.rb_sendFocus:
			settings.setValue("sendmode", 0);
			break;
		case R.id.rb_sendBroad:
			settings.setValue("sendmode", 1);
			break;
		case R.id.btn_data_start:
			if (dataStartButton.getText().toString().equals(modify)) {
				dataStartButton.setText(save);
				dataStartEdit.setEnabled(true);
			} else if (dataStartButton.getText().toString().equals(save)) {
				dataStartButton.setText(modify);
				dataStartEdit.setEnabled(false);
				// The field text is stored as a string, so no number check happens here.
				settings.setValue("data_sart", dataStartEdit.getText()
						.toString());
			}
			break;
		case R.id.btn_data_len:
			if (dataLenButton.getText().toString().equals(modify)) {
				dataLenButton.setText(save);
				dataLenEdit.setEnabled(true);
			} else if (dataLenButton.getText().toString().equals(save)) {
				dataLenButton.setText(modify);
				dataLenEdit.setEnabled(false);
				settings.setValue("data_len", dataLenEdit.getText().toString());
			}
			break;
		case R.id.btn_developer:
			showDeveloperDialog();
			break;
		case R.id.txt_end_char:
			showEndCharDialog();
			break;
		case R.id.txt_interval_char:
			showIntervalCharDialog();
			break;
		case R.id.btn_def:
			// Defaults are written first and the fields are reloaded afterwards, so the
			// updateViews call at the end of onClick shows the restored values. Reversing these
			// two calls would show the old values.
			settings.restoreDefaults();
			settings.loadFromPreferences();
			ServiceController.resume();
			ToastUtil.showToast(context, "恢复默认值成功");
			break;
		case R.id.btn_dev_def:
			// Only the developer values are reset, and they are reloaded before the final refresh.
			settings.saveDeviceDefaults();
			settings.loadFromPreferences();
			ToastUtil.showToast(context, "开发者选项恢复默认值成功");
			break;
		case R.id.btn_dev_save:
			// Surrounding whitespace is trimmed from each developer field before it is stored.
			settings.setValue("dev_broadcast", actionSendEdit.getText()
					.toString().trim());
			settings.setValue("dev_datakey", actionKeyEdit.getText().toString()
					.trim());
			settings.setValue("dev_start", actionStartEdit.getText().toString()
					.trim());
			settings.setValue("dev_stop", actionStopEdit.getText().toString()
					.trim());
			settings.setValue("dev_add_enter",
					String.valueOf(defAddEnterSwitch.isChecked()));
			ServiceController.resume();

			ToastUtil.showToast(context, "开发者选项保存成功");
			break;
		case R.id.tv_scan_key:
			showScanKeyDialog();
			break;
		case R.id.btn_test:
			showFactoryTestDialog();
			break;
		}
		// Runs after every click. For the dialog cases it runs before the user answers, and those
		// dialogs call updateViews again once a choice is stored.
		updateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The context for the rest of the fragment comes from the
		// inflated view.
		rootView = inflater.inflate(R.layout.fragment_settings, null);
		context = rootView.getContext();
		resources = context.getResources();
		uhfDevice = UhfDevice.getInstance(context);
		settings = AppConfig.getInstance(context);
		bindViews();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sets the ReaderControl pause flag while this screen is not in the foreground, and
		// onResume clears it.
		ReaderControl.setPaused(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		ReaderControl.setPaused(false);
		// The thread only posts a message, so the refresh runs on the handler's looper and not on
		// the worker thread.
		new RefreshThread().start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The bundle is passed to the superclass only when it is non-null.
		if (outState != null) {
			super.onSaveInstanceState(outState);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			goStopSwitch.setOnCheckedChangeListener(SettingsFragment.this);
			switch (msg.what) {
			case 1:				
				updateViews();
				break;
			}
		}

	};

	/**
	 * Runs once per onResume and sends a single message with what 1.
	 */
	private class RefreshThread extends Thread {
		public void run() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
}
