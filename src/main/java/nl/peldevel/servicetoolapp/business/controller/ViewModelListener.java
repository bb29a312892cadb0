package nl.peldevel.servicetoolapp.business.controller;

import java.util.Map;

/**
 * Receives the processed view model of the selected device.
 */
public interface ViewModelListener {
    void newViewModel(Map<String, Object> viewModel);
}
