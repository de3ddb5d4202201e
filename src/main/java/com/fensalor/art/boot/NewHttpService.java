/*
 * Adds nothing of its own; behaves exactly as Booter.
 */
package com.fensalor.art.boot;

public class NewHttpService extends Booter{
}
