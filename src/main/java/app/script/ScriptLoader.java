package app.script;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ScriptLoader {

    /**
     * Reads bytes up to CR, LF or the end of the stream, which throws if no byte is left. A '&'
     * anywhere returns "&" at once and leaves the rest of the line unread. Blank or space-only
     * lines give an empty string, so a CRLF pair yields a line and then an empty one.
     */
    private static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        boolean blank = true;
        while (true) {
            final int i = inputStream.read();
            if (i == '&') {
                return "&";
            }
            if (i == -1 && byteArrayOutputStream.size() == 0) {
                throw new EOFException();
            }
            if ((i == '\n') || (i == '\r') || (i == -1)) {
                break;
            }
            if (i != ' ') {
                blank = false;
            }
            byteArrayOutputStream.write(i);
        }
        if (blank) {
            return "";
        }
        final byte[] buf = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        return new String(buf, "UTF-8");
    }
    private static int powerOfTen(int exponent) {
        int i = 1;
        for (int j = 0; j < exponent; j++) {
            i *= 10;
        }
        return i;
    }

    /**
     * Unsigned decimal only, e.g. "205" gives 2*100 + 0*10 + 5.
     */
    private static int parseInt(String digits) {
        int i = 0;
        char[] chars = digits.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            i += (chars[j] - '0') * powerOfTen(chars.length - j - 1);
        }
        return i;
    }

    public static String[] readStringArray(String resName) throws IOException {
        // Looked up through String's class, so a name without a leading slash resolves under
        // java/lang.
        InputStream inputStream = resName.getClass().getResourceAsStream(resName);
        try {
            final int n=  parseInt(readLine(inputStream));
            // A count of 0 gives null, not an empty array.
            if (n==0) {return null;}
            final String[] arr = new String[n];
            int k = 0;
            while (k<n) {
                final String str = readLine(inputStream);
                // Blank lines are skipped and not counted toward n.
                if (str!="") {
                    arr[k++] = str;
                }
            }
            return arr;
        } finally {
            inputStream.close();
        }
    }
}
