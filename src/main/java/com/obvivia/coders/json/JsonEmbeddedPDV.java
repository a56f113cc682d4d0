/*
 * Converts ASN.1 EMBEDDED PDV and unrestricted CHARACTER STRING values to and from JSON objects,
 * writing through a JsonWriter and reading through a JsonReader, with the JsonCoder handling
 * object identifiers, integers, octet strings and nulls. Both outer types carry the same
 * identification CHOICE, so their encoders and decoders hand it to encodeIdentification and
 * decodeIdentification; they differ only in the name of the octet-string member. Encoders write
 * members in a fixed order and put a separator before every member after the first. Decoders
 * accept members in any order and use one mask byte per member to reject repeats and detect
 * omissions. Failures inside a member are rethrown as EncoderException or DecoderException with
 * that member's name and ASN.1 type appended, so a nested error reports the path it passed
 * through.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.EmbeddedPDV;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.UnrestrCharacterString;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.util.HashMap;

/**
 * Has no fields of its own: everything is static methods plus two name-lookup enums used by
 * decodeIdentification.
 */
public class JsonEmbeddedPDV {

   /**
    * Writes {"identification": {...}, "data-value": ...} from rval's fields, which it reads
    * directly. Both fields must be set: a null data value fails inside its try block and is
    * reported with data-value context.
    */
   public static void encodeEPDV(JsonCoder coder, EmbeddedPDV rval,
      JsonWriter jsonOut) throws EncoderException, IOException {
      jsonOut.beginObject();
      try {
         EmbeddedPDV.Identification field_identification = rval._identification;
         jsonOut.encodeKey("identification");
         encodeIdentification(coder, field_identification, jsonOut);
      } catch (Exception ex) {
         EncoderException encEx;
         // The catch takes any Exception, including an IOException from the writer, so a failure
         // here always leaves as an EncoderException tagged with the member name and CHOICE.
         encEx = EncoderException.wrapException(ex);
         encEx.appendFieldContext("identification", "CHOICE");
         throw encEx;
      }
      try {
         OctetString field_data_value = rval._data_value;
         // The first member is written without a separator, so this one needs it; dropping it
         // would run the two members together.
         jsonOut.writeSeparator();
         jsonOut.encodeKey("data-value");
         // The byte count comes from getSize and is passed with the array rather than taken from
         // the array length.
         jsonOut.encodeOctetString(field_data_value.byteArrayValue(), field_data_value.getSize());
      } catch (Exception ex) {
         EncoderException encEx;
         encEx = EncoderException.wrapException(ex);
         encEx.appendFieldContext("data-value", "OCTET STRING");
         throw encEx;
      }
      // The object is closed only when both members succeeded; on an exception the method leaves
      // before this call.
      jsonOut.endObject();
   }

   /**
    * Same shape as encodeEPDV, but it reads the identification and the "string-value" octet string
    * from an UnrestrCharacterString. The identification has the EmbeddedPDV.Identification type,
    * so one encoder serves both outer types.
    */
   public static void encodeUCS(JsonCoder coder, UnrestrCharacterString rval,
      JsonWriter jsonOut) throws EncoderException, IOException {
      jsonOut.beginObject();
      try {
         EmbeddedPDV.Identification field_identification = rval._identification;
         jsonOut.encodeKey("identification");
         encodeIdentification(coder, field_identification, jsonOut);
      } catch (Exception ex) {
         EncoderException encEx;
         encEx = EncoderException.wrapException(ex);
         encEx.appendFieldContext("identification", "CHOICE");
         throw encEx;
      }
      try {
         OctetString field_string_value = rval._string_value;
         jsonOut.writeSeparator();
         jsonOut.encodeKey("string-value");
         jsonOut.encodeOctetString(field_string_value.byteArrayValue(), field_string_value.getSize());
      } catch (Exception ex) {
         EncoderException encEx;
         encEx = EncoderException.wrapException(ex);
         encEx.appendFieldContext("string-value", "OCTET STRING");
         throw encEx;
      }
      jsonOut.endObject();
   }

