/*
 * Main screen of the tool: a radio-button tab bar swaps fragments, and the header connects to the
 * UHF reader over Bluetooth or USB. The connection mode is asked for once in a dialog and stored
 * as "connmode" 1 (connect, search and address field) or 2 (USB button). A Bluetooth address
 * reaches the address field from typed text ending in "]", from the DeviceListActivity result, or
 * from an NFC Ultralight tag, and connectBluetooth pulls the 17-character address around its first
 * ':' before calling uhfDevice.connect. Connection status arrives as broadcasts to StatusReceiver,
 * which forwards the status number to messageHandler. messageHandler updates the static connected
 * flag, the button labels and the saved address.
 */
package com.brivavio.sledtool;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavio.sleduhf.UhfDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ResourceType")
public class MainActivity extends Activity implements android.view.View.OnClickListener{
	
	private static final String TAG = "MainActivity";
	private TextView versionText;
	private TextView appNameText;
	private EditText addressInput;
	private RadioButton inventoryTab; //盘点
	private RadioButton readWriteTab; //读写
	private RadioButton uhfConfigTab; //uhf配置
	private RadioButton settingsTab; //设置
	private RadioButton deviceTab; //设备
	private ImageButton settingsButton;
	private Button connectButton;
	private Button searchButton;
	private Button openUsbButton;
	private RadioGroup tabGroup;
	private List<Fragment> fragments;

	private NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;

	UhfDevice uhfDevice;
	/**
	 * Static, so the last address tried survives recreation of the activity; initViews seeds it
	 * from the saved settings.
	 */
	private static String connectedAddress=null;
	/**
	 * Shared by the Bluetooth and USB paths: both the connect button and the USB button read and
	 * flip this one flag.
	 */
	public static boolean connected = false;
	AppConfig settings;
	MenuPopup popup;
	StatusReceiver statusReceiver;
	
	FragmentManager fragmentManager;
	Fragment currentFragment;
	
	public BluetoothAdapter bluetoothAdapter = null;
	public BluetoothDevice selectedDevice = null;

	/**
	 * Emits two lowercase hex digits per byte after "0x"; the & 0x0f mask removes the sign
	 * extension of negative bytes, so {0x1A, (byte)0xF0} gives "0x1af0". Null or empty input
	 * returns null.
	 */
	private String bytesToHex(byte[] in) {
		final StringBuilder builder = new StringBuilder("0x");
		if (in != null && in.length > 0) {
			char[] ret = new char[2];
			for (int i = 0; i < in.length; i++) {
				ret[0] = Character.forDigit((in[i] >>> 4) & 0x0f, 16);
				ret[1] = Character.forDigit(in[i] & 0x0f, 16);
				System.out.println(ret);
				builder.append(ret);
			}
			return builder.toString();
		}
		return null;

	}

