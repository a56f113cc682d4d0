/*
 * Checks a multi-part inner-type constraint against a collection, a choice or an ISO 8601 time
 * value. Each field in the type's field metadata is paired with the inner constraint whose field
 * index equals the field's id. Each pair is passed to InnerTypeConstraintPredicate, and the
 * results are ANDed. When the constraint is a full multi-type constraint, an optional field
 * without a default that has no listed constraint gets a constraint from
 * InnerTypeConstraint.MissingConstraint instead of being skipped. Any exception raised inside the
 * check is wrapped, and the last type and field reached are recorded as context.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.InnerTypeConstraint;
import com.obvivia.metadata.MultipleTypeConstraint;
import com.obvivia.metadata.TypeInfo;

/**
 * This class verifies a MultipleTypeConstraint. It is capable of verifying
 * collections, choices and ISO 8601 time values
 **/
class MultipleTypeConstraintPredicate extends ConstraintPredicate {
	/**
	 * Shared stateless instance that callers use instead of creating new ones.
	 */
	static ConstraintPredicate c_predicate = new MultipleTypeConstraintPredicate();

	boolean checkPredicate(ConstraintChecker checker, AbstractData value, TypeInfo types_metadata, Constraints constraint)
			throws ConstraintCheckerException {
			boolean gAND;
			int i;
			InnerTypeConstraint[] multi;
			InnerTypeConstraint one;
			CollectionInfo ss_metadata;
			Fields ff;
			FieldInfo field_metadata = null;
			TypeInfo type_metadata = null;
			gAND = true;
			MultipleTypeConstraint con = (MultipleTypeConstraint)constraint;
			multi = con.getInnerTypeConstraints(); // Get constraint components
			// True for a partial constraint, where unlisted fields are skipped.
			boolean goAND = !con.isFullMultiType();
			if (multi == null) {
				throw new NullPointerException();
			}
			// This cast happens before the try block, so a metadata object that is not a
			// CollectionInfo fails with an unwrapped ClassCastException.
			ss_metadata = (CollectionInfo)types_metadata;
			ff = ss_metadata.getFields();  // get fields metadata
			if (ff == null) {
				return true; // No fields
			}
			try {
				if (value instanceof AbstractCollection) {
				/* construction {...} or collection */
					AbstractCollection pp = (AbstractCollection)value;

				/* verify every component of the structure */
					for (i = 0; i < ff.count(); i++) {
						field_metadata = ff.getFieldInfo(i); // iterate over structure fields

						int index = field_metadata.getFieldId();
						// The last argument is true only for a full constraint on an optional
						// field without a default, so only such unlisted fields still get a
						// MissingConstraint.
						one = getInnerTypeConstraint(multi, index, false,!goAND &&  field_metadata.isOptional() && !field_metadata.hasDefault() );
						// constraints list match
						if (one != null) {
							type_metadata = field_metadata.getTypeInfo();
							// An absent optional field comes back null and is checked as null,
							// unless it has a default, in which case the default value is checked
							// instead.
							AbstractData component = getComponent(pp, field_metadata, i, index);
							if (component == null){
								if (field_metadata.hasDefault())
									component = field_metadata.getDefaultValue();
							}
							// Because of the short-circuit, once one field fails, the inner
							// predicate is not called for the remaining fields.
							gAND = gAND &&
								InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker,
									component, type_metadata, one);
						}
					}
				} else if (value instanceof Choice) {
					Choice component = (Choice)value;
					int select = component.getChosenFlag(); // get selected item
					// The chosen flag is one-based, so flag 1 selects the field metadata at
					// position 0.
					field_metadata = ff.getFieldInfo(select - 1);
					// With onlyFirstOptional set, the scan stops at the first non-matching entry
					// that must be present; for constraints [field 2 must be present, field 1] and
					// chosen field id 1, it returns MissingConstraint(1).
					one = getInnerTypeConstraint(multi, field_metadata.getFieldId(),true, !goAND);
					if (one != null) {
						type_metadata = field_metadata.getTypeInfo();
						gAND = InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker,
							component.getTrueChosenValue(), type_metadata, one);
					}
				} else if ((value instanceof ISO8601TimeInterface)
					|| (value instanceof ISO8601String)) {
					ISO8601TimeInterface iot = null;
					// Maps a field id to the selector passed to iot.get, so id 0 reads iot.get(1)
					// and id 4 reads iot.get(7); a field id above 6 throws an index exception,
					// which the catch below wraps.
					int[] indexes = {1, 2, 3, 4, 7, 8, 9};
					if (value instanceof ISO8601String) {
						GenericISO8601Value tmp = new GenericISO8601Value();
						tmp.setValue(((ISO8601String)value).stringValue());
						// A duration is preferred; if the string parses to neither a duration nor
						// a time, iot stays null and the first get throws, which is wrapped below.
						iot = tmp.getDuration1();
						if (iot == null) {
							iot = tmp.getTime1();
						}
					} else {
						iot = (ISO8601TimeInterface)value;
					}

					boolean only_mandatory = true;
					// The loop runs from the last field backwards, so the two-value last field is
					// handled first and only_mandatory sees fields in reverse order.
					for (i = ff.count()-1; i >= 0; i--) {
						field_metadata = ff.getFieldInfo(i);
						int index = field_metadata.getFieldId();
						one = getInnerTypeConstraint(multi, index, false, !goAND && field_metadata.isOptional() && !field_metadata.hasDefault());
						if (one != null) {
							AbstractData component;
							type_metadata = field_metadata.getTypeInfo();
							if (i < ff.count() -1) {
								int v = iot.get(indexes[index]);
								// MIN_VALUE marks an unset part. A zero counts as absent for a
								// partial constraint. For a full constraint, zero is absent only
								// after a later field has produced a value. For example, with a
								// full constraint, zeros at positions 5 and 3 give INTEGER(0) at
								// position 5 and null at position 3.
								if (v == Integer.MIN_VALUE || (v == 0 && (!only_mandatory || goAND))) {
									component = null;
								} else {
									component = new INTEGER(v);
									only_mandatory = false;
								}
								gAND = gAND
									&& InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker,
										component, type_metadata, one);
							} else { // last field: two nested values checked against sub-constraints
								// The last field is checked only when its constraint is itself a
								// multi-type constraint; otherwise nothing is checked for it.
								if (one.getConstraints() instanceof MultipleTypeConstraint) {
									InnerTypeConstraint[] sub =
										((MultipleTypeConstraint)one.getConstraints()).getInnerTypeConstraints();
									int v = iot.get(10);
									// If the first nested part is unset, the whole last field is
									// checked as absent against its own constraint, and continue
									// skips the nested checks.
									if (v == Integer.MIN_VALUE) {
										gAND = gAND &&
											InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker, null, type_metadata, one);
										continue;
									}
									component = new INTEGER(v);
									// The two nested parts are matched to sub-constraints with
									// field ids 0 and 1, and both use the last field's type
									// metadata.
									InnerTypeConstraint ttt = getInnerTypeConstraint(sub, 0, false, !goAND &&  field_metadata.isOptional() && !field_metadata.hasDefault());
									boolean statee = gAND &&
										InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker,
										component, type_metadata, ttt);
									// Unlike the first nested part, this value is not tested for
									// MIN_VALUE before it is wrapped in an INTEGER.
									v = iot.get(11);
									component = new INTEGER(v);
									ttt = getInnerTypeConstraint(sub, 1, false, !goAND &&  field_metadata.isOptional() && !field_metadata.hasDefault());
									gAND = statee &&
										InnerTypeConstraintPredicate.c_predicate.checkPredicate(checker,
										component, type_metadata, ttt);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// This also catches ConstraintCheckerException raised by the inner predicates, so
				// their errors also pass through wrapException.
				ConstraintCheckerException ccex = ConstraintCheckerException.wrapException(ex);
				// The context uses the type and field metadata of the field being processed when
				// the failure happened.
				ccex.appendToContextTrace(ConstraintCheckerException.constructContext(type_metadata, field_metadata, -1));
				throw ccex;
			}
			return gAND;
		}

