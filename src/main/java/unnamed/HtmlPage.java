/*
 * Lays out a small HTML-like markup into a flat list of positioned HtmlItem records and draws it
 * as a scrollable overlay with link selection, simple form controls and keypad shortcuts. load
 * runs parseHtml over the markup using the inner width, keeps the resulting items, derives
 * contentHeight from the last item, can size the overlay to the content, then selects the first
 * link in view. paint walks the items lying between scrollY and scrollY plus viewHeight and
 * offsets their coordinates by innerLeft and innerTop. The navigation methods move selectedIndex
 * and scrollY, while dispatchEvent, onAction, activateSelected and submitForm turn the selection
 * or key presses into queued MapCanvas events or script calls. Images named by img tags are cached
 * in images keyed by URL; downloads arrive through onDataReceived, which triggers a repaint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jaldalio.core.MapCanvas;
import jaldalio.core.ScriptRunner;

/**
 * Besides the soft-key labels and events handed to Overlay, the page receives keypad numbers
 * through onAction.
 */
public class HtmlPage extends Overlay implements Action {
	/**
	 * Display list in document order; selectedIndex, anchors and keyItems all refer to entries or
	 * positions in this list.
	 */
	private Vector items = new Vector();
	/**
	 * selectedIndex is -1 when nothing is selected; scrollY is the pixel offset of the view's top
	 * into the content; contentHeight is the bottom edge of the last item.
	 */
	private int scrollY = 0, selectedIndex = -1, contentHeight = 0;
	/**
	 * Replaced during parsing whenever the size or style changes, so after parseHtml it holds the
	 * last font used; paint builds its own font for each text item.
	 */
	private BitmapFont font = FontFactory.createFont(1, 0);
	private Hashtable images = new Hashtable(); 
	/**
	 * Checkbox and radiobox items in parse order; load empties it before each parse.
	 */
	public Vector formElements = new Vector();
	public Hashtable forms = new Hashtable();
	/**
	 * Element id mapped to outItems.size() right after the last item of that tag was added, which
	 * is one past that item's index.
	 */
	private Hashtable anchors = new Hashtable();
	/**
	 * Indexed by the number from parseKeyNumber: 0 to 9 for digits, 10 for '*', 11 for '#'. Holds
	 * the href bound by an a tag's key attribute and is not cleared by load.
	 */
	public String keyLinks[] = new String[12];
	/**
	 * One slot per letter a to z, created when a select has search='t'; while it is non-null,
	 * onAction works as letter search instead of key links.
	 */
	private HtmlItem keyItems[] = null;
	private Timer timer = null;
	private KeyTimerTask keyTask = null;
	ProgressBubble searchOverlay = null;
	/**
	 * Multi-tap state: last key index, position within its letter group, and time of the last
	 * press.
	 */
	private byte lastKey = 0, keyRepeat = 0;
	private long lastKeyTime = 0;
	private boolean fullSize;
	/**
	 * All derived from left, top, width and height in setBounds.
	 */
	private int right, bottom, innerLeft, innerRight, innerTop, innerBottom, innerWidth, viewHeight;
	/**
	 * Letter groups for keypad keys 2 to 9, indexed by key number minus 2.
	 */
	private static String keyLetters[] = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

	
    public HtmlPage(String htmlContent) {
    	// Full-screen page: the middle soft key fires linkActivatedEvent and the right one fires
    	// closeWindowEvent.
    	super(null, "Wybierz", "Zamknij", null, linkActivatedEvent, closeWindowEvent);
		// The overlay starts one pixel off the top-left corner, is one pixel wider than the
		// canvas, and its height leaves room for one detailFont line plus 3 pixels at the bottom.
		this.setBounds(-1,-1,MapCanvas.instance.getWidth()+1, (MapCanvas.instance.getHeight())-MapCanvas.instance.detailFont.getHeight()-3);
    	this.fullSize = true;
        load(htmlContent, false);          
    }
 
    /**
     * Builds an empty full-screen page without loading content; leftLabel and leftEvent are not
     * passed to Overlay.
     */
    public HtmlPage(String leftLabel, String middleLabel, String rightLabel, Feature leftEvent,
    		Feature middleEvent, Feature rightEvent) {
    	super(null, middleLabel, rightLabel, null, middleEvent, rightEvent);
    	this.setBounds(-1,-1,MapCanvas.instance.getWidth()+1, (MapCanvas.instance.getHeight())-MapCanvas.instance.detailFont.getHeight()-3);
    	this.fullSize = true;
    }

   public HtmlPage(String htmlContent, String leftLabel, String middleLabel, String rightLabel, Feature leftEvent,
		Feature middleEvent, Feature rightEvent) {
	   super(leftLabel, middleLabel, rightLabel, leftEvent, middleEvent, rightEvent);
	   this.setBounds(-1,-1,MapCanvas.instance.getWidth()+1, (MapCanvas.instance.getHeight())-MapCanvas.instance.detailFont.getHeight()-3);
	   this.fullSize = true;
       load(htmlContent, false);          
   }
    
    /**
     * Explicit bounds; a height of 0 lets load size the overlay to the parsed content.
     */
    public HtmlPage(int left, int top, int width, int height, boolean fullSize, String leftLabel, String middleLabel, String rightLabel, Feature leftEvent,
    		Feature middleEvent, Feature rightEvent) {
    	super(leftLabel, middleLabel, rightLabel, leftEvent, middleEvent, rightEvent);
    	this.setBounds(left, top, width, height);
    	this.fullSize = fullSize;
    }

    /**
     * Derives the inner drawing area. Example: left -1, top -1, width 241, height 300 gives right
     * 240, bottom 299, innerLeft 1, innerRight 239, innerTop 1, innerBottom 297, innerWidth 232
     * and viewHeight 296. It also resets scrollY, because the old offset may not fit the new view.
     */
    private void setBounds(int left, int top, int width, int height) {
    	this.left =  left;
    	this.top = top;
    	this.width = width;
    	this.height = height;
    	right = this.left + width;
        bottom = this.top + height;
        innerLeft = this.left + 2;
        innerRight = right - 1;
        innerTop = this.top + 2;
        innerBottom = bottom - 2;
        // The 6 pixels left over on the right are the scroll bar column that paint draws at
        // innerLeft + innerWidth.
        innerWidth = innerRight - innerLeft - 6;
        viewHeight = innerBottom - innerTop;
    	scrollY = 0;
    }

    public final void setFullScreen(boolean fullSize) {
    	this.fullSize = fullSize;
    }
    
    /**
     * Clears only the display list and scroll state; formElements, keyLinks, anchors and cached
     * images stay.
     */
    public final void reset() {
    	selectedIndex = -1; 
    	items = new Vector(); 
    	contentHeight = 0; 
    	scrollY = 0;
    }
    
    public final boolean canShow() {
    	if(isEmpty())
    		return false;
    	else
    		return true;
    }
    
    public final boolean isEmpty() {
    	if(items==null || items.size()==0)
    		return true;
    	return false;
    }
    
    public final boolean setHtml(StringBuffer htmlContent) {
    	return load(htmlContent.toString(), false);
    }
    
