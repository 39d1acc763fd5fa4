/*
 * Builds and queries a small XML tree in which each node is either an element (type 1, with a tag
 * name, attributes and children) or a text node (type 2, whose text sits in name). A tree comes
 * from a string through parse, from a resource through load, or from a binary stream through read;
 * load accepts UTF-16 XML text or a binary preorder dump. Text parsing runs in two passes: parse
 * cuts the text into a flat array of tag and text tokens, then build uses parseElement to find
 * each child's span and creates one child per span. Every node of the tree shares that array.
 * Attribute and text accessors decode the five predefined entities.
 */
import java.io.DataInputStream;

class XmlNode {

    /**
     * 0 after reset, 1 for an element and 2 for a text node; load briefly keeps the first resource
     * byte here.
     */
    public int type;
    public String name;
    public String tagName;
    public XmlNode parent;
    public XmlNode[] children;
    public String[] attrNames;
    public String[] attrValues;
    /**
     * Token array of the tree being parsed, shared by every node built from it; parse clears the
     * root's reference once building ends.
     */
    public String[] tokens;
    /**
     * Cursor that parseElement advances through its recursion. Being static, it is shared by every
     * node and every tree.
     */
    static int tokenPos;
    private int index;
    private int lastToken;

    /**
     * Pairs of entity and replacement. "&amp;" comes last so that "&amp;lt;" decodes to "&lt;" and
     * not "<".
     */
    static private final String[] entities = {
        "&lt;", "<",
        "&gt;", ">",
        "&quot;", "\"",
        "&apos;", "'",
        "&amp;", "&"};

    XmlNode() {
        reset();
    }

    XmlNode(String xmlTree) {
        reset();
        parse(null, xmlTree);
    }

    XmlNode(XmlNode parent, String[] tokens, int pos) {
        reset();
        build(parent, tokens, pos);
    }

    XmlNode(XmlNode parent, DataInputStream dis) throws Exception {
        reset();
        read(parent, dis);
    }

    XmlNode(Class classId, String resourceName) throws Exception {
        reset();
        load(classId, resourceName);
    }

    public void reset() {
        tokens = null;
        tagName = "";
        name = "";
        type = 0;
        parent = null;
        attrNames = null;
        attrValues = null;
        children = null;
        index = lastToken = 0;
    }

    public void parse(XmlNode parent, String xmlTree) {
        tokens = new String[256];
        int n = 0, offset = 0;
        // Processing instructions go first, then comments, then other <! declarations. Removing
        // comments before the general <! pass keeps a > inside a comment from ending that cut
        // early.
        xmlTree = removeBetween(removeBetween(removeBetween(xmlTree, "<?", "?>"), "<!--", "-->"), "<!", ">").trim();
        do {
            int end = findTagEnd(xmlTree, offset);
            tokens[n] = xmlTree.substring(offset, end).trim();
            // Whitespace-only runs between tags are dropped, so "<a> <b/> </a>" gives three
            // tokens.
            if (tokens[n].length() != 0) {
                n++;
            }
            if (end == xmlTree.length()) {
                break;
            }
            offset = end;
        } while (true);
        build(parent, null, 0);
        tokens = null;
    }

    private void build(XmlNode parent, String[] tokens, int pos) {
        // Start indexes of the children, at most 256.
        int[] tokenIndex = new int[256];
        int childCount = 0;
        this.parent = parent;
        if (tokens != null) {
            this.tokens = tokens;
        }
        this.index = pos;
        // Example with tokens <a>, <b/>, hi, </a> at pos 0: lastToken is 3, and the loop below
        // records children at 1 and 2, because parseAt returns the same index for each
        // single-token child.
        lastToken = parseAt(this.tokens, this.index);
        this.tagName = stripSlashes(tagNameOf(this.tokens[this.index]));
        if (tagName.length() == 0) {
            type = 2;
            name = this.tokens[this.index];
            return;
        }
        type = 1;
        parseAttributes(this.tokens[this.index]);
        // The opening tag is not needed once its attributes are read, and every later scan starts
        // after this slot.
        this.tokens[this.index] = null;
        for (int offset = this.index + 1; offset < lastToken; childCount++) {
            tokenIndex[childCount] = offset;
            offset = parseAt(this.tokens, offset);
            offset++;
        }
        if (childCount > 0) {
            children = new XmlNode[childCount];
        }
        for (int i = 0; i < childCount; i++) {
            children[i] = new XmlNode(this, this.tokens, tokenIndex[i]);
        }
    }

