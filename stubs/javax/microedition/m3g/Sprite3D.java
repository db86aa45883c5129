// Stand-in for the JSR-184 (javax.microedition.m3g) API, which no registry serves: only the members the game calls, doing nothing.
package javax.microedition.m3g;

public class Sprite3D {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setScale(float x, float y, float z) {
    }
}
