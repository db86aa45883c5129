/*
 * Loads fonts and text data, resolves text ids, draws single-line, boxed and wrapped text, and
 * splits long texts into pages. Ids listed in specialIds come from the built-in texts array; the
 * rest come from platform tables through ten rotating result slots. A ring of 25 reusable strings,
 * filled through nextString then appendText or appendInt, builds numbers and labels without
 * allocating. allocateTables must run before load, measureLines and the drawing methods, because
 * they use the tables it creates. layoutText, drawLines and scroll share the page state, and a new
 * layout happens only when the text id or box size changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPager implements ResourceTable {

	private Object[] fonts;
	private MutableString text;
	private int width;
	private int height;
	private int scrollIndex;
	private MutableString[] lineCache;
	private short[][] lineBreaks;
	private short[] lineStarts;
	private int[] pageFirstLine;
	private int[] pageLineCounts;
	private int pageCount;
	private MutableString[] slots;
	private MutableString[] stringPool;
	private int poolIndex;
	private MutableString currentString;
	private int slotIndex;
	private int lastTextId;
	/**
	 * Element 0 holds the wrapped line count; elements 1 to n hold each line's start offset into
	 * the text.
	 */
	private short[] wrapLines;
	private MutableString[] pairBuffer = new MutableString[2];
	private MutableString pageLabel;
	private MutableString[] textCache;
	/**
	 * This static flag defers building textCache to the first getTextById call.
	 */
	private static boolean needsInit;

	static {
		needsInit = true;
	}

	/**
	 * Position i in this array selects texts[i], so both arrays must stay the same length and
	 * order.
	 */
	private int[] specialIds = { 26, 73, 39, 72, 65, 66, 64, 31 };
	private String[] texts = {
			"更多游戏",
			"游戏名称：||阿森一族3（QX正版）||发行商：||星河互动||提供商：||启星||客服电话：||010-55501234||客服信箱：||service@support.example||公司网站：||www.studio.example",
			"是否退出",
			"游戏玩法：||使用方向键或数字键盘进行移动。||按 中心键/5键进行攻击。||一排命中三次即可释放连锁攻击。||按住 中心键/5键不放可奔跑攻击。||走近敌人然后抓住他们。||抓住敌人时，重复按 中心键/5键可使用拳摔技。||抓住敌人时，按相反方向把他们扔出去。||砸开货箱以发现物品和货品。||走到物品前面装备或使用它们。||按住 中心键/5键不放可放下您手中的物品。||游戏中左键为确定，右键为返回||说明：来电中断后，请在选项中重新开启声音。",
			"彭斯乐园", "总部", "第六工作室",
			"返回主菜单" };

	public TextPager() {
		if (slots == null) {
			slots = new MutableString[10];
			for (int i = 0; i < 10; i++)
				slots[i] = new MutableString();
		}
		stringPool = new MutableString[25];
		for (int i = 0; i < 25; i++)
			stringPool[i] = new MutableString(64, 0);
	}

	public final boolean load() {

		GameScreen screen = GameScreen.getInstance();
		ImageResources resources = screen.getResources();
		// Text data is read from stream 274, up to 10000 bytes.
		Platform.setTextData(resources.readStreamBytes(274, 10000));
		int bank = Platform.selectBank(0);
		int count = fontDataIds.length;
		// system fonts stand in until each font is loaded into the field below
		fonts = new Object[count];
		fonts = null;
		fonts = new Font[count];
		for (int i = 0; i < count; i++)
			fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		for (int i = 0; i < count; i++) {
			fonts[i] = Platform.createFont(ImageResources.loadImage(fontImageIds[i]),
					resources.readResourceBytes(fontDataIds[i]));
		}
		Platform.restoreBank(bank);
		Platform.freeBank(1);
		Platform.freeBank(2);
		for (int i = 0; i < lineStarts.length; i++)
			lineStarts[i] = -1;
		for (int i = 0; i < lineCache.length; i++)
			lineCache[i] = null;
		text = null;
		// This always returns false after resetting the line tables and dropping the current text.
		return false;
	}

	public final void initPortal(BackdropScreen backdrop, ImageResources resources) {
		// Menu slot 1 uses font 1; every other slot uses font 0.
		Object[] menuFonts = new Object[5];
		menuFonts[0] = fonts[0];
		menuFonts[1] = fonts[1];
		menuFonts[2] = fonts[0];
		menuFonts[3] = fonts[0];
		menuFonts[4] = fonts[0];
		backdrop.setFonts(menuFonts);
		backdrop.setData(resources.readStreamBytes(275, 10000));
		GameScreen.collectGarbage();
	}

	public final void drawTextById(int id, int font, int x, int y, int anchor) {
		if (id != -1) {
			MutableString item = getTextById(id);
			Platform.setFont(fonts[font]);
			drawAligned(item, font, x, y, anchor);
		}
	}

	public final void drawAligned(MutableString item, int font, int x, int y, int anchor) {
		if (item != null) {
			Platform.setFont(fonts[font]);
			setTextColor(font);
			// Bit 2 centres on the glyphs, moving y up by half of height minus spacing (14 and 2
			// give 6), then clears that bit before drawing.
			if ((anchor & 2) != 0) {
				y -= (Platform.getFontHeight() - Platform.getLineSpacing()) >> 1;
				anchor &= -3;
			}
			Platform.drawText(item, x, y, anchor);
		}
	}

	public final int getFontHeight(int font) {
		Platform.setFont(fonts[font]);
		return Platform.getFontHeight();
	}

	// ids listed in specialIds come from the built-in texts, the rest from the platform tables
	public final MutableString getTextById(int id) {
		// The returned slot is reused after ten more lookups, so callers must copy anything they
		// keep longer.
		MutableString slot = slots[slotIndex];
		slotIndex = (slotIndex + 1) % 10;
		if (needsInit) {
			needsInit = false;
			int n = specialIds.length;
			textCache = new MutableString[n];
			for (int i = 0; i < n; i++) {
				char[] cs = texts[i].toCharArray();
				textCache[i] = new MutableString(cs, 0, cs.length);
			}
		}
		for (int i = 0; i < specialIds.length; i++) {
			if (id == specialIds[i])
				return textCache[i];
		}
		// Ids up to 3 come from the platform's built-in table; larger ids come from the main text
		// data.
		if (id <= 3)
			return Platform.getBuiltinText(Platform.getBuiltinTable(), id, slot);
		return Platform.getText(id, slot);
	}

	public final int getTextWidth(MutableString item, int font) {
		Platform.setFont(fonts[font]);
		return Platform.getTextWidth(item);
	}

	public final MutableString nextString() {
		// The ring wraps at 25, so a returned string is overwritten 25 calls later; the append
		// methods write into the most recent one.
		int next = poolIndex + 1;
		if (next >= 25)
			next = 0;
		currentString = stringPool[next];
		currentString.setLength(0);
		poolIndex = next;
		return currentString;
	}

	public final void appendText(String str) {
		MutableString item = currentString;
		int count = str.length();
		int start = item.length();
		item.setLength(start + count);
		for (int i = 0; i != count; i++)
			item.setChar(start + i, str.charAt(i));
	}

	public final void appendInt(int value) {
		MutableString item = currentString;
		int pos = item.length();
		// Zero needs its own case because the loop skips leading zeros. For 305, the divisors
		// print 3, then 0 (already started), then 5.
		if (value == 0) {
			item.setLength(pos + 1);
			item.setChar(pos, '0');
			return;
		}
		if (value < 0) {
			item.setLength(pos + 1);
			item.setChar(pos++, '-');
			value = -value;
		}
		boolean started = false;
		for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
			int digit = value / divisor;
			if (digit != 0 || started) {
				started = true;
				item.setLength(pos + 1);
				item.setChar(pos++, (char) (digit + '0'));
			}
			value -= digit * divisor;
		}
	}

	public final void allocateTables() {
		wrapLines = new short[255];
		wrapLines[0] = 0;
		lineBreaks = new short[20][10];
		for (int i = 0; i < 20; i++)
			lineBreaks[i][0] = 0;
		lineCache = new MutableString[20];
		lineStarts = new short[20];
	}

	public final int measureLines(int id, int font, int maxWidth) {
		Platform.setFont(fonts[font]);
		if (id == -1)
			return 0;
		text = getTextById(id).copy();
		// Text 73 has the app's version inserted, or "(?)" when the property is absent.
		if (id == 73) {
			String ver = GameScreen.getInstance().getMidlet()
					.getAppProperty("MIDlet-Version");
			if (ver == null)
				ver = "(?)";
			text = text.withArgument(ver);
		}
		// The character 124 is '|', which the wrapper treats as a line break.
		Platform.wrapText(text, wrapLines, maxWidth, (short) 124);
		return wrapLines[0];
	}

	public final void drawWrappedInBox(MutableString item, int font, int x, int y, int boxWidth, int boxHeight,
			int anchor) {
		Platform.setFont(fonts[font]);
		Platform.wrapText(item, wrapLines, boxWidth, (short) 124);
		int lines = wrapLines[0];
		int height = lines * getFontHeight(font);
		// Bits 1 and 8 move x to the box centre or right edge; bits 2 and 32 move y. For example,
		// a box 60 high with 3 lines of 14 adds 9. The & -51 then clears bits 2, 16 and 32 before
		// drawing.
		if ((anchor & 1) != 0)
			x += boxWidth / 2;
		else if ((anchor & 8) != 0)
			x += boxWidth;
		if ((anchor & 2) != 0)
			y += (boxHeight - height) / 2;
		else if ((anchor & 32) != 0)
			y += boxHeight - height;
		setTextColor(font);
		Platform.drawWrapped(item, wrapLines, 1, wrapLines[0],
				x, y, anchor & -51);
	}

	public final void resetScroll() {
		lastTextId = -1;
	}

	public final void layoutText(int font, int w, int h, int textId) {
		int lines = measureLines(textId, font, w);
		// 10 lines at 4 per page give arrays of 3 entries.
		int linesPerPage = h / getFontHeight(font);
		pageFirstLine = new int[lines / linesPerPage + 1];
		pageLineCounts = new int[lines / linesPerPage + 1];
		int page = 0;
		int linesOnPage = 0;
		for (int i = 1; i < lines + 1; i++) {
			if (linesOnPage == 0) {
				// A page never opens on a line starting with '|'; such lines are skipped and do
				// not count toward the page.
				char c = text.charAt(wrapLines[i]);
				if (c == '|') {
					continue;
				}
				// The index is stored zero-based, and drawLines adds 1 back to reach the wrapLines
				// entry.
				pageFirstLine[page] = i - 1;
			}
			linesOnPage++;
			if (linesOnPage == linesPerPage) {
				pageLineCounts[page] = linesOnPage;
				page++;
				linesOnPage = 0;
			}
		}
		if (linesOnPage != 0) {
			pageLineCounts[page] = linesOnPage + 1;
			page++;
		}
		pageCount = page;
		scrollIndex = 0;
		lastTextId = textId;
		width = w;
		height = h;
		buildPageLabel();
	}

	public final void drawLines(int font, int x1, int y1, int x2, int y2, int textId, int anchor) {
		// The layout is rebuilt only when the id or box size changes, which also resets scrolling
		// to the first page.
		if (lastTextId != textId || width != x2 - x1 || height != y2 - y1)
			layoutText(font, x2 - x1, y2 - y1, textId);
		if ((anchor & 1) != 0)
			x1 += (x2 - x1) / 2;
		int start = pageFirstLine[scrollIndex];
		int len = pageLineCounts[scrollIndex];
		Platform.setFont(fonts[font]);
		setTextColor(font);
		if ((anchor & 2) != 0) {
			y1 -= (len * (Platform.getFontHeight() + Platform.getLineSpacing())) >> 1;
			anchor ^= 2;
		}
		// This clips the count so the last page never draws past the wrapped line count.
		int clip = Math.min(wrapLines[0] - start, len);
		Platform.drawWrapped(text, wrapLines, start + 1, clip,
				x1, y1, anchor);
	}

	public final void scroll(int delta) {
		scrollIndex += delta;
		if (scrollIndex < 0)
			scrollIndex = 0;
		if (scrollIndex >= pageCount)
			scrollIndex = pageCount - 1;
		buildPageLabel();
	}

	private void buildPageLabel() {
		// Two pool strings hold the page number and total, which fill the two arguments of text
		// 50.
		MutableString page = nextString();
		appendInt(scrollIndex + 1);
		MutableString total = nextString();

		appendInt(pageCount);
		MutableString base = getTextById(50);
		pairBuffer[0] = page;
		pairBuffer[1] = total;
		pageLabel = base.withArguments(pairBuffer);
	}

	public final MutableString getPageLabel() {
		return pageLabel;
	}

	public final int getScrollIndex() {
		return scrollIndex;
	}

	public final boolean hasMore() {
		if (scrollIndex < pageCount - 1)
			return true;
		return false;
	}

	private static void setTextColor(int font) {
		if (GameScreen.backGraphics != null) {
			// Font 1 draws in black and every other font in white, but only when back graphics
			// exist.
			if (font != 0 && font == 1) {
				GameScreen.backGraphics.setColor(0);
				return;
			}
			GameScreen.backGraphics.setColor(16777215);
		}
	}
}