    /**
     * tagNameOf marks closing tags with a leading slash and self-closing ones with a trailing
     * slash. This removes either mark, so "/a" and "a/" both give "a".
     */
    private String stripSlashes(String tagName) {
        if (tagName.length() == 0) {
            return "";
        }
        if (tagName.charAt(0) == '/') {
            return tagName.substring(1);
        }
        if (tagName.charAt(tagName.length() - 1) == '/') {
            return tagName.substring(0, tagName.length() - 1);
        }
        return tagName;
    }

    private void parseAttributes(String token) {
        int offset;
        for (offset = 1; offset < token.length(); offset++) {
            char c = token.charAt(offset);
            if (c <= ' ' || c == '>' || c == '/') {
                break;
            }
        }
        // Drops the "/>" or ">" ending, leaving only the name=value text.
        if (token.charAt(token.length() - 2) == '/') {
            token = token.substring(offset, token.length() - 2).trim();
        } else {
            token = token.substring(offset, token.length() - 1).trim();
        }
        if (token.length() == 0) {
            return;
        }
        String[] nameValues = new String[256];
        int count = 0;

        offset = 0;
        do {
            int limit = token.indexOf('=', offset);
            if (limit < 0) {
                break;
            }
            nameValues[count++] = token.substring(offset, limit).trim();
            offset = limit + 1;
            // Unquoted values run to the next whitespace, quoted ones to the next double quote, so
            // src="a.png" w=10 yields the pairs src/a.png and w/10.
            if (token.charAt(offset) != '"') {
                for (limit = offset; limit < token.length(); limit++) {
                    if (token.charAt(limit) <= ' ') {
                        break;
                    }
                }
                nameValues[count++] = token.substring(offset, limit).trim();
                offset = limit;
            } else {
                offset++;
                limit = token.indexOf('"', offset);
                if (limit < 0) {
                    break;
                }
                nameValues[count++] = token.substring(offset, limit).trim();
                offset = limit + 1;
            }
        } while (true);

        attrNames = new String[count / 2];
        attrValues = new String[count / 2];
        for (offset = 0; offset < count; offset += 2) {
            // A backslash before a double quote becomes a plain quote in names and values.
            attrNames[offset / 2] = replace(nameValues[offset], "\\\"", "\"");
            attrValues[offset / 2] = replace(nameValues[offset + 1], "\\\"", "\"");
        }
    }

    /**
     * Returns the index of the element's last token. That is the token itself for text or a
     * self-closing tag, otherwise its matching closing tag.
     */
    private int parseAt(String[] tokens, int pos) {
        tokenPos = pos;
        return parseElement(tokens) - 1;
    }

    /**
     * Consumes the element at tokenPos and returns the index just past it. Content is skipped by
     * recursing into each nested element until a token named "/" plus this tag name appears, so
     * nested tags of the same name still pair correctly.
     */
    private int parseElement(String[] tokens) {
        String tagName = tagNameOf(tokens[tokenPos]);
        tokenPos++;
        if (tagName.length() == 0)
        {
            return tokenPos;
        }
        if (tagName.charAt(tagName.length() - 1) == '/')
        {
            return tokenPos;
        }
        while (tagNameOf(tokens[tokenPos]).compareTo("/" + tagName) != 0)
        {
            parseElement(tokens);
        }
        tokenPos++;
        return tokenPos;
    }

