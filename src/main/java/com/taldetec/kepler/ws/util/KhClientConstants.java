/*
 * Defines the property key names for the status-update retry and retry-interval settings.
 */
package com.taldetec.kepler.ws.util;

public class KhClientConstants {

  public static final String IR_SERVER_STATUSUPDATE_RETRY = "ir.server.statusupdate.retry";
  
  public static final String IR_SERVER_STATUSUPDATE_RETRY_INTERVAL = "ir.server.statusupdate.retry.interval";
}
