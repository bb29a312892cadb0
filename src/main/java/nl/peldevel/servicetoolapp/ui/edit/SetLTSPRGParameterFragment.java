/*
 * Shows a dialog for editing up to four time phases of one configuration item on a PhaseChart and
 * sending them to the connected device. The factory stores the item and the phase list.
 * onCreateView builds the labels, the chart and one PhasePresenter per legend row, and registers
 * the fragment for connection events. Pressing Set packs the chart's phases into a ParametersData
 * and sends it with this fragment as the result listener. The result and connection callbacks are
 * posted to the UI thread, where they either dismiss the dialog or show the error text.
 * m_sendingParameter gates all of them, so events that arrive when no send is running are ignored.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetLTSPRGParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, SendDataStlTask.SendDataResult {
    private ConfigurationItem m_configurationItem;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    private TextView m_titleText;
    private LinearLayout m_colorBar;
    private TextView m_descriptionText;
    private TextView m_configurationId;
    private Button m_setButton;
    private Button m_cancelButton;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;
    /**
     * True from a Set press until a result or failure callback runs; onCreateView also reads it to
     * redraw the busy cover if the view is rebuilt during a send.
     */
    private boolean m_sendingParameter = false;
    /**
     * Kept across view rebuilds so the error text stays visible after a failed send.
     */
    private boolean m_errorOccured = false;
    private RelativeLayout m_coverView;
    /**
     * One entry per phase, handed unchanged to the chart; the chart, not this list, holds the
     * values that are edited and sent.
     */
    private ArrayList<HashMap<String, HashMap<String, Integer>>> phases;
    /**
     * Shared by the fragment and every PhasePresenter; it is both the drawing and the source of
     * the phase times that Set sends.
     */
    private PhaseChart chart;

    /**
     * The fields are set directly rather than through an arguments Bundle, so they exist only on
     * this instance and are lost if the system recreates the fragment.
     */
    public static SetLTSPRGParameterFragment createSetLTSPRGParameterFragment(ConfigurationItem item, ArrayList<HashMap<String, HashMap<String, Integer>>> phases) {
        SetLTSPRGParameterFragment fragment = new SetLTSPRGParameterFragment();
        fragment.m_configurationItem = item;
        fragment.phases = phases;
        return fragment;
    }

    /**
     * Builds the whole dialog; the chart must receive its phases before the presenters are
     * created, because each presenter reads its start, end and enabled state from the chart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system restores without its item, as after the app's process was
        // ended, has nothing to edit, so it is removed again.
        if (m_configurationItem == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View result = inflater.inflate(R.layout.fragment_edit_ltsprg, container);

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_titleText = (TextView) result.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout) result.findViewById(R.id.colorBar);

        m_descriptionText = (TextView) result.findViewById(R.id.descriptionText);
        m_configurationId = (TextView) result.findViewById(R.id.configurationId);

        m_setButton = (Button) result.findViewById(R.id.setButton);
        m_cancelButton = (Button) result.findViewById(R.id.cancelButton);

        m_coverView = (RelativeLayout) result.findViewById(R.id.coverView);
        m_indicatorView = (ProgressBar) result.findViewById(R.id.indicatorView);
        m_errorText = (TextView) result.findViewById(R.id.errorText);

        // Restores the busy or idle look from the flags, because the view can be rebuilt while a
        // send is still running.
        if (m_sendingParameter) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        } else {
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }

        if (m_errorOccured) {
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // The same branding colour paints the bar and the chart's phases, so both change together.
        int secondaryColor = Color.parseColor(m_brandingParser.getColorString("secondary"));
        m_colorBar.setBackgroundColor(secondaryColor);

        m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));
        m_descriptionText.setText(m_languageParser.textForId("5045"));

        // Items without a code show no ID line at all instead of an empty one.
        if (m_configurationItem.getCode() != null) {
            m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }

        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);
        m_errorText.setText(m_languageParser.textForId("1972"));

        chart = (PhaseChart) result.findViewById(R.id.chart);
        chart.setPhaseColor(secondaryColor);
        chart.setPhases(phases);

        // The first loop binds a presenter to the row of each phase; it leaves i at the phase
        // count, so the second loop hides only the remaining rows. For example, two phases fill
        // rows one and two and hide rows three and four.
        int[] legendRes = new int[] { R.id.phase1, R.id.phase2, R.id.phase3, R.id.phase4 };
        int i = 0;
        for (; i < phases.size(); i++)
            new PhasePresenter(result.findViewById(legendRes[i]), i);
        for (; i < 4; i++)
            result.findViewById(legendRes[i]).setVisibility(View.GONE);

        // Registered here and removed in onDestroyView, so connection events reach the fragment
        // only while it has a view.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        return result;
    }

    /**
     * With a retained instance, clearing the dismiss message stops the destroyed dialog from
     * reporting a dismiss that would remove the fragment while its view is only being rebuilt.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        super.onDestroyView();
    }

    /**
     * Cancel cannot be pressed during a send, because Set disables it until a callback enables it
     * again.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(m_cancelButton)) {
            getDialog().dismiss();
        } else if (v.equals(m_setButton)) {
            // The flag is raised before sending so that the callbacks accept the answer; making
            // the dialog non-cancelable keeps back presses and outside touches from closing it
            // mid-send.
            m_sendingParameter = true;
            getDialog().setCancelable(false);

            // The payload is a single parameter map of the form {"id": configuration id,
            // "trending.value": {"TSP": chart.getPhases()}}.
            Map<String, Object> szeKompFuellung = new HashMap<>();
            szeKompFuellung.put("id", m_configurationItem.getConfigurationId());

            Map<String, Object> depart = new HashMap<>();
            depart.put("TSP", chart.getPhases());
            szeKompFuellung.put("trending.value", depart);

            List<Map<String, Object>> parameters = new ArrayList<>();
            parameters.add(szeKompFuellung);

            ParametersData data = new ParametersData();
            data.setParameters(parameters);

            // Both buttons stay disabled and the cover blocks the chart until one of the callbacks
            // below resets them.
            m_cancelButton.setEnabled(false);
            m_setButton.setEnabled(false);
            m_coverView.setVisibility(View.VISIBLE);
            m_indicatorView.setVisibility(View.VISIBLE);

            // This fragment is passed as the SendDataResult, so exactly one of the methods below
            // is expected to end the send.
            MainApplication.getMainApplication().getStlManager().sendDataObject(data, this);
        }
    }

    /**
     * A lost connection during a send is treated as a failed send: the dialog stays open with the
     * error shown, so the user can retry or cancel.
     */
    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        if(!m_sendingParameter)
            return;
        // A fragment that is no longer attached has no activity to run the update on, so the event
        // is dropped.
        if(!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // The views are only changed inside a Runnable run on the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Only failures matter here; a restored connection changes nothing in the dialog.
     */
    @Override
    public void connectionHasSucceeded() {}

    /**
     * Success clears both flags and closes the dialog; the views are reset first in case the same
     * instance is shown again.
     */
    @Override
    public void didProcessDataModelForRequest() {
        if(!m_sendingParameter)
            return;
        if(!isAdded())
            return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_errorOccured = false;
                    m_sendingParameter = false;
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.INVISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                    getDialog().dismiss();
                }
            });
        }
    }

    /**
     * Shared failure path: it hides the cover, shows the error text and re-enables both buttons,
     * but leaves the edited phases in the chart.
     */
    @Override
    public void responseResultError() {
        if (!m_sendingParameter)
            return;
        if(!isAdded())
            return;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * An aborted response is handled exactly like a result error.
     */
    @Override
    public void responseAborted() {
        responseResultError();
    }

    /**
     * The error message is not shown; the generic error text is used instead.
     */
    @Override
    public void responseCommunicationError(String s) {
        responseResultError();
    }


    /** Per-phase list items **/
    private class PhasePresenter implements Spinner.OnItemSelectedListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
        /**
         * Index of this row's phase in the chart; every chart call made by this presenter uses it.
         */
        private final int position;
        private final Spinner spinnerStart;
        private final Spinner spinnerEnd;
        private final Switch planned;


        /**
         * Each spinner starts with a one-item adapter that holds only the current time; the full
         * list of allowed times is loaded when the spinner is touched. Rows past the four label
         * ids keep their layout's phase label.
         */
        PhasePresenter(View legend, int index) {
            String[] start = new String[] {"5046", "5047", "5048", "5049"};

            position = index;

            if (index >= 0 && index < start.length)
                setText(legend, R.id.phase, m_languageParser.textForId(start[index]));
            setText(legend,R.id.planned, m_languageParser.textForId("5050"));
            setText(legend,R.id.start_text, m_languageParser.textForId("5051"));
            setText(legend,R.id.end_text, m_languageParser.textForId("5052"));

            spinnerStart = (Spinner) legend.findViewById(nl.peldevel.ble.R.id.start);
            ArrayAdapter<String> adapterStart = new ArrayAdapter<>(spinnerStart.getContext(), android.R.layout.simple_spinner_item, new String[]{chart.getTimeFormat(chart.getPhaseStart(index))});
            setAdapter(spinnerStart, adapterStart);
            spinnerStart.setOnTouchListener(this);

            spinnerEnd = (Spinner) legend.findViewById(nl.peldevel.ble.R.id.end);
            ArrayAdapter<String> adapterEnd = new ArrayAdapter<>(spinnerEnd.getContext(), android.R.layout.simple_spinner_item, new String[]{chart.getTimeFormat(chart.getPhaseEnd(index))});
            setAdapter(spinnerEnd, adapterEnd);
            spinnerEnd.setOnTouchListener(this);

            planned = (Switch) legend.findViewById(R.id.planned);
            // Runs before the switch listener is attached, so setting the initial state does not
            // call onCheckedChanged.
            setChecked(chart.isPhaseEnabled(index));
            planned.setOnCheckedChangeListener(this);
        }

        /** OnItemSelectedListeners**/
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int item, long id) {
            // A chosen time such as "07:30" is split at the colon and stored as hour 7, minute 30.
            if (parent.getId() == nl.peldevel.ble.R.id.start) {
                // Getting time
                String time = (String) parent.getAdapter().getItem(item);
                String[] splitTime = time.split(":");

                // Updating displayed and chart start
                chart.setPhaseStart(position, Integer.valueOf(splitTime[0]), Integer.valueOf(splitTime[1]));

                // Get new end
                ArrayList<String> timesEnd = chart.getPossibleEnd(position);
                ArrayAdapter<String> adapterEnd = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, timesEnd);
                adapterEnd.setDropDownViewResource(R.layout.list_item_time);
                setAdapter(spinnerEnd, adapterEnd);
                int selectedEnd = timesEnd.indexOf(chart.getTimeFormat(chart.getPhaseEnd(position)));
                if (selectedEnd == -1)
                    setAdapterSelection(spinnerEnd, 0);
                else
                    setAdapterSelection(spinnerEnd, selectedEnd);
                // Redraws the chart with the new times.
                chart.invalidate();
            } else if (parent.getId() == nl.peldevel.ble.R.id.end) {
                // Getting time
                String time = (String) parent.getAdapter().getItem(item);
                String[] splitTime = time.split(":");

                // Updating displayed and chart end
                chart.setPhaseEnd(position, Integer.valueOf(splitTime[0]), Integer.valueOf(splitTime[1]));
                chart.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}


        /** OnTouchListeners **/
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // On finger up, the one-item placeholder is swapped for the full list before the
            // spinner opens. Returning false lets the spinner handle the touch itself and open its
            // dropdown.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int viewId = view.getId();
                if (viewId == nl.peldevel.ble.R.id.start) {
                    ArrayList<String> timesStart = chart.getPossibleStart(position);
                    ArrayAdapter<String> adapterStart = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, timesStart);
                    adapterStart.setDropDownViewResource(R.layout.list_item_time);
                    setAdapter(spinnerStart, adapterStart);
                    // The current start is preselected; this call also attaches the selection
                    // listener, so the user's next pick reaches onItemSelected.
                    setAdapterSelection(spinnerStart, timesStart.indexOf(chart.getTimeFormat(chart.getPhaseStart(position))));
                } else if (viewId == nl.peldevel.ble.R.id.end) {
                    ArrayList<String> timesEnd = chart.getPossibleEnd(position);
                    ArrayAdapter<String> adapterEnd = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, timesEnd);
                    adapterEnd.setDropDownViewResource(R.layout.list_item_time);
                    setAdapter(spinnerEnd, adapterEnd);
                    setAdapterSelection(spinnerEnd, timesEnd.indexOf(chart.getTimeFormat(chart.getPhaseEnd(position))));
                }
            }
            return false;
        }


        /** OnCheckedChangeListener **/
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // A phase can only be turned on if the chart offers at least one possible start;
            // otherwise the switch is turned back off.
            ArrayList<String> list;
            if (b && chart.getPossibleStart(position).size() != 0) {
                spinnerStart.setEnabled(true);
                spinnerEnd.setEnabled(true);

                // Setup start
                list = chart.getPossibleStart(position);
                ArrayAdapter<String> adapterStart = new ArrayAdapter<>(compoundButton.getContext(), android.R.layout.simple_spinner_item, list);
                adapterStart.setDropDownViewResource(R.layout.list_item_time);
                setAdapter(spinnerStart, adapterStart);
                // On enable, start and end are both set to the earliest allowed start, so the
                // phase begins with zero length until an end is picked.
                String s = list.get(0);
                setAdapterSelection(spinnerStart, list.indexOf(s));
                String[] sTime = s.split(":");
                chart.setPhaseStart(position, Integer.valueOf(sTime[0]), Integer.valueOf(sTime[1]));
                chart.setPhaseEnd(position, Integer.valueOf(sTime[0]), Integer.valueOf(sTime[1]));

                // Setup end
                list = chart.getPossibleEnd(position);
                ArrayAdapter<String> adapterEnd = new ArrayAdapter<>(compoundButton.getContext(), android.R.layout.simple_spinner_item, list);
                adapterEnd.setDropDownViewResource(R.layout.list_item_time);
                setAdapter(spinnerEnd, adapterEnd);
                setAdapterSelection(spinnerEnd, 0);

                // The switch is already on, so this call does not fire onCheckedChanged again.
                setChecked(true);
            } else {
                // When this branch runs with b true, unchecking the switch calls onCheckedChanged
                // once more with b false; the second setChecked(false) finds it already off, so
                // the calls stop there.
                setChecked(false);
            }
        }

        /**
         * Keeps the switch, both spinners and the chart's enabled flag for this phase in step.
         */
        private void setChecked(boolean c) {
            if (c) {
                spinnerStart.setEnabled(true);
                spinnerEnd.setEnabled(true);
                planned.setChecked(true);
                chart.enablePhase(position, true);
            } else {
                spinnerStart.setEnabled(false);
                spinnerEnd.setEnabled(false);
                planned.setChecked(false);
                chart.enablePhase(position, false);
                // When off, both spinners share one "00:00" placeholder adapter, so a disabled row
                // shows no real time.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(spinnerStart.getContext(), android.R.layout.simple_spinner_item, new String[]{"00:00"});
                setAdapter(spinnerStart, adapter);
                setAdapter(spinnerEnd, adapter);
            }
        }


        /** Private helpers **/
        private void setAdapter(Spinner spinner, ArrayAdapter<String> adapter) {
            // The listener is removed so that the new adapter's initial selection is not taken as
            // a user pick; it stays removed until setAdapterSelection runs.
            spinner.setOnItemSelectedListener(null);
            spinner.setAdapter(adapter);
        }

        /** Set a particular selection without triggering the onItemSelected event **/
        private void setAdapterSelection(Spinner spinner, int index) {
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(index);
            // This is the only place the listener is attached, so a spinner reacts to picks only
            // after a touch or a switch change has called this.
            spinner.setOnItemSelectedListener(this);
        }

        /**
         * The view found under the id must be a TextView, or the cast fails.
         */
        private void setText(View parent, int id, String text) {
            ((TextView)(parent.findViewById(id))).setText(text);
        }


    }
}
