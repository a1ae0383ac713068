/*
 * Lets the user pick a tag ID gathered by the inventory screen and run read, write, block write,
 * block erase, kill, lock and unlock on it, with one worker thread doing the device work. Clicks
 * on the UI thread check the fields and offer a command code into a one-slot queue.
 * ReadWriteRunnable takes each code and calls the matching private method, which reads the target
 * and fields at that moment and posts a result code to resultHandler for a toast or the read data.
 * onResume starts the worker and onPause stops and joins it.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavio.sleduhf.EPC;
import com.brivavio.sleduhf.UhfDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class ReadWriteFragment extends Fragment implements View.OnClickListener {
    /**
     * Worker for the current resume; set to null once onPause has joined it, and a new one is made
     * from worker on each onResume.
     */
    private Thread thread;
    /**
     * Checked by the worker only between commands; set in onPause and cleared in onResume before
     * the new thread starts.
     */
    private boolean stopRequested;

    View rootView;

    /**
     * IDs copied from the inventory fragment's EPC list once, in initViews; later changes to that
     * list do not reach the spinner until the view is rebuilt.
     */
    private List<String> epcIds;
    RelativeLayout epcSpinnerLayout;
    Spinner epcSpinner;
    TextView bankTextView;
    EditText startAddressEdit;
    EditText lengthEdit;
    EditText passwordEdit;
    Button readButton;
    Button writeButton;
    Button clearButton;
    Button blockWriteButton;
    Button blockEraseButton;
    Button killButton;
    EditText readContentEdit;

    /**
     * Index into bankStrs, sent to the helpers as its decimal string; starting at 3 means the bank
     * array needs at least four entries or initViews fails on its first setText.
     */
    int bankSelect = 3;
    UhfDevice device;
    /**
     * Holds at most one pending command, so a second offer fails while the first still waits to be
     * taken.
     */
    private ArrayBlockingQueue<Integer> commandQueue;
    SeekFragment epcHolder;
    private Runnable worker;
    /**
     * Command codes for commandQueue; EXIT matches no case in the worker and only wakes a blocked
     * take so the loop can see stopRequested.
     */
    private static final int READ = 1;
    private static final int WRITE = 2;
    private static final int BLOCKWRITE = 3;
    private static final int BLOCKERASE = 4;
    private static final int KILL = 5;
    private static final int LOCK = 6;
    private static final int UNLOCK = 7;
    private static final int EXIT = 0;

    public boolean ready = false;
    /**
     * Set by the worker only while a command runs; onClick returns at once while it is true.
     */
    public boolean operating = false;
    String[] bankStrs;
    Context context;
    SledHelper tagFormatter;

    SledHelper tagHelper;
    String epc = "";

    /**
     * Runs on the Looper of the thread that constructs the fragment. The tens digit names the
     * operation in the same order as the command codes (1 read up to 7 unlock) and the units digit
     * is 0 for success, 1 for failure, e.g. 41 is a failed block erase; other codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 10: {
                    // The worker allocates a new buffer for each read, so a later read cannot
                    // overwrite the array this message carries.
                    byte[] data = (byte[]) msg.obj;
                    // The count formatted is the length the read was sent with (arg1), whatever
                    // the length field holds by now.
                    readContentEdit
                            .setText(tagFormatter
                                    .format(HexUtils.toHexStringSep(data,
                                            msg.arg1, " "), true));
                    Toast.makeText(context, context.getResources().getString(R.string.msg_read_success), Toast.LENGTH_SHORT).show();
                }
                break;
                case 11:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_read_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 20:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_write_success),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 21:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_write_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 30: {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_blockwrite_success),
                            Toast.LENGTH_SHORT).show();
                }
                break;
                case 31:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_blockwrite_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 40:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_blockerase_success),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 41:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_blockerase_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 50:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_kill_success),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 51:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_kill_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 60:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_lock_success),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 61:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_lock_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 70:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_unlock_success),
                            Toast.LENGTH_SHORT).show();

                    break;
                case 71:
                    Toast.makeText(context, context.getResources().getString(R.string.msg_unlock_fail),
                            Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };
    AppConfig settings;
    TagCache tagCache;

    /**
     * Body of every worker thread: blocks in take until a code arrives, runs it synchronously,
     * then loops; since the stop flag is read only before each take, a command in progress always
     * finishes before the thread ends.
     */
    class ReadWriteRunnable implements Runnable {

        @Override
        public void run() {
            // thread task loop
            while (!stopRequested) {
                try {
                    // wait for command
                    int cmd = commandQueue.take();
                    // Set only after take returns, so onClick's guard covers the running command,
                    // not one still waiting in the queue.
                    operating = true;
                    switch (cmd) {
                        // read tag
                        case READ:
                            readTag();
                            break;
                        // write tag
                        case WRITE:
                            writeTag();
                            break;
                        // block write tag
                        case BLOCKWRITE:
                            blockWriteTag();
                            break;
                        // block erase tag
                        case BLOCKERASE:
                            blockEraseTag();
                            break;
                        // kill tag
                        case KILL:
                            killTag();
                            break;
                        // apply lock
                        case LOCK:
                            applyLock();
                            break;
                        // apply unlock
                        case UNLOCK:
                            applyUnlock();
                            break;
                    }
                    operating = false;

                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes round again and ends only if
                    // stopRequested is set.
                    e.printStackTrace();
                }

            }
            Log.e("UHFReadWrite", "ReadWriteRunnable: exit");

        }

    }

    /**
     * read EPC tag
     */
    private void readTag() {

        byte[] data = new byte[256];
        String length = lengthEdit.getText().toString();
        // Every field is read here on the worker when the command runs, so text changed between
        // the click and this call is what gets sent; epc was set by isTargetSelected during the
        // click.
        if (tagHelper.readTag(epc, passwordEdit.getText().toString(), String.valueOf(bankSelect),
                startAddressEdit.getText().toString(), length, data)) {
            Message msg = Message.obtain();
            msg.obj = data;
            msg.arg1 = Integer.parseInt(length);
            msg.what = 10;
            resultHandler.sendMessage(msg);
        } else {
            resultHandler.sendEmptyMessage(11);
        }
    }

    /**
     * write EPC tag
     */
    private void writeTag() {

        // Sends the content box text as the data; unlike read, onClick makes no zero-length check
        // before queuing a write.
        if (tagHelper.writeTag(epc, passwordEdit.getText().toString(), String.valueOf(bankSelect),
                startAddressEdit.getText().toString(), lengthEdit.getText().toString(),
                readContentEdit.getText().toString())) {
            resultHandler.sendEmptyMessage(20);
        } else {
            resultHandler.sendEmptyMessage(21);
        }
    }

    /**
     * block write EPC tag
     */
    private void blockWriteTag() {

        // Same inputs as writeTag; only the helper call and the result codes 30 and 31 differ.
        if (tagHelper.blockWriteTag(epc, passwordEdit.getText().toString(), String.valueOf(bankSelect),
                startAddressEdit.getText().toString(), lengthEdit.getText().toString(),
                readContentEdit.getText().toString())) {
            resultHandler.sendEmptyMessage(30);
        } else {
            resultHandler.sendEmptyMessage(31);
        }
    }

    /**
     * block erase EPC tag
     */
    private void blockEraseTag() {

        // No data is sent; the erased range comes from the start address and length fields alone.
        if (tagHelper.blockEraseTag(epc, passwordEdit.getText().toString(), String.valueOf(bankSelect),
                startAddressEdit.getText().toString(), lengthEdit.getText().toString())) {
            resultHandler.sendEmptyMessage(40);
        } else {
            resultHandler.sendEmptyMessage(41);
        }
    }

    /**
     * kill EPC tag
     */
    private void killTag() {

        // Only the target and password are sent, though onClick still requires the address and
        // length fields to be non-empty before it queues a kill.
        if (tagHelper.killTag(epc, passwordEdit.getText().toString())) {
            resultHandler.sendEmptyMessage(50);
        } else {
            resultHandler.sendEmptyMessage(51);
        }
    }

    RadioGroup lockRadioGroup;
    RadioButton epcLockRadio;
    RadioButton tidLockRadio;
    RadioButton userLockRadio;
    RadioButton passwordLockRadio;
    Button lockButton;
    Button unlockButton;
    /**
     * Both stay -1 until a lock radio is clicked, so a lock or unlock before then fails without
     * calling the device; each radio sets the pair together, e.g. the EPC radio gives mask 0x0b
     * and type 1.
     */
    int lockMask = -1;
    int lockType = -1;
    private static final String TAG = "UHFReadWrite";

    /**
     * Sends lockMask, which is set by the lock radio buttons. As in SledHelper, a password that is
     * not 8 characters long sends nothing and fails, and so does a lock with no radio chosen yet.
     */
    private void applyLock() {
        if (passwordEdit.getText().length() == 8 && lockMask != -1
                && device.lockTag(HexUtils.hexToBytes(epc),
                HexUtils.hexToBytes(passwordEdit.getText().toString()), lockMask)) {
            resultHandler.sendEmptyMessage(60);
        } else {
            resultHandler.sendEmptyMessage(61);
        }
    }

    /**
     * Passes lockType rather than lockMask to the same device call, e.g. 1 after the EPC radio
     * instead of 0x0b; the password-length and no-selection checks match applyLock.
     */
    private void applyUnlock() {
        if (passwordEdit.getText().length() == 8 && lockType != -1
                && device.lockTag(HexUtils.hexToBytes(epc),
                HexUtils.hexToBytes(passwordEdit.getText().toString()), lockType)) {
            resultHandler.sendEmptyMessage(70);
        } else {
            resultHandler.sendEmptyMessage(71);
        }
    }

    /**
     * Shows bankStrs as a single-choice list with the current bank pre-checked; Cancel leaves
     * bankSelect unchanged.
     */
    private void showBankDialog() {
        AlertDialog.Builder bank_dialog = new AlertDialog.Builder(context);
        bank_dialog.setNegativeButton(getResources().getString(R.string.msg_cancel), null);
        bank_dialog.setSingleChoiceItems(bankStrs, bankSelect, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Bounds-checks the index before using it on bankStrs; a valid pick updates the
                // label and closes the dialog at once, with no confirm button.
                if (which > -1 && which < bankStrs.length) {
                    bankSelect = which;
                    bankTextView.setText(bankStrs[bankSelect]);
                    dialog.cancel();
                }
            }
        });
        AlertDialog dialog = bank_dialog.create();
        dialog.show();
    }

    /**
     * Binds the widgets, sets the defaults (start 0, length 2, eight-zero password) and fills the
     * target spinner; needs rootView, bankStrs and epcHolder set first, as onCreateView does.
     */
    private void initViews() {
        epcSpinnerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_target);
        epcSpinner = (Spinner) rootView.findViewById(R.id.sp_target);
        bankTextView = (TextView) rootView.findViewById(R.id.tv_bank);
        bankTextView.setOnClickListener(this);
        bankTextView.setText(bankStrs[bankSelect]);

        startAddressEdit = (EditText) rootView.findViewById(R.id.et_address);
        startAddressEdit.setText("0");
        lengthEdit = (EditText) rootView.findViewById(R.id.et_lenth);
        // At most 9 digits, so the read's length check in onClick parses it as an int.
        lengthEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
        lengthEdit.setText("2");

        passwordEdit = (EditText) rootView.findViewById(R.id.et_password);
        passwordEdit.setText("00000000");
        readButton = (Button) rootView.findViewById(R.id.bt_read);
        readButton.setOnClickListener(this);
        writeButton = (Button) rootView.findViewById(R.id.bt_write);
        writeButton.setOnClickListener(this);
        clearButton = (Button) rootView.findViewById(R.id.bt_clear);
        clearButton.setOnClickListener(this);
        blockWriteButton = (Button) rootView.findViewById(R.id.bt_blockwrite);
        blockWriteButton.setOnClickListener(this);
        blockEraseButton = (Button) rootView.findViewById(R.id.bt_blockerase);
        blockEraseButton.setOnClickListener(this);
        killButton = (Button) rootView.findViewById(R.id.bt_kill);
        killButton.setOnClickListener(this);
        readContentEdit = (EditText) rootView.findViewById(R.id.et_read_content);
        lockRadioGroup = (RadioGroup) rootView.findViewById(R.id.rg_lock);
        epcLockRadio = (RadioButton) rootView.findViewById(R.id.rb_lock_epc);
        epcLockRadio.setOnClickListener(this);
        tidLockRadio = (RadioButton) rootView.findViewById(R.id.rb_lock_tid);
        // The TID radio starts disabled, so the user cannot choose mask 0x0c from this screen.
        tidLockRadio.setEnabled(false);
        tidLockRadio.setOnClickListener(this);
        userLockRadio = (RadioButton) rootView.findViewById(R.id.rb_lock_user);
        userLockRadio.setOnClickListener(this);
        passwordLockRadio = (RadioButton) rootView.findViewById(R.id.rb_lock_psw);
        passwordLockRadio.setOnClickListener(this);
        lockButton = (Button) rootView.findViewById(R.id.bt_lock);
        lockButton.setOnClickListener(this);
        unlockButton = (Button) rootView.findViewById(R.id.bt_unlock);
        unlockButton.setOnClickListener(this);
        epcIds = new ArrayList<>();
        // A null or empty inventory list leaves the spinner empty, and every target check then
        // fails.
        if (epcHolder.epcs != null && epcHolder.epcs.size() > 0) {
            for (EPC item : epcHolder.epcs) {
                epcIds.add(item.getId());
            }
        }
        epcAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, epcIds);
        epcAdapter.setDropDownViewResource(R.layout.epc_spinner_item);
        epcSpinner.setAdapter(epcAdapter);

    }

    private ArrayAdapter<String> epcAdapter;

    /**
     * Copies the spinner's selected ID into epc, the field the worker sends, as a side effect;
     * returns false for an empty adapter or an empty ID.
     */
    public boolean isTargetSelected() {
        if (!epcAdapter.isEmpty()) {
            epc = epcSpinner.getSelectedItem().toString();
            if (!epc.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Checked before the switch, so while a command runs even Clear, the bank label and the
        // lock radios do nothing and lockMask and lockType keep their values.
        if (operating) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_bank:
                showBankDialog();
                break;
            case R.id.bt_read:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(startAddressEdit.getText()) || TextUtils.isEmpty(lengthEdit.getText())
                        || TextUtils.isEmpty(passwordEdit.getText())) {

                    Toast.makeText(context, context.getResources().getString(R.string.value_cannot_empty),
                            Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(lengthEdit.getText().toString()) == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_lenth), Toast.LENGTH_SHORT)
                            .show();
                    readContentEdit.setText("");
                } else {
                    // offer does not wait: if a command already fills the slot it returns false,
                    // the result is ignored and the click is dropped.
                    commandQueue.offer(READ);
                }
                break;
            case R.id.bt_write:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(startAddressEdit.getText()) || TextUtils.isEmpty(lengthEdit.getText())
                        || TextUtils.isEmpty(passwordEdit.getText())) {

                    Toast.makeText(context, context.getResources().getString(R.string.value_cannot_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    commandQueue.offer(WRITE);
                }
                break;
            case R.id.bt_clear:
                readContentEdit.setText("");
                break;
            case R.id.bt_blockwrite:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(startAddressEdit.getText()) || TextUtils.isEmpty(lengthEdit.getText())
                        || TextUtils.isEmpty(passwordEdit.getText())) {

                    Toast.makeText(context, context.getResources().getString(R.string.value_cannot_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    commandQueue.offer(BLOCKWRITE);
                }
                break;
            case R.id.bt_blockerase:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(startAddressEdit.getText()) || TextUtils.isEmpty(lengthEdit.getText())
                        || TextUtils.isEmpty(passwordEdit.getText())) {

                    Toast.makeText(context, context.getResources().getString(R.string.value_cannot_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    commandQueue.offer(BLOCKERASE);
                }
                break;
            case R.id.bt_kill:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(startAddressEdit.getText()) || TextUtils.isEmpty(lengthEdit.getText())
                        || TextUtils.isEmpty(passwordEdit.getText())) {

                    Toast.makeText(context, context.getResources().getString(R.string.value_cannot_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    commandQueue.offer(KILL);
                }
                break;
            case R.id.rb_lock_epc:
                epcLockRadio.setChecked(true);
                // Each lock radio sets both codes together; applyLock sends lockMask and
                // applyUnlock sends lockType.
                lockMask = 0x0b;
                lockType = 1;
                break;
            case R.id.rb_lock_tid:
                tidLockRadio.setChecked(true);
                lockMask = 0x0c;
                lockType = 2;
                break;
            case R.id.rb_lock_user:
                userLockRadio.setChecked(true);
                lockMask = 0x0d;
                lockType = 3;
                break;
            case R.id.rb_lock_psw:
                passwordLockRadio.setChecked(true);
                lockMask = 0x0a;
                lockType = 0;
                break;
            case R.id.bt_lock:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Lock and unlock skip the empty-field checks; the password length and radio
                // choice are checked on the worker, which reports failure as 61 or 71.
                commandQueue.offer(LOCK);
                break;
            case R.id.bt_unlock:
                if (!isTargetSelected()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_target_epc),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                commandQueue.offer(UNLOCK);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: new View");
        // Inflated with no parent; the view's context then serves every toast, dialog and resource
        // lookup in this fragment.
        rootView = inflater.inflate(R.layout.fragment_readwrite, null);
        context = rootView.getContext();
        tagHelper = new SledHelper(context);
        settings = AppConfig.getInstance(context);
        device = UhfDevice.getInstance(context);
        bankStrs = context.getResources().getStringArray(R.array.msg_bank_choose);
        ready = false;
        // Must come before initViews, which reads this fragment's epcs list; the cast fails if the
        // factory returns another type for that id.
        epcHolder = (SeekFragment) FragmentFactory.getFragment(R.id.rb_inventory);
        initViews();
        // Second helper, used only by resultHandler to format read data.
        tagFormatter = new SledHelper(context);

        tagCache = TagCache.getInstance(context);
        return rootView;
    }

    /**
     * Set the flag, then offer EXIT so a take blocked on an empty queue returns and the loop ends.
     * If a command is still queued, EXIT is dropped, but the worker runs that command and then
     * sees the flag; either way join waits on the UI thread for any command in progress.
     */
    @Override
    public void onPause() {
        // pause reading
        ReaderControl.setPaused(true);
        try {
            stopRequested = true;
            commandQueue.offer(EXIT);
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            thread = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume reading
        ReaderControl.setPaused(false);
        // The queue is cleared because EXIT can be left over, e.g. offered while a read ran, so
        // the old worker ended without taking it; left in place it would fill the one slot and the
        // first click's offer would fail.
        stopRequested = false;
        // clear queue
        commandQueue.clear();
        // Each resume starts a new Thread over the one shared worker Runnable; onPause joins the
        // previous thread, so they do not run together.
        thread = new Thread(worker);
        thread.start();
    }

    /**
     * Writes nothing and does not call super, so this fragment adds nothing to outState;
     * onCreateView sets every default again each time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    public ReadWriteFragment() {
        super();
        // One slot with fair ordering; the queue exists before the first onResume clears it.
        commandQueue = new ArrayBlockingQueue<>(1, true);
        stopRequested = false;
        worker = new ReadWriteRunnable();
    }
}
