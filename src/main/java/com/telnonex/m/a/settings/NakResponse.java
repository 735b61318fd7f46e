/*
 * Carries a one-byte error code sent in place of a normal reply. unpackResponse stores and logs
 * it, toString renders it as a number plus a symbolic name, and fillBytes writes it back.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;

public class NakResponse extends Response2 {
   // NAK codes
   private static final byte STATUS_OK = 0x00;
   private static final byte PARAMETER_ERROR = 0x01;
   public static final byte NOT_FOUND = 0x02;
   private static final byte NO_RECORD = 0x03;
   private static final byte UNKNOWN_PDU = 0x04;
   public static final byte RC_GENERAL_FAILURE = 0x0a;
   public static final byte RC_READ_ONLY = 0x0b;
   public static final byte RC_WRITE_ONLY = 0x0c;
   public static final byte RC_BAD_KEY = 0x0d;
   public static final byte RC_INVALID_REQ = 0x0e;
   public static final byte RC_PARAM_ERROR = 0x0f;
   private static final byte CHANNEG_LEN = 0x10;
   private static final byte CHANNEG_ID = 0x11;
   private static final byte CHANNEG_PROT = 0x12;
   public static final byte RC_COMMAND_FAILED = 0x13;

   private static final Logger2 log = Logger2.getLogger(Response2.class);
   public byte errorCode;

   NakResponse(PacketHeader header) {
      super(header);
   }

   /**
    * Builds a NAK to send. The int is narrowed to a byte, so only its low eight bits survive, and
    * the 1 equals the single byte that fillBytes writes.
    */
   public NakResponse(int setErrorCode) {
      super((byte) -1, 1);
      errorCode = (byte) setErrorCode;
   }

   @Override
   public String toString() {
      return "NAK error: " + errorCodeToString();
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      errorCode = bb[xx];
      // Logs through toString, so each decoded NAK yields one info line such as NAK error: 13 -
      // RC_BAD_KEY.
      log.info(toString());
   }

   /**
    * Starts from the signed decimal of errorCode and appends the matching name. Codes without a
    * case, such as 7 or a byte above 0x7f that prints as negative, come back as the bare number.
    */
   private String errorCodeToString() {
      String result = Integer.toString(errorCode);
      switch (errorCode) {
         case STATUS_OK:
            result += " - STATUS_OK";
            break;
         case PARAMETER_ERROR:
            result += " - PARAMETER_ERROR";
            break;
         case NOT_FOUND:
            result += " - NOT_FOUND";
            break;
         case NO_RECORD:
            result += " - NO_RECORD";
            break;
         case UNKNOWN_PDU:
            result += " - UNKNOWN_PDU";
            break;
         case RC_GENERAL_FAILURE:
            result += " - RC_GENERAL_FAILURE";
            break;
         case RC_READ_ONLY:
            result += " - RC_READ_ONLY";
            break;
         case RC_WRITE_ONLY:
            result += " - RC_WRITE_ONLY";
            break;
         case RC_BAD_KEY:
            result += " - RC_BAD_KEY";
            break;
         case RC_INVALID_REQ:
            result += " - RC_INVALID_REQ";
            break;
         case RC_PARAM_ERROR:
            result += " - RC_PARAM_ERROR";
            break;
         case CHANNEG_LEN:
            result += " - CHANNEG_LEN";
            break;
         case CHANNEG_ID:
            result += " - CHANNEG_ID";
            break;
         case CHANNEG_PROT:
            result += " - CHANNEG_PROT";
            break;
         case RC_COMMAND_FAILED:
            result += " - RC_COMMAND_FAILED";
            break;
      }
      return result;
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      // Must stay in step with unpackResponse, since the whole payload is this one byte.
      response[pos] = errorCode;
   }
}