    /**
     * Returns false when parsing yields no items, which includes a script tag with background='t'.
     * ignoreWidth shrinks or grows the overlay to the widest laid-out item.
     */
    public final boolean load(String html, boolean ignoreWidth) {
    	selectedIndex = -1;
    	scrollY = 0;
    	// Must happen before parsing, because parseHtml appends every checkbox and radiobox it
    	// meets to this list.
    	formElements.removeAllElements();
   		try {
   			// Layout starts at (0,0) in inner-area coordinates with font size 1 and style 0; paint
   			// adds innerLeft and innerTop later.
   			items = parseHtml(html, 0, 0, innerWidth, (byte)1, (byte)0, null, null);
		} catch (Exception e) {
			items = new Vector();
			HtmlItem line = new HtmlItem((short)0, (short)0);
			line.kind = 3;
			line.value = "HTML parse error";
			items.addElement(line);
			ScriptRunner.logMessage(4, "HTML parse error:" + e.getMessage());
		}

   		if(html == null)
   			ScriptRunner.logMessage(4, "HTML:null");

   		if(items == null || items.size() == 0)
   			return false;
   		
   		System.gc();
   		// The last item's bottom edge is taken as the content height, which relies on later items
   		// lying lower on the page.
   		HtmlItem last = (HtmlItem)items.elementAt(items.size() - 1);
    	contentHeight = last.posY + last.height;
    	
    	// Auto-sizing: the height becomes contentHeight + 5, capped at the canvas height minus 30.
    	// When top equals the canvas height, the overlay is anchored to the bottom edge and grows
    	// upward. Example: canvas height 320 and contentHeight 100 give height 105 and top = 320 -
    	// 105 - (detailFont height + 3).
    	if(height == 0) {
	    	if(top == MapCanvas.instance.height) {
	    		if((contentHeight+5) > (MapCanvas.instance.height - 30))
	    			setBounds(left, top - (MapCanvas.instance.height - 30) - (MapCanvas.instance.detailFont.getHeight() + 3), width, MapCanvas.instance.height - 30);
	    		else
	    			setBounds(left, top - (contentHeight+5) - (MapCanvas.instance.detailFont.getHeight() + 3), width, contentHeight+5);
	    	}
	    	else {
	    		if((contentHeight+5) > (MapCanvas.instance.height - 30))
	    			setBounds(left, top, width, MapCanvas.instance.height - 30);
	    		else
	    			setBounds(left, top, width, contentHeight+5);
	    	}
    	}
    	
    	// Fits the overlay to the content. Example: innerWidth 232 with the widest item ending at
    	// 150 gives dx 82, so innerWidth, innerRight, width and right all drop by 82. Content
    	// wider than innerWidth makes dx negative and widens the overlay.
    	if(ignoreWidth) {
    		// obliczamy maksymalna szerokosc elementu HTML
    		int dx = 0;
    		for(int i=0, len = items.size(); i<len; i++) {
    			HtmlItem item = (HtmlItem)items.elementAt(i);
    			if(item.posX + item.width > dx) 
    				dx = item.posX + item.width;
    		}
    		dx = innerWidth - dx;
    		innerWidth -= dx;
    		innerRight -= dx;
    		width -= dx;
    		right -= dx;
    	}
		// Passing false allows no scrolling, so only a link already in view can become selected.
		scrollToSelection(false);
    	return true;
    }  
   
