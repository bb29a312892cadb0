/*
 * A section header in the package list that carries only a label and is never enabled. It reports
 * type 0 so the adapter draws the header layout, and it equals any other header with the same
 * label.
 */
package nl.peldevel.servicetoolapp.ui.content;

/**
 * Section header in the package list.
 */
public class PackageListSectionItem implements PackageListItem
{
    /**
     * Must differ from PackageListPackageItem.ITEM_TYPE; the adapter draws any type other than 1
     * as a section.
     */
    public static final int SECTION_TYPE = 0;
    private static final long serialVersionUID = -6125443011732836240L;

    private String                      m_label;

    public static PackageListSectionItem create(final String label)
    {
        final PackageListSectionItem menuItem = new PackageListSectionItem();
        menuItem.setLabel(label);
        return menuItem;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Set the label for this section
     */
    public void setLabel(String label)
    {
        this.m_label = label;
    }

    @Override
    public boolean isEnabled()
    {
        // Returned through the adapter's isEnabled, so header rows do not respond to clicks.
        return false;
    }

    @Override
    public int getType()
    {
        return PackageListSectionItem.SECTION_TYPE;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PackageListSectionItem))
        {
            return false;
        }

        PackageListSectionItem other = (PackageListSectionItem) obj;
        // Equality and hashCode both rest on the label only.
        return other.getLabel().equals(m_label);
    }

    @Override
    public int hashCode()
    {
        return m_label.hashCode();
    }
}
