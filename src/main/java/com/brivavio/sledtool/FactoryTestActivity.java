/*
 * Runs a factory check of a UHF sled reader from one screen. Each button starts a worker thread
 * that drives the reader: a plain inventory, tag writes at three power levels, inventories under
 * three fixed values of sled parameter 22, a five-round inventory, and a loss list read through
 * IOControl. Each worker posts a Message, and the main-thread handler turns its what code into a
 * pass/fail label and a TestItem status. Results live in nine TestItems addressed by index,
 * restored from ResultStore on create and saved after every handled message. The flags
 * inventoryRunning, stopRequested and buttonsEnabled, with the static testMode and writePower,
 * link the UI thread to the workers, and onPause stops and joins them.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivavio.sledtool.result.ResultStore;
import com.brivavio.sledtool.result.TestItem;
import com.brivavio.sledtool.result.upload.ResultParser;
import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfDevice;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

/**
 * Acts as the click listener for all ten test buttons; onClick routes each by view id.
 */
public class FactoryTestActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Read by the workers: 1, 2 and 3 choose the parameter 22 value and result code 5, 6 or 7 in
	 * runSingleInventory, and 4 selects the region reset and result code 9 in runMultiFrequency.
	 * Being static, it keeps its last value across instances of the activity.
	 */
	private static int testMode = 0;
	/**
	 * Set by onClick to 33, 30 or 27 before a FactoryWriteThread starts; the thread reads it both
	 * to set reader power and to pick result code 2, 3 or 4.
	 */
	private static int writePower = 0;

	TextView txtMulti2Status;
	TextView txtMulti3Status;
	TextView txtMultiFreStatus;
	TextView txtMulti1Num;
	TextView txtMulti2Num;
	TextView txtMulti3Num;
	TextView txtMultiFreNum;

	TextView txtCarrier;
	Button btnFreLosslist;
	TextView txtFreLosslistStatus;
	TextView txtFreLosslist;

	/**
	 * Nine results in fixed order; the handler and refreshResultViews address them by index, so
	 * the order built in initTestItems must not change.
	 */
	private List<TestItem> testItems;
	private ResultParser resultParser;
	UhfDevice uhfDevice;
	AppConfig settings;
	PrefsHelper prefs;
	SledHelper sledHelper;
	TagCache tagRepository;
	Button btnInventory;
	Button btn33Write;
	Button btn30Write;
	Button btn27Write;
	Button btnOnceClick;
	Button btnMulti1;
	Button btnMulti2;
	Button btnMulti3;
	Button btnMultiFre;

	TextView txtEpcData;
	TextView txtInvStatus;
	TextView txt33WriteStatus;
	TextView txt30WriteStatus;
	TextView txt27WriteStatus;
	TextView txtMulti1Status;
	/**
	 * True while a worker has an inventory running. onPause clears it, and each worker's sleep
	 * loop checks it every 500 ms (300 ms in the gap between multi-frequency rounds) and returns
	 * early without posting a result.
	 */
	private boolean inventoryRunning = false;
	/**
	 * Latest worker of each kind, kept so onPause can join it.
	 */
	InventoryThread inventoryThread = null;
	FactoryWriteThread writeThread = null;
	MultiThread multiThread = null;
	MultiFreThread multiFreThread = null;
	FreLosslistThread freLossThread = null;
	OnceClickThread onceClickThread = null;

	/**
	 * First tag from the last plain inventory. It is set by the handler on the main thread and
	 * read by FactoryWriteThread, which writes to this tag's EPC. It is null until an inventory
	 * finds a tag, and reset to null when one finds none.
	 */
	private EPC currentEpc = null;
	/**
	 * Four-byte access password passed to every tag write.
	 */
	private byte[] accessPassword = { 0, 0, 0, 0 };
	/**
	 * When false, enableButtons and disableButtons do nothing; OnceClickThread clears it so the
	 * results of its first three steps do not give the buttons back mid-sequence.
	 */
	private boolean buttonsEnabled = true;
	/**
	 * Set by onPause so OnceClickThread stops between steps; onResume clears it.
	 */
	private boolean stopRequested = false;

	/**
	 * Largest element, seeded from arr[0], so the array needs at least one element. For {310, 295,
	 * 330} it returns 330.
	 */
	private int findMax(int[] arr) {
		int max = arr[0];

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i];
			}
		}
		return max;
	}

	/**
	 * Shows an upload outcome or error text with a single OK button; used by uploadCallback.
	 */
	private void showUploadDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.upload))
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).
				show();
	}

	/**
	 * Receives the outcome of ResultStore.uploadResults started from the exit dialog. An error
	 * shows the exception message, and a response body goes through resultParser so its returned
	 * text is shown.
	 */
	private StringCallback uploadCallback=new StringCallback() {
		@Override
		public void onError(Call call, Exception e, int id) {
			e.printStackTrace();
			showUploadDialog(e.getMessage());
		}

		@Override
		public void onResponse(String response, int id) {
			Log.d("FactoryTestActivity", "response: " + response + " id: " + id);
			showUploadDialog(resultParser.parse(response));
		}
	};

	/**
	 * Smallest element, seeded from arr[0], so the array needs at least one element. For {310,
	 * 295, 330} it returns 295.
	 */
	private int findMin(int[] arr) {
		int min = arr[0];

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] < min) {
				min = arr[i];
			}
		}
		return min;
	}

	/**
	 * Builds len random hex digits, each from a value 0 to 15, and upper-cases them. For len 12 a
	 * result looks like 3FA09C1B77E2, which covers the six data bytes FactoryWriteThread writes.
	 * Returns null only if an exception is caught.
	 */
	private String randomHexString(int len) {
		try {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < len; i++) {
				result.append(Integer.toHexString(new Random().nextInt(16)));
			}
			return result.toString().toUpperCase();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Integer mean, truncated toward zero: {301, 299, 302} sums to 902 and gives 300. It needs at
	 * least one element, since with none the division by zero throws ArithmeticException.
	 */
	private int average(int[] arr) {
		int scoreSum = 0;
		int average = 0;
		int count = arr.length;

		for (int i = 0; i < arr.length; i++) {
			scoreSum = scoreSum + arr[i];
		}

		average = scoreSum / count;
		return average;
	}

	/**
	 * Builds the nine result slots with double-brace initialization, an anonymous ArrayList
	 * subclass whose initializer adds the items. Index 0 holds the loss list, 1 to 3 the three
	 * parameter-22 inventories, 4 the multi-frequency run, 5 the plain inventory, and 6 to 8 the
	 * writes at 33, 30 and 27. Every item starts with value "null" and status 0, shown as not
	 * tested.
	 */
	private void initTestItems() {

		testItems = new ArrayList<TestItem>() {
			{
				add(new TestItem("FreLosslist",
						getString(R.string.freLosslist), "null", 0,FactoryTestActivity.class));
				add(new TestItem("902750Inventory",
						getString(R.string.factory_902), "null", 0,FactoryTestActivity.class));
				add(new TestItem("915250Inventory",
						getString(R.string.factory_915), "null", 0,FactoryTestActivity.class));
				add(new TestItem("927250Inventory",
						getString(R.string.factory_927), "null", 0,FactoryTestActivity.class));
				add(new TestItem("Inventory",
						getString(R.string.factory_fre), "null", 0,FactoryTestActivity.class));
				add(new TestItem("33Inventory",
						getString(R.string.factory_33inv), "null", 0,FactoryTestActivity.class));
				add(new TestItem("33Write",
						getString(R.string.factory_33w), "null", 0,FactoryTestActivity.class));
				add(new TestItem("30Write",
						getString(R.string.factory_30w), "null", 0,FactoryTestActivity.class));
				add(new TestItem("27Write",
						getString(R.string.factory_27w), "null", 0,FactoryTestActivity.class));
			}
		};
	}

	/**
	 * Copies value and status from the stored map into the item with the same name, leaving items
	 * with no stored entry at their defaults. A null or empty map leaves everything untouched.
	 * Must run after initTestItems and before refreshResultViews.
	 */
	private void restoreResults() {
		Map<String, TestItem> savedResults = ResultStore.loadResults(this);

		if (savedResults == null || savedResults.size() == 0) return;

		for (TestItem item : testItems) {
			TestItem savedItem = savedResults.get(item.name);
			if (savedItem != null) {
				item.value = savedItem.value;
				item.status = savedItem.status;
			}
		}
	}

	/**
	 * Looks up every view from the factory_test layout and registers this activity as the click
	 * listener for the ten buttons. Must run after setContentView and before anything touches the
	 * views.
	 */
	private void bindViews() {
		btnInventory = findViewById(R.id.btn_inv);
		btnInventory.setOnClickListener(this);

		btn33Write = findViewById(R.id.btn_33write);
		btn33Write.setOnClickListener(this);

		btn30Write = findViewById(R.id.btn_30write);
		btn30Write.setOnClickListener(this);

		btn27Write = findViewById(R.id.btn_27write);
		btn27Write.setOnClickListener(this);

		btnOnceClick = findViewById(R.id.btn_onceclick);
		btnOnceClick.setOnClickListener(this);

		btnMulti1 = findViewById(R.id.btn_multi1);
		btnMulti1.setOnClickListener(this);

		btnMulti2 = findViewById(R.id.btn_multi2);
		btnMulti2.setOnClickListener(this);

		btnMulti3 = findViewById(R.id.btn_multi3);
		btnMulti3.setOnClickListener(this);

		btnMultiFre = findViewById(R.id.btn_multifre);
		btnMultiFre.setOnClickListener(this);

		txtEpcData = findViewById(R.id.txt_epc_data);
		txtInvStatus = findViewById(R.id.txt_inv_status);
		txt33WriteStatus = findViewById(R.id.txt_33write_status);
		txt30WriteStatus = findViewById(R.id.txt_30write_status);
		txt27WriteStatus = findViewById(R.id.txt_27write_status);
		txtMulti1Status = findViewById(R.id.txt_multi1_status);
		txtMulti2Status = findViewById(R.id.txt_multi2_status);
		txtMulti3Status = findViewById(R.id.txt_multi3_status);
		txtMultiFreStatus = findViewById(R.id.txt_multifre_status);
		txtMulti1Num = findViewById(R.id.txt_multi1_num);
		txtMulti2Num = findViewById(R.id.txt_multi2_num);
		txtMulti3Num = findViewById(R.id.txt_multi3_num);
		txtMultiFreNum = findViewById(R.id.txt_multifre_num);

		txtCarrier = findViewById(R.id.txt_carrier);
		btnFreLosslist = findViewById(R.id.btn_freLosslist);
		btnFreLosslist.setOnClickListener(this);
		txtFreLosslist = findViewById(R.id.txt_freLosslist);
		txtFreLosslistStatus = findViewById(R.id.txt_freLosslist_status);
	}

	/**
	 * Re-enables all ten buttons unless buttonsEnabled is false; the handler calls it after each
	 * result.
	 */
	private void enableButtons() {
		if (buttonsEnabled) {
			btnInventory.setEnabled(true);
			btn33Write.setEnabled(true);
			btn30Write.setEnabled(true);
			btn27Write.setEnabled(true);
			btnOnceClick.setEnabled(true);
			btnMulti1.setEnabled(true);
			btnMulti2.setEnabled(true);
			btnMulti3.setEnabled(true);
			btnMultiFre.setEnabled(true);
			btnFreLosslist.setEnabled(true);
		}
	}

	/**
	 * Called by onClick before a worker starts, so no second test begins while the reader is busy.
	 * Like enableButtons, it is skipped while buttonsEnabled is false.
	 */
	private void disableButtons() {
		if (buttonsEnabled) {
			btnInventory.setEnabled(false);
			btn33Write.setEnabled(false);
			btn30Write.setEnabled(false);
			btn27Write.setEnabled(false);
			btnOnceClick.setEnabled(false);
			btnMulti1.setEnabled(false);
			btnMulti2.setEnabled(false);
			btnMulti3.setEnabled(false);
			btnMultiFre.setEnabled(false);
			btnFreLosslist.setEnabled(false);
		}
	}

	/**
	 * Offers three ways out: yes deletes stored results and finishes, cancel finishes and keeps
	 * them, and upload sends them while the activity stays open, with uploadCallback reporting the
	 * outcome.
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.msg_confirm))
				.setMessage(getResources().getString(R.string.clear_result_tip))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface v, int which) {
								ResultStore.clearResults(getApplicationContext());
								finish();
							}
						})
				.setNegativeButton(R.string.msg_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setNeutralButton(R.string.upload,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface v, int which) {
								ResultStore.uploadResults(getApplicationContext(), uploadCallback);
							}
						})
				.show();
	}

	/**
	 * Created on the main thread during construction, so handleMessage runs there and may touch
	 * views. The what codes map to result slots as 1 to 5, 2 to 6, 3 to 7, 4 to 8, 5 to 1, 6 to 2,
	 * 7 to 3, 8 to 0 and 9 to 4. Status 1 is pass and 2 is fail.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Tag list from InventoryThread; only the first tag is judged and kept as the
					// write target.
					List<EPC> epcs = (List<EPC>) msg.obj;

					if (epcs.size() > 0) { // 如果有数据
						currentEpc = epcs.get(0);
						txtEpcData.setText("EPC: " + currentEpc.getId()
								+ "\nRssi: " + currentEpc.rssi
								+ "\nNum: " + currentEpc.count);

						// Pass needs a read count above 200 on that tag, so exactly 200 fails.
						if (currentEpc.count > 200) { // pass
							txtInvStatus.setTextColor(getResources().getColor(
									R.color.green));
							txtInvStatus.setText(getResources().getString(
									R.string.pass));
							testItems.get(5).status = 1;
						} else {// fail
							txtInvStatus.setTextColor(getResources().getColor(
									R.color.red));
							txtInvStatus.setText(getResources().getString(
									R.string.fail));
							testItems.get(5).status = 2;
						}
						testItems.get(5).value = "EPC: " + currentEpc.getId()
								+ ", Rssi: " + currentEpc.rssi + ", Num: "
								+ currentEpc.count;
					} else {
						// With no tag the write tests have no target, so FactoryWriteThread then
						// tries no write and posts 0 successes.
						currentEpc = null;
						txtEpcData.setText("");
						txtInvStatus.setTextColor(getResources().getColor(
								R.color.red));
						txtInvStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(5).status = 2;
						testItems.get(5).value = "null";
					}
					enableButtons();
					break;
				case 2:
					// Successful writes out of five; more than 3 passes, so 4 or 5 of 5 are
					// needed.
					int success1 = (int) msg.obj;
					if (success1 > 3) { // pass
						txt33WriteStatus.setTextColor(getResources().getColor(
								R.color.green));
						txt33WriteStatus.setText(getResources().getString(
								R.string.pass));
						testItems.get(6).status = 1;
					} else {// fail
						txt33WriteStatus.setTextColor(getResources().getColor(
								R.color.red));
						txt33WriteStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(6).status = 2;
					}
					enableButtons();
					testItems.get(6).value = "" + success1;
					break;
				case 3:
					// Same rule for the 30 write: at least 4 of 5 writes must succeed.
					int success2 = (int) msg.obj;
					if (success2 > 3) { // pass
						txt30WriteStatus.setTextColor(getResources().getColor(
								R.color.green));
						txt30WriteStatus.setText(getResources().getString(
								R.string.pass));
						testItems.get(7).status = 1;
					} else {// fail
						txt30WriteStatus.setTextColor(getResources().getColor(
								R.color.red));
						txt30WriteStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(7).status = 2;
					}
					enableButtons();
					testItems.get(7).value = "" + success2;
					break;
				case 4:
					int success3 = (int) msg.obj;
					if (success3 > 3) { // pass
						txt27WriteStatus.setTextColor(getResources().getColor(
								R.color.green));
						txt27WriteStatus.setText(getResources().getString(
								R.string.pass));
						testItems.get(8).status = 1;
					} else {// fail
						txt27WriteStatus.setTextColor(getResources().getColor(
								R.color.red));
						txt27WriteStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(8).status = 2;
					}
					enableButtons();
					testItems.get(8).value = "" + success3;
					break;
				case 5:
					// Count of EPCs from one parameter-22 inventory; 300 or more passes. Cases 6
					// and 7 apply the same threshold.
					int multinums1 = (int) msg.obj;
					txtMulti1Num.setText("" + multinums1);

					if (multinums1 >= 300) { // pass
						txtMulti1Status.setTextColor(getResources().getColor(
								R.color.green));
						txtMulti1Status.setText(getResources().getString(
								R.string.pass));
						testItems.get(1).status = 1;
					} else {// fail
						txtMulti1Status.setTextColor(getResources().getColor(
								R.color.red));
						txtMulti1Status
								.setText(getResources().getString(R.string.fail));
						testItems.get(1).status = 2;
					}
					uhfDevice.setRegion(0);
					enableButtons();
					testItems.get(1).value = "" + multinums1;
					break;
				case 6:
					int multinums2 = (int) msg.obj;
					txtMulti2Num.setText("" + multinums2);
					if (multinums2 >= 300) { // pass
						txtMulti2Status.setTextColor(getResources().getColor(
								R.color.green));
						txtMulti2Status.setText(getResources().getString(
								R.string.pass));
						testItems.get(2).status = 1;
					} else {// fail
						txtMulti2Status.setTextColor(getResources().getColor(
								R.color.red));
						txtMulti2Status
								.setText(getResources().getString(R.string.fail));
						testItems.get(2).status = 2;
					}
					uhfDevice.setRegion(0);
					enableButtons();
					testItems.get(2).value = "" + multinums2;
					break;
				case 7:
					int multinums3 = (int) msg.obj;
					txtMulti3Num.setText("" + multinums3);
					if (multinums3 >= 300) { // pass
						txtMulti3Status.setTextColor(getResources().getColor(
								R.color.green));
						txtMulti3Status.setText(getResources().getString(
								R.string.pass));
						testItems.get(3).status = 1;
					} else {// fail
						txtMulti3Status.setTextColor(getResources().getColor(
								R.color.red));
						txtMulti3Status
								.setText(getResources().getString(R.string.fail));
						testItems.get(3).status = 2;
					}
					uhfDevice.setRegion(0);
					enableButtons();
					testItems.get(3).value = "" + multinums3;
					break;
				case 8:
					// Header line plus the reformatted loss list from FreLosslistThread. The last
					// character decides: "1" passes and anything else fails.
					String freLosslist_data = (String) msg.obj;
					txtFreLosslist.setText(freLosslist_data);
					Log.d("FactoryTestActivity", "=======>freLosslist_status="
							+ freLosslist_data.substring(freLosslist_data
							.length() - 1));
					if (freLosslist_data.substring(freLosslist_data.length() - 1).equals(
							"1")) {
						txtFreLosslistStatus.setTextColor(getResources()
								.getColor(R.color.green));
						txtFreLosslistStatus.setText(getResources().getString(
								R.string.pass));
						testItems.get(0).status = 1;
					} else {
						txtFreLosslistStatus.setTextColor(getResources()
								.getColor(R.color.red));
						txtFreLosslistStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(0).status = 2;
					}
					enableButtons();
					testItems.get(0).value = freLosslist_data;
					break;
				case 9:
					// Three values from runMultiFrequency: the max and min deviation from the mean
					// as fractions, then the mean count. Pass needs the max within +0.2, the min
					// within -0.2 and a mean of 300 or more. Counts {330, 300, 300, 290, 280} give
					// a mean of 300 and deviations 0.1 and -0.06, a pass.
					float[] multiFreData = (float[]) msg.obj;
					txtMultiFreNum.setText(multiFreData[0] + ", "
							+ multiFreData[1] + ", " + multiFreData[2]);
					if (multiFreData[0] <= 0.2 && multiFreData[1] >= -0.2
							&& multiFreData[2] >= 300) {
						txtMultiFreStatus.setTextColor(getResources().getColor(
								R.color.green));
						txtMultiFreStatus.setText(getResources().getString(
								R.string.pass));
						testItems.get(4).status = 1;
					} else {
						txtMultiFreStatus.setTextColor(getResources().getColor(
								R.color.red));
						txtMultiFreStatus.setText(getResources().getString(
								R.string.fail));
						testItems.get(4).status = 2;
					}
					enableButtons();
					testItems.get(4).value = multiFreData[0] + ", "
							+ multiFreData[1] + ", " + multiFreData[2];
					break;
				default:
					break;
			}

			// Saves after every message, including unknown codes, so restoreResults finds the
			// latest results when the activity is created again.
			ResultStore.saveResults(FactoryTestActivity.this, FactoryTestActivity.this.testItems);
		}
	};

	/**
	 * Paints all nine status labels from testItems: 1 shows green pass, 2 red fail, and any other
	 * value, such as the initial 0, red not tested. Called from onCreate after stored results are
	 * restored; the handler paints labels itself as results arrive.
	 */
	public void refreshResultViews() {
		if (testItems.get(0).status == 1) {
			txtFreLosslistStatus.setTextColor(getResources().getColor(
					R.color.green));
			txtFreLosslistStatus.setText(getResources().getString(R.string.pass));
		} else if (testItems.get(0).status == 2) {
			txtFreLosslistStatus.setTextColor(getResources().getColor(
					R.color.red));
			txtFreLosslistStatus.setText(getResources().getString(R.string.fail));
		} else {
			txtFreLosslistStatus.setTextColor(getResources().getColor(
					R.color.red));
			txtFreLosslistStatus.setText(getResources().getString(R.string.notest));
		}
		if (testItems.get(1).status == 1) {
			txtMulti1Status.setTextColor(getResources()
					.getColor(R.color.green));
			txtMulti1Status.setText(getResources()
					.getString(R.string.pass));
		} else if (testItems.get(1).status == 2) {
			txtMulti1Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti1Status.setText(getResources()
					.getString(R.string.fail));
		} else {
			txtMulti1Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti1Status.setText(getResources()
					.getString(R.string.notest));
		}

		if (testItems.get(2).status == 1) {
			txtMulti2Status.setTextColor(getResources()
					.getColor(R.color.green));
			txtMulti2Status.setText(getResources()
					.getString(R.string.pass));
		} else if (testItems.get(2).status == 2) {
			txtMulti2Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti2Status.setText(getResources()
					.getString(R.string.fail));
		} else {
			txtMulti2Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti2Status.setText(getResources()
					.getString(R.string.notest));
		}

		if (testItems.get(3).status == 1) {
			txtMulti3Status.setTextColor(getResources()
					.getColor(R.color.green));
			txtMulti3Status.setText(getResources()
					.getString(R.string.pass));
		} else if (testItems.get(3).status == 2) {
			txtMulti3Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti3Status.setText(getResources()
					.getString(R.string.fail));
		} else {
			txtMulti3Status.setTextColor(getResources()
					.getColor(R.color.red));
			txtMulti3Status.setText(getResources()
					.getString(R.string.notest));
		}

		if (testItems.get(4).status == 1) {
			txtMultiFreStatus.setTextColor(getResources().getColor(
					R.color.green));
			txtMultiFreStatus.setText(getResources().getString(
					R.string.pass));
		} else if (testItems.get(4).status == 2) {
			txtMultiFreStatus.setTextColor(getResources().getColor(
					R.color.red));
			txtMultiFreStatus.setText(getResources().getString(
					R.string.fail));
		} else {
			txtMultiFreStatus.setTextColor(getResources().getColor(
					R.color.red));
			txtMultiFreStatus.setText(getResources().getString(
					R.string.notest));
		}

		if (testItems.get(5).status == 1) {
			txtInvStatus.setTextColor(getResources()
					.getColor(R.color.green));
			txtInvStatus.setText(getResources()
					.getString(R.string.pass));
		} else if (testItems.get(5).status == 2) {
			txtInvStatus.setTextColor(getResources()
					.getColor(R.color.red));
			txtInvStatus.setText(getResources()
					.getString(R.string.fail));
		} else {
			txtInvStatus.setTextColor(getResources()
					.getColor(R.color.red));
			txtInvStatus.setText(getResources()
					.getString(R.string.notest));
		}

		if (testItems.get(6).status == 1) {
			txt33WriteStatus.setTextColor(getResources().getColor(
					R.color.green));
			txt33WriteStatus.setText(getResources().getString(
					R.string.pass));
		} else if (testItems.get(6).status == 2) {
			txt33WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt33WriteStatus.setText(getResources().getString(
					R.string.fail));
		} else {
			txt33WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt33WriteStatus.setText(getResources().getString(
					R.string.notest));
		}


		if (testItems.get(7).status == 1) {
			txt30WriteStatus.setTextColor(getResources().getColor(
					R.color.green));
			txt30WriteStatus.setText(getResources().getString(
					R.string.pass));
		} else if (testItems.get(7).status == 2) {
			txt30WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt30WriteStatus.setText(getResources().getString(
					R.string.fail));
		} else {
			txt30WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt30WriteStatus.setText(getResources().getString(
					R.string.notest));
		}

		if (testItems.get(8).status == 1) {
			txt27WriteStatus.setTextColor(getResources().getColor(
					R.color.green));
			txt27WriteStatus.setText(getResources().getString(
					R.string.pass));
		} else if (testItems.get(8).status == 2) {
			txt27WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt27WriteStatus.setText(getResources().getString(
					R.string.fail));
		} else {
			txt27WriteStatus.setTextColor(getResources().getColor(
					R.color.red));
			txt27WriteStatus.setText(getResources().getString(
					R.string.notest));
		}
	}

	/**
	 * Body of MultiThread and of the first three OnceClickThread steps, run off the main thread.
	 * It sets power 33, sled parameter 8 to 1 and parameter 22 to the value for testMode 1 to 3.
	 * It then inventories for about 10 s (20 sleeps of 500 ms) and posts the tag count under code
	 * 5, 6 or 7.
	 */
	public void runSingleInventory() {
		uhfDevice.setPower(33);
		uhfDevice.setSledParam(8, 1);
		if (testMode == 1) {
			uhfDevice.setSledParam(22, 902750);
		} else if (testMode == 2) {
			uhfDevice.setSledParam(22, 915250);
		} else if (testMode == 3) {
			uhfDevice.setSledParam(22, 927250);
		}
		// Clears tags from earlier runs so the count covers only this inventory.
		tagRepository.clear();
		uhfDevice.inventoryStart();
		inventoryRunning = true;

		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// onPause cleared the flag and already stopped the inventory, so this returns without
			// posting and the result slot stays unchanged.
			if (!inventoryRunning) {
				return;
			}
		}
		uhfDevice.inventoryStop();
		inventoryRunning = false;
		List<EPC> epcs = tagRepository.getEpcs();
		int nums = epcs.size();

		Message msg = Message.obtain();
		// Any other testMode leaves what at 0, which the handler ignores apart from saving.
		if (testMode == 1) {
			msg.what = 5;
		} else if (testMode == 2) {
			msg.what = 6;
		} else if (testMode == 3) {
			msg.what = 7;
		}
		msg.obj = nums;
		handler.sendMessage(msg);
	}

	/**
	 * Body of MultiFreThread and of the last OnceClickThread step. It runs five inventory rounds
	 * of about 10 s each, with a 3 s gap of ten 300 ms sleeps, and records the tag count per
	 * round. It then posts the max and min deviation from the mean and the mean itself under code
	 * 9, about 65 s in all.
	 */
	public void runMultiFrequency() {
		uhfDevice.setPower(33);
		uhfDevice.setSledParam(8, 1);
		// Both callers set testMode to 4 before calling, so the region is reset to 0 before the
		// rounds.
		if (testMode == 4) {
			Log.d("FactoryTestActivity", "******setregion");
			uhfDevice.setRegion(0);
		}
		int[] nums = new int[5];

		for (int i = 0; i < 5; i++) {
			tagRepository.clear();
			uhfDevice.inventoryStart();
			inventoryRunning = true;
			for (int j = 0; j < 20; j++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!inventoryRunning) {
					return;
				}
			}
			uhfDevice.inventoryStop();
			List<EPC> epcs = tagRepository.getEpcs();
			nums[i] = epcs.size();

			for (int j = 0; j < 10; j++) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// inventoryRunning stays true through the gap, so onPause can still cut the run
				// short here.
				if (!inventoryRunning) {
					return;
				}
			}
		}
		inventoryRunning = false;

		Log.d("FactoryTestActivity", "nums =" + nums[0] + "," + nums[1] + "," + nums[2] + ","
				+ nums[3] + "," + nums[4]);

		int max = findMax(nums);
		int min = findMin(nums);
		int average = average(nums);

		Log.d("FactoryTestActivity", "max =" + max + ",min=" + min + ",average=" + average);
		float[] data = new float[3];

		// With a mean of 0, no tags in any round, all three values stay 0, which fails the mean
		// check.
		if (average > 0) {
			// The integer math runs first, so the deviation is truncated to whole percent before
			// dividing by 100: max 330 over mean 300 gives 3000/300 = 10, then 0.1.
			data[0] = (max - average) * 100 / average / 100.0f;

			data[1] = (min - average) * 100 / average / 100.0f;

			data[2] = average;
		}

		Log.d("FactoryTestActivity", "data =" + String.format("%.2f", data[0]) + ","
				+ String.format("%.2f", data[1]));
		Message msg = Message.obtain();

		// Any other testMode leaves what at 0, so the handler drops the data and only saves.
		if (testMode == 4) {
			msg.what = 9;
		}
		msg.obj = data;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Each test button disables the buttons, sets the static mode or power its worker reads,
		// and starts a new worker. The buttons come back when the handler receives that worker's
		// result.
		switch (v.getId()) {
			case R.id.btn_inv:
				disableButtons();
				inventoryThread = new InventoryThread();
				inventoryThread.start();
				break;
			case R.id.btn_33write:
				writePower = 33;
				disableButtons();
				writeThread = new FactoryWriteThread();
				writeThread.start();
				break;
			case R.id.btn_30write:
				writePower = 30;
				disableButtons();
				writeThread = new FactoryWriteThread();
				writeThread.start();
				break;
			case R.id.btn_27write:
				writePower = 27;
				disableButtons();
				writeThread = new FactoryWriteThread();
				writeThread.start();
				break;
			case R.id.btn_multi1:
				testMode = 1;
				disableButtons();
				multiThread = new MultiThread();
				multiThread.start();
				break;
			case R.id.btn_multi2:
				testMode = 2;
				disableButtons();
				multiThread = new MultiThread();
				multiThread.start();
				break;
			case R.id.btn_multi3:
				testMode = 3;
				disableButtons();
				multiThread = new MultiThread();
				multiThread.start();
				break;
			case R.id.btn_multifre:
				testMode = 4;
				disableButtons();
				multiFreThread = new MultiFreThread();
				multiFreThread.start();
				break;
			case R.id.btn_freLosslist:
				disableButtons();
				freLossThread = new FreLosslistThread();
				freLossThread.start();
				break;
			case R.id.btn_onceclick:
				disableButtons();
				onceClickThread = new OnceClickThread();
				onceClickThread.start();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		this.uhfDevice = UhfDevice.getInstance(this);
		this.settings = AppConfig.getInstance(this);
		this.prefs = PrefsHelper.getInstance(this);
		this.sledHelper = new SledHelper(this);
		this.tagRepository = TagCache.getInstance(this);
		setContentView(R.layout.factory_test);
		bindViews();

		// Reader power from the prefs key "power", or 33 if unset. onDestroy restores it because
		// the tests leave the reader at 33, 30 or 27.
		this.savedPower = prefs.getInt("power", 33);
		initTestItems();
		restoreResults();
		refreshResultViews();

		resultParser=new ResultParser(this);
	}

	private int savedPower;

	@Override
	protected void onDestroy() {
		// Puts sled parameter 8 back to 0 and power back to the value read in onCreate.
		uhfDevice.setSledParam(8, 0);
		uhfDevice.setPower(savedPower);
		Log.d("FactoryTestActivity", "=======>onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through showExitDialog, which decides whether stored results are kept, cleared
		// or uploaded; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Tells OnceClickThread to stop between steps.
		stopRequested = true;
		Log.d("FactoryTestActivity", "=======>onPause111");
		// Stopping the inventory and clearing the flag makes inventory workers return within one
		// sleep, so the joins below do not wait out a full run.
		if (inventoryRunning) {
			uhfDevice.inventoryStop();
			inventoryRunning = false;
		}

		// Joins each worker on the main thread. The write and loss-list workers check no flag, so
		// they are waited for until they end. An interrupt skips the remaining joins.
		try {
			if (inventoryThread != null) {
				Log.d("FactoryTestActivity", "=======>invthread");
				inventoryThread.join();
				inventoryThread = null;
				Log.d("FactoryTestActivity", "=======>invthread111");
			}

			if (writeThread != null) {
				Log.d("FactoryTestActivity", "=======>wthread");
				writeThread.join();
				writeThread = null;
			}

			if (multiThread != null) {
				Log.d("FactoryTestActivity", "=======>multithread");
				multiThread.join();
				multiThread = null;
			}

			if (multiFreThread != null) {
				Log.d("FactoryTestActivity", "=======>multi4thread");
				multiFreThread.join();
				multiFreThread = null;
			}

			if (freLossThread != null) {
				Log.d("FactoryTestActivity", "=======>freLosslistThread");
				freLossThread.join();
				freLossThread = null;
			}

			if (onceClickThread != null) {
				Log.d("FactoryTestActivity", "=======>onceclickthread");
				onceClickThread.join();
				onceClickThread = null;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Log.d("FactoryTestActivity", "=======>onPause222");
		// ReaderControl is set inactive while paused and set active again in onResume.
		ReaderControl.setActive(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("FactoryTestActivity", "=======>onResume");
		ReaderControl.setActive(true);
		// onPause's stop request ended the sequence it was meant for; the next one starts clear.
		stopRequested = false;
		// A test that onPause cut short posted no result, so its buttons are given back here.
		buttonsEnabled = true;
		enableButtons();
	}

	/**
	 * Plain inventory at power 33 with sled parameter 8 set to 0, lasting about 10 s. It posts the
	 * whole EPC list under code 1, and the handler takes currentEpc for the write tests from it.
	 */
	private class InventoryThread extends Thread {
		@Override
		public void run() {
			uhfDevice.setPower(33);
			uhfDevice.setSledParam(8, 0);
			tagRepository.clear();
			uhfDevice.inventoryStart();
			inventoryRunning = true;

			for (int i = 0; i < 20; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!inventoryRunning) {
					return;
				}
			}
			uhfDevice.inventoryStop();
			inventoryRunning = false;
			List<EPC> epcs = tagRepository.getEpcs();
			Log.d("FactoryTestActivity", "=======>epcs size=" + epcs.size());

			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = epcs;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Makes five writes of six random bytes to currentEpc at the power in writePower, then posts
	 * the count of successes under code 2, 3 or 4. With no currentEpc no write is tried and 0 is
	 * posted, so an inventory must run first.
	 */
	private class FactoryWriteThread extends Thread {
		@Override
		public void run() {
			byte[] data = new byte[6];
			int success = 0;

			if (currentEpc != null) {
				if (writePower == 33) {
					uhfDevice.setPower(33);
				} else if (writePower == 30) {
					uhfDevice.setPower(30);
				} else if (writePower == 27) {
					uhfDevice.setPower(27);
				}

				for (int i = 0; i < 5; i++) {
					String randomHex = randomHexString(12);

					Log.d("FactoryTestActivity", "=======>WRITE_33 random=" + randomHex);
					HexUtils.fillBytesFromHex(randomHex, data, 6);
					boolean ret = uhfDevice.writeTagData(
							HexUtils.hexToBytes(currentEpc.getId()),
							accessPassword, 3, 0, 6, data);
					if (ret) {
						success++;
					}
				}
			}

			Log.d("FactoryTestActivity", writePower + " WRITE" + " count=" + success);
			Message msg = Message.obtain();
			if (writePower == 33) {
				msg.what = 2;
			} else if (writePower == 30) {
				msg.what = 3;
			} else if (writePower == 27) {
				msg.what = 4;
			}
			msg.obj = success;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs one parameter-22 inventory for the testMode that onClick set.
	 */
	private class MultiThread extends Thread {
		@Override
		public void run() {
			runSingleInventory();
		}
	}

	/**
	 * Runs the five-round test with testMode 4, as set by onClick.
	 */
	private class MultiFreThread extends Thread {
		@Override
		public void run() {
			runMultiFrequency();
		}
	}

	/**
	 * Runs the three parameter-22 inventories and then the five-round test in order, with about 3
	 * s between steps (three 1 s sleeps) and a stopRequested check after each second. Each step
	 * posts its own result as it finishes.
	 */
	private class OnceClickThread extends Thread {
		@Override
		public void run() {
			int i;

			// keep the buttons disabled while the whole sequence runs
			buttonsEnabled = false;

			testMode = 1;
			runSingleInventory();
			for (i = 0; i < 3; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// onPause asked to stop, so the later steps are skipped.
				if (stopRequested) return;
			}

			testMode = 2;
			runSingleInventory();
			for (i = 0; i < 3; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopRequested) return;
			}

			testMode = 3;
			runSingleInventory();
			for (i = 0; i < 3; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopRequested) return;
			}

			testMode = 4;
			// Turned back on before the last step so its code 9 result re-enables the buttons.
			buttonsEnabled = true;
			runMultiFrequency();
			for (i = 0; i < 3; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopRequested) return;
			}
		}
	}

	/**
	 * Reads up to 1024 bytes through IOControl code 0x23 and turns the text into one row per
	 * '#'-separated record, with commas widened to spaces, under a header line. The result is
	 * posted as code 8.
	 */
	private class FreLosslistThread extends Thread {
		@Override
		public void run() {
			byte[] data = new byte[1024];
			byte[] params = new byte[1];
			int ret = uhfDevice.IOControl(0x23, params, 0, data, 1024);
			String msg = "";

			// A return of 0 or less leaves msg empty, so the posted text ends with the header's
			// newline and the handler fails it.
			if (ret > 0) {
				// Decoded with the platform default charset, so bytes past the text stay in the
				// string until the cut below.
				msg = new String(data);
				// lastIndexOf searched from the last '#' returns that same index, so the cut keeps
				// everything up to the last '#' plus one character, the one the handler reads as
				// pass or fail. "a,1#b,2#1" followed by zero bytes keeps "a,1#b,2#1". With no '#'
				// only the first character is kept.
				String lossList = msg.substring(0,
						msg.lastIndexOf("#", msg.lastIndexOf("#")) + 2);
				Log.d("FactoryTestActivity", "msg1 = " + lossList);
				msg = lossList.replace("#", "\n").replace(",", "          ");
			}

			Message msgObj = Message.obtain();
			msgObj.what = 8;
			msgObj.obj = "fre              RL(dB)        VRWR        ant\n"
					+ msg;

			handler.sendMessage(msgObj);
		}
	}
}
