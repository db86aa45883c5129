// Stand-in for the JSR-184 (javax.microedition.m3g) API, which no registry serves: only the members the game calls, doing nothing.
package javax.microedition.m3g;

public class CompositingMode {
    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setBlending(int mode) {
    }
}
