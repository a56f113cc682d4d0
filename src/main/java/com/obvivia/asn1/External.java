package com.obvivia.asn1;

import java.util.HashMap;

/**
 * Implements the EXTERNAL data type.
 * 
 */
public class External extends Sequence {

    /**
     * Creates an instance with all fields set to zero, empty, false, NULL or equivalent.
     */
    public External() {
        // The encoding and the three optional fields all stay null until set, so every has...
        // method returns false on a fresh instance.
        super();
    }

    /**
     * Each argument is stored through its setter. A null argument leaves that component unset, so
     * the matching has... method returns false.
     */
    public External(ObjectIdentifier direct_reference, INTEGER indirect_reference,
            ObjectDescriptor data_value_descriptor, External.Encoding encoding) {
        super();
        setDirect_reference(direct_reference);
        setIndirect_reference(indirect_reference);
        setData_value_descriptor(data_value_descriptor);
        setEncoding(encoding);
    }

    /**
     * The long is wrapped in a new INTEGER, so this overload always leaves indirect_reference set.
     */
    public External(ObjectIdentifier direct_reference, long indirect_reference,
            ObjectDescriptor data_value_descriptor, External.Encoding encoding) {
        this(direct_reference, new INTEGER(indirect_reference), data_value_descriptor, encoding);
    }

    /**
     * Only the encoding is set. Direct reference, indirect reference and descriptor stay null
     * until their setters are called.
     */
    public External(External.Encoding encoding) {
        super();
        setEncoding(encoding);
    }

    /**
     * Returns the value of the direct_reference field, or null if it has not been set.
     * 
     * @deprecated Replaced by {@link #getDirect_reference()}.
     */
    @Deprecated
    public ObjectIdentifier getDirectReference() {
        return _direct_reference;
    }

    /**
     * Returns the value of the indirect_reference field.
     * 
     * @deprecated Replaced by {@link #getIndirect_reference()}.
     */
    @Deprecated
    public long getIndirectReference() {
        // Unlike the other getters this one unboxes the field. If indirect_reference is unset it
        // throws NullPointerException rather than returning a default, so test
        // hasIndirectReference() first.
        return _indirect_reference.longValue();
    }

    /**
     * Returns the value of the data_value_descriptor field, or null if it has not been set.
     * 
     * @deprecated Replaced by {@link #getData_value_descriptor()}.
     */
    @Deprecated
    public ObjectDescriptor getDataValueDescriptor() {
        return _data_value_descriptor;
    }

    /**
     * Returns the value of the encoding field.
     */
    public External.Encoding getEncoding() {
        return _encoding;
    }

    /**
     * Sets the value of the direct_reference field.
     * 
     * @param direct_reference The direct_reference.
     * 
     * @deprecated Replaced by {@link #setDirect_reference(ObjectIdentifier)}.
     */
    @Deprecated
    public void setDirectReference(ObjectIdentifier direct_reference) {
        _direct_reference = direct_reference;
    }

    /**
     * Sets the value of the indirect_reference field.
     * 
     * @deprecated Replaced by {@link #setIndirect_reference(long)}.
     * 
     * @param indirect_reference The indirect_reference.
     */
    @Deprecated
    public void setIndirectReference(long indirect_reference) {
        // Delegates to the INTEGER overload so both setter forms store the same kind of object.
        setIndirect_reference(new INTEGER(indirect_reference));
    }

    /**
     * Sets the value of the indirect_reference field.
     * 
     * @deprecated Replaced by {@link #setIndirect_reference(long)}.
     * 
     * @param indirect_reference The indirect_reference.
     */
    @Deprecated
    @SuppressWarnings("javadoc")
    public void setIndirectReference(INTEGER indirect_reference) {
        _indirect_reference = indirect_reference;
    }

