/*
 * Checked exception thrown when a Modbus request cannot be built from the given arguments.
 */
package com.ot.common.utils.modbus;

public class ModbusError extends Exception {

    private static final long serialVersionUID = 1L;

    public ModbusError(String message) {
        super(message);
    }
}
