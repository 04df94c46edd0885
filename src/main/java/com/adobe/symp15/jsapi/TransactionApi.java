/*
 * Bridges library operations to JavaScript as the "transactionManager" service, keeping an
 * id-keyed map of live operations that the page can create, drive and watch. An add action turns a
 * transaction type and folio id into an operation from the OperationFactory, registers it and
 * echoes it to other mediators. A call action cuts the id out of the action path and starts,
 * pauses, resumes, cancels or suspends the matching operation. Signal handlers built in init and
 * attached by registerSignalHandler turn state, progress and removal signals into JSON updates
 * under _allTransactions['id']. A removal after a retryable failure keeps the operation and its
 * handlers, while any other removal drops both and tells the page to remove the entry.
 */
package com.adobe.symp15.jsapi;

import android.app.Activity;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.BaseFolioDownload;
import com.adobe.symp15.library.operation.FolioArchive;
import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.FolioDownloadProgress;
import com.adobe.symp15.library.operation.FolioPurchase;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.adobe.symp15.library.operation.GetFolioInfo;
import com.adobe.symp15.library.operation.LibraryUpdate;
import com.adobe.symp15.library.operation.LoadPreview;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.library.operation.OperationManager;
import com.adobe.symp15.library.operation.OperationOwner;
import com.adobe.symp15.library.operation.OperationState;
import com.adobe.symp15.library.operation.ViewFolio;
import com.adobe.symp15.library.operation.exceptions.DistributionException;
import com.adobe.symp15.library.operation.exceptions.FolioDownloadException;
import com.adobe.symp15.library.operation.exceptions.ManifestRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.MetadataRetrievalFailedException;
import com.adobe.symp15.library.operation.exceptions.NetworkUnavailableException;
import com.adobe.symp15.library.operation.exceptions.OperationException;
import com.adobe.symp15.library.operation.exceptions.PartDownloadException;
import com.adobe.symp15.library.operation.exceptions.PurchasingException;
import com.adobe.symp15.library.operation.exceptions.SectionDownloadException;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing class for JSON Web bridge API dealing with transactions
 */
@Singleton
public class TransactionApi extends JsApiService {
	/**
	 * Field-injected by the generated adapter after construction, so these are still null inside
	 * the constructor.
	 */
	@Inject
	OperationFactory _libraryOperationFactory;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationManager _operationManager;
    @Inject
    BackgroundExecutor _executor;

	/**
	 * Created in init on each activation. The two Void handlers serve non-download operations
	 * through raw casts, and the three FolioDownloadProgress handlers serve BaseFolioDownload
	 * operations.
	 */
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