    /**
     * Sets the value of the data_value_descriptor field.
     * 
     * @deprecated Replaced by {@link #setData_value_descriptor(ObjectDescriptor)}.
     * 
     * @param data_value_descriptor The data_value_descriptor.
     */
    @Deprecated
    public void setDataValueDescriptor(ObjectDescriptor data_value_descriptor) {
        _data_value_descriptor = data_value_descriptor;
    }

    /**
     * Sets the value of the encoding field.
     * 
     * @param encoding The encoding.
     */
    public void setEncoding(External.Encoding encoding) {
        _encoding = encoding;
    }

    /**
     * Tests is the direct_reference field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     * 
     * @deprecated Replaced by {@link #hasDirect_reference()}.
     */
    @Deprecated
    public boolean hasDirectReference() {
        return _direct_reference != null;
    }

    /**
     * Tests is the indirect_reference field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     * 
     * @deprecated Replaced by {@link #hasIndirect_reference()}.
     */
    @Deprecated
    public boolean hasIndirectReference() {
        return _indirect_reference != null;
    }

    /**
     * Tests is the data_value_descriptor field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     * 
     * @deprecated Replaced by {@link #hasData_value_descriptor()}.
     */
    @Deprecated
    public boolean hasDataValueDescriptor() {
        return _data_value_descriptor != null;
    }

    /**
     * Clears the direct_reference field.
     * 
     * @deprecated Replaced by {@link #deleteDirect_reference()}.
     */
    @Deprecated
    public void deleteDirectReference() {
        _direct_reference = null;
    }

    /**
     * Clears the indirect_reference field.
     * 
     * @deprecated Replaced by {@link #deleteIndirect_reference()}.
     */
    @Deprecated
    public void deleteIndirectReference() {
        _indirect_reference = null;
    }

    /**
     * Clears the data_value_descriptor field.
     * 
     * @deprecated Replaced by {@link #deleteData_value_descriptor()}.
     */
    @Deprecated
    public void deleteDataValueDescriptor() {
        _data_value_descriptor = null;
    }

    /**
     * Returns the value of the direct-reference field, or null if it has not been set.
     * 
     */
    public ObjectIdentifier getDirect_reference() {
        return _direct_reference;
    }

    /**
     * Sets the value of the direct-reference field.
     * 
     * @param direct_reference The direct-reference.
     */
    public void setDirect_reference(ObjectIdentifier direct_reference) {
        _direct_reference = direct_reference;
    }

    /**
     * Tests is the direct-reference field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     */
    public boolean hasDirect_reference() {
        return _direct_reference != null;
    }

    /**
     * Clears the direct-reference field.
     */
    public void deleteDirect_reference() {
        _direct_reference = null;
    }

    /**
     * Returns the value of the indirect-reference field.
     * 
     */
    public long getIndirect_reference() {
        // Throws NullPointerException when indirect-reference is unset, for example after
        // deleteIndirect_reference(). Test hasIndirect_reference() first.
        return _indirect_reference.longValue();
    }

    /**
     * Sets the value of the indirect-reference field.
     * 
     * @param indirect_reference The indirect-reference.
     */
    public void setIndirect_reference(long indirect_reference) {
        // Wraps the primitive so the field always holds an INTEGER. For example, 5 becomes new
        // INTEGER(5).
        setIndirect_reference(new INTEGER(indirect_reference));
    }

    /**
     * Sets the value of the indirect-reference field.
     * 
     * @param indirect_reference The indirect-reference.
     */
    @SuppressWarnings("javadoc")
    public void setIndirect_reference(INTEGER indirect_reference) {
        _indirect_reference = indirect_reference;
    }

    /**
     * Tests is the indirect-reference field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     */
    public boolean hasIndirect_reference() {
        return _indirect_reference != null;
    }

    /**
     * Clears the indirect-reference field.
     */
    public void deleteIndirect_reference() {
        _indirect_reference = null;
    }

    /**
     * Returns the value of the data-value-descriptor field, or null if it has not been set.
     * 
     */
    public ObjectDescriptor getData_value_descriptor() {
        return _data_value_descriptor;
    }

