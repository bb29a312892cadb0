/*
 * Turns a nested view-model configuration map into display-ready objects. processViewModel is the
 * entry point: it checks whether the discovery data reports the CAN protocol, builds every
 * selection's option map through processSelections and processSelection, then turns each
 * view-model group into ConfigurationItem objects through processItems and processItem. Items of
 * type select or bit are linked to the option map named by their SelectionID. The CAN (OBD) flag
 * is passed down every call and decides how the third LocalizedString argument is filled, while
 * the Commands entry is copied across unchanged.
 */
package nl.peldevel.servicetoolapp.util.viewmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

/**
 * Holds only constant keys and no instance state, so each call's result depends only on its
 * arguments.
 */
public class ViewModelProcessor {


    /**
     * Type values compared case-sensitively with equals in processItem; only these two get a
     * selection map attached.
     */
    private final static String TYPE_BIT = "bit";
    private final static String TYPE_SELECT = "select";

    // defines configuration keys
    public final static String CONFIGURATION_SELECTIONS = "Selections";
    /**
     * Key inside an item whose value names the entry of the selections map to attach.
     */
    private final static String CONFIGURATION_SELECTION_ID = "SelectionID";
    public final static String CONFIGURATION_VIEW_MODEL_ITEMS = "ViewModelItems";
    public final static String CONFIGURATION_COMMANDS = "Commands";

    private final static String CONFIGURATION_LABEL = "Label";
    private final static String CONFIGURATION_NAME_NR = "NameNr";
    private final static String CONFIGURATION_NAME_TXT = "NameTxt";
    private final static String CONFIGURATION_DESCRIPTION_NR = "DescriptionNr";
    private final static String CONFIGURATION_DESCRIPTION_TXT = "DescriptionTxt";
    private final static String CONFIGURATION_CODE_TXT = "CodeTxt";
    private final static String CONFIGURATION_GROUP = "Group";
    private final static String CONFIGURATION_TYPE = "Type";
    private final static String CONFIGURATION_PRECISION = "Precision";
    private final static String CONFIGURATION_MIN_VALUE = "Min";
    private final static String CONFIGURATION_MAX_VALUE = "Max";
    private final static String CONFIGURATION_STEP = "Step";
    private final static String CONFIGURATION_MIN_TEXT_NR = "MinNr";
    private final static String CONFIGURATION_MIN_TEXT_TXT = "MinTxt";
    private final static String CONFIGURATION_MAX_TEXT_NR = "MaxNr";
    private final static String CONFIGURATION_MAX_TEXT_TXT = "MaxTxt";
    private final static String CONFIGURATION_UNIT_NR = "UnitNr";
    private final static String CONFIGURATION_UNIT_TXT = "UnitTxt";

    /**
     * Keys read from each option of a selection.
     */
    private final static String SELECTION_RESULT_NR = "ResultNr";
    private final static String SELECTION_RESULT_TXT = "ResultTxt";


