/*
 * Checks a collection value by validating each of its fields in turn, then the collection's own
 * constraints through PrimitiveConstraints. Before the field loop it prepares the checker's scope.
 * A collection that opens a new scope gets a fresh stack of maps, and one that increments the
 * scope gets an extra map pushed onto the current stack. clean undoes this and restores the
 * checker's field reference on every exit. A field that fails while the checker flags a wrong
 * relation is postponed, and postponed fields are retried until each passes or a whole pass makes
 * no progress.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractOpenType;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.DeferredComponentInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * <P>
 * Utility class needed for checking constraints of collection types.
 * 
 */

public class CollectionConstraints extends ConstraintCheckerPrimitive
{
	/**
	 * One shared instance serves every check, since the class keeps no per-call state in fields.
	 */
	static ConstraintCheckerPrimitive c_primitive = new CollectionConstraints();
	
	/**
	 * Returns the AND of every field result and the collection-level constraints. A field failure
	 * that is not a relation failure is rethrown with the field added to its context trace.
	 */
	@Override
	public boolean checkConstraints(ConstraintChecker checker, AbstractData data, TypeInfo typeInfo, Constraints constraints) 
	throws ClassNotFoundException, MetadataException, ConstraintCheckerException
	{
		CollectionInfo ci = (CollectionInfo)typeInfo;
		ArrayList<FieldInfo> postponed = null;
		ArrayList<IdentityHashMap<FieldInfo, AbstractData>> theScope;
		boolean finalResult = true;
		ArrayList<IdentityHashMap<FieldInfo, AbstractData>> savedScope = null;
		if(ci == null) return true;
		Fields fields;
		AbstractCollection selectedValue;
		//manage scope
		if(ci.isNewScope())
		{
			// The new stack holds one empty map, where referenced field values of this collection
			// are recorded. The caller's stack is kept in savedScope so that clean can restore it.
			theScope = new ArrayList<IdentityHashMap<FieldInfo, AbstractData>>();
			IdentityHashMap<FieldInfo, AbstractData> scopeElement = new IdentityHashMap<FieldInfo, AbstractData>();
			theScope.add(scopeElement);
			savedScope = checker.getCurrentScope();
			checker.setCurrentScope(theScope);
		}
		else
		{
			theScope = checker.getCurrentScope();
			// The pushed map gives this collection its own level, while relation lookups can still
			// walk down to the outer levels. clean pops it again.
			if(ci.isIncScope()) theScope.add(new IdentityHashMap<FieldInfo, AbstractData>());
			else if(theScope != null) 
		      theScope.get(theScope.size()-1); 
		}
		//finish managing scope
		selectedValue = (AbstractCollection)data; //we know only collections of fields get here so no additional checks are needed
		fields = ci.getFields();
		int fieldsNumber = fields.count();
		
		// Each field check overwrites the checker's field reference, so the caller's value is kept
		// here for clean to put back.
		FieldInfo lastField = checker.getFieldInfoRef(); //save the previous field info to be restored
		
		for(int i = 0; i < fieldsNumber; i++)
		{
			FieldInfo field = fields.getFieldInfo(i);
			if(field != null)
		      checker.setFieldInfoRef(field);
			try
			{
				// The short-circuit means that once any field has returned false, later fields are
				// no longer checked, here or in the retry loop.
				finalResult = finalResult && checkField(checker, field, selectedValue);
			}
			catch(ConstraintCheckerException cce)
			{
				// The wrong-relation flag is set when a related field's value is not yet in the
				// scope maps, so the field is deferred instead of reported.
				if( ! checker.getIsWrongRelation())
				{
				  cce.appendToContextTrace(ConstraintCheckerException.constructContext(field.getTypeInfo(), field, -1));
				  clean(checker, ci, lastField, theScope, savedScope);
				  throw(cce);
				}
				else
				{
					//save this field, because it contains a relative constraint
					if(postponed == null) postponed = new ArrayList<FieldInfo>();
					postponed.add(field);
					// The flag is reset so that a later field's ordinary failure is not mistaken
					// for a relation failure.
					checker.setIsWrongRelation(false); //reset it!
				}
				
			}
			catch(Exception exxx) //java.lang.NullPointerException, perhaps others
			{
				// The scope and field reference are restored before wrapping, so the checker is
				// left as the caller had it.
				clean(checker, ci, lastField, theScope, savedScope);
				throw ConstraintCheckerException.wrapException(exxx);
			}
		}
		if(postponed != null) //try relation constraints again
		{
			int oldPosSize;
			int listSize = postponed.size();
			// Each pass stops at the first postponed field that passes and removes it. For
			// example, with [A, B] where A relates to B: pass one fails A and saves its exception,
			// then B passes and is removed. Pass two then passes A, and the list is empty.
			do
			{
				oldPosSize = listSize;
				ConstraintCheckerException ce = null;
				for(int i = 0; i < oldPosSize; i++)
				{
					FieldInfo field = postponed.get(i);
					boolean fieldIsChecked = true;
					if(field != null)
				      checker.setFieldInfoRef(field);
					try
					{
					  finalResult = finalResult && checkField(checker, field, selectedValue);
					}
					catch(ConstraintCheckerException cce)
					{
						fieldIsChecked = false;
					    cce.appendToContextTrace(ConstraintCheckerException.constructContext(field.getTypeInfo(), field, -1));
					    if( ! checker.getIsWrongRelation())
					    {
					      clean(checker, ci, lastField, theScope, savedScope);
					      throw(cce);
					    }
					    else if(ce == null)
					      ce = cce; //save the first one exception
					    checker.setIsWrongRelation(false); //reset it!
					}
					catch(Exception exxx) //java.lang.NullPointerException, perhaps others
					{
						clean(checker, ci, lastField, theScope, savedScope);
						throw ConstraintCheckerException.wrapException(exxx);
					}
					if(fieldIsChecked)
					{
						// Removing shifts the later indices, so the pass ends here and the next
						// one starts from the front.
						postponed.remove(i);
						listSize--;
						break;
					}
				}
				
				// A full pass in which no field passed means the remaining relations cannot be
				// resolved here. The flag is set again so that an enclosing collection can
				// postpone this whole field in turn.
				if(listSize == oldPosSize) //nothing evaluated
				{
					clean(checker, ci, lastField, theScope, savedScope);
					checker.setIsWrongRelation(true);
					throw(ce); //at least one exception
				}
			}
			while(listSize != 0);
		}
		// The scope is restored before the collection-level constraints run, so those see the
		// caller's state.
		clean(checker, ci, lastField, theScope, savedScope);
		return finalResult && PrimitiveConstraints.c_primitive.checkConstraints(checker, data, ci, constraints);
	}
	
