/*
 * Shows barcodes decoded by the UHF device in a scrolling list and drives the device's offline
 * barcode mode. Decode results arrive through a UhfCallback, registered only between onResume and
 * onPause, which posts them to a Handler; the handler passes them to addResult, which cleans the
 * text, updates the shared list and plays feedback. The list and its adapter are static, so every
 * instance of the fragment shows the same results. Radio buttons toggle the offline controls,
 * whose buttons call the device's offline barcode methods directly.
 */
package com.brivavio.sledtool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivavio.sleduhf.DecodeInfo;
import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfCallback;
import com.brivavio.sleduhf.UhfDevice;

import java.util.LinkedList;
import java.util.List;

public class ScanFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so results outlive a fragment instance and are shared by all; each synchronized
     * block that adds or clears locks only the fragment calling it.
     */
    private static List<String> scanResults = new LinkedList<String>();
    private ListView listView;
    /**
     * Created once by the first initViews and then reused; being an inner class, it keeps that
     * first fragment's inflater for getView.
     */
    private static ScanListAdapter adapter;
    private Button clearButton;
    private AppConfig settings;
    private LayoutInflater inflater;
    /**
     * Feedback player from TagCache.getInstance, triggered once per added result.
     */
    TagCache scanFeedback;

    UhfDevice device;
    private AlertDialog confirmDialog;

    View rootView;

    RadioButton onlineRadio;
    RadioButton offlineRadio;
    LinearLayout offlineLayout;
    Button startOfflineButton;
    Button stopOfflineButton;
    Button getCountButton;
    Button clearOfflineButton;
    EditText offlineCountInput;
    private Context context;

    /**
     * Message codes posted from the device callback to the handler; the values only need to differ
     * from each other.
     */
    private final int MSG_SCAN_RESULT = 500;
    private final int MSG_OFFLINE_STARTED = 600;
    private final int MSG_OFFLINE_STOPPED = 700;

    /**
     * Inflates the layout, fetches the device and config singletons, wires every button and radio
     * to onClick, and starts with the offline controls hidden.
     */
    private View initViews(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_scan, null);
        context = rootView.getContext();
        device = UhfDevice.getInstance(context);

        if (settings == null) {
            settings = AppConfig.getInstance(context);
        }
        listView = (ListView) rootView.findViewById(R.id.lst_scanlist);

        // Reused across instances so the static list keeps a single adapter watching it.
        if (adapter == null) {
            adapter = new ScanListAdapter();
        }
        listView.setAdapter(adapter);
        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);

        onlineRadio = (RadioButton) rootView.findViewById(R.id.rb_barcode_online);
        onlineRadio.setOnClickListener(this);
        offlineRadio = (RadioButton) rootView.findViewById(R.id.rb_barcode_offline);
        offlineRadio.setOnClickListener(this);
        offlineLayout = (LinearLayout) rootView.findViewById(R.id.rl_barcodeoff);
        startOfflineButton = (Button) rootView.findViewById(R.id.btn_Boffline);
        startOfflineButton.setOnClickListener(this);
        stopOfflineButton = (Button) rootView.findViewById(R.id.btn_stopBoffline);
        stopOfflineButton.setOnClickListener(this);
        getCountButton = (Button) rootView.findViewById(R.id.btn_getbarcodeoffnum);
        getCountButton.setOnClickListener(this);
        clearOfflineButton = (Button) rootView.findViewById(R.id.btn_clear_barcodeoffline);
        clearOfflineButton.setOnClickListener(this);
        offlineCountInput = (EditText) rootView.findViewById(R.id.et_barcodeoffnum);
        // Nine digits cap the count at 999,999,999, below Integer.MAX_VALUE of 2,147,483,647.
        offlineCountInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});

        offlineLayout.setVisibility(View.GONE);
        startOfflineButton.setVisibility(View.GONE);
        stopOfflineButton.setVisibility(View.GONE);

        scanFeedback = TagCache.getInstance(context);

        return rootView;
    }

    /**
     * Clears the shared list and refreshes the view; does nothing before the adapter exists.
     */
    public void clearResults() {
        synchronized (this) {


            if (scanResults != null && adapter != null) {
                scanResults.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from the handler with a decoded barcode; initViews must have run first, because this
     * method uses settings, listView and the adapter.
     */
    public void addResult(String result, String code) {

        // When both flags are set, control characters are escaped first and the stripping pass
        // then runs on the escaped text.
        if (settings.convertInvisibleChars)
            result = HexUtils.escapeControlChars(result);
        if (settings.filterInvisibleChars)
            result = HexUtils.stripControlChars(result);


        synchronized (this) {
            scanResults.add(result);
            adapter.notifyDataSetChanged();
            scanFeedback.playFeedback();
            // Scrolls to the newest entry; after five adds the selection is index 4.
            if (scanResults.size() > 0)
                listView.setSelection(scanResults.size() - 1);
        }
    }

    /**
     * Keeps the inflater for ScanListAdapter rows before building the views.
     */
    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        return initViews(inflater);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The list is emptied each time the fragment is shown again, so results from before it was
        // hidden are dropped.
        if (!hidden) {
            clearResults();
        }
    }

    class ScanListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int index) {
            return scanResults.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @SuppressLint("InflateParams") @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {

            // Reuses the recycled row when given one, otherwise inflates scanlist, whose root must
            // be a TextView for the cast below.
            View itemView = view;
            if (view == null) {
                itemView = inflater.inflate(R.layout.scanlist, null);
            }

            TextView item = (TextView) itemView;
            item.setText(scanResults.get(index));

            return itemView;
        }
    }

    /**
     * Created on the thread that builds the fragment, so its messages run there; every UI update
     * from the callback goes through it.
     */
    @SuppressLint("HandlerLeak") Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_RESULT:
                    DecodeInfo info = (DecodeInfo) msg.obj;
                    addResult(info.barcode, info.codetype);
                    break;
                // Offline running disables start and enables stop; MSG_OFFLINE_STOPPED reverses
                // both.
                case MSG_OFFLINE_STARTED:
                    startOfflineButton.setEnabled(false);
                    stopOfflineButton.setEnabled(true);
                    break;
                case MSG_OFFLINE_STOPPED:
                    startOfflineButton.setEnabled(true);
                    stopOfflineButton.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Touches no views itself, only posts messages to the handler.
     */
    private UhfCallback callback = new UhfCallback() {

        @Override
        public void onDecodeComplete(DecodeInfo info) {
            Log.d("ScanFragment", "onDecodeComplete : " + info.barcode);
            // Message.obtain takes a message from the shared pool instead of allocating one per
            // decode.
            Message msg = Message.obtain();
            msg.obj = info;
            msg.what = MSG_SCAN_RESULT;
            handler.sendMessage(msg);
        }

        @Override
        public void onGetScanKeyMode(int mode) {
            // Mode 2 maps to the offline-started state and 3 to offline-stopped; any other mode
            // changes nothing.
            if (mode == 2) {
                handler.sendEmptyMessage(MSG_OFFLINE_STARTED);
            } else if (mode == 3) {
                handler.sendEmptyMessage(MSG_OFFLINE_STOPPED);
            }
        }

        // Tag, Bluetooth and connection events are ignored by this screen.
        @Override
        public void onGetTagsId(List<EPC> arg0) {
        }

        @Override
        public void onGetBtInfo(BluetoothDevice arg0) {
        }

        @Override
        public void onGetConnectStatus(int arg0) {
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                confirmDialog = new AlertDialog.Builder(v.getContext())
                        .setTitle(getResources().getString(R.string.prompt))
                        .setMessage(getResources().getString(R.string.clear))
                        .setPositiveButton(getResources().getString(R.string.msg_confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        clearResults();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.msg_cancel), null)
                        .create();
                // The clear dialog closes only through its buttons, and the list is cleared only
                // on confirm.
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.show();
                break;
            case R.id.rb_barcode_online:
                offlineLayout.setVisibility(View.GONE);
                startOfflineButton.setVisibility(View.GONE);
                stopOfflineButton.setVisibility(View.GONE);
                break;
            case R.id.rb_barcode_offline:
                offlineLayout.setVisibility(View.VISIBLE);
                startOfflineButton.setVisibility(View.VISIBLE);
                stopOfflineButton.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_Boffline:
                // Only empty input is rejected. The field holds at most 9 digits, so any other text
                // it holds parses as an int.
                String count = offlineCountInput.getText().toString();
                if (!count.isEmpty()) {
                    device.getOffLineBarcode(Integer.parseInt(count));
                } else {
                    ToastUtil.showToast(this.context, getString(R.string.value_cannot_empty));
                }
                break;
            case R.id.btn_stopBoffline:
                device.stopGetOffLineBarcode();
                break;
            case R.id.btn_getbarcodeoffnum:
                // Shows the device's stored offline barcode count in the same field, so pressing
                // start next uses that number unless it is edited.
                offlineCountInput.setText(device.getOffLineBarcodeCount() + "");
                break;
            case R.id.btn_clear_barcodeoffline:
                // Asks for confirmation before clearing the device's offline barcodes; its message
                // and button labels are literal strings rather than resources, and back cannot
                // cancel it.
                AlertDialog clearOfflineDialog = new AlertDialog.Builder(context).create();
                clearOfflineDialog.setMessage("是否确认清空");
                clearOfflineDialog.setCancelable(false);
                clearOfflineDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The device clear runs only on the positive button.
                                device.clearOffLineBarcode();
                            }
                        });
                clearOfflineDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                clearOfflineDialog.show();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The reader pause flag and callback registration change together here and are undone in
        // onResume, keeping both in step with the fragment's resumed state.
        ReaderControl.setPaused(true);
        device.unregisterUhfCallback(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        ReaderControl.setPaused(false);
        // Pairs with onPause, so decode results reach this fragment only while it is resumed.
        device.registerUhfCallback(callback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super runs only with a non-null bundle; with null nothing is saved.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }
}
