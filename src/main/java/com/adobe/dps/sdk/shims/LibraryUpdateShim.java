/*
 * Exposes the library model's update in progress over IPC, using the serializing, binding and
 * actions it inherits from the operation shim.
 */
package com.adobe.dps.sdk.shims;

import android.os.Bundle;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.LibraryUpdate;

import java.util.ArrayList;
import java.util.List;

public class LibraryUpdateShim extends OperationShim<LibraryUpdate> {

	private LibraryModel _libraryModel;
	
	public static String getName() {
		return "LibraryUpdate";
	}

	public LibraryUpdateShim(ViewerSdkService.SdkBinder binder, LibraryModel libraryModel) {
		super(binder);
		
		_libraryModel = libraryModel;
	}
	
	@Override
	public Bundle query(Bundle params) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SUCCESS", true);
		
		List<Bundle> resultList = new ArrayList<Bundle>(1);
		if (_libraryModel.getCurrentStateChangingOperation() instanceof LibraryUpdate) {
			resultList.add(objectToBundle((LibraryUpdate)_libraryModel.getCurrentStateChangingOperation()));
		} 
		bundle.putParcelableArrayList("RESULTS", (ArrayList) resultList);
		
		return bundle;
	}
}
