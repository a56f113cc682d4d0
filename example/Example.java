/*
 * Builds three ASN.1 values (an age INTEGER limited to 0..150, an object identifier and a UTF-8
 * string), prints them, checks two ages against the range, then tries to BER-encode the age.
 * Project supplies the project information that createBERCoder receives. Age carries its own range
 * check and BER encoding.
 */
import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BERCoder;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.UTF8String16;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.BEREncodable;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.validator.ValueRangeConstraint;

/**
 * The library as its callers use it: a PDU class written the way an ASN.1 compiler generates one
 * (Age ::= INTEGER (0..150)), a project that creates the coders, and a few values.
 */
public class Example {

    /** A project with no control table: the coders refuse to work until it is activated. */
    static class Project extends ASN1Project {
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public com.obvivia.asn1.PDUInfo pduInfo() { return null; }
            };
        }
        /**
         * This project is passed in, so both engines of the coder are created with it.
         */
        BERCoder getBERCoder() { return createBERCoder(this); }
    }

    /** Age ::= INTEGER (0..150) */
    static class Age extends INTEGER implements BEREncodable {
        /**
         * Every Age shares this one bounds object, which validate checks against.
         */
        static final AbstractBounds RANGE = new AbstractBounds(new INTEGER(0), false, new INTEGER(150), false);
        Age(long value) { super(value); }
        public boolean isPDU() { return true; }
        public boolean validate() throws ValidateFailedException {
            return ValueRangeConstraint.checkPredicate(this, RANGE);
        }
        public int encode(BerCoder coder, EncoderOutput out) throws EncoderException {
            // 0x02 is the BER universal tag for INTEGER. The content length returned by
            // encodeInteger is passed to encodeLengthTag, which writes the length and tag.
            return out.encodeLengthTag(coder.encodeInteger(this, out), 0x02);
        }
    }

    public static void main(String[] args) throws Exception {
        AbstractData[] values = {
            new Age(42), new ObjectIdentifier("1.2.840.113549"), new UTF8String16("h\u00e9llo")
        };
        // print adds no line break, so the values appear back to back unless their text ends with
        // one.
        for (AbstractData value : values)
            System.out.print(value);

        for (long n : new long[] {42, 200}) {
            try {
                // 42 lies inside 0..150 and 200 does not. An out-of-range value may print false or
                // reach the catch, and both cases are reported.
                System.out.println("Age " + n + " valid: " + new Age(n).isValid());
            } catch (ValidateFailedException e) {
                System.out.println("Age " + n + " invalid: " + e.getMessage());
            }
        }

        BERCoder coder = new Project().getBERCoder();
        try {
            // values[0] is the Age, the only one of the three values here that implements
            // BEREncodable.
            System.out.println("BER: " + coder.encode(values[0]));
        } catch (EncodeFailedException e) {
            System.out.println("BER encoder refused: " + e.getMessage());
        }
    }
}