    /**
     * Single pass over the characters. Text collects in a buffer and is measured with the current
     * font. It is flushed into a kind-3 item on a tag, a line overflow, a forced break or the end
     * of input. Tags create items, change font or alignment, or hand nested markup to
     * HtmlItem.layoutChildren together with this page. Coordinates are relative to left and top.
     * lastLineHeight returns the tallest item height to the caller, and letterItems collects
     * option items for keypad search.
     */
    final Vector parseHtml(String content, int left, int top, int width, byte fontSize, byte style, int lastLineHeight[], HtmlItem letterItems[]) {
    	// Sum of item widths on the current line; alignItems uses it to compute the free space.
    	short lineWidth = 0;
    	// Index in outItems of the first item on the current line, so alignment and centring only
    	// touch that line.
    	int lineStart = 0, lineHeight = 0;
    	// A one-element array so the caller can read back the tallest height seen.
    	if(lastLineHeight == null)
    		lastLineHeight = new int[1];
    	
    	// przesuniecie poziome ustawione znacznikiem <shift>
    	int shiftX = 0;
    	// pozycja aktualnego elementu
    	short x = (short)left, y = (short)top;
    	// A null input renders the literal text "(null)" instead of failing.
    	if(content == null)
    		content = "(null)";
    	Vector outItems = new Vector();
    	String link = null, lastLink = null;
    	// Tags only set the next values; they are applied after the text before the tag has been
    	// flushed, so that text keeps its old font.
    	byte currentFontSize = fontSize, currentStyle = style;
    	byte nextFontSize = fontSize, nextStyle = style;
    	// wyrownanie biezacej linii (100 - do lewej, 101 - do srodka) i linii kolejnych
    	int lineAlign = 100;
    	// lineAlign applies to the line being built (100 left, 101 centred); alignRequest is the
    	// value copied into it at the next line break.
    	int alignRequest = 100;
		// Items produced in this step, moved into outItems after the text item and the tag's own
		// item.
		Vector wrapItems = null;

    	// flaga potrzeby ominiecia znaku separatora
    	boolean space = false;
    	
    	// flaga potrzeby przejscia do nowej linii
    	boolean newLine = false;
    	
    	// flaga napotkania znacznika
    	boolean tagFound = false;
    	StringBuffer text = new StringBuffer();
    	int textLen = 0;
    	// Placeholder at the current position that becomes the text item when the buffer is
    	// flushed; a new one is created after each step.
    	HtmlItem textItem = new HtmlItem(x, y);
    	HtmlItem item = null;
    	
    	// dla formularzy
    	String formId = null;
    	HtmlItem form = null;

    	int len = content.length();
    	// Input beyond 50000 characters is ignored.
    	len = len > 50000 ? 50000 : len;
    	int i = 0;
    	
    	// Runs one step past the end with c set to '\0', so the last buffered text is flushed and
    	// the last line is closed.
    	parse:
    	while(i <= len) {
    		// pobierz kolejny znak do analizy
    		char c = i < len ? content.charAt(i) : '\0';
    		
    		// na koncu HTML ewentualnie wymus nowa linie
    		if(i >= len) {
    			// At the end, a break is forced if anything sits on the line or text is still
    			// buffered; otherwise the last item's height is reported.
    			if(x > (short)(left+shiftX))
    				newLine = true;
    			else if(text.length() > 0) {
    				newLine = true;
    			}
    			else if(outItems.size() > 0)
    				lastLineHeight[0] = ((HtmlItem)outItems.elementAt(outItems.size()-1)).height;
    		}
    		// From here on, i points just after c, which is where entity and tag bodies begin.
    		i++;
    		
    		int idx = 0;
    		String params[] = null;
    		String id = null;
    		int tag = 0;
    		boolean selfClosing = false;
    		// An exception in one step is swallowed and parsing continues with the next character.
    		try {
	    		// parsuj tekst uwzgledniajac podmiane wielu spacji na jedna
	    		if(c == ' ' || c == '\t' || c == '\r' || c == '\n') {
	    			// Runs of whitespace collapse into a single space.
	    			if(!space) {
	    				text.append(" ");
	    				textLen += font.getStringWidth(" ");
	    			}
	    			space = true;
	    		}
	    		// sparsuj kod encji HTML
	    		else if(c == '&') {
	    			// Only a semicolon at most 6 characters after the ampersand closes an entity,
	    			// e.g. "&amp;" has 3 and "&#65535;" has 6. Unknown names become "???", a
	    			// decimal "#n" becomes the character with that code, and an ampersand that
	    			// does not match is dropped.
	    			idx = content.indexOf(';', i);
	    			// encja ma najwyzej 6 znakow (np. #65535), dalszy srednik nie zamyka samotnego '&'
	    			if(idx > 0 && idx - i <= 6) {
	    				String entity = content.substring(i, idx).toLowerCase();
	    				String entityText = "amp".equals(entity) ? "&" : "lt".equals(entity) ? "<" : "gt".equals(entity) ? ">" 
	    					: "quot".equals(entity) ? "\"" 
	    					: "nbsp".equals(entity) ? " " : entity.startsWith("#") ? String.valueOf((char)Integer.parseInt(entity.substring(1))) : "???";
	    				text.append(entityText);
	    				textLen += font.getStringWidth(entityText);
	    				space = false;
	    				// Continue after the semicolon.
	    				i = idx + 1;	    			
	    			}
	    		}
	    		// jesli znaleziono znacznik HTML
	    		else if(c == '<') {
	    			tagFound = true;
	    			
	    			// sparsuj znacznik format <nazwa parametr='wartosc'>
	    			idx = content.indexOf('>', i);
	    			// zakoncz gdyz brak konca znacznika
	    			if(idx <= 0)
	    				break parse;
	    			boolean closing = content.charAt(i) == '/';
	    			if(closing)
	    				i++;
	    			// For "/>" the end index moves back onto the slash, so the name and attributes
	    			// exclude it.
	    			selfClosing = content.charAt(idx-1) == '/';
	    			if(selfClosing) 
	    				idx--;
	    			
	    			int nameEnd = content.indexOf(' ', i);
	    			// The tag name runs to the first space or to the end of the tag and is
	    			// lower-cased before matching.
	    			String tagName = content.substring(i, nameEnd >= 0 && nameEnd < idx ? nameEnd : idx).toLowerCase();
	    			// parsuj parametry
	    			params = TextUtil.splitQuoted(content.substring(i, idx), " ", '\'');
	    			
	    			// pobierz nr ID
	    			id = getAttribute(params, "id");
	    			
	    			// sparsuj nazwe elementu
	    			tag = tagName.equals("br") ? 4 
	    					: tagName.equals("b") || tagName.equals("strong") ? 5
	    					: tagName.equals("a") ? 6
	    					: tagName.equals("center") ? 7
	    					: tagName.equals("font") ? 8
	    					: tagName.equals("span") ? 2
	    					: tagName.equals("img") ? 1
	    					: tagName.equals("icon") ? 12
	    					: tagName.equals("shift") ? 9
	    					: tagName.equals("pos") ? 10
	    					: tagName.equals("p") ? 11
	    					: tagName.equals("form") ? 13
	    					: tagName.equals("checkbox") ? 14
	    					: tagName.equals("radiobox") ? 15
	    					: tagName.equals("select") ? 16
	    					: tagName.equals("option") ? 17 
	    					: tagName.equals("script") ? 20 
	    					: tagName.equals("softbutton") ? 30 
	    					: 0;
	    			
	    			// jesli to znacznik zamykajacy, ustaw odpowiedni bit (128)
	    			if(closing)
	    				tag += 128;
	    		}
	    		// jesli to zwykly tekst, dolacz znak
	    		else {
	    			// Ordinary character: it is added to the buffer and its width to textLen.
	    			text.append(c);
	    			textLen += font.getCharWidth(c);
	    			space = false;
	    		}
	    		
	    		// jesli przekroczono margines biezacej linii, wymus nowa linie jesli aktualny znak to <spacja>
				boolean overflow = x + textLen > width;
				// Overflow on a space becomes a plain line break, so the buffered words stay whole
				// on this line.
				if(overflow && c == ' ') {
					overflow = false;
					newLine = true;
				}
				// Most characters take this path and simply keep accumulating.
				if(!overflow && !newLine && !tagFound)
					continue;

				String partialWord = null;
				// Overflow inside a word: the buffer is cut back to its last space and the
				// fragment moves to the next line. Example: "hello wor" overflowing on 'r' keeps
				// "hello " and carries "wor". With no space in the buffer, all of it is carried
				// and no text item is made.
				if(overflow && textLen > 0) {
					space = false;
					// oblicz dodatkowa czesc slowa przepelnionego
					String str = text.toString();
					int lastSpace = str.lastIndexOf(' ');
					partialWord = str.substring(lastSpace + 1);
					text.delete(lastSpace + 1, text.length());
					textLen = font.getTextWidth(text);
				}
				
				// jesli tekst - stworz element tekstowy
				if(textLen > 0) {
					// The flushed text becomes a kind-3 item whose width is measured again from
					// the final string.
					textItem.kind = 3;
					String value = text.toString();
					textItem.value = value;
					textItem.fontSize = currentFontSize; 
					textItem.styleFlag = currentStyle;
					textItem.width = (short)font.getStringWidth(value);
					textItem.height = (short)font.getHeight();
    				lineHeight = lineHeight < textItem.height ? textItem.height : lineHeight; 
					lastLineHeight[0] = lastLineHeight[0] < textItem.height ? (short)textItem.height : (short)lastLineHeight[0];
					text.delete(0, text.length());
					textLen = 0;
				}
				
				// dolacz czesc slowa przeniesionego
				if(partialWord != null) {
					// The carried fragment starts the buffer of the next line.
					text.append(partialWord);
					textLen += font.getStringWidth(partialWord);
				}
 				
				// powieksz koordynaty dla biezacej pozycji
				if(textItem.width > 0) {
					x += textItem.width;
					lineWidth += textItem.width;
					lineHeight = lineHeight < textItem.height ? textItem.height : lineHeight; 
				}
				
				// obsluz znacznik
				if(tagFound) {
					try {
	    				// An a tag makes an anchor item carrying href. Only style='bar' gives it a
	    				// height; without one it is later dropped, and the link reaches the text
	    				// through link and lastLink.
	    				if(tag == 6) { // <a>
	    					item = new HtmlItem(x, y);
	    					int fontHeight = font.getHeight();
	    					item.kind = 6;
	    					item.href = getAttribute(params, "href");
	    					String type = getAttribute(params, "style");
	    					if(type != null && type.equals("bar")) {
	    						item.styleFlag = 1;
		    					item.height = (short)fontHeight;
	    					}
	    					item.params = getAttribute(params, "params");
	    					// sparsuj argument "key"
	    					String key = getAttribute(params, "key");
	    					// A key attribute adds an icon showing the key number before the link,
	    					// gives the anchor the icon's width and binds keyLinks for that key.
	    					if(key != null && key.length()>0) {
	    						// utworz ikone
	    						HtmlItem icon = new HtmlItem(item.posX, item.posY);
	    						icon.kind = 12;
	    						icon.href = item.href;
	    						
	    						byte keyNb = (byte)parseKeyNumber(key);
	    						// A non-numeric key (-1) still gets the icon size; a number within
	    						// the icon set also binds keyLinks when it is below 12.
	    						if(keyNb == -1 || (keyNb >= 0 && keyNb < MapCanvas.iconSet.getCount())) {
	    							icon.width = (short)MapCanvas.iconSet.getTileWidth();
	    							icon.height = (short)MapCanvas.iconSet.getTileHeight();
	    							if(keyNb >= 0 && keyNb < keyLinks.length)
	    								keyLinks[keyNb] = item.href;
	    						}
	    						icon.value = TileSheet.lookup("number:" + key);
	    						wrapItems = new Vector();
	    						wrapItems.addElement(icon);
	    						item.width = icon.width; 
	    					}
	    					else
	    						wrapItems = null;
	    					
	    					// A self-closing a tag drops the icon.
	    					if(selfClosing)
	    						wrapItems = null;
	    					// Stays set until the closing a tag and marks the following text as
	    					// part of this link.
	    					link = item.href;
	    				}
	    				else if(tag == 12) { // <icon>
	    					// The icon comes from TileSheet by its src name. A bgcolor of -1 means
	    					// no background, and icons shorter than the font are centred
	    					// vertically; e.g. font 12 and icon 8 give offset 2.
	    					item = new HtmlItem(x, y);
	    					item.kind = 12;
	    					item.value = TileSheet.lookup(getAttribute(params, "src"));
	    					if(item.value != null) {
	    						item.width = (short)((Icon)item.value).getWidth();
	    						item.height = (short)((Icon)item.value).getHeight();
	    					}
	    					item.bgColor = getIntAttribute(params, "bgcolor");
	    					int offset = (font.getHeight() - item.height) / 2;
	    					if(offset > 0)
	    						item.posY += offset;
	    				}
	    				// <form id='test'>
	    				else if(tag == 13) {
	    					// The form body up to "</form>" is laid out by layoutChildren, and idx
	    					// moves to the closing tag's '>' so the scan skips the whole form. A
	    					// form spanning the full width forces a line break.
	    					item = new HtmlItem(x, y);
	    					int endTag = content.indexOf("</form>", i);
	    					idx = content.indexOf('>', endTag);
	    					wrapItems = item.layoutChildren(this, tag, params, content.substring(content.indexOf('>', i) + 1, endTag), x, y, (short)width, currentFontSize, currentStyle, letterItems);
	    					if(item.width == width) 
	    						newLine = true;
	    				}
	    				// <select id='kolor' title='<b>lista</b>:'>
	    				else if(tag == 16) {
	    					// A select with search='t' creates the shared letter table and a new
	    					// Timer (cancelling any old one) plus the progress bubble. Its title
	    					// is wrapped in markup for a tinted, bold, centred heading followed by
	    					// a 1-pixel separator, then laid out by layoutChildren. form points at
	    					// this item for the options that follow.
	    					item = new HtmlItem(x, y);
	    					formId = getAttribute(params, "id");
	    					item.params = getAttribute(params, "onchange");
	    					if("t".equals(getAttribute(params, "search"))) {
	    						letterItems = keyItems = new HtmlItem[26];
	    						if(this.timer != null)
	    							this.timer.cancel();
	    						this.timer = new Timer();
	    						this.searchOverlay = new ProgressBubble();
	    					}
	    					StringBuffer value = new StringBuffer();
	    					// utworz element 'select' przez dodanie tytulu nad pozycjami (<option...>)
	    					value.append("<span bgcolor='#ddddee'><b><center>").append(getAttribute(params, "title"));
	    					value.append("</center></b></span><br><span height='1' bgcolor='#23274c'></span>");
	    					wrapItems = item.layoutChildren(this, tag, params, value.toString(), x, y, (short)width, currentFontSize, currentStyle, keyItems);
							form = item;
	    					newLine = true;
	    				}
	    				// <option value='0'>czarny</option>
	    				else if(tag == 17) {
	    					// Option rows are kind 17, 5 pixels wide and one font line high. href
	    					// becomes a script that sets the select's field and then runs its
	    					// onchange; e.g. id kolor, value 0 and onchange f() give
	    					// set(kolor,"0");f(). Attribute s registers the first option for a
	    					// letter a to z.
	    					item = new HtmlItem(x, y);
	    					int fontHeight = font.getHeight();
	    					try {
	    		    			item.kind = 17;
	    		    			item.styleFlag = 1;
	    		    			item.width = 5;
	    		    			item.height = (short)fontHeight;
	    		    			item.value = form;
	    		    			item.params = getAttribute(params, "value");
	    		    			
	    		    			// oznacz litere wyszukiwania z klawiatury
	    		    			if(letterItems != null) {
	        			    		String key = getAttribute(params, "s");
	        			    		char letter;
	        			    		if(key != null && key.length() > 0 && (letter = key.charAt(0)) >= 'a' && letter <= 'z') {
	        			    			if(letterItems[letter - 'a'] == null)
	        			    				letterItems[letter - 'a'] = item;
	        			    		}
	    		    			}
	    		    			
	    		    			// zbuduj komende przypisania
	    		    			item.href = new StringBuffer().append("set(").append(formId).append(",\"").append(getAttribute(params, "value")).append("\");").append(form.params).toString(); 
	    					} 
	    					catch (Exception e) {
	    					}
	    				}
	    				else if(tag == 30) { // <softbutton>
	    					// Reconfigures a soft key from the name, title and action attributes.
	    					setSoftkeyFromAction(getAttribute(params, "name"), getAttribute(params, "title"), getAttribute(params, "action"));
	    				}
	    				// <checkbox id='p1'>zaznaczone</checkbox>
	    				else if(tag == 14) {
	    					// Sized from the "number:13" tile. value keeps the selected attribute,
	    					// where a leading 't' means checked. params holds "name=value" for
	    					// activateSelected and submitForm, and href calls editFormElement.
	    					item = new HtmlItem(x, y);
	    					item.kind = 14;
	    					item.width = (short)TileSheet.lookup("number:13").getWidth();
	    					item.height = (short)TileSheet.lookup("number:13").getHeight();
	    					item.value = getAttribute(params, "selected");
	    					item.styleFlag = 1;
	    					
	    					item.href = new StringBuffer("editFormElement(").append(getAttribute(params, "name")).append(",").append(getAttribute(params, "value")).append(");").toString();
	    					item.params = new StringBuffer().append(getAttribute(params, "name")).append("=").append(getAttribute(params, "value")).toString();
	    					this.formElements.addElement(item);
	    				}
	    				// <radiobox id='p1'>zaznaczone</radiobox>
	    				else if(tag == 15) {
	    					// Same layout as the checkbox; activateSelected additionally unchecks
	    					// the other radioboxes that share its name.
	    					item = new HtmlItem(x, y);
	    					item.kind = 15;
	    					item.width = (short)TileSheet.lookup("number:13").getWidth();
	    					item.height = (short)TileSheet.lookup("number:13").getHeight();
	    					item.value = getAttribute(params, "selected");
	    					item.styleFlag = 1;
	    					
	    					item.href = new StringBuffer("editFormElement(").append(getAttribute(params, "name")).append(",").append(getAttribute(params, "value")).append(");").toString();
	    					item.params = new StringBuffer().append(getAttribute(params, "name")).append("=").append(getAttribute(params, "value")).toString();
	    					this.formElements.addElement(item);
	    				}
	    				// <script>
	    				else if(tag == 20) {
	    					// The script body up to the first unquoted "</script>" runs
	    					// immediately during parsing. background beginning with 't' ends
	    					// layout with an empty list, so load returns false.
	    					int endTag = TextUtil.indexOfUnquoted(content, "</script>", i);
	    					idx = content.indexOf('>', endTag);
	    					String script = content.substring(content.indexOf('>', i) + 1, endTag);
	    					ScriptRunner.runScript(script);
	    					String background = getAttribute(params, "background");
	    		    		if(background != null && background.length() > 0 && background.toLowerCase().startsWith("t"))
	    		    			return new Vector();
	    				}
	    				else if(tag == 1) { // <img>
	    					// Width and height come from attributes and default to -1, which keeps
	    					// the item out of the list. For http URLs the client version is
	    					// appended as &chf=, and that full URL is also the images key. The
	    					// image fetch starts during parsing.
	    					item = new HtmlItem(x, y);
	    					item.kind = 1;
	    					item.width = (short)getIntAttribute(params, "width");
	    					item.height = (short)getIntAttribute(params, "height");
	    					item.value = getAttribute(params, "src");
	    					if(((String)item.value).startsWith("http://"))
	    						if(jaldalio.core.Settings.clientVersion != null && jaldalio.core.Settings.clientVersion.length()>0)
	    							item.value = ((String)item.value) + "&chf=" + jaldalio.core.Settings.clientVersion;
	    					item.bgColor = getIntAttribute(params, "bgcolor");
							loadImage((String)item.value);
					    }
						else if(tag == 2) { // <span>
							// utworz wewnetrzny pojemnik dla elementow
							item = new HtmlItem(x, y);
							int end = content.indexOf("</span>", i);
							idx = content.indexOf('>', end);
							wrapItems = item.layoutChildren(this, tag, params, content.substring(content.indexOf('>', i) + 1, end), x, y, (short)width, currentFontSize, currentStyle, letterItems);
	    					if(item.width == width)
	    						newLine = true;
						}
	    				else if(tag == 4) { // <br>
							newLine = true;
					    }	    					
	    				else if(tag == 11) { // <p>
							// Line break with an extra gap of a quarter of the font height.
							newLine = true;
							y += font.getHeight() / 4;
					    }	    					
	    				else if(tag == 7) { // <center>
	    		    		// Centring applies to the current line right away and to later lines
	    		    		// until the closing center tag.
	    		    		lineAlign = 101;      // tylko na biezacej
	    		    		alignRequest = 101;   // dla pozniejszych
					    }	    					
	    				else if(tag == 8) { // <font>
							getIntAttribute(params, "color");
							String size = getAttribute(params, "size");
							// size small gives 0, large gives 2, anything else 1.
							nextFontSize = (byte) ( "small".equals(size) ? 0 
									: "large".equals(size) ? 2 
									: 1);
					    }	    					
	    				else if(tag == 5) { // <b>
							nextStyle = 1;
					    }
	    				else if(tag == 10) { // <pos>
							// Absolute x for the following content.
							x = (short)getIntAttribute(params, "left");
	    					textItem.posX = x;
					    }
	    				else if(tag == 9) { // <shift>
							// Indent applied now and to every line start until the closing shift
							// tag resets it.
							shiftX = getIntAttribute(params, "left");
	    					x += shiftX;
	    					textItem.posX += shiftX;
					    }
	    				// znaczniki zamykajace
	    				else if(tag == 6 + 128)
	    					link = null;
	    				else if(tag == 8 + 128) 
	    					nextFontSize = 1;
	    				else if(tag == 5 + 128) 
	    					nextStyle = 0;
	    				else if(tag == 7 + 128) 
	    					alignRequest = 100;
	    				else if(tag == 9 + 128)
	    					shiftX = 0;
	    				else if(tag == 16 + 128) {
	    					formId = null;
							form = null;
						}
	    				// Resume after the '>'; a self-closing tag moved idx back one, so one more
	    				// step is needed.
	    				i = idx + 1;
	    				if(selfClosing) 
	    					i++;
	    				
	    				// jesli sformowano jakis element, powieksz aktualna pozycje tekstu
	    				if(item != null) {
	    					x += item.width;
	    					lineWidth += item.width;
	    					lineHeight = lineHeight < item.height ? item.height : lineHeight; 
	    					lastLineHeight[0] = (short)(lastLineHeight[0] < item.height ? item.height : lastLineHeight[0]); 
	    				}
					}
					catch (Exception e) {
					}
				}
	    		
    			// jesli zadana jest zmiana linii
    			if(overflow || newLine) {
	    			// zapisz wiersz do listy (gdyz zmiana linii)
	    			x = (short)(left + shiftX);
					// Line break: y moves down by the tallest item on the line and the line is
					// aligned. The pending text item is not in outItems yet, so centring is
					// applied to it separately.
					lineHeight = lineHeight > textItem.height ? lineHeight : textItem.height;
					y += lineHeight;
					alignItems(outItems, lineStart, lineAlign, lineWidth, lineHeight, width); 
					// ostatni kawalek tekstu trafia do listy dopiero ponizej, wiec przesun go tutaj
					if(lineAlign == 101)
						textItem.posX += (width - lineWidth) / 2;
	    			// A new alignment request only takes effect from the next line.
	    			if(alignRequest != lineAlign) 
	    				lineAlign = alignRequest;
					// Kept true so lineStart is taken after this step's items, which still belong
					// to the finished line.
					newLine = true;
					lineHeight = 0;
					lineWidth = 0;
   				}
	    		
        		// jesli formujemy link, przypisz go tekstowi
   				if(lastLink != null) {
   					// lastLink is the link in force for text flushed in this step and is updated
   					// only afterwards. So text flushed at the opening a tag is unlinked, while
   					// text flushed at the closing tag still gets the href.
   					textItem.href = lastLink;
   					// kolejny link lub przerwa
   					if(!lastLink.equals(link))
   	    				lastLink = link;
   				}
    			// ewentualnie, rozpocznij link
   				else if(link != null) 
   					lastLink = link;
	    			
	    		// jesli wymagana zmiana czcionki
	    		if(nextStyle != currentStyle || nextFontSize != currentFontSize) {
	    			// Font changes requested by tags take effect only here, after the preceding
	    			// text has been flushed.
	    			currentStyle = nextStyle;
	    			currentFontSize = nextFontSize;
	    			font = FontFactory.createFont(currentFontSize, currentStyle);
	    		}
	    			
	    		// jesli sformowano element
	    		if(wrapItems == null)
	    			wrapItems = new Vector();
	    		// Each insert at 0 goes before the queued items, giving the order: text, then tag
	    		// item, then icon or nested items.
	    		if(item != null && item.height > 0 && (item.width > 0 || item.kind == 6)) {
	    			wrapItems.insertElementAt(item, 0);
	    			item = null;
	    		}
	    		if(textItem.height > 0 && (textItem.width > 0 || textItem.kind == 6)) 
	    			wrapItems.insertElementAt(textItem, 0);

	    		// przenies elementy miarowe z kolejki tymczasowej do listy gotowych elementow
				for(int r=0, rr=wrapItems.size();r<rr;r++) {
					HtmlItem element = (HtmlItem)wrapItems.elementAt(r);
					// Items without height, or without width unless they are anchors, are
					// discarded.
					if(element.height > 0 && (element.width > 0 || element.kind == 6)) {
						outItems.addElement(element);
						// The id is mapped to the list size after the last item added in this
						// step.
						if(r + 1 == rr && id != null && id.length()>0)
							anchors.put(id, new Integer(outItems.size()));
					}
				}
				wrapItems.removeAllElements();
				wrapItems = null;
				
	    		// zapamietaj poczatek nowej linii
	    		if(newLine) 
	    			lineStart = outItems.size();
				newLine = false;
				tagFound = false;
				// New placeholder at the updated position, which may be the start of a new line.
				textItem = new HtmlItem(x, y);
    		}
    		catch (Exception e) {
			}
    	}
    	
    	// napraw: poziomo
    	alignItems(outItems, lineStart, lineAlign, lineWidth, lineHeight, width); 
    	return outItems;
	}
    
