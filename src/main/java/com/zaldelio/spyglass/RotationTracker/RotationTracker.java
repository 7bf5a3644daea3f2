/*
 * Estimates device orientation on Android by fusing rotation-vector, gyroscope and accelerometer
 * events delivered through a SensorEventProvider. Accelerometer and gyroscope samples feed a
 * gyroscope bias estimator. Bias-corrected gyro rates are integrated into an SO(3)
 * sensor-from-world matrix with a simple covariance update. Rotation-vector events first seed the
 * orientation and then pull it gently toward the sensor's own estimate: pitch and roll always, and
 * yaw only when magnetic correction is on. Both paths write the shared 4x4 rotationMatrix, which
 * getDeviceMotion transposes and packs with gravity into a reused DeviceMotion. startTracking
 * resets state and registers for events; when the gyro is in use, gyro events are ignored until a
 * rotation-vector event has initialized the matrix.
 */
package com.zaldelio.spyglass.RotationTracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zaldelio.spyglass.SGLog;

public class RotationTracker implements SensorEventListener
{

	// time the last sensor reading was timestamped. We need this to determine the time interval in which the
    // measurement occurred so that we can transform the omega into a delta theta.
    private long sensorTimeStampGyro;
    
    // The matrix we return to the user.
    private final float[] rotationMatrix;
    /**
     * Set by startTracking and cleared by stopTracking; volatile so other threads see the current
     * state.
     */
    public volatile boolean tracking;
 
    private SensorEventProvider sensorEventProvider;
    /**
     * Read from the provider once at construction; when false, rotation vector events set the
     * matrix directly and gyro events are never integrated.
     */
    private boolean useGyro = false;
    private boolean useRotation = false;
    /**
     * When true, yaw is blended toward the rotation vector's yaw; resetTracker sets it back to
     * true, so a value set before startTracking is lost.
     */
    private boolean correctMatrixByMagneticField = true;
 
    /**
     * Single instance that every getDeviceMotion call refills in place and returns.
     */
    private DeviceMotion deviceMotion = new DeviceMotion();
    private GyroscopeBiasEstimator gyroBiasEstimator = new GyroscopeBiasEstimator();
    /**
     * Guards gyroBiasEstimator, which the sensor callbacks and resetTracker both lock before use.
     */
    private final Object gyroBiasEstimatorMutex = new Object();
    
    private final Vector3d gyroBias = new Vector3d();
    private final Vector3d latestGyro = new Vector3d();
 
    /**
     * True until the first gyro sample after a reset; only that sample has the system bias of an
     * uncalibrated gyroscope subtracted.
     */
    private volatile boolean firstGyroValue = true;
    private float[] initialSystemGyroBias  = new float[3];
    
    private float[] latestAccelerometer = new float[3];
    private float[] latestRotation = new float[3];
    
	/**
	 * Magnetic field accuracy after the remapping in onAccuracyChanged, copied into each
	 * DeviceMotion.
	 */
	private int magneticAccuracy = 0;

    // Rotation vector fusion
    private float[] targetRotationQuaternion = null;
    /**
     * Orientation as a w, x, y, z quaternion, recomputed from rotationMatrix and then moved toward
     * the target on each fused rotation vector event.
     */
    private float[] currentRotationQuaternion = null;
    /**
     * False until the first rotation vector event when the gyro is used; gyro events are dropped
     * while it is false, so integration starts from an absolute orientation.
     */
    private boolean matrixInitialized = false;
   
    // Gyro timestep state.
    private boolean gyroFilterValid = true;
    /**
     * Exponential filter state for the gyro sample interval in seconds, used instead of measured
     * intervals that look like dropped samples.
     */
    private boolean timestepFilterInit = false;
    private float filteredGyroTimestep;
    private int numGyroTimestepSamples;
    private final static int MIN_SAMPLES_FILTER = 10;
    /**
     * Intervals above 0.04 s (40 ms) are treated as gaps rather than real sample periods.
     */
    private final static float FILTER_THRESH = 0.04f;
    /**
     * Static, so all instances share it.
     */
    private static int skipCounter = 0;
    
