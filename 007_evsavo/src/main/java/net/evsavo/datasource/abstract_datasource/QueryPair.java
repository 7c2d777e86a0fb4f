/*
 * Groups the tag that issued a query with the row it returned. Both fields are final and
 * package-private, so classes in this package read them directly.
 */
package net.evsavo.datasource.abstract_datasource;

import net.evsavo.tags.BaseTag;

/**
 * A query cached under its var: the tag that made it and the row it gave (null for none).
 */
class QueryPair {
	final BaseTag tag;
	final IDataSourceResultRow queryRow;

	QueryPair(BaseTag tag, IDataSourceResultRow queryRow) {
		this.tag = tag;
		this.queryRow = queryRow;
	}
}
