/*
 * Pairs a Table with a long address and a position number, like PVMAxis. The no-argument
 * constructor leaves every field at its default.
 */
package com.welnelor.c3mobile.pvm;

import com.welnelor.c3mobile.map.Table;

public class PVMTable {
    public Table Table;
    public long Address;
    public int PositionNumber;

    public PVMTable() {

    }

    public PVMTable(long address, Table table, int pos){
        Address = address;
        Table = table;
        PositionNumber = pos;
    }

}