	/**
	 * Keyed by transaction id. call looks operations up here, and completion removes them unless
	 * the failure can still be retried.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();


    @Inject
    public TransactionApi() {
    }

    @Override
    public String getName() {
        // Also the prefix of every path the page uses, which call relies on when cutting the id
        // out of "transactionManager._allTransactions['id']".
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate() {
        // The handlers must exist before any registerSignalHandler runs; otherwise the signals
        // would be given null fields.
        init();
        return super.onActivate();
    }

    private void init() {
    	_operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
			@Override
			public void onDispatch(Operation<Void> target) {
				onOperationRemove(target);
			}
    	};
    	_operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
			@Override
			public void onDispatch(Operation<Void> target) {
				onOperationStateChange(target);
			}
    	};
    	// Download removal goes through the same onOperationRemove as other operations; only the
    	// generic type differs.
    	_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> target) {
                onOperationRemove(target);
            }
        };
    	_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> target) {
				onOperationStateChange(target);
			}
    	};
    	_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // One handler object is added to every download's progress signal, so this holds the
            // last per-mille value sent for any download. It starts at -1 so that the first report
            // always goes out.
            private int _lastProgress = -1;

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> target) {
                try {
		            FolioDownloadProgress progress = target.getProgress();
		            // Per-mille rather than percent: 250 of 1000 bytes gives 250. An update is
		            // sent only when this integer changes, while the payload carries the percent
		            // value 25.0 from normalizeProgress.
		            int progressNormalized = (int)((progress.getBytesDownloaded() * 1000.0) / progress.getTotalBytes());
                    if (progressNormalized != _lastProgress) {
                        _lastProgress = progressNormalized;
				        JSONObject transactionProgressUpdate = new JSONObject();
				        transactionProgressUpdate.put("step", getDownloadStep(target));
				        transactionProgressUpdate.put("progress", normalizeProgress(progress));
				        sendTransactionUpdate(transactionProgressUpdate, target);
                    }
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
			}
    	};
    }

    @Override
    protected  JSONObject getInitJson() {
        // Returns null if any put fails, so the caller gets no init payload rather than a partial
        // one.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", this.getName());
            // update
            JSONObject updateJson = new JSONObject();
            // all transactions
            {
                JSONArray statesArray = new JSONArray();
                // Copied into a list before looping, so the loop never walks the manager's live
                // collection while handlers are registered.
                List<Operation<?>> legacyOperations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
                for(Operation<?> operation : legacyOperations) {
                	OperationOwner owner = operation.getOwner();
                	// Only operations owned by a Folio are reported and registered; those with a
                	// null or non-folio owner are left alone here.
                	if(owner != null && owner instanceof Folio) {
                		Folio folioItem = (Folio)owner;
	                	JSONObject stateJson = getOperationPropsJSON(operation);
	                    stateJson.put("id", operation.getId());
	                    stateJson.put("folio", folioItem.getId());
	                    stateJson.put("type", getOperationType(operation));

	                    statesArray.put(stateJson);

	                    // Attaching handlers here lets operations that started before activation
	                    // keep sending updates to the page.
	                    registerSignalHandler(operation.getId(), operation);
                	}
                }
                updateJson.put("_allTransactions", statesArray);
                // The result has the shape
                // {"path":"transactionManager","update":{"_allTransactions":[...]}}, with one
                // entry per folio-owned operation.
                json.put("update", updateJson);
            }

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void add(JsApiAction action) {
        try {
        	Operation<?> operation = null;

        	// type and id are required; getString throws JSONException if either is missing, which
        	// is logged and sends nothing. folio is optional, and optString yields an empty
        	// string, which makes folio null.
        	String actionType = action.data.getString("type");
        	String operationId = action.data.getString("id");
        	String folioItemId = action.data.optString("folio");
        	JSONObject messageData = action.data;
        	// A folio id that is not in the library model also gives null, so none of the
        	// folio-based branches creates an operation.
        	Folio folio = Strings.isNullOrEmpty(folioItemId) ? null : _libraryModel.getFolios().get(folioItemId);

        	if (actionType.equals("LibraryUpdateTransaction")) {
	            //only one library update is allowed
	            if(_libraryModel.getCurrentStateChangingOperation() == null) {
	            	// Created only while no state-changing operation is running in the library
	            	// model. Sign-in, sign-out and folio-info requests use the same guard.
	            	operation = _libraryOperationFactory.createUpdate(operationId, _libraryModel);
	            }
	    	}
	    	else if(actionType.equals("PreviewImageTransaction")) {
	    		if(folio != null) {
		            // Missing keys fall back to false, 0 and 0, so an absent isPortrait selects
		            // landscape.
		            boolean isPortrait = action.data.optBoolean("isPortrait");
		            int width = action.data.optInt("width");
		            int height = action.data.optInt("height");
		
		            operation = _libraryOperationFactory.createLoadPreview(operationId, folio,
		            		isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height);
	    		}
	    	}
	    	else if(actionType.equals("DownloadTransaction")) {
	    		// Download, update, archive and purchase also need the folio to accept a new
	    		// state-changing operation.
	    		if(folio != null && folio.isNewStateChangingOperationAllowed()) {
	    			operation = _libraryOperationFactory.createFolioDownload(operationId, folio);
	    		}
	    	}
	        else if(actionType.equals("ViewTransaction")) {
	        	if(folio != null) {
	        		operation = _libraryOperationFactory.createViewFolio(operationId, folio);
	        	}
	        }
	        else if(actionType.equals("UpdateTransaction")) {
	        	if(folio != null && folio.isNewStateChangingOperationAllowed()) {
	        		operation = _libraryOperationFactory.createFolioUpdate(operationId, folio);
	        	}
	        }
	        else if(actionType.equals("ArchiveTransaction")) {
	        	if(folio != null && folio.isNewStateChangingOperationAllowed()) {
	        		operation = _libraryOperationFactory.createFolioArchive(operationId, folio);
	        	}
	        }
	        else if(actionType.equals("PurchaseTransaction")) {
	        	if(folio != null && folio.isNewStateChangingOperationAllowed()) {
		            LibraryActivity activity = null;
		            Activity acivityObj = MainApplication.getCurrentActivity();
		            // A purchase needs the current activity to be a LibraryActivity. With any
		            // other activity, or none, operation stays null and the transaction is
		            // removed.
		            if(acivityObj instanceof LibraryActivity) {
		                activity = (LibraryActivity)acivityObj;
		                operation = _libraryOperationFactory.createFolioPurchase(operationId, folio, activity);
		            }
	        	}
	        }
	        else if(actionType.equals("UserSigninTransaction")) {
                if(_libraryModel.getCurrentStateChangingOperation() == null) {
                    String userName = action.data.optString("username");
                    String password = action.data.optString("password");
                    String ADEPT_ID = action.data.optString("token");

	                operation = _libraryOperationFactory.createSignIn(operationId, userName, password, ADEPT_ID);
	            }
	        }
	        else if(actionType.equals("UserSignoutTransaction")) {
	            if(_libraryModel.getCurrentStateChangingOperation() == null) {
                    operation = _libraryOperationFactory.createSignOut(operationId);
	            }
	        }
	        else if(actionType.equals("FolioInfoTransaction")) {
                if(_libraryModel.getCurrentStateChangingOperation() == null) {
                    String productId = action.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(operationId, productId, _libraryModel);
                }
            }
	    	else {
	    		// operation stays null, so the unrecognized transaction is also removed below.
	    		DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
	    	}

	    	if (operation != null) {
                // messageData is the original add payload, so it is re-sent to the other mediators
                // before the new operation's properties update follows.
                registerOperation(operationId, operation, messageData);
	    	    sendOperationProperties(operation);
	    	}
	    	else {
	    		// Tells the page to drop the transaction it already added, since no native
	    		// operation backs it.
	    		sendRemoveSignal(operationId);
	    	}
        }catch(JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction action) {
        try {
        	// For the path "transactionManager._allTransactions['op-7']" the prefix is 37
        	// characters and the final two are "']", which leaves "op-7".
        	int commaIndex = "transactionManager._allTransactions['".length();
        	String operatationId = action.path.substring(commaIndex, action.path.length() - "']".length());
        	Operation<?> operation = _allOperations.get(operatationId);

        	String methodName = action.data.getString("method");
        	// An id with no live operation, such as one already completed and dropped from the
        	// map, is only logged.
        	if(operation == null || methodName == null) {
        		DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
        	}
        	else if (methodName.equals("start")) {
        	    try {
                    // Operations run on the injected background executor; a second start is logged
                    // and ignored.
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                }
        	}
        	else if (methodName.equals("pause")) {
        		// pause, resume, cancel and suspend return false when refused, which is only
        		// logged. Any other method name is ignored without a log.
        		if(!operation.pause()) {
        		    DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operatationId);
        		}
        	}
        	else if (methodName.equals("resume")) {
        		if(!operation.resume()) {
        		    DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operatationId);
        		}
        	}
        	else if (methodName.equals("cancel")) {
        		if(!operation.cancel()) {
        		    DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operatationId);
        		}
        	}
        	else if (methodName.equals("suspend")) {
        		if(!operation.suspend()) {
        		    DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operatationId);
        		}
        	}

        }catch(JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void registerSignalHandler(String operationId, Operation<?> operation) {
        // Register operations, and add signal handlers for when the notify the viewer that operation status has changed
        _allOperations.put(operationId, operation);
        // Downloads get a third handler for progress. For both kinds, the removal handlers route
        // to onOperationRemove.
        if(operation instanceof BaseFolioDownload) {
            BaseFolioDownload downloadOperation = (BaseFolioDownload)operation;
            downloadOperation.getRemovedSignal().add(_downloadCompleteHandler);
            downloadOperation.getStateChangeSignal().add(_downloadStateChangeHandler);
            downloadOperation.getProgressSignal().add(_downloadProgressHandler);
        } else {
            // Raw casts let the Operation<Void> handlers be added to the signals of an operation
            // with any type parameter.
            operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
        }
    }

    protected void registerOperation(String operationId, Operation<?> operation, JSONObject json) throws JSONException {
        registerSignalHandler(operationId, operation);
        // With a null json the operation is tracked and watched, but no add message is sent.
        if (json != null) {
            sendTransactionAdd(json);
        }
    }

	private void sendOperationProperties(Operation<?> operation) {
		try {
            sendTransactionUpdate(getOperationPropsJSON(operation), operation);
		}
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
	}

	/**
	 * A null operation yields an empty object. A failed put is logged, and the partly filled
	 * object is still returned.
	 */
	private JSONObject getOperationPropsJSON(Operation<?> operation) {
		JSONObject JSON = new JSONObject();
		if(operation != null){
			try {
                JSON.put("isCancelable", operation.isCancelable());
                JSON.put("isPausable", operation.isPausable());
                JSON.put("isDeterminate", operation.isDeterminate());
                JSON.put("state", getOperationState(operation));

                if (operation instanceof BaseFolioDownload) {
	        		BaseFolioDownload downloadOperation = (BaseFolioDownload)operation;
	        		JSON.put("step", getDownloadStep(downloadOperation));
	        		// Download entries also carry step and percent progress, so a page that joins
	        		// mid-download can render its state.
	        		JSON.put("progress", normalizeProgress(downloadOperation.getProgress()));
                }
            } catch (JSONException e) {
            	DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
		}
		return JSON;
	}

	private void operationComplete(Operation<?> operation) {
		// Unless the failure is retryable, the entry is dropped before anything is sent, so a
		// call() arriving after this point finds no operation.
		boolean done = operation.getState() != OperationState.FAILED || operation.isFailureTerminal();
		if(done) {
			_allOperations.remove(operation.getId());
		}
		try {
			// The error goes out as its own update before the remove message, so the page can read
			// the code while the entry still exists. A retryable failure sends the error and keeps
			// the entry.
			Throwable error = operation.getThrowable();
			if(error != null) {
				//set error code
				JSONObject errorJson = new JSONObject();
				// ViewerException subtypes get specific codes. Any other throwable gets -100 for
				// an unknown host and -900 otherwise.
				if(error instanceof ViewerException) {
					errorJson.put("code", getErrorCode((ViewerException)error));
				}
				else {
					errorJson.put("code", getGenericErrorCode(error));
				}
				JSONObject opJson = new JSONObject();
				opJson.put("error", errorJson);
				sendTransactionUpdate(opJson, operation);
			}
			if(done) {
				sendRemoveSignal(operation.getId());
			}
		}
		catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
	}

	private void sendRemoveSignal(String operationId) {
		try {
			JSONObject removeStatus = new JSONObject();
			// Sends {"remove": id} to the collection path "_allTransactions".
			removeStatus.put("remove", operationId);
			sendUpdate(removeStatus, "_allTransactions");
		}
		catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
	}

	private void onOperationStateChange(Operation<?> operation) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());