	/**
	 * Wyrownaj elementy linii poziomo i do wspolnej linii bazowej.
	 */
	private static void alignItems(Vector items, int from, int lineAlign, int lineWidth, int lineHeight, int width) {
		// napraw wiersze o niewypelnionej szerokosci
    	int shift = (width - (lineWidth));
    	if(lineAlign == 101)
    		shift /= 2;
    	for(int j = from; j < items.size(); j++) {
    		HtmlItem item = (HtmlItem)items.elementAt(j);
    		// przesun poziomo
    		if(lineAlign != 100) 
    			item.posX += shift;
    		
    		// przeskaluj do poziomu linii bazowej
    		if(item.height < lineHeight && item.kind == 0 && item.value != null) {
    			// Kind-0 items with a value drop by four fifths of the height difference; e.g.
    			// lineHeight 16 and item height 11 give (5<<2)/5 = 4.
    			int drop = (((lineHeight - item.height) << 2) / 5);
				item.posY += drop;
    		}
    	}
	}
	
	/**
	 * Przejdz do poprzedniego linku ze strony.
	 */
	public final void onNavigateLeft() {
		// The view may scroll up by a third at most once; a second need ends the search without
		// changing the selection.
		int scrolled = 0;
		// pobierz znacznik elementu kotwicy
		String start = null;
		// Starts just before the current selection, or at the last item when nothing is selected.
		int pos = selectedIndex >= 0 ? selectedIndex - 1 : items.size() - 1;

		// ustaw element roboczy
		HtmlItem item = null, previous = null;

		// ustaw biezacy element
		if(pos >= 0) {
			item = (HtmlItem)items.elementAt(pos);
			start = item.href;
		}
		
		// przejdz do pierwszego znacznika
		for(int i=pos;i>=0;i--, item = previous) {
			// pobierz element
			if(i > 0)
				previous = (HtmlItem)items.elementAt(i - 1);
			else
				previous = null;

			// jesli poza aktualnym widokiem, przewin
			if(item.posY < scrollY) {
				// jesli to juz drugi raz, zakoncz
				if(scrolled != 0)
					return;
				// ustaw poprzedni ekran
				scrolled = 1;
				// Scroll up by a third of the view, never above 0.
				scrollY -= Math.min(scrollY, viewHeight / 3);
			}
			
			// pomin kontrolki
			if(item.kind == 13)
				continue;
			
			// A candidate is an item carrying a link, lying at or below the view's top, whose
			// predecessor is not part of the link being left. If the predecessor shares its href,
			// the search keeps going back so the first piece of that link is selected.
			if((start == null || previous == null || (previous != null && !start.equals(previous.href))) && item.href != null && item.posY >= scrollY && (i <= 0 || item.href != null)) {
				// jesli poprzedni klocek nalezy do tego samego linku, przejdz dalej
		    	if(previous != null && item.href != null && item.href.equals(previous.href)) {
		    		start = item.href;
		    		continue;
		    	}
		    	// zaznacz element
		    	if(item.href != null)
		    		selectedIndex = i;
		    	return;
			}
		}
	}

