// Stand-in of the JOML axis-angle used by the server API, for running and testing the plugin.
package org.joml;

public class AxisAngle4f {
    public float angle, x, y, z = 1f;

    public AxisAngle4f() { }
    public AxisAngle4f(float angle, float x, float y, float z) { this.angle = angle; this.x = x; this.y = y; this.z = z; }
}
