/*
 * Collects the arguments of a client event through chained setters and forwards them to the
 * LoggingService it was created with. send() uses the overload that builds a description from the
 * article id, the underlying reason and the payload, while send(String) passes the caller's
 * description and ignores those three. The builder keeps its fields after sending, so each further
 * send logs another event with the same values.
 */
package com.adobe.symp15.logging;

import com.adobe.symp15.logging.LoggingService.ClientEvent;
import com.adobe.symp15.logging.LoggingService.ClientEventErrorType;
import com.adobe.symp15.logging.LoggingService.ClientEventPayload;
import com.adobe.symp15.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder {
	private String _issueId;  
	private ClientEvent _event;  
	private String _externalErrorCode;  
	private ClientEventErrorType _errorType;  
	private String _integratorId;  
	private String _articleId;  
	private String _responseSizeExpected;  
	private String _responseSizeActual;  
	private ClientEventUnderlyingReason _reason;  
	private ClientEventPayload _payload;
	private LoggingService _service;

	public LoggingServiceParameterBuilder(LoggingService service) {
		// The default is an empty string, not null: getKeyValuePairsString drops only null values,
		// so a default builder still puts "externalErrorCode=" into the errorType field.
		_externalErrorCode = "";
		// No setter exists for the integrator id or either response size, so send() always passes
		// null for them and they are left out of the description.
		_integratorId = null;  
		_articleId = null;  
		_responseSizeExpected = null;  
		_responseSizeActual = null;
		_service = service;
	}
	
	public LoggingServiceParameterBuilder setIssueId(String issueId) {
		_issueId = issueId;
		return this;
	}
	public LoggingServiceParameterBuilder setClientEvent(ClientEvent event) {
		_event = event;
		return this;
	}
	public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode) {
		_externalErrorCode = externalErrorCode;
		return this;
	}
	public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType) {
		_errorType = errorType;
		return this;
	}
	public LoggingServiceParameterBuilder setArticleId(String articleId) {
		_articleId = articleId;
		return this;
	}
	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
		_reason = reason;
		return this;
	}
	public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload) {
		_payload = payload;
		return this;
	}

	/**
	 * For example, with only article id "a1" and reason REQUEST_FAILED set, the description holds
	 * articleId=a1 and underlayingReason=RequestFailed, in HashMap order.
	 */
	public void send() {
		_service.logClientEvent(_issueId, _event, _externalErrorCode,
				_errorType, _integratorId, _articleId, _responseSizeExpected,
				_responseSizeActual, _reason, _payload);
	}
	
	public void send(String description) {
		_service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, description);
	}
}
