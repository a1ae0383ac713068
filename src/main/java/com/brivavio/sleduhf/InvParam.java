/*
 * target, tagfocus and toggletarget travel as bits 0, 1 and 2 of one byte. The other values travel
 * as one byte each.
 */
package com.brivavio.sleduhf;

/**
 * The sled's current inventory parameters.
 */
public class InvParam
{
    public int profile;
    public int session;
    public int target;
    public int tagfocus;
    public int toggletarget;
    public int initQ;
    public int minQ;
    public int maxQ;
    public int retryCount;
    public int threshold;
}