   /**
    * Writes the CHOICE as a one-member object whose key names the chosen alternative, e.g. a
    * chosen syntax gives {"syntax": <oid>} and fixed gives {"fixed": null}. getChosenFlag picks
    * the case, and getChosenValue is cast to that alternative's type.
    */
   public static void encodeIdentification(JsonCoder coder, EmbeddedPDV.Identification rval, JsonWriter jsonOut) throws EncoderException, IOException {
      int choiceFlag = rval.getChosenFlag();
      // The object is opened before the switch, so an unknown flag throws after the opening has
      // been written.
      jsonOut.beginObject();
      switch (choiceFlag) {
         case EmbeddedPDV.Identification.syntaxes_chosen:
            // Inner try blocks add the field name ("abstract" or "transfer") and this outer one
            // adds "syntaxes", so an error in transfer reports both levels.
            try {
               EmbeddedPDV.Identification.Syntaxes choice_syntaxes;
               // The cast depends on the flag and the stored value agreeing; a mismatch throws
               // ClassCastException, which the catch below wraps.
               choice_syntaxes = (EmbeddedPDV.Identification.Syntaxes) rval.getChosenValue();
               jsonOut.encodeKey("syntaxes");
               jsonOut.beginObject();
               try {
                  ObjectIdentifier field_abstract = choice_syntaxes._abstract;
                  jsonOut.encodeKey("abstract");
                  coder.encodeObjectIdentifier(field_abstract, jsonOut);
               } catch (Exception ex) {
                  EncoderException encEx;
                  encEx = EncoderException.wrapException(ex);
                  encEx.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                  throw encEx;
               }
               try {
                  ObjectIdentifier field_transfer = choice_syntaxes._transfer;
                  // Separator between the two SEQUENCE members, following the same first-member
                  // rule as the outer object.
                  jsonOut.writeSeparator();
                  jsonOut.encodeKey("transfer");
                  coder.encodeObjectIdentifier(field_transfer, jsonOut);
               } catch (Exception ex) {
                  EncoderException encEx;
                  encEx = EncoderException.wrapException(ex);
                  encEx.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                  throw encEx;
               }
               jsonOut.endObject();
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("syntaxes", "SEQUENCE", 0);
               throw encEx;
            }
            break;
         case EmbeddedPDV.Identification.syntax_chosen:
            try {
               ObjectIdentifier choice_syntax;
               choice_syntax = (ObjectIdentifier) rval.getChosenValue();
               jsonOut.encodeKey("syntax");
               coder.encodeObjectIdentifier(choice_syntax, jsonOut);
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("syntax", "OBJECT IDENTIFIER", 0);
               throw encEx;
            }
            break;
         case EmbeddedPDV.Identification.presentation_context_id_chosen:
            try {
               INTEGER choice_presentation_context_id;
               choice_presentation_context_id = (INTEGER) rval.getChosenValue();
               jsonOut.encodeKey("presentation-context-id");
               // The INTEGER is passed to the coder as a long through longValue.
               coder.encodeInteger(choice_presentation_context_id.longValue(), jsonOut);
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("presentation-context-id", "INTEGER", 0);
               throw encEx;
            }
            break;
         case EmbeddedPDV.Identification.context_negotiation_chosen:
            // Same nested-object pattern as syntaxes, with members presentation-context-id then
            // transfer-syntax.
            try {
               EmbeddedPDV.Identification.Context_negotiation choice_context_negotiation;
               choice_context_negotiation = (EmbeddedPDV.Identification.Context_negotiation) rval.getChosenValue();
               jsonOut.encodeKey("context-negotiation");
               jsonOut.beginObject();
               try {
                  INTEGER field_presentation_context_id = choice_context_negotiation._presentation_context_id;
                  jsonOut.encodeKey("presentation-context-id");
                  coder.encodeInteger(field_presentation_context_id.longValue(), jsonOut);
               } catch (Exception ex) {
                  EncoderException encEx;
                  encEx = EncoderException.wrapException(ex);
                  encEx.appendFieldContext("presentation-context-id", "INTEGER");
                  throw encEx;
               }
               try {
                  ObjectIdentifier field_transfer_syntax = choice_context_negotiation._transfer_syntax;
                  // The separator comes only before the second member of the nested object.
                  jsonOut.writeSeparator();
                  jsonOut.encodeKey("transfer-syntax");
                  coder.encodeObjectIdentifier(field_transfer_syntax, jsonOut);
               } catch (Exception ex) {
                  EncoderException encEx;
                  encEx = EncoderException.wrapException(ex);
                  encEx.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                  throw encEx;
               }
               jsonOut.endObject();
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("context-negotiation", "SEQUENCE", 0);
               throw encEx;
            }
            break;
         case EmbeddedPDV.Identification.transfer_syntax_chosen:
            try {
               ObjectIdentifier choice_transfer_syntax;
               choice_transfer_syntax = (ObjectIdentifier) rval.getChosenValue();
               jsonOut.encodeKey("transfer-syntax");
               coder.encodeObjectIdentifier(choice_transfer_syntax, jsonOut);
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("transfer-syntax", "OBJECT IDENTIFIER", 0);
               throw encEx;
            }
            break;
         case EmbeddedPDV.Identification.fixed_chosen:
            // This alternative reads no chosen value: the key is followed by a JSON null.
            try {
               jsonOut.encodeKey("fixed");
               jsonOut.writeNull();
            } catch (Exception ex) {
               EncoderException encEx;
               encEx = EncoderException.wrapException(ex);
               encEx.appendElementContext("fixed", "NULL", 0);
               throw encEx;
            }
            break;
         default:
            // A flag that matches none of the six alternatives is reported as a bad choice,
            // carrying the flag value.
            throw new EncoderException(ExceptionDescriptor._bad_choice, null,
               choiceFlag);
      }
      jsonOut.endObject();
   }

