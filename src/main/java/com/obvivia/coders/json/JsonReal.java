/*
 * Converts ASN.1 REAL values to and from JSON. Encoding writes infinity, NaN and negative zero as
 * the strings "INF", "-INF", "NaN" and "-0" and other values as JSON numbers; decimal values are
 * wrapped in a {"base10Value": ...} object when field_ber_flags is 0. Decoding goes through the
 * private decodeReal, which accepts a bare number, a string or that one-property object, records
 * the base on the decoder and returns the raw text. The public decoders then map the special
 * strings and parse or validate the rest as a double or BigDecimal.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.MixedReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.math.BigDecimal;

public class JsonReal {
  /**
   * Writes the value's double form. Special values become JSON strings because JSON numbers cannot
   * express them.
   */
  public static void encodeBinaryReal(JsonCoder encoder,
                                      AbstractReal realVal,
                                      int field_ber_flags,
                                      JsonWriter writer) throws EncoderException, IOException {
    double dblVal = realVal.doubleValue();

    if (dblVal == Double.POSITIVE_INFINITY) {
      writer.writeString("INF");
      return;
    }
    if (dblVal == Double.NEGATIVE_INFINITY) {
      writer.writeString("-INF");
      return;
    }
    if (Double.isNaN(dblVal)) {
      writer.writeString("NaN");
      return;
    }
    // -0.0f widens to the double -0.0. Comparing bit patterns is needed because -0.0 == 0.0 is
    // true in Java.
    if (Double.doubleToLongBits(dblVal) ==
        Double.doubleToLongBits(-0.0f)) {
      writer.writeString("-0");
      return;
    }
    // Uses Java's double formatting, so 1.5 is written as 1.5 and 1e20 as 1.0E20.
    writer.writeNumber(Double.toString(dblVal));
  }

  /**
   * Picks the decimal or binary encoding according to the mixed value's current form.
   */
  public static void encodeMixedReal(JsonCoder encoder,
          AbstractReal realVal,
          int field_ber_flags,
          JsonWriter writer) throws EncoderException, IOException {
      if(((MixedReal)realVal).isDecimal()) {
          encodeDecimalReal(encoder, realVal, field_ber_flags, writer);
          return;
      }
      
      encodeBinaryReal(encoder, realVal, field_ber_flags, writer);
  }

  /**
   * Writes the decimal string form as a JSON number, with the same special-value strings as the
   * binary encoder.
   */
  public static void encodeDecimalReal(JsonCoder encoder,
                                       AbstractReal realVal,
                                       int field_ber_flags, 
                                       JsonWriter writer) throws EncoderException, IOException {
    String decVal = realVal.decimalValue();

    if (realVal.isPositiveInfinity()) {
      writer.writeString("INF");
      return;
    }
    if (realVal.isNegativeInfinity()) {
      writer.writeString("-INF");
      return;
    }
    if (realVal.isNaN()) {
      writer.writeString("NaN");
      return;
    }
    if (realVal.isNegativeZero()) {
      writer.writeString("-0");
      return;
    }

    // With flags 0 the number is wrapped as {"base10Value": n}, the object form that decodeReal
    // recognizes and maps to base 10.
    if (field_ber_flags == 0) {
      writer.beginObject();
      writer.encodeKey("base10Value");
    }
    
    writer.writeNumber(decVal);

    if (field_ber_flags == 0) {
      writer.endObject();
    }
  }

  /*
   * if field_ber_flags == 6 - implies decimal encoding
   * if field_ber_flags == 2 (or other value) - implies binary encoding
   *
   */
  public static double decodeBinaryReal(JsonCoder decoder,
                                        int field_ber_flags,
                                        JsonReader reader) throws DecoderException, IOException {
    String token;
    double dblVal;

    // Gets the raw text of the value; special values and numbers are then told apart by that text.
    token = JsonReal.decodeReal(decoder, field_ber_flags, reader);

    switch (token) {
      case "INF":
        dblVal = Double.POSITIVE_INFINITY;
        break;
      case "-INF":
        dblVal = Double.NEGATIVE_INFINITY;
        break;
      case "NaN":
        dblVal = Double.NaN;
        break;
      case "-0":
        // -0.0f widens to the double negative zero.
        dblVal = -0.0f;
        break;
      default:
        try {
          dblVal = Double.parseDouble(token);
        } 
        catch (NumberFormatException ex) {
          throw new DecoderException(ExceptionDescriptor._json_invalid_real, null, ex.getMessage());
        }
        break;
    }
    
    return dblVal;
  }

  /**
   * Returns the decimal text of a REAL, mapping special strings to DecimalReal's constants and
   * normalizing "-0" to "-0.0".
   */
  public static String decodeDecimalReal(JsonCoder decoder,
                                        int field_ber_flags,
                                        JsonReader reader) throws DecoderException, IOException {
    String decVal;
    String token = JsonReal.decodeReal(decoder, field_ber_flags, reader);


    switch (token) {
      case "INF":
        decVal = DecimalReal._PLUS_INFINITY;
        break;
      case "-INF":
        decVal = DecimalReal._MINUS_INFINITY;
        break;
      case "NaN":
        decVal = DecimalReal._NOT_A_NUMBER;
        break;
      case "-0":
      case "-0.0":
        decVal = "-0.0";          
          break;
      default:
        try {
          // BigDecimal is used only to check the syntax; the token is returned unchanged, so
          // "1.50" stays "1.50".
          BigDecimal bd = new BigDecimal(token);
          decVal = token;
        } 
        catch (NumberFormatException ex) {
          throw new DecoderException(ExceptionDescriptor._json_invalid_real, null, ex.toString());
        }
        break;
    }

    return decVal;
  }

  /**
   * Reads one REAL value in any accepted JSON form and returns its text, recording the base on the
   * decoder. Flags 6 make a bare number base 10, other flags make it base 2, and the object form
   * is base 10.
   */
  private static String decodeReal(JsonCoder decoder,
                                   int field_ber_flags,
                                   JsonReader reader) throws DecoderException, IOException {
    String properName;
    String propVal;
    boolean decodeDecimal = (field_ber_flags == 6);
    Token jsonToken = reader.nextToken(true);

    if (jsonToken == Token.NUMBER) {
      decoder.setBase(decodeDecimal ? 10 : 2);
      return reader.readJsonNumber();
    }

    // A string such as "INF" returns without setting the base, so the decoder keeps the base it
    // had before.
    if (jsonToken == Token.STRING) {
        return reader.readJsonString();
    }

    if (jsonToken != Token.BEGIN_OBJECT) {
      throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null, 
          String.format("expected '%1$s' or '%2$s' or '%3$s, got '%4$s'", 
                        Token.NUMBER, Token.BEGIN_OBJECT, Token.STRING, jsonToken));
    }

    // Get the name of the property.
    properName = decoder.nextProperty(reader);

    // Only the single property base10Value is allowed inside the object.
    if (!properName.equals("base10Value")) {
      throw new DecoderException(ExceptionDescriptor._json_invalid_real, null, 
        String.format("the '%1$s' property is unknown", properName));
    }

    decoder.setBase(10);

    propVal = decoder.jsonNumber(reader);

    // The object must close right after its one property.
    jsonToken = reader.nextToken(true);
    if (jsonToken != Token.END_OBJECT) {
      throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null, 
          String.format("expected '%1$s', got '%2$s'", Token.END_OBJECT, jsonToken));
    }

    return propVal;
  }


  /**
   * Decodes a REAL into targetReal, choosing a double or a decimal string from the base that
   * decodeReal left on the decoder.
   */
  public static AbstractData decodeReal(JsonCoder decoder,
                                        JsonReader reader,
                                        int field_ber_flags,
                                        AbstractReal targetReal) throws DecoderException, IOException {
      String decVal;
      String token = JsonReal.decodeReal(decoder, field_ber_flags, reader);
      // Read after decodeReal because that call may have changed the base.
      int base = decoder.getBase();

      // Base 0 or 2 selects the binary path, and any other base the decimal path.
      if(base == 0 || base == 2) {
          // binary
          double dblVal;

          switch (token) {
            case "INF":
              dblVal = Double.POSITIVE_INFINITY;
              break;
            case "-INF":
              dblVal = Double.NEGATIVE_INFINITY;
              break;
            case "NaN":
              dblVal = Double.NaN;
              break;
            case "-0":
              dblVal = 0;
              break;
            default:
              try {
                  dblVal = Double.parseDouble(token);
              } catch (NumberFormatException ex) {
                throw new DecoderException(ExceptionDescriptor._json_invalid_real, null, ex.getMessage());
              }
              break;
          }
          
          // Negative zero is stored through the string "-0.0" rather than the double, so that its
          // sign is kept.
          if(token.equals("-0")) {
              targetReal.setValue("-0.0");
          } else {
              targetReal.setValue(dblVal);
          }

          return targetReal;
      } 

      // decimal
      switch (token) {
          case "INF":
              decVal = DecimalReal._PLUS_INFINITY;
              break;
          case "-INF":
              decVal = DecimalReal._MINUS_INFINITY;
              break;
          case "NaN":
              decVal = DecimalReal._NOT_A_NUMBER;
              break;
          case "-0":
          case "-0.0":
              decVal = "-0.0";              
              break;
          default:
              try {
                  BigDecimal bd = new BigDecimal(token);
                  decVal = token;
              } 
              catch (NumberFormatException ex) {
                  throw new DecoderException(ExceptionDescriptor._json_invalid_real, null, ex.toString());
              }

              break;
      }

      // Decimal values are stored as text, for example "1.50", without conversion to double.
      targetReal.setValue(decVal);

      return targetReal;
  }
}