    /**
     * The result always contains ViewModelItems, which is an empty map when the configuration is
     * null. Commands is present only when the configuration contains that key. discoveryData is
     * dereferenced, so it must not be null.
     */
    public Map<String, Object> processViewModel(Map<String, Object> viewModelConfig, DiscoveryData discoveryData){
        Map<String, Object> viewModelMap = new HashMap<String, Object>();

        // needed for OBD
        boolean obdActive = Integer.valueOf(DiscoveryData.PROTOCOL_NR_CAN).equals(discoveryData.getProtocolNumber());

        // Created outside the null check so the result still has an items map when there is no
        // configuration.
        Map<String, Object> viewModelItems = new HashMap<String, Object>();
        if(viewModelConfig != null) {
            // process selections
            Map<String, Object> selections = processSelections((Map<String, Object>)viewModelConfig.get(CONFIGURATION_SELECTIONS), obdActive);

            // process view model
            Map<String, Object> viewModelItemsConfig = (Map<String, Object>) viewModelConfig.get(CONFIGURATION_VIEW_MODEL_ITEMS);
            if(viewModelItemsConfig != null) {
                Set<String> viewModelItemKeys = viewModelItemsConfig.keySet();
                for(String key : viewModelItemKeys){
                    // new String(key) is equal to key, so the lookup finds the same entry as a
                    // plain get(key).
                    Map<String, Object> viewModelItemConfig =  (Map<String, Object>)viewModelItemsConfig.get(new String(key));
                    // Every group receives the same selections map, so items in different groups
                    // that use one SelectionID share one option map.
                    viewModelItems.put(key, processItems(viewModelItemConfig, selections, obdActive));
                }
            }
            // process commands
            if(viewModelConfig.containsKey(CONFIGURATION_COMMANDS)){
                // The value is stored as it is and must be a HashMap, otherwise the cast throws
                // ClassCastException.
                viewModelMap.put(CONFIGURATION_COMMANDS, (HashMap)viewModelConfig.get(CONFIGURATION_COMMANDS));
            }
        }
        viewModelMap.put(CONFIGURATION_VIEW_MODEL_ITEMS, viewModelItems);
        return viewModelMap;
    }



    /**
     * Maps each selection id to its option map; a null configuration gives an empty map.
     */
    public Map<String, Object> processSelections(Map<String, Object> selectionsConfig, boolean obdActive) {
        Map<String, Object> selections = new HashMap<String, Object>();
        if (selectionsConfig != null) {
            Set<String> keys = selectionsConfig.keySet();
            for (String key : keys) {
                selections.put(key, processSelection(key, (Map<String, Object>)selectionsConfig.get(key), obdActive));
            }
        }
        return selections;
    }

    /**
     * processes a selection and returns its options as localized strings
     * @param key, the key of the selection
     * @param selectionConfig, the configuration object
     */
    public Map<String, Object> processSelection(String key, Map<String, Object> selectionConfig, boolean obdActive){
        Map<String, Object> selection = new HashMap<String, Object>();
        if (selectionConfig != null) {
            Set<String> selectionKeys = selectionConfig.keySet();
            for (String selectionKey : selectionKeys) {
                // Each option value must be a map, because a null here causes a
                // NullPointerException on the next get.
                Map<String, Object> selectionItem = (Map<String, Object>)selectionConfig.get(selectionKey);
                if(obdActive){
                    // For OBD the number is null and the third argument joins the selection key
                    // and option key, so selection "Mode" with option "2" gives "Mode_2".
                    selection.put(selectionKey, new LocalizedString(null, (String)selectionItem.get(SELECTION_RESULT_TXT), key + "_" + selectionKey));
                } else {
                    // Outside OBD the option's ResultNr and ResultTxt are used and the third
                    // argument is null.
                    selection.put(selectionKey, new LocalizedString((String)selectionItem.get(SELECTION_RESULT_NR), (String)selectionItem.get(SELECTION_RESULT_TXT), null));
                }
            }
        }
        return selection;
    }

    /**
     * Each item's map key becomes its configuration id in processItem.
     */
    public Map<String, Object> processItems(Map<String, Object> viewModelItemConfig, Map<String, Object> selections, boolean obdActive) {
        Map<String, Object> items = new HashMap<String, Object>();
        if(viewModelItemConfig != null) {
            Set<String> keys = viewModelItemConfig.keySet();
            for(String key : keys){
                Map<String, Object> item = (Map<String, Object>)viewModelItemConfig.get(key);
                items.put(key, processItem(item, selections, key, obdActive));
            }
        }
        return items;
    }

