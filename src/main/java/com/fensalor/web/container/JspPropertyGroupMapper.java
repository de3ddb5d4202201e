/*
 * Picks the JSP property group for a request path. populate wraps each group with a Regexp built
 * from its URL pattern and keeps the declaration order plus a copy sorted with Regexp.comp. map
 * copies the scalar settings of the first match in sorted order, then adds the preludes and codas
 * of every matching group in declaration order. populate must run before map, because the arrays
 * are null until then.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.JspPropertyGroup;

public class JspPropertyGroupMapper {

	private Mapping[] mappings;
	private Mapping[] sortedMappings;

	JspPropertyGroupMapper() {
	}

	void populate(JspPropertyGroup[] prop_groups) {
		this.mappings = new Mapping[prop_groups.length];
		for (int i = 0; i < prop_groups.length; i++) {
			mappings[i] = new Mapping(prop_groups[i].getUrlPattern(), prop_groups[i]);
		}
		// Cloning keeps mappings in declaration order for preludes and codas, while only the
		// sorted copy decides which group supplies the settings.
		sortedMappings = mappings.clone();
		sortMappings(sortedMappings);
	}

	JspPropertyGroup map(String path) {
		JspPropertyGroup merge = null;

		for (Mapping cur : sortedMappings) {
			if (cur.exp.matches(path)) {
				merge = cur.jspGroup;
				break;
			}
		}

		if (merge == null){
			return null;
		}

		// The result is a new object, so the preludes and codas added below go to it rather than
		// to the matched group.
		JspPropertyGroup jspPropertyGroup = new JspPropertyGroup(merge.getUrlPattern());
		jspPropertyGroup.setELIgnored(merge.getELIgnored());
		jspPropertyGroup.setScriptingInvalid(merge.getScriptingInvalid());
		jspPropertyGroup.setDeferredSyntaxAllowed(merge.getDeferredSyntaxAllowed());
		jspPropertyGroup.setTrimDirectiveWhitespaces(merge.getTrimDirectiveWhitespaces());
		jspPropertyGroup.setPageEncoding(merge.getPageEncoding());
		jspPropertyGroup.setJspSyntax(merge.getJspSyntax());
		jspPropertyGroup.setDefaultContentType(merge.getDefaultContentType());
		jspPropertyGroup.setBuffer(merge.getBuffer());
		jspPropertyGroup.setErrorOnUndeclaredNamespace(merge.getErrorOnUndeclaredNamespace());

		for (Mapping cur : mappings) {
			if (cur.exp.matches(path)) {
				if (cur.jspGroup.getIncludePreludeList() != null) {
					String strPreludes[] = cur.jspGroup.getIncludePreludeList();
					for (String prelude : strPreludes) {
						jspPropertyGroup.addIncludePrelude(prelude);
					}
				}
				if (cur.jspGroup.getIncludeCodaList() != null) {
					String strCodas[] = cur.jspGroup.getIncludeCodaList();
					for (String coda : strCodas) {
						jspPropertyGroup.addIncludeCoda(coda);
					}
				}
			}
		}

		return jspPropertyGroup;
	}

	private static class Mapping {
		Regexp exp;
		JspPropertyGroup jspGroup;

		Mapping(String urlPattern, JspPropertyGroup jspGroup) {
			if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*")) {
				urlPattern = "/" + urlPattern;
			}
			if (urlPattern.equals("/")){
				urlPattern = "/*";
			}
			this.exp = new Regexp(urlPattern);
			if (!exp.exact){
				exp.ignoreCase = true;
			}
			this.jspGroup = jspGroup;
		}
	}
	
	/**
	 * Insertion sort that moves an entry left while Regexp.comp ranks it above its neighbour, so
	 * higher-ranked patterns come first and ties keep declaration order.
	 */
	private static void sortMappings(Mapping[] mappings) {
		int len = mappings.length;
		for (int i = 1; i < len; i++) {
			final Mapping tgt = mappings[i];
			int j = i;
			while ((j > 0) && (Regexp.comp(tgt.exp, mappings[j - 1].exp) > 0)) {
				mappings[j] = mappings[j - 1];
				j--;
			}
			mappings[j] = tgt;
		}
	}

}
