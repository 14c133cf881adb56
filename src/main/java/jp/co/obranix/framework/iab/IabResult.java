/*
 * Pairs a billing response code with a message. isFailure is the negation of isSuccess, and
 * toString shows both, which is the form IabHelper's debug log prints.
 */
package jp.co.obranix.framework.iab;

// 課金処理の結果 (response 0 が成功)
public class IabResult {

	private final int response_;
	private final String message_;

	public IabResult(int response, String message) {
		response_ = response;
		message_ = message;
	}

	public int getResponse() {
		return response_;
	}

	public boolean isSuccess() {
		return response_ == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message_ + " (response: " + response_ + ")";
	}
}
