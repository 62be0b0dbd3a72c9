/* Part of the stand-in for Google Play services' tasks (see Task). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
