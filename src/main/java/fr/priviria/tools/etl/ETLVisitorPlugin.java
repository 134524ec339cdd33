package fr.priviria.tools.etl;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * A visitor loaded by RemoteETLClient from "connector.plugin.class": it tells which types it takes,
 * the fields and lists to ask the server for, and visits each entity (or a raw stream for types
 * that are not remote XML).
 */
public interface ETLVisitorPlugin {

	boolean acceptType(String type);

	void visit(Element entity) throws Exception;

	void visit(InputStream entityStream) throws Exception;

	ETLVisitorType getType();

	String getFilteredFields();

	String getFilteredLists();

}
