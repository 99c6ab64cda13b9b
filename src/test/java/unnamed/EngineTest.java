package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    private static Engine engine;

    /** A handset that, like many, also reports the digits 2/4/6/8 and its own arrow codes as game actions. */
    static class Handset extends Canvas {
        protected void paint(Graphics g) {
        }

        public int getGameAction(int keyCode) {
            switch (keyCode) {
                case 50: case -1: return UP;
                case 56: case -2: return DOWN;
                case 52: case -3: return LEFT;
                case 54: case -4: return RIGHT;
                case 53: case -5: return FIRE;
                case 1000: throw new IllegalArgumentException();
            }
            return 0;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Canvas's constructor needs a running emulator device; the handset is made without it.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field f = unsafe.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        engine = new Engine((Canvas) unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), Handset.class));
    }

    @Test
    public void digitsStarPoundAndSoftkeysComeBeforeGameActions() {
        for (int d = 0; d <= 9; d++) {
            assertEquals(200 + d, engine.translateKey('0' + d));
        }
        assertEquals(211, engine.translateKey('*'));
        assertEquals(212, engine.translateKey('#'));
        assertEquals(-201, engine.translateKey(-6));
        assertEquals(-202, engine.translateKey(-7));
    }

    @Test
    public void runLoopGameActionsBecomeArrowsAndFire() {
        // MapCanvas.run passes UP, DOWN, LEFT, RIGHT, FIRE themselves (and keyPressed turns -5 into 8)
        assertEquals(221, engine.translateKey(Canvas.UP));
        assertEquals(222, engine.translateKey(Canvas.DOWN));
        assertEquals(223, engine.translateKey(Canvas.LEFT));
        assertEquals(224, engine.translateKey(Canvas.RIGHT));
        assertEquals(225, engine.translateKey(Canvas.FIRE));
    }

    @Test
    public void otherCodesGoThroughGetGameAction() {
        assertEquals(221, engine.translateKey(-1));
        assertEquals(222, engine.translateKey(-2));
        assertEquals(223, engine.translateKey(-3));
        assertEquals(224, engine.translateKey(-4));
        assertEquals(225, engine.translateKey(-5));
        assertEquals(0, engine.translateKey(99));
        assertEquals(0, engine.translateKey(1000));
    }

    @Test
    public void actionCodesAreUnchanged() {
        // ChoiceScreen hands raw codes to MapCanvas.handleCommand, which translates them again
        int[] actions = {-202, -201, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 211, 212, 221, 222, 223, 224, 225};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], engine.translateKey(actions[i]));
        }
    }
}
