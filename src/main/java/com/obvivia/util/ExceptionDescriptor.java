/*
 * Provides a fixed set of error reasons as shared, unchangeable constants. The constructor is
 * private, so the only instances are the static fields below, and each is built once when the
 * class is initialized. Each constant holds its code, its flag bits and its message, which is
 * formatted once at that point. Callers read them only through the three getters, so the code,
 * flags and text of a reason stay together. The exceptions in the tests put an entity letter in
 * front of getMessage(), which is why every message starts with the zero-padded code.
 */
package com.obvivia.util;

/**
 * The reasons of the errors reported by the coders, the constraint checker and the value
 * printer. Each reason is a shared instance holding a status code, a message and flag bits.
 *
 * <p>An exception is built from a one-letter entity ("E" encoder, "D" decoder, "V" constraint
 * checker, "P" printer) followed by the message, and ": " plus a detail when one is given. The
 * message therefore starts with the three-digit status code, so for example
 * {@link #_tag_mismatch} reads as "D018: tag mismatch: PRIMITIVE [UNIVERSAL 4]".
 *
 * <p>The codes 66 to 83 are the particular kinds of an invalid encoding; the encoder and
 * decoder exceptions report all of them as {@link #_inval_enc} (17). Flag bit 0x10 marks a
 * fatal error and bit 0x8 a warning.
 */
public final class ExceptionDescriptor
{
    /** Flag bit of a fatal error. */
    private static final int cFATAL = 0x10;

    /**
     * Kept as a number apart from the message, so callers can compare reasons by code without
     * parsing the text.
     */
    private final int mStatusCode;
    /**
     * A bit set tested with masks, not a single value. Of all the constants below, only codes 5, 7
     * and 8 carry cFATAL (0x10); every other constant passes 0.
     */
    private final int mFlags;
    /**
     * Formatted once in the constructor and returned unchanged, so every exception built on this
     * reason shares the same text.
     */
    private final String mMessage;

    /**
     * The message is the status code in three digits, ": " and the text.
     */
    private ExceptionDescriptor(int statusCode, int flags, String text)
    {
        mStatusCode = statusCode;
        mFlags = flags;
        // Locale.ROOT keeps the padding and the digits in ASCII whatever the default locale is.
        // %03d pads to at least three digits: code 2 gives "002: unexpected end of input" and code
        // 100 gives "100: the project is not activated". A code of 1000 or more would print all of
        // its digits.
        mMessage = String.format(java.util.Locale.ROOT, "%03d: %s", statusCode, text);
    }

    /**
     * Returns the status code, which becomes the reason code of the exception.
     * @return the status code.
     */
    public int getStatusCode()
    {
        return mStatusCode;
    }

    /**
     * Returns the flag bits: 0x8 for a warning, 0x10 for a fatal error.
     * @return the flags.
     */
    public int getFlags()
    {
        // A single bit is tested with a mask: (getFlags() & 0x10) != 0 is true only for _out_stor,
        // _internal_error and _cannot_happen.
        return mFlags;
    }

    /**
     * Returns the message: the status code, ": " and the text of the reason.
     * @return the message.
     */
    public String getMessage()
    {
        // The code prefix is already included, so the caller adds only the entity letter. For
        // example, _inval_mixed_real becomes "P031: the REAL value is not set".
        return mMessage;
    }

