/*
 * Button that also holds a group id string, set and read by callers; the id stays null until
 * setGroupId is called.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.content.Context;
import android.widget.Button;

public class GroupAwareButton extends Button {

    private String m_groupId;

    public GroupAwareButton(Context context) {
        super(context);
    }

    public String getGroupId() {
        return m_groupId;
    }

    public void setGroupId(String m_groupId) {
        this.m_groupId = m_groupId;
    }
}
