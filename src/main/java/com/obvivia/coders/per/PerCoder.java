package com.obvivia.coders.per;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.UNSIGNED;
import com.obvivia.coders.BitsetInputBitStream;
import com.obvivia.coders.ByteArrayInputBitStream;
import com.obvivia.coders.ByteArrayOutputBitStream;
import com.obvivia.coders.ByteBufferInputBitStream;
import com.obvivia.coders.ByteBufferOutputBitStream;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.coders.per.debug.PerTracer;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * <b>PER</b> (Packed Encoding Rules, ITU-T X.691) coder that converts a
 * value of an ASN.1 abstract type into a compact (packed) bit string and
 * back, according to a given type definition.
 *
 * @see com.obvivia.asn1.ASN1Project
 */
public final  class PerCoder extends Coder {

  //**************************************************************

  /**
   * 16K, the fragment size unit.
   */
  public static final int c16K = 16384;
  /**
   * 32K.
   */
  public static final int c32K = 32768;
  /**
   * 48K.
   */
  public static final int c48K = 49152;
  /**
   * 64K, the max fragment size.
   */
  public static final int c64K = 65536;

  //**************************************************************
  //* protected members
  //**************************************************************

  protected static final long cSIGNED_OVERFLOW_MASK = 0xFF80000000000000L;
  /**
   * Overflow masks for building a long from octets: the signed mask covers the top nine bits, this
   * one the top eight. They are tested before every shift by 8 in the binary integer decoders.
   */
  protected static final long cUNSIGNED_OVERFLOW_MASK = 0xFF00000000000000L;

  //**************************************************************
  //* Variant values
  //**************************************************************

  /**
   * Encoding variant flag that tells the coder to use the unaligned PER
   * variant. Corresponds to bit 0 in the variant mask.
   */
  protected static final int UNALIGNED = 1;

  /**
   * CANONICAL encoding variant flag enables CPER. Corresponds to bit 2 in
   * the variant mask.
   */
  protected static final int CANONICAL = 4;
  /**
   * Base value of the PER encoding variants.
   */
  protected static final int BASE = 10;

  /**
   * Encoding variant: PER, aligned.
   */
  public static final int PER_ALIGNED = 0xA;

  /**
   * Name of the aligned PER coder.
   */
  public static final String PER_ALIGNED_CODER = "Packed Encoding Rules (" + "PER - Aligned) Coder";

  /**
   * Encoding variant: PER, unaligned.
   */
  public static final int PER_UNALIGNED = 0xB;

  /**
   * Name of the unaligned PER coder.
   */
  public static final String PER_UNALIGNED_CODER = "Packed Encoding Rules (" + "PER - Unaligned) Coder";

  /**
   * Encoding variant: canonical PER, aligned.
   */
  public static final int CPER_ALIGNED = 0xE;

  /**
   * Name of the aligned canonical PER coder.
   */
  public static final String CPER_ALIGNED_CODER = "Canonical Packed Encoding Rules (" + "CPER - Aligned) Coder";

  /**
   * Encoding variant: canonical PER, unaligned.
   */
  public static final int CPER_UNALIGNED = 0xF;

  /**
   * Name of the unaligned canonical PER coder.
   */
  public static final String CPER_UNALIGNED_CODER = "Canonical Packed Encoding Rules (" + "CPER - Unaligned) Coder";

  //**************************************************************
  //* Default Options and Variant
  //**************************************************************
  /**
   * Initial default variant. The default variant is initially set to ALIGNED
   * variant.
   *
   */
  protected static final int DEFAULT_VARIANT = PER_ALIGNED;

  /**
   * Initial default options. No options are set.
   */
  protected static final int DEFAULT_OPTIONS = 0;

  //**************************************************************
  //* Compatibility Flags
  //**************************************************************
  /**
   * Initial default compatibility flags. No flags are set.
   */
  protected static final int DEFAULT_COMPATIBILITY = 0;

  /**
   * Compatibility flag for time types and wide character strings.
   */
  public static final int COMPAT_V412_TIME_AND_WIDE_CHAR_STRINGS = 0x00000001;

  /**
   * Compatibility flag: truncate zero seconds from GeneralizedTime.
   */
  public static final int COMPAT_TRUNCATE_0_SECONDS_FROM_GENERALIZED_TIME = 0x00000002;

  /**
   * Compatibility flag: truncate zero seconds from UTCTime.
   */
  public static final int COMPAT_TRUNCATE_0_SECONDS_FROM_UTC_TIME = 0x00000004;

  /**
   * Compatibility flag for extended unrestricted character strings.
   */
  public static final int COMPAT_EXTENDED_UNRESTRICTED_CHAR_STRINGS = 0x00000008;

  /**
   * Compatibility flag: allow zero-length open type strings.
   */
  public static final int COMPAT_ALLOW_ZERO_LENGTH_OPENTYPE_STRINGS = 0x00000010;

  /**
   * Compatibility flag: pack wide strings.
   */
  public static final int COMPAT_PACK_WIDE_STRINGS = 0x00000020;

  /**
   * Compatibility flag for the old handling of extended restricted known
   * multiplier character strings.
   */
  public static final int COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING = 0x00000040;

  /**
   * Compatibility flag for the INTERVAL fraction range 1..999.
   */
  public static final int COMPAT_INTERVAL_FRACTION_1_999 = 0x00000080;

  /**
   * Mask of all valid compatibility flags (bits 0..7).
   */
  protected static final int cVALID_COMPATIBILITY_FLAGS = 0xFF;

  //**************************************************************
  //* static variables
  //**************************************************************
  static int cDefaultVariant = DEFAULT_VARIANT;

  /**
   * Process-wide defaults, changed by the static setters and read by coders created afterwards.
   */
  static int cDefaultOptions = DEFAULT_OPTIONS;

  static int cDefaultCompatibility = DEFAULT_COMPATIBILITY;

  //**************************************************************
  //* members
  //**************************************************************

  //
  // used to read from an instance of the java.io.InputStream
  //
  InputBitStream mInputBitStream = null;

  //
  // used to read from an instance of the java.nio.ByteBuffer
  //
  ByteBufferInputBitStream mByteBufferInputBitStream = null;

  // used to write to an instance of the java.io.OutputStream

  OutputBitStream mOutputBitStream = null;

  // used to write to an instance of the java.nio.ByteBuffer

  ByteBufferOutputBitStream mByteBufferOutputBitStream = null;

  // number of padding bits reported by getNumberOfPaddingBits()

  int mNumberOfPaddingBits = 0;

  // The mIncrement represents how many bytes the input buffer
  // will grow when all bits of the buffer will be consumed.
  // if the increment is negative, then it represents a percentage
  // of the current size by which the buffer will grow.
  // The default increment is zero, which means that the input
  // buffer will grow as needed only.
  int mIncrement = 0;

  // This value represents how many bytes to initially allocate
  // for the buffer that will be used during decoding.
  int mBufferSize;

  // The input buffer returned by getInputBuffer(), allocated lazily.
  byte mBuffer[];

  // width in bits of the last coded whole number and whether it was
  // preceded by a length determinant
  private int mNumberWidth;

  private boolean mNumberLengthEncoded;

  //**************************************************************
  //* constuctors
  //**************************************************************

