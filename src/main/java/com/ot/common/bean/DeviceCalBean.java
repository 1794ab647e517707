/*
 * Placeholder bean for one calibration point; the calibration screen only keeps a list of them.
 */
package com.ot.common.bean;

public class DeviceCalBean {
}
