/*
 * Holds camera settings for viewing a mesh: projection type, a 4x4 view matrix, field of view,
 * focal distance and flags. It can also be sent through an Android Parcel. The default constructor
 * starts with an identity view matrix. writeToParcel and the private Parcel constructor must keep
 * the same field order.
 */
package com.google.atap.tango.mesh;

import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class TangoMeshCamera implements Parcelable {

    public static final Parcelable.Creator<TangoMeshCamera> CREATOR = new Parcelable.Creator<TangoMeshCamera>() {
        @Override
        public TangoMeshCamera createFromParcel(Parcel in) {
            return new TangoMeshCamera(in);
        }

        @Override
        public TangoMeshCamera[] newArray(int size) {
            return new TangoMeshCamera[size];
        }
    };
    public boolean isOrthographic = false;
    public float[] viewMatrix = new float[16];
    public float fov = 45f;
    public float focalDistance = 5f;
    public int flags = 0;

    public TangoMeshCamera() {
        Matrix.setIdentityM(viewMatrix, 0);
    }

    private TangoMeshCamera(Parcel in) {
        flags = in.readInt();
        isOrthographic = (in.readInt() == 1);
        fov = in.readFloat();
        focalDistance = in.readFloat();
        // Reads into the existing 16-element array, so the parcel must hold an array of that
        // length.
        in.readFloatArray(viewMatrix);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // this.flags is the field. The flags parameter holds Parcel write flags and is not stored.
        out.writeInt(this.flags);
        out.writeInt(isOrthographic ? 1 : 0);
        out.writeFloat(fov);
        out.writeFloat(focalDistance);
        out.writeFloatArray(viewMatrix);
    }

}