    /**
     * Returns "" for text, "/a" for </a>, "a/" for <a/> or <a x="1"/>, and "a" for <a> or <a
     * x="1">. A name ends at whitespace or '>'.
     */
    private String tagNameOf(String token) {
        token = token.trim();
        if (token.charAt(0) != '<') {
            return "";
        }
        int openTagEnd = 0;
        for (openTagEnd = 1; openTagEnd < token.length(); openTagEnd++) {
            char c = token.charAt(openTagEnd);
            if (c <= ' ' || c == '>') {
                break;
            }
        }
        if (token.charAt(token.length() - 2) == '/') {
            if (token.charAt(openTagEnd - 1) == '/') {
                token = token.substring(1, openTagEnd);
            } else {
                token = token.substring(1, openTagEnd) + '/';
            }
        } else {
            token = token.substring(1, openTagEnd);
        }
        return token;
    }

    /**
     * A token is either a tag, from '<' through the next '>', or text up to the next '<'. Either
     * one runs to the end of the string when unclosed.
     */
    private int findTagEnd(String text, int start) {
        int end = 0;
        text = text.trim();
        if (text.charAt(start) == '<') {
            end = text.indexOf('>', start) + 1;
            if (end == 0) {
                end = text.length();
            }
        } else {
            end = text.indexOf('<', start);
            if (end < 0) {
                end = text.length();
            }
        }
        return end;
    }

    public void load(Class classId, String resourceName) throws Exception {
        DataInputStream dis = null;
        parent = null;
        dis = new DataInputStream(classId.getResourceAsStream(resourceName));
        this.type = dis.read();
        // a first byte above 5 means UTF-16 XML text, otherwise the binary node format
        if (this.type > 5) {
            StringBuffer buffer = new StringBuffer();
            // The first two bytes are taken as a byte order mark in either case. Only FF FE
            // selects little-endian; anything else reads as big-endian.
            boolean bigEndian = true;
            int c1 = this.type, c2 = dis.read();
            this.type = 0;
            // 0xFF 0xFE marks little-endian text
            if (c1 == 0xFF && c2 == 0xFE) {
                bigEndian = false;
            }
            while ((c1 = dis.read()) >= 0) {
                char c;
                c2 = dis.read();
                if (bigEndian) {
                    c = (char) ((c1 & 0xFF) << 8 | (c2 & 0xFF));
                } else {
                    c = (char) ((c2 & 0xFF) << 8 | (c1 & 0xFF));
                }
                if (c == '\r') {
                    continue;
                }
                buffer.append(c);
            }
            parse(null, buffer.toString());
        } else {
            // Binary node layout: a type byte, then a UTF string for text. For an element it is a
            // UTF tag name, an int attribute count and that many UTF name and value pairs, then an
            // int child count and each child in the same layout.
            if (this.type == 2) {
                this.name = dis.readUTF();
            } else {
                this.tagName = dis.readUTF();
                int count = dis.readInt();
                if (count == 0) {
                    this.attrNames = null;
                    this.attrValues = null;
                } else {
                    this.attrNames = new String[count];
                    this.attrValues = new String[count];
                    for (int i = 0; i < count; i++) {
                        this.attrNames[i] = dis.readUTF();
                        this.attrValues[i] = dis.readUTF();
                    }
                }
                count = dis.readInt();
                if (count == 0) {
                    this.children = null;
                } else {
                    this.children = new XmlNode[count];
                    for (int i = 0; i < this.children.length; i++) {
                        this.children[i] = new XmlNode(this, dis);
                    }
                }
            }
        }
        dis.close();
        dis = null;
        System.gc();
    }

