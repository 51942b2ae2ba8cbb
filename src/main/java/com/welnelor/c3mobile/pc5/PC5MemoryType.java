/*
 * Picks between the device's flash memory and its FRAM.
 */
package com.welnelor.c3mobile.pc5;

public enum PC5MemoryType {
	FLASH,
	FRAM
}
