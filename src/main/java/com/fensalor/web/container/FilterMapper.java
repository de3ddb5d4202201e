/*
 * Builds and caches the filter chain for a dispatch. populate splits filter mappings into
 * servlet-name and URL-pattern arrays. map builds a cache key from the dispatcher, servlet name
 * and URI, and calls doMap only on a cache miss. doMap links one FilterChainImpl per matching
 * filter, URL-pattern matches before servlet-name matches, and ends the chain with a
 * ServletFilterWrapper. Misses are cached as NOT_MATCH so repeated lookups skip doMap. populate
 * clears the cache, so chains built from earlier mappings are not returned afterwards.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.util.SimpleCache;
import com.fensalor.util.Utils;

import java.util.List;

import javax.servlet.ServletException;

final class FilterMapper {
	private WebContainer container;
	/**
	 * Keyed by the string built in map and created with a limit of 2000; its values are either
	 * real chain heads or NOT_MATCH.
	 */
	private SimpleCache<String, FilterChainImpl> cache;
	/** 按servlet-name配置的Filter-mapping数组*/
	private Mapping[] nameMappings;
	/**
	 * Null rather than empty when no URL-pattern mappings exist; map and doMap test for null
	 * before using it.
	 */
	private Mapping[] patternMappings;
	/**
	 * Only ever compared by identity in map and never returned to callers; its null filter is
	 * never invoked.
	 */
	private static FilterChainImpl NOT_MATCH = new FilterChainImpl(null);//缓存中表示无匹配filter的占位对象

	FilterMapper(WebContainer container) {
		this.container = container;
		cache = SimpleCache.make(2000);
	}

	void populate(FilterMapping[] filterMappings) {
		List<Mapping> nameList = Utils.newList();
		List<Mapping> patternList = Utils.newList();

		// A mapping with a servlet name goes only into the name list even if it also has a URL
		// pattern; a mapping with neither is dropped.
		for (FilterMapping fm : filterMappings) {
			Mapping m = new Mapping(fm.getFilterName(), fm.getDispatcher());
			if (fm.getServletName() != null) {
				m.setServletName(fm.getServletName());
				nameList.add(m);
			} else if (fm.getUrlPattern() != null) {
				m.setUrlPattern(fm.getUrlPattern());
				patternList.add(m);
			}
		}

		if (nameList.isEmpty()) {
			this.nameMappings = null;
		} 
		else {
			this.nameMappings = new Mapping[nameList.size()];
			nameList.toArray(this.nameMappings);
		}
		if (patternList.isEmpty()) {
			this.patternMappings = null;
		} 
		else {
			this.patternMappings = new Mapping[patternList.size()];
			patternList.toArray(this.patternMappings);
		}
		this.cache.clear();
	}

	void resetCache() {
		this.cache.clear();
	}

	FilterChainImpl map(String servletName, String requestURI, int disp) throws ServletException {
		// && binds tighter than ||, so a lookup happens only when a servlet name can meet name
		// mappings or a URI can meet pattern mappings; otherwise null is returned without touching
		// the cache.
		if ((servletName != null) && (nameMappings != null) 
				|| ((requestURI != null) && (patternMappings != null))) {
			// Example: dispatcher 1, servlet "login" and URI "/a.do" give "1[login]/a.do"; with no
			// servlet name the key is "1[]/a.do".
			StringBuffer key = new StringBuffer();
			key.append(disp);//分发器
			key.append('[');
			if (servletName != null) {
				key.append(servletName);//servlet名
			}
			key.append(']');
			if (requestURI != null)  { //请求资源
				key.append(requestURI);
			}
			String keyString = key.toString();
			FilterChainImpl fc = cache.get(keyString);
			if (fc == null) {
				fc = doMap(servletName, requestURI, disp);
				if (fc != null) {
					cache.put(keyString, fc);
				} 
				else {
					cache.put(keyString, NOT_MATCH);
				}
			}
			
			// The sentinel stands for a cached miss and is turned back into null here.
			return (fc == NOT_MATCH) ? null : fc;
		} 
		else {
			return null;
		}
	}

	/**
	 * Within each group, filters are linked in declaration order; chain tracks the tail while
	 * firstChain keeps the head.
	 */
	private FilterChainImpl doMap(String servletName, String requestURI,int dispatcher) throws ServletException {
		FilterChainImpl firstChain = null;
		FilterChainImpl chain = null;
		FilterChainImpl newChain = null;
		Mapping[] filters = null;
		
		//先加载url-pattern匹配的filter过滤器链
		if ((requestURI != null) && (patternMappings != null)) {
			filters = patternMappings;
			for (Mapping filter : filters) {
				// The mapping's dispatcher bits must overlap the request's; a negative getMatches
				// result means the URI does not match.
				if ((filter.dispatcher & dispatcher) == 0
						|| filter.exp.getMatches(requestURI) < 0) {
					continue;
				}
				// If loadFilter returns null, that filter is skipped and the chain carries on with
				// the next match.
				FilterComponent fs = container.loadFilter(filter.filterName);
				if (fs != null) {
					newChain = new FilterChainImpl(fs);
					if (firstChain == null){
						firstChain = newChain;
					}
					if (chain != null) {
						chain.setNext(newChain);
					}
					chain = newChain;
				}
			}
		}

		//再加载servlet-name匹配的filter，可以有多个
		if ((servletName != null) && (nameMappings != null)) {
			filters = nameMappings;
			for (Mapping filter : filters) {
				if ((filter.dispatcher & dispatcher) == 0
						|| !servletName.equals(filter.servletName)) {
					continue;
				}
				FilterComponent fs = container.loadFilter(filter.filterName);
				if (fs != null) {
					newChain = new FilterChainImpl(fs);
					if (firstChain == null){
						firstChain = newChain;
					}
					if (chain != null){
						chain.setNext(newChain);
					}
					chain = newChain;
				}
			}
		}

		// The wrapper is appended only when at least one filter was linked; with no filter doMap
		// returns null and map caches NOT_MATCH.
		if (chain != null){
			chain.setNext(new ServletFilterWrapper());//链尾接上ServletFilterWrapper
		}
		return firstChain;
	}
	
	private static final class Mapping {
		String filterName;
		int dispatcher;
		String servletName;
		Regexp exp;

		Mapping(String filterName, int dispatcher) {
			this.filterName = filterName;
			this.dispatcher = dispatcher;
		}

		void setServletName(String name) {
			this.servletName = name;
		}

		void setUrlPattern(String urlPattern) {
			if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*")) {
				urlPattern = "/" + urlPattern;
			}
			if (urlPattern.equals("/")){
				urlPattern = "/*";
			}
			exp = new Regexp(urlPattern);
			if (!exp.exact) {
				exp.ignoreCase = true;
			}
		}
	}
}
