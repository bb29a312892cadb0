/*
 * Gives list adapters for sub-screens shared helpers: it colors a data row's name, id and value
 * views from a metadata string, and builds non-clickable header rows. Subclasses use the two view
 * types TYPE_ITEM and TYPE_HEADER, and getViewTypeCount reports that count. The platform flag is
 * read from the app mode controller once, when the adapter is built.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp_android.R;

// Contains shared base adapter methods

public abstract class SubScreenBaseAdapter extends BaseAdapter {
    /**
     * Captured once in the constructor, so a platform change after construction is not seen by
     * this adapter instance.
     */
    final boolean isBDRPlatform;
    /**
     * getItemViewType in subclasses must return one of these two values, because getViewTypeCount
     * declares only two types (0 and 1).
     */
    static final int TYPE_ITEM = 0;
    static final int TYPE_HEADER = 1;

    public SubScreenBaseAdapter() {
        isBDRPlatform = MainApplication.getMainApplication().getAppModeController().isBDRPlatform();
    }

    // Colors the name, id and value views according to the item's metadata
    protected void getMetaDataItemView(TextView dataName, TextView dataItemNumber, TextView dataValue, String metaData) {
        if (metaData != null) {
            // Any metadata string other than these four cases sets no color, so the views keep
            // whatever colors they already had, for example from a recycled row.
            switch (metaData) {
                case "Ok":
                    dataName.setTextColor(Color.BLACK);
                    dataItemNumber.setTextColor(Color.BLACK);
                    dataValue.setTextColor(Color.BLACK);
                    break;
                case "NotConfigured":
                    dataName.setTextColor(Color.LTGRAY);
                    dataItemNumber.setTextColor(Color.LTGRAY);
                    dataValue.setTextColor(Color.LTGRAY);
                    // Only the NotConfigured case replaces the value text; the other cases leave
                    // the text the caller set.
                    dataValue.setText("--");
                    break;
                case "Error":
                    dataName.setTextColor(Color.RED);
                    dataItemNumber.setTextColor(Color.RED);
                    dataValue.setTextColor(Color.RED);
                    break;
                case "OutOfRange":
                    dataName.setTextColor(Color.BLACK);
                    dataItemNumber.setTextColor(Color.BLACK);
                    dataValue.setTextColor(Color.RED);
                    break;
            }
        } else {
            // Null metadata grays all three views like NotConfigured but keeps the value text.
            dataName.setTextColor(Color.LTGRAY);
            dataItemNumber.setTextColor(Color.LTGRAY);
            dataValue.setTextColor(Color.LTGRAY);
        }
    }

    View getHeaderView(LayoutInflater inflater, String headerName, View v, ViewGroup parent) {
        // Reuses the recycled view when the list passes one in and inflates the header layout only
        // on first use.
        if (v == null) {
            v = inflater.inflate(R.layout.list_header, parent, false);
        }

        // Disabling the view and clearing its click listener keeps header rows from reacting to
        // taps, even when a recycled view had a listener.
        v.setEnabled(false);
        v.setOnClickListener(null);

        TextView itemName = v.findViewById(R.id.name);
        itemName.setText(headerName);

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