	/**
	 * Przejdz do nastepnego linku ze strony.
	 */
	public final void onNavigateRight() {
		// Forward navigation may scroll by one third before it gives up.
		scrollToSelection(true);
	}

	/**
	 * Tlo linku.
	 */
	private void paintHighlight(Graphics g, int pos) {
		// Highlights the item at pos and each following item with the same href. At the end of the
		// list, part stays on the last item and pos++ <= size bounds the loop.
		HtmlItem item = (HtmlItem)items.elementAt(pos++);
		String startTag = item.href;
		HtmlItem part = item;
		int size = items.size();
		do {
		    g.setColor(0xff6699);
		    g.fillRect(part.posX + innerLeft, part.posY + innerTop - scrollY, part.width + 2, part.height);
			if(pos < size) 
				part = (HtmlItem)items.elementAt(pos);
		} while(startTag.equals(part.href) && pos++ <= size);
	}
	/**
	 * Paint strony
	 */
	public final void paint(Graphics graphics) {
    	// wyrysuj komponent
        super.paint(graphics);
        
        // Overlay draws the frame; hidden pages draw nothing more.
        if(!visible)
        	return;
        
        // Clipping keeps partly scrolled items inside the inner area.
        graphics.clipRect(innerLeft, innerTop, innerRight - innerLeft, viewHeight);
        
        try {
	        // Items above the view are skipped and the loop stops at the first one below it, which
	        // relies on items lying in increasing y order.
	        for(int i = 0, ii = items.size(); i < ii; i++) {
	        	HtmlItem item = (HtmlItem)items.elementAt(i);
	        	
	        	// pomin elementy nad widokiem
	        	if((item.posY + item.height) < scrollY)
	        		continue;
	        	// i zakoncz za widokiem
	        	else if(item.posY > scrollY + viewHeight)
	        		break;
	        	
	            // linki rysowane na bialo, pozostale na niebiesko
	        	if(item.href != null && item.kind != 6 && item.kind != 14 && item.kind != 15 && item.kind != 13) {
		            // podswietl wybrany link
	        		if(selectedIndex == i)
						paintHighlight(graphics, i);
		            // Linked text is drawn white over its highlight; anchors and form controls
		            // manage their own drawing.
		            graphics.setColor(16777215);
	        	}
	        	else
		            graphics.setColor(0x0000ff);
	            
	            switch(item.kind) {
		            case 1: {
		            	// Images are looked up by URL; a red outline of the declared size stands
		            	// in until the image arrives.
		            	Image img = (Image)images.get(item.value);
		                graphics.setColor(0xff0000);
		            	if(img != null)
		            		graphics.drawImage(img, item.posX + innerLeft, item.posY + innerTop - scrollY, 0);
		            	else
		            		graphics.drawRect(item.posX + innerLeft, item.posY + innerTop - scrollY, item.width, item.height);
		            	break;
		            }
		            // Spans and forms are drawn as filled rectangles in bgColor.
		            case 2:
		            case 13:
		                graphics.setColor(item.bgColor);
		                graphics.fillRect(item.posX + innerLeft, item.posY + innerTop - scrollY, item.width, item.height);
		            	break;
		            case 3: 
		            	if(item.value != null) {
		            		// utworz czcionke (lokalna, parser mierzy tekst czcionka z pola)
		            		BitmapFont font = FontFactory.createFont(item.fontSize, item.styleFlag);
		            		// wyrysuj tekst
		            		font.drawString(graphics, item.posX + innerLeft, item.posY + innerTop - scrollY, (String)item.value);
		            	}
		            	break;
		            // Anchor items draw only while selected: a full-width colour bar for style
		            // bar, otherwise the highlight behind the linked pieces.
		            case 6:
		            	if(selectedIndex == i) {
		            		if(item.styleFlag == 1)
		            			Palette.drawColorBar(graphics, innerLeft, item.posY + innerTop - scrollY, innerWidth, item.height, Palette.barColors, Palette.colorBlueLight);
		            		else
		            			paintHighlight(graphics, i);
		            	}
		            	break;
		            case 12: {
		            	if(item.value != null) {
		            		// wypelnij tlo
		            		if(item.bgColor != -1) {
				                graphics.setColor(item.bgColor);
				                graphics.fillRect(item.posX + innerLeft, item.posY + innerTop - scrollY, item.width, item.height);
		            		}
		            		
		            		// narysuj ikone lub obrys
		            		Icon ico = (Icon)item.value;
		            		if(ico != null)
		            			ico.draw(graphics, item.posX + innerLeft, item.posY + innerTop - scrollY);
		            		else {
		                        graphics.setColor(0xff0000);
		            			graphics.drawRect(item.posX + innerLeft, item.posY + innerTop - scrollY, item.width, item.height);
		            		}
		            	}
		            	break;
		            }
		            case 14:
		            case 15:
		            	// Both checkbox and radiobox use tile 13 when value starts with 't' and
		            	// tile 12 otherwise, plus a bar while selected.
		            	if(selectedIndex == i && item.styleFlag == 1)
        						Palette.drawColorBar(graphics, innerLeft, item.posY + innerTop - scrollY, innerWidth, item.height, Palette.barColors, Palette.colorBlueLight);
		            	if((item.value != null) && ((String)item.value).startsWith("t"))
		            		TileSheet.lookup("number:13").draw(graphics, item.posX + innerLeft, item.posY + innerTop - scrollY);
		            	else
		            		TileSheet.lookup("number:12").draw(graphics, item.posX + innerLeft, item.posY + innerTop - scrollY);
		            	break;
		            case 17:
		            	if(selectedIndex == i && item.styleFlag == 1)
        						Palette.drawColorBar(graphics, innerLeft, item.posY + innerTop - scrollY, innerWidth, item.height, Palette.barColors, Palette.colorBlueLight);
		            	break;
		            default:
		            	break;
	            }
	        }
	        
	        // narysuj pasek przewijania
	        if(contentHeight > viewHeight) {
	        	int thumbHeight = 0;
	        	graphics.setColor(0xc0c0c0);
	        	graphics.fillRect(innerLeft + innerWidth, innerTop, 6, viewHeight);
	        	graphics.setColor(0xffffff);
	        	graphics.fillRect(innerLeft + innerWidth + 1, innerTop + 1, 3, viewHeight - 2);
	        	int steps = (contentHeight / (viewHeight / 3)) - 1;
	        	if(steps != 0)
	        		thumbHeight = viewHeight / steps;
	        	graphics.setColor(0x9999ff);
	            graphics.fillRect(innerLeft + innerWidth, innerTop + (thumbHeight * (scrollY / (viewHeight / 3))), 6, thumbHeight);
	        	graphics.setColor(0xccccff);
	            graphics.fillRect(innerLeft + innerWidth + 2, innerTop + (thumbHeight * (scrollY / (viewHeight / 3))) + 1, 3, thumbHeight - 3);
	        }
	        
	        // ewentualnie, dymek postepu
	        if(searchOverlay != null)
	        	searchOverlay.paint(graphics);
    	}
    	catch (Exception e) {
		}
        
    	// Restore the full-canvas clip for later drawing.
    	graphics.setClip(0, 0, MapCanvas.instance.width, MapCanvas.instance.height);
    }
    
