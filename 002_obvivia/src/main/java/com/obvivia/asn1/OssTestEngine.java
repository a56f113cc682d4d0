package com.obvivia.asn1;

import com.obvivia.util.ByteTool;
import com.obvivia.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;

/**
 * Runs every test value through every given coder: constraint check, encode, decode, re-encode,
 * copy and compare, printing each step, and counts the values that had any failure.
 */
public class OssTestEngine implements Tester
{
   /**
    * Counts failed values, not failed coder runs; a value that fails on three coders adds one.
    */
   protected int mFailureCount = 0;
   /**
    * Cleared once the first header is printed, so only the very first header loses its leading
    * newline.
    */
   protected boolean mFirstRun = true;

   public OssTestEngine() {}

   public OssTestEngine(String[] main_args) throws Exception
   {
      init(main_args);
   }

   /**
    * Reads the encoding through a fresh in-memory stream, so the array is not changed. The
    * original value is handed over unless the coder can detect PDUs itself and the value is a PDU.
    */
   protected AbstractData decodeEncodedValue(AbstractData originalValue,
                                             byte[] encoding,
                                             Coder coder)
           throws DecodeNotSupportedException, DecodeFailedException
   {
      return coder.decode(new ByteArrayInputStream(encoding),
             (coder.isPDUDetectionAvailable() && originalValue.isPDU()) ? null : originalValue);
   }

   // This method encodes, decodes, copies, and compares a target PDU value.
   // It returns "true" if all of the operations succeed, and "false" otherwise.
   protected boolean encodeDecodeAndPrint(Coder coder,
                                          AbstractData targetPDUValue,
                                          int runNumber)
   {
      boolean success = true;
      boolean isBinary = false;
      byte[] encoding = null;

      try
      {
         // Called inside the outer try, so a coder of an unlisted class ends in the outer catch
         // and counts as a failure.
         String[] messages = getMessages(coder, runNumber);

         // First print the test header.
         if (mFirstRun)
         {
            // Drops the leading newline of the first header only: "\n---------- Run 1 ..." prints
            // as "---------- Run 1 ...".
            System.out.print(messages[0].substring(1, messages[0].length()));
            mFirstRun = false;
         }
         else
         {
            System.out.print(messages[0]);
         }

         // Now print the unencoded PDU value.
         System.out.print("\n\tUnencoded PDU...\n\n");
         System.out.print(targetPDUValue);

         // Now check the constraints on the unencoded PDU value.
         try
         {
            // Print information about the start of the constraints checking.
            System.out.print("\n\tChecking constraints...\n\n");
            int acretcode = coder.validate(targetPDUValue);
            // A nonzero return code is only reported; success is cleared only when validate
            // throws.
            if (acretcode == 0)
            {
               System.out.print("Constraints checking succeeded\n");
            }
            else
            {
               System.out.print("OssCheckConstraints failed with return code = "
                                + acretcode + '\n');
            }
         }
         catch(Exception ee)
         {
            System.out.print("Constraints checking failed!\n");
            success = false;
         }

         // Encode the target PDU value.
         try
         {
            // Print information about the encoder.
            System.out.print(messages[1]);

            // Encode the PDU value.
            encoding = encodeDecodedValue(targetPDUValue, coder);

            // Print the ending message about the encoding.
            System.out.print("\nPDU successfully encoded, in "
                             + encoding.length + " bytes:\n");
            // XER, CXER and EXER produce text, so their bytes are written raw; every other coder's
            // output is printed in hex.
            isBinary = (!(coder instanceof XERCoder)
                        && !(coder instanceof CXERCoder)
                        && !(coder instanceof EXERCoder));
            if (isBinary) HexTool.printHex(encoding);
            else System.out.write(encoding, 0, encoding.length);
         }
         catch(EncodeFailedException rcee)
         {
            System.out.println("Encoding failed with return code = "
                               + rcee.getReason());
            System.out.print(rcee);
            success = false;
         }
         // Returns on a constraint exception as well as on an encode failure, since success may
         // already be false here; without an encoding there is nothing to decode.
         if (!success) return (success);

         // Declare a decoded target PDU value.
         AbstractData decodedPDUValue = null;

         // Decode the target PDU value.
         try
         {
            // Print information about the decoder.
            System.out.print(messages[2]);

            // Print information about the beginning of the trace generated by the decoder
            System.out.print("\n\tTracing Information from Decoder...\n\n");

            // Decode the PDU value.
            decodedPDUValue = decodeEncodedValue(targetPDUValue, encoding, coder);

            // Print the ending message about the decoding.
            System.out.print("\nPDU successfully decoded.\n");
         }
         catch(DecodeFailedException rcde)
         {
            System.out.println("Decoding failed with return code = "
                               + rcde.getReason());
            System.out.print(rcde);
            success = false;
         }
         // decodedPDUValue stays null after a failed decode, so none of the later steps can run.
         if (!success) return (success);

         // Now print the decoded PDU value.
         System.out.print("\n\tDecoded PDU...\n\n");
         System.out.print(decodedPDUValue);

         // Next, reencode the decoded value to see if it matches the first encoding.
         coder.disableEncoderDebugging();
         // The re-encoding is only a check, so encoder tracing is off around it and switched back
         // on afterwards, whatever its state before.
         int reencodedLength = 0;
         byte[] reencodedBytes = null;
         boolean reencodingMatched = false;
         try
         {
            reencodedBytes = encodeDecodedValue(decodedPDUValue, coder);
            // The bytes must be identical; a value that decodes but re-encodes differently still
            // fails the run.
            if (ByteTool.compare(encoding, reencodedBytes))
            {
               reencodingMatched = true;
            }
            else
            {
               System.out.println("Reencoded value does not match original encoding.");
               reencodingMatched = false;
            }
            reencodedLength = reencodedBytes.length;
         }
         catch(EncodeFailedException rcre)
         {
            System.out.println( "Rencoding failed with return code = "
                                + rcre.getReason() );
            System.out.print(rcre);
            reencodingMatched = false;
         }
         // Every earlier failure has already returned, so success is true up to here and from now
         // on starts from whether the re-encoding matched.
         coder.enableEncoderDebugging();

         // Save the success or failure of the reencoding operation.
         success = reencodingMatched;

         // Declaration and initialization of a copied decoded value.
         AbstractData copiedPDUValue = null;

         // Now copy the decoded value.
         try
         {
            System.out.print("\nCopying the Decoded PDU...\n");
            copiedPDUValue = (AbstractData)decodedPDUValue.clone();
         }
         catch(Exception e)
         {
            // Set the success variable to false.
            success = false;

            // Print an exception message.
            System.out.println("Copy failed due to: " + e);
         }
         // A failed copy leaves copiedPDUValue null; the comparison is skipped and false is
         // returned.
         if (copiedPDUValue == null) return (success);

         // Free any dynamic storage that was allocated during the decoding process.
         decodedPDUValue.delete();

         // Compare the original target PDU value to the copied decoded value.
         System.out.print("Comparing the Original and Copied PDUs...\n");
         // Only the copy is compared, which is why the decoded value could be released just
         // before; a mismatch is reported with a fixed code of -1.
         if (copiedPDUValue.abstractEqualTo(targetPDUValue))
         {
            System.out.print("Value comparison succeeded\n");
         }
         else
         {
            System.out.print("OssCmpValue failed with return code = -1\n");
            success = false;
         }

         // Free any dynamic storage that was allocated during the copy process.
         copiedPDUValue.delete();
      }
      catch (Exception e)
      {
         // Catches what the inner handlers do not, such as EncodeNotSupportedException,
         // DecodeNotSupportedException or a null message set, and marks the run failed.
         e.printStackTrace();
         success = false;
      }

      // Return the success indicator.
      return (success);
   }