    /**
     * Sets the value of the data-value-descriptor field.
     * 
     * @param data_value_descriptor The data-value-descriptor.
     */
    public void setData_value_descriptor(ObjectDescriptor data_value_descriptor) {
        _data_value_descriptor = data_value_descriptor;
    }

    /**
     * Tests is the data-value-descriptor field has been set.
     * 
     * @return {@code true} if it has been set, {@code false} otherwise.
     */
    public boolean hasData_value_descriptor() {
        return _data_value_descriptor != null;
    }

    /**
     * Clears the data-value-descriptor field.
     */
    public void deleteData_value_descriptor() {
        _data_value_descriptor = null;
    }

    /**
     * The cast means passing any AbstractData that is not an External throws ClassCastException
     * instead of returning false.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData x) {
        return equalTo((External) x);
    }

    /**
     * Same cast rule as abstractEqualTo: a Sequence of another type throws ClassCastException.
     */
    @Override
    public boolean equalTo(Sequence x) {
        return equalTo((External) x);
    }

    /**
     * Determines if the current instance is equal to the one specified, per the ASN.1 EXTERNAL rules.
     * 
     * @param x An instance of the type to compare.
     * 
     * @return {@code true} if equal, {@code false} if not.
     */
    public boolean equalTo(External x) {
        // A same-instance call returns true. A null argument returns false, because this instance
        // can never equal null.
        if (this == x || x == null) {
            return this == x;
        }

        // Every component follows the same rule. Both null counts as equal, exactly one null as
        // unequal, and two non-null values are compared with the component's own equalTo.
        if (_direct_reference != null && x._direct_reference != null) {
            if (_direct_reference.equalTo(x._direct_reference) == false) {
                return false;
            }
        } else if (_direct_reference != x._direct_reference) {
            return false;
        }

        if (_indirect_reference != null && x._indirect_reference != null) {
            if (_indirect_reference.equalTo(x._indirect_reference) == false) {
                return false;
            }
        } else if (_indirect_reference != x._indirect_reference) {
            return false;
        }

        if (_data_value_descriptor != null && x._data_value_descriptor != null) {
            if (_data_value_descriptor.equalTo(x._data_value_descriptor) == false) {
                return false;
            }
        } else if (_data_value_descriptor != x._data_value_descriptor) {
            return false;
        }

        // The encoding CHOICE is compared through Encoding.equalTo, so the chosen alternative and
        // its value both matter.
        if (_encoding != null && x._encoding != null) {
            if (_encoding.equalTo(x._encoding) == false) {
                return false;
            }
        } else if (_encoding != x._encoding) {
            return false;
        }

        return true;
    }

    @Override
    public External clone() {
        // Each non-null component is replaced by its own clone, so the copy never holds the same
        // component references as this instance. Null components stay null in the copy.
        External copy = (External) super.clone();
        if (_direct_reference != null) {
            copy._direct_reference = _direct_reference.clone();
        }
        if (_indirect_reference != null) {
            copy._indirect_reference = _indirect_reference.clone();
        }
        if (_data_value_descriptor != null) {
            copy._data_value_descriptor = _data_value_descriptor.clone();
        }
        if (_encoding != null) {
            copy._encoding = _encoding.clone();
        }
        return copy;
    }

    /**
     * Returns "EXTERNAL".
     */
    @Override
    public String getTypeName() {
        return "EXTERNAL";
    }

    /**
     * Returns the hash code for this instance.
     */
    @Override
    public int hashCode() {
        // Each component is folded in with multiplier 41 from seed 3, and a null component adds 0.
        // With all four null the result is 3 * 41^4 = 8477283.
        int hash = 3;
        hash = 41 * hash + (this._direct_reference != null ? this._direct_reference.hashCode() : 0);
        hash = 41 * hash + (this._indirect_reference != null ? this._indirect_reference.hashCode() : 0);
        hash = 41 * hash + (this._data_value_descriptor != null ? this._data_value_descriptor.hashCode() : 0);
        hash = 41 * hash + (this._encoding != null ? this._encoding.hashCode() : 0);
        return hash;
    }

