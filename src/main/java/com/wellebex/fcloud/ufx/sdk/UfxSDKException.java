/*
 * Unchecked exception that HttpUfxSDK throws for failed calls, carrying a message and optionally
 * the underlying cause.
 */
package com.wellebex.fcloud.ufx.sdk;

/**
 * UFX交易异常
 */
public class UfxSDKException extends RuntimeException {

  public UfxSDKException(String message) {
    super(message);
  }

  public UfxSDKException(String message, Throwable e) {
    super(message, e);
  }

}