    /**
     * Forward search from just after the selection. It skips the rest of the selected link and
     * selects the first new link that lies above the view bottom minus 10. passSelectedItem true
     * allows one scroll by a third of the view; false allows none.
     */
    private void scrollToSelection(boolean passSelectedItem) {
		// przewiniecie o ekran dozwolone tylko raz i tylko przy przejsciu do nastepnego linku
		int scrolled = !passSelectedItem ? 1 : 0;
		// pobierz znacznik elementu kotwicy
		String start = null;
		int pos = selectedIndex >= 0 ? selectedIndex + 1 : 0;

		// ustaw biezacy element
		if(selectedIndex >= 0)
			start = ((HtmlItem)items.elementAt(selectedIndex)).href;
		
		// przejdz do pierwszego znacznika
		for(int i=pos, ii=items.size();i<ii;i++) {
			HtmlItem item = (HtmlItem)items.elementAt(i);

			// jesli nastepna strona, przewin
			if(item.posY >= scrollY + viewHeight - 40 && contentHeight > viewHeight) {
				// jesli to juz drugi raz, zakoncz
				if(scrolled != 0)
					return;
				// ustaw nastepny ekran
				scrolled = 1;
				scrollY += viewHeight / 3;
			}

			// pomin znaczniki formularza
			if(item.kind == 13)
				continue;
			
			// jesli nowy link w widoku, zaznacz
			if((start == null || !start.equals(item.href)) && item.href != null && item.posY < scrollY + viewHeight - 10) {
				selectedIndex = i;
				return;
			}
			// jesli koniec biezacego linku, zresetuj znacznik
			if(start != null && item.href == null)
				start = null;
		}
    }

