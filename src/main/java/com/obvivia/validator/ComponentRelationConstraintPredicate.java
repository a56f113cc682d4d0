/*
 * Checks a component relation constraint. The value must match at least one information object of
 * the table constraint's set on the lookup field, and on each related field whose value is read
 * from the scope maps that CollectionConstraints maintains. Referenced fields store their value in
 * the innermost scope map, where later relations can find it. A related field with no recorded
 * value sets the checker's wrong-relation flag, so the enclosing collection retries the field
 * later. Extensible sets accept a value that matches no object unless an info field marked unique
 * rules it out, and open-type values then have their decoded value checked against its own type.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.InfoObject;
import com.obvivia.asn1.InfoObjectSet;
import com.obvivia.asn1.OpenType;
import com.obvivia.metadata.ComponentRelation;
import com.obvivia.metadata.ComponentRelationConstraint;
import com.obvivia.metadata.ComponentRelations;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.InfoObjectFieldInfo;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TableConstraint;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;

/**
 * <P>
 * Utility class needed for checking component relation constraints.
 * 
 */
class ComponentRelationConstraintPredicate extends ConstraintPredicate
{
	/**
	 * One shared instance serves every check, since the class has no instance fields.
	 */
	static ConstraintPredicate c_predicate = new ComponentRelationConstraintPredicate();
	
