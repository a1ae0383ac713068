/*
 * Shows and edits the UHF sled's settings: output power, temperature, FastID and the stored
 * inventory templates (link profile, session, target, tag focus, toggle target and the Q range).
 * onCreateView gets PrefsHelper and UhfDevice, loads the stored parameters and binds every view.
 * Each onResume starts a SettingsPollThread that reads power, temperature, FastID and the selected
 * template off the UI thread and posts them to uiHandler as message codes 1 to 4. The radio groups
 * and switches write their choices into paramStore, and saveTemplate later builds a TmplParam from
 * those keys plus the Q fields. Button clicks call the device directly on the UI thread, and
 * onPause and onResume toggle ReaderControl's paused flag.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.brivavio.sleduhf.TmplParam;
import com.brivavio.sleduhf.UhfDevice;

public class UhfFragment extends Fragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	Context context;
	UhfDevice device;
	LinearLayout parameterLayout;
	View rootView;
	PrefsHelper paramStore;
	Button powerReadButton;
	Button powerWriteButton;
	Button tmpReadButton;
	EditText powerEdit;
	EditText tmpEdit;
	Button advanceOptionButton;
	Switch fastIdSwitch;
	ImageView fastIdView;
	RadioGroup profileGroup;
	ImageView profileView;
	RadioButton rbProfile0, rbProfile1, rbProfile2, rbProfile3;
	RadioGroup sessionGroup;
	ImageView sessionView;
	RadioButton rbSession0, rbSession1, rbSession2, rbSession3;
	RadioGroup targetGroup;
	ImageView targetView;
	RadioButton rbTargetA, rbTargetB;
	Switch tagFocusSwitch;
	ImageView tagFocusView;
	Switch toggleTargetSwitch;
	ImageView toggleTargetView;
	EditText startQEdit;
	EditText minQEdit;
	EditText maxQEdit;
	ImageView qView;
	EditText templateNameEdit;
	Spinner templateSpinner;
	Button getParamButton;
	Button setTemplateNumButton;
	Button getTemplateButton;
	Button setTemplateButton;

	/**
	 * Backs the template spinner with the fixed texts "0" to "9", so a spinner position and the
	 * number parsed from its text are the same value.
	 */
	private ArrayAdapter<String> templateAdapter;
	/**
	 * Last spinner position chosen, 0 until the user picks one; SettingsPollThread reads it from
	 * its own thread to choose which template to fetch.
	 */
	int selectedTemplate;
	boolean initialized;
	/**
	 * Applies SettingsPollThread results on the UI thread: what 1 carries a Float power, 2 a
	 * temperature String, 3 an Integer FastID value and 4 a TmplParam that may be null.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // get power state
				float powerDbm = (Float) msg.obj;
				// The same cutoff as the power-read button: for example, 30.0 is shown, while a
				// reading of 33.1 or more leaves the field's previous text in place.
				if (powerDbm < 33.1) {
					powerEdit.setText(powerDbm + "");
				}
				break;
			case 2:// get temp state
				tmpEdit.setText((String) msg.obj);
				break;
			case 3:
				int fastid = (Integer) msg.obj;
				// Only 1 turns the switch on; any other value turns it off. The stored value
				// follows the read first, so onCheckedChanged compares against the sled's state.
				paramStore.setParam("PARAMETER_EXTENSIONS_FASTID", fastid == 1 ? 1 : 0);
				if (fastid == 1) {
					fastIdSwitch.setChecked(true);
				} else {
					fastIdSwitch.setChecked(false);
				}
				break;
			case 4:
				// Uses the selectedTemplate field, not the message, to decide the layout:
				// templates 0 and 1 hide the editable parameters and disable saving, the same as
				// SpinnerListener does for positions 0 and 1.
				if (selectedTemplate == 0 || selectedTemplate == 1) {
					parameterLayout.setVisibility(View.GONE);
					setTemplateButton.setEnabled(false);
				} else {
					parameterLayout.setVisibility(View.VISIBLE);
					setTemplateButton.setEnabled(true);
				}
				TmplParam tmplParam = (TmplParam) msg.obj;
				// A null template leaves the name, radio buttons, switches and Q fields as they
				// were.
				if (tmplParam != null) {
					applyTemplate(tmplParam);
				}
				break;

			default:
				break;
			}

		}
	};

	private void showMessage(String msg) {
		new AlertDialog.Builder(context).setMessage(msg).show();
	}

	/**
	 * Turns a radio choice into a paramStore entry: the group's id picks the key and the checked
	 * button's id picks the value, e.g. rb_s2 in session_group stores PARAMETER_INVENTORY_SESSION
	 * = 2.
	 */
	RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String key = null;
			int value = -1;
			switch (group.getId()) {
			case R.id.speed_group:
				key = "PARAMETER_INVENTORY_SPEED";
				break;
			case R.id.profile_group:
				key = "PARAMETER_LINK_PROFILE";
				break;
			case R.id.session_group:
				key = "PARAMETER_INVENTORY_SESSION";
				break;
			case R.id.target_group:
				key = "PARAMETER_INVENTORY_SESSION_TARGET";
				break;
			default:
				break;
			}
			switch (checkedId) {
			case R.id.rb_p0:
			case R.id.rb_s0:
			case R.id.rb_fast:
			case R.id.rb_a:
				value = 0;
				break;
			case R.id.rb_p1:
			case R.id.rb_s1:
			case R.id.rb_slow:
			case R.id.rb_b:
				value = 1;
				break;
			case R.id.rb_p2:
			case R.id.rb_s2:
				value = 2;
				break;
			case R.id.rb_p3:
			case R.id.rb_s3:
				value = 3;
				break;
			default:
				break;
			}
			// A value is stored only when both the group and the button are recognized; a
			// checkedId that matches no case leaves value at -1 and nothing is written.
			if (key != null && value != -1) {
				paramStore.setParam(key, value);
			}
		}
	};

	/**
	 * Copies a template into the views and returns false, changing nothing, when it is null.
	 */
	private boolean applyTemplate(TmplParam tmpl) {
		boolean retVal = false;
		if (tmpl != null) {
			templateNameEdit.setText(tmpl.name);
			// Profile 2 checks id rb_p0 + 2, so the four profile ids, and likewise rb_s0 to rb_s3,
			// must be consecutive resource ids. When the checked button changes,
			// radioCheckListener stores the new profile, session or target in paramStore.
			profileGroup.check(R.id.rb_p0 + tmpl.profile);
			sessionGroup.check(R.id.rb_s0 + tmpl.session);
			if (tmpl.target == 0) {
				targetGroup.check(R.id.rb_a);
			} else {
				targetGroup.check(R.id.rb_b);
			}
			// setChecked fires onCheckedChanged only when the switch changes state, so the
			// template's tag focus and toggle target are written to paramStore here as well.
			tagFocusSwitch.setChecked(tmpl.tagfocus != 0);
			toggleTargetSwitch.setChecked(tmpl.toggletarget != 0);
			paramStore.setParam("PARAMETER_EXTENSIONS_TAGFOCUS", tmpl.tagfocus != 0 ? 1 : 0);
			paramStore.setParam("PARAMETER_ALGORITHM_TOGGLETARGET", tmpl.toggletarget != 0 ? 1 : 0);
			// The Q values are displayed unchecked; their range is enforced only when saveTemplate
			// runs.
			startQEdit.setText(String.valueOf(tmpl.initQ));
			minQEdit.setText(String.valueOf(tmpl.minQ));
			maxQEdit.setText(String.valueOf(tmpl.maxQ));

			retVal = true;
		}
		return retVal;
	}

	/**
	 * Reads the sled off the UI thread and sends each result through uiHandler in the order 1, 2,
	 * 3, 4. All of them share one message queue, so the runnable at the end runs only after all
	 * four have been applied. On the first run this means the FastID read and the template fill
	 * happen before the spinner and FastID listeners exist.
	 */
	private class SettingsPollThread extends Thread {
		@Override
		public void run() {
			float powerDbm = device.getPower();
			LogUtil.logInfo("UhfFragment", "power = " + powerDbm);
			Message msg = Message.obtain();
			msg.obj = powerDbm;
			msg.what = 1;
			uiHandler.sendMessage(msg);

			String tmpResult = device.getUHFTemp();
			LogUtil.logInfo("UhfFragment", "temp = " + tmpResult);
			msg = Message.obtain();
			msg.obj = tmpResult;
			msg.what = 2;
			uiHandler.sendMessage(msg);

			// Index 7 is the same sled parameter that onCheckedChanged writes when the FastID
			// switch changes.
			int fastid = device.getSledParam(7);
			LogUtil.logInfo("UhfFragment", "fastid = " + fastid);
			msg = Message.obtain();
			msg.obj = fastid;
			msg.what = 3;
			uiHandler.sendMessage(msg);

			// Fetches whichever template was last selected in the spinner, or template 0 on the
			// first run.
			TmplParam tmplParam = device.getTmplParam(selectedTemplate);
			msg = Message.obtain();
			msg.obj = tmplParam;
			msg.what = 4;
			uiHandler.sendMessage(msg);

			// The listeners are attached on the UI thread, after the reads above are applied.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					templateSpinner.setOnItemSelectedListener(new SpinnerListener());
					fastIdSwitch.setOnCheckedChangeListener(UhfFragment.this);
				}
			});
		}

	}

	/**
	 * Returns true only when the device accepts the template; every earlier failure shows a toast
	 * and returns false without touching the device.
	 */
	private boolean saveTemplate() {
		boolean changeOk = false;
		int newtmpl;
		TmplParam tmpl = new TmplParam();
		String indexStr = this.templateSpinner.getSelectedItem().toString();
		String name = this.templateNameEdit.getText().toString();
		if (name.isEmpty() || indexStr.isEmpty()) {
			ToastUtil.showToast(context,
					getString(R.string.value_cannot_empty));
			return changeOk;
		}
		tmpl.name = name;
		String initQStr = this.startQEdit.getText().toString();
		String minQStr = this.minQEdit.getText().toString();
		String maxQStr = this.maxQEdit.getText().toString();
		if (initQStr.isEmpty() || minQStr.isEmpty() || maxQStr.isEmpty()) {
			ToastUtil.showToast(context,
					getString(R.string.value_cannot_empty));
			return changeOk;
		}
		// The parse calls run only after the empty-field checks above, and the 9-character filter
		// from initViews keeps each field within int range.
		newtmpl = Integer.parseInt(indexStr);
		int initQ = Integer.parseInt(initQStr);
		int minQ = Integer.parseInt(minQStr);
		int maxQ = Integer.parseInt(maxQStr);
		// Enforces 0 <= minQ <= initQ <= maxQ <= 15; for example min 2, start 4, max 15 passes,
		// while min 5, start 4 fails. A negative start Q always fails, because it would be below
		// minQ.
		if (minQ < 0 || minQ > maxQ || maxQ > 15 || initQ < minQ
				|| initQ > maxQ) {
			ToastUtil.showToast(context,
					getString(R.string.parameterisnot_correct));
			return changeOk;
		}

		// Profile, session, target, tag focus and toggle target come from paramStore, not from the
		// views. The radio and switch listeners, and applyTemplate, keep those keys in step with
		// the screen.
		tmpl.profile = paramStore.getParam(
				"PARAMETER_LINK_PROFILE", 1);
		tmpl.session = paramStore.getParam(
				"PARAMETER_INVENTORY_SESSION", 1);
		tmpl.target = paramStore.getParam(
				"PARAMETER_INVENTORY_SESSION_TARGET", 0);
		tmpl.tagfocus = paramStore.getParam(
				"PARAMETER_EXTENSIONS_TAGFOCUS", 0);
		tmpl.toggletarget = paramStore.getParam(
				"PARAMETER_ALGORITHM_TOGGLETARGET", 1);
		tmpl.initQ = initQ;
		tmpl.minQ = minQ;
		tmpl.maxQ = maxQ;
		// Writes to the slot named by the spinner text, which can differ from the template last
		// loaded into the fields if the user changed the selection without reloading.
		if (!device.setTmplParam(newtmpl, tmpl)) {
			ToastUtil.showToast(context, getString(R.string.set_fail));
			return changeOk;
		} else {
			changeOk = true;
		}
		return changeOk;
	}

	/**
	 * Replaced with a new instance on every resume. Each selection updates the layout and then
	 * reads the chosen template from the device on the UI thread.
	 */
	private class SpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
			case 1:
				parameterLayout.setVisibility(View.GONE);
				setTemplateButton.setEnabled(false);
				break;
			default:
				parameterLayout.setVisibility(View.VISIBLE);
				setTemplateButton.setEnabled(true);
				break;
			}
			// Remembered so the next SettingsPollThread run after resume rereads this template.
			selectedTemplate = position;
			TmplParam tmplParam = device.getTmplParam(position);
			if (tmplParam != null) {
				applyTemplate(tmplParam);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Must run after rootView is inflated and after paramStore and device are set, because the
	 * listeners it attaches use them; SettingsPollThread and uiHandler rely on the fields it
	 * fills.
	 */
	private void initViews() {
		powerEdit = (EditText) rootView.findViewById(R.id.edt_power);
		powerReadButton = (Button) rootView.findViewById(R.id.btn_powerread);
		powerReadButton.setOnClickListener(this);
		powerWriteButton = (Button) rootView.findViewById(R.id.btn_powerwrite);
		powerWriteButton.setOnClickListener(this);
		tmpEdit = (EditText) rootView.findViewById(R.id.edt_tmp);
		tmpReadButton = (Button) rootView.findViewById(R.id.btn_tmpread);
		tmpReadButton.setOnClickListener(this);
		advanceOptionButton = (Button) rootView
				.findViewById(R.id.btn_advance_option);
		advanceOptionButton.setOnClickListener(this);

		parameterLayout = (LinearLayout) rootView
				.findViewById(R.id.parameter_lay);
		fastIdSwitch = (Switch) rootView.findViewById(R.id.swt_fastid);
		fastIdView = (ImageView) rootView.findViewById(R.id.fastid_view);
		fastIdView.setOnClickListener(this);

		profileGroup = (RadioGroup) rootView.findViewById(R.id.profile_group);
		profileGroup.setOnCheckedChangeListener(radioCheckListener);
		rbProfile0 = (RadioButton) rootView.findViewById(R.id.rb_p0);
		rbProfile1 = (RadioButton) rootView.findViewById(R.id.rb_p1);
		rbProfile2 = (RadioButton) rootView.findViewById(R.id.rb_p2);
		rbProfile3 = (RadioButton) rootView.findViewById(R.id.rb_p3);
		profileView = (ImageView) rootView.findViewById(R.id.profile_view);
		profileView.setOnClickListener(this);

		sessionGroup = (RadioGroup) rootView.findViewById(R.id.session_group);
		sessionGroup.setOnCheckedChangeListener(radioCheckListener);
		rbSession0 = (RadioButton) rootView.findViewById(R.id.rb_s0);
		rbSession1 = (RadioButton) rootView.findViewById(R.id.rb_s1);
		rbSession2 = (RadioButton) rootView.findViewById(R.id.rb_s2);
		rbSession3 = (RadioButton) rootView.findViewById(R.id.rb_s3);
		sessionView = (ImageView) rootView.findViewById(R.id.session_view);
		sessionView.setOnClickListener(this);

		targetGroup = (RadioGroup) rootView.findViewById(R.id.target_group);
		targetGroup.setOnCheckedChangeListener(radioCheckListener);
		rbTargetA = (RadioButton) rootView.findViewById(R.id.rb_a);
		rbTargetB = (RadioButton) rootView.findViewById(R.id.rb_b);
		targetView = (ImageView) rootView.findViewById(R.id.target_view);
		targetView.setOnClickListener(this);

		tagFocusSwitch = (Switch) rootView.findViewById(R.id.swt_tag_focus);
		tagFocusSwitch.setOnCheckedChangeListener(this);
		tagFocusView = (ImageView) rootView.findViewById(R.id.tag_focus_view);
		tagFocusView.setOnClickListener(this);

		toggleTargetSwitch = (Switch) rootView
				.findViewById(R.id.swt_toggle_target);
		toggleTargetSwitch.setOnCheckedChangeListener(this);
		toggleTargetView = (ImageView) rootView
				.findViewById(R.id.toggle_target_view);
		toggleTargetView.setOnClickListener(this);

		startQEdit = (EditText) rootView.findViewById(R.id.et_start_q);
		minQEdit = (EditText) rootView.findViewById(R.id.et_min_q);
		maxQEdit = (EditText) rootView.findViewById(R.id.et_max_q);
		// The Q fields hold at most 9 digits, so saveTemplate parses each as an int.
		InputFilter[] qFilters = new InputFilter[] { new InputFilter.LengthFilter(9) };
		startQEdit.setFilters(qFilters);
		minQEdit.setFilters(qFilters);
		maxQEdit.setFilters(qFilters);
		qView = (ImageView) rootView.findViewById(R.id.q_view);
		qView.setOnClickListener(this);

		templateNameEdit = (EditText) rootView.findViewById(R.id.edt_Tmplname);
		templateSpinner = (Spinner) rootView.findViewById(R.id.sp_TmplNum);
		getParamButton = (Button) rootView.findViewById(R.id.btn_getParm);
		getParamButton.setOnClickListener(this);
		setTemplateNumButton = (Button) rootView.findViewById(R.id.btn_setTmplNum);
		setTemplateNumButton.setOnClickListener(this);
		getTemplateButton = (Button) rootView.findViewById(R.id.btn_getTmpl);
		getTemplateButton.setOnClickListener(this);
		setTemplateButton = (Button) rootView.findViewById(R.id.btn_setTmpl);
		setTemplateButton.setOnClickListener(this);

		advanceOptionButton.setEnabled(false);
		initialized = false;

		// Ten fixed slots; saveTemplate and btn_setTmplNum parse the selected text, and the other
		// callers use the position, and both give the same number.
		String[] numarr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		templateAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, numarr);

		templateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		templateSpinner.setAdapter(templateAdapter);
	}

	/**
	 * Starts ParamActivity with request code 3.
	 */
	public void openParamActivity() {
		Intent i = new Intent(context, ParamActivity.class);
		startActivityForResult(i, 3);
	}

	/**
	 * Handles the three switches. Tag focus and toggle target are only stored, and they reach the
	 * device through saveTemplate; FastID is also sent to the sled at once.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key = null;
		int value = isChecked ? 1 : 0;
		switch (buttonView.getId()) {
		case R.id.swt_fastid:
			int newval = isChecked ? 1 : 0;
			int oldval = paramStore.getParam(
					"PARAMETER_EXTENSIONS_FASTID", 0);
			// A device write happens only when the switch differs from the stored value: stored 0
			// and the user turns it on gives setSledParam(7, 1) and then a stored 1. A switch set
			// by uiHandler case 3 already matches the value stored just before, so it causes no
			// write.
			if (oldval != newval) {
				device.setSledParam(7, newval);
			}
			key = "PARAMETER_EXTENSIONS_FASTID";
			break;
		case R.id.swt_tag_focus:
			key = "PARAMETER_EXTENSIONS_TAGFOCUS";
			break;
		case R.id.swt_toggle_target:
			key = "PARAMETER_ALGORITHM_TOGGLETARGET";
			break;
		default:
			break;
		}
		if (key != null) {
			Log.i("UhfFragment", "key=" + key + " ,value=" + value);
			paramStore.setParam(key, value);
		}
	}

	/**
	 * Dispatches the power, temperature and template buttons, and the info icons that open help
	 * dialogs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_powerread:
			float powerDbm = device.getPower();
			if (powerDbm < 33.1) {
				powerEdit.setText(powerDbm + "");
			}
			break;
		case R.id.btn_powerwrite:
			String power = powerEdit.getText().toString();
			if (power.isEmpty()) {
				ToastUtil.showToast(context,
						getString(R.string.value_cannot_empty));
				break;
			}
			// Accepts 1 to 33 inclusive: 33.0 is saved, while 33.5 or 0.5 gives the
			// incorrect-parameter toast. The value goes through paramStore.setPower rather than
			// straight to the device.
			float powerSet = Float.parseFloat(power);
			if (powerSet > 33.0 || powerSet < 1) {
				ToastUtil.showToast(context,
						getString(R.string.parameterisnot_correct));
			} else {
				if (paramStore.setPower(powerSet)) {
					ToastUtil.showToast(context,
							getString(R.string.set_success));
				} else {
					ToastUtil.showToast(context, getString(R.string.set_fail));
				}
			}
			break;
		case R.id.btn_tmpread:
			String tmpResult = device.getUHFTemp();
			tmpEdit.setText(tmpResult);
			break;
		case R.id.btn_getParm:
			openParamActivity();
			break;
		case R.id.btn_getTmpl:
			// Loads the slot at the spinner's current position; if the device returns null,
			// applyTemplate leaves the fields unchanged and no message is shown.
			applyTemplate(device.getTmplParam(templateSpinner.getSelectedItemPosition()));
			break;
		case R.id.btn_setTmpl:
			if (saveTemplate()) {
				ToastUtil.showToast(context, getString(R.string.set_success));
			}
			break;
		case R.id.btn_setTmplNum:
			String id = templateSpinner.getSelectedItem().toString();
			if (id.isEmpty()) {
				ToastUtil.showToast(context,
						getString(R.string.value_cannot_empty));
				break;
			}
			// Unlike btn_setTmpl, this sends only the chosen slot number to sled parameter 8, not
			// the template's contents.
			boolean ret = device.setSledParam(8, Integer.parseInt(id));
			if (ret) {
				ToastUtil.showToast(context, getString(R.string.set_success));
			} else {
				ToastUtil.showToast(context, getString(R.string.set_fail));
			}
			break;
		// Each info icon shows its help text in a plain dialog with no buttons.
		case R.id.clear_when_start_view:
			showMessage(getString(R.string.clean_code_when_start));
			break;
		case R.id.display_pc_view:
			showMessage(getString(R.string.hide_pc_num));
			break;
		case R.id.fastid_view:
			showMessage(getString(R.string.inventory_fastid));
			break;
		case R.id.mode_view:
			showMessage(getString(R.string.mode_description));
			break;
		case R.id.profile_view:
			showMessage(getString(R.string.parameter_configuration_file_selection));
			break;
		case R.id.q_view:
			showMessage(getString(R.string.q_info));
			break;
		case R.id.retry_count_view:
			showMessage(getString(R.string.when_simplification_algorithm_fails));
			break;
		case R.id.session_view:
			showMessage(getString(R.string.selection_of_inventory_mode));
			break;
		case R.id.speed_view:
			showMessage(getString(R.string.speed_of_finding_the_card));
			break;
		case R.id.tag_focus_view:
			showMessage(getString(R.string.read_different_tags_quickly));
			break;
		case R.id.target_view:
			showMessage(getString(R.string.target_label_state_A_B));
			break;
		case R.id.threshold_multiplier_view:
			showMessage(getString(R.string.Multiplier_threshold));
			break;
		case R.id.toggle_target_view:
			showMessage(getString(R.string.Whether_to_turn_over));
			break;
		default:
			break;
		}
	}

	/**
	 * The order matters here: context, paramStore and device must exist before initViews attaches
	 * listeners that use them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logInfo("UhfFragment", "onCreateView");
		rootView = inflater.inflate(R.layout.fragment_uhf, null);
		context = rootView.getContext();
		paramStore = PrefsHelper.getInstance(context);
		device = UhfDevice.getInstance(context);
		paramStore.readParams();// 上电读取一次。
		initViews();
		return rootView;
	}

	@Override
	public void onPause() {
		// Sets the paused flag before the fragment pauses; onResume clears it again before
		// starting a new poll.
		ReaderControl.setPaused(true);
		LogUtil.logInfo("UhfFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ReaderControl.setPaused(false);
		// Starts a fresh SettingsPollThread on every resume, so power, temperature, FastID and the
		// selected template are reread each time the fragment returns to view.
		new SettingsPollThread().start();
		LogUtil.logInfo("UhfFragment", "onResume");
	}

}
