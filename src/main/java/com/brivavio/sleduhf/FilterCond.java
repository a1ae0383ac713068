/*
 * UhfDevice's getFilterCond and setFilterCond read and write this. epc holds up to 64 bytes, of
 * which epclen are used.
 */
package com.brivavio.sleduhf;

/**
 * The select (match) condition: the EPC bytes to match, their length, and the offset and length
 * of the compared part.
 */
public class FilterCond
{
    public byte[] epc = new byte[64];
    public int epclen;
    public int floffset;
    public int fllen;

    /**
     * Upper-case hex of the first epclen bytes of epc.
     */
    public String getId()
    {
        // EPC's formatting is reused by sharing the array, not copying it.
        EPC tag = new EPC();
        tag.id = epc;
        tag.len = epclen;
        return tag.getId();
    }
}