   /**
    * Encodes into memory and returns the bytes; both the first encoding and the re-encoding come
    * from here, so they are produced the same way.
    */
   protected byte[] encodeDecodedValue(AbstractData decodedPDUValue,
                                       Coder coder)
           throws EncodeNotSupportedException, EncodeFailedException
   {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      coder.encode(decodedPDUValue, stream);
      byte[] encoding = stream.toByteArray();
      return (encoding);
   }

   /**
    * Takes the text after the last dot and turns underscores into hyphens: "pkg.My_Value" gives
    * "My-Value". A name with no dot is used whole, since lastIndexOf returns -1.
    */
   protected String getASN1Name(TestValue testValue)
   {
      String valueName = testValue.getValueName();
      String asn1_name =
              valueName.substring(valueName.lastIndexOf(".")+1,
                                  valueName.length());
      return (asn1_name.replace('_', '-'));
   }

   /**
    * One row per coder kind: header, encoder trace banner and decoder header. Row order must match
    * the indexes in getMessages; only the first and third strings hold the {0} run number.
    */
   private static final String[][] cTestMessages =
   {
      new String[]{"\n---------- Run {0} of the BER DEFINITE-Length Encoder ----------\n",
                   "\n\tTracing Information from the BER DEFINITE-Length Encoder...\n\n",
                   "\n========== Run {0} of the BER Decoder for DEFINITE PDU ==========\n"},
      new String[]{"\n---------- Run {0} of the BER INDEFINITE-Length Encoder ----------\n",
                   "\n\tTracing Information from the BER INDEFINITE-Length Encoder...\n\n",
                   "\n========== Run {0} of the BER Decoder for INDEFINITE PDU ==========\n"},
      new String[]{"\n---------- Run {0} of the DER Encoder ----------\n",
                   "\n\tTracing Information from the DER Encoder...\n\n",
                   "\n========== Run {0} of the DER Decoder ==========\n"},
      new String[]{"\n---------- Run {0} of the PER ALIGNED Encoder ----------\n",
                   "\n\tTracing Information from the PER ALIGNED Encoder...\n\n",
                   "\n========== Run {0} of the PER ALIGNED Decoder ==========\n"},
      new String[]{"\n---------- Run {0} of the PER UNALIGNED Encoder ----------\n",
                   "\n\tTracing Information from the PER UNALIGNED Encoder...\n\n",
                   "\n========== Run {0} of the PER UNALIGNED Decoder ==========\n"},
      new String[]{"\n---------- Run {0} of the XER Encoder ----------\n",
                   "\n\tTracing Information from the XER Encoder...\n\n",
                   "\n========== Run {0} of the XER Decoder ==========\n"},
      new String[]{"\n---------- Run {0} of the Canonical XER Encoder ----------\n",
                   "\n\tTracing Information from the Canonical XER Encoder...\n\n",
                   "\n========== Run {0} of the Canonical XER Decoder ==========\n"},
      new String[]{"\n---------- Run {0} of the EXER Encoder ----------\n",
                   "\n\tTracing Information from the EXER Encoder...\n\n",
                   "\n========== Run {0} of the EXER Decoder ==========\n"}
   };