    /**
     * Nanoseconds to seconds, e.g. a 10,000,000 ns gap becomes 0.01 s.
     */
    private final static float NS2S = 1.0f/1000000000.0f;
    /**
     * Fallback 10 ms interval used for a gap when the filtered interval is not valid.
     */
    private final static float GYRO_TIMESTEP = 0.01f;

    // Kalman filter variables
    private Vector3d mu = new Vector3d();               // kalman state vector
    /**
     * Orientation error covariance, propagated by each gyro step.
     */
    private Matrix3x3d mP = new Matrix3x3d();           // state covariance matrix
    /**
     * Process noise, added to mP after scaling by dT squared.
     */
    private Matrix3x3d mQ = new Matrix3x3d();           // process noise covariance
    
    // Transform in the rotation between the last two gyroscope readings
    private Matrix3x3d so3LastMotion = new Matrix3x3d();
    /**
     * Current orientation as a sensor-from-world rotation; gyro steps integrate into it, and each
     * rotation vector event overwrites it from rotationMatrix.
     */
    private Matrix3x3d so3SensorFromWorld = new Matrix3x3d();
    
	public RotationTracker(SensorEventProvider sensorEventProvider)
    {
        this.sensorEventProvider = sensorEventProvider;
        
        useGyro = this.sensorEventProvider.useGyro();
        useRotation = this.sensorEventProvider.useRotation();
        
        rotationMatrix = new float[16];
        // Diagonal of a 4x4 identity stored with a row stride of 4.
        rotationMatrix[0] = rotationMatrix[5] = rotationMatrix[10] = rotationMatrix[15] = 1.0f;

        targetRotationQuaternion = new float[4];
        currentRotationQuaternion = new float[4];
        
        sensorTimeStampGyro = 0;
        so3SensorFromWorld.setIdentity();
        so3LastMotion.setIdentity();
        // Initialize Kalman filter
        mP.setZero();
        mP.setSameDiagonal( 25);
        mQ.setZero();
        mQ.setSameDiagonal( 1.0f);
        mu.setZero();
    }
	
	/**
	 * Factory that wraps the platform SensorManager in a SensorEventProvider.
	 */
	public static RotationTracker createFromContext(Context context) {
       
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        final SensorEventProvider provider = new SensorEventProvider(sensorManager);
 
        return new RotationTracker(provider);
    }
    
    /**
     * Takes effect on the next rotation vector event; resetTracker, which startTracking calls,
     * restores true.
     */
    public void correctMatrixByMagneticField(boolean correct) {
    	correctMatrixByMagneticField = correct;
    }
   
    /**
     * Reports the provider's rotation-vector flag, not whether any event has arrived.
     */
    public boolean hasMotion() {
        return useRotation;
    }
 
