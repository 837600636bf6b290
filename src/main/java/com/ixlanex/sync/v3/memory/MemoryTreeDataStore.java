/*
 * Holds one tree's elements and pending changes in memory, indexing each element by numeric id, by
 * path and, when it has one, by guid. The root element is built in the constructor and is not put
 * into the three maps; each lookup checks it first. addElement, updateElement and removeElement
 * keep the three indexes in step. Changes form an ordered list with ids drawn from their own
 * counter. Lookups that require an element throw IllegalArgumentException when it is missing.
 */
package com.ixlanex.sync.v3.memory;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.ElementVisitor;
import com.ixlanex.sync.v3.LogUtils;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.TreeDataStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryTreeDataStore implements TreeDataStore {

	// ----------------------------------------------------------------------------------------------------
	// Instance
	// ----------------------------------------------------------------------------------------------------

	private final Logger logger;

	private final String name;
	private final boolean isMaster;
	private final Map<Long, Element> byId = new HashMap<>();
	private final Map<String, Element> byPath = new HashMap<>();
	private final Map<String, Element> byGuid = new HashMap<>();
	private final List<Change> changes = new LinkedList<>();
	
	/**
	 * Counters start at zero and are advanced with incrementAndGet, so the first generated guid is
	 * g1, the first change id 1 and the first element id 1, leaving id 0 to the root.
	 */
	private final AtomicLong nextGuid = new AtomicLong();
	private final AtomicLong nextChangeId = new AtomicLong();
	private final AtomicLong nextElementId = new AtomicLong();

	private final Element rootElement;

	public MemoryTreeDataStore(String name, boolean isMaster, String rootGuid) {
		this.name = name;
		this.isMaster = isMaster;
		// The root gets id 0, parent id -1, path "/" and folder attributes.
		rootElement = new Element(name, isMaster, 0, -1, rootGuid, "/", new Attributes(ElementType.folder, true, -1, -1), -1, false);
		logger = LoggerFactory.getLogger(TreeDataImpl.class.getName() + LogUtils.toSuffix(name));
		logger.debug("<init> " + name + " " + isMaster + " " + rootGuid);
	}
	
	/**
	 * A caller-supplied guid is kept. Otherwise a master makes one from its counter (g1, g2, ...),
	 * while a slave returns null, so put leaves that element out of the guid index.
	 */
	private String nextGuid(String guid) {
		if (guid != null) {
			return guid;
		} else if (isMaster) {
			return "g" + nextGuid.incrementAndGet();
		} else {
			return null;
		}
	}
	
	/**
	 * Logs the miss, dumps the whole store, then throws with the store name, lookup kind and
	 * argument, so a required lookup never returns null.
	 */
	private void notFound(String fname, String arg) {
		logger.debug(fname + " not found: " + arg);
		dump();
		throw new IllegalArgumentException(name + " " + fname + " not found: " + arg);
	}
	
	/**
	 * A new entry with the same id, path or guid replaces the older one in that map only; the old
	 * element stays in the other maps.
	 */
	private void put(Element element) {
		byId.put(element.getId(), element);
		byPath.put(element.getPath(), element);
		if (element.getGuid() != null) {
			byGuid.put(element.getGuid(), element);
		}
	}
	
	private final ElementVisitor REMOVE_VISITOR = new ElementVisitor() {

		@Override
		public void visit(Element element) {
			removeElement(element);
		}
		
	};
	
	// ----------------------------------------------------------------------------------------------------
	// TreeData Implementation
	// ----------------------------------------------------------------------------------------------------
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isMaster() {
		return isMaster;
	}
	
	@Override
	public boolean isSlave() {
		return !isMaster;
	}

	@Override
	public Set<String> getPaths() {
		return byPath.keySet();
	}

	@Override
	public List<Change> getChanges() {
		// Read-only view over the live list: later adds and removes show through, but callers
		// cannot change it.
		return Collections.unmodifiableList(changes);
	}
	
	@Override
	public Element getElementById(long id) {
		return getElementById(id, true);
	}

	@Override
	public Element getElementByGuid(String guid) {
		return getElementByGuid(guid, true);
	}
	
	@Override
	public Element getElementByPath(String path) {
		return getElementByPath(path, true);
	}

	@Override
	public Element addElement(String guid, long parentId, String path, Attributes attributes, boolean ignore) {
		long id = nextElementId.incrementAndGet();
		// Only a master passes the attributes' modified time here; a slave passes -1 instead.
		Element next = new Element(name, isMaster, id, parentId, nextGuid(guid), path, attributes, isMaster ? attributes.getModified() : -1, ignore);
		put(next);
		return next;
	}

	@Override
	public void removeElement(Element element) {
		byId.remove(element.getId());
		byPath.remove(element.getPath());
		if (element.getGuid() != null) {
			byGuid.remove(element.getGuid());
		}
	}

	@Override
	public void updateElement(Element prev, Element next) {
		// prev is unindexed by its own id, path and guid before next is put, so a rename leaves no
		// stale path entry, and next is still indexed when it keeps prev's path.
		removeElement(prev);
		put(next);
	}

	@Override
	public void forChildPaths(final Element parent, final ElementVisitor visitor) {
		// Appending "/" unless it is already there makes "/a" match "/a/b" but not "/ab", and
		// keeps the root prefix as "/" rather than "//".
		final String prefix = parent.getPath().endsWith("/") ? parent.getPath() : parent.getPath() + "/";
		// Copying to an array first lets the visitor remove elements from byPath during the walk;
		// descendants at every depth are visited, in hash order.
		final Element[] elements = byPath.values().toArray(new Element[0]);
		for (Element child : elements) {
			String childPath = child.getPath();
			if (childPath.startsWith(prefix)) {
				visitor.visit(child);
			}
		}
	}

	@Override
	public Element getElementById(long id, boolean expectToExist) {
		// The root is matched first because it is not in byId; with expectToExist false a missing
		// id just returns null.
		if (rootElement.getId() == id) {
			return rootElement;
		}
		Element e = byId.get(id);
		if (e == null && expectToExist) {
			notFound("getById", String.valueOf(id));
		}
		return e;
	}

	@Override
	public Element getElementByGuid(String guid, boolean expectToExist) {
		// The root is matched by guid before the map lookup because it is not in byGuid.
		if (rootElement.getGuid().equals(guid)) {
			return rootElement;
		}
		Element e = byGuid.get(guid);
		if (e == null && expectToExist) {
			notFound("getByGuid", guid);
		}
		return e;
	}

	@Override
	public Element getElementByPath(String path, boolean expectToExist) {
		// Both "/" and an empty path resolve to the root; the null check keeps a null path from
		// throwing here.
		if (rootElement.getPath().equals(path) || (path != null && path.equals(""))) {
			return rootElement;
		}
		Element e = byPath.get(path);
		if (e == null && expectToExist) {
			notFound("getByPath", path);
		}
		return e;
	}

	@Override
	public Change addChange(Element element, ChangeType changeType, String from, String to, ChangeSource changeSource, String parentGuid) {
		// Each change takes the next id and is appended, so the list stays in creation order.
		Change change = new Change(nextChangeId.incrementAndGet(), name, isMaster, element, changeType, from, to, changeSource, parentGuid, false);
		changes.add(change);
		logger.debug("addChange " + change);
		return change;
	}

	@Override
	public void removeChange(Change change) {
		logger.debug("removeChange " + change);
		changes.remove(change);
	}

	@Override
	public void updateChange(Change prev, Change next) {
		logger.debug("updateChange " + prev + " -> " + next);
		changes.remove(prev);
		// The replacement goes to the end of the list, so an updated change loses its original
		// position.
		changes.add(next);
	}

	@Override
	public List<Change> removeChanges(Element element) {
		long id = element.getId();
		List<Change> removed = new LinkedList<>();
		// Matches are collected first and removed afterwards, since removing from the LinkedList
		// inside this for-each would throw ConcurrentModificationException.
		for (Change c : changes) {
			if (c.getElementId() == id) {
				removed.add(c);
			}
		}
		logger.debug("removeChanges element.id=" + id + " => " + removed);
		for (Change c : removed) {
			removeChange(c);
		}
		return removed;
	}

	@Override
	public Change findChange(Element element, ChangeType type) {
		long id = element.getId();
		// Returns the earliest matching change in list order; any later change of the same type
		// for that element is not reached.
		for (Change c : changes) {
			if (c.getElementId() == id && c.getChangeType() == type) {
				logger.debug("findChange element.id=" + id + " type=" + type + " => " + c);
				return c;
			}
		}
		logger.debug("findChange element.id=" + id + " type=" + type + " => null");
		return null;
	}

	@Override
	public void dump() {
		StringBuilder out = new StringBuilder();
		out.append("\n  elements by path");
		for (Map.Entry<String, Element> entry : byPath.entrySet()) {
			out.append("\n    ").append(entry.getKey()).append(" ").append(entry.getValue());
		}
		out.append("\n  elements by guid");
		for (Map.Entry<String, Element> entry : byGuid.entrySet()) {
			out.append("\n    ").append(entry.getKey()).append(" ").append(entry.getValue());
		}
		out.append("\n  elements by id");
		for (Map.Entry<Long, Element> entry : byId.entrySet()) {
			out.append("\n    ").append(entry.getKey()).append(" ").append(entry.getValue());
		}
		out.append("\n  changes");
		for (Change change : changes) {
			out.append("\n    ").append(change);
		}

		logger.debug("dump" + out);
	}

}
