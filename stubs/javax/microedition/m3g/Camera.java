// Stand-in for the JSR-184 (javax.microedition.m3g) API, which no registry serves: only the members the game calls, doing nothing.
package javax.microedition.m3g;

public class Camera {
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }
}
