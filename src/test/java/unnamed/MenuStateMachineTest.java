package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu flow of /flow2.bin: an action on trigger 8 waits for the end of the enter animation (as the logo and
 * the game over screen do; the item cursor and the keys are in FrontEndTest).
 */
public class MenuStateMachineTest {
    private MenuStateMachine machine;

    /** A layout frame 0 whose enter animation ends at 100 ms (one type-2 cell). */
    private static MapRenderer layouts() throws IOException {
        // DataInputStream reads these fields in order, so a count that disagrees with the records
        // after it shifts every later read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1); // frames
        out.writeByte(0); // palette
        out.writeByte(0); // images
        out.writeShort(0); // commands
        out.writeShort(0); // segments
        out.writeShort(0); // keyframes
        out.writeShort(3); // cells
        out.writeByte(0); // frame 0: commands
        out.writeByte(1); // cells
        // The single cell: 100 ms, type 2, which marks the end of the enter animation.
        out.writeShort(100);
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(0); // segments
        out.writeShort(0); // keyframes
        return new MapRenderer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, null);
    }

    /** State 0 jumps to state 1 when its enter animation is over (trigger 8, type 2). */
    private static byte[] flow() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two states.
        out.writeByte(2);
        out.writeShort(0); // state 0: icon, table, softkeys, actions
        out.writeShort(-1);
        out.writeByte(0);
        out.writeByte(1);
        // The one action of state 0: trigger 8, type 2, then 0, 1, the jump to state 1.
        out.write(new byte[] {8, 2, 0, 1});
        out.writeShort(0); // state 1
        out.writeShort(-1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0); // tables
        return bytes.toByteArray();
    }

    @Before
    public void enterStateZero() throws IOException {
        machine = new MenuStateMachine(new DataInputStream(new ByteArrayInputStream(flow())), layouts(), (short) 0);
        machine.enter(new SceneStub(), 0);
    }

    @Test
    public void actionsAfterTheEnterAnimationFireOnlyWhenItEnds() {
        // After 60 ms the 100 ms mark is not yet reached, so the machine stays in state 0 and is
        // busy.
        machine.update(60);
        assertEquals(0, machine.peek());
        assertEquals(true, machine.isBusy());
        // The jump is requested in one update and carried out only in the next, so state 0 is left
        // after the third update.
        machine.update(60); // reaches the end marker at 100: the jump is requested
        machine.update(60); // and carried out
        assertEquals(1, machine.peek());
        assertEquals(false, machine.isBusy());
    }

    /** Plays -2 (from the start) on state 0, nothing on state 1. */
    private final class SceneStub extends GameState {
        SceneStub() {
            // All dependencies are null; the machine only asks this stub for effects and flags.
            super(null, null, null, null);
        }

        public int getEnterEffect(int state) {
            // -2 plays state 0's enter animation from its start; -1 plays none.
            return state == 0 ? -2 : -1;
        }

        public boolean isAnimated(int state) {
            return true;
        }

        public int getExitEffect(int state) {
            return -1;
        }

        public boolean isItemEnabled(int item) { return true; }
        public void onCommand(int command, short arg) {}
        public void onEntered() {}
        public void release() {}
        public void onPause() {}
        public void setInput(int type, int[] keys) {}
        public void tick(int delta) {}
        public void paint(Graphics g) {}
        public void paintOverlay(Graphics g) {}
        protected void loadStep() {}
        public void onLeaveState() {}
        public void onEnterState(int state) {}
        public void drawOverlay(Graphics g) {}
        public int getSoftkeyLayout(int state) { return -1; }
        public void drawBoxContent(Graphics g, int id, int x1, int y1, int x2, int y2) {}
        public void drawIconAt(Graphics g, int id, int x, int y) {}
        public MutableString getItemText(int id) { return null; }
        public int getIconTime(int id) { return -1; }
    }
}
