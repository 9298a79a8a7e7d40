// Stand-in for Trinea's android-common library (not served by any registry): why an image could
// not be got, carried to OnImageCallbackListener.onGetFailed.
package cn.trinea.android.common.entity;

public class FailedReason {

	private final Throwable cause;

	public FailedReason(Throwable cause) {
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "FailedReason: " + cause;
	}
}