		try {
			JSONObject stateJson = new JSONObject();
			// Every state change sends the numeric state. Extra fields depend on the operation
			// type, and folio info sends the resulting folio id only once it has completed.
			stateJson.put("state", getOperationState(operation));

			if(operation instanceof LoadPreview) {
				stateJson.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			}
			else if(operation instanceof BaseFolioDownload) {
				stateJson.put("step", getDownloadStep((BaseFolioDownload)operation));
			}
			else if(operation instanceof GetFolioInfo && operation.getState().equals(OperationState.COMPLETED)) {
				GetFolioInfo getFolioInfoJSON = (GetFolioInfo)operation;
				if(getFolioInfoJSON.getFolio() != null) {
					JSONArray folios = new JSONArray();
					folios.put(getFolioInfoJSON.getFolio().getId());
					stateJson.put("folios", folios);
				}
			}

			sendTransactionUpdate(stateJson, operation);
		}
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void onOperationRemove(Operation<?> operation) {
	    DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());

		//failed operations cannot be considered removed, every failed until the failure is terminal and the opertion is considered complete
		//so let signal be listened to until that point
		if(operation instanceof BaseFolioDownload) {
            BaseFolioDownload castedObj = (BaseFolioDownload)operation;
			// A download that failed in a retryable way keeps all three handlers, so later retries
			// still report. operationComplete applies the same test to decide whether to drop the
			// map entry.
			if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				castedObj.getRemovedSignal().remove(_downloadCompleteHandler);
                castedObj.getProgressSignal().remove(_downloadProgressHandler);
                castedObj.getStateChangeSignal().remove(_downloadStateChangeHandler);
			}
		}
		else {
            // A raw alias lets the Operation<Void> handlers be removed from signals typed by an
            // unknown parameter.
            Operation opCopy = operation;
			if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) {
				opCopy.getRemovedSignal().remove(_operationRemovedHandler);
                opCopy.getStateChangeSignal().remove(_operationStateChangeHandler);
			}
		}

		// Runs on every removal signal, including retryable failures, so the error code reaches
		// the page each time.
		operationComplete(operation);
	}

	private void sendTransactionUpdate(JSONObject object, Operation<?> operation) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("update", object);
        // For id "op-7" this sends {"update": object} to the path "_allTransactions['op-7']".
        sendUpdate(json, "_allTransactions['" + operation.getId() + "']");
    }

    private void sendTransactionAdd(JSONObject object) throws JSONException {
        // Adds are sent only while the inherited _active flag is set, and the mediator that
        // created the transaction is skipped so it does not receive its own add back.
        if (_active) {
            String originatorId = object.getString("id");
            if(originatorId.startsWith("Native-")) {
                originatorId = null;
            } else {
                // An id like "web1-42" gives the originator "web1", so the mediator with that id
                // is skipped. An id starting with "Native-" skips no mediator.
                String[] parts = originatorId.split("-");
                if(parts != null && parts.length > 0) {
                    originatorId = parts[0];
                } else {
                    originatorId = null;
                }
            }
            for (JsApiMediator m : _mediators) {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd,"
                        + " message.id=%s, mediatorId=%s", originatorId != null ? originatorId : "null", m.getId());
                if (originatorId != null && originatorId.equals(m.getId())) {
                    continue;
                }
                JSONArray collectionPropertyValue = new JSONArray();
                collectionPropertyValue.put(object);
                JSONObject json = new JSONObject();
                json.put("add", collectionPropertyValue);
                // Each remaining mediator receives {"add": [object]} at
                // "transactionManager._allTransactions".
                m.sendJsonUpdate(json, getName() + "._allTransactions");
            }
        }
    }

	private float normalizeProgress(FolioDownloadProgress progress) {
        double total = progress.getTotalBytes();
		// Percent as a float: 250 of 1000 bytes gives 25.0.
		return (float)((progress.getBytesDownloaded() / total) * 100.0);
	}

	private int getOperationState(Operation<?> operation) {
		// Codes for the page are INITIALIZED 0, PAUSED 100, ACTIVE 200, COMPLETED 400, and
		// CANCELLED and SUSPENDED -1. A failed download reports 100 like a paused one, other
		// failures report -100, and any unlisted state keeps 0.
		int normalizedState = 0;
		OperationState state = operation.getState();
		if(state == OperationState.INITIALIZED) {
			normalizedState = 0;
		}
		else if(state == OperationState.PAUSED) {
			normalizedState = 100;
		}
		else if(state == OperationState.ACTIVE) {
			normalizedState = 200;
		}
		else if(state == OperationState.COMPLETED) {
			normalizedState = 400;
		}
		else if(state == OperationState.FAILED) {
			normalizedState = operation instanceof BaseFolioDownload ? 100 : -100; //TODO: define other failed error types
		}
		else if(state == OperationState.CANCELLED) {
			normalizedState = -1; //TO DO: canceled must be handled
		}
		else if(state == OperationState.SUSPENDED) {
			normalizedState = -1;
		}
		return normalizedState;
	}

	private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
		FolioDownloadProgress.State state = operation.getProgress().getState();

		// Relies on enum declaration order: states before DOWNLOADING map to 0, DOWNLOADING maps
		// to 1 and later states map to 2.
		return state.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal() ? 0 :
	                          (state.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal() ? 2 : 1);
	}

	private String getOperationType(Operation<?> operation) {
		// The first matching instanceof decides the type name. Any operation matching none of
		// these classes yields an empty string.
		return operation instanceof FolioDownload ? "DownloadTransaction" :
                    operation instanceof FolioUpdate ? "UpdateTransaction" :
					operation instanceof LoadPreview ? "PreviewImageTransaction" :
					operation instanceof LibraryUpdate ? "LibraryUpdateTransaction" :
					operation instanceof ViewFolio ? "ViewTransaction" :
					operation instanceof FolioArchive ? "ArchiveTransaction" :
					operation instanceof FolioPurchase ? "PurchaseTransaction" :
                    operation instanceof GetFolioInfo ? "FolioInfoTransaction" : "";
	}

	private int getGenericErrorCode(Throwable error) {
		return error instanceof UnknownHostException ? -100 : -900;
	}

	private int getErrorCode(ViewerException error) {
		// Branches are checked in order and the first matching exception type decides. Storage
		// failures map to -500, unsupported versions to -400, manifest, metadata, section and part
		// failures to -510, purchasing to -210, and unmatched cases to -900.
		int errorCode = -150;
		if(error instanceof DistributionException) {
			// For distribution errors, an invalid ticket is -150, a bad response or unexpected
			// content type is -510, and any other code is -110.
			if(error.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
				errorCode = -150;
			}
			else if(error.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE || error.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {
				errorCode = -510;
			}
			else {
				errorCode = -110;
			}

		}


		else if(error instanceof FolioDownloadException) {
            switch(error.getErrorCode()) {
                case SD_FILESYSTEM_ERROR:
                    errorCode = -500;
                    break;

                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                    errorCode = -500;
                    break;

                case EXTERNAL_STORAGE_ERROR:
                    errorCode = -500;
                    break;

                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errorCode = -100;
                    break;

                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    errorCode = -400;
                    break;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    errorCode = -150;
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    errorCode = -300;
                    break;

                default:
                    errorCode = -900;
	                break;
				}
		}

		else if (error instanceof EntitlementException) {
			switch(error.getErrorCode()) {
				case INVALID_CREDENTIALS:
                    errorCode = -150;
                    break;

				default:
                    errorCode = -900;
                    break;
			}
        }

        else if(error instanceof ManifestRetrievalFailedException) {
            errorCode = -510;
        } else if(error instanceof MetadataRetrievalFailedException) {
            errorCode = -510;
        } else if(error instanceof NetworkUnavailableException) {
	        errorCode = -100;
        } else if(error instanceof OperationException) {
	        errorCode = -900;
        } else if(error instanceof PurchasingException) {
	        errorCode = -210;
        } else if(error instanceof SectionDownloadException) {
            errorCode = -510;
        } else if(error instanceof PartDownloadException) {
            errorCode = -510;
        } else {
            errorCode = -900;
        }
        return errorCode;
    }
}
