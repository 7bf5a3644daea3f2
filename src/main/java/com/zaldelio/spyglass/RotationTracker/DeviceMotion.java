/*
 * Holds one snapshot of device orientation: a rotation matrix starting as identity, fused and raw
 * gravity directions starting at (0,0,-1), and magnetic accuracy.
 */
package com.zaldelio.spyglass.RotationTracker;

public class DeviceMotion
{
    public DeviceMotion()
    {
        rotationMatrix = new Matrix3x3d(1,0,0,
                                        0,1,0,
                                        0,0,1);
        gravity =  new Vector3d(0,0,-1);
        rawGravity =  new Vector3d(0,0,-1);
    }
    
    public Matrix3x3d rotationMatrix = null;
    public Vector3d gravity = null;
    public Vector3d rawGravity = null;
    public int magneticAccuracy = 0;
}
