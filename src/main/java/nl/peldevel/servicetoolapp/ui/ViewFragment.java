package nl.peldevel.servicetoolapp.ui;

import android.app.Fragment;

/**
 * Application specific Fragment override
 */
public abstract class ViewFragment extends Fragment
{
    /**
     * Base fragment that holds a title and a location.
     */
    protected static final Double   MAX_BATT_SIZE = 13.0d;
    protected String                m_title;
    private int                     m_location;

    /**
     * Get the title for this ViewFragment
     */
    public String getTitle()
    {
        return m_title;
    }

    /**
     * Set the title for this ViewFragment
     */
    public void setTitle(String title)
    {
        this.m_title = title;
    }

    /**
     * Get the location of this ViewFragment
     */
    public int getLocation()
    {
        return m_location;
    }

    /**
     * Set the location of this ViewFragment
     */
    public void setLocation(int location)
    {
        this.m_location = location;
    }

    /**
     * The icon for this ViewFragment
     */
    public abstract String getIcon();
}