	@Override
	boolean checkPredicate(ConstraintChecker checker, AbstractData data, TypeInfo info, Constraints cc) throws ConstraintCheckerException
	{
		ComponentRelationConstraint crc = (ComponentRelationConstraint)cc;
		InfoObjectFieldInfo infoField = null;
		TableConstraint tc = crc.getTableConstraint();
		ComponentRelations components = crc.getComponentRelations();
		InfoObjectSet ios = tc.getInfoObjectSet();
		int lookupIndex = tc.getLookupFieldIndex(); //field index for the lookup value 
		Enumeration<AbstractData> e = null;
		OpenType ot = null;
		AbstractData decodedValue = null;
		boolean useErrorMessage = false;
		if(ios.isExtensible() && ios.getSize() == 0)
			return true; //an empty extensible set accepts any value
		try
		{
		  ArrayList<IdentityHashMap<FieldInfo, AbstractData>> theScope = checker.getCurrentScope();
		  // With no scope there are no recorded field values to compare with, so the value passes.
		  if(theScope == null) return true;
		  int scopeSize = theScope.size();
		  // The last map in the stack is the innermost level, the one that belongs to the
		  // collection currently being checked.
		  IdentityHashMap<FieldInfo, AbstractData> theMap = theScope.get(scopeSize-1);
		  Fields fields = null;
		  Object indValue;
		  
		  if(data instanceof OpenType)
		  {
			  ot = (OpenType)data;
			  decodedValue = ot.getDecodedValue();
			  if(decodedValue == null) return true; //no need to check if DECODED value is null!!!
		  }
		  // The search starts from the whole set, matching objects on the lookup field. A null or
		  // empty result is treated as no match further down.
		  e = ios.lookup(null, lookupIndex, data);
		  if(ios.isExtensible()) {
              // Element 0 exists here, because an empty extensible set already returned at the
              // top.
              SequenceInfo ioti = (SequenceInfo)((InfoObject)ios.getElement(0)).getTypeInfo();
              fields = ioti.getFields();
              if(e != null) {
                  infoField = (InfoObjectFieldInfo)fields.getFieldInfo(lookupIndex);
                  // When the lookup field is unique, a later failure to match the related fields
                  // is an error rather than being tolerated.
                  useErrorMessage = infoField.isUnique();
              }
              else {
            	 // When no object matched, each related field tied to a unique info field is
            	 // examined. A missing value defers the check, a recorded real value is an error,
            	 // and a recorded _not_found passes.
            	 for(int i = 0; i < components.count(); i++) {
           		  ComponentRelation cr = components.getComponentRelations(i);
           		  int infoIndex = cr.getInfoFieldIndex();
           		  FieldInfo fi = cr.getFieldInfo();
           		  InfoObjectFieldInfo iofi = (InfoObjectFieldInfo)fields.getFieldInfo(infoIndex);
           		  if(iofi.isUnique()) {
           			  indValue = getInfoObject(theMap, theScope, fi);
           			  if(indValue == null) {
           		          checker.setIsWrongRelation(true);
           		          throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, null));
           		      }
           			  else if(indValue != ConstraintChecker._not_found)
           				throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null,
           					"the field does not belong to information objects with any UNIQUE field values"));
           		  }
           	  }
              }
		  }
		  // Each relation runs the search again from the previous matches, using the info field
		  // and the related field's recorded value. The loop ends early if the matches become
		  // null.
		  for(int i = 0; (e != null) && (i < components.count()); i++)
		  {
			  ComponentRelation cr = components.getComponentRelations(i);
			  int infoIndex = cr.getInfoFieldIndex();
			  FieldInfo fi = cr.getFieldInfo();
		      indValue = getInfoObject(theMap, theScope, fi);
		      // _not_found means the related field itself matched nothing in an extensible set, so
		      // this value is accepted and recorded as it is.
		      if(indValue == ConstraintChecker._not_found) {
		    	  if(useErrorMessage) {
		                throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, 
		                		"the field does not belong to information objects with any UNIQUE field values"));
		              }
		              //save the data on the scope map
		              FieldInfo currentField = checker.getFieldInfoRef();
		              if(currentField.isReferenced())
		                theMap.put(currentField, data);
		              return true;
		      }
		      else if(indValue == null) {
		          // The related field has no value recorded yet, and this flag makes
		          // CollectionConstraints postpone and retry the field.
		          checker.setIsWrongRelation(true);
		          throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, null));
		      }
		      e = ios.lookup(e, infoIndex, (AbstractData)indValue);
		      
		      // In an extensible set a failed match is tolerated, unless the lookup field or this
		      // info field is unique.
		      if(ios.isExtensible() && e == null && (useErrorMessage || ((InfoObjectFieldInfo)fields.getFieldInfo(infoIndex)).isUnique()))
                  throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, 
                  					"the field does not belong to information objects with any UNIQUE field values"));
                
		  }
		  if(e == null || !e.hasMoreElements())
		  {
			   // In an extensible set an unmatched value passes, and _not_found is recorded so
			   // that fields relating to it pass as well.
			   if(ios.isExtensible()) {
			        FieldInfo currentField = checker.getFieldInfoRef();
			        if(currentField.isReferenced())
			          theMap.put(currentField, ConstraintChecker._not_found);
			        return true;
			   }
			   if(decodedValue != null)
			   {
			       throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, "Value has invalid type "+decodedValue.getTypeInfo().getASN1TypeName()));
			   }
			   throw(new ConstraintCheckerException(ExceptionDescriptor._componentRelation, null, "Invalid data is "+data.toString()));
		  }
		  //save this data to use it later in component relation constraint with AT element
		  FieldInfo currentField = checker.getFieldInfoRef();
          // The value is stored only for fields that other relations refer to, keyed by the
          // identity of the FieldInfo.
          if(currentField.isReferenced())
            theMap.put(currentField, data);
          boolean result = true;
          
		  if(decodedValue != null) //the data being verified is actually an open type field
		  {
			  //DO NOT assume that decodedValue is validated when decoded, it may be lookup table field
			  AbstractData dv = decodedValue; 
			  TypeInfo ti = dv.getTypeInfo(); //get the type info for this data
			  // The decoded value is checked against its own type info and constraints.
			  result = checker.primitive(dv).checkConstraints(checker, dv, ti, ti.getConstraints());
		  }
		  return result;
		}
		catch(Exception exxx) //java.lang.NullPointerException, perhaps others
		{
          // Any unexpected exception, such as a failed cast, is reported as a constraint failure.
          throw ConstraintCheckerException.wrapException(exxx);
		}
	}
	
	/**
	 * Looks in the innermost map first, returning whatever is stored there, including _not_found.
	 * It then walks the outer maps from the second-to-last down to the first and takes the first
	 * non-null value. For example, with three maps it checks index 2, then 1, then 0, and returns
	 * null if none holds the field.
	 */
	private Object getInfoObject(IdentityHashMap<FieldInfo, AbstractData> theMap, ArrayList<IdentityHashMap<FieldInfo, AbstractData>> theScope, FieldInfo fi)
	{
		if(theMap.containsKey(fi))
		  return theMap.get(fi);
		Object indValue = null;
		for(int j = theScope.size()-2; j >= 0; j--)
		{
		  IdentityHashMap<FieldInfo, AbstractData> theMap1 = theScope.get(j);
		  indValue = theMap1.get(fi);
		  if(indValue != null) break;
		}
		return indValue;
	}
}
