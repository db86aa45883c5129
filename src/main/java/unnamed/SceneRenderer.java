package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * Renders one Sprite3D showing a 1x1 image in the current colour over whatever 2D Graphics is
 * bound.
 */
public final class SceneRenderer
{
    private int viewX;
    private int viewY;
    private int viewWidth = 1;
    private int viewHeight = 1;
    private World world;
    private Image2D image;
    private CompositingMode compositingMode;
    private final byte[] pixelBuffer = new byte[4];

    public SceneRenderer()
    {
        Appearance appearance = new Appearance();
        this.compositingMode = new CompositingMode();
        // With depth test and write off, the sprite always draws over the frame and leaves no
        // depth state behind.
        this.compositingMode.setDepthTestEnable(false);
        this.compositingMode.setDepthWriteEnable(false);
        appearance.setCompositingMode(this.compositingMode);
        // Format 100 is Image2D.RGBA; setColor supplies 4 bytes for the single pixel.
        this.image = new Image2D(100, 1, 1);
        Sprite3D sprite3D = new Sprite3D(true, this.image, appearance);
        sprite3D.setScale(100.0F, 100.0F, 1.0F);
        this.world = new World();
        Camera camera = new Camera();
        this.world.addChild(camera);
        this.world.setActiveCamera(camera);
        Background background = new Background();
        // No clearing, so the 2D content already drawn to the target is kept underneath.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(false);
        this.world.setBackground(background);
        this.world.addChild(sprite3D);
        camera.setParallel(90.0F, 1.0F, -1.0F, 1.0F);
    }

    public final void setColor(int nColor)
    {
        // Converts ARGB to R, G, B, A bytes. Example: 0x80FF0000 gives 255, 0, 0, 0x80.
        this.pixelBuffer[0] = (byte)((nColor >> 16) & 0xFF);
        this.pixelBuffer[1] = (byte)((nColor >> 8) & 0xFF);
        this.pixelBuffer[2] = (byte)(nColor & 0xFF);
        this.pixelBuffer[3] = (byte)(nColor >> 24);
        this.image.set(0, 0, 1, 1, this.pixelBuffer);
    }

    public final void setBlendMode(int blendMode)
    {
        this.compositingMode.setBlending(66);
    }

    public final void setViewport(int x, int y, int width, int height)
    {
        // The viewport always starts at the origin; only the size is taken over.
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void render(Graphics g)
    {
        Graphics3D graphics3D = Graphics3D.getInstance();
        graphics3D.bindTarget(g);
        graphics3D.setViewport(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        graphics3D.render(this.world);
        graphics3D.releaseTarget();
    }
}
