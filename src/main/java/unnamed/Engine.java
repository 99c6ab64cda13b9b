package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Turns key codes into the action codes the key switches of MapCanvas, Overlay and ChoiceScreen
 * use: digits 200..209, '*' 211, '#' 212, left/right softkey -201/-202, up/down/left/right
 * 221..224, fire 225, anything else 0. Codes that are already actions come back unchanged.
 */
public final class Engine {
    private final Canvas canvas;

    public Engine(Canvas canvas) {
        this.canvas = canvas;
    }

    public int translateKey(int keyCode) {
        // Digits, '*', '#' and the softkeys come first: many phones also report digits as game actions.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Example: KEY_NUM5 (53) becomes 205.
            return keyCode - Canvas.KEY_NUM0 + 200;
        }
        // Codes that are already actions pass through.
        if (keyCode == -201 || keyCode == -202 || keyCode >= 200 && keyCode <= 225) {
            return keyCode;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 211;
            case Canvas.KEY_POUND:
                return 212;
            // The raw softkey codes -6 and -7 become -201 and -202.
            case -6:
                return -201;
            case -7:
                return -202;
            // The run loop of MapCanvas passes game actions themselves (keyPressed turns -5 into FIRE).
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                // These actions are returned before getGameAction can read them as key codes.
                return gameActionCode(keyCode);
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return gameActionCode(action);
    }

    private static int gameActionCode(int action) {
        switch (action) {
            case Canvas.UP:
                return 221;
            case Canvas.DOWN:
                return 222;
            case Canvas.LEFT:
                return 223;
            case Canvas.RIGHT:
                return 224;
            case Canvas.FIRE:
                return 225;
        }
        return 0;
    }
}
