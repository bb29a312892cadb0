/*
 * Wraps one displayed value, either a number or a string, with optional bounds and bound texts.
 * The number constructor also builds a US-locale formatter with no grouping and a fixed number of
 * fraction digits. format uses that formatter for numbers and appends a translated unit when one
 * is given. originalValue returns the raw number or string, which the data classes write into
 * outgoing BoilerData. Equality and hashing look only at the value, not at bounds or texts.
 */
package nl.peldevel.servicetoolapp.data;

import java.text.NumberFormat;
import java.util.Locale;

import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public class Value {

    private Double m_numberValue;
    private String m_stringValue;
    private final Double m_max;
    private final Double m_min;
    private final LocalizedString m_maxText;
    private final LocalizedString m_minText;
    private NumberFormat m_decimalFormat;
    
    public Value(Double value, Double max, Double min, LocalizedString maxText, LocalizedString minText, Integer precision) {
        this.m_numberValue = value;
        m_max = max;
        m_min = min;
        m_maxText = maxText;
        m_minText = minText;
        // Precision sets both the minimum and maximum fraction digits, and null means none.
        // Example: precision 1 formats 1234.56 as "1234.6", and null formats it as "1235".
        m_decimalFormat = NumberFormat.getInstance(Locale.US);
        m_decimalFormat.setGroupingUsed(false);
        m_decimalFormat.setMaximumFractionDigits(precision == null ? 0 : precision);
        m_decimalFormat.setMinimumFractionDigits(precision == null ? 0 : precision);
    }
    
    public Value(String value, Double max, Double min, LocalizedString maxText, LocalizedString minText) {
        // No formatter is built here; format uses the formatter only when a number is stored.
        this.m_stringValue = value;
        m_max = max;
        m_min = min;
        m_maxText = maxText;
        m_minText = minText;
    }
    
    public Object originalValue() {
    	// The number takes precedence; a Value holding neither gives null.
    	if (m_numberValue != null) {
    		return m_numberValue;
    	}
    	return m_stringValue;
    }
    
    public String format(LocalizedString unit, LanguageParser languageParser) {
    	// A missing or empty unit is swapped for a blank one, so the length checks below never
    	// receive null.
    	if (unit == null || unit.isEmpty()) {
    		unit = new LocalizedString(null, "", null);
    	}
    	if (m_numberValue == null) {
    		// With no unit text the value stands alone; otherwise a space and the translated unit
    		// follow.
    		if(unit.length() <= 0) {
    			return String.format("%s", m_stringValue);
    		}
    		return String.format("%s %s", m_stringValue, unit.translateValue(languageParser));
    	}
    	if(unit.length() <= 0) {
    		return String.format("%s", m_decimalFormat.format(this.m_numberValue));
    	}
        return String.format("%s %s", m_decimalFormat.format(this.m_numberValue), unit.translateValue(languageParser));
    }
    
    private boolean valueLowerThanMin() {
        // True only when the bound and a number are both present and the number is strictly below
        // the bound, so equal counts as inside; valueHigherThanMax mirrors this for the upper
        // bound.
        return m_min != null && m_numberValue != null && m_numberValue.compareTo(m_min) < 0;
    }
    
    private boolean valueHigherThanMax() {
        return m_max != null && m_numberValue != null && m_numberValue.compareTo(m_max) > 0;
    }
	
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the number and the string feed the hash, matching what equals compares.
        result = prime * result + ((m_numberValue == null) ? 0 : m_numberValue.hashCode());
        result = prime * result + ((m_stringValue == null) ? 0 : m_stringValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Value other = (Value) obj;
        if (m_numberValue == null) {
            if (other.m_numberValue != null)
                return false;
        } else if (!m_numberValue.equals(other.m_numberValue))
            return false;
        if (m_stringValue == null) {
            if (other.m_stringValue != null)
                return false;
        } else if (!m_stringValue.equals(other.m_stringValue))
            return false;
        return true;
    }
    
    @Override
	public String toString() {
		return "Value [m_numberValue=" + m_numberValue + ", m_stringValue="
				+ m_stringValue + "]";
	}

}
