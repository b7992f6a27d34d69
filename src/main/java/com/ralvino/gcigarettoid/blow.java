/*
 * An empty public class that declares no fields or methods.
 */
package com.ralvino.gcigarettoid;

public class blow
{
}