    /**
     * Public fields where null means the component is absent. equalTo, clone and hashCode all
     * treat null that way.
     */
    public ObjectIdentifier _direct_reference;
    public INTEGER _indirect_reference;
    public ObjectDescriptor _data_value_descriptor;
    public External.Encoding _encoding;

    /**
     * A nested class for implementing the Encoding CHOICE in EXTERNAL.
     */
    public static class Encoding extends Choice {

        /**
         * Narrows the inherited clone's return type so callers need no cast.
         */
        @Override
        public Encoding clone() {
            return (Encoding) super.clone();
        }

        /**
         * Creates an instance with no CHOICE alternative selected and a null chosen value. For internal use only.
         */
        public Encoding(){
            super();
        }

        private Encoding(AbstractData chosenValue){
            super(chosenValue);
        }

        /**
         * Maps a choice flag to a new, empty value of that alternative's type: 1 gives OpenType, 2
         * OctetString, 3 BitString. These numbers must match the flags the setters store and the
         * *_chosen constants. Any other flag returns null.
         */
        @Override
        public AbstractData createInstance(int choiceFlag){
            switch (choiceFlag){
                case single_ASN1_type_chosen:{
                    return new OpenType();
                }
                case octet_aligned_chosen:{
                    return new OctetString();
                }
                case arbitrary_chosen:{
                    return new BitString();
                }
                default:{
                    return null;
                }
            }
        }

        /**
         * Creates an Encoding instance with the {@code single-ASN1-type} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of OpenType.
         * 
         * @return The newly created instance.
         * 
         * @deprecated Replaced by {@link #createEncodingWithSingle_ASN1_type(OpenType)}.
         */
        @Deprecated
        public static Encoding createWithSingleASN1Type(OpenType chosenValue){
            // Every factory builds through the no-arg constructor and then a setter, so the value
            // and the flag are always set together.
            Encoding choice = new Encoding();
            choice.setSingle_ASN1_type(chosenValue);
            return choice;
        }

        /**
         * Creates an Encoding instance with the {@code octet-aligned} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of OctetString.
         * 
         * @return The newly created instance.
         * 
         * @deprecated Replaced by {@link #createEncodingWithOctet_aligned(OctetString)}.
         */
        @Deprecated
        public static Encoding createWithOctetAligned(OctetString chosenValue){
            Encoding choice = new Encoding();
            choice.setOctet_aligned(chosenValue);
            return choice;
        }

        /**
         * Creates an Encoding instance with the {@code arbitrary} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of BitString.
         * 
         * @return The newly created instance.
         * 
         * @deprecated Replaced by {@link #createEncodingWithArbitrary(BitString)}.
         */
        @Deprecated
        public static Encoding createWithArbitrary(BitString chosenValue){
            Encoding choice = new Encoding();
            choice.setArbitrary(chosenValue);
            return choice;
        }

        /**
         * Creates an Encoding instance with the {@code arbitrary} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of BitString.
         * 
         * @return The newly created instance.
         */
        public static Encoding createEncodingWithArbitrary(BitString chosenValue){
            Encoding choice = new Encoding();
            choice.setArbitrary(chosenValue);
            return choice;
        }

        /**
         * Sets the chosen value to the {@code single-ASN1-type} alternative, using the specified reference.
         * Sets the chosen flag to 1.
         * 
         * @param chosenValue An instance of OpenType.
         * 
         * @deprecated Replaced by {@link #setSingle_ASN1_type(OpenType)}.
         */
        @Deprecated
        public void setSingleASN1Type(OpenType chosenValue){
            // The value is stored first and the flag second. The two calls must stay paired,
            // because the getters cast the stored value based on the flag alone.
            setChosenValue(chosenValue);
            setChosenFlag(single_ASN1_type_chosen);
        }

