/**
 * Builds one menu entry from an XmlNode. The title is split on "@" into lines, a minimum row count
 * comes from the height attribute, and the tag name picks a numeric type. handleInput then turns
 * key and action bit masks into command codes for that type, calling the static screen. Because of
 * that call, setScreen must run before input reaches types 1 to 7. getSwitchString reads the
 * chosen item for the two switch types.
 */
class MenuItem {
    static GameCanvas screen;
    XmlNode tag;
    String[] titleParts;
    int visibleRows;
    int titleLineCount;
    int minRows;
    int type;
    int disabled;
    int itemId;
    int cssClass;
    int imageId;
    int rangeMin;
    int rangeMax;
    String[] items;
    int selected;

    static void setScreen(GameCanvas canvas) {
        screen = canvas;
    }

    MenuItem(XmlNode node) {
        tag = node;
        type = 0;
        disabled = 0;
        selected = 0;
        rangeMin = -1;
        rangeMax = -1;
        items = null;
        titleParts = GameCanvas.split(tag.getAttribute("title"), "@");
        titleLineCount = titleParts.length;
        // Rounds height*3/lineHeight up. With height 10 and lineHeight 15, (30-1)/15 is 1, plus 1
        // gives 2. A height of 0 gives -1/15, which truncates to 0, so the minimum is still 1 row.
        minRows = (node.getIntAttribute("height") * 3 - 1) / SoftKeys.lineHeight + 1;
        computeRows();
        itemId = 0;
        cssClass = 0;
        imageId = 0;
        if (tag.hasAttribute("id")) {
            itemId = tag.getIntAttribute("id");
        }
        if (tag.hasAttribute("class")) {
            cssClass = tag.getIntAttribute("class");
        }
        if (tag.hasAttribute("img")) {
            imageId = tag.getIntAttribute("img");
        }
        // A tag matching none of these names keeps type 0, which handleInput answers with 2 on
        // selection.
        if (tag.isTag("menu")) {
            type = 1;
        } else if (tag.isTag("text")) {
            type = 2;
        } else if (tag.isTag("dialog")) {
            type = 3;
        } else if (tag.isTag("slider")) {
            type = 4;
        } else if (tag.isTag("switch")) {
            type = 5;
        } else if (tag.isTag("nrswitch")) {
            type = 6;
        } else if (tag.isTag("back")) {
            type = 7;
        } else if (tag.isTag("close")) {
            type = 8;
        } else if (tag.isTag("hr")) {
            type = 9;
        }
        if (tag.hasAttribute("item")) {
            items = GameCanvas.split(tag.getAttribute("item"), ",");
            // For nrswitch the range spans the item indices, so "a,b,c" gives 0 to 2.
            if (type == 6) {
                rangeMin = 0;
                rangeMax = items.length - 1;
            }
        }
        // Runs after the item list, so an explicit range overrides one taken from the items. Both
        // parts must parse as integers or NumberFormatException is thrown.
        if (tag.hasAttribute("range")) {
            String[] rangeParts = GameCanvas.split(tag.getAttribute("range"), ",");
            rangeMin = Integer.parseInt(rangeParts[0]);
            rangeMax = Integer.parseInt(rangeParts[1]);
        }
        // Tests the tag name, not an attribute, so a disabled node is a "disable" tag and keeps
        // type 0.
        if (tag.isTag("disable")) {
            disabled = 1;
        }
    }

    void computeRows() {
        // Takes the larger of the title line count and minRows, then adds one row for slider,
        // switch and nrswitch. One title line with minRows 2 on a switch gives 3.
        visibleRows = titleLineCount;
        if (visibleRows < minRows) {
            visibleRows = minRows;
        }
        if (type == 4) {
            visibleRows++;
        }
        if (type == 5) {
            visibleRows++;
        }
        if (type == 6) {
            visibleRows++;
        }
    }

    // Returns a command code for the screen, or -1 when the input is not handled.
    int handleInput(int keys, int actions) throws Exception {
        if (disabled == 1) return -1;
        switch (type) {
            case 0:
                // The 0x21 mask accepts key flag values 1 and 32.
                if ((keys & 0x21) != 0) {
                    return 2;
                }
                break;
            case 1:
                if ((keys & 0x21) != 0) {
                    screen.openMenu(tag);
                    return 100;
                }
                break;
            case 2:
                if ((keys & 0x21) != 0) {
                    screen.openMenu(tag);
                    return 300;
                }
                break;
            case 3:
                if ((keys & 0x21) != 0) {
                    return screen.showDialog(tag.getIntAttribute("dlgid"));
                }
                break;
            case 4:
            case 6:
                // Action value 4 is tested before 2, so when both are set only 210 is reported.
                // Each branch runs beginAction, handleAction, then refresh.
                if ((actions & 4) != 0) {
                    screen.beginAction(this, 210);
                    screen.handleAction(this, 210);
                    screen.refresh();
                    return 210;
                }
                if ((actions & 2) != 0) {
                    screen.beginAction(this, 211);
                    screen.handleAction(this, 211);
                    screen.refresh();
                    return 211;
                }
                break;
            case 5:
                // The 0x25 mask accepts action values 1, 4 and 32, all giving 210.
                if ((actions & 0x25) != 0) {
                    screen.beginAction(this, 210);
                    screen.handleAction(this, 210);
                    screen.refresh();
                    return 210;
                }
                if ((actions & 2) != 0) {
                    screen.beginAction(this, 211);
                    screen.handleAction(this, 211);
                    screen.refresh();
                    return 211;
                }
                break;
            case 7:
                if ((keys & 0x21) != 0) {
                    // Needs the node to have a grandparent. It returns 1 when goBack reports true,
                    // otherwise 0.
                    if (screen.goBack(tag.parent.parent, tag.parent)) {
                        return 1;
                    }
                    return 0;
                }
                break;
            case 8:
                if ((keys & 0x21) != 0) {
                    return 0;
                }
                break;
        }
        return -1;
    }

    String getSwitchString() throws Exception {
        if (type != 5 && type != 6) {
            return "";
        } else {
            try {
                return items[selected];
            } catch (Exception e) {
                throw new MenuException(e, new StringBuffer().append("menuItem:getSwitchString(").append(selected).append(")").toString());
            }
        }
    }
}
