/*
 * Stand-in for the WCH USB-to-serial driver's chip type enum: a small working replacement written
 * from its callers. Only the chip the app registers is listed, with its number of serial ports.
 */
package cn.wch.uartlib.chip.type;

public enum ChipType2 {
    CHIP_CH343GP(1);

    private final int serialCount;

    ChipType2(int serialCount) {
        this.serialCount = serialCount;
    }

    /**
     * Number of serial ports the chip has; valid port numbers are 0 to getSerialCount() - 1.
     */
    public int getSerialCount() {
        return serialCount;
    }
}