        /**
         * Sets the chosen value to the {@code octet-aligned} alternative, using the specified reference.
         * Sets the chosen flag to 2.
         * 
         * @param chosenValue An instance of OctetString.
         * 
         * @deprecated Replaced by {@link #setOctet_aligned(OctetString)}.
         */
        @Deprecated
        public void setOctetAligned(OctetString chosenValue){
            setChosenValue(chosenValue);
            setChosenFlag(octet_aligned_chosen);
        }

        /**
         * Sets the chosen value to the {@code arbitrary} alternative, using the specified reference.
         * Sets the chosen flag to 3.
         * 
         * @param chosenValue An instance of BitString.
         */
        public void setArbitrary(BitString chosenValue){
            setChosenValue(chosenValue);
            setChosenFlag(arbitrary_chosen);
        }

        /**
         * Tests whether the flag for the {@code single-ASN1-type} has been set.
         * 
         * @return
         * <UL>
         *   <LI>{@code true} if it has been set.
         *   <LI>{@code false} otherwise.
         * </UL>
         * 
         * @deprecated Replaced by {@link #hasSingle_ASN1_type()}.
         */
        @Deprecated
        public boolean hasSingleASN1Type(){
            // Reads the flag field directly, while hasSingle_ASN1_type() goes through
            // getChosenFlag(). Both test for flag 1.
            return mChosenFlag == single_ASN1_type_chosen;
        }

        /**
         * Tests whether the flag for the {@code octet-aligned} has been set.
         * 
         * @return
         * <UL>
         *   <LI>{@code true} if it has been set.
         *   <LI>{@code false} otherwise.
         * </UL>
         * 
         * @deprecated Replaced by {@link #hasOctet_aligned()}.
         */
        @Deprecated
        public boolean hasOctetAligned(){
            return mChosenFlag == octet_aligned_chosen;
        }

        /**
         * Tests whether the flag for the {@code arbitrary} has been set.
         * 
         * @return
         * <UL>
         *   <LI>{@code true} if it has been set.
         *   <LI>{@code false} otherwise.
         * </UL>
         */
        public boolean hasArbitrary(){
            return mChosenFlag == arbitrary_chosen;
        }

        /**
         * Returns a reference to the instance representing the chosen {@code arbitrary} value.
         * 
         * @return A reference to the chosen value of type {@code BitString},
        or <code>null</code> if the choice does not have a {@code arbitrary} value.
         */
        public BitString getArbitrary(){
            // The cast runs only when the flag is 3. It can fail only if the stored value was set
            // without the matching flag.
            return hasArbitrary() ? (BitString)mChosenValue : null;
        }
        /**
         * Creates an Encoding instance with the {@code single-ASN1-type} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of OpenType.
         * 
         * @return The newly created instance.
         */
        public static Encoding createEncodingWithSingle_ASN1_type(OpenType chosenValue){
            Encoding choice = new Encoding();
            choice.setSingle_ASN1_type(chosenValue);
            return choice;
        }

        /**
         * Tests whether the {@code single-ASN1-type} has been selected.
         * 
         * @return
         * <UL>
         *   <LI>{@code true} if it has been selected.
         *   <LI>{@code false} otherwise.
         * </UL>
         */
        public boolean hasSingle_ASN1_type(){
            return getChosenFlag() == single_ASN1_type_chosen;
        }

        /**
         * Returns a reference to the instance representing the chosen {@code single-ASN1-type} value.
         * 
         * @return A reference to the chosen value of type {@code OpenType},
        or <code>null</code> if the choice does not have a {@code single-ASN1-type} value.
         */
        public OpenType getSingle_ASN1_type(){
            return hasSingle_ASN1_type() ? (OpenType)mChosenValue : null;
        }

