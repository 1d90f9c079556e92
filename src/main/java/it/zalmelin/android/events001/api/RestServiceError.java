/*
 * An exception that carries the response code and the parsed error body. Its message is the code
 * followed by the text, and toString appends the body serialized back to JSON with Gson.
 */
package it.zalmelin.android.events001.api;

import com.google.gson.Gson;

public class RestServiceError extends Exception {
  public final int responseCode;
  public final GenericErrorResponse response;

  public RestServiceError(int code, String message, GenericErrorResponse response) {
    super(code + " " + message);
    this.responseCode = code;
    this.response = response;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + new Gson().toJson(response);
  }
}
