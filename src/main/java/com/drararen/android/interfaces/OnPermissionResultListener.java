/*
 * Callback pair telling a caller whether a permission was granted or rejected.
 */
package com.drararen.android.interfaces;

public interface OnPermissionResultListener {

		void permissionGranted();
		void permissionRejected();
	

}
