/*
 * Converts a quaternion stored as (x, y, z, w), scalar last, into a 4x4 rotation matrix or into
 * three Euler angles in degrees.
 */
package com.brivorio.android.lepton;

public class Quaternion {
	
	/**
	 * The formulas assume a unit quaternion and do not normalize; with inverse the 3x3 part is
	 * transposed, which for a unit quaternion is the opposite rotation, and m[15] is 1.
	 */
	public static void getRotationMatrix(float[] m, float[] quaternion, boolean inverse){
		//m 16 floats
		float i = quaternion[0]; 
		float j = quaternion[1]; 
		float k = quaternion[2]; 
		float r = quaternion[3];
		if(inverse){
			m[0] = 1f-2f*j*j-2f*k*k;		m[4] = 2f*(i*j + k*r);		m[8]  = 2f*(i*k - j*r);		m[12] = 0f;
			m[1] = 2f*(i*j - k*r);			m[5] = 1f-2f*i*i-2f*k*k;	m[9]  = 2f*(j*k + i*r);		m[13] = 0f;
			m[2] = 2f*(i*k + j*r);			m[6] = 2f*(j*k - i*r);		m[10] = 1f-2f*i*i-2f*j*j;	m[14] = 0f;
			m[3] = 0f;						m[7] = 0f;					m[11] = 0f;					m[15] = 1f;
		} else {
			m[0] = 1f-2f*j*j-2f*k*k;		m[1] = 2f*(i*j + k*r);		m[2]  = 2f*(i*k - j*r);		m[3]  = 0f;
			m[4] = 2f*(i*j - k*r);			m[5] = 1f-2f*i*i-2f*k*k;	m[6]  = 2f*(j*k + i*r);		m[7]  = 0f;
			m[8] = 2f*(i*k + j*r);			m[9] = 2f*(j*k - i*r);		m[10] = 1f-2f*i*i-2f*j*j;	m[11] = 0f;
			m[12] = 0f;						m[13] = 0f;					m[14] = 0f;					m[15] = 1f;
		}
	}

	public static void getAngles(float[] angle, float[] quaternion){
		float q2 = quaternion[1]; 
		float q3 = quaternion[2]; 
		float q1 = quaternion[0]; 
		float q0 = quaternion[3]; 

		// Rotation about X and Z comes from atan2, about Y from asin, whose argument outside -1..1
		// yields NaN; radians become degrees via 180/PI.
		angle[0] = (float)(Math.atan2(2f * (q0*q1 + q2*q3), 1 - 2f*(q1*q1+q2*q2))*180.0/Math.PI);
		angle[1] = (float)(Math.asin(2f * (q0*q2 - q3*q1))*180.0/Math.PI);
		angle[2] = (float)(Math.atan2(2f * (q0*q3 + q1*q2), 1 - 2f*(q2*q2+q3*q3))*180.0/Math.PI);
	}
	
}
