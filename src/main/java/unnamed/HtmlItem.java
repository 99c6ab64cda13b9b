/*
 * Holds the position, size, colour and link data of one laid-out HTML element, and lays out a
 * container element's children through HtmlPage.
 */
package unnamed;

import java.util.Vector;

final class HtmlItem {
	byte kind;
	byte fontSize;
	byte styleFlag;
	short posX;
	short posY;
	short width;
	short height;
	int bgColor;
	String params;
	String href;
	Object value;

	HtmlItem(short x, short y) {
		this.kind = 0;
		this.fontSize = 1;
		this.styleFlag = 0;
		this.bgColor = -1;
		this.params = null;
		this.href = null;
		this.value = null;
		this.posX = x;
		this.posY = y;
	}

	/**
	 * The height runs from y to the bottom of the last child's line, but is never less than the
	 * height attribute. Kind 13 also registers the item in page.forms under its name attribute, or
	 * "form" when there is none, and keeps the action attribute in href.
	 */
	final Vector layoutChildren(HtmlPage page, int itemType, String[] attributes, String content, int x, int y, int defaultWidth, byte fontSize, byte style, HtmlItem[] letterItems) {
		this.kind = (byte) itemType;
		if (this.kind == 13) {
			this.href = HtmlPage.getAttribute(attributes, "action");
			String formName = null;
			if ((formName = HtmlPage.getAttribute(attributes, "name")) == null) {
				formName = "form";
			}

			page.forms.put(formName, this);
		}

		this.bgColor = HtmlPage.getIntAttribute(attributes, "bgcolor");
		// A negative padding is treated as 0.
		int padding = Math.max(0, HtmlPage.getIntAttribute(attributes, "padding"));
		int minHeight = HtmlPage.getIntAttribute(attributes, "height");
		int[] lastLineHeight = new int[] { 0 };
		int widthAttr;
		if ((widthAttr = HtmlPage.getIntAttribute(attributes, "width")) != -1) {
			this.width = (short) widthAttr;
		} else {
			this.width = (short) defaultWidth;
		}

		Vector children;
		// Padding moves the left edge in once and narrows the width by twice its value: width 200
		// with padding 5 gives children x + 5 and width 190.
		if ((children = page.parseHtml(content, x + padding, y, this.width - (padding << 1), fontSize, style, lastLineHeight, letterItems)).size() > 0) {
			HtmlItem lastItem = (HtmlItem) children.elementAt(children.size() - 1);
			this.height = (short) (lastItem.posY + lastLineHeight[0] - y);
		}

		this.height = (short) Math.max(this.height, minHeight);
		return children;
	}
}
