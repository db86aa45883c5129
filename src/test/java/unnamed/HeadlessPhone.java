package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone the tests run the game on, without a device or a window: a device whose font characters are all 6
 * pixels wide, MicroEmulator's record stores in memory, and {@link #boot} for a 240x320 GameScreen allocated without
 * its Canvas constructor (which needs a device). Private fields are reached by name with {@link #get}/{@link #set}.
 */
public class HeadlessPhone extends ExternalResource implements InvocationHandler {
    /**
     * There is one manager per rule instance, so records last across boots within a test but not
     * from one test to the next.
     */
    private final RecordStoreManager records = new MemoryRecordStoreManager();
    private MicroEmulator previous;
    private Device previousDevice;

    protected void before() {
        // The previous device and emulator are kept so after() can put back what other tests
        // expect.
        previousDevice = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) proxy(Device.class, FontManager.class));
        previous = MIDletBridge.getMicroEmulator();
        MicroEmulator emulator = (MicroEmulator) proxy(MicroEmulator.class);
        records.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    protected void after() {
        MIDletBridge.setMicroEmulator(previous);
        set(DeviceFactory.class, "device", previousDevice);
        set(GameScreen.class, "instance", null);
    }

    private Object proxy(Class<?>... types) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), types, this);
    }

    /** The device is its own font manager; MicroEmulator answers with the record stores. */
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Every int-returning query, character widths among them, answers 6; every other method
        // gets null.
        return name.equals("getFontManager") ? proxy : name.equals("getRecordStoreManager") ? records
                : method.getReturnType() == int.class ? Integer.valueOf(6) : null;
    }

    /**
     * A new start: a GameScreen at load step 0, with the fields its constructor sets, is the instance; the statics a
     * new VM starts with are set again (the loader on, no quit asked, the built-in texts for the next TextPager).
     */
    GameScreen boot() {
        // Statics outlive a test within the same VM, so each boot sets them back.
        AsyncLoader.getInstance().setEnabled(true);
        ExitScreen.quitRequested = false;
        set(TextPager.class, "needsInit", true);
        set(GameView.class, "tickRemainder", 0);           // as in a fresh start: the step remainder is static
        // No constructor runs, so each field it would set is filled in below; any field left out
        // stays null or 0.
        GameScreen screen = allocate(GameScreen.class);
        set(screen, "keyQueue", new int[8]);
        set(screen, "keyPair", new int[2]);
        set(screen, "gameThread", new Thread());            // startGameThread starts no game loop
        set(screen, "width", 240);
        set(screen, "height", 320);
        set(screen, "resources", new ImageResources());
        screen.cheatCode = -1;
        set(GameScreen.class, "instance", screen);
        return screen;
    }

    static <T> T allocate(Class<T> type) {
        try {
            // Unsafe.allocateInstance creates the object without calling any constructor; it is
            // reached by reflection.
            Object unsafe = get(Class.forName("sun.misc.Unsafe"), "theUnsafe");
            return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field of an object (its class or a superclass), or a static field when the owner is a class. */
    static Object get(Object owner, String name) {
        try {
            // For a static field, Field.get ignores the owner argument.
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // The class is searched first, then its superclasses, so a field declared lower in the
        // chain hides one of the same name above it.
        for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }
}