   /**
    * Decodes into the caller's rval, mutating it, and returns that same object. Members may come
    * in any order, so {"data-value": ..., "identification": {...}} is accepted. A repeated member
    * raises _field_repeat. An unknown name raises _unknown_field with the name quoted. A member
    * still missing after the loop raises _field_omit.
    */
   public static EmbeddedPDV decodeEPDV(JsonCoder coder, JsonReader jsonIn, EmbeddedPDV rval) 
      throws DecoderException, IOException {
      // masks[0] marks identification and masks[1] marks data-value; each is set only after its
      // member decoded successfully.
      byte[] masks = new byte[3];
      String sTag = null;
      // Consumes the object's opening before the members are read.
      coder.decodeObject(jsonIn);
      // Called with true before the first member and with false after each member. If no member is
      // found, the loop is skipped and the omission checks below report identification first.
      if (coder.hasMoreProperties(jsonIn, true)) {
         do {
            sTag = coder.nextProperty(jsonIn);
            if (sTag.equals("identification")) {
               try {
                  // The repeat check comes before decoding, so a second "identification" fails
                  // without touching the value already stored.
                  if (masks[0] != 0) {
                     throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                  }
                  // The existing identification is passed in so decodeIdentification can fill it;
                  // it creates one when the field is null.
                  rval._identification = decodeIdentification(coder, jsonIn, rval._identification);
                  masks[0] = 1;
               } catch (Exception ex) {
                  DecoderException decEx;
                  decEx = DecoderException.wrapException(ex);
                  decEx.appendFieldContext("identification", "CHOICE");
                  throw decEx;
               }
            } else if (sTag.equals("data-value")) {
               try {
                  if (masks[1] != 0) {
                     throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                  }
                  // The decoded bytes are wrapped in a new OctetString, replacing any previous
                  // data value.
                  rval._data_value = new OctetString(coder.decodeOctetString(jsonIn));
                  masks[1] = 1;
               } catch (Exception ex) {
                  DecoderException decEx;
                  decEx = DecoderException.wrapException(ex);
                  decEx.appendFieldContext("data-value", "OCTET STRING");
                  throw decEx;
               }
            } else {
               // Thrown outside any try block, so no field context is appended to an
               // unknown-member error.
               throw new DecoderException(ExceptionDescriptor._unknown_field, null, "'" + sTag + "'");
            }
         } while (coder.hasMoreProperties(jsonIn, false));
      }
      // Identification is checked first, so an object missing both members reports only
      // 'identification'.
      if (masks[0] == 0) {
         throw new DecoderException(ExceptionDescriptor._field_omit, null, "'identification'");
      }
      if (masks[1] == 0) {
         throw new DecoderException(ExceptionDescriptor._field_omit, null, "'data-value'");
      }
      return rval;
   }

