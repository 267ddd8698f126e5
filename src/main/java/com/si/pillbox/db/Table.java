/*
 * Names a table and its column definitions for building CREATE TABLE statements.
 */
package com.si.pillbox.db;

import com.si.pillbox.model2.StringPair;

import java.util.List;

public interface Table {

	public static final String _ID = "_id";
	public String tableName();
	public List<StringPair> columns();

}
