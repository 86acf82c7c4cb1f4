/*
 * Outcome codes that a runnable reports, each tied to a fixed integer so a state can be passed as
 * an int and turned back with valueOf(int). The codes run from 0 to 50 with no gaps and no
 * repeats. The static block builds the lookup map once, when the enum is first used.
 */
package com.dralarix.urlreader;

import java.util.HashMap;
import java.util.Map;

/**
 * The current state of the Runnable. Send to the Handler.
 * These are NOT a bit test.
 */
enum SMB_RESULT {
    /*
    * Constants for identifying the state of the runnable and the handler.
    */

    STARTED(0),
    SUCCESS(1),
    FAILURE(2),
    NOT_FOUND(3),
    ERROR_PERMISSIONS(4),
    DISCONNECTED(5),
    ROOT(6),
    ERROR_DELETE(7),
    ERROR_FILE_CREATE(8),
    SUCCESS_DELETE(9),
    SUCCESS_PASTE(10),
    ERROR_CUT(11),
    ERROR_PASTE(12),
    ERROR_RENAME(13),
    SUCCESS_RENAME(14),
    SUCCESS_OPEN_SHARE(15),
    ERROR_DIR_CREATE(16),
    SUCCESS_CREATE_DIR(17),
    SUCCESS_CREATE_FILE(18),
    SUCCESS_INFO(19),
    ERROR_INFO(20),
    SUCCESS_URL(21),
    SUCCESS_URI(22),
    SUCCESS_OPEN_DIR(23),
    ERROR_URL(24),
    ERROR_URI(25),
    ERROR_INTERRUPTED(26),
    ERROR_SHARE(27),
    ERROR_POP_SHARE(28),
    SUCCESS_POP_SHARE(29),
    ERROR_POP_LEVELS(30),
    SUCCESS_POP_LEVELS(31),
    SUCCESS_LEVEL_POPULATED(32),
    SUCCESS_LEVEL_NOTDIR(33),
    ERROR_POP_CHILD(34),
    SUCCESS_POP_CHILD(35),
    SUCCESS_CHILD_POP(36),
    SUCCESS_LIST_DIR(37),
    ERROR_LIST_DIR(38),
    ERROR_NO_CONNECTION(39),
    ERROR_OPENING_SHARE(40),
    ERROR_NOT_DIR(41),
    ERROR_PATH(42),
    ERROR_DIR_COMPUTER(43),
    SHOW_CHOOSER(44),
    START_PASTE(45),
    UPDATE_PASTE(46),
    FINISH_PASTE(47),
    EXISTS_PASTE(48),
    EXISTSDIR_PASTE(49),
    ERROR_SELF_PASTE(50);

    /**
     * The integer for each constant; only the constructor assigns it.
     */
    private int numVal;
    /**
     * A number shared by two constants would leave only the later one here.
     */
    private static final Map<Integer, SMB_RESULT> BY_INT = new HashMap<>();
    static {
        for (SMB_RESULT e: values()) {
            BY_INT.put(e.numVal, e);
        }
    }

    SMB_RESULT(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Overloads Enum's valueOf(String); a number with no constant, such as 51 or -1, returns null.
     */
    public static SMB_RESULT valueOf(int numVal) {
        return BY_INT.get(numVal);
    }

}