   // This generates a parameterized version of one of the
   // internal message arrays based on which coder is being tested.
   String[] getMessages(Coder coder, int runNumber)
   {
      String[] messages = null;

      if      (coder instanceof BERCoder)
      {
         // BER picks its row from the coder's current length mode, so the same coder can show
         // either header.
         if (coder.usingDefiniteLengthEncoding())
            messages = cTestMessages[0];
         else messages = cTestMessages[1];
      }
      else if (coder instanceof DERCoder)
         messages = cTestMessages[2];
      else if (coder instanceof PERAlignedCoder)
         messages = cTestMessages[3];
      else if (coder instanceof PERUnalignedCoder)
         messages = cTestMessages[4];
      else if (coder instanceof XERCoder)
         messages = cTestMessages[5];
      else if (coder instanceof CXERCoder)
         messages = cTestMessages[6];
      else if (coder instanceof EXERCoder)
         messages = cTestMessages[7];

      // MessageFormat formats the number with locale grouping; in English locales run 1234 prints
      // as "1,234".
      Object[] runArg = new Object[] {new Long(runNumber)};
      // A new array is returned, so the shared rows in cTestMessages are never changed.
      String[] newMessages = new String[3];
      newMessages[0] = MessageFormat.format(messages[0], runArg);
      newMessages[1] = messages[1];
      newMessages[2] = MessageFormat.format(messages[2], runArg);
      return (newMessages);
   }

   /**
    * Prints a summary and returns 1 when any value failed, 0 otherwise.
    */
   public int getTestResults()
   {
      if (mFailureCount > 0)
         System.out.println(mFailureCount + " values failed.");
      else System.out.println("All values encoded and decoded successfully.");

      return ((mFailureCount > 0) ? 1 : 0);
   }

   /**
    * Does nothing here; the String[] constructor calls it, so a subclass can override it to read
    * the arguments.
    */
   public void init(String[] main_args) throws Exception {}

   public void testValues(Coder[] coders,
                          TestValue[] testValues,
                          boolean enableDebugging)
   {
      // If there are no values to encode, print message and return
      if (testValues.length == 0)
      {
         // An empty list leaves the failure count unchanged.
         System.out.println("There are no PDU values to test.");
         return;
      }

      Coder coder = null;
      int i, j = 0;
      boolean testFailed;

      for (i=0; i < testValues.length; i++)
      {
         testFailed = false;

         // Every coder runs for every value even after a failure; the run number is the value's
         // position plus one and is the same for each coder.
         for (j = 0; j < coders.length; j++)
         {
            coder = coders[j];

            // Without debugging requested, the coder settings are left as they are; nothing is
            // switched off here.
            if (enableDebugging)
            {
               coder.enableEncoderDebugging();
               coder.enableDecoderDebugging();
               coder.enableEncoderConstraints();
               coder.enableDecoderConstraints();
               coder.enableAutomaticEncoding();
               coder.enableAutomaticDecoding();
               coder.enableContainedValueEncoding();
               coder.enableContainedValueDecoding();
            }

            if (encodeDecodeAndPrint(coder, testValues[i].getValue(), i+1) == false)
            {
               testFailed = true;
            }
         }
         // For one TestValue instance, at least one operation failed
         if (testFailed == true)
         {
            System.out.println("\nTesting failed for the value \"" +
                    getASN1Name(testValues[i]) + "\".");
            mFailureCount++;
         }
      }
   }
}
