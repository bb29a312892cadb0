package nl.peldevel.servicetoolapp.util.documentation.data;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;

/**
 * A node of a fault tree. Its name-number is the id of its text in the fault tree language file.
 * The breadcrumb trail, the nodes passed on the way down from the root, is shared by all nodes;
 * nodes of the same name-number are the same node on it, also across loads of the tree.
 */
public class Node {

    private static final List<Node> s_breadcrumbTrail = new ArrayList<>();

    private final String m_nodeNameNumber;
    private List<Node> m_subNodes = null;

    public Node(String nodeNameNumber) {
        m_nodeNameNumber = nodeNameNumber;
    }

    public String getNodeNameNumber() {
        return m_nodeNameNumber;
    }

    /**
     * The text for the name-number from the fault tree language file, or the name-number itself
     * when the file has no text for it.
     */
    public String getNodeNameText() {
        String text = MainApplication.getMainApplication().getFaultTreeLanguageFileParser().textForId(m_nodeNameNumber);
        return text != null ? text : m_nodeNameNumber;
    }

    /**
     * Null for a node without sub-nodes.
     */
    public List<Node> getSubNodes() {
        return m_subNodes;
    }

    public int getSubNodesCount() {
        return m_subNodes == null ? 0 : m_subNodes.size();
    }

    public void addSubNode(Node node) {
        if (m_subNodes == null) {
            m_subNodes = new ArrayList<>();
        }
        m_subNodes.add(node);
    }

    /**
     * Appends this node to the trail, unless it is on it already.
     */
    public void addToTrail() {
        synchronized (s_breadcrumbTrail) {
            if (!s_breadcrumbTrail.contains(this)) {
                s_breadcrumbTrail.add(this);
            }
        }
    }

    /**
     * Removes this node and every node after it from the trail.
     */
    public void removeFromTrail() {
        synchronized (s_breadcrumbTrail) {
            int index = s_breadcrumbTrail.indexOf(this);
            if (index >= 0) {
                s_breadcrumbTrail.subList(index, s_breadcrumbTrail.size()).clear();
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node && m_nodeNameNumber.equals(((Node) other).m_nodeNameNumber);
    }

    @Override
    public int hashCode() {
        return m_nodeNameNumber.hashCode();
    }

    public static List<Node> getBreadcrumbTrailNodes() {
        synchronized (s_breadcrumbTrail) {
            return new ArrayList<>(s_breadcrumbTrail);
        }
    }
}
