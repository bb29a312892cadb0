/*
 * Holds one configurable item's metadata as a mutable bean: identifiers, localized texts, a
 * numeric range with step and precision, and a map of selections. Every field starts null except
 * the selections map, which starts empty, and each is set through its own setter. equals compares
 * all seventeen fields null-safely, while hashCode reads only the configuration id. Items can
 * therefore serve as hash keys as long as the id is not changed while they are stored.
 */
package nl.peldevel.servicetoolapp.util.configuration.data;

import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public class ConfigurationItem
{
	private String                   m_configurationId;
	private String                   m_label;
	private String                   m_code;
	private String                   m_name;
	private LocalizedString          m_localizedName;
	private LocalizedString          m_descr;
	private LocalizedString          m_unit;
	private String                   m_type;
	private String                   m_group;
	/**
	 * Range bounds and step are boxed, so null means not set.
	 */
	private Double                   m_maxValue;
	private Double                   m_minValue;
	private Double                   m_step;
	private LocalizedString          m_maxText;
	private LocalizedString          m_minText;
	/**
	 * Number of fraction digits; null means not set, and both fraction-digit getters turn that
	 * into 0.
	 */
	private Integer                  m_precision;
	/**
	 * Starts as an empty map, so getSelections on a fresh item returns a map rather than null;
	 * setSelections can replace it with any map, including null, which equals handles.
	 */
	private Map<String, Object>      m_selections    = new HashMap<String, Object>();
	private String                   m_selectionsSet;

	public ConfigurationItem()
	{
	}

	public String getConfigurationId()
	{
		return m_configurationId;
	}

	public void setConfigurationId(String configurationId)
	{
		m_configurationId = configurationId;
	}

	public String getLabel()
	{
		return m_label;
	}

	public void setLabel(String label)
	{
		this.m_label = label;
	}

	public String getCode()
	{
		return m_code;
	}

	public void setCode(String code)
	{
		this.m_code = code;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public LocalizedString getLocalizedName()
	{
		return m_localizedName;
	}

	public void setLocalizedName(LocalizedString name)
	{
		this.m_localizedName = name;
	}

	public LocalizedString getDescription()
	{
		return m_descr;
	}

	public void setDescription(LocalizedString descr)
	{
		this.m_descr = descr;
	}

	public LocalizedString getUnit()
	{
		return m_unit;
	}

	public void setUnit(LocalizedString unit)
	{
		this.m_unit = unit;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		this.m_type = type;
	}

	public String getGroup()
	{
		return m_group;
	}

	public void setGroup(String group)
	{
		this.m_group = group;
	}

	public Double getMaxValue()
	{
		return m_maxValue;
	}

	public void setMaxValue(Double maxValue)
	{
		this.m_maxValue = maxValue;
	}

	public Double getMinValue()
	{
		return m_minValue;
	}

	public void setMinValue(Double minValue)
	{
		this.m_minValue = minValue;
	}

	public Double getStep()
	{
		return m_step;
	}

	public void setStep(Double step)
	{
		this.m_step = step;
	}

	public LocalizedString getMaxText()
	{
		return m_maxText;
	}

	public void setMaxText(LocalizedString maxText)
	{
		this.m_maxText = maxText;
	}

	public LocalizedString getMinText()
	{
		return m_minText;
	}

	public void setMinText(LocalizedString minText)
	{
		this.m_minText = minText;
	}

	public Integer getPrecision()
	{
		return m_precision;
	}

	public void setPrecision(Integer precision)
	{
		this.m_precision = precision;
	}

	/**
	 * Both fraction-digit getters return the same value, so minimum and maximum always match:
	 * precision 2 gives 2 and 2, and null gives 0 and 0.
	 */
	public int getMaximumFractionDigits()
	{
		return (m_precision == null) ? 0 : m_precision;
	}

	public int getMinimumFractionDigits()
	{
		return (m_precision == null) ? 0 : m_precision;
	}

	public Map<String, Object> getSelections()
	{
		return m_selections;
	}

	public void setSelections(Map<String, Object> selections)
	{
		// Stores the caller's map reference itself, so later changes made through either reference
		// show up in this item.
		this.m_selections = selections;
	}

	public String getSelectionsSet()
	{
		return m_selectionsSet;
	}

	public void setSelectionsSet(String selectionsSet)
	{
		this.m_selectionsSet = selectionsSet;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so a null argument returns false; instances of subclasses
		// pass this check.
		if (!(obj instanceof ConfigurationItem))
		{
			return false;
		}
		
		boolean equals = false;
		ConfigurationItem other = (ConfigurationItem)obj;
		
		// Each field is compared null-safely: two nulls match, one null does not, and otherwise
		// the field's own equals decides. The && chain stops calling equals once a field differs.
		equals = (other.m_configurationId == null) ? (m_configurationId == null) : other.m_configurationId.equals(m_configurationId);
		equals = equals && ((other.m_label == null) ? (m_label == null) : other.m_label.equals(m_label));
		equals = equals && ((other.m_code == null) ? (m_code == null) : other.m_code.equals(m_code));
		equals = equals && ((other.m_name == null) ? (m_name == null) : other.m_name.equals(m_name));
		equals = equals && ((other.m_localizedName == null) ? (m_localizedName == null) : other.m_localizedName.equals(m_localizedName));
		equals = equals && ((other.m_descr == null) ? (m_descr == null) : other.m_descr.equals(m_descr));
		equals = equals && ((other.m_unit == null) ? (m_unit == null) : other.m_unit.equals(m_unit));
		equals = equals && ((other.m_type == null) ? (m_type == null) : other.m_type.equals(m_type));
		equals = equals && ((other.m_group == null) ? (m_group == null) : other.m_group.equals(m_group));
		// Double.equals is used here, so NaN matches NaN, while 0.0 and -0.0 do not match.
		equals = equals && ((other.m_maxValue == null) ? (m_maxValue == null) : other.m_maxValue.equals(m_maxValue));
		equals = equals && ((other.m_minValue == null) ? (m_minValue == null) : other.m_minValue.equals(m_minValue));
		equals = equals && ((other.m_step == null) ? (m_step == null) : other.m_step.equals(m_step));
		equals = equals && ((other.m_maxText == null) ? (m_maxText == null) : other.m_maxText.equals(m_maxText));
		equals = equals && ((other.m_minText == null) ? (m_minText == null) : other.m_minText.equals(m_minText));
		equals = equals && ((other.m_precision == null) ? (m_precision == null) : other.m_precision.equals(m_precision));
		// Map.equals compares mappings, so two different map classes holding the same keys and
		// values are equal.
		equals = equals && ((other.m_selections == null) ? (m_selections == null) : other.m_selections.equals(m_selections));
		equals = equals && ((other.m_selectionsSet == null) ? (m_selectionsSet == null) : other.m_selectionsSet.equals(m_selectionsSet));
		
		return equals;
	}
	
	@Override
	public int hashCode()
	{
		// Equal items always share a configurationId, so hashing on it alone keeps the
		// equals/hashCode contract. An item without an id hashes to 0.
		return (m_configurationId == null) ? 0 : m_configurationId.hashCode();
	}
}
