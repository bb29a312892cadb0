package nl.peldevel.servicetoolapp.util.documentation.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import nl.peldevel.servicetoolapp.util.documentation.data.Node;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Parses a fault tree structure file: nested node elements whose name attribute is the node's
 * name-number, the id of its text in the fault tree language file. The root is named "faulttree":
 * <pre>
 * &lt;node name="faulttree"&gt;
 *     &lt;node name="FT001"&gt;
 *         &lt;node name="FT002"/&gt;
 *     &lt;/node&gt;
 * &lt;/node&gt;
 * </pre>
 */
public class FaulTreeNodeParser {

    public static final String NODE = "node";
    public static final String NODE_NAME = "name";

    private final List<Node> m_nodes = new ArrayList<>();

    public FaulTreeNodeParser(InputStream structureStream) {
        Deque<Node> parents = new ArrayDeque<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(structureStream, null);

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equalsIgnoreCase(NODE)) {
                    Node node = new Node(xmlPullParser.getAttributeValue("", NODE_NAME));
                    if (!parents.isEmpty()) {
                        parents.peek().addSubNode(node);
                    }
                    parents.push(node);
                    m_nodes.add(node);
                } else if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equalsIgnoreCase(NODE)) {
                    parents.pop();
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Timber.e(e, "Exception while parsing the fault tree structure");
        }
    }

    /**
     * Every node of the tree, parents before their sub-nodes.
     */
    public List<Node> getNodes() {
        return m_nodes;
    }
}
