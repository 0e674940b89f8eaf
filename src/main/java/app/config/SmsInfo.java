package app.config;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The SMS purchase settings, read from a text file in the MIDlet's jar: one "name=value" pair per
 * line, "number" (where the message goes) and "code" (what it says).
 */
public class SmsInfo {
	private String number;
	private String code;

	public static SmsInfo load(String path, MIDlet midlet) throws Exception {
		InputStream in = midlet.getClass().getResourceAsStream(path);
		StringBuffer text = new StringBuffer();
		byte[] buffer = new byte[256];
		// The whole file is read before any line is parsed.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		in.close();
		SmsInfo info = new SmsInfo();
		int start = 0;
		while (start < text.length()) {
			int end = text.toString().indexOf('\n', start);
			end = end == -1 ? text.length() : end;
			// trim drops the \r of CRLF lines. Lines with no name before "=" are skipped, unknown
			// names are ignored, and a repeated name keeps its last value.
			String line = text.toString().substring(start, end).trim();
			int equals = line.indexOf('=');
			if (equals > 0) {
				String name = line.substring(0, equals).trim();
				String value = line.substring(equals + 1).trim();
				if (name.equals("number")) {
					info.number = value;
				} else if (name.equals("code")) {
					info.code = value;
				}
			}
			start = end + 1;
		}
		return info;
	}

	public String getNumber() {
		return number;
	}

	public String getCode() {
		return code;
	}
}
