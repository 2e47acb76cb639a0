/*
 * Wraps HttpURLConnection for text GET and POST requests and for single-part multipart uploads,
 * returning the response body as a string. doGet and doPost(Map) build their query text through
 * getQueryString, which URL-encodes values with the charset given to setCharsetToEncode. The
 * Content-Type from setContentType is applied to GET and POST, while uploads set their own
 * multipart type. Every request reads its body through readInputStream, switching to the error
 * stream for status 400 and above, and disconnects in a finally block. Both setters store
 * per-instance state, so all later calls on the same instance use them.
 */
package mylib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpManager {

    static final String TAG = "HttpManager";
    static final boolean DEBUG = false;

    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Multipart delimiter: each part opens with "--" + BOUNDARY + CRLF, and the body ends with
     * "--" + BOUNDARY + "--" + CRLF, matching the boundary named in the Content-Type header.
     */
    private static final String BOUNDARY = "*****";
    // 接続タイムアウト時間（ミリ秒）
    public final int TIMEOUT_MILLIS = 15000;

    // リクエストのContent-Type
    private String contentType;
    // エンコードする文字コード
    private String charsetToEncode;

    /**
     * GETメソッドで指定URLにアクセスします
     *
     * @param urlString アクセスするURL文字列
     * @return 結果文字列
     * @throws IOException
     */
    public String doGet(String urlString) throws IOException {
        // Sends no parameters and decodes the response as UTF-8.
        return doGet(urlString, null, "UTF-8");
    }

    /**
     * GETメソッドで指定URLにアクセスします
     *
     * @param urlString    アクセスするURL文字列
     * @param params       パラメーター
     * @param charsetToGet 結果のテキストとして使用する文字コード
     * @return 結果文字列
     * @throws IOException
     */
    public String doGet(String urlString, Map<String, String> params, String charsetToGet) throws IOException {
        String queryString = getQueryString(params);
        if (queryString != null && queryString.trim().length() > 0) {
            urlString += "?" + queryString;
        }

        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(urlString);

            httpUrlConnection = (HttpURLConnection) url.openConnection();

            if (this.contentType != null) {
                httpUrlConnection.setRequestProperty("Content-Type", this.contentType);
            }

            // HTTP メソッドの設定
            httpUrlConnection.setRequestMethod("GET");
            // タイムアウト時間を指定する
            httpUrlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            // データを取得する時間のタイムアウト
            httpUrlConnection.setReadTimeout(TIMEOUT_MILLIS);

            // 接続
            httpUrlConnection.connect();

            InputStream responseInputStream;
            int responseCode = httpUrlConnection.getResponseCode(); // この時点でも例外発生します
            // The error stream can be null when the server sent no body; readInputStream then
            // throws an IOException.
            if (responseCode >= 400) {
                Log.d(TAG, "Error code: " + String.valueOf(responseCode));
                // エラー時はエラー用のストリームを取得
                responseInputStream = httpUrlConnection.getErrorStream();
            } else {
                responseInputStream = httpUrlConnection.getInputStream();
            }

            byte[] retData = readInputStream(responseInputStream);

            // An empty body counts as a failure here, whereas doPost returns an empty string for
            // it.
            if (retData == null || retData.length == 0) {
                // 結果無し
                throw new IOException();
            }
            // 戻り値としてレスポンスの文字列
            return new String(retData, charsetToGet);

        } finally {
            // 接続を閉じる
            if (httpUrlConnection != null) {
                // Runs on success and on every exception path, so the connection is released
                // either way.
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * POSTメソッドで指定URLにアクセスします
     *
     * @param urlString アクセスするURL文字列
     * @param params    パラメーター
     * @param charsetToEncode POSTの内容のエンコード文字コード
     * @return 結果文字列
     * @throws IOException
     */
    public String doPost(String urlString, Map<String, String> params, String charsetToEncode) throws IOException {
        // The charsetToEncode parameter only sets how the body is turned into bytes and how the
        // response is decoded. URL-encoding inside getQueryString uses the field instead. For
        // example, with no setCharsetToEncode call, {name:"a b"} is sent as the bytes of "name=a
        // b".
        String queryString = getQueryString(params);
        byte[] postData = null;
        if (queryString != null) {
            postData = queryString.getBytes(charsetToEncode);
        }

        // postData is null when params is null, empty or has only null values, and then no body is
        // written.
        return doPost(urlString, postData, charsetToEncode);
    }

    // コテンツの内容からPost
    public String doFileUpload(String urlString, String keydata, String filePath) throws IOException {

        HttpURLConnection http = null;
        String results = "";
        try {
            // Sends the file at filePath as one multipart part named keydata, with filePath itself
            // written as the filename. The response is always decoded as UTF-8.
            URL url = new URL(urlString);
            http = (HttpURLConnection) url.openConnection();

            // HTTP メソッドの設定
            http.setRequestMethod("POST");
            // キャッシュを使わない
            http.setUseCaches(false);
            // 出力することを指定
            http.setDoOutput(true);

            // 出力サイズ設定
            http.setChunkedStreamingMode(0);

            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("Cache-Control", "no-cache");
            http.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // All headers and the chunked mode must be set before getOutputStream, which starts
            // the request. Chunk size 0 selects the default, so the body streams without its
            // length being known in advance.
            DataOutputStream dos = new DataOutputStream(http.getOutputStream());
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + keydata + "\";filename=\"" + filePath + "\"" + CRLF);
            dos.writeBytes("Content-Type: application/octet-stream" + CRLF);
            dos.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            // The empty line separates the part headers from the raw file bytes.
            dos.writeBytes(CRLF);
            byte[] buffer = new byte[1024];
            InputStream in = new FileInputStream(filePath);
            try {
                int readBytes;
                // read returns -1 at end of file; the file is copied in chunks of up to 1024
                // bytes.
                while ((readBytes = in.read(buffer, 0, buffer.length)) > -1) {
                    dos.write(buffer, 0, readBytes);
                }
            } finally {
                // The file stream is closed even when writing to the connection fails.
                in.close();
            }
            // CRLF ends the content, and the boundary with a trailing "--" marks the end of the
            // whole multipart body.
            dos.writeBytes(CRLF);
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
            dos.flush();
            // Closing the output stream finishes the request body before the response is
            // requested.
            dos.close();

            InputStream responseInputStream;
            int responseCode = http.getResponseCode(); // この時点でも例外発生します
            if (responseCode >= 400) {
                Log.d(TAG, "Error code: " + String.valueOf(responseCode));
                // エラー時はエラー用のストリームを取得
                responseInputStream = http.getErrorStream();
            } else {
                responseInputStream = http.getInputStream();
            }

            byte[] retData = readInputStream(responseInputStream);   //結果をぶち込むための変数を用意

            results = new String(retData, "UTF-8");


        } finally {
            // 接続を閉じる
            if (http != null) {
                http.disconnect();
            }
        }
        return results;
    }

    // コテンツの内容からPost
    public String doFileUpload(String urlString, String keydata, String filePath, byte[] contents) throws IOException {

        HttpURLConnection http = null;
        String results = "";
        try {
            URL url = new URL(urlString);
            http = (HttpURLConnection) url.openConnection();

            // HTTP メソッドの設定
            http.setRequestMethod("POST");
            // キャッシュを使わない
            http.setUseCaches(false);
            // 出力することを指定
            http.setDoOutput(true);

            // 出力サイズ設定
            http.setChunkedStreamingMode(0);

            http.setRequestProperty("Connection", "Keep-Alive");
            http.setRequestProperty("Cache-Control", "no-cache");
            http.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(http.getOutputStream());
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + keydata + "\";filename=\"" + filePath + "\"" + CRLF);
            dos.writeBytes("Content-Type: application/octet-stream" + CRLF);
            dos.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
            dos.writeBytes(CRLF);
            // The in-memory contents are written in a single call; here filePath only fills the
            // filename field, and no file is read.
            dos.write(contents);
            dos.writeBytes(CRLF);
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
            dos.flush();
            dos.close();

            InputStream responseInputStream;
            int responseCode = http.getResponseCode(); // この時点でも例外発生します
            if (responseCode >= 400) {
                Log.d(TAG, "Error code: " + String.valueOf(responseCode));
                // エラー時はエラー用のストリームを取得
                responseInputStream = http.getErrorStream();
            } else {
                responseInputStream = http.getInputStream();
            }

            byte[] retData = readInputStream(responseInputStream);   //結果をぶち込むための変数を用意

            results = new String(retData, "UTF-8");


        } finally {
            // 接続を閉じる
            if (http != null) {
                http.disconnect();
            }
        }
        return results;
    }

    /**
     * POSTメソッドで指定URLにアクセスします
     *
     * @param urlString アクセスするURL文字列
     * @param postData  POSTデータとして送るデータ
     * @param charsetToGet 結果のテキストとして使用する文字コード
     * @return 結果文字列
     * @throws IOException
     */
    public String doPost(String urlString, byte[] postData, String charsetToGet) throws IOException {
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(urlString);

            httpUrlConnection = (HttpURLConnection) url.openConnection();

            if (this.contentType != null) {
                httpUrlConnection.setRequestProperty("Content-Type", this.contentType);
            }

            // HTTP メソッドの設定
            httpUrlConnection.setRequestMethod("POST");
            // タイムアウト時間を指定する
            httpUrlConnection.setConnectTimeout(TIMEOUT_MILLIS);
            // データを取得する時間のタイムアウト
            httpUrlConnection.setReadTimeout(TIMEOUT_MILLIS);

            // setDoOutput(true) must come before getOutputStream. It is set even when postData is
            // null.
            httpUrlConnection.setDoOutput(true);
            // 動作モード指定
            httpUrlConnection.setDoInput(true);

            // 接続
            httpUrlConnection.connect();

            // With null postData the request is sent with no body.
            if (postData != null) {
                // POST データ送信処理
                OutputStream out = httpUrlConnection.getOutputStream();
                out.write(postData);
                out.flush();
                out.close();
            }

            InputStream responseInputStream;
            int responseCode = httpUrlConnection.getResponseCode(); // この時点でも例外発生します
            if (responseCode >= 400) {
                Log.d(TAG, "Error code: " + String.valueOf(responseCode));
                // エラー時はエラー用のストリームを取得
                responseInputStream = httpUrlConnection.getErrorStream();
            } else {
                responseInputStream = httpUrlConnection.getInputStream();
            }

            // Unlike doGet, an empty body is not treated as an error here and becomes an empty
            // string.
            byte[] retData = readInputStream(responseInputStream);

            // 戻り値としてレスポンスの文字列表現
            return new String(retData, charsetToGet);

        } finally {
            // 接続を閉じる
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * クエリ文字列を取得します。
     *
     * @param params パラメーター
     * @return クエリ文字列
     * @throws IOException
     */
    public String getQueryString(Map<String, String> params) throws IOException {
        // Returns null for a null or empty map, and callers treat null as having no query.
        if (params == null || params.size() == 0) {
            return null;
        }

        // Stays null until the first non-null value, so a map holding only null values also yields
        // null.
        String queryString = null;

        // Pair order follows the map's key iteration order, and keys are appended without
        // encoding.
        Iterator<String> it = params.keySet().iterator();

        String key;
        while (it.hasNext()) {
            key = it.next();

            Object valueObj = params.get(key);
            String value;
            if (valueObj != null) {
                value = valueObj.toString();
            } else {
                continue;
            }

            // For example, with UTF-8 set, the value "x y" becomes "x+y"; without a charset it is
            // appended as is.
            if (charsetToEncode != null) {
                value = URLEncoder.encode(value, charsetToEncode);
            }

            // The separator goes only before the second and later pairs, e.g. {a:"1", c:"2"} gives
            // "a=1&c=2".
            if (queryString == null) {
                queryString = "";
            } else {
                queryString += "&";
            }

            queryString += key + "=" + value;

        }
        return queryString;
    }

    /**
     * Content-Typeを設定します
     * @param contentType リクエストヘッダーに設定する Content-Type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * URLにエンコードする時の文字セットを指定する
     * @param charsetToEncode エンコードする時の文字セット
     */
    public void setCharsetToEncode(String charsetToEncode) {
        this.charsetToEncode = charsetToEncode;
    }

    // inputStreamをbyte[]に
    public static byte[] readInputStream(InputStream in) throws IOException {
        // Reads the stream to the end and then closes it. If a read throws, the IOException is
        // logged and thrown on. A missing stream (an error status with no body) throws too.
        if (in == null) {
            // Covers an error status whose error stream is null.
            throw new IOException("no response body");
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            int readBytes = 0;
            byte[] buffer = new byte[1024];
            // The loop stops when read returns -1, and also if it ever returns 0.
            while ((readBytes = in.read(buffer)) > 0) {
                bao.write(buffer, 0, readBytes);
            }
            // The finally block still closes both streams after this array is built.
            return bao.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            try {
                bao.close();
                in.close();
            } catch (IOException e) {
                // Close failures are only logged and never replace the returned data or the
                // exception already thrown.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
