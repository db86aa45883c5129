// Stand-in for the JSR-184 (javax.microedition.m3g) API, which no registry serves: only the members the game calls, doing nothing.
// It is not a renderer: render() draws nothing, so the fade overlay is not shown in the host.
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
