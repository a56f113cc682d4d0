/*
 * Models the ASN.1 EMBEDDED PDV value as a SEQUENCE of an identification CHOICE and an
 * octet-string data value. Identification holds one of six alternatives as a chosen value paired
 * with a numeric flag. createInstance builds an empty alternative for a given flag, and the
 * factory, setter, has and getter methods keep the value and the flag in step. Syntaxes and
 * Context_negotiation are themselves two-component SEQUENCEs nested in Identification. Each
 * SEQUENCE here compares component by component, treating null as a value, and clones deeply, so
 * its components must be set before clone is called.
 */
package com.obvivia.asn1;

import java.util.HashMap;

/**
 * Components live in public fields. The no-argument constructor leaves them null, while
 * initComponents fills both with empty instances.
 */
public class EmbeddedPDV extends Sequence
{
  public EmbeddedPDV clone ()
  {
    // Deep copy of both components. Both must be non-null, or clone throws NullPointerException.
    EmbeddedPDV clone = (EmbeddedPDV)super.clone();
    
    clone._identification = _identification.clone();
    clone._data_value = _data_value.clone();
    
    return clone;
  }
  
  /**
   * The arguments are stored by reference, not copied, so later changes made through them show
   * through this object.
   */
  public EmbeddedPDV(Identification identification, OctetString data_value)
  {
    _identification = identification;
    _data_value = data_value;
  }
  
  public EmbeddedPDV()
  {
  }
  
  /**
   * Replaces both components with new, empty instances and drops whatever was held before.
   */
  public void initComponents() 
  {
    _identification = new Identification();
    _data_value = new OctetString();
  }

  public Identification getIdentification() {return _identification;}
  public OctetString getData_value() {return _data_value;}
  public void setIdentification(Identification identification)
  {
    _identification = identification;
  }
  public void setData_value(OctetString data_value)
  {
    _data_value = data_value;
  }
    
  public final boolean abstractEqualTo(AbstractData anotherValue)
  {
    // Comparing with a value of another type throws ClassCastException.
    return equalTo((EmbeddedPDV) anotherValue);
  }
      
  // To make compatible with superclass
  public boolean equalTo(Sequence anotherValue) 
  {
    // Casts to EmbeddedPDV, so another Sequence subtype throws ClassCastException instead of
    // returning false.
    return equalTo((EmbeddedPDV) anotherValue);
  }

  /**
   * Worked case: if both identifications are null and the data values are equal, the first check
   * drops to its else branch, null equals null, and the result is true. If only one side's
   * identification is null, the references differ and the result is false.
   */
  protected boolean equalTo(EmbeddedPDV anotherValue) {
    if (this == anotherValue || anotherValue == null)
      return this == anotherValue;

      // compare _identification
    if (_identification != null 
        && anotherValue._identification != null) {
      if (!_identification.equalTo (anotherValue._identification))
        return false;
    }
    else {
      if (_identification != anotherValue._identification)
        return false;
    }

      // compare _data_value
    if (_data_value != null 
        && anotherValue._data_value != null) {
      if (!_data_value.equalTo (anotherValue._data_value))
        return false;
    }
    else {
      if (_data_value != anotherValue._data_value)
        return false;
    }

    return true;
  }

  public String getTypeName(){return "EMBEDDED-PDV";}
    
  /**
   * CHOICE of six alternatives. The chosen flag, 1 to 6 as in the constants below, tells which one
   * mChosenValue holds.
   */
  public static class Identification extends com.obvivia.asn1.Choice
  {
    /**
     * Flags run from 1 in declaration order. createInstance, the has methods and the setters all
     * depend on these exact numbers.
     */
    public static final int syntaxes_chosen = 1;
    public static final int syntax_chosen = 2;
    public static final int presentation_context_id_chosen = 3;
    public static final int context_negotiation_chosen = 4;
    public static final int transfer_syntax_chosen = 5;
    public static final int fixed_chosen = 6;
    
    public Identification clone ()
    {
      // Only the superclass copy is made here, since this class declares no fields of its own to
      // copy.
      return (Identification)super.clone();
    }
    
