/*
 * Pairs a numeric id with a name, both set at construction.
 */
package com.norsanor.player.free.download;

public class IdNamePair
{
	public IdNamePair(long id,String name){this.id=id;this.name=name;}
	String name;
	long id;
}
