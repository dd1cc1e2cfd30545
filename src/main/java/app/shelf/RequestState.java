package app.shelf;

import app.model.BookItem;
import app.model.ToggleState;
import app.model.ViewerState;

/**
 * リクエストの処理状態と結果を保持する
 */
public class RequestState implements BookItem {
	/**
	 * Strings start empty, errorInfo null and statusCode 0. DomainListManager shares one instance,
	 * setting finished to false before each post and back to true when no list results.
	 */
	private String sessionKey = "";
	private String pageUrl = "";
	private String token = "";
	private String responseBody = "";
	private boolean finished = false;
	private ViewerState errorInfo = null;
	private String message = "";
	private ToggleState responseInfo = null;
	private int statusCode = 0;

	public String getPageUrl() {
		return pageUrl;
	}

	public ViewerState getErrorInfo() {
		return errorInfo;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setResponseInfo(ToggleState responseInfo) {
		this.responseInfo = responseInfo;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setErrorInfo(ViewerState errorInfo) {
		this.errorInfo = errorInfo;
	}


	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}


	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
	public ToggleState getResponseInfo() {
		return responseInfo;
	}

	/** Same as getErrorInfo. */
	public ViewerState getInfo() {
		return errorInfo;
	}

	/**
	 * Sets the request timeout of the API the request is for (ApiHttpClient.MEMBER_CHECK ...). The
	 * store calls read it with getStatusCode, as do the callers that set it with setStatusCode.
	 */
	public void setApiType(int timeout) {
		this.statusCode = timeout;
	}
}
