/*
 * Sends JSON requests over HTTP to the events server through one shared, lazily built OkHttp
 * client, and returns each response body as a character stream. The public GET and POST helpers,
 * and the private PUT and DELETE ones, all go through one request method. That method resolves
 * relative paths against the server base URL, attaches the JSON body and headers, and turns any
 * status other than 200 into a RestServiceError. The shared client's cookie store is seeded with
 * two fixed cookies on first use, so every request to that domain carries them.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Reader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.concurrent.TimeUnit;

public class EAPIClient {

    /**
     * Dates read or written through this instance must follow this millisecond pattern.
     */
    public static final Gson sGson =
            new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    .create();
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public static OkHttpClient sHttpClient;
    /**
     * Never assigned in this class; EAPIEvent parses its start and end times with it, so it must
     * be set before those are read.
     */
    public static DateFormat dateFormat;

    /**
     * Built once under the class lock, so concurrent first calls share one client and one cookie
     * store.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
            sHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
            sHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
            sHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);

            // A null store makes CookieManager use its default in-memory store; ACCEPT_ALL keeps
            // every cookie the server sets.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            sHttpClient.setCookieHandler(cookieManager);

            // Added before any request is made, so the very first call already sends both cookies
            // to the server domain.
            HttpCookie mobileClientCookie = new HttpCookie("mb-client-type","mobile-android");
            mobileClientCookie.setDomain("events-server.example");
            mobileClientCookie.setPath("/");
            mobileClientCookie.setVersion(0);
            cookieManager.getCookieStore().add(null, mobileClientCookie);

            HttpCookie languageCookie = new HttpCookie("language","it");
            languageCookie.setDomain("events-server.example");
            languageCookie.setPath("/");
            languageCookie.setVersion(0);
            cookieManager.getCookieStore().add(null, languageCookie);
        }
        return sHttpClient;
    }

    /**
     * Gets the server url from the path; the system property events.api.url overrides the server
     */
    private static String getAPIUrl(String path) {
        return System.getProperty("events.api.url", "http://www.events-server.example:8080")+path;
    }

    /**
     * Utility method to make a http request
     * for a given url and http method
     *
     * @param method HTTP method: GET | POST | PUT | DELETE
     * @param path URL
     * @param content Request JSON content
     * @throws JsonIOException
     * @throws JsonSyntaxException
     * @throws IOException
     * @throws RestServiceError
     */
    private static Reader httpRequest(String method, String path, String content) throws IOException, RestServiceError {
        String url;
        // Any path starting with "http", including "https" URLs, is used unchanged.
        if (!path.startsWith("http")) {
            url = getAPIUrl(path);
        } else {
            url = path;
        }

        System.out.println("URL: "+path);

        // GET and DELETE pass null content and so send no body.
        Request request = new Request.Builder()
                .url(url)
                .method(method, content != null ? RequestBody.create(MEDIA_TYPE_JSON, content) : null)
                .header("Accept", "application/json")
                .header("Content-type", "application/json")
                .build();
        Response response = getHttpClient().newCall(request).execute();
        int httpCode = response.code();
        Reader httpBody = response.body().charStream();
        // Only 200 counts as success; 201 or 204 also lead to RestServiceError.
        if (httpCode != HttpURLConnection.HTTP_OK) {
            // A body that is not JSON, such as an error page, leaves the parsed error null.
            GenericErrorResponse errorResponse = null;
            try {
                errorResponse = sGson.fromJson(httpBody, GenericErrorResponse.class);
            } catch (JsonParseException e) {
            } finally {
                // The error body is always closed here, so on failure no open Reader reaches the
                // caller.
                httpBody.close();
            }
            throw new RestServiceError(httpCode, response.message(), errorResponse);
        }
        // On success the caller owns the open stream and must close it.
        return httpBody;
    }

    public static Reader httpGet(String path) throws IOException, RestServiceError {
        return httpRequest("GET", path, null);
    }

    public static Reader httpPost(String path, String body) throws IOException, RestServiceError {
        return httpRequest("POST", path, body);
    }

    private static Reader httpPut(String path, String body) throws IOException, RestServiceError {
        return httpRequest("PUT", path, body);
    }

    private static Reader httpDelete(String path) throws IOException, RestServiceError {
        return httpRequest("DELETE", path, null);
    }

}