   /**
    * Mirrors decodeEPDV for an UnrestrCharacterString: same identification handling, with
    * "string-value" in place of "data-value". It fills and returns the given rval.
    */
   public static UnrestrCharacterString decodeUCS(JsonCoder coder, JsonReader jsonIn, UnrestrCharacterString rval)
      throws DecoderException, IOException {
      byte[] masks = new byte[3];
      String sTag = null;
      coder.decodeObject(jsonIn);
      if (coder.hasMoreProperties(jsonIn, true)) {
         do {
            sTag = coder.nextProperty(jsonIn);
            if (sTag.equals("identification")) {
               try {
                  if (masks[0] != 0) {
                     throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                  }
                  // Uses the same shared CHOICE decoder as decodeEPDV, filling the existing
                  // identification or creating one.
                  rval._identification = decodeIdentification(coder, jsonIn, rval._identification);
                  masks[0] = 1;
               } catch (Exception ex) {
                  DecoderException decEx;
                  decEx = DecoderException.wrapException(ex);
                  decEx.appendFieldContext("identification", "CHOICE");
                  throw decEx;
               }
            } else if (sTag.equals("string-value")) {
               try {
                  if (masks[1] != 0) {
                     throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                  }
                  // The decoded bytes become a new OctetString stored as the string value.
                  rval._string_value = new OctetString(coder.decodeOctetString(jsonIn));
                  masks[1] = 1;
               } catch (Exception ex) {
                  DecoderException decEx;
                  decEx = DecoderException.wrapException(ex);
                  decEx.appendFieldContext("string-value", "OCTET STRING");
                  throw decEx;
               }
            } else {
               // Any name other than the two members is rejected here, with no field context
               // appended.
               throw new DecoderException(ExceptionDescriptor._unknown_field, null, "'" + sTag + "'");
            }
         } while (coder.hasMoreProperties(jsonIn, false));
      }
      // Missing-member checks run after every property has been read.
      if (masks[0] == 0) {
         throw new DecoderException(ExceptionDescriptor._field_omit, null, "'identification'");
      }
      if (masks[1] == 0) {
         throw new DecoderException(ExceptionDescriptor._field_omit, null, "'string-value'");
      }
      return rval;
   }

