package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ASN.1 UTCTime value that stores a two-digit year.
 */
public class UTCTime extends AbstractTime {
    @Override
    public UTCTime clone() {
        return(UTCTime)super.clone();
    }

    /**
     * Zero-argument constructor
     */
    public UTCTime() {
        // JLS says default no-arg constructor is called implicitly
        super();
    }

    /**
     * Constructor
     *
     * @param year
     * @param month
     * @param dayOfMonth
     * @param hour
     * @param minute
     * @param second
     * @param millisecond
     */
    public UTCTime(int year, int month, int dayOfMonth, int hour,
            int minute, int second, int millisecond) {
        super(year, month, dayOfMonth, hour, minute, second, millisecond);
    }

    /**
     * Constructor
     *
     * @param a
     */
    public UTCTime(int a[]) {
        super(a);
    }

    /**
     * Constructor
     *
     * @param utcTimeString
     * @throws BadTimeFormatException
     */
    public UTCTime(String utcTimeString) throws BadTimeFormatException {
        setValue(utcTimeString);
    }

    /**
     * Sets this item's value from the ASN.1 formatted String.
     *
     * @param utcTimeString
     * @see #formatTime
     * @throws BadTimeFormatException
     */
    public void setValue(String utcTimeString) throws BadTimeFormatException {
        // The parser writes the parsed fields into this object.
        ASN1TimeFormat.parseUTCTime(utcTimeString, this);
    }

    /**
     * Get the four digit year.
     *
     * The century is chosen so that the year lies within 50 years
     * of the current year.
     *
     * @return The year
     */
    @Override
    public int getFourDigitYear() {
        // first, determine the current year in the local timezone,
        // and the century

        // get the broken-down time in the local timezone
        final Calendar cal = Calendar.getInstance();
        // Depends on the clock and default time zone at call time, so the same object can give a
        // different year when called later.
        cal.setTime(new Date()); // set the current date
        final int year = cal.get(Calendar.YEAR);
        final int yearMod100 = year % 100;
        int century = year / 100;

        // now, determine what century this item is in
        final int myYearMod100 = (this.mYear < 0) ? 0 : (this.mYear % 100);

        // in the first half of the century, a two-digit year of 50 or more
        // belongs to the previous century
        if (yearMod100 < 50)
        {
            if (myYearMod100 >= 50) {
                century--;
            }
        } else // in the second half of the century, a two-digit year
        // below 50 belongs to the next century
        {
            if (myYearMod100 < 50) {
                century++;
            }
        }

        return(century * 100) + myYearMod100;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Comparisons ////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    
    /**
     * Does an equality comparison with another UTCTime item.
     *
     * @param other An UTCTime item to compare with
     * @return true if equal, false otherwise
     */
    public final boolean equalTo(UTCTime other) {
        return super.doEqualTo(other);
    }

    @Override
    public final boolean abstractEqualTo(AbstractData other) {
        // Throws ClassCastException if other is not a UTCTime.
        return equalTo((UTCTime)other);
    }
	
    /**
     * Does a comparison with another UTCTime item to determine
     * which is greater, less than, or equal to the other.
     *
     * @param other An UTCTime item to compare with, not null
     * @return the result of the comparison, 0 if equal
     */
    public final int compareTo(UTCTime other) {
    	// An identical reference returns 0 before the null check runs.
    	if (this == other)  return 0;
    	if (other == null)  throw new NullPointerException();
    	return super.doCompareTo(other);
    }
    
    /**
     * Does a comparison with another UTCTime item to determine
     * which is greater, less than, or equal to the other,
     * using the time zone and locale passed in the corresponding
     * formal parameters.
     *
     * @param other An UTCTime item to compare with, not null
     * @param tz
     * @param locale
     * @return the result of the comparison, 0 if equal
     */
    public final int compareTo(UTCTime other, TimeZone tz, Locale locale) {
        if (this == other) {
            return 0;
        }

        if (other == null) {
            throw new NullPointerException();
        }

        return super.doCompareTo(other, tz, locale);
    }

    @Override
    final public String formatTime() throws BadTimeValueException {
        return ASN1TimeFormat.formatUTCTime(this);
    }

    @Override
    public AbstractTime parseTime(String timeVal) throws BadTimeFormatException {
        // Returns whatever the parser returns after it fills in this object.
        return ASN1TimeFormat.parseUTCTime(timeVal, this);
    }

    @Override
    public String getTypeName() {
        return "UTCTime";
    }

	/**
     * Print the value 
     * @param printer printer for printing values 
     * @param out output file writer 
     * @throws Exception 
     */
    @Override
    public void printValue(DataPrinter printer, PrintWriter out) throws Exception {
        printer.print(this, out);
    }

}
