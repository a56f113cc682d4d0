package com.obvivia.util;

/*!
 * \class     com.obvivia.util.BadTimeValueException
 * \brief This exception is thrown when formatting of a timestamp failed
 * because of a wrong timestamp value.
 */
public class BadTimeValueException extends RuntimeException
{
  /*!
   * Default constructor.
   */
  public BadTimeValueException () {}

  /*!
   * Constructor.
   *
   * @param pExceptionString a message describing the exception.
   */
  public BadTimeValueException (String pExceptionString)
  {
    // Unchecked, so callers that format timestamps need no throws clause; the message is passed to
    // getMessage.
    super(pExceptionString);
  }
}/* END CLASS DEFN: BadTimeValueException */
