package com.belrera.android;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Initialises and handles the dialog that shows information about Jacks Gone
 * Wild
 */
public class AboutDialog extends Dialog {
    /**
     * The context this dialog was constructed with, which onCreate uses.
     */
    private Context context = null;

    public AboutDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);

        // Legal text.
        TextView legalText = (TextView) findViewById(R.id.legal_text);
        legalText.setText(Html.fromHtml(TextHelper.readRawTextFile(context, R.raw.legal)));

        // Info text.
        TextView infoText = (TextView) findViewById(R.id.info_text);
        // Stays "0" if the package lookup fails, and is appended directly after the info text.
        String versionName = "0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        infoText.setText(Html.fromHtml(TextHelper.readRawTextFile(context, R.raw.info) + versionName));
        infoText.setLinkTextColor(Color.WHITE);

        Linkify.addLinks(infoText, Linkify.ALL);

        // Memory info.
        Double[] heapSizes = getHeap();
        // Fixed at two decimals, so 12.5 shows as "12.50".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        TextView memoryText = (TextView) findViewById(R.id.memory1);
        // Indices follow getHeap: 3 is runtime total, 4 max, 5 free; alloc is total minus free,
        // e.g. 64.00 - 16.00 = 48.00MB.
        memoryText.setText("avail: " + df.format(heapSizes[3]) + "MB.  alloc: " + df.format(heapSizes[3] - heapSizes[5]) + "MB. free: " + df.format(heapSizes[5]) + "MB. max: " + df.format(heapSizes[4]) + "MB.");

        // Server address.
        TextView serverText = (TextView) findViewById(R.id.server);
        serverText.setText(context.getString(R.string.defaultServerAddress));
    }

    /**
     * Helper functions for checking memory usage.
     *
     * @return Doubles[] with memory info.
     */
    public Double[] getHeap() {
        // onCreate reads this array by position: 0-2 are native heap allocated, size and free, 3-5
        // are runtime total, max and free. Dividing by 1048576 (1024 * 1024) turns bytes into MB.
        Double[] heapSizes = new Double[]{
                (Double.valueOf(Debug.getNativeHeapAllocatedSize()) / Double.valueOf(1048576.0)),
                (Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0),
                (Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0),
                (Runtime.getRuntime().totalMemory() / 1048576.0), // get total amount of memory
                (Runtime.getRuntime().maxMemory() / 1048576.0), // get max availabe memory
                (Runtime.getRuntime().freeMemory() / 1048576.0) // get currently free memory
        };
        return heapSizes;
    }
}
