/*
 * Represents one configuration item as a row of the reset-counters list, with a translated label
 * and a checked flag. The row's checkbox updates the flag through onCheckedChanged, and the
 * adapter later collects the items whose flag is set. Instances are built through create.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.widget.CompoundButton;

import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;

public class ResetCounterItem implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Starts false; written by the checkbox listener or setChecked, read when a row is bound and
     * when checked items are collected.
     */
    private boolean m_checked;

    /**
     * The configuration item of this counter.
     */
    private ConfigurationItem m_configurationItem;

    /**
     * Parser that is used to retrieve translations.
     */
    private LanguageParser m_languageParser;

    public static ResetCounterItem create(ConfigurationItem configurationItem, LanguageParser languageParser)
    {
        ResetCounterItem resetCounterItem = new ResetCounterItem();
        resetCounterItem.setConfigurationItem(configurationItem);
        resetCounterItem.setLanguageParser(languageParser);
        return resetCounterItem;
    }

    private void setLanguageParser(LanguageParser languageParser)
    {
        m_languageParser = languageParser;
    }

    public ConfigurationItem getConfigurationItem() {
        return m_configurationItem;
    }

    private void setConfigurationItem(ConfigurationItem configurationItem)
    {
        m_configurationItem = configurationItem;
    }

    /**
     * Translates the item's localized name with the stored parser on every call.
     */
    public String getLabel()
    {
        return m_configurationItem.getLocalizedName().translateValue(m_languageParser);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        m_checked = isChecked;
    }

    public boolean isChecked()
    {
        return m_checked;
    }
    public void setChecked(boolean checked) {
        this.m_checked = checked;
    }
}
