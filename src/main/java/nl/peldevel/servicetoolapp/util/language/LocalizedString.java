/*
 * Holds a text reference that may be an app text id (nr), an OBD text key, or a literal text, and
 * turns it into display text through LanguageParser. Lookup priority is the id, then a non-blank
 * OBD translation, then the literal text; originalValue and length follow the id, OBD key, literal
 * order.
 */
package nl.peldevel.servicetoolapp.util.language;

import java.util.regex.Pattern;

/**
 *  Class to store localized strings
 */
public class LocalizedString
{
    /** RSL nr */
    private final String m_nr;
    /** Default value of txt */
    private final String m_txt;
    /** OBD txt (identifier for the translations-xml) */
    private final String m_obdTxt;

    public LocalizedString(String nr, String txt, String obdTxt)
    {
        m_nr = nr;
        m_txt = txt;
        m_obdTxt = obdTxt;
    }

    public static LocalizedString localizedString(String nr, String txt, String obdTxt)
    {
        return new LocalizedString(nr, txt, obdTxt);
    }

    /**
     * When nr is set, the result always comes from textForId, or is nr itself without a parser,
     * even if an OBD key exists. E.g. nr null and an OBD lookup of "   " fall through to m_txt.
     */
    public String translateValue(LanguageParser languageParser)
    {
        // Retrieve the RSL nr text
        if (m_nr != null)
        {
            return languageParser == null ? m_nr : languageParser.textForId(m_nr);
        }

        // Retrieve the OBD text
        if (m_obdTxt != null && languageParser != null)
        {
            String obdTranslation = languageParser.obdTextForId(m_obdTxt);
            if(!translationEmpty(obdTranslation))
            {
                return obdTranslation;
            }
        }

        // Fallback to the RSL txt if the OBD translation is not available
        return m_txt;
    }

    private boolean translationEmpty(final String obdTranslation)
    {
        // Blank means null, empty, or whitespace only; Pattern.matches must match the whole
        // string.
        return obdTranslation == null || obdTranslation.length() == 0 || Pattern.matches("\\s*", obdTranslation);
    }

    public String originalValue()
    {
        if (m_nr != null)
        {
            return m_nr;
        }
        else if (m_obdTxt != null)
        {
            return m_obdTxt;
        }
        return m_txt;
    }

    public boolean isEmpty()
    {
        return nullableEmpty(m_nr) && nullableEmpty(m_txt) && nullableEmpty(m_obdTxt);
    }

    private boolean nullableEmpty(String nullable)
    {
        return nullable == null ? true : nullable.isEmpty();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Null and String arguments both go to isEqualToString, so a String is equal when it
        // matches any one of the three fields.
        if (obj == null || obj instanceof String)
        {
            return isEqualToString((String)obj);
        }
        else if (obj instanceof LocalizedString)
        {
            LocalizedString localizedString = (LocalizedString)obj;

            return nullableEquals(m_nr, localizedString.m_nr) && nullableEquals(m_txt, localizedString.m_txt) && nullableEquals(m_obdTxt, localizedString.m_obdTxt);
        }
        else
        {
            return super.equals(obj);
        }
    }

    public boolean isEqualToString(String value)
    {
        return nullableEquals(m_nr, value) || nullableEquals(m_txt, value) || nullableEquals(m_obdTxt, value);
    }

    private boolean nullableEquals(String first, String second)
    {
        if(first == null && second == null)
        {
            return true;
        }
        else if(first == null && second != null)
        {
            return false;
        }
        else if(first != null && second == null)
        {
            return false;
        }

        return first.equals(second);
    }

    @Override
    public int hashCode()
    {
        // A null field contributes 1 to the product, so nulls do not force the hash to 0.
        return nullableHashCode(m_nr) * nullableHashCode(m_txt) * nullableHashCode(m_obdTxt);
    }

    private int nullableHashCode(String nullable)
    {
        return nullable == null ? 1 : nullable.hashCode();
    }

    /**
     * Measures the key or literal chosen by originalValue's priority, not the translated text.
     */
    public int length()
    {
        if (m_nr != null)
        {
            return m_nr.length();
        }
        else if (m_obdTxt != null)
        {
            return m_obdTxt.length();
        }
        return m_txt != null ? m_txt.length() : 0;
    }

    public String description()
    {
        return this.toString();
    }

    @Override
    public String toString()
    {
        return String.format("RSL <nr: %s | obdtxt: %s | txt: %s>", m_nr, m_obdTxt, m_txt);
    }
}