    public AbstractData createInstance(int chosenFlag)
    {
      // Flags 2 and 5 both yield an ObjectIdentifier, so the flag, not the value's type, tells
      // syntax from transfer-syntax. Any other flag is an internal error.
      switch(chosenFlag)
      {
      case syntaxes_chosen: return new Syntaxes();
      case syntax_chosen: return new ObjectIdentifier();
      case presentation_context_id_chosen: return new INTEGER();
      case context_negotiation_chosen: return new Context_negotiation();
      case transfer_syntax_chosen: return new ObjectIdentifier();
      // The fixed alternative carries no data, so an empty Null instance is enough.
      case fixed_chosen: return new Null();
      default: throw new InternalError("Choice.createInstance()");
      }
    }
    
    /**
     * Each factory builds an Identification with exactly one alternative chosen.
     */
    public static EmbeddedPDV.Identification
        createIdentificationWithSyntaxes(EmbeddedPDV.Identification.Syntaxes value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setSyntaxes(value); return v;
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithSyntax(ObjectIdentifier value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setSyntax(value); return v;
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithPresentation_context_id(long value) {
        // Wraps the long in a new INTEGER and defers to the INTEGER overload, so both paths set
        // the same flag.
        return createIdentificationWithPresentation_context_id(new INTEGER(value));
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithPresentation_context_id(INTEGER value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setPresentation_context_id(value); return v;
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithContext_negotiation(EmbeddedPDV.Identification.Context_negotiation value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setContext_negotiation(value); return v;
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithTransfer_syntax(ObjectIdentifier value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setTransfer_syntax(value); return v;
    }
    public static EmbeddedPDV.Identification
        createIdentificationWithFixed(Null value) {
        EmbeddedPDV.Identification v = new EmbeddedPDV.Identification();
        v.setFixed(value); return v;
    }
        
    /**
     * Each has method tests the flag alone and does not check whether mChosenValue is non-null.
     */
    public boolean hasSyntaxes() {return getChosenFlag() == syntaxes_chosen;}
    public EmbeddedPDV.Identification.Syntaxes getSyntaxes()
    {
      // Each getter returns null unless its own alternative is chosen, so a cast never sees
      // another alternative's value.
      return hasSyntaxes() ? (EmbeddedPDV.Identification.Syntaxes) mChosenValue : null;
    }
    
    public boolean hasSyntax() {return getChosenFlag() == syntax_chosen;}
    public ObjectIdentifier getSyntax()
    {
      // Syntax and transfer-syntax share the ObjectIdentifier type, so only the flag test keeps
      // this getter from returning a transfer-syntax value.
      return hasSyntax() ? (ObjectIdentifier) mChosenValue : null;
    }
    
    public boolean hasPresentation_context_id() {return getChosenFlag() == presentation_context_id_chosen;}
    public INTEGER getPresentation_context_id()
    {
      return hasPresentation_context_id() ? (INTEGER) mChosenValue : null;
    }
    
    public boolean hasContext_negotiation() {return getChosenFlag() == context_negotiation_chosen;}
    public EmbeddedPDV.Identification.Context_negotiation getContext_negotiation()
    {
      return hasContext_negotiation() ? (EmbeddedPDV.Identification.Context_negotiation) mChosenValue : null;
    }
    
    public boolean hasTransfer_syntax() {return getChosenFlag() == transfer_syntax_chosen;}
    public ObjectIdentifier getTransfer_syntax()
    {
      return hasTransfer_syntax() ? (ObjectIdentifier) mChosenValue : null;
    }
    
    public boolean hasFixed() {return getChosenFlag() == fixed_chosen;}
    public Null getFixed()
    {
      return hasFixed() ? (Null) mChosenValue : null;
    }
    
                
    public void setSyntaxes(EmbeddedPDV.Identification.Syntaxes theValue)
    {
      // Every setter stores the value and then the flag that names it. Both must change together
      // or the getters return the wrong alternative.
      setChosenValue(theValue);
      setChosenFlag(syntaxes_chosen);
    }
    public void setSyntax(ObjectIdentifier theValue)
    {
      setChosenValue(theValue);
      setChosenFlag(syntax_chosen);
    }
    /**
     * The long overload wraps the number in a new INTEGER.
     */
    public void setPresentation_context_id(long theValue)
    {
      setPresentation_context_id(new INTEGER(theValue));
    }
    public void setPresentation_context_id(INTEGER theValue)
    {
      setChosenValue(theValue);
      setChosenFlag(presentation_context_id_chosen);
    }
    public void setContext_negotiation(EmbeddedPDV.Identification.Context_negotiation theValue)
    {
      setChosenValue(theValue);
      setChosenFlag(context_negotiation_chosen);
    }
    public void setTransfer_syntax(ObjectIdentifier theValue)
    {
      setChosenValue(theValue);
      setChosenFlag(transfer_syntax_chosen);
    }
    public void setFixed(Null theValue)
    {
      setChosenValue(theValue);
      setChosenFlag(fixed_chosen);
    }
        

    /**
     * Maps the ASN.1 alternative names, such as "presentation-context-id", to constants. getTagSub
     * returns null for an unknown name.
     */
    public static enum __Tag {      
      /**
       * Each constant keeps the ASN.1 spelling with hyphens, while the Java name uses underscores
       * in their place.
       */
      __syntaxes("syntaxes"),
      __syntax("syntax"),
      __presentation_context_id("presentation-context-id"),
      __context_negotiation("context-negotiation"),
      __transfer_syntax("transfer-syntax"),
      __fixed("fixed"),
      /**
       * This extra constant has no counterpart among the six alternative flags.
       */
      _null_("_null_");
      private String tag;
      private __Tag(String tag) {
        this.tag = tag;
      }
      private String getTag() {
        return tag;
      }
      /**
       * The lookup is an exact, case-sensitive string match. For example, "fixed" yields __fixed
       * but "Fixed" yields null.
       */
      public static __Tag getTagSub(String tag) {
        return map.get(tag);
      }
      /**
       * The map is filled in the static block rather than in the constructor, because enum
       * constants are built before this field is initialized.
       */
      private static HashMap<String, __Tag> map = new HashMap<String, __Tag>(7);
      static {
        // Runs once, when the enum class is initialized. A repeated tag would overwrite an earlier
        // entry, but the seven tags are all distinct.
        for (__Tag tag : __Tag.values()) {
          map.put(tag.getTag(), tag);
        }
      }
    }
    /**
     * SEQUENCE of the abstract and transfer syntax identifiers.
     */
    public static class Syntaxes extends Sequence
    {
      /**
       * Leaves both identifiers null. Call initComponents or the setters before clone, which
       * dereferences them.
       */
      public Syntaxes(){}
      public Syntaxes
      (
        ObjectIdentifier abstractArg,
        ObjectIdentifier transferArg
      )
      {
        _abstract = abstractArg;
        _transfer = transferArg;
      }
    
      public void initComponents(){
        _abstract = new ObjectIdentifier();
        _transfer = new ObjectIdentifier();
      }
    
      public ObjectIdentifier getAbstract() {return _abstract;}
      public ObjectIdentifier getTransfer() {return _transfer;}
    
      public void setAbstract(ObjectIdentifier abstractArg) {_abstract = abstractArg;}
      public void setTransfer(ObjectIdentifier transferArg) {_transfer = transferArg;}

      /**
       * Being public, these can be assigned directly, which bypasses the setters.
       */
      public ObjectIdentifier _abstract;
      public ObjectIdentifier _transfer;

    
    public final boolean abstractEqualTo(AbstractData anotherValue)
    {
      // A value that is not a Syntaxes throws ClassCastException here.
      return equalTo((EmbeddedPDV.Identification.Syntaxes) anotherValue);
    }
    
    // To make compatible with superclass
    public boolean equalTo(Sequence anotherValue) 
    {
      return equalTo((EmbeddedPDV.Identification.Syntaxes) anotherValue);
    }
  
    /**
     * Applies the same null rules as EmbeddedPDV.equalTo to _abstract and _transfer.
     */
    protected boolean equalTo(EmbeddedPDV.Identification.Syntaxes anotherValue) {
      if (this == anotherValue || anotherValue == null)
        return this == anotherValue;
  
        // compare _abstract
      if (_abstract != null 
          && anotherValue._abstract != null) {
        if (!_abstract.equalTo (anotherValue._abstract))
          return false;
      }
      else {
        // Reached when at least one side is null. The reference test passes only when both sides
        // are null.
        if (_abstract != anotherValue._abstract)
          return false;
      }
  
        // compare _transfer
      if (_transfer != null 
          && anotherValue._transfer != null) {
        if (!_transfer.equalTo (anotherValue._transfer))
          return false;
      }
      else {
        if (_transfer != anotherValue._transfer)
          return false;
      }
  
      return true;
    }
    
      
      public EmbeddedPDV.Identification.Syntaxes clone() {
        // Deep copy. Both identifiers must be non-null.
        Syntaxes clone = (Syntaxes)super.clone();
        
        clone._abstract = _abstract.clone();
        clone._transfer = _transfer.clone();
        
        return clone;
      }
    
    
      
    }
    
    /**
     * SEQUENCE of a presentation context id and a transfer syntax.
     */
    public static class Context_negotiation extends Sequence
    {
      public Context_negotiation(){}
      public Context_negotiation
      (
        INTEGER presentation_context_idArg,
        ObjectIdentifier transfer_syntaxArg
      )
      {
        _presentation_context_id = presentation_context_idArg;
        _transfer_syntax = transfer_syntaxArg;
      }
      public Context_negotiation
      (
        long presentation_context_idArg,
        ObjectIdentifier transfer_syntaxArg
      )
      {
        // Wraps the long before delegating. For example, (5, oid) stores new INTEGER(5) together
        // with the same oid reference.
        this(new INTEGER(presentation_context_idArg), transfer_syntaxArg);
      }
    
      /**
       * After this call, getPresentation_context_id no longer meets a null field.
       */
      public void initComponents(){
        _presentation_context_id = new INTEGER();
        _transfer_syntax = new ObjectIdentifier();
      }
    
      /**
       * Unwraps the INTEGER, so an unset component throws NullPointerException.
       */
      public long getPresentation_context_id() {return 
        _presentation_context_id.longValue();
      }
      public ObjectIdentifier getTransfer_syntax() {return _transfer_syntax;}
    
      /**
       * Each call builds a new INTEGER rather than changing the held one, so an INTEGER obtained
       * earlier keeps its old number.
       */
      public void setPresentation_context_id(long presentation_context_idArg) {
        _presentation_context_id = new INTEGER(presentation_context_idArg);
      }
      public void setPresentation_context_id(INTEGER presentation_context_idArg) {
        _presentation_context_id = presentation_context_idArg;
      }
      public void setTransfer_syntax(ObjectIdentifier transfer_syntaxArg) {_transfer_syntax = transfer_syntaxArg;}

      /**
       * Stored as an INTEGER, although the getter returns a long by unwrapping it.
       */
      public INTEGER _presentation_context_id;
      public ObjectIdentifier _transfer_syntax;

    
    public final boolean abstractEqualTo(AbstractData anotherValue)
    {
      return equalTo((EmbeddedPDV.Identification.Context_negotiation) anotherValue);
    }
    
    // To make compatible with superclass
    public boolean equalTo(Sequence anotherValue) 
    {
      return equalTo((EmbeddedPDV.Identification.Context_negotiation) anotherValue);
    }
  
    /**
     * Applies the same null rules as EmbeddedPDV.equalTo to both components.
     */
    protected boolean equalTo(EmbeddedPDV.Identification.Context_negotiation anotherValue) {
      if (this == anotherValue || anotherValue == null)
        return this == anotherValue;
  
        // compare _presentation_context_id
      if (_presentation_context_id != null 
          && anotherValue._presentation_context_id != null) {
        if (!_presentation_context_id.equalTo (anotherValue._presentation_context_id))
          return false;
      }
      else {
        // Reached when either side is null. The components count as equal only when both are null.
        if (_presentation_context_id != anotherValue._presentation_context_id)
          return false;
      }
  
        // compare _transfer_syntax
      if (_transfer_syntax != null 
          && anotherValue._transfer_syntax != null) {
        if (!_transfer_syntax.equalTo (anotherValue._transfer_syntax))
          return false;
      }
      else {
        if (_transfer_syntax != anotherValue._transfer_syntax)
          return false;
      }
  
      return true;
    }
    
      
      public EmbeddedPDV.Identification.Context_negotiation clone() {
        // Deep copy. Both components must be non-null.
        Context_negotiation clone = (Context_negotiation)super.clone();
        
        clone._presentation_context_id = _presentation_context_id.clone();
        clone._transfer_syntax = _transfer_syntax.clone();
        
        return clone;
      }
    
    
      
    }
    
  };
    
  /**
   * These components are public and may be null. equalTo treats null as a value, but clone
   * requires them to be set.
   */
  public OctetString _data_value;
  /**
   * EmbeddedPDV.equalTo compares this component with the equalTo inherited from Choice, since
   * Identification declares none of its own.
   */
  public Identification _identification;
}
