// Stand-in for the JSR-184 (javax.microedition.m3g) API, which no registry serves: only the members the game calls, doing nothing.
package javax.microedition.m3g;

public class Image2D {
    public Image2D(int format, int width, int height) {
    }

    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