    // General errors.
    public static final ExceptionDescriptor _more_input = new ExceptionDescriptor(2, 0, "unexpected end of input");
    /**
     * Codes 2 to 16 are reasons that belong to no single encoding format. No descriptor here uses
     * 0 or 1.
     */
    public static final ExceptionDescriptor _bad_argument = new ExceptionDescriptor(3, 0, "null or invalid argument");
    /**
     * PrintValueTest expects the printer to report a null value as this reason, code 4, when
     * exceptions are enabled on it.
     */
    public static final ExceptionDescriptor _bad_pointer = new ExceptionDescriptor(4, 0, "missing value (null reference)");
    public static final ExceptionDescriptor _out_stor = new ExceptionDescriptor(5, cFATAL, "out of memory");
    public static final ExceptionDescriptor _unsupported_op = new ExceptionDescriptor(6, 0, "operation not supported");
    public static final ExceptionDescriptor _internal_error = new ExceptionDescriptor(7, cFATAL, "internal error");
    public static final ExceptionDescriptor _cannot_happen = new ExceptionDescriptor(8, cFATAL, "internal error, unexpected state");
    public static final ExceptionDescriptor _other_error = new ExceptionDescriptor(9, 0, "unexpected error");
    public static final ExceptionDescriptor _not_a_PDU = new ExceptionDescriptor(10, 0, "the value is not a PDU");
    public static final ExceptionDescriptor _rules_not_supp_err = new ExceptionDescriptor(11, 0, "the PDU does not support these encoding rules");
    public static final ExceptionDescriptor _unknown_type = new ExceptionDescriptor(12, 0, "unknown PDU type");
    public static final ExceptionDescriptor _coder_error = new ExceptionDescriptor(13, 0, "the open type value cannot be encoded");
    public static final ExceptionDescriptor _noencode = new ExceptionDescriptor(14, 0, "encoding is not available for this type");
    public static final ExceptionDescriptor _nodecode = new ExceptionDescriptor(15, 0, "decoding is not available for this type");
    public static final ExceptionDescriptor _relay_error = new ExceptionDescriptor(16, 0, "an unknown extension cannot be relayed");

    // Encoding and decoding errors; 17 also stands for the codes 66 to 83.
    public static final ExceptionDescriptor _inval_enc = new ExceptionDescriptor(17, 0, "invalid encoding");
    /**
     * Codes 17 to 37 are numbered in one block, while the specific invalid-encoding kinds sit
     * apart at 66 to 83.
     */
    public static final ExceptionDescriptor _tag_mismatch = new ExceptionDescriptor(18, 0, "tag mismatch");
    public static final ExceptionDescriptor _unknown_field = new ExceptionDescriptor(19, 0, "unknown field or alternative");
    public static final ExceptionDescriptor _field_omit = new ExceptionDescriptor(20, 0, "mandatory field is missing");
    public static final ExceptionDescriptor _field_repeat = new ExceptionDescriptor(21, 0, "field occurs more than once");
    public static final ExceptionDescriptor _bad_choice = new ExceptionDescriptor(22, 0, "invalid CHOICE alternative");
    public static final ExceptionDescriptor _zero_length_OpenType = new ExceptionDescriptor(23, 0, "the open type has neither an encoding nor a value to encode");
    public static final ExceptionDescriptor _oer_not_implemented = new ExceptionDescriptor(24, 0, "not supported by the OER coder");
    public static final ExceptionDescriptor _int_too_long = new ExceptionDescriptor(25, 0, "integer value too large");
    public static final ExceptionDescriptor _UTF8_bad_conversion = new ExceptionDescriptor(26, 0, "character cannot be converted to UTF-8");
    public static final ExceptionDescriptor _bad_UTF8_char = new ExceptionDescriptor(27, 0, "invalid UTF-8 character");
    public static final ExceptionDescriptor _bad_time = new ExceptionDescriptor(28, 0, "invalid time value");
    public static final ExceptionDescriptor _bad_der_time = new ExceptionDescriptor(29, 0, "DER requires a UTC time value (ending in Z)");
    public static final ExceptionDescriptor _inval_dec_real = new ExceptionDescriptor(30, 0, "invalid decimal REAL value");
    /**
     * The printer reports an unset MixedReal with this message. PrintValueTest expects "P"
     * followed by "031: the REAL value is not set" inside a debug comment.
     */
    public static final ExceptionDescriptor _inval_mixed_real = new ExceptionDescriptor(31, 0, "the REAL value is not set");
    /**
     * The three decimal REAL forms use consecutive codes: NR1 is 32, NR2 is 33 and NR3 is 34.
     */
    public static final ExceptionDescriptor _inval_nr1 = new ExceptionDescriptor(32, 0, "invalid NR1 form of decimal REAL");
    public static final ExceptionDescriptor _inval_nr2 = new ExceptionDescriptor(33, 0, "invalid NR2 form of decimal REAL");
    public static final ExceptionDescriptor _inval_nr3 = new ExceptionDescriptor(34, 0, "invalid NR3 form of decimal REAL");
    public static final ExceptionDescriptor _no_dec_dig = new ExceptionDescriptor(35, 0, "decimal REAL has no digits");
    public static final ExceptionDescriptor _no_exp_dig = new ExceptionDescriptor(36, 0, "exponent of decimal REAL has no digits");
    public static final ExceptionDescriptor _real_too_large = new ExceptionDescriptor(37, 0, "REAL value too large to be represented");

