/*
 * A Screen whose backdrop fills the whole game canvas with Renderer color 3, sized from the canvas
 * rather than from the constructor's width and height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BackdropScreen extends Screen {
    static {
        String[] bannerStrings = {"TETPOP", "SPORE1", "MNOPWW"};
    }

    public BackdropScreen(int width, int height) {
        super(width, height);
    }

    public final void drawBackdrop(Graphics graphics) {
        Canvas canvas = GameScreen.getInstance();
        Renderer.setColor(graphics, 3);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
}
