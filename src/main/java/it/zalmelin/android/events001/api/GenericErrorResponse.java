/*
 * Shape of an error response body: a status string and an array of error entries.
 */
package it.zalmelin.android.events001.api;

public class GenericErrorResponse {
  public String status;
  public GenericError[] errors;
}