	/**
	 * Obsluga klawiszy.
	 */
	public final void onAction(byte keyNb) {
		// Without search mode, keys bound in keyLinks queue linkActivatedEvent with that href.
		if(keyItems == null) {
			// jesli zamapowany klawisz, wywolaj link
			if(keyNb >= 0 && keyNb < keyLinks.length && keyLinks[keyNb] != null) {
				linkActivatedEvent.setAttribute("link", keyLinks[keyNb]);
				MapCanvas.eventQueue.addElement(linkActivatedEvent);
				return;
			}
		}
		else {
			// tylko dla klawiszy 2..9 (litery a..z)
			if(keyNb <= 1 || keyNb > 9)
				return;
			keyNb -= 2;
			
			// oblicz litere przy kolejnych nacisnieciach klawisza
			long time = System.currentTimeMillis();
			// Pressing the same key again within a second advances through its letter group and
			// wraps at the end. Short-circuiting means keyRepeat is only incremented in that case.
			// Example: key 7 pressed three times quickly gives P, Q, R.
			if(lastKey != keyNb || time - lastKeyTime >= 1000 || (++keyRepeat) >= keyLetters[keyNb].length())
				keyRepeat = 0;
			lastKey = (byte)keyNb;
			lastKeyTime = time;
			
			// uruchom timer
			char letter = keyLetters[keyNb].charAt(keyRepeat);
			// An active earlier task gets tickCount 20 before a new task is scheduled every 100
			// ms.
			if(keyTask != null && keyTask.active)
				keyTask.tickCount = 20;
			keyTask = new KeyTimerTask(10, letter, this);
			timer.schedule(keyTask, 100L, 100L);
			
	        // odnajdz biezaca pozycje litery
	        HtmlItem item = keyItems[letter - 'A'];
	        if(item != null) {
		        try {
		            int idx ;
		            // pobierz pozycje obiektu
		            if((idx = items.indexOf(item)) == -1)
		            	return;
	                // przewin na pozycje
		            // niech obiekt bedzie mniej wiecej po srodku okna, albo na poczatku
		            if(item.posY >= scrollY + viewHeight - 40 || item.posY < scrollY) {
		            	if(contentHeight > viewHeight)
		            		scrollY = Math.max(item.posY - (viewHeight / 2), 0);
		            	else
		            		scrollY = item.posY;
		            }

		            // wybierz obiekt
		            if(item.href != null)
		            	selectedIndex = idx;
	                
	                // przerysuj wybrana pozycje
	                MapCanvas.instance.repaintNow();
	            }
	            catch (Exception e) {
				}
	        }
		}
	}
	
