/*
 * Checks that XmlNode builds the same tree from UTF-16 text as from its binary layout. It also
 * checks the text parser's rules for attributes, entities, empty tags and comments.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class XmlNodeTest {
    @Test
    public void utf16TextAndBinaryNodesGiveTheSameTree() throws Exception {
        // menu.bin holds the tree of menu.xml in XmlNode's binary node layout.
        XmlNode text = new XmlNode(XmlNodeTest.class, "/menu.xml");
        XmlNode binary = new XmlNode(XmlNodeTest.class, "/menu.bin");
        // Matching toString output means that the two trees agree; the binary tree also keeps
        // parent links and reads hex ids as numbers.
        assertEquals(text.toString(), binary.toString());
        assertEquals(9, binary.children.length);
        XmlNode settings = binary.children[2];
        assertEquals("Settings", settings.getAttribute("title"));
        assertSame(settings, settings.children[3].parent);
        assertEquals(0x40000002, settings.children[1].getIntAttribute("id"));
        assertEquals(2, text.children[3].children[0].type);
    }

    @Test
    public void textRules() {
        XmlNode node = new XmlNode("<?xml version=\"1.0\"?>\n<!-- a <b> comment -->\n"
                + "<a x=\"1 2\" y=3 z='q' n=#ff><b/><c />one &amp;lt; &lt;two<d><e></e></d></a>");
        assertEquals("a", node.tagName);
        assertEquals("1 2", node.getAttribute("x"));
        assertEquals("3", node.getAttribute("y"));
        // Unquoted values end at whitespace, single quotes stay in the value, and # marks hex, so
        // #ff reads as 255. A missing attribute reads as -1.
        assertEquals("'q'", node.getAttribute("z"));
        assertEquals(255, node.getIntAttribute("n"));
        assertEquals(-1, node.getIntAttribute("none"));
        assertFalse(node.hasAttribute("none"));
        assertEquals(4, node.children.length);
        assertTrue(node.children[0].isTag("b"));
        assertTrue(node.children[1].isTag("c"));
        assertNull(node.children[1].children);
        assertEquals("one &lt; <two", node.children[2].getText());
        assertSame(node, node.children[3].children[0].parent.parent);
        assertEquals("<d><e /></d>", node.children[3].toString());
    }
}
