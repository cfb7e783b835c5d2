/*
 * Process-wide store of model objects, keyed first by class and then by an arbitrary key, plus a
 * list of reported errors; getInstance creates the single instance on first use.
 */
package com.hs.erad.client;

import com.hs.erad.model.ERadException;
import com.hs.erad.model.ModelObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Registry {

	Map<Class<?>, Map<Object, ModelObject>> m_map = new HashMap<Class<?>, Map<Object, ModelObject>>();
	List<ERadException> m_errors = new ArrayList<ERadException>();

	private Registry() {

	}

	private static Registry INSTANCE;

	public static Registry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Registry();
		}
		return INSTANCE;
	}

	public void put(Class<?> c, Object o, ModelObject u) {
		Map<Object, ModelObject> classMap = getAll(c);
		classMap.put(o, u);
	}

	public Object get(Class<?> c, Object key) {
		return getAll(c).get(key);
	}

	/**
	 * Creates and stores an empty map for a class on first request, so put and get never meet a
	 * missing class map; put replaces any object already under the same key.
	 */
	public Map<Object, ModelObject> getAll(Class<?> c) {
		Map<Object, ModelObject> classMap = m_map.get(c);
		if (classMap == null) {
			classMap = new HashMap<Object, ModelObject>();
			m_map.put(c, classMap);
		}
		return classMap;
	}

	/**
	 * Every error is kept in the list and its message is printed to standard output; the string
	 * and exception overloads wrap their argument in an ERadException first.
	 */
	public static void registerException(ERadException exception) {
		getInstance().m_errors.add(exception);
		System.out.println("eRadRuntimeException: " + exception.getMessage());
	}
	
	public static void registerException(String messaga) {
		registerException(new ERadException(messaga));
	}
	
	public static void registerException(Exception ex) {
		registerException(new ERadException(ex));
	}
}
