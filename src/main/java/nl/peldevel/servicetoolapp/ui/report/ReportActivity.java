/*
 * Collects a bug report through five text fields, packs it into a zip file on a separate thread,
 * and hands the zip to another app through the system share chooser. onCreate builds the
 * inputItems list. The RecyclerView adapter shows that list, and each row's text listener writes
 * typed text back into it. Pressing send checks the fields, shows a loading overlay and starts a
 * ReportFileController, whose callbacks either open the chooser or show a failure dialog. When the
 * chooser returns, onActivityResult deletes the report files, drops the controller and hides the
 * overlay, so the next report can be started.
 */
package nl.peldevel.servicetoolapp.ui.report;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.report.ReportFileController;
import nl.peldevel.servicetoolapp.data.ReportData;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

import timber.log.Timber;

/**
 * Report screen activity
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the share chooser and matched again in
     * onActivityResult.
     */
    private static final int SHARE_ACTIVITY_CODE = 1996;
    /**
     * Backing data for the screen: the adapter reads titles, hints and texts from it, and
     * EditTextReportListener writes typed text into the entry at its row position.
     */
    private List<ReportData> inputItems;
    private LanguageParser languageParser;
    private View colorBar;
    private ReportAdapter reportAdapter;
    private RecyclerView reportRecyclerView;
    private Button sendButton;
    /**
     * Set when a report is started and cleared when the share chooser returns; createReport logs
     * an error if it finds one still set.
     */
    private ReportFileController reportFileController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BrandingParser brandingParser = MainApplication.getMainApplication().getBrandingParser();
        languageParser = MainApplication.getMainApplication().getLanguageParser();

        // Five fixed entries in a fixed order whose indexes are the adapter positions, so
        // reordering them here reorders the screen rows. Each entry gets two language texts looked
        // up by id and a fixed English label.
        inputItems = new ArrayList<>(Arrays.asList(new ReportData(languageParser.textForId("20001"),
                        languageParser.textForId("20006"),
                        "Title"),
                new ReportData(languageParser.textForId("20002"),
                        languageParser.textForId("20007"),
                        "Appliance"),
                new ReportData(languageParser.textForId("20003"),
                        languageParser.textForId("20008"),
                        "Reproduction steps"),
                new ReportData(languageParser.textForId("20004"),
                        languageParser.textForId("20009"),
                        "Expected result"),
                new ReportData(languageParser.textForId("20005"),
                        languageParser.textForId("20010"),
                        "Actual result")));

        this.setContentView(R.layout.activity_report);

        // Enable actionbar navigation
        final ActionBar actionbar = getSupportActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayShowTitleEnabled(true);
        // Shows the up arrow; its press arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        actionbar.setDisplayHomeAsUpEnabled(true);

        actionbar.setIcon(R.drawable.actionbar_accept);

        colorBar = this.findViewById(R.id.colorBar);
        // Color.parseColor throws IllegalArgumentException if the branding string is not a color
        // it accepts, such as "#RRGGBB", so a bad branding value stops onCreate.
        colorBar.setBackgroundColor(Color.parseColor(brandingParser.getColorString("secondary")));

        reportRecyclerView = (RecyclerView) this.findViewById(R.id.reportList);

        LinearLayoutManager reportLinearLayoutManager = new LinearLayoutManager(this);
        reportRecyclerView.setLayoutManager(reportLinearLayoutManager);

        reportAdapter = new ReportAdapter();
        reportRecyclerView.setAdapter(reportAdapter);
        reportRecyclerView.addItemDecoration(new DividerItemDecoration(this.getApplicationContext(),
                DividerItemDecoration.VERTICAL));

        sendButton = (Button) this.findViewById(R.id.sendButton);
        sendButton.setText(languageParser.textForId("20017"));
        // loadingOverlay also disables this button while a report is being built, which blocks a
        // second press.
        sendButton.setOnClickListener(view -> handleButtonClick(view));
    }

    @Override
    protected void onStart() {
        // Store reference to activity
        MainApplication.getMainApplication().setActivity(this);

        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // Closing the screen drops any typed text, since inputItems lives only in this
            // activity instance.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void handleButtonClick(View v) {
        //If all elements are filled
        if (validateInput(inputItems)) {
            createReport(inputItems);
        } else { //If not all elements are filled
            // The dialog's OK button still builds the report with the blank fields, so this is a
            // warning that can be passed, not a block.
            showReportEmptyFieldsDialog();
        }
    }

    private void createReport(final List<ReportData> reportDataList) {

        // A controller still set here means the previous round did not end in onActivityResult;
        // the error is logged and the controller is replaced anyway.
        if (reportFileController != null) {
            Timber.e("This is not supposed to happen!");
        }

        // The overlay goes up before the thread starts, so the send button is disabled for the
        // whole build.
        loadingOverlay(true);
        Timber.v("Create report!");

        DeviceInformation deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();
        // The dialog and overlay helpers that these callbacks use post their work through
        // runOnUiThread, so they work from whichever thread the controller calls back on.
        reportFileController = new ReportFileController(new ReportFileController.ReportFileCallback() {
            @Override
            public void success(File reportZipFile) {
                // A success whose file is not on disk is handled like a failure, with a fixed text
                // id.
                if (reportZipFile.exists()) {
                    showShareActivity(reportZipFile);
                } else {
                    showReportFailedDialog("20013");
                }
            }

            @Override
            public void failed(String message) {
                Timber.e(message);
                // The controller's message is passed on and later looked up with textForId as a
                // text id.
                showReportFailedDialog(message);
            }
        }, reportDataList, getApplicationContext(), ((deviceInformation != null) ? deviceInformation.getDeviceIdentifier() : "UNKNOWN"));

        // The controller is a Runnable run on a new plain thread; nothing here joins or stops it.
        Thread resultThread = new Thread(reportFileController);
        resultThread.start();
    }

    private void loadingOverlay(final boolean loading) {
        // Posted to the UI thread so callers on other threads can use it; the views are looked up
        // again on each call instead of being cached.
        runOnUiThread(() -> {
            RelativeLayout overlay = (RelativeLayout) findViewById(R.id.reportLoadingOverlay);
            ProgressBar loader = (ProgressBar) findViewById(R.id.reportLoading);
            Button sendButtonLoader = (Button) findViewById(R.id.sendButton);

            overlay.setVisibility((loading ? View.VISIBLE : View.GONE));
            loader.setVisibility((loading ? View.VISIBLE : View.GONE));
            // Send is enabled exactly when the overlay is hidden.
            sendButtonLoader.setEnabled((loading ? false : true));
        });
    }

    private void showShareActivity(File reportZipFile) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");

        // Manually grant permission for zip file
        Uri contentUri = FileProvider.getUriForFile(ReportActivity.this, getApplicationContext().getApplicationContext().getPackageName() + ".util.ContentFileProvider", reportZipFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Report");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Share Report");
        // The flag on the intent covers the app that the chooser picks. The loop below also grants
        // read and write to each activity that resolves the chooser intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooserIntent = Intent.createChooser(shareIntent, "Share Report");
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The overlay stays up until this chooser returns, and onActivityResult then removes it.
        startActivityForResult(chooserIntent, SHARE_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Share report activity code
        if (requestCode == SHARE_ACTIVITY_CODE) {
            // Runs for every result code, including cancel. It deletes the files if this instance
            // still holds the controller, then clears the controller so a new report can start,
            // then hides the overlay.
            if (reportFileController != null) {
                reportFileController.deleteReportFiles();
            }
            reportFileController = null;
            loadingOverlay(false);
        }
    }

    private void showReportFailedDialog(final String message) {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ReportActivity.this);

            // message is a language text id, either a fixed one or the controller's failure text.
            alertDialogBuilder.setMessage(languageParser.textForId(message));
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                // Hides the overlay and enables send again; reportFileController keeps its old
                // value until the next createReport replaces it.
                loadingOverlay(false);
            });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        });
    }

    private void showReportEmptyFieldsDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ReportActivity.this);

            alertDialogBuilder.setTitle(languageParser.textForId("20011"));
            alertDialogBuilder.setMessage(languageParser.textForId("20012"));
            // OK goes on to createReport with the current inputItems despite the blank fields;
            // cancel only closes the dialog.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, id) -> createReport(inputItems));
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        });
    }

    /**
     * Returns false if any entry's text is null or only whitespace: "  \t" trims to length 0. The
     * loop checks every entry without stopping early, and an empty list counts as valid.
     */
    private boolean validateInput(List<ReportData> reportDataList) {

        boolean valid = true;
        for (ReportData reportData : reportDataList) {
            final String inputString = reportData.getText();
            if (inputString == null || inputString.trim().length() == 0) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * One listener per view holder; it writes each text change into inputItems at the position it
     * was last given.
     */
    private class EditTextReportListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        /**
         * Also fires for the setText in onBindViewHolder, which writes the bound text back into
         * the same entry.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Update data
            inputItems.get(position).setText(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        EditText editText;
        /**
         * Kept so onBindViewHolder can point the listener at the new row when the holder is
         * reused.
         */
        EditTextReportListener listener;

        public ViewHolder(View inflate, EditTextReportListener editTextReportListener) {
            super(inflate);

            textView = (TextView) inflate.findViewById(R.id.reportTitle);
            editText = (EditText) inflate.findViewById(R.id.reportInput);
            listener = editTextReportListener;
            // Added once when the holder is created, so rebinding never stacks a second listener
            // on the same field.
            editText.addTextChangedListener(editTextReportListener);
        }
    }

    private class ReportAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View inflate = inflater.inflate(R.layout.report_item, parent, false);
            return new ViewHolder(inflate, new EditTextReportListener());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // This must come before setText below, because setText triggers onTextChanged. With a
            // stale position, the text would land in the holder's previous row: a holder moving
            // from row 0 to row 3 would copy row 3's text into entry 0.
            holder.listener.updatePosition(holder.getAdapterPosition());
            ReportData reportData = inputItems.get(position);
            holder.textView.setText(reportData.getTitle());
            holder.editText.setHint(reportData.getHint());
            holder.editText.setText(reportData.getText());
        }

        @Override
        public int getItemCount() {
            // inputItems is never added to or removed from after onCreate, so this stays at five
            // rows.
            return inputItems.size();
        }
    }
}