    /**
     * Routes each event by sensor type. Accelerometer samples only feed the bias estimator and raw
     * gravity, rotation vectors drive absolute correction, and gyro samples are bias-corrected and
     * then integrated.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
    	// Each event decrements the shared counter and is dropped while the result is zero or
    	// more; starting from zero the counter turns negative at once, so events pass.
    	if(--skipCounter>=0) return;
    	
    	switch (event.sensor.getType()) { 
    	case Sensor.TYPE_ACCELEROMETER:
            // Copied because the platform may reuse the event's values array after the callback
            // returns.
            System.arraycopy(event.values, 0, latestAccelerometer, 0, latestAccelerometer.length);
            synchronized (gyroBiasEstimatorMutex)
            {
                gyroBiasEstimator.processAccelerometer(new Vector3d(latestAccelerometer), event.timestamp);
            }
            break;
        case Sensor.TYPE_ROTATION_VECTOR:
            System.arraycopy(event.values, 0, latestRotation, 0, latestRotation.length);
            processRotationVector(latestRotation);
            break;
        case Sensor.TYPE_GYROSCOPE:
        case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
        	if(matrixInitialized) {
	        	// Uncalibrated events carry six values, the last three being the system's bias
	        	// estimate; it is subtracted only from the first sample after a reset.
	        	if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED && firstGyroValue && event.values.length==6 ) {
	        		System.arraycopy(event.values, 3, initialSystemGyroBias, 0, initialSystemGyroBias.length); 
	        		latestGyro.set(event.values[0]-initialSystemGyroBias[0], event.values[1]-initialSystemGyroBias[1], event.values[2]-initialSystemGyroBias[2]);
	        	}
	        	else {
	        		latestGyro.set(event.values); 
	        	}
	            firstGyroValue = false;
	            synchronized (gyroBiasEstimatorMutex)
	            {
	                // The estimator sees the sample before its own bias is removed; the bias it
	                // returns is then subtracted in place, so processGyro gets corrected rates.
	                gyroBiasEstimator.processGyroscope(latestGyro, event.timestamp);
	                gyroBiasEstimator.getGyroBias(gyroBias);
	                Vector3d.sub(latestGyro, gyroBias, latestGyro);
	            }
	            processGyro(latestGyro, event.timestamp);
        	}
            break;
        }    
    }
 
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    	int type = sensor.getType();
        switch(type) { 
        case Sensor.TYPE_MAGNETIC_FIELD:
        	SGLog.d("RotationTracker: magnetic field accuracy changed: "+accuracy);
        	// Android reports medium and high accuracy as 2 and 3; they are remapped to 3 and 5,
        	// while low and unreliable pass through unchanged. Other sensor types are ignored.
        	switch(accuracy) {
        		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: 	accuracy = 3; break;
        		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: 	accuracy = 5; break;
        	}
        	magneticAccuracy = accuracy;
        	break;
        }    
    }
 
    /**
     * Integrates one gyro sample into so3SensorFromWorld and rotationMatrix; the first sample only
     * records its timestamp because there is no interval yet.
     */
    private void processGyro(Vector3d gyroValues, long timeStampNanos)
    {
        if (sensorTimeStampGyro != 0)
        {
            float timeStampSeconds = (timeStampNanos - sensorTimeStampGyro) * NS2S;
            float timeFactor = 0;
            float dT;
            // Example: samples 10 ms apart give 0.01 s, which is used directly and fed to the
            // filter; a 60 ms gap exceeds 0.04 s and is replaced by the filtered interval, or by
            // 0.01 s if the filter is not valid.
            if (timeStampSeconds > FILTER_THRESH) {
                // Ignore large time steps, and instead assume close to the filtered Dt since they are likely dropped samples
            	timeFactor = gyroFilterValid ? filteredGyroTimestep : GYRO_TIMESTEP;
            } else {
            	timeFactor = timeStampSeconds;
                filterGyroTimestep(timeStampSeconds);
            }
            dT = timeFactor;
            // Matrix representing the change in angle over the time interval.
            mu.set(gyroValues);
            // Rotation angle vector for this step is the angular rate times dT with its sign
            // flipped, e.g. 1 rad/s over 0.01 s gives a 0.01 rad step.
            mu.scale(-dT);
        
            //convert to SO3, store in so3LastMotion
            So3Util.sO3FromMu(mu, so3LastMotion);

            // Incorporate the state
            tempM2.set(so3SensorFromWorld);
            // The new step is applied on the left of the current orientation, and the product is
            // then copied back.
            Matrix3x3d.mult(so3LastMotion, tempM2, tempM1);
            so3SensorFromWorld.set(tempM1);
            
            // Convert from so3SensorFromWorld to useful rotation matrix
            So3Util.so3ToArray(so3SensorFromWorld, rotationMatrix);
            
            // Incorporate the state covariance
            updateCovariancesAfterMotion();
            // tempM2 is refilled after updateCovariancesAfterMotion because that method overwrites
            // both scratch matrices; the added noise grows with dT squared, e.g. 0.0001 per axis
            // at 10 ms.
            tempM2.set(mQ);
            tempM2.scale(dT*dT);
            mP.plusEquals(tempM2);
        }
        
        // Stored for every sample, gaps included, so the next interval is measured from here.
        sensorTimeStampGyro = timeStampNanos;
    }
    