	/**
	 * Fields that are neither optional nor extensions must be present, or the check throws.
	 * Optional or extension fields marked removed are skipped. Absent fields are checked only
	 * through their default value, if one exists.
	 */
	boolean checkField(ConstraintChecker checker, FieldInfo field, AbstractCollection dataToTest) 
	throws ClassNotFoundException, MetadataException, ConstraintCheckerException
	{
		boolean hasComponent = true;
		int componentIndex = -1;
		if(!field.isOptional() && !field.isExtension())
		{
			componentIndex = field.getFieldId();
			if(!dataToTest.componentIsPresent(componentIndex))
				throw new ConstraintCheckerException(ExceptionDescriptor._null_component_element, null, field.getFieldName());
		}
		else
		{
			if(field.isRemoved()) return true; //removed fields are not checked
			componentIndex = field.getFieldId();
			hasComponent = dataToTest.componentIsPresent(componentIndex);
		}
		if(hasComponent || field.hasDefault())
		{
		  AbstractData theValue;
		  TypeInfo typeInfo = field.getTypeInfo();
		  theValue = hasComponent ? dataToTest.getComponent(componentIndex) : field.getDefaultValue();
		  // A deferred component is stored as an open type, so its decoded value is checked
		  // against the component type of the deferred info.
		  if(hasComponent && field.isDeferred())
		  {
		    AbstractOpenType aot = (AbstractOpenType)theValue;
		    theValue = aot.getDecodedValue();
		    typeInfo = ((DeferredComponentInfo) typeInfo).getComponentType();
		  }
		  // A deferred component that has not been decoded yet gives null and passes.
		  if(theValue == null && field.isDeferred()) //non decoded value
		    return true; //ok
		  ConstraintCheckerPrimitive cp = checker.primitive(theValue);
		  return cp.checkConstraints(checker, theValue, typeInfo, typeInfo.getConstraints());
		}
		return true;
	}
	
	/**
	 * The ci flags pick the same branch that was taken at the start of checkConstraints, so the
	 * scope change is undone exactly once.
	 */
	void clean(ConstraintChecker checker, CollectionInfo ci, FieldInfo lastField, ArrayList<IdentityHashMap<FieldInfo, AbstractData>> theScope, ArrayList<IdentityHashMap<FieldInfo, AbstractData>> savedScope)
	{
		checker.setFieldInfoRef(lastField);
		if(ci.isNewScope())
			checker.setCurrentScope(savedScope);
		else if(ci.isIncScope())
			theScope.remove(theScope.size()-1);
	}
}
