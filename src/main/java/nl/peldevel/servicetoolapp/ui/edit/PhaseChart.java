/*
 * Draws a 24-hour timeline and keeps the phase data that editing screens read and change. The
 * timeline has a grey bar with coloured blocks for enabled phases, plus ticks and hour labels
 * every four hours below it. Each phase is a map holding START and END maps of HOURS and MINUTES,
 * stored by index in phases and flagged on or off in enabledPhases. setPhases must run first,
 * since it creates the flag array that enablePhase, isPhaseEnabled, getPhases and onDraw use.
 * getPossibleStart and getPossibleEnd narrow a grid of "HH:MM" strings at ten-minute steps to the
 * choices left for one phase.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PhaseChart extends View {

    /**
     * Zero-padded two-digit fields make the strings sort in time order, which getPossibleStart and
     * getPossibleEnd rely on after Collections.sort.
     */
    private final static String TIME_FORMAT = "%02d:%02d";

    private final static String START = "start";
    private final static String END = "end";

    private final static String HOURS = "hours";
    private final static String MINUTES = "minutes";

    /**
     * Height of the comma glyph's bounds at the label text size, used in onDraw as the spacing
     * unit between bar, ticks and labels.
     */
    private final float textHeight;

    private Paint paintPhase;
    private final Paint paintText;
    private final Paint paintBackground;
    private final Paint paintSteps;

    /**
     * Horizontal margin on both sides of the bar: 8 times the display density.
     */
    private final float offset;

    /**
     * Per-index on/off flags, null until setPhases runs; disabled phases are not drawn, not
     * returned by getPhases and not treated as occupied when listing possible starts and ends.
     */
    private SparseBooleanArray enabledPhases;

    /**
     * Every selectable time keyed by its formatted string: 00:00 through 23:50 in ten-minute steps
     * plus 24:00, 145 entries in all.
     */
    private final HashMap<String, HashMap<String, Integer>> times;

    /**
     * List<phase<start and end<hour and minute>>>
     */
    private ArrayList<HashMap<String, HashMap<String, Integer>>> phases = new ArrayList<>();

    private final Context context;

    public PhaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        offset = pxToDp(8);

        setPhaseColor(0xFF3BC624);

        paintText = new Paint();
        paintText.setTextSize(pxToSp(14));
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.parseColor("#747474"));
        paintText.setAntiAlias(true);

        Rect bounds = new Rect();
        paintText.getTextBounds(",", 0, 1, bounds);
        textHeight = bounds.height();

        paintBackground = new Paint();
        paintBackground.setColor(Color.parseColor("#E0E0E0"));
        paintBackground.setAntiAlias(true);

        paintSteps = new Paint(paintBackground);
        paintSteps.setStrokeWidth(pxToDp(1));

        times = new HashMap<>();

        // 24 hours times 6 ten-minute slots gives 144 entries; the 24:00 added below lets a phase
        // end at midnight.
        for (int h = 0; h < 24; h++) {
            for (int m = 0; m < 6; m++) {
                HashMap<String, Integer> time = new HashMap<>();
                time.put(HOURS, h);
                time.put(MINUTES, m * 10);

                times.put(getTimeFormat(time), time);
            }
        }

        HashMap<String, Integer> time = new HashMap<>();
        time.put(HOURS, 24);
        time.put(MINUTES, 0);

        times.put(getTimeFormat(time), time);
    }

    /**
     * Builds a new Paint each call; the colour appears on the next draw.
     */
    public void setPhaseColor(int color) {
        paintPhase = new Paint();
        paintPhase.setColor(color);
        paintPhase.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar spans from offset to the canvas width minus offset, so width here is the right
        // edge, not a length.
        float width = canvas.getWidth() - offset;
        float height = canvas.getHeight();

        // Pixels per minute over the 1440 minutes of a day; for example a 1456 px canvas with
        // offset 8 gives width 1448 and widthPart 1.0, so a phase 06:00 to 08:30 (minutes 360 to
        // 510) fills x 368 to 518.
        float widthPart = (width - offset) / 1440;

        // Layout is stacked upward from the bottom: label baseline at height minus textHeight,
        // ticks from stepStart to stepEnd, and the bar from the top down to stepStart.
        float textCenter = height - paintText.getTextSize();
        float stepEnd = textCenter - textHeight;
        float stepStart = stepEnd - textHeight;

        canvas.drawRect(offset - pxToDp(0.5f), 0, width + pxToDp(0.5f), stepStart, paintBackground);

        for (int i = 0; i < phases.size(); i++) {
            if (isPhaseEnabled(i)) {
                HashMap<String, HashMap<String, Integer>> phase = getPhase(i);
                float phaseStart = getTimeInMinutes(phase.get(START));
                float phaseEnd = getTimeInMinutes(phase.get(END));

                canvas.drawRect(offset + phaseStart * widthPart, 0, offset + phaseEnd * widthPart, stepStart, paintPhase);
            }
        }
        // Seven ticks at hours 0, 4, ..., 24, each labelled with its hour number centred on the
        // tick.
        for (int i = 0; i <= 24; i += 4) {
            float step = offset + i * (width - offset) / 24;
            canvas.drawLine(step, stepStart, step, stepEnd, paintSteps);
            canvas.drawText(Integer.toString(i), step, height - textHeight, paintText);
        }
    }

    private int getTimeInMinutes(HashMap<String, Integer> time) {
        return time.get(HOURS) * 60 + time.get(MINUTES);
    }

    /**
     * Writes into the phase's own start map in place (getPhase creates the phase if the index
     * equals the current count); the chart shows it on the next redraw, such as the one
     * enablePhase triggers.
     */
    public void setPhaseStart(int phase, Integer hour, Integer minute)
    {
        HashMap<String, Integer> start = getPhase(phase).get(START);

        start.put(HOURS, hour);
        start.put(MINUTES, minute);
    }

    /**
     * Returns the live map, so changes made by the caller alter the phase itself.
     */
    public HashMap<String, Integer> getPhaseStart(int phase)
    {
        return getPhase(phase).get(START);
    }

    public void setPhaseEnd(int phase, Integer hour, Integer minute)
    {
        HashMap<String, Integer> end = getPhase(phase).get(END);

        end.put(HOURS, hour);
        end.put(MINUTES, minute);
    }

    public HashMap<String, Integer> getPhaseEnd(int phase)
    {
        return getPhase(phase).get(END);
    }

    public void enablePhase(int phase, boolean enabled)
    {
        enabledPhases.put(phase, enabled);
        invalidate();
    }

    public boolean isPhaseEnabled(int phase)
    {
        return enabledPhases.get(phase, false);
    }

    /**
     * Example: if the previous phase ends 08:00 and phase+1 is enabled from 12:00 to 14:00, the
     * result runs 08:10 to 11:40 and 14:10 to 23:50; 11:50 and 24:00 drop out because their next
     * slot is gone.
     */
    public ArrayList<String> getPossibleStart(int phase)
    {
        ArrayList<String> result = new ArrayList<String>(times.keySet());
        Collections.sort(result);

        // Remove everything until end of previous phase
        if(phase != 0) {
            // If the previous end is not on the grid, indexOf gives -1 and the clear removes
            // nothing.
            int endOfPreviousIndex = result.indexOf(getTimeFormat(getPhaseEnd(phase - 1)));
            result.subList(0, endOfPreviousIndex+1).clear();
        }

        // Starting at phase and skipping it means only later enabled phases are cut out; phases
        // before phase-1 are not checked.
        for(int i=phase;i<phases.size();i++)
        {
            if(i != phase && isPhaseEnabled(i))
            {
                // Remove everything that falls into other phases
                HashMap<String, HashMap<String, Integer>> currentPhase = getPhase(i);
                int phaseStart = result.indexOf(getTimeFormat(currentPhase.get(START)));
                int phaseEnd = result.indexOf(getTimeFormat(currentPhase.get(END)));

                if((phaseStart != -1) && (phaseEnd != 0))
                    result.subList(phaseStart, phaseEnd+1).clear();
            }
        }

        // Remove everything that there is no/not enough time to end a phase (10 mins)
        for(Iterator<String> iterator = result.iterator(); iterator.hasNext();)
        {
            String startTime = iterator.next();
            String[] split = startTime.split(":");

            int hours = Integer.valueOf(split[0]);
            int minutes = Integer.valueOf(split[1]) + 10;

            // Adding ten minutes to :50 rolls over to the next hour, so 23:50 looks for 24:00 and
            // 24:00 looks for 24:10, which never exists.
            if(minutes == 60) {
                hours += 1;
                minutes = 0;
            }

            String endTime = String.format(Locale.getDefault(), TIME_FORMAT, hours, minutes);

            if(result.indexOf(endTime) == -1)
                iterator.remove();
        }

        return result;
    }

    /**
     * Returns end times after the phase's own start and before any other enabled phase's start
     * that lies later; for example start 08:00 with another phase starting 12:00 gives 08:10 to
     * 11:50, and with no such phase the list runs to 24:00.
     */
    public ArrayList<String> getPossibleEnd(int phase)
    {
        ArrayList<String> result = new ArrayList<String>(times.keySet());
        Collections.sort(result);

        // Remove everything from start to end without possible phases
        result.subList(0, result.indexOf(getTimeFormat(getPhaseStart(phase)))+1).clear();

        // Remove everything from other phases
        for(int i=0;i<phases.size();i++)
        {
            if(i != phase && isPhaseEnabled(i))
            {
                int phaseStart = result.indexOf(getTimeFormat(getPhase(i).get(START)));

                // A start found at index k clears k to the end, so an end can never reach another
                // phase's start; starts before this phase's start were already removed and give
                // -1.
                if(phaseStart != -1)
                    result.subList(phaseStart, result.size()).clear();
            }
        }

        return result;
    }

    /**
     * Same formatting as the keys in times, so indexOf lookups on the sorted key list match.
     */
    public String getTimeFormat(HashMap<String, Integer> time)
    {
        return String.format(Locale.getDefault(), TIME_FORMAT, time.get(HOURS), time.get(MINUTES));
    }

    /**
     * Collects the enabled phases in index order into a new list of the live maps; the bound works
     * because setPhases stores a flag for every index.
     */
    public List<HashMap<String, HashMap<String, Integer>>> getPhases()
    {
        List<HashMap<String, HashMap<String, Integer>>> result = new ArrayList<>();

        for(int i=0;i<enabledPhases.size();i++)
            if(isPhaseEnabled(i))
                result.add(phases.get(i));

        return result;
    }

    public void setPhases(ArrayList<HashMap<String, HashMap<String, Integer>>> phases)
    {
        // Replaces any phases already held, and the enabled flags are rebuilt from index 0 for
        // the given list.
        this.phases.clear();
        this.phases.addAll(phases);

        enabledPhases = new SparseBooleanArray();

        // A phase is enabled only when its end is strictly after its start, so a 00:00 to 00:00
        // phase starts disabled; each enablePhase call also invalidates the view.
        for(int i=0;i<phases.size();i++) {
            int start = phases.get(i).get(START).get(HOURS) * 60 + phases.get(i).get(START).get(MINUTES);
            int end = phases.get(i).get(END).get(HOURS) * 60 + phases.get(i).get(END).get(MINUTES);
            int result = end - start;

            if(result > 0)
                enablePhase(i, true);
            else
                enablePhase(i, false);
        }
    }

    /**
     * Past the end, a 00:00 to 00:00 phase is created and inserted; ArrayList.add accepts only an
     * index equal to the current size, and the new phase has no flag, so it reads as disabled.
     */
    public HashMap<String, HashMap<String, Integer>> getPhase(int phase)
    {
        if(phase < phases.size())
            return phases.get(phase);

        HashMap<String, HashMap<String, Integer>> phaseResult = createPhase(0,0,0,0);
        phases.add(phase, phaseResult);

        return phaseResult;
    }

    private HashMap<String, HashMap<String, Integer>> createPhase(int startHours, int startMinutes, int endHours, int endMinutes)
    {
        HashMap<String, HashMap<String, Integer>> phase = new HashMap<>();
        HashMap<String, Integer> start = new HashMap<>();
        start.put(HOURS, startHours);
        start.put(MINUTES, startMinutes);

        phase.put(START, start);

        HashMap<String, Integer> end = new HashMap<>();
        end.put(HOURS, endHours);
        end.put(MINUTES, endMinutes);
        phase.put(END, end);

        return phase;
    }

    /**
     * Multiplies by the scaled density, which includes the user's font scale.
     */
    private float pxToSp(float px) {
        return px * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Multiplies by the display density.
     */
    private float pxToDp(float px) {
        return px * context.getResources().getDisplayMetrics().density;
    }
}