    /**
     * Exponential moving average weighting the old value 0.95 and the new one 0.05: a filtered
     * 0.01 followed by a 0.012 sample gives 0.0101. gyroFilterValid is set once more than ten
     * samples have been seen.
     */
    private void filterGyroTimestep(float timeStep)
    {
        if (!timestepFilterInit)
        {
            filteredGyroTimestep = timeStep;
            numGyroTimestepSamples = 1;
            timestepFilterInit = true;
        } else
        {
            filteredGyroTimestep = filteredGyroTimestep * 0.95f + timeStep * 0.050000012f;
            numGyroTimestepSamples += 1;
            if (numGyroTimestepSamples > MIN_SAMPLES_FILTER) gyroFilterValid = true;
        }
    }
    

    /**
     * Scratch matrices shared by processGyro and updateCovariancesAfterMotion; no value in them
     * survives a call to either method.
     */
    private Matrix3x3d tempM1 = new Matrix3x3d();
    private Matrix3x3d tempM2 = new Matrix3x3d();
    
    /**
     * Propagates the covariance as R P R^T, with R the last step, then resets the step to
     * identity.
     */
    private void updateCovariancesAfterMotion()
    {
    	so3LastMotion.transpose(tempM1);
        Matrix3x3d.mult(mP, tempM1, tempM2);
        Matrix3x3d.mult(so3LastMotion, tempM2, mP);
        so3LastMotion.setIdentity();
    }
    
    // Rotation Vector processing
    private void processRotationVector(float[] rotationVector)
    {
    	// Without gyro fusion the rotation vector alone is the orientation; matrixInitialized
    	// stays false, so gyro events are never integrated.
    	if(!useGyro) {
    		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
    		return;
    	}
    	
    	// The first event seeds the matrix so gyro integration has an absolute starting point.
    	if( !matrixInitialized ) {
    		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
    		matrixInitialized = true;
    		            
    	} else {
            // use Gyro/Accelerometer to calculate Pitch and Roll. Use magnetic field to calculate Yaw.
    		
    		SensorManager.getQuaternionFromVector(targetRotationQuaternion, rotationVector);

            // Current orientation, which gyro steps may have moved since the last rotation vector
            // event.
            convertRotationMatrixToQuaternion(rotationMatrix, currentRotationQuaternion);
            
            float[] targetEuler = new float[3];
            float[] currentEuler = new float[3];
            
            convertQuaternionToEulerAngles(targetRotationQuaternion, targetEuler);
            convertQuaternionToEulerAngles(currentRotationQuaternion, currentEuler);
            
            if(correctMatrixByMagneticField) {   
            	// roughly calculate/approximate the difference between target Yaw and current Yaw
            	
	            double YawDiff = Math.abs(currentEuler[2]-targetEuler[2]);
	            // Wraps a difference beyond half a turn the shorter way round, e.g. current 3.0
	            // and target -3.0 give 6.0, which becomes about -0.28 rad.
	            if (YawDiff > Math.PI) {
	            	YawDiff = YawDiff - 2*Math.PI;
	            }
	            
	            // weight of the target yaw grows with the yaw difference
	            double weight = Math.abs(YawDiff)/Math.PI;
	            
	            // Averages the two yaws as unit vectors so angles near ±π blend without a jump;
	            // the weight grows with the gap, e.g. 0.28 rad gives about 0.09, so small
	            // differences barely move yaw. Pitch and roll keep the rotation vector's values.
	            targetEuler[2] = (float) Math.atan2(Math.sin(targetEuler[2])*weight + Math.sin(currentEuler[2])*(1.0-weight), 
	            									Math.cos(targetEuler[2])*weight + Math.cos(currentEuler[2])*(1.0-weight));
            } else {
            	// only correct matrix by gyro and accelerometer
            	targetEuler[2] = currentEuler[2];
            }
            
            float[] targetRotationQuaternion2 = new float[4];
            convertEulerAnglesToQuaternion(targetEuler, targetRotationQuaternion2);
            
            // Normalize orientation so that the 
            // first number (w) is always positive 
            if(targetRotationQuaternion2[0]<0) {
            	// q and -q describe the same rotation, so flipping every component leaves the
            	// orientation unchanged.
            	targetRotationQuaternion2[0] *= -1;
            	targetRotationQuaternion2[1] *= -1;
            	targetRotationQuaternion2[2] *= -1;
            	targetRotationQuaternion2[3] *= -1;
            }
            
            // Moves the current orientation 10% of the way to the target on each rotation vector
            // event, spreading corrections over many events.
            slerpQuaternion(currentRotationQuaternion, targetRotationQuaternion2, 0.1f);
            
            // convert updated quaternion to rotation matrix
            convertQuaternionToRotationMatrix(currentRotationQuaternion, rotationMatrix);
    	}
        
        // Copies the fused matrix back so later gyro steps continue from it.
        So3Util.so3FromArray(rotationMatrix, so3SensorFromWorld);
    }
        
