package com.obvivia.util;

/*!
 * \class     com.obvivia.util.BadTimeFormatException
 * \brief This exception is thrown when parsing of a timestamp failed
 * because of wrong timestamp format.
 */
public class BadTimeFormatException extends RuntimeException
{
  /*!
   * Default constructor.
   */
  public BadTimeFormatException () {}

  /*!
   * Constructor.
   *
   * @param pExceptionString a message describing the exception.
   */
  public BadTimeFormatException (String pExceptionString)
  {
    // Unchecked, so callers that parse timestamps need no throws clause; the message is passed to
    // getMessage.
    super(pExceptionString);
  }
}/* END CLASS DEFN: BadTimeFormatException */