    // Constraint violations.
    public static final ExceptionDescriptor _sizeConstraint = new ExceptionDescriptor(38, 0, "size constraint violated");
    /**
     * Constraint reasons run from 38 to 47, directly after the last coding reason at 37.
     */
    public static final ExceptionDescriptor _oPA_constraint = new ExceptionDescriptor(39, 0, "permitted alphabet constraint violated");
    public static final ExceptionDescriptor _valueRange = new ExceptionDescriptor(40, 0, "value range constraint violated");
    public static final ExceptionDescriptor _singleValue = new ExceptionDescriptor(41, 0, "single value constraint violated");
    public static final ExceptionDescriptor _pattern_constraint = new ExceptionDescriptor(42, 0, "pattern constraint violated");
    public static final ExceptionDescriptor _property_settings_constraint = new ExceptionDescriptor(43, 0, "property settings constraint violated");
    public static final ExceptionDescriptor _duration_range_constraint = new ExceptionDescriptor(44, 0, "duration range constraint violated");
    public static final ExceptionDescriptor _timepoint_range_constraint = new ExceptionDescriptor(45, 0, "time point range constraint violated");
    public static final ExceptionDescriptor _recurrence_range_constraint = new ExceptionDescriptor(46, 0, "recurrence range constraint violated");
    /**
     * Code 47 is kept apart from 46, so an unlimited recurrence can be told from a recurrence that
     * is merely out of range.
     */
    public static final ExceptionDescriptor _recurrence_range_constraint_unlim = new ExceptionDescriptor(47, 0, "recurrence range constraint violated by an unlimited recurrence");

    // XML errors.
    public static final ExceptionDescriptor _xml_start_tag_expected = new ExceptionDescriptor(48, 0, "XML start tag expected");
    /**
     * XML reasons run from 48 to 61. No descriptor here uses codes 62 to 65, so the next block
     * starts at 66.
     */
    public static final ExceptionDescriptor _xml_end_tag_expected = new ExceptionDescriptor(49, 0, "XML end tag expected");
    public static final ExceptionDescriptor _xml_empty_tag_expected = new ExceptionDescriptor(50, 0, "XML empty-element tag expected");
    public static final ExceptionDescriptor _xml_start_tag_or_empty_tag_expected = new ExceptionDescriptor(51, 0, "XML start tag or empty-element tag expected");
    public static final ExceptionDescriptor _xml_tags_mismatch = new ExceptionDescriptor(52, 0, "XML end tag does not match the start tag");
    public static final ExceptionDescriptor _xml_bad_tag = new ExceptionDescriptor(53, 0, "malformed XML tag");
    public static final ExceptionDescriptor _xml_inv_ch_seq = new ExceptionDescriptor(54, 0, "invalid XML character reference");
    public static final ExceptionDescriptor _xml_invalid_bin_digit = new ExceptionDescriptor(55, 0, "invalid binary digit");
    public static final ExceptionDescriptor _xml_invalid_hex_digit = new ExceptionDescriptor(56, 0, "invalid hexadecimal digit");
    public static final ExceptionDescriptor _xml_invalid_bool = new ExceptionDescriptor(57, 0, "invalid BOOLEAN value");
    public static final ExceptionDescriptor _xml_invalid_oid = new ExceptionDescriptor(58, 0, "invalid OBJECT IDENTIFIER value");
    public static final ExceptionDescriptor _xml_item_mismatch = new ExceptionDescriptor(59, 0, "unexpected XML item");
    public static final ExceptionDescriptor _xml_cxer_restriction = new ExceptionDescriptor(60, 0, "not allowed in canonical XER");
    public static final ExceptionDescriptor _xml_list_ws = new ExceptionDescriptor(61, 0, "white space inside an XML list item");

