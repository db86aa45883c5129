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
	private int[] lineStartIdx;
	private int[] lineLengths;
	private int lineCount;
	private MutableString[] slots;
	private MutableString[] pagePool;
	private int poolIndex;
	private MutableString currentPage;
	private int slotIndex;
	private int lastKey;
	private short[] glyphBuffer;
	private MutableString[] pairBuffer = new MutableString[2];
	private MutableString resultText;
	private MutableString[] textCache;
	private static boolean needsInit;

	static {
		needsInit = true;
	}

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
		pagePool = new MutableString[25];
		for (int i = 0; i < 25; i++)
			pagePool[i] = new MutableString(64, 0);
	}

	public final boolean load() {

		GameScreen g = GameScreen.getInstance();
		ImageResources h = g.getResources();
		Platform.setTextData(h.readStreamBytes(274, 10000));
		int bank = Platform.selectBank(0);
		int count = shortCodes.length;
		// system fonts stand in until each font is loaded into the field below
		Object[] loaded = new Object[count];
		fonts = loaded;
		fonts = null;
		fonts = new Font[count];
		for (int i = 0; i < count; i++)
			fonts[i] = Font.getFont(0, 0, 8);
		
		for (int i = 0; i < count; i++) {
			fonts[i] = Platform.createFont(ImageResources.loadImage(altShortCodes[i]),
					h.readResourceBytes(shortCodes[i]));
		}
		Platform.restoreBank(bank);
		Platform.freeBank(1);
		Platform.freeBank(2);
		for (int i = 0; i < lineStarts.length; i++)
			lineStarts[i] = -1;
		for (int i = 0; i < lineCache.length; i++)
			lineCache[i] = null;
		text = null;
		return false;
	}

	public final void showMenu(BackdropScreen bs, ImageResources r) {
		Object[] m = new Object[5];
		m[0] = fonts[0];
		m[1] = fonts[1];
		m[2] = fonts[0];
		m[3] = fonts[0];
		m[4] = fonts[0];
		bs.setFonts(m);
		bs.setData(r.readStreamBytes(275, 10000));
		GameScreen.collectGarbage();
	}

	public final void drawTextById(int id, int font, int x, int y, int x3) {
		if (id != -1) {
			MutableString item = getTextById(id);
			Platform.setFont(fonts[font]);
			drawAligned(item, font, x, y, x3);
		}
	}

	public final void drawAligned(MutableString item, int font, int x, int y, int x3) {
		if (item != null) {
			Platform.setFont(fonts[font]);
			setTextColor(font);
			if ((x3 & 2) != 0) {
				y -= (Platform.getFontHeight() - Platform.getLineSpacing()) >> 1;
				x3 &= -3;
			}
			Platform.drawText(item, x, y, x3);
		}
	}

	public final int getFontHeight(int font) {
		Platform.setFont(fonts[font]);
		return Platform.getFontHeight();
	}

	// ids listed in specialIds come from the built-in texts, the rest from the platform tables
	public final MutableString getTextById(int id) {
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
		if (id <= 3)
			return Platform.getBuiltinText(Platform.getBuiltinTable(), id, slot);
		return Platform.getText(id, slot);
	}

	public final int getTextWidth(MutableString i, int font) {
		Platform.setFont(fonts[font]);
		return Platform.getTextWidth(i);
	}

	public final MutableString nextPage() {
		int p = poolIndex + 1;
		if (p >= 25)
			p = 0;
		currentPage = pagePool[p];
		currentPage.setLength(0);
		poolIndex = p;
		return currentPage;
	}

	public final void appendText(String t) {
		MutableString item = currentPage;
		int n = t.length();
		int s = item.length();
		item.setLength(s + n);
		for (int i = 0; i != n; i++)
			item.setChar(s + i, t.charAt(i));
	}

	public final void appendInt(int n) {
		MutableString item = currentPage;
		int s = item.length();
		if (n == 0) {
			item.setLength(s + 1);
			item.setChar(s, '0');
			return;
		}
		if (n < 0) {
			item.setLength(s + 1);
			item.setChar(s++, '-');
			n = -n;
		}
		boolean started = false;
		for (int d = 1000000000; d > 0; d /= 10) {
			int v = n / d;
			if (v != 0 || started) {
				started = true;
				item.setLength(s + 1);
				item.setChar(s++, (char) (v + '0'));
			}
			n -= v * d;
		}
	}

	public final void allocateTables() {
		glyphBuffer = new short[255];
		glyphBuffer[0] = 0;
		lineBreaks = new short[20][10];
		for (int i = 0; i < 20; i++)
			lineBreaks[i][0] = 0;
		lineCache = new MutableString[20];
		lineStarts = new short[20];
	}

	public final int measureLines(int id, int font, int x2) {
		Platform.setFont(fonts[font]);
		if (id == -1)
			return 0;
		text = getTextById(id).copy();
		if (id == 73) {
			String ver = GameScreen.getInstance().getMidlet()
					.getAppProperty("MIDlet-Version");
			if (ver == null)
				ver = "(?)";
			text = text.withArgument(ver);
		}
		Platform.wrapText(text, glyphBuffer, x2, (short) 124);
		return glyphBuffer[0];
	}

	public final void drawAlignedLine(MutableString item, int font, int x1, int y1, int x2, int y2,
			int x3) {
		Platform.setFont(fonts[font]);
		Platform.wrapText(item, glyphBuffer, x2, (short) 124);
		int glyphs = glyphBuffer[0];
		int height = glyphs * getFontHeight(font);
		if ((x3 & 1) != 0)
			x1 += x2 / 2;
		else if ((x3 & 8) != 0)
			x1 += x2;
		if ((x3 & 2) != 0)
			y1 += (y2 - height) / 2;
		else if ((x3 & 32) != 0)
			y1 += y2 - height;
		setTextColor(font);
		Platform.drawWrapped(item, glyphBuffer, 1, glyphBuffer[0],
				x1, y1, x3 & -51);
	}

	public final void resetScroll() {
		lastKey = -1;
	}

	public final void layoutText(int font, int w, int h, int key) {
		int total = measureLines(key, font, w);
		int perPage = h / getFontHeight(font);
		lineStartIdx = new int[total / perPage + 1];
		lineLengths = new int[total / perPage + 1];
		int lineNum = 0;
		int count = 0;
		for (int i = 1; i < total + 1; i++) {
			if (count == 0) {
				char c = text.charAt(glyphBuffer[i]);
				if (c == '|') {
					continue;
				}
				lineStartIdx[lineNum] = i - 1;
			}
			count++;
			if (count == perPage) {
				lineLengths[lineNum] = count;
				lineNum++;
				count = 0;
			}
		}
		if (count != 0) {
			lineLengths[lineNum] = count + 1;
			lineNum++;
		}
		lineCount = lineNum;
		scrollIndex = 0;
		lastKey = key;
		width = w;
		height = h;
		buildResult();
	}

	public final void drawLines(int font, int x1, int y1, int x2, int y2, int key, int x3) {
		if (lastKey != key || width != x2 - x1 || height != y2 - y1)
			layoutText(font, x2 - x1, y2 - y1, key);
		if ((x3 & 1) != 0)
			x1 += (x2 - x1) / 2;
		int start = lineStartIdx[scrollIndex];
		int len = lineLengths[scrollIndex];
		Platform.setFont(fonts[font]);
		setTextColor(font);
		if ((x3 & 2) != 0) {
			y1 -= (len * (Platform.getFontHeight() + Platform.getLineSpacing())) >> 1;
			x3 ^= 2;
		}
		int clip = Math.min(glyphBuffer[0] - start, len);
		Platform.drawWrapped(text, glyphBuffer, start + 1, clip,
				x1, y1, x3);
	}

	public final void scroll(int d) {
		scrollIndex += d;
		if (scrollIndex < 0)
			scrollIndex = 0;
		if (scrollIndex >= lineCount)
			scrollIndex = lineCount - 1;
		buildResult();
	}

	private void buildResult() {
		MutableString page = nextPage();
		appendInt(scrollIndex + 1);
		MutableString total = nextPage();

		appendInt(lineCount);
		MutableString base = getTextById(50);
		pairBuffer[0] = page;
		pairBuffer[1] = total;
		resultText = base.withArguments(pairBuffer);
	}

	public final MutableString getPageLabel() {
		return resultText;
	}

	public final int getScrollIndex() {
		return scrollIndex;
	}

	public final boolean hasMore() {
		if (scrollIndex < lineCount - 1)
			return true;
		return false;
	}

	private static void setTextColor(int font) {
		if (GameScreen.backGraphics != null) {
			if (font != 0 && font == 1) {
				GameScreen.backGraphics.setColor(0);
				return;
			}
			GameScreen.backGraphics.setColor(16777215);
		}
	}
}
