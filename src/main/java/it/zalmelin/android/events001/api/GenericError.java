/*
 * Holds the message strings of one error entry in an error response.
 */
package it.zalmelin.android.events001.api;

public class GenericError {
  public String[] messages;
}