   /**
    * Reads a one-member object: the first property name selects the alternative, whose value is
    * decoded and stored through that alternative's setter on rval (created if null). After the
    * alternative is decoded, another member raises _json_unexpected_token, so {"syntax": ...,
    * "fixed": null} is rejected.
    */
   static EmbeddedPDV.Identification decodeIdentification(JsonCoder coder, JsonReader jsonIn, EmbeddedPDV.Identification rval)
      throws DecoderException, IOException {
      String sTag = null;
      if (rval == null) {
         rval = new EmbeddedPDV.Identification();
      }
      coder.decodeObject(jsonIn);
      // The first property is read directly, without a hasMoreProperties check beforehand.
      sTag = coder.nextProperty(jsonIn);
      EmbeddedPDV.Identification.__Tag tag;
      tag = EmbeddedPDV.Identification.__Tag.getTagSub(sTag);
      // An unrecognised name gives null from the lookup, and a switch on a null enum throws
      // NullPointerException, so it is mapped to _null_ and reaches the default case.
      if (tag == null) {
         tag = EmbeddedPDV.Identification.__Tag._null_;
      }
      switch (tag) {
         case __syntaxes:
            try {
               EmbeddedPDV.Identification.Syntaxes choice_syntaxes;
               // A fresh Syntaxes is filled and given to rval only after both members are present,
               // so a failure leaves rval's earlier content untouched.
               choice_syntaxes = new EmbeddedPDV.Identification.Syntaxes();
               // Slot 0 tracks abstract and slot 1 tracks transfer, following the same repeat and
               // omission rules as the outer decoders.
               byte[] masks = new byte[3];
               String sTag1 = null;
               coder.decodeObject(jsonIn);
               if (coder.hasMoreProperties(jsonIn, true)) {
                  do {
                     sTag1 = coder.nextProperty(jsonIn);
                     Syntaxes__Tag tag1;
                     // Nested member names are resolved through Syntaxes__Tag; unknown names fall
                     // to _null_ and then to the default case.
                     tag1 = Syntaxes__Tag.getTagSub(sTag1);
                     if (tag1 == null) {
                        tag1 = Syntaxes__Tag._null_;
                     }
                     switch (tag1) {
                        case ___abstract:
                           try {
                              if (masks[0] != 0) {
                                 throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                              }
                              choice_syntaxes._abstract = new ObjectIdentifier(coder.decodeObjectIdentifier(jsonIn, false));
                              masks[0] = 1;
                           } catch (Exception ex) {
                              DecoderException decEx;
                              decEx = DecoderException.wrapException(ex);
                              decEx.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                              throw decEx;
                           }
                           break;
                        case __transfer:
                           try {
                              if (masks[1] != 0) {
                                 throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                              }
                              choice_syntaxes._transfer = new ObjectIdentifier(coder.decodeObjectIdentifier(jsonIn, false));
                              masks[1] = 1;
                           } catch (Exception ex) {
                              DecoderException decEx;
                              decEx = DecoderException.wrapException(ex);
                              decEx.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                              throw decEx;
                           }
                           break;
                        default:
                           throw new DecoderException(ExceptionDescriptor._unknown_field, null, "'" + sTag1 + "'");
                     }
                  } while (coder.hasMoreProperties(jsonIn, false));
               }
               // Both OIDs are required; abstract is checked first.
               if (masks[0] == 0) {
                  throw new DecoderException(ExceptionDescriptor._field_omit, null, "'abstract'");
               }
               if (masks[1] == 0) {
                  throw new DecoderException(ExceptionDescriptor._field_omit, null, "'transfer'");
               }
               rval.setSyntaxes(choice_syntaxes);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               // Adds "syntaxes" around any inner field error, giving a two-level context such as
               // transfer inside syntaxes.
               decEx.appendElementContext("syntaxes", "SEQUENCE", 0);
               throw decEx;
            }
            break;
         case __syntax:
            try {
               ObjectIdentifier choice_syntax;
               // A single OID value decoded straight into a new ObjectIdentifier.
               choice_syntax = new ObjectIdentifier(coder.decodeObjectIdentifier(jsonIn, false));
               rval.setSyntax(choice_syntax);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               decEx.appendElementContext("syntax", "OBJECT IDENTIFIER", 0);
               throw decEx;
            }
            break;
         case __presentation_context_id:
            try {
               INTEGER choice_presentation_context_id;
               // A new INTEGER receives the decoded value before being stored as the chosen
               // alternative.
               choice_presentation_context_id = new INTEGER();
               choice_presentation_context_id.setValue(coder.decodeInteger(jsonIn));
               rval.setPresentation_context_id(choice_presentation_context_id);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               decEx.appendElementContext("presentation-context-id", "INTEGER", 0);
               throw decEx;
            }
            break;
         case __context_negotiation:
            try {
               EmbeddedPDV.Identification.Context_negotiation choice_context_negotiation;
               // Built and validated in full before setContext_negotiation is called, as with
               // syntaxes.
               choice_context_negotiation = new EmbeddedPDV.Identification.Context_negotiation();
               byte[] masks = new byte[3];
               String sTag1 = null;
               coder.decodeObject(jsonIn);
               if (coder.hasMoreProperties(jsonIn, true)) {
                  do {
                     sTag1 = coder.nextProperty(jsonIn);
                     Context_negotiation__Tag tag1;
                     tag1 = Context_negotiation__Tag.getTagSub(sTag1);
                     if (tag1 == null) {
                        tag1 = Context_negotiation__Tag._null_;
                     }
                     switch (tag1) {
                        case __presentation_context_id:
                           try {
                              if (masks[0] != 0) {
                                 throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                              }
                              // Creates the INTEGER only while the field is still null, then sets
                              // its value from the decoded integer.
                              if (choice_context_negotiation._presentation_context_id == null) {
                                 choice_context_negotiation._presentation_context_id = new INTEGER();
                              }
                              choice_context_negotiation._presentation_context_id.setValue(coder.decodeInteger(jsonIn));
                              masks[0] = 1;
                           } catch (Exception ex) {
                              DecoderException decEx;
                              decEx = DecoderException.wrapException(ex);
                              decEx.appendFieldContext("presentation-context-id", "INTEGER");
                              throw decEx;
                           }
                           break;
                        case __transfer_syntax:
                           try {
                              if (masks[1] != 0) {
                                 throw new DecoderException(ExceptionDescriptor._field_repeat, null);
                              }
                              choice_context_negotiation._transfer_syntax = new ObjectIdentifier(coder.decodeObjectIdentifier(jsonIn, false));
                              masks[1] = 1;
                           } catch (Exception ex) {
                              DecoderException decEx;
                              decEx = DecoderException.wrapException(ex);
                              decEx.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                              throw decEx;
                           }
                           break;
                        default:
                           throw new DecoderException(ExceptionDescriptor._unknown_field, null, "'" + sTag1 + "'");
                     }
                  } while (coder.hasMoreProperties(jsonIn, false));
               }
               // Both presentation-context-id and transfer-syntax must appear; the first one
               // missing is the one reported.
               if (masks[0] == 0) {
                  throw new DecoderException(ExceptionDescriptor._field_omit, null, "'presentation-context-id'");
               }
               if (masks[1] == 0) {
                  throw new DecoderException(ExceptionDescriptor._field_omit, null, "'transfer-syntax'");
               }
               rval.setContext_negotiation(choice_context_negotiation);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               decEx.appendElementContext("context-negotiation", "SEQUENCE", 0);
               throw decEx;
            }
            break;
         case __transfer_syntax:
            try {
               ObjectIdentifier choice_transfer_syntax;
               // Same decoding as the syntax alternative, stored through setTransfer_syntax.
               choice_transfer_syntax = new ObjectIdentifier(coder.decodeObjectIdentifier(jsonIn, false));
               rval.setTransfer_syntax(choice_transfer_syntax);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               decEx.appendElementContext("transfer-syntax", "OBJECT IDENTIFIER", 0);
               throw decEx;
            }
            break;
         case __fixed:
            try {
               Null choice_fixed;
               // The stored value is a new Null; decodeNull only consumes the JSON null token from
               // the input.
               choice_fixed = new Null();
               coder.decodeNull(jsonIn);
               rval.setFixed(choice_fixed);
            } catch (Exception ex) {
               DecoderException decEx;
               decEx = DecoderException.wrapException(ex);
               decEx.appendElementContext("fixed", "NULL", 0);
               throw decEx;
            }
            break;
         default:
            // Unlike the other unknown-field errors, this message carries the name without quotes.
            throw new DecoderException(ExceptionDescriptor._unknown_field, null, sTag);
      }
      // Checked after the alternative is decoded: any further member breaks the one-member rule of
      // the CHOICE.
      if (coder.hasMoreProperties(jsonIn, false)) {
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null, "expecting '}'");
      }
      return rval;
   }

   /**
    * Maps the member names of the syntaxes SEQUENCE to constants for switch dispatch; getTagSub
    * returns null for any name that is not registered. _null_ is also registered under "_null_",
    * so a member with that literal name resolves to _null_ and is rejected in the default case,
    * like an unknown name.
    */
   enum Syntaxes__Tag {
      ___abstract("abstract"),
      __transfer("transfer"),
      _null_("_null_");

      private String tag;
      /**
       * Sized for the three constants. It is declared above the static block, so it already exists
       * when the block fills it.
       */
      private static HashMap<String, Syntaxes__Tag> map = new HashMap<String, Syntaxes__Tag>(3);

      static {
         // Registers each constant under its JSON name. This runs once, when the enum class is
         // initialised.
         for (Syntaxes__Tag src : values()) {
            map.put(src.getTag(), src);
         }
      }

      Syntaxes__Tag(String token) {
         tag = token;
      }

      private String getTag() {
         return tag;
      }

      /**
       * Exact, case-sensitive lookup; the caller turns a null result into _null_.
       */
      public static Syntaxes__Tag getTagSub(String val) {
         return map.get(val);
      }
   }

   /**
    * Same lookup structure as Syntaxes__Tag, for the context-negotiation member names
    * "presentation-context-id" and "transfer-syntax".
    */
   public static enum Context_negotiation__Tag {
      __presentation_context_id("presentation-context-id"),
      __transfer_syntax("transfer-syntax"),
      _null_("_null_");

      private String tag;
      /**
       * Capacity of three, matching the number of constants registered by the static block below.
       */
      private static HashMap<String, Context_negotiation__Tag> map = new HashMap<String, Context_negotiation__Tag>(3);

      static {
         // Each constant is stored under its own token, including _null_ under "_null_".
         for (Context_negotiation__Tag src : values()) {
            map.put(src.getTag(), src);
         }
      }

      Context_negotiation__Tag(String token) {
         tag = token;
      }

      private String getTag() {
         return tag;
      }

      /**
       * Returns null for unregistered names, which decodeIdentification maps to _null_ before
       * switching.
       */
      public static Context_negotiation__Tag getTagSub(String val) {
         return map.get(val);
      }
   }
}
