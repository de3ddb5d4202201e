/*
 * Builds and checks the tree for a tag file. It makes a tag-file root and folds tag directive
 * attributes into the inherited inner and root nodes. Each attribute and variable directive
 * becomes a TagAttributeInfo or TagVariableInfo registered on that root, and jsp:invoke and
 * jsp:doBody nodes are checked as they are visited. The attribute and variable handlers consume
 * their map by removing each known key, so whatever is left is reported as invalid. The checks
 * here log problems instead of throwing, and validateTree runs the superclass checks before
 * cross-checking the collected names.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.server.VMOptions;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Location;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TagFileTreeMaker extends TreeMaker {

	public TagFileTreeMaker(JspCompilationContext context) {
		super(context);
	}

	/**
	 * The casts to Node.TagFileRoot below assume root holds a node made by this method.
	 */
	public Node.Root createRootNode() {
		return new Node.TagFileRoot();
	}

	/**
	 * Every entry first goes through processRootAttribute, and then body-content and
	 * dynamic-attributes get value checks; unlike the other directive handlers, this one leaves
	 * attrs unchanged.
	 */
	protected void processTagDirective(Map<String, String> attrs, Location loc) {
		Iterator i = attrs.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			processRootAttribute((String)entry.getKey(),
								 (String)entry.getValue(), loc);
		}

		String v = attrs.get("body-content");
		if (v != null) {
			// Only scriptless, tagdependent and empty are accepted, compared case-sensitively, so
			// for example "JSP" is logged.
			if (!v.equals("scriptless") &&
				!v.equals("tagdependent") &&
				!v.equals("empty")) {
				log.error(loc, "JSP_TAGFILE_INVALID_BODY_CONTENT", v);
			}
		}

		v = attrs.get("dynamic-attributes");
		if (v != null) {
			if (!isJavaIdentifier(v)) {
				log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "dynamic-attributes");
			}
		}
	}

	private void processRootAttribute(String name, String value, Location loc) {
		// Interning makes the == comparisons against literals below work; the first two groups are
		// kept on inner, and only import is kept on root.
		name = name.intern();
		if (name == "display-name" ||
			name == "body-content" ||
			name == "dynamic-attributes" ||
			name == "small-icon" ||
			name == "large-icon" ||
			name == "description" ||
			name == "example" ||
			name == "language") {

			String v = inner.getAttribute(name);
			// The first value wins: a later directive repeating the same value is accepted, while
			// a different value logs a duplicate error.
			if (v == null)
				inner.setAttribute(name, value);
			else if (!v.equals(value)) {
				log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
			}
		} else if (name == "pageEncoding" ||
				   name == "isELIgnored" ||
				   name == "deferredSyntaxAllowedAsLiteral" ||
				   name == "trimDirectiveWhitespaces") {
			String v = inner.getAttribute(name);
			if (v == null)
				inner.setAttribute(name, value);
			else if (!v.equals(value)) {
				log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", name);
			}
		} else if (name == "import") {
			String iv = root.getAttribute("import");
			// Imports from several directives are joined with commas, e.g. java.util.* then
			// java.io.* gives "java.util.*,java.io.*".
			iv = (iv == null ? value : iv + "," + value);
			root.setAttribute("import", iv);
		} else {
			log.error(loc, "JSP_UNKNOWN_TAG_DIRECTIVE_ATTRIBUTE", name);
		}
	}

	/**
	 * Consumes attrs: each known key is removed, directly or through getBoolean, so whatever
	 * remains is reported as invalid. Errors are logged, and the attribute is still registered
	 * whenever its name is a valid Java identifier.
	 */
	protected void processAttributeDirective(Map<String, String> attrs, Location loc) {
		String name = attrs.remove("name");
		String type = attrs.remove("type");
		boolean required = getBoolean(attrs, "required", false, loc);
		boolean fragment = getBoolean(attrs, "fragment", false, loc);
		// Presence is recorded before getBoolean removes the key, since containsKey would be false
		// afterwards; these flags separate an explicit value from a default.
		boolean rtexprvalue_set = attrs.containsKey("rtexprvalue");
		boolean rtexprvalue = getBoolean(attrs, "rtexprvalue", true, loc);
		boolean deferredValue_set = attrs.containsKey("deferredValue");
		boolean deferredValue = getBoolean(attrs, "deferredValue", false, loc);
		String deferredValueType =
			attrs.remove("deferredValueType");
		boolean deferredMethod_set = attrs.containsKey("deferredMethod");
		boolean deferredMethod = getBoolean(attrs, "deferredMethod", false,
											loc);
		String deferredMethodSignature =
			attrs.remove("deferredMethodSignature");
		String description = attrs.remove("description");
		// everything else is invalid
		if (attrs.size() != 0) {
			Iterator i = attrs.keySet().iterator();
			while (i.hasNext()) {
				String a = (String)i.next();
				log.error(loc, "JSP_INVALID_ATTRIBUTE", a);
			}
		}

		// check for fragment attribute (type and rtexprvalue must not be set)
		if (fragment) {
			// A fragment attribute ends up typed JspFragment with rtexprvalue true; an explicit
			// type or rtexprvalue is logged and then overridden.
			if (type != null) {
				log.error(loc, "JSP_SPECIFY_ATTRIBUTE_TYPE_FOR_FRAGMENT");
			}
			if (rtexprvalue_set) {
				log.error(loc, "JSP_SPECIFY_RTEXPRVALUE_FOR_FRAGMENT");
			}
			type = "javax.servlet.jsp.tagext.JspFragment";
			rtexprvalue = true; // required for JspFragments
		}

		if (deferredValueType != null) {
			// Giving deferredValueType implies deferredValue unless deferredValue was explicitly
			// "false", which is logged; e.g. deferredValueType="java.util.Date" alone makes
			// deferredValue true. deferredMethodSignature works the same way for deferredMethod.
			if (deferredValue_set && !deferredValue) {
				log.error(loc, "JSP_DEFERRED_VALUE_NOT_TRUE");
			} else {
				deferredValue = true;
			}
		}
		if (deferredMethodSignature != null) {
			if (deferredMethod_set && !deferredMethod) {
				log.error(loc, "JSP_DEFERRED_METHOD_NOT_TRUE");
			} else {
				deferredMethod = true;
			}
		}
		if (deferredValue || deferredMethod) {
			// This is checked only when VMOptions.strict() is on and the web module fails
			// isVersion(2, 5).
			if (VMOptions.strict() && !context.getWebModule().isVersion(2, 5)) {
				log.rawError(loc, "Only JSP 2.1 supports deferredValue or " +
					"deferredMethod");
			}
			if (deferredValue && deferredMethod) {
				log.error(loc, "JSP_BOTH_DEFERRED_VALUE_AND_METHOD");
			}
		}
		if (fragment && (deferredValue || deferredMethod)) {
			log.error(loc, "JSP_DEFERRED_FRAGMENT");
		}
		// set type for deferred attributes
		if (deferredValue || deferredMethod) {
			// Deferred attributes default to rtexprvalue false, and their type replaces any
			// declared one: deferredValue alone gives javax.el.ValueExpression, while
			// rtexprvalue="true" gives java.lang.Object.
			if (!rtexprvalue_set) {
				rtexprvalue = false;
			}
			if (rtexprvalue) {
				type = "java.lang.Object";
			} else { // rtexprvalue is false
				if (deferredValue) {
					type = "javax.el.ValueExpression";
				} else if (deferredMethod) {
					type = "javax.el.MethodExpression";
				}
			}
		}

		// A missing or empty type falls back to java.lang.String; a primitive name such as int is
		// logged but kept.
		if (type == null || type.length() == 0) {
			type = "java.lang.String";
		} else {
			if (isPrimitiveType(type)) {
				log.error(loc, "JSP_PRIMITIVE_ATTRIBUTE_TYPE", name);
			}
		}

		if (name == null || name.length() == 0) {
			log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE",
								"attribute", "name");
		} else {
			if (!isJavaIdentifier(name)) {
				log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "name");
			} else {
				javax.servlet.jsp.tagext.TagAttributeInfo tai =
					new javax.servlet.jsp.tagext.TagAttributeInfo(
						name, required, type, rtexprvalue, fragment,
						description, deferredValue, deferredMethod,
						deferredValueType, deferredMethodSignature);
				((Node.TagFileRoot)root).addTagAttributeInfo(tai);
			}
		}
	}

	/**
	 * Consumes attrs in the same way as processAttributeDirective. A variable is named either by
	 * name-given alone or by name-from-attribute together with alias; naming neither logs an error
	 * and registers nothing.
	 */
	protected void processVariableDirective(Map<String, String> attrs, Location loc) {
		String nameGiven = attrs.remove("name-given");
		String nameFromAttribute = attrs.remove("name-from-attribute");
		String alias = attrs.remove("alias");
		String variableClassName = attrs.remove("variable-class");
		boolean declare = getBoolean(attrs, "declare", true, loc);
		String scope = attrs.remove("scope");
		String description = attrs.remove("description");
		// everything else is invalid
		if (attrs.size() != 0) {
			Iterator i = attrs.keySet().iterator();
			while (i.hasNext()) {
				String a = (String)i.next();
				log.error(loc, "JSP_INVALID_ATTRIBUTE", a);
			}
		}

		if (nameGiven != null) {
			if (!isJavaIdentifier(nameGiven)) {
				log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "name-given");
			}
			if (nameFromAttribute != null || alias != null) {
				log.error(loc, "JSP_VARIABLE_BOTH_NAME_GIVEN_AND_FROM_ATTR");
			}
		} else {
			if (nameFromAttribute == null) {
				log.error(loc, "JSP_VARIABLE_NO_NAME");
				return; // nothing more to check
			} else {
				if (!isJavaIdentifier(nameFromAttribute)) {
					log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", 
										"name-from-attribute");
				}
			}
			if (alias == null || alias.length() == 0) {
				log.error(loc, "JSP_VARIABLE_NO_ALIAS");

			} else {
				if (!isJavaIdentifier(alias)) {
					log.error(loc, "JSP_NOT_JAVA_IDENTIFIER", "alias");
				}
			}
			// For name-from-attribute variables the alias becomes the given name, so validateTree
			// checks the alias for clashes with attribute names and other variable names.
			nameGiven = alias;
		}

		if (variableClassName == null || variableClassName.length() == 0) {
			variableClassName = "java.lang.String";
		}

		int scopeInt;
		// A missing scope means NESTED, and an unrecognised value is logged and also falls back to
		// NESTED.
		if (scope == null) {
			scopeInt = VariableInfo.NESTED;
		} else if (scope.equals("AT_BEGIN")) {
			scopeInt = VariableInfo.AT_BEGIN;
		} else if (scope.equals("AT_END")) {
			scopeInt = VariableInfo.AT_END;
		} else if (scope.equals("NESTED")) {
			scopeInt = VariableInfo.NESTED;
		} else {
			log.error(loc, "JSP_VARIABLE_ILLEGAL_SCOPE_VALUE");
			scopeInt = VariableInfo.NESTED;
		}

		// The variable is registered even when errors were logged above, with declare defaulting
		// to true.
		TagVariableInfo tvi = new TagVariableInfo(nameGiven, nameFromAttribute,
								variableClassName, declare, scopeInt);
		((Node.TagFileRoot)root).addTagVariableInfo(tvi);
	}

    public void visit(Node.Invoke n) {

		// The fragment attribute must name an attribute already registered on the root whose
		// fragment flag is set; a missing or non-fragment target is logged.
		String fragmentAttr = n.getAttribute("fragment");
		if (fragmentAttr != null) {
			boolean found = false;
			javax.servlet.jsp.tagext.TagAttributeInfo[] aia =
				((Node.TagFileRoot)root).getTagAttributeInfos().toArray(new TagAttributeInfo[0]);
			for (int i = 0; i < aia.length; i++) {
				if (fragmentAttr.equals(aia[i].getName())) {
					found = true;
					if (!aia[i].isFragment()) {
						log.error(n.getLocation(),
							"JSP_INVOKE_NON_FRAGMENT", fragmentAttr);
						break;
					}
				}
			}
			if (!found) {
				log.error(n.getLocation(), "JSP_FRAGMENT_ATTRIBUTE_NOT_FOUND",
									fragmentAttr);
			}
		}
		if (!n.isEmpty()) {
			log.error(n.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT",
										"jsp:invoke");
		}
		validateInvokeAttributes(n);
	}

    public void visit(Node.DoBody n) {

		if (!n.isEmpty()) {
			log.error(n.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT",
										"jsp:doBody");
		}
		validateInvokeAttributes(n);
	}

	/**
	 * Shared by jsp:invoke and jsp:doBody: var and varReader cannot both be set, scope needs one
	 * of them, and scope must be page, request, session or application.
	 */
	private void validateInvokeAttributes(Node n) {
		String varAttr = n.getAttribute("var");
		String varReaderAttr = n.getAttribute("varReader");
		String scopeAttr = n.getAttribute("scope");
		if (varAttr != null && varReaderAttr != null) {
			log.error(n.getLocation(), "JSP_INVOKE_BOTH_VAR_AND_VARREADER");
		}
		if (scopeAttr != null && varAttr == null && varReaderAttr == null) {
			log.error(n.getLocation(), "JSP_INVOKE_NO_VAR_FOR_SCOPE");
		}
		if (scopeAttr != null && !scopeAttr.equals("page") &&
								 !scopeAttr.equals("request") &&
								 !scopeAttr.equals("session") &&
								 !scopeAttr.equals("application")) {
			log.error(n.getLocation(), "JSP_ILLEGAL_SCOPE_VALUE",
										"jsp:invoke", scopeAttr);
		}
	}

	/**
	 * JspParser.parse calls this only when no errors were logged. One names set is shared by
	 * dynamic-attributes, attribute names and variable names, so dynamic-attributes="extra" plus
	 * an attribute named extra logs JSP_TAGFILE_DUP_ATTRIBUTE. Each error here uses the root's
	 * location.
	 */
	public void validateTree() throws IOException { 
		super.validateTree();
		/*
		 * Check that no two attribute or variable names are the same,
		 * and that the name-from-attribute attributes identify Attribute
		 * directives with the required settings.
		 */
		Set names = new HashSet(); // to keep track of names
		Set nameFromAttributes = new HashSet();
		Node.TagFileRoot tfroot = (Node.TagFileRoot)root;
		Location loc = tfroot.getLocation();
		// note that if a dynamic-attributes attribute is set,
		// the name cannot be the same as any explicitly declared attribute
		String da = tfroot.getAttribute("dynamic-attributes");
		if (da != null) {
			names.add(da);
		}
		javax.servlet.jsp.tagext.TagAttributeInfo[] attrs
			= tfroot.getTagAttributeInfos().toArray(new TagAttributeInfo[0]);
		for (int i = 0; i < attrs.length; i++) {
			if (names.contains(attrs[i].getName())) {
				log.error(loc, "JSP_TAGFILE_DUP_ATTRIBUTE", attrs[i].getName());
			} else {
				names.add(attrs[i].getName());
			}
		}
		javax.servlet.jsp.tagext.TagVariableInfo[] tvinfos
			= tfroot.getTagVariableInfos().toArray(new TagVariableInfo[0]);
		for (int i = 0; i < tvinfos.length; i++) {
			if (names.contains(tvinfos[i].getNameGiven())) {
				log.error(loc, "JSP_TAGFILE_DUP_VARIABLE",
						 				tvinfos[i].getNameGiven());
			} else {
				names.add(tvinfos[i].getNameGiven());
			}
			String nfa = tvinfos[i].getNameFromAttribute();
			// Each name-from-attribute must be unique and must name an attribute of type
			// java.lang.String that is required and not request-time; because rtexprvalue defaults
			// to true, that attribute needs required="true" and rtexprvalue="false".
			if (nfa != null) {
				if (nameFromAttributes.contains(nfa)) {
					log.error(loc, "JSP_TAGFILE_DUP_NAME_FROM_ATTRIBUTE", nfa);
				} else {
					nameFromAttributes.add(nfa);
				}
				javax.servlet.jsp.tagext.TagAttributeInfo ai
											= getTagAttributeInfo(nfa);
				if (ai == null) {
					log.error(loc, "JSP_TAGFILE_NO_NAME_FROM_ATTRIBUTE", nfa);
				} else {
					if (!"java.lang.String".equals(ai.getTypeName()) ||
							!ai.isRequired() || ai.canBeRequestTime()) {
						log.error(loc, "JSP_TAGFILE_BAD_NAME_FROM_ATTRIBUTE",
																		nfa);
					}
				}
			}
		}
	}

	/**
	 * A linear search of the registered attribute infos that returns the first with an equal name,
	 * or null.
	 */
	private javax.servlet.jsp.tagext.TagAttributeInfo getTagAttributeInfo(
																String name) {

		javax.servlet.jsp.tagext.TagAttributeInfo[] attrs
			= ((Node.TagFileRoot)root).getTagAttributeInfos().toArray(new TagAttributeInfo[0]);
		for (int i = 0; i < attrs.length; i++) {
			if (name.equals(attrs[i].getName())) {
				return attrs[i];
			}
		}
		return null;
	}

	/**
	 * Removes the key from attrs as a side effect; only the exact strings "true" and "false" are
	 * accepted, so "TRUE" is logged and the default is returned.
	 */
	private boolean getBoolean(Map attrs, String name,
							   boolean defaultValue, Location loc) {
		String s = (String)attrs.remove(name);
		if (s == null) {
			return defaultValue;
		} else if (s.equals("false")) {
			return false;
		} else if (s.equals("true")) {
			return true;
		} else {
			log.error(loc, "JSP_ILLEGAL_BOOLEAN_VALUE", name);
			return defaultValue;
		}
	}

	/**
	 * Matches only the eight primitive keywords, so "void" or "java.lang.Integer" returns false.
	 */
	private boolean isPrimitiveType(String type) {
		return type.equals("boolean") ||
			type.equals("byte") ||
			type.equals("char") ||
			type.equals("short") ||
			type.equals("int") ||
			type.equals("long") ||
			type.equals("float") ||
			type.equals("double");
	}
}
