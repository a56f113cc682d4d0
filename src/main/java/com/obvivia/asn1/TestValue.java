/*
 * Bundles one ASN.1 data value with the name, class name and index of the field it belongs to. The
 * boolean and int constructors build the value themselves by loading the named class reflectively
 * and filling it in, while the third constructor takes a ready value; all four pieces are then
 * plain properties with setters and getters.
 */
package com.obvivia.asn1;

public class TestValue {
	private AbstractData mValue;
	private String mValueName;
	private String mValueClass;
	private int mValueIndex;
	
	public TestValue(boolean newValue, String fieldName, String fieldClass, int index) {
		AbstractData value;
		try {
			// Instantiates fieldClass through its no-arg constructor; the cast that follows needs
			// a BOOLEAN, and any failure along the way, a failed cast included, is rethrown as
			// InternalError.
			value = (AbstractData)Class.forName(fieldClass).newInstance();
			((BOOLEAN)value).setValue(newValue);
			setValue(value);
			init(fieldName, fieldClass, index);
		} catch (Exception exc) {
			throw new InternalError("error locating the class "+fieldClass+"!");
		}
	}
	public TestValue(int newValue, String fieldName, String fieldClass, int index) {
		AbstractData value;
		try {
			value = (AbstractData)Class.forName(fieldClass).newInstance();
			((INTEGER)value).setValue(newValue);
			setValue(value);
			init(fieldName, fieldClass, index);
		} catch (Exception exc) {
			throw new InternalError("error locating the class "+fieldClass+"!");
		}
	}
	
	public TestValue(AbstractData newValue, String fieldName, String fieldClass, int index)
	{
		setValue(newValue);
		init(fieldName, fieldClass, index);
	}
	
	private void init(String fieldName, String fieldClass, int index) {
		setValueName(fieldName);
		setValueClass(fieldClass);
		setValueIndex(index);
	}
	public void setValue(AbstractData newValue)
	{
		this.mValue = newValue;
	}
	public void setValueName(String fieldName)
	{
		this.mValueName = fieldName;
	}
	public void setValueClass(String fieldClass)
	{
		this.mValueClass = fieldClass;
	}
	public void setValueIndex(int index)
	{
		this.mValueIndex = index;
	}
	public AbstractData getValue() 
	{
		return this.mValue;
	}
	public String getValueName()
	{
		return this.mValueName;
	}
	public String getValueClass()
	{
		return this.mValueClass;
	}
	public int getValueIndex()
	{
		return this.mValueIndex;
	}
}
