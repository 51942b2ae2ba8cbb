/*
 * Maps network device kinds to one-byte ids; getDevId gives the byte to write and FromByte reads
 * one back. The codes 0x05 to 0x07 and anything above 0x09 have no constant.
 */
package com.welnelor.c3mobile.pc5.configurations;

public enum NetworkDeviceId {
	
	None((byte)0x00),
	PC5((byte)0x01),
	SFM((byte)0x02),
	Ignition((byte)0x03),
	DFC((byte)0x04),
	WB2((byte)0x08),
	DualWB2((byte)0x09);

	private final byte devId;

	NetworkDeviceId(byte devID) {
		this.devId = devID;
	}

	public byte getDevId() {
		return devId;
	}

	public static NetworkDeviceId FromByte(byte devID) {
		NetworkDeviceId id;
		// Any byte without a case, negatives included, becomes None, so the original value is lost
		// if written back.
		switch(devID) {
		case 0x00:
			id = NetworkDeviceId.None;
			break;

		case 0x01:
			id = NetworkDeviceId.PC5;
			break;

		case 0x02:
			id = NetworkDeviceId.SFM;
			break;

		case 0x03:
			id = NetworkDeviceId.Ignition;
			break;

		case 0x04:
			id = NetworkDeviceId.DFC;
			break;
			
		case 0x08:
			id = NetworkDeviceId.WB2;
			break;
			
		case 0x09:
			id = NetworkDeviceId.DualWB2;
			break;

		default:
			id = NetworkDeviceId.None;
			break;
		}
		return id;
	}
}
