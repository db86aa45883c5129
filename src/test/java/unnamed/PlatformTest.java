package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/** Platform.wrapText with a font whose characters are all 6 pixels wide. */
public class PlatformTest {
    @Before
    public void sixPixelFont() {
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Device.class, FontManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getFontManager") ? proxy
                                : method.getReturnType() == int.class ? Integer.valueOf(6) : null;
                    }
                }));
    }

    private static short[] wrap(String text, int width) {
        short[] lines = new short[8];
        Platform.wrapText(new MutableString(text), lines, width, (short) '|');
        short[] used = new short[lines[0] + 1];
        System.arraycopy(lines, 0, used, 0, used.length);
        return used;
    }

    @Test
    public void breaksAfterTheLastSpaceThatFitsAndAtSeparators() {
        assertArrayEquals(new short[] {3, 0, 3, 6}, wrap("ab cd|e", 25));
    }

    @Test
    public void twoSeparatorsMakeAnEmptyLineStartingAtTheSecond() {
        assertArrayEquals(new short[] {3, 0, 2, 3}, wrap("a||b", 100));
        assertEquals('|', "a||b".charAt(2));
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        assertArrayEquals(new short[] {2, 0, 4}, wrap("abcdefg", 25));
        assertArrayEquals(new short[] {0}, wrap("", 25));
    }
}
