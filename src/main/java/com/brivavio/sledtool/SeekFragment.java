/*
 * Drives a tag inventory screen: four radio buttons choose a single-read, continuous, filtered or
 * offline mode, and the buttons start and stop reads through UhfDevice, SledHelper and the shared
 * TagCache. uhfCallback and the two broadcast receivers report device events, and uhfCallback
 * passes them to uiHandler as message codes; the handler toggles controls, runs the chronometer
 * and copies the cache into epcs for EpcAdapter. While seeking is true, InventoryThread posts
 * msgUpdate every 50 ms so the list follows the cache. onResume reads the stored mode on
 * ParamReadThread and registers both receivers and then the callback; onPause stops any scan and
 * unregisters them again, so the two methods must stay paired.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavio.sleduhf.DecodeInfo;
import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.FilterCond;
import com.brivavio.sleduhf.UhfCallback;
import com.brivavio.sleduhf.UhfDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every button and radio wired in bindViews is handled by the single onClick switch below, keyed
 * on the view id.
 */
public class SeekFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated in onCreateView; bindViews finds every view through it, so it must be set before
	 * bindViews runs.
	 */
	View rootView = null;

	/**
	 * Taken from rootView; used for resources, dialogs, toasts and receiver registration.
	 */
	Context context;

	SledHelper tagHelper;

	UhfDevice uhfDevice;

	/**
	 * Holds isFilter, filterString, partOfCard and the two broadcast action names read in
	 * onResume.
	 */
	AppConfig settings;

	/* EPC component ids */
	ListView epcList;
	/**
	 * Header line that updateTotal rewrites with the tag count and the read total.
	 */
	TextView totalText;
	// 清除按钮
	Button clearEpcButton;
	// 识别一次
	Button seekOnceButton;
	// 识别连续
	Button seekContinueButton;

	// 模式
	RadioGroup selectGroup;
	// 识别一次
	RadioButton onceRadio;
	// 指定区域
	RadioButton appointRadio;
	// 匹配区域
	RadioButton filterRadio;
	// 离线启动
	RadioButton offlineRadio;
	// Select（匹配区域）第一个布局
	RelativeLayout selectLayout;
	// Select（匹配区域）第二个布局
	RelativeLayout selectOffsetLayout;
	// 离线布局
	RelativeLayout offlineLayout;

	Chronometer chronometer;

	// select匹配字符串
	EditText selectEdit;
	// select匹配偏移地址
	EditText selectOffsetEdit;
	// select匹配长度
	EditText selectLenEdit;
	// 读参数
	Button selectGetButton;
	// 写参数
	Button selectSetButton;

	EditText offlineNumEdit;

	Button getOfflineNumButton;
	Button clearOfflineButton;
	Button offlineButton;
	Button stopOfflineButton;

	// List adapter
	static EpcAdapter epcAdapter;

	// 启动计时器
	static long savedElapsed = 0L;

	/**
	 * Starts as a CopyOnWriteArrayList but is replaced by whatever tagStore.getEpcs() returns on
	 * msgUpdate and msgRefresh; refreshList and updateCount copy it before iterating.
	 */
	List<EPC> epcs = new CopyOnWriteArrayList<EPC>();

	/**
	 * Row highlighted in the list, -1 for none; toggled by row clicks, reset by resetInventory and
	 * read by getView and loadSelectedId.
	 */
	int selectedIndex = -1;
	/**
	 * EPC id of the highlighted row, or empty when loadSelectedId finds no valid row.
	 */
	String selectedId = "";

	String[] bankNames;

	/**
	 * True while a continuous scan runs; InventoryThread loops on it and the continue button uses
	 * it to choose between start and stop.
	 */
	public boolean seeking = false;

	// 是否接收数据
	public boolean awaitingTags = false;

	SledHelper secondaryHelper;

	// 存储
	TagCache tagStore;

	// 总盘点数
	int totalCount = 0;

	/**
	 * Last trigger code that matched no known case; msgError shows it in a dialog.
	 */
	int errorCode = 0;

	// 盘点线程
	InventoryThread inventoryThread;

	/**
	 * Created lazily in onResume or onPause and dropped in onDestroy.
	 */
	TagRefreshReceiver tagRefreshReceiver;

	UhfServiceReceiver uhfServiceReceiver;

	// 离线标志
	boolean offlineMode = false;

	/**
	 * Supplies the partial wake lock that is held while a trigger-started scan runs.
	 */
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	// 回调
	private UhfCallback uhfCallback = new UhfCallback() {

		@Override
		public void onDecodeComplete(DecodeInfo decodeInfo) {

		}

		@Override
		public void onGetBtInfo(BluetoothDevice device) {

		}

		@Override
		public void onGetConnectStatus(int connectStatus) {
			// A status of -1 during a scan resets the buttons and chronometer through msgStop and
			// lets the device sleep again.
			if (connectStatus == UhfDevice.STATUS_DISCONNECTED && seeking) {
				uiHandler.sendEmptyMessage(msgStop);
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}

		// Trigger codes: 1, 2 and 5 start a scan, 0 and 3 stop it, 4 arms one list refresh, and
		// any other value opens the error dialog. Only 2 turns reading on and only 3 turns it off;
		// for example 3 queues msgStop, ends the poll thread, releases the wake lock and disables
		// reading.
		@Override
		public void onGetScanKeyMode(int trigData) {
			Log.i(TAG, "******onGetScanKeyMode = " + trigData);
			if (trigData == 1 || trigData == 2 || trigData == 5) {
				// msgStart also sets seeking, but only later on the UI thread; setting it here
				// first keeps the InventoryThread started next from seeing false and exiting at
				// once.
				uiHandler.sendEmptyMessage(msgStart);
				seeking = true;
				// 开始盘点线程
				startThread();
				// 关闭休眠
				wakeLock.acquire();
				// 连续模式打开读卡
				if (trigData == 2) {
					ReaderControl.setReading(true);
				}
			} else if (trigData == 0 || trigData == 3) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// msgStop clears seeking on the UI thread, which ends InventoryThread's loop after
				// its final update; stopThread below interrupts its current sleep.
				uiHandler.sendEmptyMessage(msgStop);
				// 停止盘点线程
				stopThread();
				// 开启休眠
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// 关闭读卡
				if (trigData == 3) {
					ReaderControl.setReading(false);
				}
			} else if (trigData == 4) {
				// Code 4 only arms awaitingTags; the next onGetTagsId outside offline mode then
				// posts a single msgRefresh.
				awaitingTags = true;
			} else {
				errorCode = trigData;
				uiHandler.sendEmptyMessage(msgError);
			}
		}

		// At most one refresh is posted per arming, since awaitingTags is cleared right after
		// posting, and nothing is posted while offlineMode is set.
		@Override
		public void onGetTagsId(List<EPC> tags) {
			// 此处是接受盘点数据
			Log.i(TAG, "******onGetTagsID");
			if (!offlineMode) {
				// 盘点数据接收打开，显示标签
				if (awaitingTags) {
					Message msg = Message.obtain();
					msg.obj = tags;
					msg.what = msgRefresh;
					uiHandler.sendMessage(msg);
					// 只需要更新一次盘点数据
					awaitingTags = false;
				}
			}
		}

	};

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the fragment; every branch touches views, and other code reaches them by sending these
	 * message codes.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent every 50 ms by InventoryThread; the cache is always copied into epcs, but the
			// list is redrawn only while seeking, so updates queued after a stop leave the view as
			// it was.
			case msgUpdate:
				synchronized (this) {
					epcs = tagStore.getEpcs();
				}
				if (seeking) {
					refreshList();
					updateCount();
					seekOnceButton.setEnabled(false);
					seekContinueButton.setText(context.getResources().getString(R.string.msg_stop));
				}
				break;
			// Redraws whether or not a scan runs; the 100 ms sleep blocks this handler's thread
			// before the cache is read.
			case msgRefresh:
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				epcs = tagStore.getEpcs();
				refreshList();
				updateCount();
				break;

			// Ignored in offline mode; otherwise it clears earlier results, locks the mode radios
			// and the once button and restarts the chronometer from zero.
			case msgStart:
				if (!offlineMode) {
					seeking = true;
					resetInventory();
					refreshList();
					onceRadio.setEnabled(false);
					appointRadio.setEnabled(false);
					filterRadio.setEnabled(false);
					offlineRadio.setEnabled(false);
					seekOnceButton.setEnabled(false);
					seekContinueButton.setText(context.getResources().getString(R.string.msg_stop));

					chronometer.setBase(SystemClock.elapsedRealtime());
					chronometer.setFormat("%s");
					chronometer.start();

					offlineButton.setEnabled(false);
					stopOfflineButton.setEnabled(true);
				}
				break;

			// Undoes msgStart in every mode; savedElapsed keeps the shown time so bindViews can
			// restore it when the view is rebuilt.
			case msgStop:
				onceRadio.setEnabled(true);
				appointRadio.setEnabled(true);
				filterRadio.setEnabled(true);
				offlineRadio.setEnabled(true);

				seekOnceButton.setEnabled(true);
				seekContinueButton.setText(context.getResources().getString(R.string.msg_continue_seek));
				chronometer.stop();
				savedElapsed = SystemClock.elapsedRealtime() - chronometer.getBase();

				offlineButton.setEnabled(true);
				stopOfflineButton.setEnabled(false);
				seeking = false;
				break;

			// The dialog shows errorCode as plain text; its confirm button only closes it.
			case msgError:
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("ErrNo").setMessage("" + errorCode).setIcon(R.drawable.ic_launcher)
						.setPositiveButton(context.getResources().getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).create().show();
				break;
			// Message 1 only locks the four mode radios.
			case 1:
				// 禁用按钮
				onceRadio.setEnabled(false);
				appointRadio.setEnabled(false);
				filterRadio.setEnabled(false);
				offlineRadio.setEnabled(false);
				break;
			// Sent by ParamReadThread with the stored mode in obj. The radios are locked while
			// seeking or when the value is outside 0 to 2; 1 checks once, 2 checks filter,
			// anything else checks appoint, so 7 both locks the radios and checks appoint.
			case 2:
				int funcCode = (Integer) msg.obj;
				if (seeking || funcCode > 2 || funcCode < 0) {
					onceRadio.setEnabled(false);
					appointRadio.setEnabled(false);
					filterRadio.setEnabled(false);
					offlineRadio.setEnabled(false);
				}
				if (funcCode == 1) {
					onceRadio.setChecked(true);
				} else if (funcCode == 2) {
					filterRadio.setChecked(true);
				} else {
					appointRadio.setChecked(true);
				}
				updateMode();
				break;

			default:
				break;

			}
		}

	};

	/**
	 * Message codes for uiHandler; they must not collide with the raw codes 1 and 2 handled in the
	 * same switch.
	 */
	private final int msgError = 99;
	private final int msgUpdate = 100;

	private final int msgRefresh = 200;
	private final int msgStart = 300;
	private final int msgStop = 400;

	private static final String TAG = "SeekFragment";

	int rowIndex = -1;
	int rowOffset = -1;
	// 是否打开识别区域（匹配区域）
	boolean filterEnabled = false;

	/**
	 * 清除所有盘点数据
	 */
	private void resetInventory() {
		// Clears the cache, the selection and the total; epcs is then emptied in place, or
		// recreated if null, under the same class lock that refreshList and updateCount take.
		tagStore.clear();
		selectedIndex = -1;
		totalCount = 0;
		synchronized (SeekFragment.class) {
			if (epcs != null)
				epcs.clear();
			else
				epcs = new CopyOnWriteArrayList<EPC>();
		}
	}

	/**
	 * 识别一次标签
	 */
	private void startOnce() {
		// SledHelper reads into tagStore; nothing is redrawn here, so the list changes only when a
		// later message reloads epcs from the cache.
		tagHelper.readOnce(tagStore);
	}

	/**
	 * 序列盘点
	 */
	private boolean startInventory() {
		// Returns true only when the device accepts the start; the partOfCard toast is a notice
		// and does not stop the start.
		boolean result = false;

		// 取得存储的功能参数
		if (1 == settings.partOfCard) {
			Toast.makeText(context, context.getResources().getString(R.string.msg_tid_notsurpport), Toast.LENGTH_SHORT).show();
		}

		if (filterRadio.isChecked()) {// 匹配字符识别
			// Updates selectedId from the highlighted row; its return value is not needed here.
			loadSelectedId();
			String filterEpc = selectEdit.getText().toString();
			// The filtered start needs non-null bytes plus non-empty offset and length fields; if
			// hexToBytes returns null, a toast is shown and result stays false.
			byte[] selectId = HexUtils.hexToBytes(filterEpc);
			String offset = selectOffsetEdit.getText().toString();
			String len = selectLenEdit.getText().toString();
			// 识别区域
			if (selectId != null && !offset.isEmpty() && !len.isEmpty()) {
				filterEnabled = true;
				settings.setValue("isFilter", true);
				Log.e(TAG, "inventoryStart: isFilter is true = " + selectId.length);
				result = uhfDevice.inventorySelectStart(selectId, Integer.parseInt(offset), Integer.parseInt(len));
			} else {
				ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
			}
		} else {
			// Plain continuous mode stores isFilter as false before asking the device to start.
			filterEnabled = false;
			settings.setValue("isFilter", false);
			result = uhfDevice.inventoryStart();
		}

		return result;
	}

	/**
	 * 停止盘点
	 */
	private boolean stopInventory() {
		// Only the wake lock and the device are handled here; the buttons and chronometer are
		// reset when the device's stop report reaches uhfCallback and queues msgStop.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		return uhfDevice.inventoryStop();
	}

	/**
	 * Keeps at most one poll thread: a live one is interrupted and replaced by a new
	 * InventoryThread.
	 */
	private void startThread() {
		try {
			if (inventoryThread != null && inventoryThread.isAlive()) {
				stopThread();
			}
			inventoryThread = new InventoryThread();
			inventoryThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logException(TAG, "doStartThread", e);
		}
	}

	/**
	 * Interrupts the thread and drops the reference; the thread's loop still runs until seeking
	 * turns false.
	 */
	private void stopThread() {
		try {
			if (inventoryThread != null && !inventoryThread.isInterrupted()) {
				inventoryThread.interrupt();
				inventoryThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logException(TAG, "doStopThread", e);
		}
	}

	/**
	 * 更新盘点总数
	 */
	private void updateCount() {
		// Sums the per-tag read counts of a copy of epcs into totalCount; tags read 3 and 5 times
		// give 8.
		if (epcs != null) {
			synchronized (SeekFragment.class) {
				int count = 0;
				List<EPC> copy = new CopyOnWriteArrayList<EPC>();
				copy.addAll(epcs);
				// 计算总盘点数
				for (EPC epc : copy) {
					count += epc.count;
				}
				totalCount = count;
			}

		}
    }

    /**
     * 根据模式显示
     */
    private void updateMode() {
        // Each branch sets the filter flag and isFilter, offlineMode, the reading switch and which
        // layouts and start buttons are visible. Only the offline branch turns reading off and
        // hides both start buttons, leaving the offline layout as the only way to read.
        if (onceRadio.isChecked()) {
            filterEnabled = false;
            settings.setValue("isFilter", false);
            offlineMode = false;
            // 打开读卡
            ReaderControl.setReading(true);
            // 设置界面
            selectLayout.setVisibility(View.GONE);
            selectOffsetLayout.setVisibility(View.GONE);
            // 离线界面
            offlineLayout.setVisibility(View.GONE);
            // 盘点一次
            seekOnceButton.setVisibility(View.VISIBLE);
            // 启动
            seekContinueButton.setVisibility(View.GONE);
        } else if (appointRadio.isChecked()) {
            filterEnabled = false;
            settings.setValue("isFilter", false);
            offlineMode = false;
            // 打开读卡
            ReaderControl.setReading(true);
            // 设置界面
            selectLayout.setVisibility(View.GONE);
            selectOffsetLayout.setVisibility(View.GONE);
            // 离线界面
            offlineLayout.setVisibility(View.GONE);
            // 盘点一次
            seekOnceButton.setVisibility(View.GONE);
            // 启动
            seekContinueButton.setVisibility(View.VISIBLE);
        } else if (filterRadio.isChecked()) {
            // Refills selectEdit from the saved filterString, which the text watcher in bindViews
            // keeps up to date.
            filterEnabled = true;
            settings.setValue("isFilter", true);
            offlineMode = false;
            // 打开读卡
            ReaderControl.setReading(true);
            // Select设置界面
            selectEdit.setText(settings.filterString);
            selectLayout.setVisibility(View.VISIBLE);
            selectOffsetLayout.setVisibility(View.VISIBLE);
            // 离线界面
            offlineLayout.setVisibility(View.GONE);
            // 盘点一次
            seekOnceButton.setVisibility(View.GONE);
            // 启动
            seekContinueButton.setVisibility(View.VISIBLE);
        } else {
            filterEnabled = false;
            settings.setValue("isFilter", false);
            offlineMode = true;
            // 关闭读卡
            ReaderControl.setReading(false);
            // 设置界面
            selectLayout.setVisibility(View.GONE);
            selectOffsetLayout.setVisibility(View.GONE);
            // 离线界面
            offlineLayout.setVisibility(View.VISIBLE);
            // 盘点一次
            seekOnceButton.setVisibility(View.GONE);
            // 启动
            seekContinueButton.setVisibility(View.GONE);
        }
    }


    // 更新盘点总数到表头
    private void updateTotal() {
        // Shows the number of distinct tags and the total of their counts; two tags read 3 and 4
        // times show a size of 2 and Nums 7, and an empty list shows only the title.
        if (epcAdapter.items != null && epcAdapter.items.size() > 0) {
            int totNums = 0;
            for (EPC epc : epcAdapter.items) {
				totNums += epc.count;
			}
            totalText.setText(context.getResources().getString(R.string.msg_epc_id) + "  " + context.getResources().getString(R.string.msg_total) + epcAdapter.items.size()+"  Nums:" + totNums);
        } else {
            totalText.setText(context.getResources().getString(R.string.msg_epc_id));
        }
	}

	/**
	 * Must run after settings is set, because the text watcher writes to it; it also creates a new
	 * adapter each time a view is built.
	 */
	private void bindViews() {
		epcList = (ListView) rootView.findViewById(R.id.ls_seek);
		epcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the highlighted row clears the highlight, and any other row moves it
				// there; rebinding the adapter to epcs redraws the row colours.
				if (selectedIndex == position) {
					selectedIndex = -1;
				} else {
					selectedIndex = position;
				}

				try {
					epcAdapter.setItems(epcs);
					epcAdapter.notifyDataSetChanged();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				updateTotal();
			}
		});

		totalText = (TextView) rootView.findViewById(R.id.tv_total);

		clearEpcButton = (Button) rootView.findViewById(R.id.btn_clear_epc);
		clearEpcButton.setOnClickListener(this);

		seekOnceButton = (Button) rootView.findViewById(R.id.btn_seek_once);
		seekOnceButton.setOnClickListener(this);
		seekContinueButton = (Button) rootView.findViewById(R.id.btn_seek_continue);
		seekContinueButton.setOnClickListener(this);

		// Bound to epcs itself at first; refreshList later gives it copies instead.
		epcAdapter = new EpcAdapter();
		epcAdapter.setItems(epcs);
		epcList.setAdapter(epcAdapter);

		// 识别布局
		selectGroup = (RadioGroup) rootView.findViewById(R.id.rg_select);
		onceRadio = (RadioButton) rootView.findViewById(R.id.rb_once);
		onceRadio.setOnClickListener(this);
		appointRadio = (RadioButton) rootView.findViewById(R.id.rb_appoint);
		appointRadio.setOnClickListener(this);
		filterRadio = (RadioButton) rootView.findViewById(R.id.rb_filter);
		filterRadio.setOnClickListener(this);
		offlineRadio = (RadioButton) rootView.findViewById(R.id.rb_offline);
		offlineRadio.setOnClickListener(this);

		selectLayout = (RelativeLayout) rootView.findViewById(R.id.rl_select);
		selectEdit = (EditText) rootView.findViewById(R.id.ed_select);
		selectOffsetLayout = (RelativeLayout) rootView.findViewById(R.id.rl_select1);
		selectOffsetEdit = (EditText) rootView.findViewById(R.id.ed_select_offset);
		selectLenEdit = (EditText) rootView.findViewById(R.id.ed_select_len);
		// The number fields hold at most 9 digits, so each parses as an int.
		InputFilter[] numberFilters = new InputFilter[] {new InputFilter.LengthFilter(9)};
		selectOffsetEdit.setFilters(numberFilters);
		selectLenEdit.setFilters(numberFilters);

		selectGetButton = (Button) rootView.findViewById(R.id.btn_select_get);
		selectGetButton.setOnClickListener(this);
		selectSetButton = (Button) rootView.findViewById(R.id.btn_select_set);
		selectSetButton.setOnClickListener(this);

		// 离线读标签
		offlineLayout = (RelativeLayout) rootView.findViewById(R.id.rl_offline);
		offlineNumEdit = (EditText) rootView.findViewById(R.id.et_offlinenum);
		offlineNumEdit.setFilters(numberFilters);
		offlineButton = (Button) rootView.findViewById(R.id.btn_offline);
		offlineButton.setOnClickListener(this);

		clearOfflineButton = (Button) rootView.findViewById(R.id.btn_clear_offline);
		clearOfflineButton.setOnClickListener(this);

		getOfflineNumButton = (Button) rootView.findViewById(R.id.btn_getofflinenum);
		getOfflineNumButton.setOnClickListener(this);

		stopOfflineButton = (Button) rootView.findViewById(R.id.btn_stopoffline);
		stopOfflineButton.setOnClickListener(this);

		chronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
		// Moves the base back by savedElapsed so a rebuilt view shows the time recorded at the
		// last stop.
		chronometer.setBase(SystemClock.elapsedRealtime() - savedElapsed);

		// Saves every non-empty text to filterString; clearing the field keeps the last saved
		// value, which updateMode puts back.
		selectEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {

				if (!cs.toString().isEmpty()) {
					settings.setValue("filterString", cs.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Hands the adapter a copy made under the class lock, so epcs can be replaced or cleared while
	 * the list draws from the copy.
	 */
	public void refreshList() {
		synchronized (SeekFragment.class) {
			try {
				List<EPC> copy = new CopyOnWriteArrayList<EPC>();
				copy.addAll(epcs);
				epcAdapter.setItems(copy);
				epcAdapter.notifyDataSetChanged();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			updateTotal();
		}
	}

	/** Select get EPC id if a row is selected. */
	public boolean loadSelectedId() {
		// Returns false and empties selectedId when there is no valid row or its id is empty;
		// selectedIndex 3 with three tags is out of range and gives false.
		if (selectedIndex < 0 || epcs.size() < 1 || selectedIndex >= epcs.size()) {
			selectedId = "";
			return false;
		} else {
			selectedId = epcs.get(selectedIndex).getId();
			if (selectedId.isEmpty())
				return false;
			else
				return true;
		}
	}

	/**
	 * Posts msgUpdate every 50 ms while seeking, one more when a sleep is interrupted and a final
	 * one after the loop ends.
	 */
	class InventoryThread extends Thread {
		@Override
		public void run() {
			while (seeking) {
				try {
					// Update UI
					uiHandler.sendEmptyMessage(msgUpdate);

					Thread.sleep(50);
				} catch (InterruptedException ex) {
					LogUtil.logInfo(TAG, "InventoryThread interrupted");
					uiHandler.sendEmptyMessage(msgUpdate);
				}
			}
			// 更新一下
			uiHandler.sendEmptyMessage(msgUpdate);
		}
	}

	/**
	 * Start and stop actions mirror msgStart and msgStop for the two start buttons and the
	 * chronometer only and leave the radios as they are. The BT action unlocks the radios for
	 * status 0 or 1, waits 500 ms, reads device parameter 4 to check the matching radio and
	 * applies it with updateMode; any other status locks them.
	 */
	class UhfServiceReceiver extends BroadcastReceiver {
		public UhfServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.logInfo(TAG, "onReceive: " + intent.getAction());
			if (intent.getAction().equals("com.brivavio.uhftool.service.start")) {
				// 正在开始盘点
				seeking = true;
				seekContinueButton.setEnabled(false);
				seekContinueButton.setText(SeekFragment.this.context.getResources().getString(R.string.msg_stop));
				seekOnceButton.setEnabled(false);

				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.setFormat("%s");
				chronometer.start();
			} else if (intent.getAction().equals("com.brivavio.uhftool.service.stop")) {
				seeking = false;
				seekContinueButton.setEnabled(true);
				seekOnceButton.setEnabled(true);
				seekContinueButton.setText(SeekFragment.this.context.getResources().getString(R.string.msg_continue_seek));

				chronometer.stop();
				savedElapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
			} else if (intent.getAction().equals("com.brivavio.uhftool.service.BT")) {
				// A missing extra reads as -1, which falls into the branch that locks the radios.
				int state = intent.getIntExtra("status", -1);
				if (state == 0x00 || state == 0x01) {
					onceRadio.setEnabled(true);
					appointRadio.setEnabled(true);
					filterRadio.setEnabled(true);
					offlineRadio.setEnabled(true);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Same mapping as message 2: 1 checks once, 2 checks filter, anything else
					// checks appoint.
					int functionParam = uhfDevice.getSledParam(4);
					LogUtil.logInfo(TAG, "function: " + functionParam);
					if (functionParam == 1) {
						onceRadio.setChecked(true);
					} else if (functionParam == 2) {
						filterRadio.setChecked(true);
					} else {
						appointRadio.setChecked(true);
					}

					uhfDevice.setSledParam(6, 0);
					updateMode();
				} else {
					onceRadio.setEnabled(false);
					appointRadio.setEnabled(false);
					filterRadio.setEnabled(false);
					offlineRadio.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Both actions are matched, but only devBroadcastOnce queues a refresh; devBroadcast does
	 * nothing.
	 */
	class TagRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新界面
			if (settings.devBroadcast.equals(intent.getAction())) {

			} else if (settings.devBroadcastOnce.equals(intent.getAction())) {
				uiHandler.sendEmptyMessage(msgRefresh);
			}

		}
	}

	/**
	 * items may be epcs itself or a copy from refreshList, depending on which caller bound it
	 * last.
	 */
	public class EpcAdapter extends BaseAdapter {
		public List<EPC> items;
		LayoutInflater inflater;

		public EpcAdapter() {
			super();
			inflater = LayoutInflater.from(context);
		}

		public void setItems(List<EPC> items) {
			synchronized (this) {
				synchronized (this) {
					this.items = items;
				}
			}
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view can be drawn before setItems runs.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills one row; the number shown is 1-based, so position 0 shows 1.
		 */
		private void bindRow(View row, int pos) {
			if (items == null || items.size() == 0) {
				return;
			}

			final EPC epc = items.get(pos);

			final TextView rowNo = (TextView) row.findViewById(R.id.tv_sequence);
			final TextView rowId = (TextView) row.findViewById(R.id.tv_epcid);
			final TextView rowCount = (TextView) row.findViewById(R.id.tv_nums);
			final TextView rowRssi = (TextView) row.findViewById(R.id.tv_rssi);

			String idStr = epc.getId();

			rowNo.setText(String.valueOf(pos + 1));
			rowId.setText(idStr);
			rowCount.setText(String.valueOf(epc.count));
			rowRssi.setText(String.valueOf(epc.rssi));

		}

		/**
		 * Reuses convertView when given one and colours only the selectedIndex row gainsboro; all
		 * others are set back to white, since a reused row may carry the old highlight.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_epc, null);
			} else {
				v = convertView;
			}
			bindRow(v, position);
			if (selectedIndex == position) {
				v.setBackgroundColor(context.getResources().getColor(R.color.gainsboro));
			} else {
				v.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
			return v;
		}

	}

	/**
	 * The mode radios store the mode in device parameter 4 (1 once, 0 appoint, 2 filter) before
	 * updateMode; the offline radio stores nothing.
	 */
	@Override
	public void onClick(View v) {
		FilterCond cond = new FilterCond();
		switch (v.getId()) {
		case R.id.rb_once:
			uhfDevice.setSledParam(4, 1);
			updateMode();
			break;
		case R.id.rb_appoint:
			uhfDevice.setSledParam(4, 0);
			updateMode();
			break;
		case R.id.rb_filter:
			uhfDevice.setSledParam(4, 2);
			updateMode();
			// Select get
			FilterCond mCond = uhfDevice.getFilterCond();
			if (null != mCond) {
				selectEdit.setText(mCond.getId());
				selectOffsetEdit.setText("" + mCond.floffset);
				selectLenEdit.setText("" + mCond.fllen);
			}
			break;
		case R.id.rb_offline:
			updateMode();
			break;
		case R.id.btn_clear_epc:
			try {
				// Clears whichever list the adapter holds and then the cache; the chronometer
				// restarts from now.
				epcAdapter.items.clear();
				epcAdapter.notifyDataSetChanged();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			totalText.setText(context.getResources().getString(R.string.msg_epc_id));
			chronometer.setBase(SystemClock.elapsedRealtime());
			tagStore.clear();
			break;
		case R.id.btn_seek_once:
			// Results are cleared first, so the list only holds tags from this read.
			resetInventory();
			seekOnceButton.setEnabled(false);
			startOnce();
			seekOnceButton.setEnabled(true);
			break;
		case R.id.btn_seek_continue:

			// Toggles on seeking; the buttons and the chronometer change later, through the device
			// callback.
			if (!seeking) {
				if (startInventory()) {
					Log.e(TAG, "+++++++++++++Start");
				}
			} else {
				if (stopInventory()) {
					Log.e(TAG, "-------------Stop");
				}
			}
			break;
		case R.id.btn_select_get:
			FilterCond mGetCond = uhfDevice.getFilterCond();
			if (null != mGetCond) {
				selectEdit.setText(mGetCond.getId());
				selectOffsetEdit.setText("" + mGetCond.floffset);
				selectLenEdit.setText("" + mGetCond.fllen);
			}
			break;
		case R.id.btn_select_set:
			// Select set
			String filterString = selectEdit.getText().toString();
			String filterOffset = selectOffsetEdit.getText().toString();
			String filterLen = selectLenEdit.getText().toString();
			// All three fields are required; a NumberFormatException from the EPC text shows a
			// toast and leaves the switch without sending anything, and epclen is the length of
			// the converted bytes.
			if (!filterString.isEmpty() && !filterOffset.isEmpty() && !filterLen.isEmpty()) {
				try {
					cond.epc = EPC.stringToByteArray(filterString);
				} catch (NumberFormatException e) {
					ToastUtil.showToast(context, getString(R.string.parameterisnot_correct));
					break;
				}
				cond.epclen = cond.epc.length;
				cond.floffset = Integer.parseInt(filterOffset);
				cond.fllen = Integer.parseInt(filterLen);
				Log.e(TAG, "+++++++++++++select_set epclen = " + cond.epclen);
				if (!uhfDevice.setFilterCond(cond)) {
					ToastUtil.showToast(context, getString(R.string.set_fail));
				}
			} else {
				ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
			}
			break;
		// The count comes from a field limited to 9 characters; it is sent to the device only when
		// not empty.
		case R.id.btn_offline:
			// 离线盘点
            String num = offlineNumEdit.getText().toString();
            if (!num.isEmpty()) {
                offlineButton.setEnabled(false);
                stopOfflineButton.setEnabled(true);
                uhfDevice.getOffLineTags(Integer.parseInt(num));
            } else {
                ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
            }
            break;
		case R.id.btn_getofflinenum:
			// Writes the device's stored offline tag count into the field, so it can be used
			// directly as the count for the offline read.
			offlineNumEdit.setText("" + uhfDevice.getOffLineTagsCount());
			break;
		case R.id.btn_clear_offline:
			// The dialog cannot be cancelled by back or outside touches; only the confirm button
			// clears the device's offline tags.
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(getString(R.string.message_clear));
			dialog.setCancelable(false);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.msg_confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					uhfDevice.clearOffLineTags();
				}

			});

			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			dialog.show();
			break;
		// Restores the offline buttons at once, without waiting for any report from the device.
		case R.id.btn_stopoffline:
			offlineButton.setEnabled(true);
			stopOfflineButton.setEnabled(false);
			uhfDevice.stopGetOffLineTags();
			break;
		default:
			break;
		}
		
	}

	/**
	 * settings and uhfDevice are set before bindViews, whose text watcher writes to settings;
	 * tagStore is set afterwards and is first used by later clicks and messages.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: new View");

        rootView = inflater.inflate(R.layout.fragment_seek, null);
        context = rootView.getContext();

		tagHelper = new SledHelper(context);
		settings = AppConfig.getInstance(context);
		uhfDevice = UhfDevice.getInstance(context);
		bankNames = context.getResources().getStringArray(R.array.msg_bank_choose);
		seeking = false;
		bindViews();

		secondaryHelper = new SledHelper(context);
		tagStore = TagCache.getInstance(context);

		// 获取休眠模式
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Partial lock: the CPU keeps running while the screen may turn off; it is acquired on a
		// trigger start.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seek_fragment");
		// Not counted, so one release undoes any number of start reports.
		wakeLock.setReferenceCounted(false);

		ReaderControl.setActive(true);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Only drops the references; the receivers were already unregistered in onPause.
		tagRefreshReceiver = null;
		uhfServiceReceiver = null;
        Log.i(TAG, "******onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "******onPause111");
        ReaderControl.setActive(false);
        ReaderControl.setReading(true);
        if (uhfDevice == null) {
            uhfDevice = UhfDevice.getInstance(context);
        }

		if (seeking) {
			stopInventory();
			seekContinueButton.setEnabled(true);
			seekOnceButton.setEnabled(true);
			updateTotal();
			seeking = false;
			// The callback that would report the stop is unregistered below, so the radios,
			// the start label and the chronometer are reset here.
			uiHandler.sendEmptyMessage(msgStop);
		}

        if (tagRefreshReceiver == null) {
            tagRefreshReceiver = new TagRefreshReceiver();
        }
        if (uhfServiceReceiver == null) {
            uhfServiceReceiver = new UhfServiceReceiver();
        }
        // 注销注册广播 (paired with the registrations in onResume)
        context.unregisterReceiver(tagRefreshReceiver);
        context.unregisterReceiver(uhfServiceReceiver);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // After this the device's stop and tag reports no longer reach this screen until
        // ParamReadThread registers the callback again.
        uhfDevice.unregisterUhfCallback(uhfCallback);
        Log.i(TAG, "******onPause222");
        super.onPause();
    }

    @Override
    public void onResume() {
        // updateMode applies the radios as they stand; message 2 from ParamReadThread may check
        // another radio afterwards and apply it again.
        super.onResume();
        Log.i(TAG, "******onResume1111");
        new ParamReadThread().start();
        ReaderControl.setActive(true);
        ReaderControl.setReading(true);

        try {
            if (uhfDevice == null)
				uhfDevice = UhfDevice.getInstance(context);
            LogUtil.logInfo("EPC", "uhf open");

        } catch (Exception e) {
            e.printStackTrace();
        }
        updateMode();

		if (tagRefreshReceiver == null) {
			tagRefreshReceiver = new TagRefreshReceiver();
		}
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(settings.devBroadcast);
		filter2.addAction(settings.devBroadcastOnce);
		context.registerReceiver(tagRefreshReceiver, filter2);

		// 服务运行状态
		if (uhfServiceReceiver == null) {
			uhfServiceReceiver = new UhfServiceReceiver();
		}
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.brivavio.uhftool.service.BT");
		// 盘点状态
		filter1.addAction("com.brivavio.uhftool.service.start");
		filter1.addAction("com.brivavio.uhftool.service.stop");
		context.registerReceiver(uhfServiceReceiver, filter1);

        Log.i(TAG, "******onResume2222");

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

	}

	/**
	 * A "keyDown" event stops a running scan by clicking the continue button; while idle it is
	 * ignored.
	 */
	public void onKeyEvent(String keyDown) {
		if (keyDown.equals("keyDown")) {
			Log.e(TAG, "onMessageEvent: KeyDown");
			if (seeking)
				seekContinueButton.performClick();
		}
	}

	/**
	 * Reads device parameter 4 off the UI thread and hands the value to uiHandler as message 2.
	 */
	private class ParamReadThread extends Thread {

		@Override
		public void run() {
			// 获取功能参数
			int functionParam = uhfDevice.getSledParam(4);
			LogUtil.logInfo(TAG, "onResume function: " + functionParam);
			Message msg = Message.obtain();
			msg.obj = functionParam;
			msg.what = 2;
			uiHandler.sendMessage(msg);

			// Registered on the UI thread after message 2, and only if no pause came during the
			// read above, as onPause has already unregistered it then.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isResumed()) {
						uhfDevice.registerUhfCallback(uhfCallback);
					}
				}
			});
		}

	}

}
