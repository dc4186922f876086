/*
 * Maps JSON text onto objects, and objects back to JSON, by reflection over public fields.
 * readJson parses one object and creates or reuses a destination. For each field it tries
 * readFieldValue, which fills scalars through getValue and builds HashMap and ArrayList fields
 * entry by entry; any other field type recurses through readJson with that property's JSON text.
 * writeJson walks the public, non-null, non-transient fields through toJsonObject, which writes
 * scalars directly and recurses into lists, maps and nested objects. Polymorphic reading goes
 * through IPolymorphBaseClass, which names the type-id property and maps its value to a concrete
 * class.
 */
package com.belmedex.client.json;

import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonSerializer {
	     
	/**
	 * Returns null for null or empty text, whitespace-only text or a top-level JSON null. A
	 * non-null object is filled in place and returned; otherwise clazz must have a public
	 * no-argument constructor.
	 */
	public Object readJson(Class<?> clazz, Object object, String jsonStr) throws JsonSerializeException {
		if ((jsonStr == null) ||(jsonStr.length()==0))
			return null;
		
		try {
			JSONTokener tokener = new JSONTokener(jsonStr);
			JSONObject json = null;
			// more() is false when only whitespace remains, so that input yields null rather than
			// a parse error.
			if (!tokener.more()) return null;
			Object obj = tokener.nextValue();
			if (obj != null && obj != JSONObject.NULL) {
				// A top-level array or primitive makes this cast throw ClassCastException, which
				// is rethrown below as JsonSerializeException.
				json = (JSONObject) obj;
			}
			if (json==null)
				return null;
			
			Object destination = null;
			if (object == null) {
				destination = clazz.newInstance();
				// A throwaway instance of clazz reports which property holds the type id and which
				// class that id maps to. When a class is returned, it replaces clazz so that the
				// subclass's fields are read. json.get throws JSONException when that property is
				// absent.
				if (destination instanceof IPolymorphBaseClass) {
					IPolymorphBaseClass instance = (IPolymorphBaseClass) destination;
					Class<?> realClass = instance.getRealClass(json.get(instance.getNameOfTypeId()));
					if (realClass != null) {
						clazz = realClass;
						destination = realClass.newInstance();
					}
				}
			} else 
				destination = object;
			if (destination == null)
				throw new JsonSerializeException("Destination object instantiation failed");
			// getFields returns only public fields, inherited ones included.
			Field[] fields = clazz.getFields();
			for (Field field : fields) {
				if (Modifier.isTransient(field.getModifiers()))
					continue;
				// Static final constants are skipped, but static non-final fields are still
				// assigned.
				if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()))
					continue;
				
				String fieldName = field.getName();
				// Properties that are absent or JSON null leave the field's current value
				// untouched.
				if (json.has(fieldName) && !json.isNull(fieldName)) {						
					if (!readFieldValue(field, destination, json)) {
						// For a nested type the field's current value is reused as the
						// destination, or a new instance is created when it is null. optString
						// yields the nested object's JSON text.
						Object value = field.get(destination);
						String fieldJson = json.optString(fieldName);
						field.set(destination, readJson(field.getType(), value, fieldJson));
					}
				} 
			}
			return destination;
		} catch (IllegalAccessException e) {
			throw new JsonSerializeException(e);
		} catch (InstantiationException e) {
			throw new JsonSerializeException(e);
		} catch (JSONException e) {
			throw new JsonSerializeException(e);
		} catch (ClassCastException e) {
			throw new JsonSerializeException(e);
		} 
	}
	
	/**
	 * Returns true when the field was handled here (a scalar, enum, byte[], HashMap or ArrayList)
	 * and false for any other type, so the caller recurses. Generic type arguments must be plain
	 * classes; a parameterized argument fails the Class cast with ClassCastException, which
	 * readJson wraps.
	 */
	private boolean readFieldValue(Field field, Object destination, JSONObject json) throws JsonSerializeException {
		Class<?> fieldType = field.getType();
		String fieldName = field.getName();
		try {
			Object value = getValue(fieldType, fieldName, json);			
			if (value != null)
				field.set(destination, value);
			else {
				if (fieldType == HashMap.class) { 
					ParameterizedType pType = (ParameterizedType) field.getGenericType();
					Class<?> keyClazz = (Class<?>)pType.getActualTypeArguments()[0];
					Class<?> valueClazz = (Class<?>)pType.getActualTypeArguments()[1];
					
					// The map field must already be non-null, because entries are put into the
					// existing map, which is not cleared, so new keys merge with old ones.
					HashMap<?, ?> map = (HashMap<?, ?>)field.get(destination);
					JSONObject jsonObject = json.optJSONObject(fieldName);
					Iterator<?> keyIter = jsonObject.keys();
					while (keyIter.hasNext()) {
						Object key = keyIter.next();
						// Each value is first tried as a scalar of the declared value class; when
						// getValue returns null, its JSON text is read as a nested object.
						Object elem = getValue(valueClazz, (String)key, jsonObject);
						if (elem == null) {
							elem = readJson(valueClazz, null, jsonObject.optString((String) key));
						}
						if (elem != null) {
							@SuppressWarnings("unchecked")
							HashMap<Object, Object> hashMap = (HashMap<Object, Object>) map;
							hashMap.put(key, elem);
						}						
					}										   
				} else if (fieldType == ArrayList.class) {
					ParameterizedType pType = (ParameterizedType) field.getGenericType();
					Class<?> clazz = (Class<?>)pType.getActualTypeArguments()[0];
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>)field.get(destination);
					// A null list is replaced by a new instance of the field type, while an
					// existing list is appended to rather than cleared. For example, ["a","b"]
					// read into a list already holding "x" gives x, a, b.
					if (list == null) {
						field.set(destination, field.getType().newInstance());
						list = (List<Object>)field.get(destination);
					} 
					JSONArray jsonArray = json.optJSONArray(fieldName);
					for (int i=0; i<jsonArray.length();i++) {
						Object elem = getValue(clazz, i, jsonArray);
						if (elem==null) 
							elem = readJson(clazz, null, jsonArray.optString(i));						
						if (elem != null)
							list.add(elem);						
					}						
				} else 
					return false;
			}
		} catch (IllegalAccessException e) {
			throw new JsonSerializeException(e);
		} catch (IllegalArgumentException e) {
			throw new JsonSerializeException(e);
		} catch (InstantiationException e) {
			throw new JsonSerializeException(e);
		}		
		return true;
	}

	/**
	 * Returns null for unsupported types, which tells callers to treat the value as nested. The
	 * opt getters fall back to defaults when a value can't be coerced: 0 for numbers, "" for
	 * strings, false for booleans and NaN for double. Dates are epoch milliseconds, so 86400000
	 * means one day after the epoch. An unknown enum name makes Enum.valueOf throw
	 * IllegalArgumentException, which readFieldValue wraps.
	 */
	private Object getValue(Class<?> fieldType, String fieldName, JSONObject json) {
		if (fieldType == int.class) {
			return json.optInt(fieldName);
		} else if (fieldType == String.class) {
			return json.optString(fieldName);
		} else if (fieldType == Date.class) {
			return new Date(json.optLong(fieldName));
		} else if (fieldType == boolean.class) {
			return json.optBoolean(fieldName);
		} else if (fieldType == double.class) {
			return json.optDouble(fieldName);
		} else if (fieldType == float.class) {
			return (float) json.optDouble(fieldName);
		} else if (fieldType == long.class) {
			return json.optLong(fieldName);
		} else if (fieldType == byte[].class) {
			return Base64.decode(json.optString(fieldName), Base64.DEFAULT);
		} else if (fieldType.isEnum()) {
			return Enum.valueOf((Class<Enum>) fieldType, json.optString(fieldName));
		}
		return null;
	}
	
	/**
	 * Reads by array index with the same type rules as the object version, except that it has no
	 * float case.
	 */
	private Object getValue(Class<?> fieldType, int key, JSONArray array) {
		if (fieldType == int.class) {
			return array.optInt(key);
		} else if (fieldType == String.class) {
			return array.optString(key);
		} else if (fieldType == Date.class) {
			return new Date(array.optLong(key));
		} else if (fieldType == boolean.class) {
			return array.optBoolean(key);
		} else if (fieldType == double.class) {
			return array.optDouble(key);
		} else if (fieldType == long.class){
			return array.optLong(key);
		} else if (fieldType == byte[].class)
			return Base64.decode(array.optString(key), Base64.DEFAULT);
		else if (fieldType.isEnum())
			return Enum.valueOf((Class<Enum>) fieldType, array.optString(key));
		return null;
	}
	
	/**
	 * A null object throws JsonSerializeException rather than yielding "null".
	 */
	public String writeJson(Object object) throws JsonSerializeException {
		JSONObject obj = toJsonObject(object);
		return obj.toString();
	}
	
	private JSONObject toJsonObject(Object object) throws JsonSerializeException {
		JSONObject json = new JSONObject();
		try {
			if (object == null)
				throw new JsonSerializeException("Serialization object is null");
			Field[] fields = object.getClass().getFields();
			for (Field field : fields) {
				// Null fields are skipped, so nulls never appear in the output. Static fields are
				// not excluded here, so public static constants are written too.
				if (isNull(object, field))
					continue;
				if (Modifier.isTransient(field.getModifiers()))
					continue;
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (fieldType == int.class)
					json.put(fieldName, field.getInt(object));
				else if (fieldType == boolean.class)
					json.put(fieldName, field.getBoolean(object));
				else if (fieldType == String.class)
					json.put(fieldName, (String) field.get(object));
				else if (fieldType == Date.class)
					json.put(fieldName, ((Date) field.get(object)).getTime());
				else if (fieldType == long.class)
					json.put(fieldName, field.getLong(object));
				else if (fieldType == double.class)
					json.put(fieldName, String.valueOf((Double) field.getDouble(object)));
				else if (fieldType == float.class)
					json.put(fieldName, String.valueOf(field.getFloat(object)));
				else if (fieldType == byte[].class)
					json.put(fieldName, Base64.encodeToString((byte[])field.get(object), Base64.DEFAULT));
				else if (fieldType.isEnum())
					json.put(fieldName, String.valueOf(field.get(object)));
				else if (fieldType == ArrayList.class) { 
					ArrayList<?> array = (ArrayList<?>)field.get(object); 
					JSONArray jsonArray = new JSONArray();
					for (int i=0; i<array.size();i++) {
						Object elem = array.get(i);
						if (elem != null) {
							// Null elements are dropped. Strings, boxed numbers and booleans are
							// written as they are; other element classes go through toJsonObject.
							if (elem.getClass() == Integer.class)
								jsonArray.put((Integer)elem);
							else if (elem.getClass() == Boolean.class)
								jsonArray.put((Boolean)elem);
							else if (elem.getClass() == String.class)
								jsonArray.put((String)elem);
							else if (elem.getClass() == Long.class)
								jsonArray.put((Long)elem);
							else if (elem.getClass() == Double.class)
								jsonArray.put((Double)elem);
							else
								jsonArray.put(toJsonObject(elem));
						}
					}
					json.put(fieldName, jsonArray);
				} else if (fieldType == HashMap.class) { 
					HashMap<?,?> map = (HashMap<?, ?>)field.get(object);
					JSONObject jsonObject = new JSONObject();
					Iterator<? extends Map.Entry<?, ?>> iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<?,?> entry = (Map.Entry<?,?>) iter.next();
						// Keys are cast to String, and values are written by the same class checks
						// as list elements.
						String key = (String) entry.getKey();
						if (entry.getValue().getClass() == Integer.class)
							jsonObject.put(key, (Integer)entry.getValue());
						else if (entry.getValue().getClass() == Boolean.class)
							jsonObject.put(key, (Boolean)entry.getValue());
						else if (entry.getValue().getClass() == String.class)
							jsonObject.put(key, (String)entry.getValue());
						else if (entry.getValue().getClass() == Long.class)
							jsonObject.put(key, (Long)entry.getValue());
						else if (entry.getValue().getClass() == Double.class)
							jsonObject.put(key, (Double)entry.getValue());
						else
							jsonObject.put(key, toJsonObject(entry.getValue()));

					}
					json.put(fieldName, jsonObject);
				} else {
					// Any other field type is written as a nested JSON object by recursion.
					json.put(fieldName, toJsonObject(field.get(object)));
				}
			}
			return json;
		} catch (IllegalAccessException e) {
			throw new JsonSerializeException(e);
		} catch (JSONException e) {
			throw new JsonSerializeException(e);
		}
	}
	
	private boolean isNull(Object object, Field field) throws IllegalArgumentException, IllegalAccessException {
		return (field.get(object) == null);
	}    
	
	/**
	 * Implemented by base classes read through readJson. getNameOfTypeId names the JSON property
	 * that holds the type id, and getRealClass maps that id to the class to instantiate, or
	 * returns null to keep the base class.
	 */
	public interface IPolymorphBaseClass {
		String getNameOfTypeId();
		Class<?> getRealClass(Object typeId);
	}

}
