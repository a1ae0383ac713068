/*
 * UhfDevice sets barcode and length from a frame. codetype is left null.
 */
package com.brivavio.sleduhf;

/**
 * One barcode the sled decoded.
 */
public class DecodeInfo
{
    public String barcode;
    public String codetype;
    public int length;
}
