// Stand-in for the outside SMS billing SDK's callback interface (the real SDK cannot be had).
package sms.pay.sdk.core;

/**
 * Told the result of each message that SmsSender sends.
 */
public interface SmsCallback {
	void onSmsResult(String number, String response, String code, boolean sent);
}
