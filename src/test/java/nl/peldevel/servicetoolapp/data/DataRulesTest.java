/*
 * Builds a small view model, runs it through ViewModelProcessor into a configuration, and passes
 * device data as BoilerData to ParametersData, TrendingData and BlockingData to check their rules.
 * These include how Value prints a number with its precision and unit, and how a select value of
 * any JSON type maps to a selection text. They also cover how a metadata state is derived from the
 * range and the device's own state, how samples are kept per group and replaced by id, and how
 * blocking history numbers are ordered. Each test makes its own data objects from the same
 * configuration.
 */
package nl.peldevel.servicetoolapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelProcessor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the device screens rest on: value formatting, selection texts, metadata states,
 * groups and histories.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Selection "mode" maps 0 to Off and 1 to Comfort. Parameter 1 has the range 20 to 90 with
     * precision 1, parameter 3 has no range, and parameter 4 has the range 0 to 1 with precision
     * 2. Sample 1 in group 0 carries the label STATUS.
     */
    private static final String VIEW_MODEL = "{\"Selections\":{\"mode\":{\"0\":{\"ResultTxt\":\"Off\"},\"1\":{\"ResultTxt\":\"Comfort\"}}},"
            + "\"ViewModelItems\":{"
            + "\"parameter\":{\"1\":{\"Type\":\"field\",\"Group\":1,\"UnitTxt\":\"°C\",\"Precision\":1,\"Min\":20.0,\"Max\":90.0},"
            + "\"2\":{\"Type\":\"select\",\"Group\":1,\"SelectionID\":\"mode\"},\"3\":{\"Type\":\"field\",\"Group\":2},"
            + "\"4\":{\"Type\":\"field\",\"Group\":2,\"Precision\":2,\"Min\":0.0,\"Max\":1.0}},"
            + "\"sample\":{\"1\":{\"Type\":\"select\",\"Group\":0,\"Label\":\"STATUS\",\"SelectionID\":\"mode\"},\"2\":{\"Type\":\"field\",\"Group\":1}},"
            + "\"error\":{\"7\":{\"Type\":\"field\",\"Group\":1}}}}";

    /**
     * The view model goes through ViewModelProcessor with protocol number 2 taken from the
     * discovery data.
     */
    private static Map<String, Object> configuration() throws Exception {
        DiscoveryData discovery = new DiscoveryData();
        discovery.setProtocolNumber(2);
        return new ViewModelProcessor().processViewModel(MapToJSON.mapFromJSONObject(new JSONObject(VIEW_MODEL)), discovery);
    }

    /**
     * The data identifier picks the section of the view model the data belongs to: parameter,
     * sample or error.
     */
    private static BoilerData boilerData(String type, String data, String metadata) throws Exception {
        BoilerData boilerData = new BoilerData("0");
        boilerData.setDataIdentifier(type);
        boilerData.setData(MapToJSON.mapFromJSONObject(new JSONObject(data)));
        boilerData.setMetaData(MapToJSON.mapFromJSONObject(new JSONObject(metadata)));
        return boilerData;
    }

    /**
     * Finds an item by its Data.ID and returns null when no item has it.
     */
    private static Map<String, Object> parameter(ParametersData parameters, String id) {
        for (Map<String, Object> item : parameters.getParameters()) {
            if (id.equals(item.get(Data.ID))) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void valuesAreFormattedWithTheirPrecisionAndUnit() {
        LocalizedString unit = new LocalizedString(null, "°C", null);
        // Precision 2 prints 62.5 as 62.50, and the unit follows after a space.
        assertEquals("62.50 °C", new Value(62.5, null, null, null, null, 2).format(unit, null));
        // With no precision 2.6 is printed as a whole number, 3.
        assertEquals("3", new Value(2.6, null, null, null, null, null).format(null, null));
        // No thousands separator is added to 1234.5.
        assertEquals("1234.5", new Value(1234.5, null, null, null, null, 1).format(null, null));
        // A text value is printed as it stands, with the unit after it.
        assertEquals("E01.05 °C", new Value("E01.05", null, null, null, null).format(unit, null));
    }

    @Test
    public void selectValuesOfEveryTypeGiveTheirText() throws Exception {
        // The number 1, the string "1" and the boolean true all select entry 1, Comfort, and in
        // each case the original value becomes the text "1".
        for (String raw : new String[] {"1", "\"1\"", "true"}) {
            ParametersData parameters = new ParametersData();
            parameters.newConfiguration(configuration());
            parameters.processBoilerData(boilerData("parameter", "{\"2\":" + raw + "}", "{\"2\":\"Ok\"}"));
            Map<String, Object> item = parameter(parameters, "2");
            assertEquals(raw, "Comfort", ((LocalizedString) item.get(Data.VALUE)).translateValue(null));
            assertEquals("1", item.get(Data.ORIGINAL_VALUE));
        }

        ParametersData parameters = new ParametersData();
        parameters.newConfiguration(configuration());
        // 7 is not an entry of "mode", so there is no selection text, while the original value is
        // still kept as "7".
        parameters.processBoilerData(boilerData("parameter", "{\"2\":7}", "{\"2\":\"Ok\"}"));
        assertNull(parameter(parameters, "2").get(Data.VALUE));
        assertEquals("7", parameter(parameters, "2").get(Data.ORIGINAL_VALUE));
    }

    @Test
    public void metadataStatesFollowTheRangeAndTheDevice() throws Exception {
        ParametersData parameters = new ParametersData();
        parameters.newConfiguration(configuration());
        parameters.processBoilerData(boilerData("parameter", "{\"1\":95,\"2\":9,\"3\":4}", "{\"1\":\"Ok\",\"2\":\"Ok\",\"3\":\"Error\"}"));
        // 95 is above the maximum of 90, so the device's Ok is overruled.
        assertEquals(MetaData.OUT_OF_RANGE, parameters.getMetaData().get("1"));
        // 9 is not an entry of the selection, which also counts as out of range.
        assertEquals(MetaData.OUT_OF_RANGE, parameters.getMetaData().get("2"));
        // Without a range the device's state is not trusted for a number.
        assertEquals(MetaData.OK, parameters.getMetaData().get("3"));

        parameters.processBoilerData(boilerData("parameter", "{\"1\":55}", "{\"1\":\"Error\"}"));
        // 55 lies inside 20 to 90, so the device's Error is kept.
        assertEquals(MetaData.ERROR, parameters.getMetaData().get("1"));

        // 255 shown with two decimals is the unsigned byte marker of a value that is not set.
        parameters.processBoilerData(boilerData("parameter", "{\"4\":2.55}", "{\"4\":\"Ok\"}"));
        assertEquals(MetaData.NOT_CONFIGURED, parameters.getMetaData().get("4"));
    }

    @Test
    public void valuesAreKeptPerGroupAndReplacedById() throws Exception {
        TrendingData trending = new TrendingData();
        trending.newConfiguration(configuration());
        // A selected device with the id "0", the same id as the BoilerData, is set before any
        // samples are processed.
        MainApplication.getMainApplication().getSelectedDeviceController().setSelectedDevice(
                new DiscoveryDevice("0", new HashMap<String, Object>()));
        trending.processBoilerData(boilerData("sample", "{\"1\":1}", "{\"1\":\"Ok\"}"));
        // Only the group 0 STATUS item has a value so far, and that alone leaves the data empty
        // without state.
        assertTrue(trending.isEmptyWithoutState());

        trending.processBoilerData(boilerData("sample", "{\"2\":20.5}", "{\"2\":\"Ok\"}"));
        trending.processBoilerData(boilerData("sample", "{\"2\":21.5}", "{\"2\":\"Ok\"}"));
        // The two samples share id 2, so group 1 keeps a single item holding the later value,
        // 21.5.
        List<Map<String, Object>> group = trending.getTrendingItemsInGroup("1");
        assertEquals(1, group.size());
        assertEquals(21.5, ((Value) group.get(0).get(Data.VALUE)).originalValue());
        assertFalse(trending.isEmptyWithoutState());
        // The STATUS item is found by its label, and its value 1 reads as Comfort.
        assertEquals("Comfort", ((LocalizedString) trending.getTrendingItemWithLabel("STATUS").get(Data.VALUE)).translateValue(null));
    }

    @Test
    public void historyEntriesAreOrderedByNumber() throws Exception {
        BlockingData blockings = new BlockingData();
        blockings.newConfiguration(configuration());
        // The blocking numbers are ordered as numbers, so 12 is the highest even though the text
        // "12" sorts before "3".
        blockings.processBoilerData(boilerData("error",
                "{\"blockings\":{\"3\":{\"blocking.data\":{\"7\":1}},\"12\":{\"blocking.data\":{\"7\":2}}}}", "{}"));
        assertEquals(2, blockings.getAmountOfBlockings());
        assertEquals("3", blockings.getStartingId());
        assertEquals("12", blockings.getHighestId());
        assertEquals(2.0, ((Value) blockings.blockingForId("12").get(0).get(Data.VALUE)).originalValue());

        // Data without blockings clears the ones stored before.
        blockings.processBoilerData(boilerData("error", "{}", "{}"));
        assertTrue(blockings.isEmpty());
    }
}