    /**
     * Trace-based conversion to w, x, y, z that takes the branch with the largest term, keeping S
     * well away from zero. For the identity the trace is 3 and S is 4, giving (1,0,0,0).
     */
    private void convertRotationMatrixToQuaternion(float[] rotationMatrix, float[] quaternion) {
    	float m00 = rotationMatrix[0];
    	float m01 = rotationMatrix[1];
    	float m02 = rotationMatrix[2];
    	float m10 = rotationMatrix[3];
    	float m11 = rotationMatrix[4];
    	float m12 = rotationMatrix[5];
    	float m20 = rotationMatrix[6];
    	float m21 = rotationMatrix[7];
    	float m22 = rotationMatrix[8];
        
    	// rotation matrix can be 4x4 OpenGL matrix or 3x3 "Android" matrix 
        if(rotationMatrix.length == 16) {
        	// The 4x4 layout uses a row stride of 4, so rows start at indices 0, 4 and 8.
        	m10 = rotationMatrix[4];
        	m11 = rotationMatrix[5];
        	m12 = rotationMatrix[6];
        	m20 = rotationMatrix[8];
        	m21 = rotationMatrix[9];
        	m22 = rotationMatrix[10];
        }
         	
        double tr = m00 + m11 + m22;

        if (tr > 0) { 
          double S = Math.sqrt(tr+1.0) * 2; // S=4*qw 
          quaternion[0] = (float) (0.25 * S);
          quaternion[1] = (float) ((m21 - m12) / S);
          quaternion[2] = (float) ((m02 - m20) / S); 
          quaternion[3] = (float) ((m10 - m01) / S); 
        } else if ((m00 > m11)&&(m00 > m22)) { 
          double S = Math.sqrt(1.0 + m00 - m11 - m22) * 2; // S=4*qx 
          quaternion[0] = (float) ((m21 - m12) / S);
          quaternion[1] = (float) (0.25 * S);
          quaternion[2] = (float) ((m01 + m10) / S); 
          quaternion[3] = (float) ((m02 + m20) / S); 
        } else if (m11 > m22) { 
          double S = Math.sqrt(1.0 + m11 - m00 - m22) * 2; // S=4*qy
          quaternion[0] = (float) ((m02 - m20) / S);
          quaternion[1] = (float) ((m01 + m10) / S); 
          quaternion[2] = (float) (0.25 * S);
          quaternion[3] = (float) ((m12 + m21) / S); 
        } else { 
          double S = Math.sqrt(1.0 + m22 - m00 - m11) * 2; // S=4*qz
          quaternion[0] = (float) ((m10 - m01) / S);
          quaternion[1] = (float) ((m02 + m20) / S);
          quaternion[2] = (float) ((m12 + m21) / S);
          quaternion[3] = (float) (0.25 * S);
        }
    }
    
