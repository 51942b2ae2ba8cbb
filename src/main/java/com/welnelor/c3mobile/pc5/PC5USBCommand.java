/*
 * Pairs each USB command with its 16-bit code. GetCommand gives the code to send, and FromShort
 * turns a received code back into a command. Every defined code has a case and Invalid takes 0, so
 * FromShort(c.GetCommand()) returns c for every constant.
 */
package com.welnelor.c3mobile.pc5;

public enum PC5USBCommand {
	Invalid((short)0),
	ReadFram((short)0x0003),
	WriteFram((short)0x0004),
	GetChannelStatus((short)0x0005),
	ReadFlash((short)0x0006),
	GetBootInfo((short)0x00EA),
	GetFirmwareInfo((short)0x00EB),
	CanPass((short)0x2102),
	UpdateDevice((short)0x5000),
	ClearErrors((short)0x5001),
	EnterEditMode((short)0x5002),
	ExitEditMode((short)0x5003);
	
	private short command;
	
	PC5USBCommand(short command) {
		this.command = command;
	}
	
	public short GetCommand() {
		return this.command;
	}
	
	/**
	 * A new constant needs a case here too, or its code comes back as Invalid; any code without a
	 * case, 0 included, maps to Invalid.
	 */
	public static PC5USBCommand FromShort(short command) {
		PC5USBCommand cmd;
		switch(command) {
			case 0x0003:
				cmd = PC5USBCommand.ReadFram;
				break;
				
			case 0x0004:
				cmd = PC5USBCommand.WriteFram;
				break;
				
			case 0x0005:
				cmd = PC5USBCommand.GetChannelStatus;
				break;
				
			case 0x0006:
				cmd = PC5USBCommand.ReadFlash;
				break;
				
			case 0x00EA:
				cmd = PC5USBCommand.GetBootInfo;
				break;
				
			case 0x00EB:
				cmd = PC5USBCommand.GetFirmwareInfo;
				break;
				
			case 0x2102:
				cmd = PC5USBCommand.CanPass;
				break;
				
			case 0x5000:
				cmd = PC5USBCommand.UpdateDevice;
				break;
				
			case 0x5001:
				cmd = PC5USBCommand.ClearErrors;
				break;
				
			case 0x5002:
				cmd = PC5USBCommand.EnterEditMode;
				break;
				
			case 0x5003:
				cmd = PC5USBCommand.ExitEditMode;
				break;
				
			default:
				cmd = PC5USBCommand.Invalid;
				break;
		}
		return cmd;
	}
}
