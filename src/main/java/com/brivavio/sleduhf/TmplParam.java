/*
 * setTmplParam sends name as at most 20 bytes.
 */
package com.brivavio.sleduhf;

/**
 * One of the sled's numbered inventory templates: named inventory parameters.
 */
public class TmplParam extends InvParam
{
    public String name;
}
