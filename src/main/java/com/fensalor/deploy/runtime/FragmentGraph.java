/*
 * Builds a directed ordering graph over web fragments from each descriptor's before and after name
 * sets, with one shared sentinel vertex standing for the others entry. The constructor adds every
 * fragment whose descriptor has any before or after entry, plus each fragment those entries name
 * that the module can resolve. Edges and in/out degrees are stored on the WebFragmentInfo objects
 * themselves. Walks mark vertices through their visited flag, so flags are cleared before each
 * walk, and the before/after-others sets are computed once and then cached.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Set;

/**
 * 根据 WEB-INF/lib 目录下 jar 包的 META-INF/web-fragment.xml 文件构建有向图。
 */
final class FragmentGraph {
    private Set<WebFragmentInfo> vertexes = Utils.newSet();
    private WebModule webModule;

    // 当某个 web-fragment 配置中包含 <others> 标签时便会为其分配 fragmentName 为
    // <_fensalor_others> 的 WebFragmentInfo 对象。
    final WebFragmentInfo others =
        new WebFragmentInfo("<_fensalor_others>", null, null);

    // others 之前的节点
    private Set<WebFragmentInfo> beforeOthers = null;
    // others 之后的节点
    private Set<WebFragmentInfo> afterOthers = null;

    public FragmentGraph(WebModule webModule) {
	this.webModule = webModule;

	// 根据 WEB-INF/lib 目录下所有 jar 包里的 META-INF/web-fragment.xml 构建拓扑结构。
	for (WebFragmentInfo info : webModule.getFragmentMap().values()) {
	    WebModule descriptor = info.getDescriptor();
	    if (descriptor == null)
		continue;

	    Set beforeFragments = descriptor.getBeforeFragments();
	    Set afterFragments = descriptor.getAfterFragments();
	    // Fragments with no before or after entries stay out of vertexes unless another fragment
	    // names them.
	    if (beforeFragments.size() == 0 && afterFragments.size() == 0)
		continue;

	    vertexes.add(info);

	    //以下对<before>和<after>标签里的相邻节点进行处理
	    for (String fragmentName : (Set<String>)beforeFragments)
		associateVertexes(info, fragmentName, true);

	    for (String fragmentName : (Set<String>)afterFragments)
		associateVertexes(info, fragmentName, false);
	}
    }

    /**
     * 根据 info 和 fragmentName 构建相邻节点的触发或依赖关系。
     * @param info 当前节点
     * @param fragmentName 相邻节点名称
     * @param before 如果为 true 表示对 fragmentName 描述的节点进行触发处理，
     *               否则为依赖处理。
     */
    private void associateVertexes(WebFragmentInfo info,
				   String fragmentName, boolean before) {
	// The local named others holds the neighbour vertex: the shared sentinel for the reserved
	// name, otherwise the module's fragment of that name; a name the module can't resolve yields
	// null and the entry is dropped without an edge.
	WebFragmentInfo others = null;
	if ("<_fensalor_others>".equals(fragmentName))
	    others = this.others;
	else
	    others = webModule.findFragmentByName(fragmentName);

	if (others != null) {
	    vertexes.add(others);
	    // before means info precedes the neighbour, so the edge runs from info to the neighbour;
	    // e.g. A listing B under before gives A out-degree +1 and B in-degree +1. Each degree
	    // rises only when the matching add call returns true.
	    if (before) {
		if (info.addDownstream(others))
		    info.increaseOutDegree(); //来源度 +1

		if (others.addUpstream(info))
		    others.increaseInDegree(); //目的度 +1
	    } else {
		if (info.addUpstream(others))
		    info.increaseInDegree(); //目的度 +1

		if (others.addDownstream(info))
		    others.increaseOutDegree(); //来源度 +1
	    }
	}
    }

    /*
     * 检查 others 标签配置是否存在
     */
    boolean othersExists() {
	return vertexes.contains(others);
    }

    /*
     * 清除 Graph 上所有节点的访问过标志
     */
    void clearVisitedFlag() {
	for (WebFragmentInfo info : vertexes)
	    info.clearVisited();
    }

    /**
     * 查找 vertex 相邻的所有节点。
     */
    private static
    Set<WebFragmentInfo> getAllVertexesBaseOn(WebFragmentInfo vertex, boolean before) {
	Set<WebFragmentInfo> adjacents = Utils.newSet();
	// The visited mark stops the recursion on cycles and on vertices reached twice; the start
	// vertex marks itself, so it is reported only if a cycle leads back to it.
	if (vertex.visited())
	    return adjacents;

	vertex.visit();

	// before=true follows upstream links to collect transitive predecessors, false follows
	// downstream links to collect transitive successors.
	for (WebFragmentInfo up :
	     (before ? vertex.getUpstream() : vertex.getDownstream())) {
	    adjacents.add(up);
	    adjacents.addAll(getAllVertexesBaseOn(up, before));
	}

	return adjacents;
    }

    /**
     * 返回 others 之前的所有节点。
     */
    Set<WebFragmentInfo> getBeforeOthers() {
	if (beforeOthers == null) {
	    // Flags left by an earlier walk would make the sentinel look visited and yield an empty
	    // set, so they are cleared first.
	    clearVisitedFlag();

	    beforeOthers = getAllVertexesBaseOn(others, true);
	}

	return beforeOthers;
    }

    /**
     * 返回 others 之后的所有节点。
     */
    Set<WebFragmentInfo> getAfterOthers() {
	if (afterOthers == null) {
	    clearVisitedFlag();

	    afterOthers = getAllVertexesBaseOn(others, false);
	}

	return afterOthers;
    }

    /**
     * 查找入度为零的节点。
     */
    WebFragmentInfo findNextStartVertex() {
	// Scans every module fragment, not only graph vertices, and the sentinel last; nothing here
	// changes degrees, so repeated calls return the same vertex until degrees change elsewhere.
	for (WebFragmentInfo info : webModule.getFragmentMap().values()) {
	    if (info.getInDegree() == 0)
		return info;
	}

	if (othersExists() && others.getInDegree() == 0)
	    return others;

	return null;
    }

    /**
     * 查找出度为零的节点。
     */
    WebFragmentInfo findNextEndVertex() {
	// Same scan as findNextStartVertex, keyed on out-degree instead of in-degree.
	for (WebFragmentInfo info : webModule.getFragmentMap().values()) {
	    if (info.getOutDegree() == 0)
		return info;
	}

	if (othersExists() && others.getOutDegree() == 0)
	    return others;

	return null;
    }
}
