package taldelin;

/**
 * An error found in a transaction, for its acknowledgment.
 *
 * @param problem          what is wrong
 * @param segmentPosition  the 1-based position of the segment in the transaction, its header counted; 0 for the
 *                         transaction as a whole
 * @param segmentId        the segment's id
 * @param elementPosition  the 1-based position of the element; 0 for the segment as a whole
 * @param componentPosition the 1-based position of the component in a composite; 0 for a simple element
 */
record Finding(Problem problem, int segmentPosition, String segmentId, int elementPosition, int componentPosition) {

  /**
   * What can be wrong, with the X12 code (AK5/IK5, AK3/IK3 or AK4/IK4 by level) and the EDIFACT syntax error code.
   */
  enum Problem {
    NOT_SUPPORTED(0, "1", "17", "Transaction set not supported"),
    CONTROL_NUMBER_MISMATCH(0, "3", "28", "Control number in header and trailer do not match"),
    SEGMENT_COUNT_MISMATCH(0, "4", "29", "Number of included segments does not match actual count"),
    UNEXPECTED_SEGMENT(1, "2", "15", "Unexpected segment"),
    MANDATORY_SEGMENT_MISSING(1, "3", "13", "Mandatory segment missing"),
    LOOP_OVER_MAXIMUM(1, "4", "36", "Loop occurs over maximum times"),
    SEGMENT_OVER_MAXIMUM(1, "5", "35", "Segment exceeds maximum use"),
    UNKNOWN_SEGMENT(1, "6", "15", "Segment not in defined transaction set"),
    MANDATORY_ELEMENT_MISSING(2, "1", "13", "Mandatory data element missing"),
    TOO_MANY_ELEMENTS(2, "3", "16", "Too many data elements"),
    TOO_SHORT(2, "4", "40", "Data element too short"),
    TOO_LONG(2, "5", "39", "Data element too long"),
    NOT_A_NUMBER(2, "6", "37", "Invalid character in data element"),
    NOT_IN_CODE_LIST(2, "7", "12", "Invalid code value"),
    INVALID_DATE(2, "8", "12", "Invalid date"),
    INVALID_TIME(2, "9", "12", "Invalid time");

    final int level;
    final String x12Code;
    final String edifactCode;
    final String text;

    Problem(int level, String x12Code, String edifactCode, String text) {
      this.level = level;
      this.x12Code = x12Code;
      this.edifactCode = edifactCode;
      this.text = text;
    }
  }
}
