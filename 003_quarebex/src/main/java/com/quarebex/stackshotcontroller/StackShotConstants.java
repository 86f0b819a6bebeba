/*
 * Gathers integer codes for the rail protocol and its helper as public static fields, grouped by
 * prefix into commands, statuses, modes, registers, responses, flags, directions, channels and
 * levels. None of them is final, so an assignment anywhere changes the value every later reader
 * sees. Several groups reuse numbers. The codes from COMM_STATUS_SUCCESS on repeat values found in
 * the earlier tables, so a value alone does not tell which name it came from.
 */
package com.quarebex.stackshotcontroller;

public class StackShotConstants 
    {
    public static int ID_BASE = 123000000 ;
    /**
     * Derived from ID_BASE when the class loads, giving 123000001.
     */
    public static int ID_SECOND = ID_BASE + 1 ;

    public static double DEFAULT_OFFSET = 0.0 ;
    public static int FRAME_DELAY = 40 ;

    /**
     * 38400 baud, a standard serial line rate.
     */
    public static int BAUD_RATE = 38400 ;

    /**
     * The CMD_, STATUS_ and MODE_ codes each start at 0 and overlap across groups, so a value has
     * meaning only together with its group.
     */
    public static int CMD_NONE = 0x00 ;
    public static int CMD_MOVE = 0x01 ;
    public static int CMD_HOME = 0x02 ;
    
    /**
     * Ten consecutive values, 0 through 9.
     */
    public static int STATUS_OK = 0x00 ;
    public static int STATUS_BUSY = 0x01 ;
    public static int STATUS_ERROR = 0x02 ;
    public static int STATUS_TIMEOUT = 0x03 ;
    public static int STATUS_ABORT = 0x04 ;
    public static int STATUS_PAUSED = 0x05 ;
    public static int STATUS_RESET = 0x06 ;
    public static int STATUS_UNKNOWN = 0x07 ;
    public static int STATUS_WAIT = 0x08 ;
    public static int STATUS_DONE = 0x09 ;

    public static int MODE_AUTO = 0x00 ;
    public static int MODE_MANUAL = 0x01 ;
    public static int MODE_STEP = 0x02 ;
    public static int MODE_SEQ = 0x03 ;
    public static int MODE_TEST = 0x04 ;

    /**
     * Registers start at 0x1000, commands at 0x1080 and responses at 0x1100, so these three groups
     * do not overlap one another.
     */
    public static int REG_CONTROL   = 0x1000 ;
    public static int REG_STATUS    = 0x1001 ;
    public static int REG_DATA      = 0x1002 ;
    public static int REG_MASK      = 0x1003 ;
    public static int REG_CONFIG    = 0x1004 ;
    public static int REG_COUNT     = 0x1005 ;
    public static int REG_LIMIT     = 0x1006 ;
    public static int REG_TIMER     = 0x1007 ;

    public static int CMD_READ_POS  = 0x1080 ;
    public static int CMD_WRITE_POS = 0x1081 ;
    public static int CMD_SET_SPEED = 0x1082 ;
    public static int CMD_SET_ACCEL = 0x1083 ;
    public static int CMD_STOP      = 0x1084 ;
    public static int CMD_START     = 0x1085 ;
    public static int CMD_SEEK      = 0x1086 ;
    public static int CMD_QUERY     = 0x1087 ;
    public static int CMD_RESET     = 0x1088 ;
    public static int CMD_SAVE      = 0x1089 ;
    public static int CMD_LOAD      = 0x108A ;
    public static int CMD_ECHO      = 0x108B ;
    public static int CMD_INFO      = 0x108C ;
    public static int CMD_ID        = 0x108D ;
    public static int CMD_CAL       = 0x108E ;
    public static int CMD_TEMP      = 0x108F ;
    public static int CMD_SYNC      = 0x1090 ;
    public static int CMD_PING      = 0x1091 ;
    public static int CMD_POWER     = 0x1092 ;
    public static int CMD_LIGHT     = 0x1093 ;
    public static int CMD_LENS      = 0x1094 ;
    public static int CMD_ALARM     = 0x1095 ;
    public static int CMD_DEBUG     = 0x1096 ;

    public static int RESP_OK       = 0x1100 ;
    public static int RESP_ERR      = 0x1101 ;
    public static int RESP_BUSY     = 0x1102 ;
    public static int RESP_DATA     = 0x1103 ;
    public static int RESP_ACK      = 0x1104 ;
    public static int RESP_NAK      = 0x1105 ;
    public static int RESP_TIMEOUT  = 0x1106 ;
    public static int RESP_PARTIAL  = 0x1107 ;
    public static int RESP_EXTENDED = 0x1108 ;
    /**
     * Jumps to 0x110E, skipping 0x1109 through 0x110D.
     */
    public static int RESP_CHECKSUM = 0x110E ;

    public static int FLAG_NONE     = 0x00 ;
    /**
     * FLAG_OFF is an alias with the same value as FLAG_NONE.
     */
    public static int FLAG_OFF      = FLAG_NONE ;
    public static int FLAG_ON       = 0x01 ;
    public static int FLAG_TOGGLE   = 0x02 ;
    public static int FLAG_HOLD     = 0x03 ;
    public static int FLAG_LATCH    = 0x04 ;
    public static int FLAG_PULSE    = 0x05 ;
    public static int FLAG_INVERT   = 0x06 ;
    public static int FLAG_LOCK     = 0x07 ;
    public static int FLAG_FORCE    = 0x08 ;
    public static int FLAG_SKIP     = 0x09 ;

    public static int DIR_NONE = 0x00 ;
    /**
     * Shares 0 with DIR_NONE. MotionController picks DIR_FORWARD or DIR_REVERSE by the sign of the
     * step difference.
     */
    public static int DIR_FORWARD = 0x00 ;
    public static int DIR_REVERSE = 0x01 ;
    public static int DIR_STOP = 0x02 ;

    public static int AXIS_X = 0x00 ;

    public static int ANGLE_ZERO    = 0x00 ;
    public static int ANGLE_UNIT    = 0x01 ;
    /**
     * The channel that MotionController moves along and reads its position from.
     */
    public static int CHANNEL_POSITION = 0x02 ;
    public static int CHANNEL_SPEED  = 0x03 ;

    public static int LEVEL_NONE  = 0x00 ;
    /**
     * LEVEL_NONE and LEVEL_LOW are both 0.
     */
    public static int LEVEL_LOW   = 0x00 ;
    public static int LEVEL_MID   = 0x01 ;
    public static int LEVEL_HIGH  = 0x02 ;
    public static int LEVEL_MAX   = 0x03 ;
    public static int LEVEL_EXTRA = 0x04 ;
    public static int LEVEL_TOP   = 0x05 ;
    public static int LEVEL_LIMIT = 0x06 ;

    /**
     * The codes StackShotRailController sends and reads. Its literal lines fix some of them:
     * "REQUEST 1102 0 0 64" (firmware ID, get flags), "REQUEST 1006 1 0 0" (set flags) and
     * "RESPONSE 1 2 0" (success, reply flags). The two client-side statuses lie outside the
     * helper's 0..9.
     */
    public static int COMM_STATUS_SUCCESS = 1 ;
    public static int COMM_STATUS_NO_REPLY_FROM_HELPER = -1 ;
    public static int COMM_STATUS_SYNTHETIC_ERROR = -2 ;
    public static double SYNTHETIC_ERROR_RATE = 0.0 ;
    public static int RESPONSE_FLAGS_OK = 2 ;
    public static int FLAGS_GET = 0 ;
    public static int FLAGS_SET = 1 ;
    /**
     * This and the next four share their values with REG_CONTROL, REG_MASK, REG_CONFIG, REG_COUNT
     * and REG_TIMER, in that order.
     */
    public static int CMD_SET_SCALE = 0x1000 ;
    public static int CMD_SET_MODE = 0x1003 ;
    public static int CMD_SET_BACKLASH = 0x1004 ;
    public static int CMD_READ_AXIS_VALUE = 0x1005 ;
    public static int CMD_GET_STATUS = 0x1007 ;
    /**
     * These five share 0x1080, 0x1081, 0x1082, 0x1083 and 0x1085 with CMD_READ_POS, CMD_WRITE_POS,
     * CMD_SET_SPEED, CMD_SET_ACCEL and CMD_START, in that order.
     */
    public static int CMD_SET_RAMP_STEPS = 0x1080 ;
    public static int CMD_MAX_SPEED = 0x1081 ;
    public static int CMD_RAMP_TIME = 0x1082 ;
    public static int CMD_FIRE = 0x1083 ;
    public static int CMD_CLOSE = 0x1085 ;
    /**
     * Has the same value as RESP_BUSY.
     */
    public static int CMD_GET_FIRMWARE_ID = 0x1102 ;
    /**
     * Equal to STATUS_BUSY and STATUS_ERROR above.
     */
    public static int STATUS_MOVING = 0x01 ;
    public static int STATUS_AT_LIMIT = 0x02 ;
    public static int UNITS_STEPS = 0x00 ;
    public static int UNITS_DISTANCE = 0x01 ;
    /**
     * The same 0 and 1 as DIR_FORWARD and DIR_REVERSE.
     */
    public static int DIRECTION_FORWARD = 0x00 ;
    public static int DIRECTION_BACKWARD = 0x01 ;
    }
