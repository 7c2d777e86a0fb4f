/*
 * Represents a JSON data source as a dataset by passing its names, database and fields to the base
 * class, and casts each looked-up field to the JSON field type.
 */
package net.evsavo.datasource.json;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * A dataset of JSON data.
 */
public class JsonDataset extends DatasetBase {

    public JsonDataset(String name, String originalName, String jsonDatabase, List fields) {
        super(name, originalName, jsonDatabase, fields);
    }

    public JsonDatasetField getMongoDBField(String name) {
        return (JsonDatasetField) getField(name);
    }
}
