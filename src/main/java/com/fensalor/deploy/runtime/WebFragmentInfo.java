/*
 * Represents one node in a graph of web fragments, identified by name, with sets of upstream and
 * downstream neighbours, in- and out-degree counters and a visited flag that a graph walk can set
 * and clear. The descriptor is the parsed fragment module, or null when the fragment has no XML
 * metadata, and jarFile is the archive it came from.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.io.File;
import java.util.Set;

public class WebFragmentInfo {
	static final String OTHERS_NAME = "<_fensalor_others>";
	static final String NO_ID_PREFIX = "_fensalor_no_id_";
	
	private String name;
	private WebModule descriptor;
	private File jarFile;
	
	/**
	 * These are hash-based sets, and equals and hashCode depend only on name, so adding a second
	 * node with the same name returns false and changes nothing.
	 */
	private Set<WebFragmentInfo> downstream = Utils.<WebFragmentInfo>newSet();
	private Set<WebFragmentInfo> upstream = Utils.<WebFragmentInfo>newSet();
	
	/**
	 * The degree counters are separate from the neighbour sets; callers adjust them explicitly,
	 * and nothing here keeps them equal to the set sizes.
	 */
	private int inDegree = 0;
	private int outDegree = 0;
	
	private boolean visited = false;
	
	public WebFragmentInfo(String name, WebModule descriptor, File jarFile) {
		this.name = name;
		this.descriptor = descriptor;
		this.jarFile = jarFile;
	}
	
	String getName() {
		return name;
	}

	WebModule getDescriptor() {
		return descriptor;
	}
	
	File getJarFile() {
		return jarFile;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses name alone, matching equals; a null name gives 31.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WebFragmentInfo other = (WebFragmentInfo) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	public boolean addDownstream(WebFragmentInfo webModuleInfo) {
		return downstream.add(webModuleInfo);
	}
	
	public boolean addUpstream(WebFragmentInfo webModuleInfo) {
		return upstream.add(webModuleInfo);
	}
	
	int getInDegree() {
		return inDegree;
	}

	void setInDegree(int in) {
		inDegree = in;
	}
	
	void increaseInDegree() {
		++inDegree;
	}
	
	void decreaseInDegree() {
		--inDegree;
	}
	
	int getOutDegree() {
		return outDegree;
	}

	void setOutDegree(int out) {
		outDegree = out;
	}
	
	void increaseOutDegree() {
		++outDegree;
	}
	
	void decreaseOutDegree() {
		--outDegree;
	}
	
	Set<WebFragmentInfo> getDownstream() {
		return downstream;
	}
	
	Set<WebFragmentInfo> getUpstream() {
		return upstream;
	}
	
	boolean noXmlMetadata() {
		return descriptor == null;
	}
	
	boolean visited() {
		return visited;
	}

	void clearVisited() {
		visited = false;
	}
	
	void visit() {
		visited = true;
	}
}