    /**
     * Same binary layout as load, except that the type byte is read here and the node is linked to
     * parent.
     */
    public void read(XmlNode parent, DataInputStream dis) throws Exception {
        this.parent = parent;
        this.type = dis.read();
        if (this.type == 2) {
            this.name = dis.readUTF();
        } else {
            this.tagName = dis.readUTF();
            int count = dis.readInt();
            if (count == 0) {
                this.attrNames = null;
                this.attrValues = null;
            } else {
                this.attrNames = new String[count];
                this.attrValues = new String[count];
                for (int i = 0; i < count; i++) {
                    this.attrNames[i] = dis.readUTF();
                    this.attrValues[i] = dis.readUTF();
                }
            }
            count = dis.readInt();
            if (count == 0) {
                this.children = null;
            } else {
                this.children = new XmlNode[count];
                for (int i = 0; i < this.children.length; i++) {
                    this.children[i] = new XmlNode(this, dis);
                }
            }
        }
    }

    /**
     * Text and attribute values are written as stored. An element without children is written
     * self-closing, so <a></a> comes back as <a />.
     */
    public String toString() {
        if (type == 2) {
            return this.name;
        }
        String result = '<' + tagName;
        if (attrNames != null) {
            for (int i = 0; i < attrNames.length; i++) {
                result += " " + attrNames[i] + '=' + '"' + attrValues[i] + '"';
            }
        }
        if (children == null) {
            result += " />";
        } else {
            result += ">";
            for (int i = 0; i < children.length; i++) {
                result += children[i].toString();
            }
            result += "</" + tagName + '>';
        }
        return result;
    }

    /**
     * Only the first attribute with the name is checked, and an empty decoded value counts as
     * absent, so x="" gives false.
     */
    public boolean hasAttribute(String attrName) {
        if (attrNames == null) {
            return false;
        }
        for (int i = 0, count = attrNames.length; i < count; i++) {
            if (attrName.compareTo(attrNames[i]) != 0) {
                continue;
            }
            if (getAttribute(attrName).length() == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getAttribute(String attrName) {
        if (attrNames == null) {
            return "";
        }
        for (int i = 0, count = attrNames.length; i < count; i++) {
            if (attrName.compareTo(attrNames[i]) != 0) {
                continue;
            }
            return decodeEntities(attrValues[i]);
        }
        return "";
    }

    /**
     * "#ff" and "$ff" give 255, "0x1A" gives 26 and "12" gives 12. A missing, empty or malformed
     * value gives -1, the same result as a stored -1.
     */
    public int getIntAttribute(String attrName) {
        String value = getAttribute(attrName);
        try {
            if (value.charAt(0) == '#' || value.charAt(0) == '$') {
                return Integer.parseInt(value.substring(1), 16);
            }
            if (value.indexOf("0x") == 0) {
                return Integer.parseInt(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return -1;
    }

    public String getText() {
        return decodeEntities(this.name);
    }

    public boolean isTag(String tagName) {
        return this.tagName.compareTo(tagName) == 0;
    }

    public static String decodeEntities(String encoded) {
        String decoded = encoded;
        for (int i = 0; i < entities.length; i += 2) {
            decoded = replace(decoded, entities[i], entities[i + 1]);
        }
        return decoded;
    }

    /**
     * The search goes on after each substitution, so replaced text is not searched again.
     */
    public static String replace(String source, String oldStr, String newStr) {
        // Example: replace("aaa", "a", "aa") gives "aaaaaa" and stops, because from moves past
        // each inserted copy.
        int from = 0;
        do {
            int pos = source.indexOf(oldStr, from);
            if (pos < 0) {
                return source;
            }
            int end = pos + oldStr.length();
            source = source.substring(0, pos) + newStr + source.substring(end);
            from = pos + newStr.length();
        } while (true);
    }

    /**
     * Deletes each span from open through the next close, markers included; an unclosed open
     * leaves the rest of the string untouched.
     */
    public static String removeBetween(String source, String open, String close) {
        // Each pass searches from the start of the shortened string, so
        // removeBetween("a<?x?>b<?y?>c", "<?", "?>") gives "abc".
        do {
            int pos = source.indexOf(open);
            if (pos < 0) {
                return source;
            }
            int end = source.indexOf(close, pos + open.length());
            if (end < 0) {
                return source;
            }
            end += close.length();
            source = source.substring(0, pos) + source.substring(end);
        } while (true);
    }
}