    /**
     * Writes only the 3x3 rotation block, leaving the other 4x4 entries as they were.
     */
    private void convertQuaternionToRotationMatrix(float[] quaternion, float[] rotationMatrix) {
    	// w, x , y, z
    	float w = quaternion[0];
    	float x = quaternion[1];
    	float y = quaternion[2];
    	float z = quaternion[3];
    	
    	double xx = x * x;
        double xy = x * y;
        double xz = x * z;
        double xw = x * w;
        
        double yy = y * y;
        double yz = y * z;
        double yw = y * w;
        double zz = z * z;
        double zw = z * w;
	        
         // Set matrix from quaternion
    	double numerator = 1 / (xx + yy + zz + w*w);
         
        // Dividing by the squared norm lets a quaternion that has drifted from unit length still
        // give a rotation; (1,0,0,0) yields the identity.
        float m00 = (float)((xx - yy - zz + w*w ) * numerator);
        float m01 = (float)((xy - zw)*(2.0 * numerator));
        float m02 = (float)((xz + yw)*(2.0 * numerator));
        float m10 = (float)((xy + zw)*(2.0 * numerator));
        float m11 = (float)((-xx + yy - zz + w*w) * numerator);
        float m12 = (float)((yz - xw)*(2.0 * numerator));
        float m20 = (float)((xz - yw)*(2.0 * numerator));
        float m21 = (float)((yz + xw)*(2.0 * numerator));
        float m22 = (float)((-xx - yy + zz + w*w) * numerator);
        
    	 
    	 // rotation matrix can be 4x4 OpenGL matrix or 3x3 "Android" matrix 
         if(rotationMatrix.length == 16) {
        	 rotationMatrix[0] = m00;
        	 rotationMatrix[1] = m01;
        	 rotationMatrix[2] = m02;
        	 rotationMatrix[4] = m10;
        	 rotationMatrix[5] = m11;
        	 rotationMatrix[6] = m12;
        	 rotationMatrix[8] = m20;
        	 rotationMatrix[9] = m21;
        	 rotationMatrix[10] = m22;
         } else {
        	 rotationMatrix[0] = m00;
        	 rotationMatrix[1] = m01;
        	 rotationMatrix[2] = m02;
        	 rotationMatrix[3] = m10;
        	 rotationMatrix[4] = m11;
        	 rotationMatrix[5] = m12;
        	 rotationMatrix[6] = m20;
        	 rotationMatrix[7] = m21;
        	 rotationMatrix[8] = m22;
         }
    }
  
    // SLERP = Spherical linear interpolation
    private void slerpQuaternion(float[] quaternionStart, float[] quaternionEnd, float interpolationFactor)
    {
    	// A factor of 1 or more copies the end quaternion outright.
    	if( interpolationFactor >= 1.0 )
        {
        	quaternionStart[0] = quaternionEnd[0];
        	quaternionStart[1] = quaternionEnd[1]; 
        	quaternionStart[2] = quaternionEnd[2];
        	quaternionStart[3] = quaternionEnd[3];
            return;
        }

        float dotProd = quaternionStart[0]*quaternionEnd[0] + 
        				quaternionStart[1]*quaternionEnd[1] +
        				quaternionStart[2]*quaternionEnd[2] +
        				quaternionStart[3]*quaternionEnd[3];
        
        // When the quaternions are equal or opposite, sinHalfTheta would be zero, so the start is
        // left unchanged.
        if (Math.abs(dotProd) >= 1.0) return;
        
        // if the quaternions are facing away from each other,
        // then we need to reverse target quaternion, so that quaternion pairs face the same direction
        if(dotProd < 0.0) {
        	// This negation also changes the caller's end array.
        	dotProd = -dotProd;
        	quaternionEnd[0] = -quaternionEnd[0];
        	quaternionEnd[1] = -quaternionEnd[1]; 
        	quaternionEnd[2] = -quaternionEnd[2];
        	quaternionEnd[3] = -quaternionEnd[3];

        }
        
        // Example: a dot product of 0.8 gives sinHalfTheta 0.6 and halfTheta about 0.644; with
        // factor 0.1, ratioA is about 0.91 and ratioB about 0.107.
        double sinHalfTheta = Math.sqrt(1.0 - (dotProd * dotProd)); 

        double halfTheta = Math.acos(dotProd); 
        double ratioA = Math.sin((1 - interpolationFactor) * halfTheta) / sinHalfTheta;
        double ratioB = Math.sin(interpolationFactor * halfTheta) / sinHalfTheta; 

        quaternionStart[0] = (float)(quaternionStart[0]*ratioA + quaternionEnd[0]*ratioB);
        quaternionStart[1] = (float)(quaternionStart[1]*ratioA + quaternionEnd[1]*ratioB); 
        quaternionStart[2] = (float)(quaternionStart[2]*ratioA + quaternionEnd[2]*ratioB); 
        quaternionStart[3] = (float)(quaternionStart[3]*ratioA + quaternionEnd[3]*ratioB); 

        return; 
    }
    
