/*
 * Defines an Error subclass with one shared static instance; catch (Exception) blocks will not
 * intercept it.
 */
package com.obvivia.coders;

public class PartialDecodeAbortException extends Error
{
  public static PartialDecodeAbortException instance =
    new PartialDecodeAbortException();
}