	/**
	 * The tab's radio button id doubles as the FragmentFactory key, and the fragment replaces
	 * whatever is in frl_content.
	 */
	private void showFragment(int id){
		Fragment fg = FragmentFactory.getFragment(id);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.frl_content, fg);
		transaction.commit();
	}
	
	private class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
			// While the inventory fragment reports seeking, switching is refused with a toast and
			// the inventory tab is checked again.
			SeekFragment fg = (SeekFragment)FragmentFactory.getFragment(R.id.rb_inventory);
			if(fg.seeking){
				Toast.makeText(MainActivity.this, getString(R.string.stopswitch), Toast.LENGTH_SHORT).show();
				inventoryTab.setChecked(true);
			}else{
				// Stored in ReaderControl so restoreSelectedTab can reopen this tab when the
				// activity is created again.
				ReaderControl.setSelectedTabId(radioButtonId);
				MainActivity.this.showFragment(radioButtonId);
			}
			
		}
	}
	
	private void restoreSelectedTab(){
		fragments = new ArrayList<Fragment>();
		
		int selectedTabId=ReaderControl.getSelectedTabId();
		// A stored id above zero rechecks its radio button and shows its fragment; otherwise the
		// inventory fragment is shown.
		if(selectedTabId>0){
			switch(selectedTabId){
			case R.id.rb_device:
					deviceTab.setChecked(true);
					break;
				case R.id.rb_inventory:
					inventoryTab.setChecked(true);
					break;
				case R.id.rb_readwrite:
					readWriteTab.setChecked(true);
					break;
				case R.id.rb_settings:
					settingsTab.setChecked(true);
					break;
				case R.id.rb_uhfconfig:
					uhfConfigTab.setChecked(true);
					break;
			}
			this.showFragment(selectedTabId);
		}else{
			this.showFragment(R.id.rb_inventory);
		}
	}
	
	private void checkPermissions() {
		// Permissions are requested at runtime only from API 23 on, and only if fine location is
		// not yet granted; the camera and storage permissions are asked for in the same request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int status = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (status != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, 100);
			}
		}

		// Runs on every API level; when location is off the system location settings are opened
		// with request code 3, which onActivityResult has no case for.
		if(!isLocationEnabled()){
			Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 3);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isLocationEnabled() {
        int locationMode;
        String locationProviders;

        // From API 19 the LOCATION_MODE setting decides, and a missing setting counts as off;
        // older versions treat an empty or null list of allowed providers as off.
        if(Build.VERSION.SDK_INT>=19){
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
	
	private void initViews(){
		versionText=(TextView)this.findViewById(R.id.txt_version);
		versionText.setText(this.getResources().getString(R.string.msg_ver)+this.getVersionName());
		
		appNameText=(TextView)this.findViewById(R.id.txt_appname);
		
		inventoryTab=(RadioButton)this.findViewById(R.id.rb_inventory);
		
		readWriteTab=(RadioButton)this.findViewById(R.id.rb_readwrite);
		
		uhfConfigTab=(RadioButton)this.findViewById(R.id.rb_uhfconfig);

		settingsTab=(RadioButton)this.findViewById(R.id.rb_settings);

		deviceTab=(RadioButton)this.findViewById(R.id.rb_device);
		
		settingsButton=(ImageButton)this.findViewById(R.id.imb_setting);
		this.settingsButton.setOnClickListener(this);
		
		tabGroup=(RadioGroup)this.findViewById(R.id.rg_tab);
		tabGroup.setOnCheckedChangeListener(new CheckedChangeListener());
		
		connectButton=(Button)this.findViewById(R.id.btn_connect);
		this.connectButton.setOnClickListener(this);
		searchButton=(Button)this.findViewById(R.id.btn_search);
		this.searchButton.setOnClickListener(this);
		
		openUsbButton=(Button)this.findViewById(R.id.btn_openusb);
		this.openUsbButton.setOnClickListener(this);
		
		addressInput=(EditText)this.findViewById(R.id.txt_btinfo);

		addressInput.addTextChangedListener(addressWatcher);

		// The text watcher is already attached, so setting the saved address here runs
		// addressWatcher, which connects only if the text ends in "]".
		connectedAddress = this.settings.btAddress;
		this.addressInput.setText(connectedAddress);
	}
	
	private TextWatcher addressWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			String text = s.toString();

			// a complete "[..address..]" entry: take the 17 address characters before ']'
			if(text.length() >= 18 && text.substring(text.length() - 1).equals("]")) {

                // For "Reader[AA:BB:CC:DD:EE:FF]" the length is 25, so substring(7, 24) gives the
                // 17-character address.
                String address = text.substring(text.length() - 18, text.length()-1);

                // The new text has no ']', so the watcher runs again without acting and does not
                // loop.
                addressInput.setText(address);

                connectBluetooth();
            }
		}

		@Override
		public void afterTextChanged(Editable s) {
			addressInput.getSelectionStart();
		}
	};

	/**
	 * Returns null when the package lookup fails.
	 */
	private String getVersionName(){
		String name=null;
		try {
			name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Three outcomes: no adapter gives a toast, a disabled adapter starts the system enable
	 * request (code 2), and an enabled one opens DeviceListActivity (code 1).
	 */
	private void openDeviceList(){
		if (bluetoothAdapter == null){
			Toast.makeText(this, this.getResources().getString(R.string.bluetooth_no), Toast.LENGTH_LONG).show();
		}else if (!bluetoothAdapter.isEnabled()){
			Log.i(TAG,"onClick - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 2);
		}else{
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, 1);
		}
	}

	/**
	 * Logs the tag ID, then returns the text of pages 4 to 11, read as two readPages calls of 16
	 * bytes each and decoded with the platform charset. Returns null if the tag is null, is not
	 * Ultralight, or an IOException occurs.
	 */
	public String readNfcTag(Tag tag) {
		String readResult = null;
		if (tag != null) {
			byte[] tagId = tag.getId();
			Log.i(TAG, "******nfc id = " + bytesToHex(tagId));

			MifareUltralight ultralight = MifareUltralight.get(tag);
			if(ultralight != null) {
				try {
					ultralight.connect();
					Log.i(TAG, "******nfc type = " + ultralight.getType());

					//读取Pages 4-11
					byte[] payload = ultralight.readPages(4);
					byte[] payload1 = ultralight.readPages(8);
					String data = new String(payload) + new String(payload1);

					ultralight.close();
					readResult = data;
				}catch (IOException e) {
					e.printStackTrace();
					try {
						ultralight.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		return readResult;
	}

	protected void initNfc() {
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (null == this.nfcAdapter) {
			Toast.makeText(this, this.getString(R.string.nfc_no), Toast.LENGTH_LONG).show();
		}
		// SINGLE_TOP makes tags dispatched through this intent arrive in onNewIntent of the
		// running activity; the intent is created even when the device has no NFC adapter.
		this.nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	/**
	 * Takes 17 characters starting two before the first ':' in the field. For
	 * "Reader(AA:BB:CC:DD:EE:FF)", ':' is at 9, 9 + 15 = 24 ≤ 25, so substring(7, 24) is the
	 * address. A ':' at index 0 or 1, or fewer than 15 characters after it, does nothing.
	 */
	public void connectBluetooth(){
        String text=addressInput.getText().toString();

        if(!text.isEmpty()){
            int index = text.indexOf(":");

            if(index > 1 && index + 15 <= text.length()) {
                String address = text.substring(index - 2, index + 15);

                Log.i(TAG, "******address = " + address + ", len=" + address.length());
                if (bluetoothAdapter == null) {
                    Toast.makeText(this, this.getResources().getString(R.string.bluetooth_no), Toast.LENGTH_LONG).show();
                } else if (!bluetoothAdapter.isEnabled()) {
                    Log.i(TAG, "onClick - BT not enabled yet");
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, 2);
                } else {
                    // Recorded before connecting so that messageHandler can show and save it when
                    // the status comes back.
                    connectedAddress = address;

                    // Stays disabled until a connected, disconnected or connect-failed status
                    // re-enables it in messageHandler.
                    connectButton.setEnabled(false);

                    uhfDevice.connect(address, 10000);
                }
            }
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Request codes: 1 is the device list, 2 the Bluetooth enable prompt, and 4 reads a
			// "respond" extra into the field.
			switch (requestCode) {
			case 4: {
				Log.d("MainActivity", "----------");
				if (resultCode == RESULT_OK) {
					addressInput.setText(data.getStringExtra("respond"));
				}
			}
				break;
			case 1: {
				if (resultCode == Activity.RESULT_OK && data!= null) {
					String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
					// The field gets "name(address)"; it does not end in "]", so the user presses
					// connect, and connectBluetooth then extracts the address.
					selectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
					String info = selectedDevice.getName() + "(" + address + ")";
					addressInput.setText(info);
				}
			}
				break;
			case 2: {
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, this.getResources().getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, this.getResources().getString(R.string.bluetooth_onerr), Toast.LENGTH_SHORT).show();
				}
			}
				break;
		}
	}
	
	@Override
	public void onClick(View src){
		switch(src.getId()){
		case R.id.imb_setting:
			popup.showAtLocation((View) findViewById(R.id.imb_setting), Gravity.TOP|Gravity.RIGHT,30, 85);
			break;
		case R.id.btn_connect:
			Log.i(TAG, "onClick - BT isConnected = " + connected);
			// When connected, disconnecting goes through messageHandler as message -4; the button
			// is re-enabled when the disconnected status arrives.
			if (connected) {
				connectButton.setEnabled(false);
				messageHandler.sendEmptyMessage(-4);
			}else {
				connectBluetooth();
			}
			break;
		case R.id.btn_openusb: //打开或者关闭usb连接
			// Toggles USB on the same connected flag; if openUsb returns false, the flag and label
			// stay unchanged.
			if(connected){
				connected = false;
				uhfDevice.closeUsb();
				openUsbButton.setText(R.string.connectusb);
			}else{
				if(this.uhfDevice.openUsb()){
                  connected = true;
                  this.openUsbButton.setText(R.string.disconnectusb);
				}
			}
			Log.i(TAG, "******openUsb");
			break;
		case R.id.btn_search:
			openDeviceList();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
		fragmentManager=this.getFragmentManager();
		currentFragment=FragmentFactory.getFragment(0);
		
		popup=new MenuPopup(this);
		
		this.uhfDevice=UhfDevice.getInstance(this);
		
		Context context = getApplicationContext();
		
		ServiceController serviceController = ServiceController.getInstance();
		serviceController.startService(context, UhfService.class);
		
		// Must be loaded before initViews, which reads settings.btAddress.
		this.settings=AppConfig.getInstance(this);
		
		this.initViews();
		this.restoreSelectedTab();
		
		
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(this.getString(R.string.connmod))
			.setMessage(this.getString(R.string.message_connmod))
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(this.getString(R.string.connectbt),
					new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				addressInput.setVisibility(View.VISIBLE);
				
				settings.setValue("connmode", 1);
			}
		}).setNegativeButton(this.getString(R.string.connectusb),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openUsbButton.setVisibility(View.VISIBLE);

				settings.setValue("connmode", 2);
			}
		}).create();
		
		// Any mode other than 1 or 2 shows the dialog, whose buttons reveal the matching controls
		// and store the choice under "connmode".
		int connMode=this.settings.connMode;
		Log.i(TAG, "*****connmode = " + connMode);
		if (connMode == 1) {
			this.connectButton.setVisibility(View.VISIBLE);
			this.searchButton.setVisibility(View.VISIBLE);
			this.addressInput.setVisibility(View.VISIBLE);
			
		} else if (connMode == 2) {
			this.openUsbButton.setVisibility(View.VISIBLE);
			
		} else {
			dialog.show();
		}
		
		//check permissions
		this.checkPermissions();
		
		// Null on hardware without Bluetooth; openDeviceList and connectBluetooth check for that.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (statusReceiver == null){
			statusReceiver = new StatusReceiver();
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brivavio.uhftool.service.BT");
		// Registered here and unregistered in onDestroy, so status broadcasts are handled for the
		// whole life of the activity, paused or not.
		registerReceiver(statusReceiver, intentFilter);
		
		// Relies on the static flag to restore the connected labels when the activity is recreated
		// while a link is up.
		if(MainActivity.connected){
			this.addressInput.setText(MainActivity.connectedAddress +"--connected");
			this.connectButton.setText(R.string.disconnectbt);
			this.openUsbButton.setText(R.string.disconnectusb);
		}

		LogUtil.logInfo(TAG, "******onCreate");

		this.initNfc();
	}
	
	@Override
	protected void onDestroy(){
		if (statusReceiver != null) {
			this.unregisterReceiver(statusReceiver);
		}
		statusReceiver = null;
		
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
		super.onDestroy();
		LogUtil.logInfo(TAG, "******onDestroy");
	}

	/**
	 * Created on the main thread, so status handling and UI updates run there. The cases are
	 * UhfDevice status codes, plus -4, an internal request to disconnect.
	 */
	private Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case UhfDevice.STATUS_CONNECTED:
				connectButton.setEnabled(true);
				LogUtil.logInfo(TAG, "******case 0");
				MainActivity.connected=true;
				if(connectedAddress!=null){
					// The address is saved as "bt_address" only on a successful connect, so a
					// failed attempt does not replace the stored one.
					settings.setValue("bt_address", MainActivity.connectedAddress);
					addressInput.setText(connectedAddress +"--connected");
				}
				connectButton.setText(R.string.disconnectbt);
				break;
			// A USB close only resets the USB button; the Bluetooth controls are left as they are.
			case UhfDevice.STATUS_USB_CLOSED:
				LogUtil.logInfo(TAG, "******case -3");
				MainActivity.connected=false;
				openUsbButton.setText(R.string.connectusb);
				break;
			case UhfDevice.STATUS_DISCONNECTED:
				LogUtil.logInfo(TAG, "******case -1");
				MainActivity.connected = false;
				connectButton.setEnabled(true);
				if(connectedAddress!=null){
					addressInput.setText(connectedAddress +"--disconnected" );
				}
				connectButton.setText(R.string.connectbt);
				break;
			case UhfDevice.STATUS_CONNECT_FAILED:
				connectButton.setEnabled(true);
				LogUtil.logInfo(TAG, "******case -2");
				MainActivity.connected=false;
				if(connectedAddress!=null){
					addressInput.setText(connectedAddress +"--connect timeout");
				}
				connectButton.setText(R.string.connectbt);
				break;
			case -4:
				uhfDevice.disconnect();
				break;
			}
		}
	};
		
	class StatusReceiver extends BroadcastReceiver{  
		public void onReceive( Context context,Intent intent ){
			LogUtil.logInfo(TAG, "onReceive: " + intent.getAction());
			if(intent.getAction().equals("com.brivavio.uhftool.service.BT")){
				// A broadcast without a "status" extra passes -1 on; numbers that are not in the
				// switch are ignored by messageHandler.
				int status = intent.getIntExtra("status", -1);

				Log.i(TAG, "******onGetConnectStatus = " + status);
				messageHandler.sendEmptyMessage(status);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if(tag != null) {
			String[] techList=tag.getTechList();
			boolean isUltralight=false;
			for(String tech:techList){
				// Matched by substring of the tech class name, as in
				// android.nfc.tech.MifareUltralight.
				if(tech.indexOf("MifareUltralight")>=0){
					isUltralight=true;
					break;
				}
			}
			if (!isUltralight) {
				Toast.makeText(this, this.getString(R.string.nfc_nodata), Toast.LENGTH_LONG).show();
				return;
			}
			// Tags are read only while nothing is connected, so a tap cannot start a second
			// connection.
			if(!MainActivity.connected) {
				String readData = this.readNfcTag(tag);
				Log.i(TAG, "******nfc read data = " + readData);
				if (readData != null && readData.indexOf("[") >= 0 && readData.indexOf("]", readData.indexOf("[")) > 0) {
					// Keeps the first '[' through the next ']' inclusive, then 17 chars from 2
					// before ':'. For "[AA:BB:CC:DD:EE:FF]", ':' is at 3 and substring(1, 18) is
					// the bare address.
					String address = readData.substring(readData.indexOf("["), readData.indexOf("]", readData.indexOf("[")) + 1);

					Log.i(TAG, "******nfc read address = " + address);

					if (address != null) {
						int index = address.indexOf(":");

						// connectBluetooth applies the same colon rule again to the bare address,
						// where ':' is at 2, giving substring(0, 17).
						if (index > 1 && index + 15 <= address.length()) {
							address = address.substring(index - 2, index + 15);

							addressInput.setText(address);

							connectBluetooth();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		LogUtil.logInfo(TAG, "******onPause");

		// Foreground dispatch has to be turned off before the activity leaves the foreground,
		// mirroring onResume.
		if(this.nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		LogUtil.logInfo(TAG, "******onResume");

		if(this.nfcAdapter != null) {
			// Null filters and tech lists send every discovered tag to this activity while it is
			// resumed.
			nfcAdapter.enableForegroundDispatch(this, this.nfcPendingIntent, null,null);
		}
	}
}
