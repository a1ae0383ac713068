/*
 * Lists Bluetooth devices reported by the UHF device's discovery and returns the address of the
 * one the user taps as this activity's result. onCreate starts a five-second discovery. The
 * callback registered in onResume passes each reported device to addDevice, which appends new
 * addresses to the list shared with DeviceAdapter and refreshes it. setScanEnabled keeps the
 * scanning flag, the button label and a delayed timeout task in step. onPause stops discovery and
 * unregisters the callback.
 */
package com.brivavio.sledtool;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.sleduhf.DecodeInfo;
import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfCallback;
import com.brivavio.sleduhf.UhfDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {

	/**
	 * Built over the same list object as devices, so an add to devices shows up once
	 * notifyDataSetChanged is called.
	 */
	private DeviceAdapter adapter;
	List<BluetoothDevice> devices;
	private TextView emptyView;
	private boolean scanning;
	UhfDevice uhfDevice;
	private ServiceConnection serviceConnection = null;
	private Handler handler = new Handler();
	
	/**
	 * Duplicates are found by comparing address strings in a linear scan, so a device reported
	 * several times is listed once; the empty-list view is hidden on the first add.
	 */
	private void addDevice(BluetoothDevice remoteDevice){
		boolean added = false;
		for(BluetoothDevice device:this.devices){
			if(device.getAddress().equals(remoteDevice.getAddress())){
				added=true;
                break;
			}
		}
		if(!added){
			this.devices.add(remoteDevice);
			emptyView.setVisibility(View.GONE);
			this.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the timeout posted by the latest setScanEnabled(true) so that setScanEnabled(false)
	 * and onItemClick can remove it from the handler.
	 */
	Runnable scanTimeoutTask;
	/**
	 * Enabling posts a timeout of 5000 ms, the same duration passed to startDiscovery, which then
	 * cancels discovery and resets the flag and label; disabling does the same at once and drops
	 * the pending timeout.
	 */
	private void setScanEnabled(boolean enabled){
		final Button cancelButton=(Button)findViewById(R.id.btn_cancel);
		if(enabled){
			scanTimeoutTask = new Runnable(){
				@Override
				public void run() {
					uhfDevice.cancelDiscovery();
					cancelButton.setText("scan");
					scanning = false;
				}
			};
			handler.postDelayed(scanTimeoutTask, 5000);
			
			scanning = true;
			uhfDevice.startDiscovery(5000);
			cancelButton.setText("cancel");
		}else{
			scanning = false;
			handler.removeCallbacks(scanTimeoutTask);
			uhfDevice.cancelDiscovery();
			cancelButton.setText("scan");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds content, so it stays at the
		// top.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		uhfDevice = UhfDevice.getInstance(this);
		
		this.setContentView(R.layout.device_list);
		devices = new ArrayList<BluetoothDevice>();
		adapter = new DeviceAdapter(this, devices);
		ListView newDevicesListView = (ListView) this
				.findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(adapter);
		
		
		
		newDevicesListView.setOnItemClickListener(itemClickListener);
		
		this.setScanEnabled(true);
		
		this.emptyView=(TextView)this.findViewById(R.id.empty);
		
		final Button cancelButton=(Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When idle the button restarts discovery; while scanning it finishes without
				// setResult, so the caller receives RESULT_CANCELED.
				if(!scanning){
					DeviceListActivity.this.setScanEnabled(true);
				}else{
					Log.d("DeviceListActivity","finish==============>");
					DeviceListActivity.this.finish();
				}
			}
		});
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			
			// List positions equal indices into devices, since the adapter reads that list
			// directly and getItemId returns the position.
			BluetoothDevice device = devices.get(index);
			uhfDevice.cancelDiscovery();

			Log.d("DeviceListActivity","onItemClick===11111111>");
			Bundle bundle = new Bundle();
			// Only the address string goes back, under the EXTRA_DEVICE key; the caller rebuilds
			// the BluetoothDevice from it.
			bundle.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			DeviceListActivity.this.setResult(RESULT_OK, mIntent);
			Log.d("DeviceListActivity","onItemClick==============>");
			// Removes the pending timeout so it cannot run against this activity after finish.
			handler.removeCallbacks(DeviceListActivity.this.scanTimeoutTask);
			DeviceListActivity.this.finish();
		}
	};
	
	private UhfCallback uhfCallback=new UhfCallback(){
		@Override
		public void onGetBtInfo(final BluetoothDevice btInfo) {
			DeviceListActivity.this.addDevice(btInfo);
		}

		public void onDecodeComplete(DecodeInfo info){}
		public void onGetScanKeyMode(int reg){}
		public void onGetTagsId(List<EPC> data){}
		public void onGetConnectStatus(int status){}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("DeviceListActivity","onPause==============>");
		this.setScanEnabled(false);
		this.uhfDevice.cancelDiscovery();
		// Paired with the registration in onResume, so devices are added only between onResume and
		// onPause.
		this.uhfDevice.unregisterUhfCallback(this.uhfCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.uhfDevice.registerUhfCallback(this.uhfCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class DeviceAdapter extends BaseAdapter {

		Context context;
		List<BluetoothDevice> devices;
		LayoutInflater inflater;

		public DeviceAdapter(Context context, List<BluetoothDevice> devices) {

			this.context = context;
			inflater = LayoutInflater.from(context);
			this.devices=devices;
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return devices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, otherwise inflates device_element without a parent, then
		 * fills the name and address fields.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewGroup vg;

			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
			}

			BluetoothDevice device = devices.get(position);
			final TextView tvadd = ((TextView) vg.findViewById(R.id.address));
			final TextView tvname = ((TextView) vg.findViewById(R.id.name));
			// getName can be null for a device with no known name, and the name field is then left
			// blank.
			tvname.setText(device.getName());
			tvadd.setText(device.getAddress());

			return vg;
		}
	}
}