  /**
   * Creating instances of this class directly is not possible.
   */
  protected PerCoder() {
    super();

    // Optional growth step for decode buffers. "N" means N bytes, "NK"/"Nk" N*1024 and "NM"/"Nm"
    // N*1024*1024. "N%" is stored as -N and means N percent of the current size. Examples: "64K"
    // -> 65536, "25%" -> -25. Non-positive or unparsable values leave the step at 0, meaning grow
    // only by what is needed.
    String lib_prop = System.getProperty("com.obvivia.per.in.incr");

    if (lib_prop != null) {
      try {
        boolean is_percentage = lib_prop.endsWith("%");
        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (is_percentage || k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int incr = Integer.parseInt(lib_prop);
        if (incr > 0)
          mIncrement = is_percentage ? -incr : incr * k;
      } catch (NumberFormatException e) {
        // Ignore
      }
    }

    mBufferSize = 0;
    mBuffer = null;

    // Optional initial size for the buffer returned by getInputBuffer(), with the same K/M
    // suffixes; a percent suffix is not accepted. A value of 0 means no buffer is preallocated.
    lib_prop = System.getProperty("com.obvivia.per.in.bufsize");

    if (lib_prop != null) {
      try {

        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int size = Integer.parseInt(lib_prop);
        if (size > 0)
          mBufferSize = size * k;
      } catch (NumberFormatException e) {
        // Ignore
      }
    }

    // The per-value state for numbers, fragments, INTERVAL parts and presence counting starts
    // cleared. The encode and decode helpers overwrite it before callers read it.
    mNumberWidth = 0;
    mNumberLengthEncoded = false;
    mMoreFragments = false;
    mFragmentFactor = 0;
    mIntervalEndPoint = 0;
    mSign = 0;
    mHours = 0;
    mMinutes = 0;
    mPresenceCount = 0;

  }

  /**
   * Constructor.
   *
   * @param pro the ASN.1 project
   */
  public PerCoder(ASN1Project pro) {
    super(pro);

    // Same property parsing as in the other constructors: a percent suffix becomes a negative
    // increment and K/M multiply the number.
    String lib_prop = System.getProperty("com.obvivia.per.in.incr");

    if (lib_prop != null) {
      try {
        boolean is_percentage = lib_prop.endsWith("%");
        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (is_percentage || k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int incr = Integer.parseInt(lib_prop);
        if (incr > 0)
          mIncrement = is_percentage ? -incr : incr * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mBufferSize = 0;
    mBuffer = null;

    lib_prop = System.getProperty("com.obvivia.per.in.bufsize");

    if (lib_prop != null) {
      try {

        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int size = Integer.parseInt(lib_prop);
        if (size > 0)
          mBufferSize = size * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mNumberWidth = 0;
    mNumberLengthEncoded = false;
    mMoreFragments = false;
    mFragmentFactor = 0;
    mIntervalEndPoint = 0;
    mSign = 0;
    mHours = 0;
    mMinutes = 0;
    mPresenceCount = 0;

  }

  /**
   * Constructor.
   *
   * @param pro the ASN.1 project
   * @param variant the encoding variant
   * @param options the coder options
   * @param compatibility the compatibility flags
   */
  public PerCoder(ASN1Project pro, int variant, int options, int compatibility) {
    super(pro, variant, options, compatibility);

    // Read the com.obvivia.per.in.incr and com.obvivia.per.in.bufsize system properties
    // to initialize the values of the mIncrement and the mBufferSize fields.

    String lib_prop = System.getProperty("com.obvivia.per.in.incr");

    if (lib_prop != null) {
      try {
        // A trailing "%" or a K/M suffix is stripped before parsing; unparsable input is ignored.
        boolean is_percentage = lib_prop.endsWith("%");
        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (is_percentage || k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int incr = Integer.parseInt(lib_prop);
        if (incr > 0)
          mIncrement = is_percentage ? -incr : incr * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mBufferSize = 0;
    mBuffer = null;

    lib_prop = System.getProperty("com.obvivia.per.in.bufsize");

    if (lib_prop != null) {
      try {

        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int size = Integer.parseInt(lib_prop);
        if (size > 0)
          mBufferSize = size * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mNumberWidth = 0;
    mNumberLengthEncoded = false;
    mMoreFragments = false;
    mFragmentFactor = 0;
    mIntervalEndPoint = 0;
    mSign = 0;
    mHours = 0;
    mMinutes = 0;
    mPresenceCount = 0;

  }

  /**
   * Constructor.
   *
   * @param coder the original parent coder
   */
  public PerCoder(Coder coder) {
    super(coder);

    // Read the com.obvivia.per.in.incr and com.obvivia.per.in.bufsize system properties
    // to initialize the values of the mIncrement and the mBufferSize fields.

    String lib_prop = System.getProperty("com.obvivia.per.in.incr");

    if (lib_prop != null) {
      try {
        // Same increment parsing as in the other constructors.
        boolean is_percentage = lib_prop.endsWith("%");
        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (is_percentage || k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int incr = Integer.parseInt(lib_prop);
        if (incr > 0)
          mIncrement = is_percentage ? -incr : incr * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mBufferSize = 0;
    mBuffer = null;

    lib_prop = System.getProperty("com.obvivia.per.in.bufsize");

    if (lib_prop != null) {
      try {

        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int size = Integer.parseInt(lib_prop);
        if (size > 0)
          mBufferSize = size * k;
      } catch (NumberFormatException e) {
        /* Ignore */}
    }

    mNumberWidth = 0;
    mNumberLengthEncoded = false;
    mMoreFragments = false;
    mFragmentFactor = 0;
    mIntervalEndPoint = 0;
    mSign = 0;
    mHours = 0;
    mMinutes = 0;
    mPresenceCount = 0;

  }

  /**
   * Constructor.
   *
   * @param coder the original parent coder
   * @param variant the encoding variant to set
   * @param compact if true, coder option 128 is set
   */
  public PerCoder(Coder coder, int variant, boolean compact) {
    super(coder);

    // Read the com.obvivia.per.in.incr and com.obvivia.per.in.bufsize system properties
    // to initialize the values of the mIncrement and the mBufferSize fields.

    String lib_prop = System.getProperty("com.obvivia.per.in.incr");

    if (lib_prop != null) {
      try {
        // Same increment parsing as in the other constructors.
        boolean is_percentage = lib_prop.endsWith("%");
        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (is_percentage || k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int incr = Integer.parseInt(lib_prop);
        if (incr > 0)
          mIncrement = is_percentage ? -incr : incr * k;
      } catch (NumberFormatException e) {
        /*Ignore*/ }
    }

    mBufferSize = 0;
    mBuffer = null;

    lib_prop = System.getProperty("com.obvivia.per.in.bufsize");

    if (lib_prop != null) {
      try {

        int k;
        if (lib_prop.endsWith("M") || lib_prop.endsWith("m"))
          k = 1024 * 1024;
        else if (lib_prop.endsWith("K") || lib_prop.endsWith("k"))
          k = 1024;
        else
          k = 1;
        if (k != 1)
          lib_prop = lib_prop.substring(0, lib_prop.length() - 1);
        int size = Integer.parseInt(lib_prop);
        if (size > 0)
          mBufferSize = size * k;
      } catch (NumberFormatException e) {
        /*Ignore*/ }
    }

    mNumberWidth = 0;
    mNumberLengthEncoded = false;
    mMoreFragments = false;
    mFragmentFactor = 0;
    mIntervalEndPoint = 0;
    mSign = 0;
    mHours = 0;
    mMinutes = 0;
    mPresenceCount = 0;
    // Runs after super(coder), so the given variant replaces the one taken from the parent coder.
    setVariant(variant);
    // Option 128 is only ever turned on here, never cleared.
    if (compact) {
      setOption(128);
    }
  }

  //**************************************************************
  //* overridden methods from <em>Coder</em>
  //**************************************************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected int validOptions() {
    return getValidOptions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int validCompatibilityOptions() {
    return getValidCompatibilityOptions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean validVariant(int var) {
    return isValidVariant(var);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int defaultVariant() {
    return getDefaultVariant();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int defaultOptions() {
    return getDefaultOptions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int defaultCompatibility() {
    return getDefaultCompatibility();
  }

  //**************************************************************

  /**
   * Return true if ALIGNED variant.
   *
   * @return true if ALIGNED variant.
   * @see #changeTo
   * @see #revertTo
   */
  public final boolean isAligned() {
    // Bit 0 of the variant selects unaligned, so PER_ALIGNED (0xA) and CPER_ALIGNED (0xE) are
    // aligned. The variants are BASE plus flags: 10, 10+1, 10+4, 10+5.
    return (mVariant & UNALIGNED) == 0;
  }

  /**
   * Returns true if a canonical variant is used.
   *
   * @return true if is canonical, false otherwise.
   */
  public final boolean isCanonical() {
    return (mVariant & CANONICAL) != 0;
  }

  /**
   * Set ALIGNED variant.
   *
   * @param aligned true for set IS ALIGNED variant.
   */
  @Deprecated
  public final void setAligned(boolean aligned) {
    // Only bit 0 changes; the canonical bit is kept.
    mVariant = aligned ? mVariant & ~UNALIGNED : mVariant | UNALIGNED;
  }

  //**************************************************************

  /**
   * Changes the encoding variant and optionally sets coder option 128.
   *
   * @param variant - Must be one of the following constants:
   *                PER_ALIGNED, PER_UNALIGNED, CPER_ALIGNED, or CPER_UNALIGNED
   * @param compactInterval - if true and option 128 is not set yet, it is set.
   * @return the previous encoding variant; its highest bit is set when option
   *         128 was set by this call. Pass it to {@link #revertTo}.
   *
   * @see #revertTo
   */
  public int changeTo(int variant, boolean compactInterval) {
    int old_variant = mVariant;
    // The sign bit of the returned value records that this call turned option 128 on, so that
    // revertTo turns it off again. When the option was already set, it is left alone on revert.
    if (compactInterval && !getOption(128)) {
      old_variant |= Integer.MIN_VALUE;
      setOption(128);
    }
    setVariant(variant);
    return old_variant;
  }

  //**************************************************************

  /**
   * This method is complementary to the
   * {@link #changeTo(int,boolean)} method.
   * It can be used to revert the changes made by the {@code changeTo}
   * method to the previously assigned encoding variant. The value returned by
   * the {@code changeTo} method shall be used as the value of the {@code
   * variant} parameter of the {@code revertTo} method.
   * @param variant the value returned by {@code changeTo}
   *
   */
  public void revertTo(int variant) {

    if ((variant & Integer.MIN_VALUE) != 0) {
      // 0x80 is option 128. changeTo marks only calls that found it clear, so toggling it here
      // clears it.
      mOptions ^= 0x80;
      // The marker bit must be stripped first, or setVariant would see a negative variant.
      variant &= Integer.MAX_VALUE;

    }

    setVariant(variant);

  }

  //**************************************************************

  /**
   * This method is used internally by the coding library classes.
   *
   * @param input   alignment stream
   * @return Number of skipped bits
   */
  public final int align(InputBitStream input) throws java.io.IOException, com.obvivia.coders.DecoderException {
    int bits_to_skip = 0;
    if (isAligned()) {
      if (isStrictCodingEnabled()) {
        // -1 reports a non-zero padding bit. In the unaligned variant nothing is skipped and 0 is
        // returned.
        bits_to_skip = input.skipAndCheckPaddingBits();
        if (bits_to_skip == -1)
          throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null, "");
      } else {
        bits_to_skip = input.skipPaddingBits();
      }
    }
    return bits_to_skip;
  }

  //**************************************************************

  /**
   * This method is used internally by the coding library classes.
   *
   * @param output   alignment stream
   *
   * @return the number of added padding bits.
   */
  public final int align(OutputBitStream output) throws java.io.IOException {
    // Only the aligned variant pads to an octet boundary; the unaligned variant adds nothing.
    return isAligned() ? output.writePaddingBits() : 0;
  }

  //**************************************************************

  /**
   * This method is used internally by the coding library classes.
   *
   * @return The number of bits of the last encoded or decoded whole number.
   */
  public final int numberWidth() {
    return mNumberWidth;
  }

  //**************************************************************

  /**
   * This method is used internally by the coding library classes.
   *
   * @return {@code true} if number width has the length determinant included,
   * otherwise return {@code false}
   */
  public final boolean numberLengthEncoded() {
    return mNumberLengthEncoded;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   int value.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeConstrainedWholeNumber(long value, long lb, long ub, OutputBitStream output)
          throws com.obvivia.coders.EncoderException, java.io.IOException {

    long range_of_values = ub - lb + 1;
    long diff = value - lb;
    int number_of_bytes;
    int n;
    int num_bits = 0;

    // (10.5.5) There is only one possible value. No bits are needed.
    //
    if (range_of_values == 1) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return num_bits;
    }

    if (isAligned()) {
      // (10.5.7.1) The range is within the values 2..255. Encode using
      // the minimum number of bits needed to represent the range.
      if (range_of_values > 1 && range_of_values < 256L) {
        // Aligned range 2..255: a bit-field just wide enough for range - 1, with no alignment.
        // Example: range 5 needs numBits(4) = 3 bits.
        num_bits = numBits(range_of_values - 1L);
        output.writeBits((int) diff, num_bits);
        mNumberWidth = num_bits;
      }

      // (10.5.7.2) The range is 256 values. encode a single field with one
      // octet (no length determinant is encoded.
      //
      else if (range_of_values == 256L) {
        // A range of exactly 256 is one octet-aligned octet, so the padding bits count toward the
        // returned length.
        num_bits += this.align(output);
        num_bits += 8;
        output.write((int) diff);
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536. Encode the
      // range in two octets (no length determinant encoded).
      //
      else if (range_of_values > 256L && range_of_values <= 65536L) {
        // Ranges 257..64K use two aligned octets, high octet first. Example: diff 300 is written
        // as 0x01, 0x2C.
        num_bits += this.align(output);
        num_bits += 16;
        output.write((int) (diff >>> 8));
        output.write((int) diff);
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536. Encode
      // as a length determinant followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values - 1L);

        // number_of_bytes is the minimum number of bytes needed
        // to represent the given value that has to be encoded.

        number_of_bytes = numOctets(diff);

        // A zero offset still takes one content octet, because the determinant lower bound is 1.
        if (number_of_bytes == 0)
          number_of_bytes = 1;

        num_bits += encodeLengthDeterminant(number_of_bytes, 1, n, output);

        // The length determinant of a number must not be fragmented.
        if (this.moreFragments())
          throw new com.obvivia.coders.EncoderException(ExceptionDescriptor._int_too_long, null, value);
        num_bits += this.align(output);

        num_bits += this.encodeBinaryInteger(diff, number_of_bytes, output);

        // Callers read the width and the determinant flag via numberWidth() and
        // numberLengthEncoded(), so every path sets both.
        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;
        return num_bits;
      }
    } else {
      // Unaligned: write the offset in the minimum number of bits.
      int value_width = n = numBits(range_of_values - 1);
      num_bits += n;

      // write whole octets first, starting from the most significant ones
      while (n > 8) {
        n -= 8;
        output.write((int) (diff >>> n));
      }
      if (n > 0)
        output.writeBits((int) diff, n);
      mNumberWidth = value_width;
    }
    mNumberLengthEncoded = false;
    return num_bits;

  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   BigInteger value that fits between ub and lb inclusively.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeConstrainedHugeWholeNumber(BigInteger value, BigInteger lb, BigInteger ub, OutputBitStream output)
          throws com.obvivia.coders.EncoderException, java.io.IOException {

    BigInteger range_of_values = ub.subtract(lb).add(cBigOne);
    BigInteger diff = value.subtract(lb);
    int number_of_bytes;
    int n;
    int num_bits = 0;

    // (10.5.5) There is only one possible value. No bits are needed.
    //
    if (range_of_values.compareTo(cBigOne) == 0) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return num_bits;
    }

    if (isAligned()) {
      // (10.5.7.1) The range is within the values 2..255. Encode using
      // the minimum number of bits needed to represent the range.
      if (range_of_values.compareTo(cBigOne) == 1 && range_of_values.compareTo(cBig256) == -1) {
        num_bits = numBits(range_of_values.longValue() - 1L);
        output.writeBits(diff.intValue(), num_bits);
        mNumberWidth = num_bits;
      }

      // (10.5.7.2) The range is 256 values. encode a single field with one
      // octet (no length determinant is encoded.
      //
      else if (range_of_values.compareTo(cBig256) == 0) {
        num_bits += this.align(output);
        num_bits += 8;
        output.write(diff.intValue());
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536. Encode the
      // range in two octets (no length determinant encoded).
      //
      else if (range_of_values.compareTo(cBig256) == 1 && (range_of_values.compareTo(cBig64K) == -1 || range_of_values.compareTo(cBig64K) == 0)) {
        num_bits += this.align(output);
        num_bits += 16;
        output.write(diff.intValue() >>> 8);
        output.write(diff.intValue());
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536. Encode
      // as a length determinant followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values.subtract(cBigOne));

        // number_of_bytes is the minimum number of bytes needed
        // to represent the given value that has to be encoded.

        number_of_bytes = numOctets(diff);

        if (number_of_bytes == 0)
          number_of_bytes = 1;

        num_bits += encodeLengthDeterminant(number_of_bytes, 1, n, output);

        // The length determinant of a number must not be fragmented.
        if (this.moreFragments())
          throw new com.obvivia.coders.EncoderException(ExceptionDescriptor._int_too_long, null, value.toString());
        num_bits += align(output);

        num_bits += this.encodeBinaryInteger(diff, number_of_bytes, output);

        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;
        return num_bits;
      }
    } else {

      int value_width = n = range_of_values.subtract(cBigOne).bitLength();

      num_bits += n;

      byte[] raw = diff.toByteArray();

      // Writes exactly n bits of diff, most significant first. raw may be shorter than the field
      // (offset < 0, missing high octets written as zeros) or one longer because of a sign octet
      // (offset skips it). Example: n = 10 and diff = 5 give raw = [5], offset -1: two zero bits,
      // then the octet 5. With n = 8 and diff = 200, raw = [0, 200], offset 1, and only 200 is
      // written.
      int number_of_octets = (n + 7) / 8;
      int offset = raw.length - number_of_octets;
      n = n % 8;

      // write the leading partial octet first
      if (n > 0) {
        // A negative offset means raw has no octet for this leading partial field, so it is
        // written as zeros.
        if (offset < 0) {
          output.writeBits(0, n);
          offset++;
        } else
          output.writeBits(raw[offset++], n);

        number_of_octets--;
      }

      // Any remaining missing high octets are zero octets, and each one reduces the count still to
      // be copied from raw.
      while (offset < 0) {
        output.write(0);
        offset++;
        number_of_octets--;
      }
      if (number_of_octets > 0)
        output.write(raw, offset, number_of_octets);
      mNumberWidth = value_width;
    }
    mNumberLengthEncoded = false;
    return num_bits;

  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @return The decoded BigInteger value.
   */
  public final BigInteger decodeConstrainedHugeWholeNumber(InputBitStream input, BigInteger lb, BigInteger ub) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    BigInteger range_of_values = ub.subtract(lb).add(cBigOne);

    int n;
    BigInteger result;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values.compareTo(cBigOne) == 0) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return lb;
    }

    if (isAligned()) {
      // (10.5.7.1) The range is within the values 2..255: the value
      // occupies the minimum number of bits needed to represent the range.
      if (range_of_values.compareTo(cBigOne) == 1 && range_of_values.compareTo(cBig256) == -1) {
        n = numBits(range_of_values.longValue() - 1L);
        result = BigInteger.valueOf(input.readBits(n));
        mNumberWidth = n;
      }

      // (10.5.7.2) The range is 256 values: a single octet.
      //
      else if (range_of_values.compareTo(cBig256) == 0) {
        this.align(input);
        result = BigInteger.valueOf(input.read());
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536: two octets.
      //
      else if (range_of_values.compareTo(cBig256) == 1 && (range_of_values.compareTo(cBig64K) == -1 || range_of_values.compareTo(cBig64K) == 0)) {
        this.align(input);
        // Two aligned octets, high octet first, give 0..65535.
        result = BigInteger.valueOf((input.read() << 8) + input.read());
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536: a length determinant
      // followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values.subtract(cBigOne));

        int number_of_bytes = decodeLengthDeterminant(input, 1, n);

        if (this.moreFragments())
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

        this.align(input);
        result = this.decodeNonNegativeHugeBinaryInteger(input, number_of_bytes);

        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;

        // The octets carry the offset from lb, so lb is added back.
        result = lb.add(result);
        return result;
      }
    } else {

      // ... read next n-bits long sequence
      int value_width = n = range_of_values.subtract(cBigOne).bitLength();

      // One extra leading octet stays zero, so new BigInteger(raw_value) always reads the bits as
      // a non-negative magnitude even when the top read bit is 1.
      byte[] raw_value = new byte[(n + 7) / 8 + 1];
      int offset = 1;
      n = n % 8;
      int number_of_bytes = raw_value.length - 1;

      // read the leading partial octet first
      if (n > 0) {
        // n is 1..7 here, so the bits fit in the one octet.
        raw_value[offset++] = (byte) input.readBits(n);
        number_of_bytes--;
      }

      if (number_of_bytes > 0)
        input.read(raw_value, offset, number_of_bytes);

      // the leading zero byte keeps the decoded value non-negative
      result = new BigInteger(raw_value);
      mNumberWidth = value_width;
    }

    mNumberLengthEncoded = false;

    result = lb.add(result);
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * <p>Skips a constrained huge whole number and its length determinant,
   * if any.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   */
  public final void skipConstrainedHugeWholeNumber(InputBitStream input, BigInteger lb, BigInteger ub) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    BigInteger range_of_values = ub.subtract(lb).add(cBigOne);

    int n;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values.compareTo(cBigOne) == 0) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return;
    }

    if (isAligned()) {
      // (10.5.7.1) The range is within the values 2..255: the value
      // occupies the minimum number of bits needed to represent the range.
      if (range_of_values.compareTo(cBigOne) == 1 && range_of_values.compareTo(cBig256) == -1) {
        n = numBits(range_of_values.longValue() - 1L);
        input.skipBits(n);
        mNumberWidth = n;
      }

      // (10.5.7.2) The range is 256 values: a single octet.
      //
      else if (range_of_values.compareTo(cBig256) == 0) {
        this.align(input);
        input.skip();
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536: two octets.
      //
      else if (range_of_values.compareTo(cBig256) == 1 && (range_of_values.compareTo(cBig64K) == -1 || range_of_values.compareTo(cBig64K) == 0)) {
        this.align(input);
        input.skip(2L);
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536: a length determinant
      // followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values.subtract(cBigOne));

        int number_of_bytes = decodeLengthDeterminant(input, 1, n);

        if (this.moreFragments())
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

        this.align(input);
        input.skip(number_of_bytes);

        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;
        return;
      }
    } else {

      // ... skip next n-bits long sequence
      int value_width = n = range_of_values.subtract(cBigOne).bitLength();

      int number_of_bytes = (n + 7) / 8;
      n = n % 8;

      // skip the leading partial octet first
      if (n > 0) {
        input.skipBits(n);
        number_of_bytes--;
      }

      if (number_of_bytes > 0)
        input.skip(number_of_bytes);

      mNumberWidth = value_width;
    }

    mNumberLengthEncoded = false;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Returns number of octets.
   *
   * @param nbr   BigInteger number of octets.
   * @return number of octets.
   */
  public final int numOctets(BigInteger nbr) {
    // bitLength excludes the sign, so this counts magnitude octets only: 255 -> 1 and 256 -> 2,
    // while toByteArray() may be one octet longer.
    return (nbr.bitLength() + 7) / 8;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value
   * @param n         number of bytes to write
   * @param output    output stream to write value to.
   * @return  the number of the encoded bits.
   */
  public final int encodeBinaryInteger(BigInteger value, int n, OutputBitStream output) throws java.io.IOException {
    // Get the twos complement signed byte array of the value
    //
    byte[] nv = value.toByteArray();

    // Write only the last n bytes
    int offset = nv.length - n;
    output.write(nv, offset, n);

    return n * 8;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decodes a non-negative huge binary integer of exactly n octets into a
   * BigInteger.
   *
   * @param input     bytes source.
   * @param n         number of octets in representation.
   *
   * @return BigInteger that represents this octet string.
   */
  public final BigInteger decodeNonNegativeHugeBinaryInteger(InputBitStream input, int n) throws com.obvivia.coders.DecoderException,
          java.io.IOException {
    BigInteger result = BigInteger.ZERO;

    if (n > 0) {
      byte b[] = new byte[n + 1];
      input.read(b, 1, n);
      // In strict mode a multi-octet value must be minimal.
      if (isStrictCodingEnabled() && b[1] == 0 && n > 1 && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
      result = new BigInteger(b);
      // Zero has the one-octet form 0x00, so a longer encoding of zero is refused unless relaxed
      // decoding is on.
      if (result.compareTo(BigInteger.ZERO) == 0 && n > 1 && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
    }
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   BigInteger value that is a non-negative whole number that
   *                is greater than or equal to the lower bound.
   * @param lb      lower bound.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeSemiconstrainedHugeWholeNumber(BigInteger value, BigInteger lb, OutputBitStream output)
          throws com.obvivia.coders.EncoderException, java.io.IOException {

    BigInteger diff = value.subtract(lb);

    int n = numOctets(diff);

    if (n == 0)
      n = 1;

    int len = encodeLengthDeterminant(n, output);

    // The length determinant of a number must not be fragmented.
    if (this.moreFragments())
      throw new EncoderException(ExceptionDescriptor._int_too_long, null, value.toString());
    len += this.align(output);

    len += this.encodeBinaryInteger(diff, n, output);

    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;
    return len;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input    InputBitStream
   * @param lb      Lower bound
   * @return decoded BigInteger value.
   */
  public final BigInteger decodeSemiconstrainedHugeWholeNumber(InputBitStream input, BigInteger lb) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    // -1 means no preceding fragment, so the fragment sequence check does not apply.
    int number_of_bytes = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    BigInteger result = decodeNonNegativeHugeBinaryInteger(input, number_of_bytes);
    result = lb.add(result);

    mNumberWidth = number_of_bytes * 8;
    mNumberLengthEncoded = true;
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * <p>Skips a semiconstrained huge whole number and its length determinant.
   *
   * @param input    InputBitStream
   * @param lb      Lower bound
   */
  public final void skipSemiconstrainedHugeWholeNumber(InputBitStream input, BigInteger lb) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    int number_of_bytes = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    input.skip(number_of_bytes);

    mNumberWidth = number_of_bytes * 8;
    mNumberLengthEncoded = true;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   BigInteger value to encode.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeUnconstrainedHugeWholeNumber(BigInteger value, OutputBitStream output) throws com.obvivia.coders.EncoderException,
          java.io.IOException {
    // Number of bytes used to hold 2's complement + 1 bit for sign
    int len = 0;
    int bitLen = value.bitLength();
    // BigInteger.bitLength excludes the sign bit, so bitLength/8 + 1 equals the length of
    // toByteArray(). Examples: 127 (bitLength 7) -> 1 octet, 128 (bitLength 8) -> 2, -129
    // (bitLength 8) -> 2. The offset in encodeBinaryInteger is therefore 0 here.
    int n = (bitLen / 8);

    // Add one byte for the sign
    n += 1;
    len += encodeLengthDeterminant(n, output);

    if (this.moreFragments())
      throw new EncoderException(ExceptionDescriptor._int_too_long, null, value.toString());
    len += this.align(output);
    len += this.encodeBinaryInteger(value, n, output);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
    return len;
  }

  /**
   * This method is used internally by the library classes.
   *
   * @param input    InputBitStream
   * @return decoded BigInteger value.
   */
  public final BigInteger decodeUnconstrainedHugeWholeNumber(InputBitStream input) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    BigInteger result = decode2sComplementHugeBinaryInteger(input, n);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
    return result;
  }

  /**
   * This method is used internally by the library classes.
   * <p>Skips an unconstrained huge whole number and its length determinant.
   *
   * @param input    InputBitStream
   */
  public final void skipUnconstrainedHugeWholeNumber(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    input.skip(n);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Returns bignum.
   *
   * @param input    bytes source.
   * @param n         number of bytes in representation.
   * @return  decoded BigInteger
   */
  public final BigInteger decode2sComplementHugeBinaryInteger(InputBitStream input, int n) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    BigInteger result = BigInteger.ZERO;

    if (n > 0) {
      byte[] b = new byte[n];
      input.read(b, 0, n);

      // The octets are the twos complement encoding of the number,
      // e.g. -5 is 1111 1011
      //
      result = new BigInteger(b);

      // A minimal two's complement form never starts with 0xFF followed by an octet with the top
      // bit set, or with 0x00 followed by one with it clear. Such a leading octet is redundant and
      // is refused unless relaxed decoding is on.
      if ((b[0] & 0x80) != 0) { // Negative number
        if (b[0] == -1) {
          if (n > 1) {
            if ((b[1] & 0x80) != 0) {
              if (!relaxedDecodingEnabled())
                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
            }
          }
        }
      } // Positive number
      else {
        if (b[0] == 0) {
          if (n > 1) {
            if ((b[1] & 0x80) == 0) {
              if (!relaxedDecodingEnabled())
                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
            }
          }
        }
      }
    }
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @return The decoded value.
   */
  public final long decodeConstrainedWholeNumber(InputBitStream input, long lb, long ub) throws com.obvivia.coders.DecoderException, java.io.IOException {

    long range_of_values = ub - lb + 1;

    long result = 0;
    int n, bit_width;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values == 1) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return lb;
    }

    if (this.isAligned()) {
      // (10.5.7.1) The range is within the values 2..255: the value
      // occupies the minimum number of bits needed to represent the range.
      if (range_of_values > 1 && range_of_values < 256L) {
        n = numBits(range_of_values - 1L);
        result = input.readBits(n);
        mNumberWidth = n;
      }

      // (10.5.7.2) The range is 256 values: a single octet.
      //
      else if (range_of_values == 256L) {
        this.align(input);
        result = input.read();
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536: two octets.
      //
      else if (range_of_values > 256L && range_of_values <= 65536L) {
        this.align(input);
        result = (input.read() << 8) + input.read();
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536: a length determinant
      // followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values - 1L);

        int number_of_bytes = decodeLengthDeterminant(input, 1, n);

        if (this.moreFragments())
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

        this.align(input);
        result = this.decodeNonNegativeBinaryInteger(input, number_of_bytes);
        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;

        // lb + result is computed in long arithmetic. A wrap past Long.MAX_VALUE makes the sum
        // smaller than lb, which is reported as numeric overflow.
        result = lb + result;
        if (result < lb)
          throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
        return result;
      }
    } else {

      // Mirrors the unaligned encoder: the field is read as whole octets, most significant first,
      // then the remaining n % 8 bits. Example: range 1000 gives 10 bits, one octet, then 2 bits.
      n = bit_width = numBits(range_of_values - 1);
      while (n >= 8) {
        n -= 8;
        result = (result << 8) + input.read();
      }
      if (n > 0)
        result = (result << n) + input.readBits(n);
      mNumberWidth = bit_width;
    }

    mNumberLengthEncoded = false;
    // Same wraparound test as in the length-prefixed branch, applied to the bit-field and octet
    // forms.
    result = lb + result;
    if (result < lb)
      throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * <p>Skips a constrained whole number and its length determinant, if any.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   */
  public final void skipConstrainedWholeNumber(InputBitStream input, long lb, long ub) throws com.obvivia.coders.DecoderException, java.io.IOException {

    long range_of_values = ub - lb + 1;

    int n, bit_width;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values == 1) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
    } else {
      if (this.isAligned()) {
        // (10.5.7.1) The range is within the values 2..255: the value
        // occupies the minimum number of bits needed to represent the range.
        if (range_of_values > 1 && range_of_values < 256L) {
          n = numBits(range_of_values - 1L);
          input.skipBits(n);
          mNumberWidth = n;
        }

        // (10.5.7.2) The range is 256 values: a single octet.
        //
        else if (range_of_values == 256L) {
          this.align(input);
          input.skip();
          mNumberWidth = 8;
        }

        // (10.5.7.3) The range is within the values 257..65536: two octets.
        //
        else if (range_of_values > 256L && range_of_values <= 65536L) {
          this.align(input);
          input.skip(2L);
          mNumberWidth = 16;
        }

        // (10.5.7.4) The range is bigger than 65536: a length determinant
        // followed by the value octets.
        else {
          // n is the minimum number of octets need to represent
          // the difference between ub and lb. i.e. the range.

          n = numOctets(range_of_values - 1L);

          int number_of_bytes = decodeLengthDeterminant(input, 1, n);

          if (this.moreFragments())
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

          this.align(input);
          input.skip(number_of_bytes);
          mNumberWidth = number_of_bytes * 8;
          mNumberLengthEncoded = true;
          return;
        }
      } else {

        n = bit_width = numBits(range_of_values - 1);
        while (n >= 8) {
          n -= 8;
          input.skip();
        }
        if (n > 0)
          input.skipBits(n);
        mNumberWidth = bit_width;
      }

      mNumberLengthEncoded = false;
    }
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @return The decoded value.
   */
  public final long decodeConstrainedWholeNumberU(InputBitStream input, long lb, long ub) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    // Unsigned variant: the overflow check compares the values as unsigned.

    long range_of_values = ub - lb + 1;

    long result = 0;
    int n, bit_width;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values == 1) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return lb;
    }

    if (this.isAligned()) {
      // (10.5.7.1) The range is within the values 2..255: the value
      // occupies the minimum number of bits needed to represent the range.
      if (range_of_values > 1 && range_of_values < 256L) {
        n = numBits(range_of_values - 1L);
        result = input.readBits(n);
        mNumberWidth = n;
      }

      // (10.5.7.2) The range is 256 values: a single octet.
      //
      else if (range_of_values == 256L) {
        this.align(input);
        result = input.read();
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536: two octets.
      //
      else if (range_of_values > 256L && range_of_values <= 65536L) {
        this.align(input);
        result = (input.read() << 8) + input.read();
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536: a length determinant
      // followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values - 1L);

        int number_of_bytes = decodeLengthDeterminant(input, 1, n);

        if (this.moreFragments())
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

        this.align(input);
        result = this.decodeNonNegativeBinaryInteger(input, number_of_bytes);
        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;

        // Unsigned bounds: the sum is compared with lb as unsigned 64-bit values, so a carry past
        // 2^64 shows up as a result below lb.
        result = lb + result;

        if (UNSIGNED.unsigned_cmp(result, lb) < 0)
          throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
        return result;
      }
    } else {

      n = bit_width = numBits(range_of_values - 1);
      while (n >= 8) {
        n -= 8;
        result = (result << 8) + input.read();
      }
      if (n > 0)
        result = (result << n) + input.readBits(n);
      mNumberWidth = bit_width;
    }

    mNumberLengthEncoded = false;
    result = lb + result;
    // Unsigned wraparound test for the bit-field and octet forms.
    if (UNSIGNED.unsigned_cmp(result, lb) < 0)
      throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * <p>Skips an unsigned constrained whole number.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   */
  public final void skipConstrainedWholeNumberU(InputBitStream input, long lb, long ub) throws com.obvivia.coders.DecoderException, java.io.IOException {

    long range_of_values = ub - lb + 1;

    int n, bit_width;

    // (10.5.5) There is only one possible value so no bits were encoded.
    //
    if (range_of_values == 1) {
      mNumberWidth = 0;
      mNumberLengthEncoded = false;
      return;
    }

    if (this.isAligned()) {
      // (10.5.7.1) The range is within the values 2..255: the value
      // occupies the minimum number of bits needed to represent the range.
      if (range_of_values > 1 && range_of_values < 256L) {
        n = numBits(range_of_values - 1L);
        input.skipBits(n);
        mNumberWidth = n;
      }

      // (10.5.7.2) The range is 256 values: a single octet.
      //
      else if (range_of_values == 256L) {
        this.align(input);
        input.skip();
        mNumberWidth = 8;
      }

      // (10.5.7.3) The range is within the values 257..65536: two octets.
      //
      else if (range_of_values > 256L && range_of_values <= 65536L) {
        this.align(input);
        input.skip(2L);
        mNumberWidth = 16;
      }

      // (10.5.7.4) The range is bigger than 65536: a length determinant
      // followed by the value octets.
      else {
        // n is the minimum number of octets need to represent
        // the difference between ub and lb. i.e. the range.

        n = numOctets(range_of_values - 1L);

        int number_of_bytes = decodeLengthDeterminant(input, 1, n);

        if (this.moreFragments())
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

        this.align(input);
        input.skip(number_of_bytes);
        mNumberWidth = number_of_bytes * 8;
        mNumberLengthEncoded = true;
        return;
      }
    } else {

      n = bit_width = numBits(range_of_values - 1);
      while (n >= 8) {
        n -= 8;
        input.skip();
      }
      if (n > 0)
        input.skipBits(n);
      mNumberWidth = bit_width;
    }

    mNumberLengthEncoded = false;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   value to encode; values 0..63 take the short form.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeNormallySmallNumber(long value, OutputBitStream output) throws com.obvivia.coders.EncoderException, java.io.IOException {

    int len = 0;

    // (10.6)
    if ((value >= 0) && (value < 64)) {
      output.writeBit(false);
      output.writeBits((int) value, 6);
      len = 7;
      mNumberWidth = 6;
      mNumberLengthEncoded = false;
    } else {
      output.writeBit(true);
      len = 1;
      len += encodeSemiconstrainedWholeNumber(value, 0, output);
    }
    return len;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream.
   * @return The decoded value.
   */
  public final long decodeNormallySmallNumber(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {

    if (!input.readBit()) {
      int value = input.readBits(6);
      mNumberWidth = 6;
      mNumberLengthEncoded = false;
      return value;
    }
    long value = decodeSemiconstrainedWholeNumber(input, 0);
    // Values 0..63 have the 7-bit short form, so a long encoding of them is refused unless relaxed
    // decoding is on.
    if (value >= 0 && value < 64 && !this.relaxedDecodingEnabled())
      throw new DecoderException(ExceptionDescriptor._int_long_nec, null, "normally small number is needlessly long");
    return value;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Skips a normally small number.
   *
   * @param input   InputBitStream.
   */
  public final void skipNormallySmallNumber(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {

    if (!input.readBit()) {
      input.skipBits(6);
      mNumberWidth = 6;
      mNumberLengthEncoded = false;
    } else {
      skipSemiconstrainedWholeNumber(input, 0);
    }
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   int value that is a non-negative whole number that is
   *                greater than or equal to the lower bound.
   * @param lb      lower bound.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeSemiconstrainedWholeNumber(long value, long lb, OutputBitStream output)
          throws com.obvivia.coders.EncoderException, java.io.IOException {

    long diff = value - lb;
    // numOctets treats diff as unsigned, so a zero diff gives 0 and is raised to the one-octet
    // minimum.
    int n = numOctets(diff);
    int len = 0;
    if (n == 0)
      n = 1;
    len += encodeLengthDeterminant(n, output);

    // The length determinant of a number must not be fragmented.
    if (this.moreFragments())
      throw new EncoderException(ExceptionDescriptor._int_too_long, null, value);

    len += this.align(output);
    len += this.encodeBinaryInteger(diff, n, output);

    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;
    return len;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream
   * @param lb      Lower bound
   * @return decoded value.
   */
  public final long decodeSemiconstrainedWholeNumber(InputBitStream input, long lb) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    long result = lb + decodeNonNegativeBinaryInteger(input, n);

    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;

    // decodeNonNegativeBinaryInteger can return up to 64 bits, so adding lb may wrap; a sum below
    // lb signals that.
    if (result < lb)
      throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");

    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Skips a semiconstrained whole number and its length determinant.
   *
   * @param input   InputBitStream
   * @param lb      Lower bound
   */
  public final void skipSemiconstrainedWholeNumber(InputBitStream input, long lb) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    input.skip(n);

    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream
   * @param lb      Lower bound
   * @return The decoded value.
   */
  public final long decodeSemiconstrainedWholeNumberU(InputBitStream input, long lb) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    long result = lb + decodeNonNegativeBinaryInteger(input, n);
    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;

    // Unsigned counterpart of the overflow test in decodeSemiconstrainedWholeNumber.
    if (UNSIGNED.unsigned_cmp(result, lb) < 0)
      throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");

    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * <p>Skips an unsigned semiconstrained whole number and its length
   * determinant.
   *
   * @param input   InputBitStream
   * @param lb      Lower bound
   */
  public final void skipSemiconstrainedWholeNumberU(InputBitStream input, long lb) throws com.obvivia.coders.DecoderException,
          java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    input.skip(n);
    mNumberWidth = n * 8;
    mNumberLengthEncoded = true;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param value   value to encode.
   * @param output  output stream where value will be written.
   * @return The number of encoded bits.
   */
  public final int encodeUnconstrainedWholeNumber(long value, OutputBitStream output) throws com.obvivia.coders.EncoderException,
          java.io.IOException {
    // Number of bytes used to hold 2's complement + 1 bit for sign
    int n;
    int len = 0;
    if (value < 0) {
      // Octets for a minimal two's complement form: the magnitude shifted right by 7, plus one
      // octet for the sign. Examples: 127 -> 1, 128 -> 2, -128 (~value = 127) -> 1, -129 (~value =
      // 128) -> 2, 0 and -1 -> 1.
      n = numOctets((~value) >>> 7) + 1;
    } else {
      n = numOctets((value) >>> 7) + 1;
    }
    len += encodeLengthDeterminant(n, output);

    // The length determinant of a number must not be fragmented.
    if (this.moreFragments())
      throw new EncoderException(ExceptionDescriptor._int_too_long, null, value);
    len += this.align(output);
    len += this.encodeBinaryInteger(value, n, output);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
    return len;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param input   InputBitStream
   * @return The decoded value.
   */
  public final long decodeUnconstrainedWholeNumber(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    long result = decode2sComplementBinaryInteger(input, n);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Skips an unconstrained whole number and its length determinant.
   *
   * @param input   InputBitStream
   */
  public final void skipUnconstrainedWholeNumber(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {

    int n = decodeLengthDeterminant(input, -1);

    if (this.moreFragments())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");

    this.align(input);
    input.skip(n);

    mNumberWidth = 8 * n;
    mNumberLengthEncoded = true;
  }

  //**************************************************************

  /**
   * Returns true if the last length determinant announced a fragment that
   * is followed by more data.
   *
   * @return true if more fragments follow.
   */
  public final boolean moreFragments() {
    return mMoreFragments;
  }

  /**
   * Returns the length of the current fragment.
   *
   * @return the fragment length, or 0 if there is no fragmentation.
   */
  public final int fragmentLength() {
    // Each multiplier step is 16K items, so factor << 14 gives e.g. 4 -> 65536.
    return moreFragments() ? mFragmentFactor << 14 : 0;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Encodes an unconstrained length determinant.
   *
   * @param length  length to encode.
   * @param output  output stream.
   * @return The number of encoded bits.
   */
  public final int encodeLengthDeterminant(int length, OutputBitStream output) throws java.io.IOException {
    int len;
    if (length >= 0 && length <= 127) {
      // one octet
      len = 8 + this.align(output);
      output.write(length);
    } else if (length > 127 && length < 16384) {
      // two octets
      len = 16 + this.align(output);
      // Two-octet form: the first octet is 10 followed by bits 13..8 of the length, and the second
      // holds bits 7..0. Example: 300 (0x12C) is written as 0x81, 0x2C.
      output.write(length >>> 8 & 0x3f | 0x80);
      output.write(length);
    } else {
      // fragment of 1..4 times 16K items
      int factor = length >>> 14;
      if (factor > 4)
        factor = 4;
      len = 8 + this.align(output);
      // The 11 prefix marks a fragment, and the low six bits carry the multiplier 1..4.
      output.write(0xc0 | factor);
      // Callers check moreFragments() right after this call. Numbers reject a fragmented length,
      // and other items use fragmentLength() to know how many items follow.
      mMoreFragments = true;
      mFragmentFactor = factor;
      return len;
    }
    mMoreFragments = false;
    return len;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decodes an unconstrained length determinant.
   *
   * @param input          InputBitStream.
   * @param lastFragment   length of the previous fragment, or a non-positive
   *                       value if there is none.
   * @return The decoded length.
   */
  public final int decodeLengthDeterminant(InputBitStream input, int lastFragment) throws com.obvivia.coders.DecoderException, java.io.IOException {
    this.align(input);
    int length;
    // Prefix bit 0: a 7-bit length 0..127. Prefix 10: a 14-bit length. Prefix 11: a fragment of
    // multiplier times 16K.
    if (!input.readBit()) {
      length = input.readBits(7);
    } else if (input.readBit()) {
      int factor = input.readBits(6);
      // Only multipliers 1..4 (16K..64K) are defined. Relaxed decoding accepts others and returns
      // factor << 14 anyway.
      if ((factor < 1 || factor > 4) && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                "bad fragment length (length=" + factor + "x16K, the multiplier " + factor
                + " is out of expected range 1..4)");
      // only a 64K fragment may be followed by another fragment
      if (lastFragment > 0 && lastFragment != c64K && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                "bad fragment sequence (fragment with length " + (factor << 14)
                + " follows the fragment with length " + lastFragment + ")");
      mMoreFragments = true;
      mFragmentFactor = factor;
      return factor << 14;
    } else {
      // Six bits after the 10 prefix, then one more octet, give the 14-bit length. Example: 0x81
      // 0x2C gives 300.
      length = input.readBits(6) << 8 | input.read();
      // Lengths up to 127 have a one-octet form, so a two-octet form for them is rejected unless
      // relaxed decoding is on.
      if (length >= 0 && length <= 127 && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                "length determinant is needlessly long (length " + length
                + " is encoded in two octets rather than in one octet)");
    }
    // Non-fragment forms end any fragment sequence, so later moreFragments() calls return false.
    mMoreFragments = false;
    return length;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Encodes a normally small length.
   *
   * @param length  length to encode.
   * @param output  output stream.
   * @return The number of encoded bits.
   */
  public final int encodeNormallySmallLength(int length, OutputBitStream output) throws java.io.IOException {
    // Lengths 1..64 take the short form: bit 0 and then length - 1 in six bits, e.g. 64 -> 0
    // 111111. Others take bit 1 and a full length determinant, which may fragment.
    if (length >= 1 && length <= 64) {
      output.writeBit(false);
      output.writeBits(length - 1, 6);
      mMoreFragments = false;
      return 7;
    }
    output.writeBit(true);
    return 1 + encodeLengthDeterminant(length, output);
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decodes a normally small length.
   *
   * @param input   InputBitStream.
   * @return The decoded length.
   */
  public final int decodeNormallySmallLength(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {
    if (!input.readBit()) {
      // The short form stores length - 1, so 0 decodes as 1 and 63 as 64; it is never fragmented.
      int length = 1 + input.readBits(6);
      mMoreFragments = false;
      return length;
    }
    int length = decodeLengthDeterminant(input, -1);
    // A length that fits the short form but came in the long form is rejected unless relaxed
    // decoding is on.
    if (length >= 1 && length <= 64 && !relaxedDecodingEnabled())
      throw new DecoderException(ExceptionDescriptor._inval_enc, null, "normally small length is needlessly long");
    return length;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Encodes a constrained length determinant.
   *
   * @param length  length to encode.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @param output  output stream.
   * @return The number of encoded bits.
   */
  public final int encodeLengthDeterminant(int length, int lb, int ub, OutputBitStream output) throws com.obvivia.coders.EncoderException,
          java.io.IOException {
    // Bounds below 64K use the constrained whole-number form with no fragmentation. Example: ub =
    // 3 with lb = 1 takes 2 bits in the aligned variant. Larger bounds fall back to the
    // unconstrained determinant, which may fragment.
    if (ub < 65536) {
      int len = encodeConstrainedWholeNumber(length, lb, ub, output);
      mMoreFragments = false;
      return len;
    }
    return encodeLengthDeterminant(length, output);
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decodes a constrained length determinant.
   *
   * @param input   InputBitStream.
   * @param lb      lower bound.
   * @param ub      upper bound.
   * @return The decoded length.
   */
  public final int decodeLengthDeterminant(InputBitStream input, int lb, int ub) throws com.obvivia.coders.DecoderException,
          java.io.IOException {
    // The decode side follows the same ub < 65536 split as the encoder; the unconstrained form
    // starts with no previous fragment.
    if (ub < 65536) {
      int length = (int) decodeConstrainedWholeNumber(input, lb, ub);
      mMoreFragments = false;
      return length;
    }
    return decodeLengthDeterminant(input, -1);
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param number    unsigned value.
   * @return  The minimal number of bits to store the value.
   */
  public final int numBits(long number) {
    // Counts significant bits, treating the value as unsigned. Examples: numBits(0) = 0,
    // numBits(4) = 3, numBits(255) = 8, and any negative value gives 64.
    int result = 0;
    while (number != 0) {
      result++;
      number >>>= 1;
    }
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Returns the minimal number of octets to store the encoding of unsigned value.
   *
   * @param value unsigned value.
   * @return  The minimal number of octets to store the encoding of value.
   */
  public final int numOctets(long value) {
    // Examples: numOctets(0) = 0, numOctets(255) = 1, numOctets(256) = 2. The unsigned shift makes
    // every negative value 8.
    int result = 0;
    for (; value != 0; result++)
      value >>>= 8;
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Encodes binary integer
   *
   * @param value     value to write
   * @param n         number of bytes to write
   * @param output    output stream,
   * @return the number of encoded bits.
   */
  final public int encodeBinaryInteger(long value, int n, OutputBitStream output) throws java.io.IOException {
    // Write the most significant byte first
    for (int i = n - 1; i > 0; i--)
      output.write((int) (value >>> (8 * i)));
    output.write((int) value);
    return n * 8;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decode unsigned integer
   *
   * @param input   bytes source.
   * @param n         number of bytes in representation.
   * @return decoded unsigned value.
   */
  final public long decodeNonNegativeBinaryInteger(InputBitStream input, int n) throws com.obvivia.coders.DecoderException, java.io.IOException {
    long result = 0;
    if (n > 0) {
      long value = input.read();
      if (value == 0 && n > 1 && !relaxedDecodingEnabled())
        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
      result = value;
      for (int i = 1; i < n; i++) {
        // The top eight bits must be clear before shifting left by 8, or they would be lost. This
        // limits a value to eight significant octets; a ninth raises numeric overflow instead of
        // wrapping.
        if ((result & cUNSIGNED_OVERFLOW_MASK) != 0)
          throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
        result = (result << 8) | input.read();
      }
    }
    return result;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   * Decode signed integer in 2s complement format
   *
   * @param input   bytes source.
   * @param n         number of bytes in representation.
   * @return decoded signed value.
   */
  final public long decode2sComplementBinaryInteger(InputBitStream input, int n) throws com.obvivia.coders.DecoderException, java.io.IOException {
    long result = 0;
    if (n > 0) {
      int value = input.read();
      if ((value & 0x80) != 0) {
        // A leading 0xFF before an octet with the top bit set is redundant. It is consumed here
        // and n drops by one, so the loop below still reads exactly n octets in total.
        if (value == 0xFF && n > 1) {
          value = input.read();
          n--;
          if ((value & 0x80) != 0) {
            if (!relaxedDecodingEnabled())
              throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
          }
        }
        // Sign-extends the first significant octet so that the shifts below build a negative long.
        result = 0xFFFFFFFFFFFFFF00L | value;
        for (int i = 1; i < n; i++) {
          // Before each further octet is shifted in, a negative result must still have its top
          // nine bits all ones. Otherwise the shift would push significant bits past bit 63 and
          // flip the sign. Eight octets always fit; a ninth significant octet fails here.
          if (((result & cSIGNED_OVERFLOW_MASK) ^ cSIGNED_OVERFLOW_MASK) != 0)
            throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
          result = (result << 8) | input.read();
        }
      } else {
        // A leading 0x00 before an octet with the top bit clear is redundant, and it is handled
        // like the 0xFF case above.
        if (value == 0 && n > 1) {
          value = input.read();
          n--;
          if ((value & 0x80) == 0) {
            if (!relaxedDecodingEnabled())
              throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
          }
        }
        result = value;
        for (int i = 1; i < n; i++) {
          // For a non-negative result the top nine bits must be zero before the shift, so that bit
          // 63 stays a sign bit of 0. As in the negative branch, eight octets fit and a ninth
          // fails.
          if ((result & cSIGNED_OVERFLOW_MASK) != 0)
            throw new DecoderException(ExceptionDescriptor._int_too_long, null, "numeric overflow");
          result = (result << 8) | input.read();
        }
      }
    }
    return result;
  }

  /**
   * Completes the outer level encoding.
   *
   * @param output   the output stream.
   * @throws java.io.IOException in case of I/O error.
   */
  public void completeOuterLevelEncoding(OutputBitStream output) throws java.io.IOException {
    // the bits that pad the last octet: 0..7, or 8 for the zero octet of an empty encoding
    mNumberOfPaddingBits = output.unusedBits();
    // A value whose encoding has no bits is still sent as one zero octet, so that the output is
    // never empty.
    if (output.bitsWritten() == 0) {
      // An empty encoding is completed as a single zero octet.
      output.write(0);
    }
  }

  /**
   * Skip padding bits that were used to form a final octet of the encoded
   * message.
   *
   * @param input   the input stream.
   * @throws java.io.IOException in case of I/O error.
   * @throws com.obvivia.coders.DecoderException Decoder exception.
   */
  public void completeOuterLevelEncoding(InputBitStream input) throws java.io.IOException, com.obvivia.coders.DecoderException {
    // Only the aligned variant pads the final octet, so padding is checked only then and only in
    // strict mode.
    if (isAligned() && isStrictCodingEnabled()) {
      if (input.skipAndCheckPaddingBits() == -1)
        throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null);
    }

    // If decoding consumed no bits, the zero octet written by the encoder for an empty encoding is
    // read and discarded here.
    if (input.bitsRead() == 0) {
      input.read();//skip octet added in completeOuterLevelEncoding
    }
  }

  /**
   * Completes a wrapped (nested) encoding.
   *
   * @param output   the output stream.
   * @return the value returned by {@code output.complete()}
   * @throws java.io.IOException in case of I/O error.
   */
  public int completeWrappedEncoding(OutputBitStream output) throws java.io.IOException {
    // Applies the same empty-value rule as the outer level, so an empty nested value also becomes
    // one zero octet.
    completeOuterLevelEncoding(output);
    return output.complete();
  }

  /**
   * Skip padding bits that were used to form a final octet of a wrapped
   * encoding.
   *
   * @param input   the input stream.
   * @throws java.io.IOException in case of I/O error.
   * @throws com.obvivia.coders.DecoderException Decoder exception.
   */
  public void completeWrappedEncoding(InputBitStream input) throws com.obvivia.coders.DecoderException, java.io.IOException {
    try {
      if (isStrictCodingEnabled() && input.skipAndCheckPaddingBits() == -1) {
        throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null);
      } else {
        input.skipPaddingBits();
      }
      // bits is what the contained value consumed. In the checks below, skippedBits counts the leftover
      // bits reported when the nested stream is completed, which the messages treat as padding.
      int bits = input.bitsRead();
      int skippedBits = input.complete();

      if (!relaxedDecodingEnabled()) {
        // In strict mode an empty contained value must be exactly one octet of 8 padding bits, and
        // that octet must be zero.
        if (isStrictCodingEnabled() && bits == 0 && skippedBits != 8) {
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, 
              "an empty bitfield representing an opentype or extension must be encoded " + 
                  "as single octet containing 8 padding bits");
        }

        if (isStrictCodingEnabled() && bits == 0) {
          if (((FragmentedInputStream) input).getOctetValue() != 0) {
        	  throw new DecoderException(ExceptionDescriptor._inval_enc, null, 
        	              "an empty bitfield representing an opentype or extension must be encoded " + 
        	                  "as single octet containing 8 zero padding bits");
          }
        }

        // A non-empty contained value may leave at most 7 padding bits. Example: skippedBits = 16 reports 2
        // extra padding octets.
        if (bits > 0 && skippedBits > 7) {
          throw new DecoderException(ExceptionDescriptor._inval_enc, null, (skippedBits >> 3) + " extra padding octets");
        }
      }
    } catch (java.io.EOFException e) {
      if (!relaxedDecodingEnabled())
        throw e;
    }
  }

  /**
   * Creates nested output stream.
   * @param output the output stream.
   * @return nested output stream.
   */
  public OutputBitStream createNestedStream(OutputBitStream output) {
    return new FragmentedOutputStream(this, output);
  }

  /**
   * Creates nested input stream.
   * @param  input   the input stream.
   * @return nested input stream.
   */
  public InputBitStream createNestedStream(InputBitStream input) {
    return new FragmentedInputStream(this, input);
  }

  /**
   * Creates an input bitstream to decode a value from a bit buffer.
   *
   * @param buffer raw data to decode.
   * @param bit_valid_length number of bits that hold data in the buffer.
   * @return InputBitStream object to read the encoded value from.
   */
  public InputBitStream createAsideInput(byte buffer[], int bit_valid_length) {
    // Only the first bit_valid_length bits of buffer are readable, so a value need not end on an
    // octet boundary.
    return new BitsetInputBitStream().open(buffer, bit_valid_length);
  }

  /**
   * Creates an input bitstream to decode a value from a byte buffer.
   *
   * @param buffer raw data to decode.
   * @return InputBitStream object to read the encoded value from.
   */
  public InputBitStream createAsideInput(byte buffer[]) {
    return new ByteArrayInputBitStream().open(buffer);
  }

  /**
   * Creates a new output bitstream.
   *
   * @return OutputBitStream new bitstream.
   */
  public OutputBitStream createAsideOutput() {
    return new ByteArrayOutputBitStream().open();
  }

  /**
   * Encodes a value using PER coder.
   * When the project supports constraints and constraint checking is
   * enabled, the value is validated by calling the encValidate(val) method.
   *
   * @param val value to encode.
   * @param strm output stream.
   * @return the output stream with the encoded value.
   * @throws EncoderException Encoder exception.
   */
  @Override
  public java.io.OutputStream encode(com.obvivia.asn1.AbstractData val, java.io.OutputStream strm) throws EncoderException {
    if (val == null)
      throw new EncoderException(ExceptionDescriptor._bad_argument, null);
    
    try {
      beginEncoding();
      // Validation runs before any output stream is opened, so a rejected value writes nothing.
      if (getProject().supportsConstraints() && constraintsEnabled()) {
        encValidate(val);
      }
      
      // With no stream supplied, a new ByteArrayOutputStream receives the encoding and is
      // returned.
      if (strm == null)
        strm = new java.io.ByteArrayOutputStream();
      try (OutputBitStream os = makeOutput(strm)) {
        doEncode(val, os);
        this.completeOuterLevelEncoding(os);
      }
    } catch (Exception e) {
      throw EncoderException.wrapException(e);
    } finally {
      // endEncoding runs on both success and failure.
      endEncoding();
    }
    return strm;
  }

  /**
   * Encodes a value using PER coder.
   * When the project supports constraints and constraint checking is
   * enabled, the value is validated by calling the encValidate(val) method.
   *
   * @param val value to encode.
   * @param buf output ByteBuffer.
   * @return the output buffer with the encoded value.
   * @throws EncoderException Encoder exception.
   */
  @Override
  public java.nio.ByteBuffer encode(com.obvivia.asn1.AbstractData val, java.nio.ByteBuffer buf) throws EncoderException {
    if (val == null || buf == null)
      throw new EncoderException(ExceptionDescriptor._bad_argument, null);
    
    try {
      beginEncoding();
      if (getProject().supportsConstraints() && constraintsEnabled()) {
        encValidate(val);
      }
      
      try (OutputBitStream os = makeOutput(buf)) {
        doEncode(val, os);
        this.completeOuterLevelEncoding(os);
      }
    } catch (Exception e) {
      throw EncoderException.wrapException(e);
    } finally {
      endEncoding();
    }
    return buf;
  }

  /**
   * Decodes a value using PER coder.
   * When the project supports constraints and constraint checking is
   * enabled, the value is validated by calling the decValidate(val) method.
   *
   * @param strm input stream.
   * @param val value to decode.
   * @return the decoded value.
   * @throws DecoderException Decoder exception.
   */
  @Override
  public com.obvivia.asn1.AbstractData decode(java.io.InputStream strm, com.obvivia.asn1.AbstractData val) throws DecoderException {
    if (strm == null || val == null) {
      throw new DecoderException(ExceptionDescriptor._bad_argument, null);
    }
    try {
      beginDecoding();
      try (InputBitStream is = makeInput(strm)) {
        val = doDecode(is, val);
        // Trailing padding and the empty-encoding octet are consumed before the stream is closed.
        this.completeOuterLevelEncoding(is);
      }
      // Constraints are checked only after the value is fully decoded.
      if (getProject().supportsConstraints() && constraintsEnabled()) {
        decValidate(val);
      }
    } catch (Exception e) {
      throw DecoderException.wrapException(e);
    } catch (OutOfMemoryError e) {
      throw toDecoderException(ExceptionDescriptor._out_stor, null, null, val);
    } catch (StackOverflowError e) {
      // The note about a truncated context trace is added once nesting has reached 64 levels.
      String message = "Stack overflow" + (mNestingLevel < cMAX_NESTING_LEVEL
              ? "" : " (the context trace information that follows is truncated)");
      throw toDecoderException(ExceptionDescriptor._out_stor, null, message, val);
    } finally {
      endDecoding();
    }

    return val;
  }

  /**
   * Decodes a binary stream partially using a PER coder.
   *
   * @param strm input stream.
   * @param handler  reference to ContentHandler for activity notification
   * @throws DecoderException Decoder exception.
   */
  @Override
  public void decodePartial(java.io.InputStream strm, com.obvivia.asn1.ContentHandler handler) throws DecoderException {

    if (strm == null || handler == null) {
      throw new DecoderException(ExceptionDescriptor._bad_argument, null);
    }
    
    try {
      beginDecoding();
      try (InputBitStream is = makeInput(strm)) {
        doDecodePartial(is, handler);
        // This still runs after a handler aborts the partial decode, so the stream may hold unread
        // data at that point.
        this.completeOuterLevelEncoding(is);
      }
    } catch (Exception e) {
      throw DecoderException.wrapException(e);
    } catch (OutOfMemoryError e) {
      throw toDecoderException(ExceptionDescriptor._out_stor, null, null, null);
    } catch (StackOverflowError e) {
      String message = "Stack overflow" + (mNestingLevel < cMAX_NESTING_LEVEL
              ? "" : " (the context trace information that follows is truncated)");
      throw toDecoderException(ExceptionDescriptor._out_stor, null, message, null);
    } finally {
      endDecoding();
    }
  }

  /**
   * Decodes a value using PER coder.
   * When the project supports constraints and constraint checking is
   * enabled, the value is validated by calling the decValidate(val) method.
   *
   * @param buf input ByteBuffer.
   * @param val value to decode.
   * @return the decoded value.
   * @throws DecoderException Decoder exception.
   */
  @Override
  public com.obvivia.asn1.AbstractData decode(java.nio.ByteBuffer buf, com.obvivia.asn1.AbstractData val) throws DecoderException {
    if (buf == null || val == null) {
      throw new DecoderException(ExceptionDescriptor._bad_argument, null);
    }
    try {
      beginDecoding();
      try (InputBitStream is = makeInput(buf)) {
        val = doDecode(is, val);
        this.completeOuterLevelEncoding(is);
      }
      if (getProject().supportsConstraints() && constraintsEnabled()) {
        decValidate(val);
      }
    } catch (Exception e) {
      throw DecoderException.wrapException(e);
    } catch (OutOfMemoryError e) {
      throw toDecoderException(ExceptionDescriptor._out_stor, null, null, val);
    } catch (StackOverflowError e) {
      String message = "Stack overflow" + (mNestingLevel < cMAX_NESTING_LEVEL
              ? "" : " (the context trace information that follows is truncated)");
      throw toDecoderException(ExceptionDescriptor._out_stor, null, message, val);
    } finally {
      endDecoding();
    }
    return val;
  }

  /**
   * Attaches this coder to the project.
   *
   * @param pdu PDU to check.
   * @return null on success, otherwise the ExceptionDescriptor object that
   * describes the failure.
   */
  private ExceptionDescriptor initPDUInfo(com.obvivia.asn1.AbstractData pdu) {

    // attach returns the project on success and this coder when it reports _expired. null and any
    // other result map to _uae and _uae1.
    Object owner = null;
    if (mProject != null)
      owner = mProject.attach(this);
    if (owner == null)
      return ExceptionDescriptor._uae;
    if (owner == mProject)
      return null;
    if (owner == this)
      return ExceptionDescriptor._expired;
    return ExceptionDescriptor._uae1;
  }

  /**
   * Generates tracing events.
   *
   * @param event TraceEvent object
   */
  public void trace(TraceEvent event) {
    if (mTracer != null)
      mTracer.trace(event);
  }

  /**
   * Returns the truncation limit of the tracer.
   *
   * @return the tracer truncation limit, or 0 if there is no tracer
   */
  public int traceLimit() {
    return ((mTracer != null) ? mTracer.getTruncationLimit() : 0);
  }

  //**************************************************************
  // static services
  //**************************************************************

  /**
   * Returns the mask of valid coder options.
   *
   * @return the value of {@code Coder.getValidOptions()}.
   */
  public static int getValidOptions() {
    return Coder.getValidOptions();
  }

  /**
   * Returns the mask of valid compatibility flags.
   *
   * @return mask of bits that correspond to valid compatibility options.
   * @see Coder
   */
  public static int getValidCompatibilityOptions() {
    return cVALID_COMPATIBILITY_FLAGS;
  }

  /**
   * This method is used internally by the library classes.
   *
   * @param var Encoding Variant to validate.
   * @return Returns true when v is a valid encoding variant flag.
   */
  public static boolean isValidVariant(int var) {

    if (var == PER_ALIGNED || var == PER_UNALIGNED || var == CPER_ALIGNED || var == CPER_UNALIGNED)
      return true;
    else
      return false;
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @return Returns the default encoding variant.
   */
  public static int getDefaultVariant() {
    return cDefaultVariant;
  }

  /**
   * This method is used internally by the library classes.
   *
   * @return Returns the default encoding options.
   */
  public static int getDefaultOptions() {
    return cDefaultOptions;
  }

  /**
   * This method is used internally by the library classes.
   *
   * @return Returns the default encoding compatibility flags.
   */
  public static int getDefaultCompatibility() {
    return cDefaultCompatibility;
  }

  //**************************************************************

  /**
   * Set the global default encoding configuration (variant).
   * The variant will be used to config all subsequently created
   * coder objects.
   *
   * @param variant   This should be one of the 4 constants:
   *                  PER_ALIGNED, PER_UNALIGNED, CPER_ALIGNED or CPER_UNALIGNED
   * @return  {@code variant} value if the value is valid,
   *          otherwise the {@code PER_ALIGNED} variant
   */
  public static int setDefaultVariant(int variant) {
    // An unknown variant resets the default to PER_ALIGNED instead of being rejected.
    cDefaultVariant = isValidVariant(variant) ? variant : PER_ALIGNED;

    return cDefaultVariant;
  }

  //**************************************************************

  /**
   * Set the global default encoding configuration (options).
   * The options will be used to config all subsequently created
   * coder objects.
   *
   * @param options   encoding options to set, only valid values are used
   * @return  the new default options
   * @see Coder#getValidOptions
   */
  public static int setDefaultOptions(int options) {
    // Bits that are not valid options are dropped silently.
    cDefaultOptions = options & getValidOptions();

    return cDefaultOptions;
  }

  //**************************************************************

  /**
   * Set the global default encoding configuration
   * (compatibility options).
   * The compatibility options will be used to config all subsequently
   * created coder objects.
   *
   * @param  compatibility    compatibility options to set, only valid values are used
   * @return  the new default compatibility flags
   */
  public static int setDefaultCompatibility(int compatibility) {

    // Only compatibility bits 0..7 are kept.
    cDefaultCompatibility = compatibility & getValidCompatibilityOptions();
    return cDefaultCompatibility;
  }

  //**************************************************************

  /**
   * Reset the global default encoding configuration.
   */
  public static void resetDefaults() {
    cDefaultVariant = DEFAULT_VARIANT;
    cDefaultOptions = DEFAULT_OPTIONS;
    cDefaultCompatibility = DEFAULT_COMPATIBILITY;
  }

  //**************************************************************
  //* public methods
  //**************************************************************

  /**
   * Returns a string representation for the current coder instance.
   *
   * @return String of value.
   */
  @Override
  public String toString() {
    // The canonical bit is not reflected, so CPER variants print as plain PER.
    return isAligned() ? "Packed Encoding Rules (" + "PER - Aligned) Coder" : "Packed Encoding Rules (" + "PER - Unaligned) Coder";
  }

  /**
   * Returns the number of padding bits.
   *
   * @return The number of padding bits.
   */
  @Override
  public int getNumberOfPaddingBits() {
    return mNumberOfPaddingBits;
  }

  //**************************************************************
  // protected
  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param pdu     PDU to encode.
   * @param strm    Bitstream where pdu will be encoded into.
   * @throws com.obvivia.coders.EncoderException
   */
  protected void doEncode(com.obvivia.asn1.AbstractData pdu, OutputBitStream strm) throws com.obvivia.coders.EncoderException {

    ExceptionDescriptor status = initPDUInfo(pdu);
    if (status != null)
      throw new EncoderException(status, null);

    // Values without PER support are told apart: a PDU type gives "rules not supported", and
    // anything else "not a PDU".
    if (pdu instanceof PEREncodable)
      ((PEREncodable) pdu).encode(this, strm);
    else if (pdu.isPDU())
      throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, null, "PER");
    else
      throw new EncoderException(ExceptionDescriptor._not_a_PDU, null);
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * @param strm           Bitstream from where pdu is decode.
   * @param pdu     PDU to decode.
   * @return The instance of the data type that was decoded.
   */
  protected com.obvivia.asn1.AbstractData doDecode(InputBitStream strm, com.obvivia.asn1.AbstractData pdu) throws DecoderException {
    ExceptionDescriptor status = initPDUInfo(pdu);
    if (status != null)
      throw new DecoderException(status, null);

    if (pdu instanceof PERDecodable)
      return ((PERDecodable) pdu).decode(this, strm);
    else if (pdu.isPDU())
      throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "PER");
    else
      throw new DecoderException(ExceptionDescriptor._not_a_PDU, null);
  }

  /**
   * Decodes a binary stream partially using a PER coder.
   *
   * @param strm           Bitstream to decode.
   * @param handler  reference to ContentHandler for activity notification
   */
  protected void doDecodePartial(InputBitStream strm, com.obvivia.asn1.ContentHandler handler) throws DecoderException {

    AbstractData pdu = handler.getContentType();

    ExceptionDescriptor status = initPDUInfo(pdu);
    if (status != null)
      throw new DecoderException(status, null);

    // The handler is kept on the coder so that the type's decodePartial can report to it during
    // decoding.
    content_handler = handler;
    if (pdu instanceof PERPartialDecodable) {
      // An abort thrown from the handler ends partial decoding normally, without an error.
      try {
        ((PERPartialDecodable) pdu).decodePartial(this, strm);
      } catch (com.obvivia.coders.PartialDecodeAbortException PDA) {
        // abort partial decoding
      }
    } else if (pdu.isPDU())
      throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "PER");
    else
      throw new DecoderException(ExceptionDescriptor._not_a_PDU, null);
  }

  /**
   * Completes the decoding of a value contained in a length-delimited
   * field by consuming and checking the remaining padding bits.
   *
   * @param bis the input stream of the contained value
   * @param lsd the number of padding bits expected for an empty value
   * @param aligned a flag that indicates whether the aligned variant is used
   */
  public void completeDecodingOfContainedValue(InputBitStream bis, int lsd, boolean aligned) throws java.io.IOException, DecoderException {
    // This method is called whenever a next level value
    // that is preceded by a length determinant
    // has been completely decoded.

    int unconsumedBits = bis.availableBits();

    if (aligned) {

      // Aligned variant: an empty contained value leaves exactly one padding octet, and fewer than
      // 8 leftover bits are padding up to the octet boundary. In strict mode both must be zero.
      if (unconsumedBits == 8 && lsd == 8) {
        if (bis.read() != 0 && isStrictCodingEnabled())
          throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null);
        return;
      } else if (unconsumedBits < 8) {
        if (unconsumedBits > 0 && bis.readBits(unconsumedBits) != 0 && isStrictCodingEnabled())
          throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null);
        return;
      }
    } else { // UNALIGNED variant

      // Unaligned variant: only the single padding bit of an empty value (lsd == 1) is expected,
      // and it must be 0 in strict mode.
      if ((lsd == 1) && (unconsumedBits == 1)) {
        if (bis.readBit() && isStrictCodingEnabled())
          throw new DecoderException(ExceptionDescriptor._wrong_padding_bit, null);
        return;
      }
      if (unconsumedBits == 0)
        return;
    }

    // don't fail for extraneous bits in relaxed decoding
    if (relaxedDecodingEnabled()) {
      // get rid of the unconsumed bits

      unconsumedBits -= bis.skipPaddingBits();

      if (unconsumedBits > 0)
        bis.skip(unconsumedBits >> 3);

      return;
    }

    // Any other leftover bits mean the contained value ended before its length did.
    throw new DecoderException(ExceptionDescriptor._inval_enc, null, " extraneous padding bits, count = " + unconsumedBits);
  }

  //**********************************************************************
  //* protected utility variables, methods
  //**********************************************************************

  /**
   * This method is used internally by the library classes.
   */
  OutputBitStream makeOutput(OutputStream output) throws java.io.IOException {
    // One stream object per coder is reopened on each call, so concurrent encodes on one coder
    // would share it.
    if (mOutputBitStream == null)
      mOutputBitStream = new OutputBitStream();
    return mOutputBitStream.open(output);
  }

  /**
   * This method is used internally by the library classes.
   */
  OutputBitStream makeOutput(ByteBuffer output) throws java.io.IOException {
    if (mByteBufferOutputBitStream == null)
      mByteBufferOutputBitStream = new ByteBufferOutputBitStream();
    return mByteBufferOutputBitStream.open(output);
  }

  /**
   * This method is used internally by the library classes.
   */
  InputBitStream makeInput(java.io.InputStream input) throws java.io.IOException {
    // Same reuse as makeOutput: one input stream object per coder.
    if (mInputBitStream == null)
      mInputBitStream = new InputBitStream();
    return mInputBitStream.open(input);
  }

  /**
   * This method is used internally by the library classes.
   */
  InputBitStream makeInput(java.nio.ByteBuffer input) throws java.io.IOException {
    if (mByteBufferInputBitStream == null)
      mByteBufferInputBitStream = new ByteBufferInputBitStream();
    return mByteBufferInputBitStream.open(input);
  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * Ensures that the byte array can hold validLength + needed_length bits.
   * If it is too small, a larger array is allocated: it grows by the
   * increment from the "com.obvivia.per.in.incr" property (bytes, or a
   * percentage of the current size when negative), or to the required size
   * if that is not enough. The valid content is copied.
   * @param to_extend byte array to extend
   * @param validLength number of valid bits in the array
   * @param needed_length number of additional bits needed.
   * @return the byte array with the extended length.
   */
  public byte[] ensureBitsCapacity(byte[] to_extend, int validLength, int needed_length) {
    // Capacity is in bits while the array length is in bytes. Example: a 4-byte array holding 30
    // bits that needs 10 more (40 > 32) grows to 5 bytes with a zero increment. With increment -50
    // it grows by 2 to 6 bytes.
    int required_bits = (needed_length + validLength);
    int old_buf_end = (to_extend == null) ? 0 : to_extend.length;

    if (required_bits > (old_buf_end * 8)) {
      int incrn = old_buf_end;

      if (mIncrement >= 0)
        incrn = mIncrement;
      else
        incrn = (int) ((long) incrn * (-mIncrement) / 100);
      int nb = old_buf_end + incrn;
      if (required_bits > (nb * 8)) {
        // Rounds the needed bits up to whole bytes: 40 bits -> 5 bytes, 41 -> 6.
        nb = (required_bits - 1) / 8 + 1;

      }
      byte b[] = new byte[nb];

      if (validLength > 0 && to_extend != null)
        System.arraycopy(to_extend, 0, b, 0, (((validLength - 1) / 8) + 1));
      to_extend = b;
    }
    return to_extend;

  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * Ensures that the byte array can hold validLength + needed_length bytes.
   * If it is too small, it grows by the increment from the
   * "com.obvivia.per.in.incr" property (bytes, or a percentage of the current
   * size when negative), but at least by needed_length. The valid content is
   * copied.
   * @param to_extend byte array to extend
   * @param validLength valid length of the buffer
   * @param needed_length number of additional bytes needed.
   * @return the byte array with the extended length.
   */

  public byte[] ensureBytesCapacity(byte[] to_extend, int validLength, int needed_length) {
    int required_bytes = (needed_length + validLength);
    int old_buf_end = (to_extend == null) ? 0 : to_extend.length;

    if (required_bytes > old_buf_end) {
      int incrn = old_buf_end;

      if (mIncrement >= 0)
        incrn = mIncrement;
      else
        incrn = (int) ((long) incrn * (-mIncrement) / 100);
      // Growth is at least needed_length, so the new array always holds validLength +
      // needed_length elements whenever validLength does not exceed the old length.
      if (needed_length > incrn)
        incrn = needed_length;

      int nb = old_buf_end + incrn;
      byte b[] = new byte[nb];
      if (validLength > 0)
        System.arraycopy(to_extend, 0, b, 0, validLength);
      to_extend = b;
    }
    return to_extend;

  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * Ensures that the char array can hold validLength + needed_length chars,
   * growing it the same way as {@link #ensureBytesCapacity}.
   * @param to_extend char array to extend
   * @param validLength valid length of the array
   * @param needed_length number of additional chars needed.
   * @return the char array with the extended length.
   */

  public char[] ensureCharsCapacity(char[] to_extend, int validLength, int needed_length) {
    int required_chars = (needed_length + validLength);
    int old_buf_end = (to_extend == null) ? 0 : to_extend.length;

    if (required_chars > old_buf_end) {
      int incrn = old_buf_end;

      if (mIncrement >= 0)
        incrn = mIncrement;
      else
        incrn = (int) ((long) incrn * (-mIncrement) / 100);
      // Same growth rule as ensureBytesCapacity.
      if (needed_length > incrn)
        incrn = needed_length;

      int nb = old_buf_end + incrn;
      char b[] = new char[nb];
      if (validLength > 0)
        System.arraycopy(to_extend, 0, b, 0, validLength);
      to_extend = b;
    }
    return to_extend;

  }

  //**************************************************************

  /**
   * This method is used internally by the library classes.
   *
   * Ensures that the int array can hold validLength + needed_length
   * characters, growing it the same way as {@link #ensureBytesCapacity}.
   * @param to_extend int array to extend
   * @param validLength valid length of the array
   * @param needed_length number of additional characters needed.
   * @return the int array with the extended length.
   */

  public int[] ensureCharsCapacity(int[] to_extend, int validLength, int needed_length) {
    int required_chars = (needed_length + validLength);
    int old_buf_end = (to_extend == null) ? 0 : to_extend.length;

    if (required_chars > old_buf_end) {
      int incrn = old_buf_end;

      if (mIncrement >= 0)
        incrn = mIncrement;
      else
        incrn = (int) ((long) incrn * (-mIncrement) / 100);
      // Same growth rule as ensureBytesCapacity.
      if (needed_length > incrn)
        incrn = needed_length;

      int nb = old_buf_end + incrn;
      int b[] = new int[nb];
      if (validLength > 0)
        System.arraycopy(to_extend, 0, b, 0, validLength);
      to_extend = b;
    }
    return to_extend;

  }

  //**************************************************************

  /**
   * Returns the input buffer. It is allocated on first use with the size
   * given by the "com.obvivia.per.in.bufsize" property; if that size is not set,
   * null is returned.
   */
  public byte[] getInputBuffer() {
    // The buffer is allocated once and then reused by every caller. Without a positive
    // com.obvivia.per.in.bufsize this returns null.
    if (mBufferSize > 0) {
      if (mBuffer == null)
        mBuffer = new byte[mBufferSize];
    }
    return mBuffer;
  }

  //**************************************************************
  //* protected constants
  //**************************************************************
  static final BigInteger cBigOne = BigInteger.ONE;

  static final BigInteger cBig256 = new BigInteger("256");

  static final BigInteger cBig64K = new BigInteger("65536");

  /**
   * This method is used internally by the library classes.
   *
   * @return Returns the input buffer increment.
   */
  int getInputIncrement() {
    return mIncrement;
  }

  int getIntervalEndPoint() {
    return mIntervalEndPoint;
  }

  int getSign() {
    return mSign;
  }

  int getHours() {
    return mHours;
  }

  int getMinutes() {
    return mMinutes;
  }

  void setIntervalEndPoint(int endPoint) {
    mIntervalEndPoint = endPoint;
  }

  void setSign(int sign) {
    mSign = sign;
  }

  void setHours(int hours) {
    mHours = hours;
  }

  void setMinutes(int minutes) {
    mMinutes = minutes;
  }

  //**************************************************************
  //* private fields.
  //**************************************************************

  /* Fragmentation fields */
  private boolean mMoreFragments;

  private int mFragmentFactor;

  /* INTERVAL type fields */
  int mIntervalEndPoint;
  int mSign;
  int mHours;
  int mMinutes;

  public static final byte[] unknownExtensionPlaceholder = new byte[0];

  protected int mPresenceCount;

  public void beginTracePresence() {
    mPresenceCount = 0;
  }

  public int endTracePresence() {
    return mPresenceCount;
  }

  /**
   * Save the optional component absence/presence flag.
   *
   * @param flag the component presence flag.
   * @param strm the output stream.
   * @param track whether a present component is counted.
   */
  public void savePresence(boolean flag, OutputBitStream strm, boolean track) throws IOException {
    // Only present components that are tracked are counted, while the flag bit is always written.
    if (track && flag) {
      mPresenceCount += 1;
    }
    strm.writeBit(flag);
  }

  /**
   * Retrieve the optional component absence/presence flag.
   *
   * @param strm the input stream.
   * @param track whether a present component is counted.
   * @return the component presence flag.
   */
  public boolean loadPresence(InputBitStream strm, boolean track) throws IOException {
    // Untracked reads do not change the count between beginTracePresence and endTracePresence.
    if (track) {
      boolean flag = strm.readBit();
      if (flag) {
        mPresenceCount += 1;
      }
      return flag;
    }
    return strm.readBit();
  }
  
  public void beginDebug() {
    if (mTracer == null) {
      mTracer = getDefaultTracer();
    }
    mTracer.open();
  }

  public void endDebug() {
    // Relies on beginDebug having set mTracer.
    mTracer.close();
  }

  @Override
  protected Tracer getDefaultTracer() {
    return new PerTracer();
  }


}
