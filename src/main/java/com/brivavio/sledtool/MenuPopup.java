/*
 * Builds a dropdown over an activity with three actions: open a barcode scanner, show the reader's
 * battery state, or shut the reader down and close the activity. The constructor fills the shared
 * menu map, inflates the popup layout, binds MenuAdapter to its list and routes list clicks by
 * position, so positions 0–2 must match the map's keys. Labels and dialog text come from the
 * activity's resources; the device and config objects come from their getInstance calls.
 */
package com.brivavio.sledtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.brivavio.sleduhf.BatteryInfo;
import com.brivavio.sleduhf.UhfDevice;

import java.util.HashMap;
import java.util.Map;

public class MenuPopup extends PopupWindow {

    /**
     * Holds the latest getBatteryInfo result from the battery item, which may be null.
     */
    BatteryInfo batteryInfo;
    /**
     * activity is this popup's own; the map is static. Each new popup re-puts keys 0–2, so the map
     * keeps three entries, with labels from the latest activity's resources.
     */
    private Activity activity;
    private static Map<Integer, PopupItem> menuItems = new HashMap<Integer, PopupItem>();

    private ListView menuList;
    private LayoutInflater inflater;

    private View contentView;

    UhfDevice device;
    AppConfig settings;

    public MenuPopup(Activity context) {
        activity = context;

        settings = AppConfig.getInstance(context);
        menuItems.put(0, new PopupItem(activity.getResources().getString(R.string.msg_camera)));
        menuItems.put(1, new PopupItem(activity.getResources().getString(R.string.msg_bat)));
        menuItems.put(2, new PopupItem(activity.getResources().getString(R.string.msg_exit)));

        if (device == null) {
            device = UhfDevice.getInstance(context);
        }
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup, null);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        menuList = (ListView) contentView.findViewById(R.id.lst_settings);
        menuList.setAdapter(new MenuAdapter());

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Positions match the map keys 0–2 put in the constructor, because MenuAdapter
                // reads items by position.
                switch (position) {
                    case 0:
                        openScanner();
                        dismiss();
                        break;
                    case 1:
                        // Battery info is read only after inventory stops; if inventoryStop
                        // returns false, nothing is shown and the popup stays open.
                        if (device.inventoryStop()) {

                            batteryInfo = device.getBatteryInfo();
                            String displayText = "";
                            if (batteryInfo != null) {
                                int level = batteryInfo.level;
                                int voltage = batteryInfo.voltage;
                                int current = batteryInfo.current;
                                float temperature = batteryInfo.temperature;

                                // Builds one line per value with its unit, so level 80 and voltage
                                // 3900 give lines ending "80%" and "3900mV"; the temperature line
                                // gets no unit.
                                displayText = activity.getResources().getString(R.string.capacity)
                                        + "：" + level + "%\n"
                                        + activity.getResources().getString(R.string.voltage)
                                        + "：" + voltage + "mV\n"
                                        + activity.getResources().getString(R.string.current)
                                        + "：" + current + "mA\n"
                                        + activity.getResources().getString(R.string.msg_tmp)
                                        + "：" + temperature;
                            } else {
                                // A null battery result shows the connection message instead of
                                // values.
                                displayText = activity.getResources()
                                        .getString(R.string.message_connect);
                            }
                            new AlertDialog.Builder(activity)
                                    .setTitle(
                                            activity.getResources().getString(
                                                    R.string.battery_info))
                                    .setMessage(displayText)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setPositiveButton(
                                            activity.getResources().getString(
                                                    R.string.msg_confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            })
                                    .create().show();
                            // The popup is dismissed after the dialog is shown, and only on the
                            // path where inventoryStop succeeded.
                            dismiss();
                        }
                        break;
                    case 2:
                        // Exit first resets the stored "connmode" value to 0; the 100 ms sleep
                        // that follows blocks the UI thread before teardown.
                        settings.setValue("connmode", 0);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Teardown runs in a fixed order: mark disconnected, stop inventory,
                        // disconnect, close USB, stop the service started through
                        // ServiceController, then finish the activity.
                        ReaderControl.setConnected(false);
                        device.inventoryStop();
                        device.disconnect();
                        device.closeUsb();
                        ServiceController.getInstance().stopService(activity.getApplicationContext());
                        activity.finish();
                        break;
                }
            }
        });

        this.setContentView(contentView);
        // Width is half the screen width plus 30 px; on a 1080 px wide screen that is 540 + 30 =
        // 570 px.
        this.setWidth(width / 2 + 30);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // A transparent background (color 0) is set, so the popup draws no frame of its own behind
        // the inflated layout.
        this.setBackgroundDrawable(new ColorDrawable(0));
        // Dismiss when the touch is released above the popup's content
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The threshold is pop_layout's top offset within its parent; a release at y 40
                // with a top of 100 dismisses, one at y 150 does not.
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on contentView, including those that do not
                // dismiss.
                return true;
            }
        });
    }

    public void openScanner() {
        Intent intent = new Intent(activity, CaptureActivity.class);
        // Request code 4 is the value the activity receives in onActivityResult when the scanner
        // returns.
        activity.startActivityForResult(intent, 4);
    }

    /**
     * Lists the shared map's entries by position, relying on the keys being exactly 0 to size
     * minus 1.
     */
    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int index) {
            return menuItems.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup group) {
            PopupItem item = menuItems.get(index);
            // A fresh row view is inflated on every call; the recycled view argument is not
            // reused.
            View itemView = inflater.inflate(R.layout.poputpitem, null);
            TextView itemText = (TextView) itemView
                    .findViewById(R.id.txt_popumtext);
            itemText.setText(item.getText());
            return itemView;
        }

    }
}