    /**
     * Method to create a configuration model from the jsonConfigurationObjectStructure
     */
    public ConfigurationItem processItem(Map<String, Object> configurationObject, Map<String, Object> selectionStructure, String configurationId, boolean obdActive){
        // A null configuration object still returns an empty item, never null, with no fields set.
        ConfigurationItem configurationItem = new ConfigurationItem();
        if(configurationObject != null){
            // set configuration id
            configurationItem.setConfigurationId(configurationId);

            if(obdActive) {
                // For OBD the third argument is built from NameTxt, so NameTxt "Temp" gives
                // "Temp_short" here and "Temp_long" for the description; a missing NameTxt gives
                // "null_short" through string concatenation.
                configurationItem.setLocalizedName(new LocalizedString((String)configurationObject.get(CONFIGURATION_NAME_NR), (String)configurationObject.get(CONFIGURATION_NAME_TXT), (String)configurationObject.get(CONFIGURATION_NAME_TXT) + "_short"));
                configurationItem.setDescription(new LocalizedString((String)configurationObject.get(CONFIGURATION_DESCRIPTION_NR), (String)configurationObject.get(CONFIGURATION_DESCRIPTION_TXT), (String)configurationObject.get(CONFIGURATION_NAME_TXT) + "_long"));

            } else {
                configurationItem.setLocalizedName(new LocalizedString((String)configurationObject.get(CONFIGURATION_NAME_NR), (String)configurationObject.get(CONFIGURATION_NAME_TXT), null));
                configurationItem.setDescription(new LocalizedString((String)configurationObject.get(CONFIGURATION_DESCRIPTION_NR), (String)configurationObject.get(CONFIGURATION_DESCRIPTION_TXT), null));
            }
            // general
            configurationItem.setName((String)configurationObject.get(CONFIGURATION_NAME_TXT));
            // Unit, min text and max text always use the non-OBD form with a null third argument.
            configurationItem.setUnit(new LocalizedString((String)configurationObject.get(CONFIGURATION_UNIT_NR), (String)configurationObject.get(CONFIGURATION_UNIT_TXT), null));
            configurationItem.setLabel((String)configurationObject.get(CONFIGURATION_LABEL));
            configurationItem.setCode((String)configurationObject.get(CONFIGURATION_CODE_TXT));
            configurationItem.setType((String)configurationObject.get(CONFIGURATION_TYPE));
            if(configurationObject.get(CONFIGURATION_GROUP) != null){
                // Group must be stored as an Integer and is kept as its decimal string, so 3
                // becomes "3"; any other type throws ClassCastException.
                configurationItem.setGroup(((Integer)configurationObject.get(CONFIGURATION_GROUP)).toString());
            }
            // precision, min, max and step
            if(configurationObject.get(CONFIGURATION_PRECISION) != null){
                // Precision must be an Integer, and the Min, Max and Step checks below need
                // Doubles, so a whole number must be stored as 5.0 and not 5.
                configurationItem.setPrecision((Integer)configurationObject.get(CONFIGURATION_PRECISION));
            }
            if(configurationObject.get(CONFIGURATION_MIN_VALUE) != null){
                configurationItem.setMinValue((Double)configurationObject.get(CONFIGURATION_MIN_VALUE));
            }
            if(configurationObject.get(CONFIGURATION_MAX_VALUE) != null){
                configurationItem.setMaxValue((Double)configurationObject.get(CONFIGURATION_MAX_VALUE));
            }
            if(configurationObject.get(CONFIGURATION_STEP) != null){
                configurationItem.setStep((Double)configurationObject.get(CONFIGURATION_STEP));
            }
            // min and max text
            configurationItem.setMinText(new LocalizedString((String)configurationObject.get(CONFIGURATION_MIN_TEXT_NR), (String)configurationObject.get(CONFIGURATION_MIN_TEXT_TXT), null));
            configurationItem.setMaxText(new LocalizedString((String)configurationObject.get(CONFIGURATION_MAX_TEXT_NR), (String)configurationObject.get(CONFIGURATION_MAX_TEXT_TXT), null));

            // select and bit types
            if(configurationItem.getType() != null && (configurationItem.getType().equals(TYPE_SELECT) || configurationItem.getType().equals(TYPE_BIT))){
                // search and set the selection
                configurationItem.setSelections((Map<String, Object>)selectionStructure.get(configurationObject.get(CONFIGURATION_SELECTION_ID)));
            }

        }
        // The same instance is returned whether or not the configuration object was null.
        return configurationItem;
    }

}
