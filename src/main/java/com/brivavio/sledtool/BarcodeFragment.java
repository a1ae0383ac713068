/*
 * Shows the scanner's barcode settings as fifteen collapsible sections, each shown or hidden by
 * its own header button, and keeps them in step with the device through UhfDevice.getScanParams
 * and setScanParams. Opening a section reads the device's current values into that section's
 * switches and min/max fields. Flipping a switch writes 1 or 0 for one property id, and a
 * set-length button checks the two fields and writes them through applyScanRange. While onClick
 * fills a section, clickInProgress is held true so the switch changes it makes are not written
 * straight back. ReaderControl's scan flag is turned off while the view is shown and back on in
 * onPause.
 */
package com.brivavio.sledtool;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.brivavio.sleduhf.UhfDevice;

/**
 * One onClick and one onCheckedChanged serve every header button, set-length button and switch
 * that initViews registers, telling them apart by view id, so a new control needs both a listener
 * registration in initViews and a case in the matching switch statement.
 */
public class BarcodeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Set only in onCreateView; initViews looks up every control inside it, so it must be inflated
     * before initViews runs.
     */
    View rootView = null;
    /**
     * Raised for the whole of onClick so that switch changes made by setChecked while a section is
     * being filled return early in onCheckedChanged instead of writing the value just read back to
     * the device.
     */
    private boolean clickInProgress = false;
    /**
     * Taken from the inflated view; used to fetch the UhfDevice instance and to show every toast
     * from applyScanRange.
     */
    Context context;

    /**
     * Obtained in onCreateView before initViews, since the spinner listener and all click and
     * switch handlers call it without a null check.
     */
    UhfDevice uhfDevice;

    Button   code39Button;
    LinearLayout  code39Layout;
    Switch   code39Enable;
    EditText code39MinInput;
    EditText code39MaxInput;
    Button   code39SetLenButton;
    Switch   code39FullSwitch;
    Switch   code39StartSwitch;

    Button   code128Button;
    LinearLayout  code128Layout;
    Switch   code128Enable;
    Switch   code128Gs1Switch;
    Switch   code128IsbtSwitch;
    EditText code128MinInput;
    EditText code128MaxInput;
    Button   code128SetLenButton;

    Button   codeDmButton;
    LinearLayout  codeDmLayout;
    Switch   codeDmEnable;
    EditText codeDmMinInput;
    EditText codeDmMaxInput;
    Button   codeDmSetLenButton;

    Button   codeQrButton;
    LinearLayout  codeQrLayout;
    Switch   codeQrEnable;
    EditText codeQrMinInput;
    EditText codeQrMaxInput;
    Button   codeQrSetLenButton;

    Button  codeEanButton;
    LinearLayout  codeEanLayout;
    Switch   ean8Enable;
    Switch   ean13Enable;

    Button   upcButton;
    LinearLayout  upcLayout;
    Switch   upcaEnable;
    Switch   upceEnable;
    Switch   upce1Enable;

    Button   code25Button;
    LinearLayout  code25Layout;
    Switch   code25Enable;
    EditText code25MinInput;
    EditText code25MaxInput;
    Button   code25SetLenButton;

    Button   pdfButton;
    LinearLayout  pdfLayout;
    Switch   pdfEnable;
    EditText pdfMinInput;
    EditText pdfMaxInput;
    Button   pdfSetLenButton;

    Button   aztecButton;
    LinearLayout  aztecLayout;
    Switch   aztecEnable;
    EditText aztecMinInput;
    EditText aztecMaxInput;
    Button   aztecSetLenButton;

    Button   code93Button;
    LinearLayout  code93Layout;
    Switch   code93Enable;
    EditText code93MinInput;
    EditText code93MaxInput;
    Button   code93SetLenButton;

    Button   code11Button;
    LinearLayout  code11Layout;
    Switch   code11Enable;
    EditText code11MinInput;
    EditText code11MaxInput;
    Button   code11SetLenButton;
    /**
     * Holds the five check-mode labels for code11CheckSpinner; a label's position is written as
     * the property value, so their order in initViews is part of the device contract.
     */
    private ArrayAdapter<String> spinnerAdapter;
    Spinner  code11CheckSpinner;

    Button   codabarButton;
    LinearLayout  codabarLayout;
    Switch   codabarEnable;
    EditText codabarMinInput;
    EditText codabarMaxInput;
    Button   codabarSetLenButton;

    Button   msiButton;
    LinearLayout  msiLayout;
    Switch   msiEnable;
    EditText msiMinInput;
    EditText msiMaxInput;
    Button   msiSetLenButton;

    Button   rssButton;
    LinearLayout  rssLayout;
    Switch   rssEnable;

    Button   maxiButton;
    LinearLayout  maxiLayout;
    Switch   maxiEnable;
    EditText maxiMinInput;
    EditText maxiMaxInput;
    Button   maxiSetLenButton;

    /**
     * Each flag mirrors whether its section layout is visible: onClick flips the flag and the
     * visibility together, and onCheckedChanged writes a switch change only when its section's
     * flag is true.
     */
    boolean  code39Open   = false;
    boolean  code128Open  = false;
    boolean  codeDmOpen   = false;
    boolean  codeQrOpen   = false;
    boolean  eanOpen      = false;
    boolean  upcOpen      = false;
    boolean  code25Open   = false;
    boolean  pdfOpen      = false;
    boolean  aztecOpen    = false;
    boolean  code93Open   = false;
    boolean  code11Open   = false;
    boolean  codabarOpen  = false;
    boolean  msiOpen      = false;
    boolean  rssOpen      = false;
    boolean  maxiOpen     = false;

    private static final String  TAG = "BarcodeFragment";

    /**
     * Binds every control from rootView and registers this fragment as the listener. Header and
     * set-length buttons go to onClick and switches go to onCheckedChanged. The min/max EditTexts
     * get no listener and are read only when their set-length button is pressed. It must run after
     * rootView is inflated and uhfDevice is set.
     */
    private void  initViews() {
        // Each section follows the same pattern: a header button, a layout it shows or hides, an
        // enable switch, and for most sections a min field, a max field and a set-length button.
        code39Button=(Button)rootView.findViewById(R.id.btn_code39);
        code39Button.setOnClickListener(BarcodeFragment.this);
        code39Layout =(LinearLayout)rootView.findViewById(R.id.LL_code39);
        code39Enable=(Switch)rootView.findViewById(R.id.swt_code39_en);
        code39Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        code39MinInput=(EditText)rootView.findViewById(R.id.edt_code39_min);
        code39MaxInput=(EditText)rootView.findViewById(R.id.edt_code39_max);
        code39SetLenButton=(Button)rootView.findViewById(R.id.btn_code39_setlen);
        code39SetLenButton.setOnClickListener(BarcodeFragment.this);
        code39FullSwitch=(Switch)rootView.findViewById(R.id.swt_code39_full);
        code39FullSwitch.setOnCheckedChangeListener(BarcodeFragment.this);
        code39StartSwitch=(Switch)rootView.findViewById(R.id.swt_code39_start);
        code39StartSwitch.setOnCheckedChangeListener(BarcodeFragment.this);

        code128Button=(Button)rootView.findViewById(R.id.btn_code128);
        code128Button.setOnClickListener(BarcodeFragment.this);
        code128Layout =(LinearLayout)rootView.findViewById(R.id.LL_code128);
        code128Enable=(Switch)rootView.findViewById(R.id.swt_code128_en);
        code128Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        code128Gs1Switch=(Switch)rootView.findViewById(R.id.swt_code128_gs1);
        code128Gs1Switch.setOnCheckedChangeListener(BarcodeFragment.this);
        code128IsbtSwitch=(Switch)rootView.findViewById(R.id.swt_code128_isbt);
        code128IsbtSwitch.setOnCheckedChangeListener(BarcodeFragment.this);
        code128MinInput=(EditText)rootView.findViewById(R.id.edt_code128_min);
        code128MaxInput=(EditText)rootView.findViewById(R.id.edt_code128_max);
        code128SetLenButton=(Button)rootView.findViewById(R.id.btn_code128_setlen);
        code128SetLenButton.setOnClickListener(BarcodeFragment.this);

        codeDmButton=(Button)rootView.findViewById(R.id.btn_codeDM);
        codeDmButton.setOnClickListener(BarcodeFragment.this);
        codeDmLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeDM);
        codeDmEnable=(Switch)rootView.findViewById(R.id.swt_codeDM_en);
        codeDmEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        codeDmMinInput=(EditText)rootView.findViewById(R.id.edt_codeDM_min);
        codeDmMaxInput=(EditText)rootView.findViewById(R.id.edt_codeDM_max);
        codeDmSetLenButton=(Button)rootView.findViewById(R.id.btn_codeDM_setlen);
        codeDmSetLenButton.setOnClickListener(BarcodeFragment.this);

        codeQrButton=(Button)rootView.findViewById(R.id.btn_codeQR);
        codeQrButton.setOnClickListener(BarcodeFragment.this);
        codeQrLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeQR);
        codeQrEnable=(Switch)rootView.findViewById(R.id.swt_codeQR_en);
        codeQrEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        codeQrMinInput=(EditText)rootView.findViewById(R.id.edt_codeQR_min);
        codeQrMaxInput=(EditText)rootView.findViewById(R.id.edt_codeQR_max);
        codeQrSetLenButton=(Button)rootView.findViewById(R.id.btn_codeQR_setlen);
        codeQrSetLenButton.setOnClickListener(BarcodeFragment.this);


        codeEanButton=(Button)rootView.findViewById(R.id.btn_codeEAN);
        codeEanButton.setOnClickListener(BarcodeFragment.this);
        codeEanLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeEAN);
        ean8Enable=(Switch)rootView.findViewById(R.id.swt_codeEAN8_en);
        ean8Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        ean13Enable=(Switch)rootView.findViewById(R.id.swt_codeEAN13_en);
        ean13Enable.setOnCheckedChangeListener(BarcodeFragment.this);

        upcButton=(Button)rootView.findViewById(R.id.btn_codeUPC);
        upcButton.setOnClickListener(BarcodeFragment.this);
        upcLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeUPC);
        upcaEnable=(Switch)rootView.findViewById(R.id.swt_codeUPCA_en);
        upcaEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        upceEnable=(Switch)rootView.findViewById(R.id.swt_codeUPCE_en);
        upceEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        upce1Enable=(Switch)rootView.findViewById(R.id.swt_codeUPCE1_en);
        upce1Enable.setOnCheckedChangeListener(BarcodeFragment.this);

        code25Button=(Button)rootView.findViewById(R.id.btn_code25);
        code25Button.setOnClickListener(BarcodeFragment.this);
        code25Layout =(LinearLayout)rootView.findViewById(R.id.LL_code25);
        code25Enable=(Switch)rootView.findViewById(R.id.swt_code25_en);
        code25Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        code25MinInput=(EditText)rootView.findViewById(R.id.edt_code25_min);
        code25MaxInput=(EditText)rootView.findViewById(R.id.edt_code25_max);
        code25SetLenButton=(Button)rootView.findViewById(R.id.btn_code25_setlen);
        code25SetLenButton.setOnClickListener(BarcodeFragment.this);

        pdfButton=(Button)rootView.findViewById(R.id.btn_codePDF);
        pdfButton.setOnClickListener(BarcodeFragment.this);
        pdfLayout =(LinearLayout)rootView.findViewById(R.id.LL_codePDF);
        pdfEnable=(Switch)rootView.findViewById(R.id.swt_codePDF_en);
        pdfEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        pdfMinInput=(EditText)rootView.findViewById(R.id.edt_codePDF_min);
        pdfMaxInput=(EditText)rootView.findViewById(R.id.edt_codePDF_max);
        pdfSetLenButton=(Button)rootView.findViewById(R.id.btn_codePDF_setlen);
        pdfSetLenButton.setOnClickListener(BarcodeFragment.this);

        aztecButton=(Button)rootView.findViewById(R.id.btn_codeAZTEC);
        aztecButton.setOnClickListener(BarcodeFragment.this);
        aztecLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeAZTEC);
        aztecEnable=(Switch)rootView.findViewById(R.id.swt_codeAZTEC_en);
        aztecEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        aztecMinInput=(EditText)rootView.findViewById(R.id.edt_codeAZTEC_min);
        aztecMaxInput=(EditText)rootView.findViewById(R.id.edt_codeAZTEC_max);
        aztecSetLenButton=(Button)rootView.findViewById(R.id.btn_codeAZTEC_setlen);
        aztecSetLenButton.setOnClickListener(BarcodeFragment.this);

        code93Button=(Button)rootView.findViewById(R.id.btn_code93);
        code93Button.setOnClickListener(BarcodeFragment.this);
        code93Layout =(LinearLayout)rootView.findViewById(R.id.LL_code93);
        code93Enable=(Switch)rootView.findViewById(R.id.swt_code93_en);
        code93Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        code93MinInput=(EditText)rootView.findViewById(R.id.edt_code93_min);
        code93MaxInput=(EditText)rootView.findViewById(R.id.edt_code93_max);
        code93SetLenButton=(Button)rootView.findViewById(R.id.btn_code93_setlen);
        code93SetLenButton.setOnClickListener(BarcodeFragment.this);

        code11Button=(Button)rootView.findViewById(R.id.btn_code11);
        code11Button.setOnClickListener(BarcodeFragment.this);
        code11Layout =(LinearLayout)rootView.findViewById(R.id.LL_code11);
        code11Enable=(Switch)rootView.findViewById(R.id.swt_code11_en);
        code11Enable.setOnCheckedChangeListener(BarcodeFragment.this);
        code11MinInput=(EditText)rootView.findViewById(R.id.edt_code11_min);
        code11MaxInput=(EditText)rootView.findViewById(R.id.edt_code11_max);
        code11SetLenButton=(Button)rootView.findViewById(R.id.btn_code11_setlen);
        code11SetLenButton.setOnClickListener(BarcodeFragment.this);
        // Unlike the other controls, the Code 11 check spinner gets its listener at the end of
        // this method, after its adapter and initial selection are in place.
        code11CheckSpinner=(Spinner)rootView.findViewById(R.id.sp_code11_check);
        codabarButton=(Button)rootView.findViewById(R.id.btn_codabar);
        codabarButton.setOnClickListener(BarcodeFragment.this);
        codabarLayout =(LinearLayout)rootView.findViewById(R.id.LL_codabar);
        codabarEnable=(Switch)rootView.findViewById(R.id.swt_codabar_en);
        codabarEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        codabarMinInput=(EditText)rootView.findViewById(R.id.edt_codabar_min);
        codabarMaxInput=(EditText)rootView.findViewById(R.id.edt_codabar_max);
        codabarSetLenButton=(Button)rootView.findViewById(R.id.btn_codabar_setlen);
        codabarSetLenButton.setOnClickListener(BarcodeFragment.this);

        msiButton=(Button)rootView.findViewById(R.id.btn_codeMSI);
        msiButton.setOnClickListener(BarcodeFragment.this);
        msiLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeMSI);
        msiEnable=(Switch)rootView.findViewById(R.id.swt_codeMSI_en);
        msiEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        msiMinInput=(EditText)rootView.findViewById(R.id.edt_codeMSI_min);
        msiMaxInput=(EditText)rootView.findViewById(R.id.edt_codeMSI_max);
        msiSetLenButton=(Button)rootView.findViewById(R.id.btn_codeMSI_setlen);
        msiSetLenButton.setOnClickListener(BarcodeFragment.this);

        rssButton=(Button)rootView.findViewById(R.id.btn_codeRSS);
        rssButton.setOnClickListener(BarcodeFragment.this);
        rssLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeRSS);
        rssEnable=(Switch)rootView.findViewById(R.id.swt_codeRSS_en);
        rssEnable.setOnCheckedChangeListener(BarcodeFragment.this);

        maxiButton=(Button)rootView.findViewById(R.id.btn_codeMAXI);
        maxiButton.setOnClickListener(BarcodeFragment.this);
        maxiLayout =(LinearLayout)rootView.findViewById(R.id.LL_codeMAXI);
        maxiEnable=(Switch)rootView.findViewById(R.id.swt_codeMAXI_en);
        maxiEnable.setOnCheckedChangeListener(BarcodeFragment.this);
        maxiMinInput=(EditText)rootView.findViewById(R.id.edt_codeMAXI_min);
        maxiMaxInput=(EditText)rootView.findViewById(R.id.edt_codeMAXI_max);
        maxiSetLenButton=(Button)rootView.findViewById(R.id.btn_codeMAXI_setlen);
        maxiSetLenButton.setOnClickListener(BarcodeFragment.this);

        //load spinner
        String[] spinnerItems = new String[]
                {
                        getString(R.string.c2check_transmit),//0
                        getString(R.string.c1check_transmit),//1
                        getString(R.string.c2check_notransmit),//2
                        getString(R.string.c1check_notransmit),//3
                        getString(R.string.nocheck)//4
                };

        // Uses the custom my_spinner layout for the closed spinner and the platform's simple
        // dropdown item for the open list; the five entries map to positions 0 to 4 as marked
        // above.
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner,spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter must be attached before setSelection below, or there would be no position 0
        // to select.
        code11CheckSpinner.setAdapter(spinnerAdapter);
        // Settles the initial position 0 before the listener is set, so the spinner's own first
        // report of it writes nothing.
        code11CheckSpinner.setSelection(0, false);
        // Writes the chosen position directly as the value of property 2820, the same id onClick
        // reads to restore the selection. It checks neither clickInProgress nor code11Open, so a
        // selection made in code also reaches the device.
        code11CheckSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // For example, picking the fourth entry writes 3 to property 2820, and onClick
                // accepts values 0 to 4 back from the device for this spinner.
                uhfDevice.setScanParams(2820,position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Checks a min/max pair of text fields and, if it is valid, writes min and then max to the two
     * given property ids, showing one toast for the outcome. Callers pass the max id first and the
     * min id third. A rejected pair writes nothing.
     */
    private void applyScanRange(int maxProperty,String maxStr,int minProperty,String minStr){
        // Each holds the boolean result of one setScanParams write; they are assigned only on the
        // branch that writes.
        boolean retMax;
        boolean retMin;
        // Checked before any parsing, so an empty field never reaches Integer.valueOf, nor one of
        // more than 4 digits (past 1024, and maybe past the int range).
        if (minStr.isEmpty() || maxStr.isEmpty())
            ToastUtil.showToast(context, getString(R.string.value_cannot_empty));
        else if (minStr.length()>4 || maxStr.length()>4
                || Integer.valueOf(minStr)<1
                || Integer.valueOf(maxStr)>1024
                || Integer.valueOf(minStr)>Integer.valueOf(maxStr))
            ToastUtil.showToast(context, getString(R.string.parameterisnot_correct));
        else {
            // Reached only when 1 <= min <= max <= 1024, for example min "4" and max "20". Min
            // "0", max "2000", or min "30" with max "20" all stop at the toast above.
            retMin=uhfDevice.setScanParams(minProperty,Integer.valueOf(minStr));
            //pause between the two writes
            try {
                // Blocks the calling thread for 200 ms; on the set-length path that is the thread
                // running onClick.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                // An interrupt only cuts the pause short and is logged; the max write still
                // follows.
                e1.printStackTrace();
            }
            // Written even when the min write has failed, so the device may end up with only one
            // of the two values changed.
            retMax=uhfDevice.setScanParams(maxProperty,Integer.valueOf(maxStr));
            // Success needs both writes to return true; if either returns false, only the fail
            // toast is shown, with no detail on which write failed.
            if (!retMin||!retMax)
                ToastUtil.showToast(context, getString(R.string.set_fail));
            else
                ToastUtil.showToast(context, getString(R.string.set_success));
        }
    }

    /**
     * Turns a user's switch flip into one setScanParams call: 1 when checked, 0 when unchecked,
     * each switch with its own fixed property id.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch changes caused by onClick filling a section land here with the flag set and are
        // dropped, so reading the device never causes a write.
        if (clickInProgress == true)
            return;

        // Every case below has a nested if without braces. The else binds to the inner isChecked
        // test, so when the section's open flag is false, nothing is written at all.
        switch (buttonView.getId()) {
            // EAN-8 and EAN-13 share eanOpen. Their ids 1281 and 1282 must match the ones
            // btn_codeEAN reads.
            case R.id.swt_codeEAN8_en:
                if(eanOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1281,1);
                    else
                        uhfDevice.setScanParams(1281,0);
                break;
            case R.id.swt_codeEAN13_en:
                if(eanOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1282,1);
                    else
                        uhfDevice.setScanParams(1282,0);
                break;
            // The three UPC switches share upcOpen; ids 1537, 1538 and 1539 pair with the reads in
            // btn_codeUPC.
            case R.id.swt_codeUPCA_en:
                if(upcOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1537,1);
                    else
                        uhfDevice.setScanParams(1537,0);
                break;
            case R.id.swt_codeUPCE_en:
                if(upcOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1538,1);
                    else
                        uhfDevice.setScanParams(1538,0);
                break;
            case R.id.swt_codeUPCE1_en:
                if(upcOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1539,1);
                    else
                        uhfDevice.setScanParams(1539,0);
                break;
            // Code 39 has three switches gated by code39Open: enable 257, then 260 and 261 for the
            // full and start switches, matching the reads in btn_code39.
            case R.id.swt_code39_en:
                if(code39Open)
                    if(isChecked)
                        uhfDevice.setScanParams(257,1);
                    else
                        uhfDevice.setScanParams(257,0);
                break;
            case R.id.swt_code39_full:
                if(code39Open)
                    if(isChecked)
                        uhfDevice.setScanParams(260,1);
                    else
                        uhfDevice.setScanParams(260,0);
                break;
            case R.id.swt_code39_start:
                if(code39Open)
                    if(isChecked)
                        uhfDevice.setScanParams(261,1);
                    else
                        uhfDevice.setScanParams(261,0);
                break;
            // Writes exactly 1 when checked, while btn_codeQR treats any nonzero value read back
            // as checked.
            case R.id.swt_codeQR_en:
                if(codeQrOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(1025,1);
                    else
                        uhfDevice.setScanParams(1025,0);
                break;
            case R.id.swt_codeDM_en:
                if(codeDmOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(769,1);
                    else
                        uhfDevice.setScanParams(769,0);
                break;
            // Code 128 has three switches gated by code128Open: enable 513, then 514 and 515 for
            // GS1 and ISBT, matching the reads in btn_code128.
            case R.id.swt_code128_en:
                if(code128Open)
                    if(isChecked)
                        uhfDevice.setScanParams(513,1);
                    else
                        uhfDevice.setScanParams(513,0);
                break;
            case R.id.swt_code128_gs1:
                if(code128Open)
                    if(isChecked)
                        uhfDevice.setScanParams(514,1);
                    else
                        uhfDevice.setScanParams(514,0);
                break;
            case R.id.swt_code128_isbt:
                if(code128Open)
                    if(isChecked)
                        uhfDevice.setScanParams(515,1);
                    else
                        uhfDevice.setScanParams(515,0);
                break;
            case R.id.swt_code25_en:
                if(code25Open)
                    if(isChecked)
                        uhfDevice.setScanParams(1793,1);
                    else
                        uhfDevice.setScanParams(1793,0);
                break;
            case R.id.swt_codePDF_en:
                if(pdfOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(2049,1);
                    else
                        uhfDevice.setScanParams(2049,0);
                break;
            case R.id.swt_codeAZTEC_en:
                if(aztecOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(2305,1);
                    else
                        uhfDevice.setScanParams(2305,0);
                break;
            case R.id.swt_code93_en:
                if(code93Open)
                    if(isChecked)
                        uhfDevice.setScanParams(2561,1);
                    else
                        uhfDevice.setScanParams(2561,0);
                break;
            // Only the enable switch for Code 11 is handled here; its check mode goes through the
            // spinner listener set in initViews.
            case R.id.swt_code11_en:
                if(code11Open)
                    if(isChecked)
                        uhfDevice.setScanParams(2817,1);
                    else
                        uhfDevice.setScanParams(2817,0);
                break;
            case R.id.swt_codabar_en:
                if(codabarOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(3073,1);
                    else
                        uhfDevice.setScanParams(3073,0);
                break;
            case R.id.swt_codeMSI_en:
                if(msiOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(3329,1);
                    else
                        uhfDevice.setScanParams(3329,0);
                break;
            // RSS has only this enable switch and no length fields or set-length button.
            case R.id.swt_codeRSS_en:
                if(rssOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(3585,1);
                    else
                        uhfDevice.setScanParams(3585,0);
                break;
            // The last section; the ids for a switch here and the matching read in btn_codeMAXI
            // must be kept equal when either is changed.
            case R.id.swt_codeMAXI_en:
                if(maxiOpen)
                    if(isChecked)
                        uhfDevice.setScanParams(3841,1);
                    else
                        uhfDevice.setScanParams(3841,0);
                break;
            // Any other id, including switches not registered in initViews, is ignored.
            default:
                break;
        }
    }

    /**
     * Handles both kinds of button. A header button toggles its section, and on opening reads the
     * device into that section's controls. A set-length button reads its two fields and passes
     * them to applyScanRange. clickInProgress stays true throughout, so the setChecked calls here
     * do not trigger writes.
     */
    @Override
    public void onClick(View v) {
        // Must be set before any setChecked below, because CompoundButton calls onCheckedChanged
        // synchronously from within setChecked.
        clickInProgress = true;
        switch (v.getId()) {
            case R.id.btn_codeEAN:
                // Collapsing only hides the layout and clears the flag; nothing is written and the
                // controls keep their current state.
                if(eanOpen){
                    codeEanLayout.setVisibility(View.GONE);
                    eanOpen=false;
                }
                else{
                    codeEanLayout.setVisibility(View.VISIBLE);
                    // The flag is set before the setChecked calls below. Because the section now
                    // counts as open, only clickInProgress keeps these calls from writing back.
                    eanOpen=true;
                    // Only a read value of exactly 1 checks the switch; any other value leaves the
                    // switch as it already is.
                    if(uhfDevice.getScanParams(1281)==1)
                        ean8Enable.setChecked(true);
                    if(uhfDevice.getScanParams(1282)==1)
                        ean13Enable.setChecked(true);
                    // Pauses the main thread for 100 ms after this section's reads.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_codeUPC:
                if(upcOpen){
                    upcLayout.setVisibility(View.GONE);
                    upcOpen=false;
                }
                else{
                    upcLayout.setVisibility(View.VISIBLE);
                    upcOpen=true;
                    if(uhfDevice.getScanParams(1537)==1)
                        upcaEnable.setChecked(true);
                    if(uhfDevice.getScanParams(1538)==1)
                        upceEnable.setChecked(true);
                    if(uhfDevice.getScanParams(1539)==1)
                        upce1Enable.setChecked(true);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Code 39 has no pause between its reads, unlike most other sections.
            case R.id.btn_code39:
                LogUtil.logInfo(TAG, "btn_code39");
                if(code39Open){
                    code39Layout.setVisibility(View.GONE);
                    code39Open=false;
                }
                else{
                    code39Layout.setVisibility(View.VISIBLE);
                    code39Open=true;
                    if(uhfDevice.getScanParams(257)==1)
                        code39Enable.setChecked(true);
                    if(uhfDevice.getScanParams(260)==1)
                        code39FullSwitch.setChecked(true);
                    if(uhfDevice.getScanParams(261)==1)
                        code39StartSwitch.setChecked(true);
                    // The min field is filled from 259 and the max field from 258, the same pair
                    // btn_code39_setlen writes, so pressing it unchanged writes back what was
                    // read. A read of 48, for example, shows as "48".
                    code39MinInput.setText(uhfDevice.getScanParams(259)+"");
                    code39MaxInput.setText(uhfDevice.getScanParams(258)+"");
                }
                break;
            case R.id.btn_codeQR:
                if(codeQrOpen){
                    codeQrLayout.setVisibility(View.GONE);
                    codeQrOpen=false;
                }
                else{
                    codeQrLayout.setVisibility(View.VISIBLE);
                    codeQrOpen=true;
                    // QR is the only section that checks its switch for any nonzero value rather
                    // than only for 1.
                    if(uhfDevice.getScanParams(1025)!=0)
                        codeQrEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 1027 into min and 1026 into max, the pair btn_codeQR_setlen writes.
                    codeQrMinInput.setText(uhfDevice.getScanParams(1027)+"");
                    codeQrMaxInput.setText(uhfDevice.getScanParams(1026)+"");
                }
                break;
            case R.id.btn_codeDM:
                if(codeDmOpen){
                    codeDmLayout.setVisibility(View.GONE);
                    codeDmOpen=false;
                }
                else{
                    codeDmLayout.setVisibility(View.VISIBLE);
                    codeDmOpen=true;
                    if(uhfDevice.getScanParams(769)==1)
                        codeDmEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 771 into min and 770 into max, the pair btn_codeDM_setlen writes.
                    codeDmMinInput.setText(uhfDevice.getScanParams(771)+"");
                    codeDmMaxInput.setText(uhfDevice.getScanParams(770)+"");
                }
                break;
            case R.id.btn_code128:
                LogUtil.logInfo(TAG, "code128");
                if(code128Open){
                    code128Layout.setVisibility(View.GONE);
                    code128Open=false;

                }
                else{
                    code128Layout.setVisibility(View.VISIBLE);
                    code128Open=true;
                    // Code 128 also has no pause; its three switches and two fields are filled
                    // back to back.
                    if(uhfDevice.getScanParams(513)==1)
                        code128Enable.setChecked(true);
                    if(uhfDevice.getScanParams(514)==1)
                        code128Gs1Switch.setChecked(true);
                    if(uhfDevice.getScanParams(515)==1)
                        code128IsbtSwitch.setChecked(true);
                    // Reads 517 into min and 516 into max, the pair btn_code128_setlen writes.
                    code128MinInput.setText(uhfDevice.getScanParams(517)+"");
                    code128MaxInput.setText(uhfDevice.getScanParams(516)+"");
                }
                break;
            case R.id.btn_code25:
                if(code25Open){
                    code25Layout.setVisibility(View.GONE);
                    code25Open=false;
                }
                else{
                    code25Layout.setVisibility(View.VISIBLE);
                    code25Open=true;
                    if(uhfDevice.getScanParams(1793)==1)
                        code25Enable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 1795 into min and 1794 into max, the pair btn_code25_setlen writes.
                    code25MinInput.setText(uhfDevice.getScanParams(1795)+"");
                    code25MaxInput.setText(uhfDevice.getScanParams(1794)+"");
                }
                break;
            case R.id.btn_codePDF:
                if(pdfOpen){
                    pdfLayout.setVisibility(View.GONE);
                    pdfOpen=false;
                }
                else{
                    pdfLayout.setVisibility(View.VISIBLE);
                    pdfOpen=true;
                    if(uhfDevice.getScanParams(2049)==1)
                        pdfEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 2052 into min and 2051 into max, the pair btn_codePDF_setlen writes.
                    pdfMinInput.setText(uhfDevice.getScanParams(2052)+"");
                    pdfMaxInput.setText(uhfDevice.getScanParams(2051)+"");
                }
                break;
            case R.id.btn_codeAZTEC:
                if(aztecOpen){
                    aztecLayout.setVisibility(View.GONE);
                    aztecOpen=false;
                }
                else{
                    aztecLayout.setVisibility(View.VISIBLE);
                    aztecOpen=true;
                    if(uhfDevice.getScanParams(2305)==1)
                        aztecEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 2307 into min and 2306 into max, the pair btn_codeAZTEC_setlen writes.
                    aztecMinInput.setText(uhfDevice.getScanParams(2307)+"");
                    aztecMaxInput.setText(uhfDevice.getScanParams(2306)+"");
                }
                break;
            case R.id.btn_code93:
                if(code93Open){
                    code93Layout.setVisibility(View.GONE);
                    code93Open=false;
                }
                else{
                    code93Layout.setVisibility(View.VISIBLE);
                    code93Open=true;
                    if(uhfDevice.getScanParams(2561)==1)
                        code93Enable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 2563 into min and 2562 into max, the pair btn_code93_setlen writes.
                    code93MinInput.setText(uhfDevice.getScanParams(2563)+"");
                    code93MaxInput.setText(uhfDevice.getScanParams(2562)+"");
                }
                break;
            case R.id.btn_code11:
                if(code11Open){
                    code11Layout.setVisibility(View.GONE);
                    code11Open=false;
                }
                else{
                    code11Layout.setVisibility(View.VISIBLE);
                    code11Open=true;
                    if(uhfDevice.getScanParams(2817)==1)
                        code11Enable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 2819 into min and 2818 into max, the pair btn_code11_setlen writes.
                    code11MinInput.setText(uhfDevice.getScanParams(2819)+"");
                    code11MaxInput.setText(uhfDevice.getScanParams(2818)+"");
                    // A second pause separates the length reads from the check-mode read that
                    // follows.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only values 0 to 4 match one of the five spinner entries. Anything else,
                    // such as 7 or -1, leaves the spinner where it was. Because the spinner's
                    // listener ignores clickInProgress, a changed position here can lead to a
                    // write of the same value to 2820.
                    int checkMode=uhfDevice.getScanParams(2820);
                    if(checkMode<=4 && checkMode>=0){
                        code11CheckSpinner.setSelection(checkMode);
                    }
                }
                break;
            case R.id.btn_codabar:
                if(codabarOpen){
                    codabarLayout.setVisibility(View.GONE);
                    codabarOpen=false;
                }
                else{
                    codabarLayout.setVisibility(View.VISIBLE);
                    codabarOpen=true;
                    if(uhfDevice.getScanParams(3073)==1)
                        codabarEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 3075 into min and 3074 into max, the pair btn_codabar_setlen writes.
                    codabarMinInput.setText(uhfDevice.getScanParams(3075)+"");
                    codabarMaxInput.setText(uhfDevice.getScanParams(3074)+"");
                }
                break;
            case R.id.btn_codeMSI:
                if(msiOpen){
                    msiLayout.setVisibility(View.GONE);
                    msiOpen=false;
                }
                else{
                    msiLayout.setVisibility(View.VISIBLE);
                    msiOpen=true;
                    if(uhfDevice.getScanParams(3329)==1)
                        msiEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 3331 into min and 3330 into max, the pair btn_codeMSI_setlen writes.
                    msiMinInput.setText(uhfDevice.getScanParams(3331)+"");
                    msiMaxInput.setText(uhfDevice.getScanParams(3330)+"");
                }
                break;
            case R.id.btn_codeRSS:
                if(rssOpen){
                    rssLayout.setVisibility(View.GONE);
                    rssOpen=false;
                }
                else{
                    // RSS only restores its enable switch, since its section has no length fields.
                    rssLayout.setVisibility(View.VISIBLE);
                    rssOpen=true;
                    if(uhfDevice.getScanParams(3585)==1)
                        rssEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_codeMAXI:
                if(maxiOpen){
                    maxiLayout.setVisibility(View.GONE);
                    maxiOpen=false;
                }
                else{
                    maxiLayout.setVisibility(View.VISIBLE);
                    maxiOpen=true;
                    if(uhfDevice.getScanParams(3841)==1)
                        maxiEnable.setChecked(true);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads 3843 into min and 3842 into max, the pair btn_codeMAXI_setlen writes.
                    maxiMinInput.setText(uhfDevice.getScanParams(3843)+"");
                    maxiMaxInput.setText(uhfDevice.getScanParams(3842)+"");
                }
                break;
            // Each set-length case takes the fields' text as shown at click time, whether the user
            // typed it or onClick filled it, and works even if the section was collapsed after
            // being filled.
            case R.id.btn_code39_setlen:
                String code39MinLen=code39MinInput.getText().toString();
                String code39MaxLen=code39MaxInput.getText().toString();
                // The max id comes first and the min id third, matching applyScanRange's parameter
                // order; swapping them would write each value to the other property.
                applyScanRange(258,code39MaxLen,
                        259,code39MinLen);
                break;
            case R.id.btn_codeQR_setlen:
                String codeQrMinLen=codeQrMinInput.getText().toString();
                String codeQrMaxLen=codeQrMaxInput.getText().toString();
                applyScanRange(1026,codeQrMaxLen,
                        1027,codeQrMinLen);
                break;
            case R.id.btn_codeDM_setlen:
                String codeDmMinLen=codeDmMinInput.getText().toString();
                String codeDmMaxLen=codeDmMaxInput.getText().toString();
                applyScanRange(770,codeDmMaxLen,
                        771,codeDmMinLen);
                break;
            case R.id.btn_code128_setlen:
                String code128MinLen=code128MinInput.getText().toString();
                String code128MaxLen=code128MaxInput.getText().toString();
                applyScanRange(516,code128MaxLen,
                        517,code128MinLen);
                break;
            case R.id.btn_code25_setlen:
                String code25MinLen=code25MinInput.getText().toString();
                String code25MaxLen=code25MaxInput.getText().toString();
                applyScanRange(1794,code25MaxLen,
                        1795,code25MinLen);
                break;
            case R.id.btn_codePDF_setlen:
                String pdfMinLen=pdfMinInput.getText().toString();
                String pdfMaxLen=pdfMaxInput.getText().toString();
                applyScanRange(2051,pdfMaxLen,
                        2052,pdfMinLen);
                break;

            case R.id.btn_codeAZTEC_setlen:
                String aztecMinLen=aztecMinInput.getText().toString();
                String aztecMaxLen=aztecMaxInput.getText().toString();
                applyScanRange(2306,aztecMaxLen,
                        2307,aztecMinLen);
                break;
            case R.id.btn_code93_setlen:
                String code93MinLen=code93MinInput.getText().toString();
                String code93MaxLen=code93MaxInput.getText().toString();
                applyScanRange(2562,code93MaxLen,
                        2563,code93MinLen);
                break;

            // Sets only the lengths; the Code 11 check mode is written separately through the
            // spinner.
            case R.id.btn_code11_setlen:
                String code11MinLen=code11MinInput.getText().toString();
                String code11MaxLen=code11MaxInput.getText().toString();
                applyScanRange(2818,code11MaxLen,
                        2819,code11MinLen);
                break;
            case R.id.btn_codabar_setlen:
                String codabarMinLen=codabarMinInput.getText().toString();
                String codabarMaxLen=codabarMaxInput.getText().toString();
                applyScanRange(3074,codabarMaxLen,
                        3075,codabarMinLen);
                break;
            case R.id.btn_codeMSI_setlen:
                String msiMinLen=msiMinInput.getText().toString();
                String msiMaxLen=msiMaxInput.getText().toString();
                applyScanRange(3330,msiMaxLen,
                        3331,msiMinLen);
                break;
            // Uses the same validation range of 1 to 1024 as every other section, since
            // applyScanRange applies it to all of them.
            case R.id.btn_codeMAXI_setlen:
                String maxiMinLen=maxiMinInput.getText().toString();
                String maxiMaxLen=maxiMaxInput.getText().toString();
                applyScanRange(3842,maxiMaxLen,
                        3843,maxiMinLen);
                break;
        }
        // Cleared only after the whole switch statement, so every setChecked callback raised by
        // the chosen case has already returned and been dropped.
        clickInProgress = false;
    }

    /**
     * Inflates the layout, fetches the device, resets the section flags and binds the controls, in
     * that order, then turns scanning off for as long as this screen is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and the view is returned for the framework to attach.
        rootView = inflater.inflate(R.layout.fragment_barcodeconfig, null);
        // The context comes from the new view, so it is valid from here on for device access and
        // toasts.
        context = rootView.getContext();
        // Fetched before initViews, whose spinner listener and all the handlers it registers use
        // this field.
        uhfDevice=UhfDevice.getInstance(context);
        // The flags are fields of the fragment and can outlast its view. Resetting them means the
        // first press on any header of a new view counts as opening that section and reads the
        // device.
        code39Open = false;
        code128Open = false;
        codeDmOpen = false;
        codeQrOpen = false;
        eanOpen = false;
        upcOpen = false;
        code25Open = false;
        pdfOpen = false;
        aztecOpen = false;
        code93Open = false;
        code11Open = false;
        codabarOpen = false;
        msiOpen = false;
        rssOpen = false;
        maxiOpen = false;
        // Runs last among the setup steps because it needs rootView and uses getString and
        // getActivity on the attached fragment.
        initViews();

        // Paired with onPause, which turns the flag back on when the user leaves the screen.
        ReaderControl.setScanEnabled(false);

        LogUtil.logInfo(TAG, "onCreateView");
        return rootView;
    }

    /**
     * Only logs; the device instance and the scan flag are left as they are here.
     */
    @Override
    public void onDestroy() {
        LogUtil.logInfo(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Turns scanning back on before the superclass call, so it is on whenever this screen stops
     * being in the foreground.
     */
    @Override
    public void onPause() {
        ReaderControl.setScanEnabled(true);
        LogUtil.logInfo(TAG, "onPause");
        super.onPause();
    }

    /**
     * onCreateView does not run again when returning from a pause, so the scan flag that onPause
     * turned on is turned off again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        ReaderControl.setScanEnabled(false);
        LogUtil.logInfo(TAG, "onResume");
    }
}
