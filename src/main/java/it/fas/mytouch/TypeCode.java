/*
 * Lists five kinds of content as constants carrying no data.
 */
package it.fas.mytouch;

public enum TypeCode {
    INTERFACE,
    CUSTOMIZATION,
    MULTIMEDIA,
    CONFIGURATION,
    FIRMWARE
}
