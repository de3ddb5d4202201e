/*
 * Maps dotted field paths to column names as a tree of sorted maps. Each entry is either a leaf
 * with a column or a branch with a child FieldMap. put, get and remove walk the path one segment
 * at a time. getTotalSize counts leaves, and getFlatMap turns the tree back into dotted keys.
 */
package com.fensalor.deploy.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class FieldMap implements Serializable {
	private SortedMap<String, Entry> map = new TreeMap<String, Entry>();

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}
	
	// 层次路径, 例如: "ho.zipCode"
	public Entry put(String field, String column) {
		// Example: put("ho.zipCode", "ZIP") makes or reuses branch "ho" and then leaf "zipCode"
		// with "ZIP" inside it. An existing leaf on the path becomes a branch and loses its
		// column. An existing branch at the last segment becomes a leaf and loses its children.
		FieldMap fm = this;
		FieldMap.Entry entry = null;
		while (field.indexOf('.') != -1) {
			int ix = field.indexOf('.');
			String field2 = field.substring(0, ix);
			field = field.substring(ix + 1);
			entry = fm.map.get(field2);
			if (entry == null) {
				entry = new FieldMap.Entry(field2, null, new FieldMap());
				fm.map.put(field2, entry);
			} else if (entry.childMap == null) {
				entry.childMap = new FieldMap();
				entry.column = null;
			}
			fm = entry.childMap;
		}
		entry = fm.map.get(field);
		if (entry == null) {
			entry = new FieldMap.Entry(field, column, null);
			fm.map.put(field, entry);
		} else {
			entry.column = column;
			entry.childMap = null;
		}
		return entry;
	}
	
	// 层次路径
	public void remove(String field) {
		// Recurses into the child map one segment at a time. On the way back, each branch left
		// with an empty child map is pruned. A path through a missing or leaf entry removes
		// nothing.
		int ix = field.indexOf('.');
		if (ix == -1) {
			map.remove(field);
			return;
		}
		String field2 = field.substring(0, ix);
		String field3 = field.substring(ix+1);
		Entry entry  = map.get(field2);
		if (entry != null && entry.childMap != null) {
			entry.childMap.remove(field3);
			if (entry.childMap.isEmpty())
				map.remove(field2);
		}
	}

	// 层次路径
	public Entry get(String field) {
		FieldMap fm = this;
		while (field.indexOf('.') != -1) {
			int ix = field.indexOf('.');
			String field2 = field.substring(0, ix);
			field = field.substring(ix + 1);
			Entry entry = fm.map.get(field2);
			// A missing segment or a leaf in the middle of the path ends the lookup with null.
			if (entry == null || entry.childMap == null)
				return null;
			fm = entry.childMap;
		}
		return fm.map.get(field);
	}

	// 层次路径
	public String getColumn(String fieldPathname) {
		Entry entry = get(fieldPathname);
		// Returns null both for an unknown path and for a branch, since branches carry no column.
		return entry != null ? entry.column : null;
	}

	public Iterator<Entry> entries() {
		return map.values().iterator();
	}

	/**
	 * Counts leaves at every depth. For example, {ho:{zipCode, city}, id} gives 3.
	 */
	public int getTotalSize() {
		int size = 0;
		Iterator<Entry> i = entries();
		while (i.hasNext()) {
			Entry me = i.next();
			if (me.getChildMap() != null)
				size += me.getChildMap().getTotalSize();
			else
				size++;
		}
		return size;
	}

	public SortedMap<String, String> getFlatMap() {
		SortedMap<String, String> fMap = new TreeMap<String, String>();
		buildFlatMap(fMap, "");
		return fMap;
	}

	/**
	 * Prefixes each level with its parent's field and a dot. For example, {ho:{zipCode:ZIP},
	 * id:ID} yields "ho.zipCode"->ZIP and "id"->ID, sorted by the full key.
	 */
	private void buildFlatMap(SortedMap<String, String> fMap, String stem) {
		Iterator<Entry> i = entries();
		while (i.hasNext()) {
			Entry e = i.next();
			if (e.getChildMap() != null) {
				e.getChildMap().buildFlatMap(fMap, stem + e.getField() + ".");
			} else {
				fMap.put(stem + e.getField(), e.getColumn());
			}
		}
	}

	public String toString() {
		return map.toString();
	}

	public static class Entry implements Serializable {
		String field;
		String column;
		FieldMap childMap;

		Entry(String field, String column, FieldMap childMap) {
			this.field = field;
			this.column = column;
			this.childMap = childMap;
		}

		public String getField() {
			return field;
		}

		public String getColumn() {
			return column;
		}

		public FieldMap getChildMap() {
			return childMap;
		}

		public String toString() {
			if (column != null)
				return field + ":" + column;
			else if (childMap != null)
				return field + ":" + childMap.toString();
			else
				return null;
		}
	}
}
