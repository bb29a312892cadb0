/*
 * A checkable package row holding a label, a size in bytes, and checked and updated flags. The
 * adapter binds it to a row checkbox as that box's change listener, so toggling the box stores the
 * new state here and forwards it to the listener the adapter set. For equals and hashCode,
 * identity is the label alone.
 */
package nl.peldevel.servicetoolapp.ui.content;

import android.widget.CompoundButton;

/**
 * Single element that is part of the package list.
 */
public class PackageListPackageItem implements PackageListItem, CompoundButton.OnCheckedChangeListener
{
    /**
     * Returned by getType; the adapter uses it to choose the package row layout and as a view
     * type, so it must stay below the adapter's view type count of 2.
     */
    public static final int ITEM_TYPE = 1;
    private static final long serialVersionUID = -1931342336498529389L;

    private String                      m_label;
    private Double                     m_size;
    private boolean                     m_checked;
    private boolean                     m_updated;
    /**
     * Transient, so it is left out of the serialized form; the adapter sets it again each time the
     * item is bound to a row.
     */
    private transient PackageListCheckedListener m_listener;

    public static PackageListPackageItem create(final String label, final Double size)
    {
        final PackageListPackageItem menuItem = new PackageListPackageItem();
        menuItem.setLabel(label);
        menuItem.setSize(size);
        return menuItem;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Set the label for this MenuItem
     */
    public void setLabel(String label)
    {
        this.m_label = label;
    }

    public double getSize()
    {
        return m_size;
    }

    public void setSize(final double size)
    {
        this.m_size = size;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public int getType()
    {
        return PackageListPackageItem.ITEM_TYPE;
    }

    public void setListener(PackageListCheckedListener m_listener)
    {
        this.m_listener = m_listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // State is stored before the listener runs, so getCheckedItems called from the callback
        // already sees the change.
        this.m_checked = isChecked;

        if (m_listener != null)
        {
            m_listener.packageListChecked();
        }
    }


    public boolean isChecked()
    {
        return m_checked;
    }

    /**
     * Unlike onCheckedChanged, this neither notifies the listener nor moves the checkbox.
     */
    public void setChecked(boolean checked)
    {
        this.m_checked = checked;
    }

    public boolean isUpdated()
    {
        return m_updated;
    }

    public void setUpdated(boolean updated)
    {
        this.m_updated = updated;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PackageListPackageItem))
        {
            return false;
        }

        PackageListPackageItem other = (PackageListPackageItem) obj;
        // Two items with the same label are equal even when size or flags differ.
        return other.getLabel().equals(m_label);
    }

    @Override
    public int hashCode()
    {
        return m_label.hashCode();
    }
}
