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
        boolean flag = true;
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
                flag = false;
            }
            byteArrayOutputStream.write(i);
        }
        if (flag) {
            return "";
        }
        final byte[] buf = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        byteArrayOutputStream.close();
        final String str = new String(buf, "UTF-8");
        return str;
    }
    private static int powerOfTen(int paramInt) {
        int i = 1;
        for (int j = 0; j < paramInt; j++) {
            i *= 10;
        }
        return i;
    }

    /**
     * Unsigned decimal only, e.g. "205" gives 2*100 + 0*10 + 5.
     */
    private static int parseInt(String paramString) {
        int i = 0;
        char[] arrayOfChar = paramString.toCharArray();
        for (int j = 0; j < arrayOfChar.length; j++) {
            i += (arrayOfChar[j] - '0') * powerOfTen(arrayOfChar.length - j - 1);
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
