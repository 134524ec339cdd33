/*
 * Lists the two request kinds runCommand can send: a plain GET, or a PUT with an XML body.
 */
package fr.priviria.tools.http;

public enum HttpCommandMethod {
	METHOD_GET, METHOD_PUT
}
