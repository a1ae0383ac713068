package com.brivavio.sleduhf;

/**
 * One of the sled's numbered inventory templates.
 */
public class TmplParam
{
    public String name;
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
