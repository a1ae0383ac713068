/*
 * Shows the sled's device settings and moves values between these views and the shared UhfDevice.
 * onCreateView binds the widgets and registers click handlers. Each resume starts a StatusLoader
 * thread that reads the sound, scan-key, continuous-scan, stop-on-up and version values and posts
 * them to the handler. The handler sets the switches and only afterwards attaches their change
 * listeners. From then on, every switch, radio or button event calls the device directly on the UI
 * thread: get buttons copy a device value into an edit or spinner, and set buttons send the
 * entered value and report success or failure in a toast.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brivavio.sleduhf.UhfDevice;

/**
 * Serves as the click listener for every button and the change listener for the six switches,
 * choosing the action by view id; the radio group has its own listener, btGroupListener.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String LOGTAG = "DeviceFragment";

    /**
     * Taken from the inflated root view in onCreateView, and used for the toasts and the reset
     * dialog.
     */
    Context context;
    View rootView;
    /**
     * Obtained in onCreateView before initViews registers any handler, and used by the loader
     * thread started in onResume, so every device call here runs after it is set.
     */
    UhfDevice device;
    /**
     * Holds the two invisible-character flags: the handler reads them into the switches, and
     * onCheckedChanged writes them with setValue.
     */
    private AppConfig settings;
    TextView sledVersionText, uhfVersionText;
    EditText btNameEdit, snEdit, addrEdit, sleepEdit, connSleepEdit, powerOffEdit, volumeEdit, overtimeEdit;
    Button btnBtRead, btnSnRead, btnAddrRead, btnBtWrite, btnSnWrite, btnGetSleep, btnSetSleep,
                   btnGetConnSleep, btnSetConnSleep, btnGetPowerOff, btnSetPowerOff, btnGetOvertime,
                   btnSetOvertime, btnGetVolume, btnSetVolume;
    Switch sledSoundSwitch, continueScanSwitch, stopOnUpSwitch, mainScanKeySwitch,
                   filterInvisibleSwitch, convertInvisibleSwitch;
    Button defaultButton;
    RadioGroup btGroup;
    RadioButton defaultBtRadio, customBtRadio;
    Spinner langSpinner, exposureSpinner;
    Button setLangButton, getLangButton, setExposureButton, getExposureButton;

    /**
     * Must run after rootView is inflated, because every lookup goes through it. The switches and
     * the radio group get no listener here; the handler attaches those once the values read from
     * the device are shown.
     */
    private void initViews() {
        sledVersionText = (TextView)rootView.findViewById(R.id.txt_sledver);
        uhfVersionText = (TextView)rootView.findViewById(R.id.txt_uhfver);
        btNameEdit = (EditText)rootView.findViewById(R.id.edt_BTname);
        snEdit = (EditText)rootView.findViewById(R.id.edt_SNname);
        addrEdit = (EditText)rootView.findViewById(R.id.edt_addrname);
        sleepEdit = (EditText)rootView.findViewById(R.id.edt_sleep);
        // One shared length filter caps sleep, connection sleep, power-off, volume and overtime
        // entries at 4 characters, so each parses as an int. The other edits have no cap from this
        // code.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(4);
        sleepEdit.setFilters(filters);
        connSleepEdit = (EditText)rootView.findViewById(R.id.edt_connsleep);
        connSleepEdit.setFilters(filters);
        powerOffEdit = (EditText)rootView.findViewById(R.id.edt_poweroff);
        powerOffEdit.setFilters(filters);
        volumeEdit = (EditText)rootView.findViewById(R.id.edt_volume);
        volumeEdit.setFilters(filters);
        overtimeEdit = (EditText)rootView.findViewById(R.id.edt_overtime);
        overtimeEdit.setFilters(filters);

        btnBtRead = (Button)rootView.findViewById(R.id.btn_BTread);
        btnBtRead.setOnClickListener(this);
        btnSnRead = (Button)rootView.findViewById(R.id.btn_SNread);
        btnSnRead.setOnClickListener(this);
        btnAddrRead = (Button)rootView.findViewById(R.id.btn_addrread);
        btnAddrRead.setOnClickListener(this);

        btnBtWrite = (Button)rootView.findViewById(R.id.btn_BTwrite);
        btnBtWrite.setOnClickListener(this);
        btnSnWrite = (Button)rootView.findViewById(R.id.btn_SNwrite);
        btnSnWrite.setOnClickListener(this);

        btnGetSleep = (Button)rootView.findViewById(R.id.btn_getsleep);
        btnGetSleep.setOnClickListener(this);
        btnSetSleep = (Button)rootView.findViewById(R.id.btn_setsleep);
        btnSetSleep.setOnClickListener(this);
        btnGetConnSleep = (Button)rootView.findViewById(R.id.btn_getconnsleep);
        btnGetConnSleep.setOnClickListener(this);
        btnSetConnSleep = (Button)rootView.findViewById(R.id.btn_setconnsleep);
        btnSetConnSleep.setOnClickListener(this);
        btnGetPowerOff = (Button)rootView.findViewById(R.id.btn_getpoweroff);
        btnGetPowerOff.setOnClickListener(this);
        btnSetPowerOff = (Button)rootView.findViewById(R.id.btn_setpoweroff);
        btnSetPowerOff.setOnClickListener(this);
        btnGetVolume = (Button)rootView.findViewById(R.id.btn_getvolume);
        btnGetVolume.setOnClickListener(this);
        btnSetVolume = (Button)rootView.findViewById(R.id.btn_setvolume);
        btnSetVolume.setOnClickListener(this);
        btnGetOvertime = (Button)rootView.findViewById(R.id.btn_getovertime);
        btnGetOvertime.setOnClickListener(this);
        btnSetOvertime = (Button)rootView.findViewById(R.id.btn_setovertime);
        btnSetOvertime.setOnClickListener(this);

        sledSoundSwitch = (Switch)rootView.findViewById(R.id.swt_sledsound);
        continueScanSwitch = (Switch)rootView.findViewById(R.id.swt_continue_scan);
        stopOnUpSwitch = (Switch)rootView.findViewById(R.id.swt_stop_onup);
        mainScanKeySwitch = (Switch)rootView.findViewById(R.id.swt_main_scankey);
        filterInvisibleSwitch = (Switch)rootView.findViewById(R.id.swt_filter_invisible_chars);
        convertInvisibleSwitch = (Switch)rootView.findViewById(R.id.swt_convert_invisible_chars);

        btGroup = (RadioGroup)rootView.findViewById(R.id.BT_group);
        defaultBtRadio = (RadioButton)rootView.findViewById(R.id.rb_defaultBT);
        customBtRadio = (RadioButton)rootView.findViewById(R.id.rb_customBT);

        langSpinner = (Spinner)rootView.findViewById(R.id.sp_lang);
        setLangButton = (Button)rootView.findViewById(R.id.btn_setlang);
        setLangButton.setOnClickListener(this);
        getLangButton = (Button)rootView.findViewById(R.id.btn_getlang);
        getLangButton.setOnClickListener(this);

        exposureSpinner = (Spinner)rootView.findViewById(R.id.sp_exposure);
        setExposureButton = (Button)rootView.findViewById(R.id.btn_setexposure);
        setExposureButton.setOnClickListener(this);
        getExposureButton = (Button)rootView.findViewById(R.id.btn_getexposure);
        getExposureButton.setOnClickListener(this);

        defaultButton = (Button)rootView.findViewById(R.id.btn_default);
        defaultButton.setOnClickListener(this);

        // The Bluetooth name write button starts disabled, and only the custom case in
        // btGroupListener enables it, so a name can be written only in custom mode.
        btnBtWrite.setEnabled(false);
    }

    /**
     * Carries the raw values from StatusLoader to the handler in a single message; the handler
     * treats a null version as its own case.
     */
    private class SledStatus {
        private int sledSound;
        private int scanKey;
        private int continueScan;
        private int stopOnUp;
        private String version;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what 1, which StatusLoader sends, carries a SledStatus; a message with any
            // other what skips the fill but still reaches the listener wiring below.
            switch(msg.what) {
            case 1:
                SledStatus status = (SledStatus) msg.obj;

                // Sound, main scan key and stop-on-up count as on only when the device reports 1;
                // any other value turns the switch off.
                if (status.sledSound == 1) {
                    sledSoundSwitch.setChecked(true);
                } else {
                    sledSoundSwitch.setChecked(false);
                }
                if (status.scanKey == 1) {
                    mainScanKeySwitch.setChecked(true);
                } else {
                    mainScanKeySwitch.setChecked(false);
                }
                // Continuous scan uses 2 for on, matching the 2 and 1 that onCheckedChanged writes
                // through setScanParams(1, …); a reported 1 or 0 both show as off.
                if (status.continueScan == 2) {
                    continueScanSwitch.setChecked(true);
                } else {
                    continueScanSwitch.setChecked(false);
                }
                if (status.stopOnUp == 1) {
                    stopOnUpSwitch.setChecked(true);
                } else {
                    stopOnUpSwitch.setChecked(false);
                }
                // These two switches mirror app settings, not device state.
                filterInvisibleSwitch.setChecked(settings.filterInvisibleChars);
                convertInvisibleSwitch.setChecked(settings.convertInvisibleChars);
                if (status.version != null) {
                    // The version string holds the sled and UHF versions separated by "&"
                    final String VERSION_DELIMITER = "&";
                    int delimiterPos = status.version.indexOf(VERSION_DELIMITER);
                    LogUtil.logInfo(LOGTAG, "version = " + status.version);
                    // Both a delimiter and at least 16 characters are needed. For
                    // "SLED_V1.0.5&UHF_V2.1" (20 characters, delimiter at 11) the labels show
                    // "SLED_V1.0.5" and "UHF_V2.1". A short "V1&V2" leaves both labels blank after
                    // their prefixes.
                    if (delimiterPos >= 0 && status.version.length() >= 16) {
                        sledVersionText.setText("Sled Version: " + status.version.substring(0, delimiterPos));
                        uhfVersionText.setText("UHF Version: " + status.version.substring(delimiterPos + VERSION_DELIMITER.length()));
                    } else {
                        sledVersionText.setText("Sled Version: ");
                        uhfVersionText.setText("UHF Version: ");
                    }
                } else {
                    sledVersionText.setText("Sled Version: null");
                    uhfVersionText.setText("UHF Version: null");
                }

                break;
            default:
                break;
            }
            // The listeners are attached only after the setChecked calls above. This way, filling
            // the switches from the device does not fire onCheckedChanged and write the same
            // values straight back.
            btGroup.setOnCheckedChangeListener(btGroupListener);
            sledSoundSwitch.setOnCheckedChangeListener(DeviceFragment.this);
            continueScanSwitch.setOnCheckedChangeListener(DeviceFragment.this);
            stopOnUpSwitch.setOnCheckedChangeListener(DeviceFragment.this);
            mainScanKeySwitch.setOnCheckedChangeListener(DeviceFragment.this);
            filterInvisibleSwitch.setOnCheckedChangeListener(DeviceFragment.this);
            convertInvisibleSwitch.setOnCheckedChangeListener(DeviceFragment.this);
        }
    };

    /**
     * Writes sled parameter 2 as 0 for the default radio or 1 for the custom radio, and turns the
     * name write button off or on to match. It can also fire when the BT read button checks a
     * radio that was not checked, so that read writes the value it just got back to the device.
     */
    RadioGroup.OnCheckedChangeListener btGroupListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup rg, int checkedId) {
            switch(checkedId) {
            case R.id.rb_defaultBT:
                Log.i(LOGTAG, "*****rb_defaultBT");
                defaultBtRadio.setChecked(true);
                device.setSledParam(2, 0);
                btnBtWrite.setEnabled(false);
                break;
            case R.id.rb_customBT:
                customBtRadio.setChecked(true);
                device.setSledParam(2, 1);
                btnBtWrite.setEnabled(true);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Sound, main scan key and stop-on-up send 1 or 0 to sled parameters 3, 12 and 13. Continuous
     * scan sends 2 or 1 to scan parameter 1. The two invisible-character switches only update
     * settings and make no device call.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch(view.getId()) {
        case R.id.swt_sledsound:
            if (isChecked) {
                device.setSledParam(3, 1);
            } else {
                device.setSledParam(3, 0);
            }
            break;
        case R.id.swt_main_scankey:
            if (isChecked) {
                device.setSledParam(12, 1);
            } else {
                device.setSledParam(12, 0);
            }
            break;
        case R.id.swt_continue_scan:
            if (isChecked) {
                device.setScanParams(1, 2);
            } else {
                device.setScanParams(1, 1);
            }
            break;
        case R.id.swt_stop_onup:
            if (isChecked) {
                device.setSledParam(13, 1);
            } else {
                device.setSledParam(13, 0);
            }
            break;
        case R.id.swt_filter_invisible_chars:
            settings.setValue("filterInvisibleChars", isChecked);
            break;
        case R.id.swt_convert_invisible_chars:
            settings.setValue("convertInvisibleChars", isChecked);
            break;
        default:
            break;
        }
    }

    /**
     * Each device read or write runs on the UI thread and blocks until the device returns. The
     * read buttons append "" to the result, so string concatenation turns a null name, serial
     * number or address into the text "null".
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.btn_BTread:
            int btStatus = device.getSledParam(2);
            // Any value other than 0 or 1 leaves the radios as they were, and the name is read
            // either way.
            if (btStatus == 0) {
                defaultBtRadio.setChecked(true);
            } else if (btStatus == 1) {
                customBtRadio.setChecked(true);
            }
            btNameEdit.setText(device.getSledName() + "");
            break;
        case R.id.btn_BTwrite:
        case R.id.btn_SNwrite:
            // The Bluetooth name and the serial number are written alike.
            boolean snWrite = view.getId() == R.id.btn_SNwrite;
            String name = (snWrite ? snEdit : btNameEdit).getText().toString();
            // An empty entry sends nothing and shows the empty-value toast. Otherwise the toast
            // reports the boolean returned by setDeviceAlias for the serial number or by
            // setSledName for the Bluetooth name.
            if (!name.isEmpty()) {
                if (snWrite ? device.setDeviceAlias(name) : device.setSledName(name)) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_SNread:
            snEdit.setText(device.getSledSN() + "");
            break;
        case R.id.btn_addrread:
            addrEdit.setText(device.getSledAddress() + "");
            break;
        // The sleep, connection-sleep, power-off and volume pairs each read and write one sled
        // parameter: 0, 9, 1 and 10. They use the same empty check and the same success and
        // failure toasts.
        case R.id.btn_getsleep:
            sleepEdit.setText(device.getSledParam(0) + "");
            break;
        case R.id.btn_setsleep:
            String sleepTime = sleepEdit.getText().toString();
            if (!sleepTime.isEmpty()) {
                if (device.setSledParam(0, Integer.valueOf(sleepTime))) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_getconnsleep:
            connSleepEdit.setText(device.getSledParam(9) + "");
            break;
        case R.id.btn_setconnsleep:
            String connSleepTime = connSleepEdit.getText().toString();
            if (!connSleepTime.isEmpty()) {
                if (device.setSledParam(9, Integer.valueOf(connSleepTime))) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_getpoweroff:
            powerOffEdit.setText(device.getSledParam(1) + "");
            break;
        case R.id.btn_setpoweroff:
            String powerOffTime = powerOffEdit.getText().toString();
            if (!powerOffTime.isEmpty()) {
                if (device.setSledParam(1, Integer.valueOf(powerOffTime))) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_getvolume:
            volumeEdit.setText(device.getSledParam(10) + "");
            break;
        case R.id.btn_setvolume:
            String volume = volumeEdit.getText().toString();
            if (!volume.isEmpty()) {
                if (device.setSledParam(10, Integer.valueOf(volume))) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_default:
            // Because the dialog cannot be cancelled, it closes only through its two buttons, and
            // only the confirm button sends sled parameter 20.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setMessage(getString(R.string.message_default));
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restore the sled's factory defaults
                    device.setSledParam(20, 0);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            break;
        // Overtime is stored in scan parameter 2 rather than in a sled parameter, and its write
        // button uses the same empty check.
        case R.id.btn_getovertime:
            overtimeEdit.setText(device.getScanParams(2) + "");
            break;
        case R.id.btn_setovertime:
            String overtime = overtimeEdit.getText().toString();
            if (!overtime.isEmpty()) {
                if (device.setScanParams(2, Integer.valueOf(overtime))) {
                    ToastUtil.showToast(context, getString(R.string.set_success));
                } else {
                    ToastUtil.showToast(context, getString(R.string.set_fail));
                }
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
        case R.id.btn_setlang:
            // The spinner position is sent as the language value, so the spinner's item order has
            // to match the device's values. A read accepts only 0 or 1 and leaves the selection
            // unchanged for anything else.
            int language = langSpinner.getSelectedItemPosition();
            if (device.setSledParam(14, language)) {
                ToastUtil.showToast(context, getString(R.string.set_success));
            } else {
                 ToastUtil.showToast(context, getString(R.string.set_fail));
            }
            break;
        case R.id.btn_getlang:
            language = device.getSledParam(14);
            if (language == 0 || language == 1) {
                langSpinner.setSelection(language);
            }
            break;
        case R.id.btn_setexposure:
            // Exposure works like language, but a read accepts 0, 1 or 2.
            int exposure = exposureSpinner.getSelectedItemPosition();
            if (device.setSledParam(15, exposure)) {
                ToastUtil.showToast(context, getString(R.string.set_success));
            } else {
                 ToastUtil.showToast(context, getString(R.string.set_fail));
            }
            break;
        case R.id.btn_getexposure:
            exposure = device.getSledParam(15);
            if (exposure == 0 || exposure == 1 || exposure == 2) {
                exposureSpinner.setSelection(exposure);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Inflates the layout without a parent, takes the context from the root view, and fetches the
     * shared device and settings before initViews needs them. It then calls
     * ReaderControl.setEnabled(false), which onPause reverses with true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logInfo(LOGTAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_device, null);
        context = rootView.getContext();
        device = UhfDevice.getInstance(context);
        settings = AppConfig.getInstance(context);
        initViews();
        ReaderControl.setEnabled(false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Restores the setting that onCreateView and onResume turned off, while this screen is no
        // longer in front.
        ReaderControl.setEnabled(true);
        LogUtil.logInfo(LOGTAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Turns ReaderControl off again because onPause re-enabled it. It then starts a new loader
        // so the switches and version labels are read fresh on every return.
        super.onResume();
        ReaderControl.setEnabled(false);
        new StatusLoader().start();
        LogUtil.logInfo(LOGTAG, "onResume");
    }

    // Reads the sled state off the UI thread and posts it to the handler
    private class StatusLoader extends Thread {

        @Override
        public void run() {
            // The five device reads run one after another on this thread, so the UI thread is not
            // blocked.
            SledStatus status = new SledStatus();
            status.sledSound = device.getSledParam(3);
            status.scanKey = device.getSledParam(12);
            status.continueScan = device.getScanParams(1);
            status.stopOnUp = device.getSledParam(13);
            status.version = device.getSledVersion();
            // The message is sent only after all five reads finish, with what 1 as the handler
            // expects.
            Message message = Message.obtain();
            message.obj = status;
            message.what = 1;
            handler.sendMessage(message);
        }

    }

}
