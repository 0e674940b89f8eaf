// Stand-in for the outside SMS billing SDK (the real SDK cannot be had): no message leaves the
// machine, and every purchase answers unpaid unless a test's own call sets paid.
package sms.pay.sdk.core;

/**
 * Sends purchase messages and reports each result to its callback, at once, on the calling
 * thread.
 */
public class SmsSender {
	/**
	 * What the billing service answers. Only a test sets it; the game never does.
	 */
	public static boolean paid = false;

	private final SmsCallback callback;
	private String url;

	public SmsSender(SmsCallback callback) {
		this.callback = callback;
	}

	public void open(String url) {
		this.url = url;
	}

	public void send(String number, String code, String port) {
		boolean sent = paid && url != null;
		callback.onSmsResult(number, sent ? "paid" : "unpaid", code, sent);
	}
}
