/*
 * Feeds fault tree nodes to an Android list view. setData swaps the backing list and tells the
 * view to redraw. getView shows each node's text in the platform's one-line row layout, and reuses
 * a recycled row when the list view hands one in.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.util.documentation.data.Node;

/**
 * Lists the sub-nodes of the selected fault tree node, one text row each.
 */
public class FaultTreeNodeListAdapter extends BaseAdapter {

    private List<Node> m_nodes = new ArrayList<>();

    /**
     * A null list empties the adapter.
     */
    public void setData(List<Node> nodes) {
        // The caller's list is kept itself, not copied, so later changes to it show after the next
        // notifyDataSetChanged.
        m_nodes = nodes != null ? nodes : new ArrayList<Node>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_nodes.size();
    }

    @Override
    public Node getItem(int position) {
        return m_nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row and not the node once setData
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when no recycled one is given. The text is set in both cases,
        // so a reused row never keeps the text of its previous node.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getNodeNameText());
        return view;
    }
}
