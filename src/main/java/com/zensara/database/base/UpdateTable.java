package com.zensara.database.base;

import org.codehaus.jackson.JsonNode;

/**
 * A table that takes the rows the server sends back from a sync.
 */
public interface UpdateTable {
	/**
	 * Takes the JSON the server sent; BookApps and FavBooks always return 0.
	 */
	public int update(JsonNode rows);
}
