package nl.peldevel.servicetoolapp.ui.edit;

import java.util.Date;

/**
 * Receives the date and time chosen in a picker.
 */
public interface DateTimePickedListener {
    void dateTimePicked(Date date);
}
