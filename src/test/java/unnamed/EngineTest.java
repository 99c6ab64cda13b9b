package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import jaldalio.core.AppHarness;
import jaldalio.core.MapCanvas;

/** The key mapping of the running app (MapCanvas.engine on the emulator's handset). */
public class EngineTest {
    private static Engine engine;

    @BeforeClass
    public static void setUp() throws Exception {
        AppHarness.start();
        engine = MapCanvas.engine;
    }

    @Test
    public void digitsStarPoundAndSoftkeysComeBeforeGameActions() {
        for (int d = 0; d <= 9; d++) {
            // The digits '0'..'9' become 200..209.
            assertEquals(200 + d, engine.translateKey('0' + d));
        }
        assertEquals(211, engine.translateKey('*'));
        assertEquals(212, engine.translateKey('#'));
        // The softkeys -6 and -7 become -201 and -202.
        assertEquals(-201, engine.translateKey(-6));
        assertEquals(-202, engine.translateKey(-7));
    }

    @Test
    public void gameActionsAndHandsetArrowsBecomeArrowsAndFire() {
        // MapCanvas.run passes UP, DOWN, LEFT, RIGHT, FIRE themselves (and keyPressed turns -5 into 8)
        int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
        for (int i = 0; i < actions.length; i++) {
            // UP, DOWN, LEFT, RIGHT and FIRE become 221..225, so 222 is down and 225 is fire.
            assertEquals(221 + i, engine.translateKey(actions[i]));
            // the handset's own arrow and select codes go through getGameAction
            assertEquals(221 + i, engine.translateKey(new int[] { -1, -2, -3, -4, -5 }[i]));
        }
        // -8 maps to nothing and gives 0.
        assertEquals(0, engine.translateKey(-8));
    }

    @Test
    public void actionCodesAreUnchanged() {
        // ChoiceScreen hands raw codes to MapCanvas.handleCommand, which translates them again
        int[] actions = { -202, -201, 200, 209, 211, 212, 221, 225 };
        for (int i = 0; i < actions.length; i++) {
            // Codes that are already translated map to themselves, so translating them twice
            // changes nothing.
            assertEquals(actions[i], engine.translateKey(actions[i]));
        }
    }
}