    /**
     * Builds w, x, y, z from pitch, roll and yaw at euler indices 0, 1 and 2, the same order that
     * convertQuaternionToEulerAngles writes.
     */
    private void convertEulerAnglesToQuaternion(float[] euler, float[] quaternion) {
    	
    	double c1 = Math.cos(euler[2] * 0.5); //yaw
    	double s1 = Math.sin(euler[2] * 0.5);
    	double c2 = Math.cos(euler[1] * 0.5); //roll
    	double s2 = Math.sin(euler[1] * 0.5);
    	double c3 = Math.cos(euler[0] * 0.5); //pitch 
    	double s3 = Math.sin(euler[0] * 0.5);
    	
    	double c1c2 = c1 * c2;
    	double s1s2 = s1 * s2;
    	double c1s2 = c1 * s2;
    	double s1c2 = s1 * c2;
    	
    	float w = (float)( c1c2*c3 + s1s2*s3 );
    	float x =  (float)( c1s2*c3 - s1c2*s3 );
    	float y =  (float)( c1c2*s3 + s1s2*c3 );
    	float z =  (float)( s1c2*c3 - c1s2*s3 );
    	
    	quaternion[0] = w;
    	quaternion[1] = x;
    	quaternion[2] = y;
    	quaternion[3] = z;
    	 
    }

    /**
     * Writes pitch to euler[0], roll to euler[1] and yaw to euler[2], in radians.
     */
    private void convertQuaternionToEulerAngles(float[] quaternion, float[] euler) {
    	
    	float w = quaternion[0];
    	float x = quaternion[1];
    	float y = quaternion[2];
    	float z = quaternion[3];
    	
		//roll (x-axis rotation)
    	euler[1] = (float)Math.atan2(2.0*(w*x+y*z), 1.0-2.0*(x*x+y*y));
    	
		//pitch (y-axis rotation)
		double sinp = 2 * (quaternion[0]*quaternion[2] - quaternion[3]*quaternion[1]);
		// At or beyond ±1 asin is undefined, so pitch is clamped to ±π/2 with the sign of sinp.
		if (Math.abs(sinp) >= 1) {
		    euler[0] = (float)(Math.PI / 2 * sinp / Math.abs(sinp)); // use 90 degrees
		} else {
			euler[0] = (float)Math.asin(sinp);
		}
		
		//yaw (z-axis rotation)
		euler[2] = (float)Math.atan2(2.0*(quaternion[0]*z+x*y), 1.0 - 2.0*(y*y+z*z));    
	}
    
    /**
     * Resets fusion state before registering, so the next rotation vector event re-seeds the
     * matrix; calls made while already tracking do nothing.
     */
    public void startTracking() {
    	if(!tracking) {
    		SGLog.d("RotationTracker: startTracking");
    		
    		resetTracker();
	        sensorEventProvider.registerListener(this);
	        sensorEventProvider.start();
	        tracking = true;
    	}
    }
    
    /**
     * Unregisters and stops the provider; the last orientation stays readable through
     * getDeviceMotion.
     */
    public void stopTracking() {
    	if(tracking) {
    		SGLog.d("RotationTracker: stopTracking");
    		sensorEventProvider.unregisterListener(this);
    		sensorEventProvider.stop();
    		tracking = false;
    	}
    }
    
    /**
     * Clears the bias estimate and fusion flags but leaves the matrices, gyro timestamp and
     * interval filter as they are.
     */
    public void resetTracker() {
    	SGLog.d("RotationTracker: resetTracker");
    	
    	synchronized (gyroBiasEstimatorMutex) {
			gyroBiasEstimator.reset();
		}
    	
    	correctMatrixByMagneticField = true;
    	matrixInitialized = false;
    	firstGyroValue = true;
    }
    