        /**
         * Sets the chosen value to the {@code single-ASN1-type} alternative, using the specified reference.
         * Sets the chosen flag to 1.
         * 
         * @param chosenValue An instance of OpenType.
         */
        public void setSingle_ASN1_type(OpenType chosenValue){
            setChosenValue(chosenValue);
            setChosenFlag(single_ASN1_type_chosen);
        }
        /**
         * Creates an Encoding instance with the {@code octet-aligned} alternative chosen, and its value set to the specified reference.
         * 
         * @param chosenValue An instance of OctetString.
         * 
         * @return The newly created instance.
         */
        public static Encoding createEncodingWithOctet_aligned(OctetString chosenValue){
            Encoding choice = new Encoding();
            choice.setOctet_aligned(chosenValue);
            return choice;
        }

        /**
         * Tests whether the {@code octet-aligned} has been selected.
         * 
         * @return
         * <UL>
         *   <LI>{@code true} if it has been selected.
         *   <LI>{@code false} otherwise.
         * </UL>
         */
        public boolean hasOctet_aligned(){
            return getChosenFlag() == octet_aligned_chosen;
        }

        /**
         * Returns a reference to the instance representing the chosen {@code octet-aligned} value.
         * 
         * @return A reference to the chosen value of type {@code OctetString},
        or <code>null</code> if the choice does not have a {@code octet-aligned} value.
         */
        public OctetString getOctet_aligned(){
            return hasOctet_aligned() ? (OctetString)mChosenValue : null;
        }

        /**
         * Sets the chosen value to the {@code octet-aligned} alternative, using the specified reference.
         * Sets the chosen flag to 2.
         * 
         * @param chosenValue An instance of OctetString.
         */
        public void setOctet_aligned(OctetString chosenValue){
            setChosenValue(chosenValue);
            setChosenFlag(octet_aligned_chosen);
        }

        /**
         * Short versions of the int *_chosen constants below. Both sets must keep the values 1 to
         * 3 used by the setters and createInstance.
         */
        public static final short singleASN1Type_Chosen = 1;
        public static final short octetAligned_Chosen = 2;
        public static final short arbitrary_Chosen = 3;

        /**
         * Integer constants that can be used to identify the chosen alternatives.
         * They correspond to the values returned by the {@link #getChosenFlag()} method.
         */
        public static final int single_ASN1_type_chosen = 1;
        public static final int octet_aligned_chosen = 2;
        public static final int arbitrary_chosen = 3;

        /**
         * Alternative names listed in the same order as flags 1, 2 and 3.
         */
        String[] fieldIndex = new String[]{
            "single-ASN1-type",
            "octet-aligned",
            "arbitrary"
        };

        /**
         * Defines tag constants that can be used to identify the chosen alternatives.
         */
        public enum __Tag {

            __single_ASN1_type("single-ASN1-type"), ///< String constant for the {@code single-ASN1-type} tag.
            __octet_aligned("octet-aligned"), ///< String constant for the {@code octet-aligned} tag.
             __arbitrary("arbitrary"), ///< String constant for the {@code arbitrary} tag.
            /**
             * "_null_" names no alternative of this CHOICE. It is still registered, so
             * getTagSub("_null_") resolves to it.
             */
            _null_("_null_");

            private String tag;
            /**
             * Filled in the static block rather than in the constructor. Enum constructors cannot
             * touch static fields, and values() is complete only once the static initializer runs.
             */
            private static HashMap<String, __Tag> map;

            /**
             * Maps each tag name to its constant.
             */
            static {
                // Capacity 4 matches the four constants. The tag strings are all distinct, so no
                // entry overwrites another.
                map = new HashMap<String, __Tag>(4);
                for (__Tag t : values())
                    map.put(t.getTag(), t);
            }

            __Tag(String desc) {
                tag = desc;
            }

            private String getTag() {
                return tag;
            }

            /**
             * Returns the __Tag that matches the given tag name.
             */
            public static __Tag getTagSub(String tag){
                // Returns null for any string that is not one of the four tag names, including
                // null.
                return map.get(tag);
            }
        }
    }

}
