package com.obvivia.coders;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * This class provides base functionality of implementing tracers for user-specific data.
 * <p/>
 * Concrete implementaitons of tracers are expected to provide output as appropriate. 
 * @see TraceEvent
 */
public abstract class Tracer {

   protected PrintWriter mOut = null;
   protected int mIndentWidth = 2;
   protected int mLeftMargin = 0;
   protected int mAsn1Chop = 35;
   protected boolean mTraceExceptions = false;
   protected int mIndentLevel = 0;

   /**
    * Default constructor. Trace is written in <code>System.out</code> using <code>PrintWriter</code> with autoFlush.
    *@see #Tracer(PrintStream)
    *@see #Tracer(PrintWriter)
    */
   protected Tracer() {
      this(System.out);
   }

   /**
    * Constructor. Trace is written in provided stream using <code>PrintWriter</code> with autoFlush.
    * @param out <code>PrintStream</code> rtepresenting output stream (e.g. <code>System.out</code> or <code>System.err</code>)
    */
   protected Tracer(PrintStream out) {
      // Autoflush is on for this path only; the PrintWriter constructor leaves flushing to the
      // caller and close().
      this(new PrintWriter(out, true));
   }

   /**
    * Constructor for <code>Tracer</code>. Trace is written into provided writer. <b>Warning</b>: no autoFlush performed! 
    * @param out <code>PrintWriter</code> ready for writing trace data
    */
   protected Tracer(PrintWriter out) {

      String prop;
      // "tracer.exceptiontrace" is read first. setProperties0 then applies
      // oss.tracer.ExceptionTrace, which overrides it when present.
      prop = System.getProperty("tracer.exceptiontrace");
      if (null != prop)
         if (prop.equalsIgnoreCase("on"))
            mTraceExceptions = true;

      // A non-numeric truncation limit or indent width makes Integer.parseInt throw
      // NumberFormatException, so construction fails.
      setProperties0(System.getProperties());
      mOut = out;
   }

   public abstract void trace(TraceEvent evt);

   /**
    * The array order is fixed: index 0, 1 and 2 must match the switch cases in getProperties and
    * setProperties0.
    */
   private static final String[] cKNOWN_PROPERTIES =
      { "oss.tracer.TruncationLimit", "oss.tracer.IndentWidth", "oss.tracer.ExceptionTrace" };

   /**
    * Obtain properties used by tracer. Tracer expects to find values of known properties in system properties.
    * @return <code>Properties</code> object containing properties <code>oss.tracer.TruncationLimit</code>, <code>oss.tracer.IndentWidth</code> and <code>oss.tracer.ExceptionTrace</code> with current values
    */
   public Properties getProperties() {
      Properties props = new Properties();
      String val;
      for (int i = 0; i < cKNOWN_PROPERTIES.length; i++) {
         switch (i) {
            case 0:
               val = Integer.toString(this.getTruncationLimit());
               break;
            case 1:
               val = Integer.toString(this.getIndentWidth());
               break;
            case 2:
               // "on" and "off" are written so the result can be passed back to setProperties
               // unchanged.
               val = mTraceExceptions ? "on" : "off";
               break;
            default:
               throw new IndexOutOfBoundsException();
         }
         props.setProperty(cKNOWN_PROPERTIES[i], val);
      }
      return props;
   }

   /**
    * Change tracer behavior by setting values of its properties. Tracer expects to find values of the properties in system properties.
    * @param properties <code>Properties</code> method to set tracer properties.
    * @see #Tracer
    */
   public void setProperties(Properties properties) {
      setProperties0(properties);
   }

   private void setProperties0(Properties properties) {
      // A null argument or a missing key leaves that setting as it was.
      if (properties != null) {
         for (int i = 0; i < cKNOWN_PROPERTIES.length; i++) {
            String val = properties.getProperty(cKNOWN_PROPERTIES[i]);
            if (val != null) {
               switch (i) {
                  case 0:
                     setTruncationLimit(Integer.parseInt(val));
                     break;
                  case 1:
                     setIndentWidth(Integer.parseInt(val));
                     break;
                  case 2:
                     // Any value other than "on", ignoring case, turns exception tracing off; for
                     // example, "true" disables it.
                     mTraceExceptions = val.equalsIgnoreCase("on") ? true : false;
                     break;
                  default:
                     throw new IndexOutOfBoundsException();
               }
            }
         }
      }
   }

   /**
    * Reset the tracer. Clean-up structures created by tracer. After invocation this method new trace can be started.
    */
   protected void reset() {
      mIndentLevel = 0;
   }

   /**
    * Open tracer. After invocation this method new trace can be accepted.
    */
   public void open() {
      reset();
   }

   /**
    * Close tracer and reset it. In real environment this method should also provide cleanup of external resources like file streams.
    * @see #reset
    */
   public void close() {
      reset();
      // Flushing here is needed because the PrintWriter constructor does not autoflush.
      mOut.flush();
   }

   /**
    * Get indentation width. Used when writing new sequence tag and then following newline.
    */
   public int getIndentWidth() {
      return mIndentWidth;
   }

   /**
    * Set indentation width. Used when writing new sequence tag and then following newline.
    */
   public void setIndentWidth(int indentWidth) {
      mIndentWidth = indentWidth;
   }

   /**
    * Get left margin. Used when writing new line.
    */
   public int getLeftMargin() {
      return mLeftMargin;
   }

   /**
    * Set left margin. Used when writing new line.
    */
   public void setLeftMargin(int leftMargin) {
      mLeftMargin = leftMargin;
   }

   /**
    * Get truncation limit. Used when writing ASN1 log
    */
   public int getTruncationLimit() {
      return mAsn1Chop;
   }

   /**
    * Set truncation limit. Used when writing ASN1 log
    */
   public void setTruncationLimit(int truncationLimit) {
      mAsn1Chop = truncationLimit;
   }

   public PrintWriter getOut() {
      return mOut;
   }

   /**
    * Set the PrintWriter used by Tracer.
    */
   public void setOut(PrintWriter out) {
      mOut = out;
   }

   /**
    * Check if exceptionTracing if turned on.
    */
   public boolean exceptionTracingEnabled() {
      return mTraceExceptions;
   }

   public int getIndentLevel() {
      return mIndentLevel;
   }

   /**
    * Put line return and newline
    */
   protected void newline() {
      mOut.println();
      indentline();
   }

   /**
    * Put appropriate number of spaces form current indentation level.
    */
   protected void indentline() {
      // For example, margin 0, level 3 and width 2 give 0 + 3 * 2 = 6 spaces.
      int spaces = mLeftMargin + mIndentLevel * mIndentWidth;
      for (int i = 0; i < spaces; i++)
         mOut.print(' ');
   }
}