    /**
     * Transposes the tracked matrix and maps (0,0,-1) through it, which gives the negated third
     * row of rotationMatrix as gravity; the same DeviceMotion instance is refilled and returned on
     * every call.
     */
    public DeviceMotion getDeviceMotion() {	  	
        float[] transposedRotationMatrix = new float[16];
        float[] gravity = new float[3];
        transposeMatrix( rotationMatrix, transposedRotationMatrix );
        multVectorByMatrix(new float[]{0,0,-1}, transposedRotationMatrix, gravity);
        deviceMotion.rotationMatrix.set(transposedRotationMatrix);
        deviceMotion.gravity.set(gravity);

        if(latestAccelerometer!=null) {
        	// At rest the accelerometer reads the upward reaction to gravity, so the reading is
        	// negated and normalized to a unit direction.
        	deviceMotion.rawGravity.set(latestAccelerometer).scale(-1).normalize();
        }
        else {
        	deviceMotion.rawGravity.set(gravity);
        }
        
        deviceMotion.magneticAccuracy = magneticAccuracy;
        
		return deviceMotion;
	}
	
	/**
	 * Reads only the upper-left 3x3 block, with a row stride of 4 or 3 chosen by array length.
	 */
	private void multVectorByMatrix(float[] m_v1, float[] m_m1, float[] m_rv)
	{
		if(m_m1.length == 16) {
	        m_rv[0] = m_m1[0]*m_v1[0] + m_m1[1]*m_v1[1] + m_m1[2]*m_v1[2];
	        m_rv[1] = m_m1[4]*m_v1[0] + m_m1[5]*m_v1[1] + m_m1[6]*m_v1[2];
	        m_rv[2] = m_m1[8]*m_v1[0] + m_m1[9]*m_v1[1] + m_m1[10]*m_v1[2];
        } else {
	        m_rv[0] = m_m1[0]*m_v1[0] + m_m1[1]*m_v1[1] + m_m1[2]*m_v1[2];
	        m_rv[1] = m_m1[3]*m_v1[0] + m_m1[4]*m_v1[1] + m_m1[5]*m_v1[2];
	        m_rv[2] = m_m1[6]*m_v1[0] + m_m1[7]*m_v1[1] + m_m1[8]*m_v1[2];  
        }
	}
	
	/**
	 * Transposes a 4x4 or 3x3 array into a separate array of the same size; a null array or
	 * mismatched sizes raise AssertionError.
	 */
	private void transposeMatrix(float [] m_m1, float [] m_m2) {
		if ((m_m1 == null) || (m_m2 == null)) {
			throw new AssertionError("Matrices should not be null");
		}
		
		if (m_m1.length != m_m2.length) {
			throw new AssertionError("Matrices should have the same size");
		}
		
		if(m_m1.length == 16) {
			m_m2[0] = m_m1[0];
            m_m2[5] = m_m1[5];
            m_m2[10] = m_m1[10];
            m_m2[15] = m_m1[15];
            m_m2[1] = m_m1[4];
            m_m2[2] = m_m1[8];
            m_m2[3] = m_m1[12];
            m_m2[6] = m_m1[9];
            m_m2[7] = m_m1[13];
            m_m2[11] = m_m1[14];
            m_m2[4] = m_m1[1];
            m_m2[8] = m_m1[2];
            m_m2[9] = m_m1[6];
            m_m2[12] = m_m1[3];
            m_m2[13] = m_m1[7];
            m_m2[14] = m_m1[11];
		} else {
			m_m2[0] = m_m1[0];
            m_m2[4] = m_m1[4];
            m_m2[8] = m_m1[8];
            m_m2[1] = m_m1[3];
            m_m2[2] = m_m1[6];
            m_m2[5] = m_m1[7];
            m_m2[3] = m_m1[1];
            m_m2[6] = m_m1[2];
            m_m2[7] = m_m1[5];
		}	
	}
}
