/*
 * Shows a dialog listing resettable counters; the reset button sends every checked counter with a
 * trending value of 0 to the device. While the send is pending, a cover and progress bar block the
 * list and both buttons are disabled. Completion callbacks, which may arrive off the UI thread,
 * restore the controls on the UI thread and either dismiss the dialog or show an error text.
 * onCreateView reads the two state flags so a recreated view shows the same pending or error
 * state. The item list must be set through the factory before the view is created, because the
 * adapter receives it there.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class ResetCountersFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, SendDataStlTask.SendDataResult
{
    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;
    private ListView m_listView;
    private Button m_cancelButton;
    private Button m_resetButton;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private TextView m_titleText;
    private LinearLayout m_colorBar;

    private List<ResetCounterItem> m_resetCounterItems;

    private ResetCountersListAdapter m_adapter;

    /**
     * True from sending until a result or failure arrives; every callback returns early when it is
     * false, so connection failures or late results outside a reset are ignored.
     */
    private boolean m_resettingCounters = false;
    /**
     * Set by a failed send and cleared by a successful one; decides whether onCreateView shows the
     * error text.
     */
    private boolean m_errorOccured = false;

    public static ResetCountersFragment createResetCountersFragment(List<ResetCounterItem> resetCounterItems)
    {
        ResetCountersFragment resetCountersFragment = new ResetCountersFragment();
        resetCountersFragment.setResetItems(resetCounterItems);

        return resetCountersFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_reset_counters, container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // requestFeature must be called before the dialog window receives its content, which
        // DialogFragment sets after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_titleText = (TextView)fragmentView.findViewById(nl.peldevel.ble.R.id.title);
        m_colorBar = (LinearLayout) fragmentView.findViewById(R.id.colorBar);
        m_resetButton = (Button) fragmentView.findViewById(R.id.setButton);
        m_cancelButton = (Button) fragmentView.findViewById(R.id.cancelButton);
        m_coverView = (RelativeLayout)fragmentView.findViewById(R.id.coverView);
        m_indicatorView = (ProgressBar)fragmentView.findViewById(R.id.indicatorView);
        m_errorText = (TextView)fragmentView.findViewById(R.id.errorText);

        m_listView = (ListView) fragmentView.findViewById(R.id.listView);

        // The adapter shares the list from setResetItems, so flags set through the rows land on
        // these same ResetCounterItem objects.
        m_adapter = new ResetCountersListAdapter(getActivity(), 0);
        m_adapter.setAvailableItems(m_resetCounterItems);

        m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        m_listView.setAdapter(m_adapter);

        // Restores the pending and error display when the view is created again for an existing
        // fragment.
        if (m_resettingCounters) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        }
        else {
            m_indicatorView.setVisibility(View.GONE);
            m_coverView.setVisibility(View.GONE);
        }
        if (m_errorOccured)
            m_errorText.setVisibility(View.VISIBLE);
        else
            m_errorText.setVisibility(View.GONE);

        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

        // Texts are looked up in the language parser by id.
        m_titleText.setText(m_languageParser.textForId("1984"));

        m_resetButton.setText(m_languageParser.textForId("1963"));
        m_resetButton.setOnClickListener(this);

        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        m_errorText.setText(m_languageParser.textForId("1972"));

        // Registers this fragment for connection status, so a dropped connection during a reset
        // ends the pending state.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        return fragmentView;
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    public void setResetItems(List<ResetCounterItem> resetItems)
    {
        this.m_resetCounterItems = resetItems;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(m_cancelButton)) {
            getDialog().dismiss();
        }
        else if (v.equals(m_resetButton)) {
            List<ResetCounterItem> resetCounterItems = m_adapter.getCheckedItems();

            // With nothing checked, the click does nothing.
            if (resetCounterItems.size() > 0) {
                CounterData counterData = new CounterData();

                List<Map<String, Object>> counterItems = new ArrayList<>();
                for (ResetCounterItem item : resetCounterItems) {
                    Map<String, Object> counterItem = new HashMap<>();
                    // Each counter becomes a map of its configuration id and "trending.value" 0,
                    // and all maps go into one CounterData.
                    counterItem.put("id", item.getConfigurationItem().getConfigurationId());
                    counterItem.put("trending.value", 0);

                    counterItems.add(counterItem);
                }
                counterData.setCounterItems(counterItems);

                // The flag is set before the send, so a callback arriving during the send already
                // sees the pending state.
                m_resettingCounters = true;
                m_coverView.setVisibility(View.VISIBLE);
                m_resetButton.setEnabled(false);
                m_cancelButton.setEnabled(false);
                m_indicatorView.setVisibility(View.VISIBLE);
                // The outcome returns through the SendDataResult methods below.
                MainApplication.getMainApplication().getStlManager().sendDataObject(counterData, this);
            }
        }
    }


    //
    // ConnectionStatusListener overrides
    //
    @Override
    public void connectionHasSucceeded()
    {
        // Ignore
    }

    @Override
    public void connectionHasFailed(ConnectionState connectionState)
    {
        // A dropped connection is handled like a result error, but only while a reset is pending.
        if (!m_resettingCounters)
            return;

        // getActivity returns null once the fragment is detached; the UI update is then skipped.
        Activity currentActivity = getActivity();
        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the UI thread, since views may only be changed there.
                    m_resettingCounters = false;
                    m_errorOccured = true;

                    m_coverView.setVisibility(View.GONE);
                    m_indicatorView.setVisibility(View.GONE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_resetButton.setEnabled(true);
                }
            });
        }
    }

    //
    // SendDataStlTask.SendDataResult overrides
    //
    @Override
    public void didProcessDataModelForRequest()
    {
        if (!m_resettingCounters)
            return;

        Activity currentActivity = getActivity();
        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_resettingCounters = false;
                    m_errorOccured = false;

                    m_indicatorView.setVisibility(View.GONE);
                    m_coverView.setVisibility(View.GONE);
                    m_errorText.setVisibility(View.GONE);
                    m_cancelButton.setEnabled(true);
                    m_resetButton.setEnabled(true);

                    // On success the dialog closes. responseAborted and responseCommunicationError
                    // show the error text instead.
                    getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public void responseResultError()
    {
        if (!m_resettingCounters)
            return;

        Activity currentActivity = getActivity();
        if (currentActivity != null)
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_resettingCounters = false;
                    m_errorOccured = true;

                    m_coverView.setVisibility(View.GONE);
                    m_indicatorView.setVisibility(View.GONE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_resetButton.setEnabled(true);
                }
            });
        }

    }

    @Override
    public void responseAborted()
    {
        // An aborted send is treated the same as a result error.
        responseResultError();
    }

    @Override
    public void responseCommunicationError(String reason)
    {
        // The reason is not shown; the same general error text appears.
        responseResultError();
    }

}
