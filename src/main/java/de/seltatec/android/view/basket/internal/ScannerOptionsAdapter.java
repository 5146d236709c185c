/*
 * Backs a two-row list with fixed positions. getItem maps each position to a mode, and getView
 * labels and checks each row by that same mapping. The row whose mode equals the one passed at
 * construction is checked, and a different mode needs a new adapter.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import de.diefachwelt.kiosk.R;

/**
 * The scanner options popup: row 0 scans barcodes, row 1 QR codes; the current mode is checked.
 */
public class ScannerOptionsAdapter extends BaseAdapter {

    private final Activity activity;
    private final BarcodeScannerProcessor.ScanningMode currentMode;

    public ScannerOptionsAdapter(Activity activity, BarcodeScannerProcessor.ScanningMode currentMode) {
        this.activity = activity;
        this.currentMode = currentMode;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public BarcodeScannerProcessor.ScanningMode getItem(int position) {
        // Any position other than 0 maps to QR.
        return position == 0 ? BarcodeScannerProcessor.ScanningMode.BARCODE : BarcodeScannerProcessor.ScanningMode.QR;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, 0 or 1.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // A recycled row is reused. The inflated layout's root must be a CheckedTextView, because
        // the cast below requires it.
        if (itemView == null) {
            itemView = activity.getLayoutInflater().inflate(R.layout.scanner_options_item, parent, false);
        }
        CheckedTextView textView = (CheckedTextView) itemView;
        textView.setText(activity.getString(position == 0 ? R.string.lvb_scanner_mode_barcode : R.string.lvb_scanner_mode_qr));
        textView.setChecked(getItem(position) == currentMode);
        return itemView;
    }
}