		/**
		 * A mandatory field is read directly. Optional and defaulted fields are read only when
		 * present, so an absent one yields null.
		 */
		AbstractData getComponent(AbstractCollection pp, FieldInfo field_metadata, int i, int index){
			AbstractData component = null;

			if (!field_metadata.isOptional() && !field_metadata.hasDefault() ) {// mandatory
				component = pp.getComponent(i);
			}
			else {
				if( pp.componentIsPresent(i) )
					component = pp.getComponent(i);
			}

			return component;
		}

		/**
		 * Linear search where the first entry with a matching field index wins, so duplicate
		 * indices after it are ignored. When nothing matches, the method returns a
		 * MissingConstraint if the goAND parameter is true or a must-be-present entry stopped the
		 * scan; otherwise it returns null.
		 */
		InnerTypeConstraint getInnerTypeConstraint( InnerTypeConstraint[] oneConstraints, int fieldIndex, boolean onlyFirstOptional, boolean goAND ){
			int i; // index
			for (i = 0; i < oneConstraints.length; i++) {
				if (fieldIndex == oneConstraints[i].getFieldIndex()) {
					return oneConstraints[i];
				} else if (onlyFirstOptional && oneConstraints[i].mustBePresent()) {
					goAND = true;
					break;

				}
			}
			return goAND ? InnerTypeConstraint.MissingConstraint(fieldIndex) : null;
		}
}