	/**
	 * Obsluga komendy.
	 */
	final void dispatchEvent(Feature event) {
		// jesli komenda wyboru, sprawdz aktualny link
		if(event == linkActivatedEvent) {
			// With no selection nothing is queued; otherwise the selected item's href becomes the
			// event's link attribute.
			if(selectedIndex < 0 || selectedIndex > items.size())
				return;
			HtmlItem item = (HtmlItem)items.elementAt(selectedIndex);
			if(item == null)
				return;
			linkActivatedEvent.setAttribute("link", item.href);
			MapCanvas.eventQueue.addElement(linkActivatedEvent);
			return;
		}
		// pozostale komendy obsluguje klasa bazowa
		super.dispatchEvent(event);
	}
	
	/**
	 * Toggles the selected checkbox, or checks the selected radiobox after unchecking every form
	 * element with the same name, then repaints.
	 */
	public final void activateSelected() {
		if(selectedIndex < 0 || selectedIndex > items.size())
			return;
		HtmlItem item = (HtmlItem)items.elementAt(selectedIndex);
		if(item == null)
			return;

		// rozdziel parametry pola formularza (nazwa=wartosc)
		String params[] = TextUtil.splitQuoted(item.params, "=", '"');

		// ustaw pole formularza
		switch(item.kind) {
		case 14:
        	if((item.value != null) && ((String)item.value).startsWith("t"))
        		item.value = "f";
        	else
        		item.value = "t";
        	break;
		case 15:
		{
			// odznacz pozostale pola o tej samej nazwie
			for(int i=0, ii=formElements.size();i<ii;i++) {
				HtmlItem element = (HtmlItem)formElements.elementAt(i);
				// Matching on name plus '=' keeps "p" from matching "p2"; "p=1" matches and "p2=1"
				// does not.
				if(element.params.startsWith(params[0] + "="))
					element.value = "f";
			}
			item.value = "t";
        	break;
		}
		default:
			break;
		}
		
        // przerysuj wybrana pozycje
		MapCanvas.instance.repaintNow();
	}
	
	/**
	 * Submit formularza.
	 */
	public final void submitForm() {
		// Takes the first form from the forms enumeration and requires kind 13. It appends
		// "&name=value" for each checked control; e.g. href "send?x" with p1=1 checked gives
		// "send?x&p1=1".
		HtmlItem item = (HtmlItem)forms.elements().nextElement();
		if(item == null || item.kind != 13)
			return;
		// dolacz pozycje
		StringBuffer buffer = new StringBuffer();
		buffer.append(item.href);
		// dolacz zaznaczone pola formularza
		for(int i=0, ii=formElements.size();i<ii;i++) {
			HtmlItem element = (HtmlItem)formElements.elementAt(i);
			if((element.kind == 14 || element.kind == 15) && 
					element.value != null && ((String)element.value).startsWith("t"))
				buffer.append(new StringBuffer().append("&").append(element.params).toString());
		}
        
		ScriptRunner.showScriptResult(buffer.toString());
	}
	
	protected final Object prepareRequest(StringBuffer url) {
		// Downloads the URL as a string for acceptResponse.
		return TileDownloader.fetchString(url.toString());
	}
	
	/**
	 * The response replaces the page content; any exception yields false.
	 */
	protected final boolean acceptResponse(Object value) {
		try {
			return load((String)value, false);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
     * Mapuje etykiete klawisza na wartosc numeryczna.
     * 
     * @param key etykieta
     * @return numeryczna wartosc klawisza
     */
    public static int parseKeyNumber(String key) {
    	// Maps "*" to 10, "#" to 11 and digits to their value; null gives 0 and non-numeric text
    	// gives -1.
    	int keyNb = 0;
    	
    	if(key == null)
    		return keyNb;
    	
    	if(key.equals("*"))
    		keyNb = 10;
    	else if(key.equals("#"))
    		keyNb = 11;
    	else {
    		try {
    			keyNb = Integer.parseInt(key);
    		}
    		catch (Exception ex) {
    			keyNb = -1;
    		}
    	}
    	
    	return keyNb;
    }
    
	/**
	 * Non-zero status or empty data is ignored. If decoding fails, the outline placeholder stays.
	 * The URL key must equal the img item's value for paint to find the image.
	 */
	public final void onDataReceived(int status, String url, int requestTag, byte data[], String text) {
		if(status != 0 || data == null || data.length == 0)
			return;
		
		Image img = null;
		try {
			img = Image.createImage(data, 0, data.length);
		}
		catch (Exception e) {
		}
		if(img != null)
			images.put(url, img);
		
		// przerysuj wybrane obiekty
		if(open)
			MapCanvas.instance.renderWith((byte)16);
	}

    public final void loadImage(String url) {
        if(url.startsWith("http://"))
        {
			TileDownloader.queueFetch(url, this, 0, 1);
        }
        else if(url.startsWith("res://"))
        {
    		try {
    			Image img = Image.createImage(url.substring(6, url.length()));
    			images.put(url, img);
    		}
    		catch (Exception e) {
    		}
    		return;
        }
    }

	/**
	 * Returns the quoted value of the first token that begins with name, or null when none does; a
	 * matching token without quotes gives an empty string.
	 */
	static String getAttribute(String params[], String name) {
		for(int i = 0; i < params.length; i++) {
			if(params[i] != null && params[i].startsWith(name))
				return extractQuoted(params[i]);
		}
		return null;
	}

	/**
	 * Returns -1 when no token begins with name or its value cannot be parsed.
	 */
	static int getIntAttribute(String params[], String name) {
		for(int i = 0; i < params.length; i++) {
			if(params[i] != null && params[i].startsWith(name))
				return parseColor(params[i]);
		}
		return -1;
	}
	
	/**
	 * Text between the first two single quotes, e.g. "href='x'" gives "x"; an empty string when
	 * both quotes are not present.
	 */
	private static String extractQuoted(String line) {
		int openQuote = line.indexOf("'");
		int closeQuote = line.indexOf("'", openQuote + 1);
		return (openQuote != -1 && closeQuote != -1 && closeQuote <= line.length()) ? line.substring(openQuote + 1, closeQuote) : "";
	}

	// liczba dziesietna lub kolor w formacie #rrggbb
	private static int parseColor(String line) {
		try {
			if(line == null || line.length() < 1) 
				return -1;
			int n = -1;
			line = extractQuoted(line);
			if(line == null || line.length() == 0)
				return -1;
			
			if(line.charAt(0) == '#') {
				line = line.substring(1, 7);
				n = Integer.parseInt(line, 16);
			}
			else
				n = Integer.parseInt(line);

			return n;
		}
		catch (Exception e) {
		}
		return -1;
	}
}