    // Kinds of invalid encoding, reported as 17 by the encoder and decoder exceptions.
    public static final ExceptionDescriptor _tag_long_nec = new ExceptionDescriptor(66, 0, "tag encoded in more octets than necessary");
    /**
     * These kinds keep their own numbers in this class, so getStatusCode returns 67 for
     * _tag_too_long. Nothing here turns them into 17; that happens only where an exception takes
     * the descriptor.
     */
    public static final ExceptionDescriptor _tag_too_long = new ExceptionDescriptor(67, 0, "tag number too large");
    public static final ExceptionDescriptor _length_too_long = new ExceptionDescriptor(68, 0, "length too large");
    public static final ExceptionDescriptor _int_len_too_long = new ExceptionDescriptor(69, 0, "integer encoding has too many octets");
    public static final ExceptionDescriptor _int_long_nec = new ExceptionDescriptor(70, 0, "integer encoded in more octets than necessary");
    public static final ExceptionDescriptor _indef_len_prim = new ExceptionDescriptor(71, 0, "indefinite length in a primitive encoding");
    public static final ExceptionDescriptor _expec_eoc = new ExceptionDescriptor(72, 0, "end-of-contents octets expected");
    public static final ExceptionDescriptor _non_std_eoc = new ExceptionDescriptor(73, 0, "end-of-contents octets with a nonzero length");
    public static final ExceptionDescriptor _inconsis_len = new ExceptionDescriptor(74, 0, "length inconsistent with the enclosed segments");
    public static final ExceptionDescriptor _expec_prim_fnd_constr = new ExceptionDescriptor(75, 0, "primitive encoding expected, constructed found");
    public static final ExceptionDescriptor _bit_str_comp = new ExceptionDescriptor(76, 0, "unused bits in a BIT STRING segment other than the last");
    public static final ExceptionDescriptor _extra_bits = new ExceptionDescriptor(77, 0, "invalid number of unused bits in BIT STRING");
    public static final ExceptionDescriptor _nonzero_pad_bits_1 = new ExceptionDescriptor(78, 0, "nonzero unused bits at the end of BIT STRING");
    public static final ExceptionDescriptor _wrong_padding_bit = new ExceptionDescriptor(79, 0, "nonzero padding bits");
    public static final ExceptionDescriptor _exp_long_nec = new ExceptionDescriptor(80, 0, "REAL exponent encoded in more octets than necessary");
    public static final ExceptionDescriptor _exp_too_long = new ExceptionDescriptor(81, 0, "REAL exponent too large");
    public static final ExceptionDescriptor _real_long_zero = new ExceptionDescriptor(82, 0, "REAL zero not encoded as empty contents");
    /**
     * Code 83 is the last invalid-encoding kind, and the JSON reasons continue at 84 with no gap.
     */
    public static final ExceptionDescriptor _undef_enc = new ExceptionDescriptor(83, 0, "reserved or unsupported REAL encoding form");

    // JSON errors.
    public static final ExceptionDescriptor _json_unexpected_token = new ExceptionDescriptor(84, 0, "unexpected JSON token");
    /**
     * JSON reasons take 84 to 91. No descriptor uses 92 to 99, and the activation reasons start at
     * 100.
     */
    public static final ExceptionDescriptor _json_unrecognized_escape = new ExceptionDescriptor(85, 0, "unrecognized escape sequence in JSON string");
    public static final ExceptionDescriptor _json_odd_hstring = new ExceptionDescriptor(86, 0, "odd number of hexadecimal digits");
    public static final ExceptionDescriptor _json_bad_hstring = new ExceptionDescriptor(87, 0, "invalid hexadecimal digit");
    public static final ExceptionDescriptor _json_invalid_integer = new ExceptionDescriptor(88, 0, "invalid JSON integer");
    public static final ExceptionDescriptor _json_invalid_real = new ExceptionDescriptor(89, 0, "invalid JSON REAL value");
    public static final ExceptionDescriptor _json_invalid_bit_string = new ExceptionDescriptor(90, 0, "invalid JSON BIT STRING value");
    public static final ExceptionDescriptor _json_invalid_octet_string = new ExceptionDescriptor(91, 0, "invalid JSON OCTET STRING value");

    // Project activation.
    public static final ExceptionDescriptor _uae = new ExceptionDescriptor(100, 0, "the project is not activated");
    /**
     * _uae and _uae1 have identical text and differ only in code, 100 against 101, so only
     * getStatusCode tells them apart. The refusals checked in the tests use 100.
     */
    public static final ExceptionDescriptor _uae1 = new ExceptionDescriptor(101, 0, "the project is not activated");
    public static final ExceptionDescriptor _uae2 = new ExceptionDescriptor(102, 0, "the native runtime library could not be loaded");
    /**
     * Code 103 is the highest here, and no descriptor carries flags in this block.
     */
    public static final ExceptionDescriptor _expired = new ExceptionDescriptor(103, 0, "the license of the project has expired");
}
