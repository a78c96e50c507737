/*
 * Builds the configuration objects from a JSON string by reflection. parse creates a Metadata and
 * passes it to fill. fill walks the public fields of any object and sets each from the JSON key of
 * the same name. It recurses into nested objects and into lists of objects, creating each one with
 * its no-argument constructor.
 */
package com.appyet.metadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's configuration, read from assets/metadata.json at start. Each JSON key fills the public
 * field of the same name.
 */
public class Metadata {
	public MetadataSetting MetadataSetting = new MetadataSetting();
	public MetadataTheme MetadataTheme = new MetadataTheme();
	public List<MetadataModule> Modules = new ArrayList<>();
	public List<MetadataModuleWeb> ModuleWebs = new ArrayList<>();

	public static Metadata parse(String json) throws JSONException {
		Metadata metadata = new Metadata();
		fill(metadata, new JSONObject(json));
		return metadata;
	}

	static void fill(Object target, JSONObject json) throws JSONException {
		try {
			// getFields returns public fields only, including inherited ones, so private or
			// protected fields are never filled.
			for (Field field : target.getClass().getFields()) {
				// A key that is missing or JSON null leaves the field at its initializer, such as
				// MetadataModule.IsAdded staying true.
				if (!json.has(field.getName()) || json.isNull(field.getName())) continue;
				Class<?> type = field.getType();
				if (type == boolean.class) {
					field.setBoolean(target, json.getBoolean(field.getName()));
				} else if (type == int.class) {
					field.setInt(target, json.getInt(field.getName()));
				} else if (type == long.class) {
					field.setLong(target, json.getLong(field.getName()));
				} else if (type == String.class) {
					field.set(target, json.getString(field.getName()));
				} else if (type == List.class) {
					// The element type is read from the field's generic declaration, so List
					// fields must be declared with a concrete class argument such as
					// List<MetadataModule>.
					Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					JSONArray array = json.getJSONArray(field.getName());
					List<Object> items = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						Object item = itemType.newInstance();
						fill(item, array.getJSONObject(i));
						items.add(item);
					}
					field.set(target, items);
				} else {
					// Any other field type is treated as a nested JSON object and must have a
					// public no-argument constructor.
					Object value = type.newInstance();
					fill(value, json.getJSONObject(field.getName()));
					field.set(target, value);
				}
			}
		} catch (IllegalAccessException | InstantiationException e) {
			// Reflection failures are rethrown as JSONException, so callers of parse deal with a
			// single exception type.
			throw new JSONException(e.toString());
		}
	}
}
