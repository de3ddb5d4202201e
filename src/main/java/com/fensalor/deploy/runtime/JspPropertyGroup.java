/*
 * Holds the JSP settings tied to one URL pattern. Most flags are tri-state Booleans: the is...
 * accessors treat an unset value as false, while the get... accessors return null, so callers can
 * tell unset from an explicit false. The page encoding can be taken from the charset in the
 * default content type. The prelude and coda include lists stay null until the first value is
 * added.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

public class JspPropertyGroup {

    private String urlPattern;
    /**
     * Null means unset; isELIgnored reads it as false, and getELIgnored returns it as is.
     */
    private Boolean isELIgnored = null;                //是否忽略EL表达式
    private Boolean deferredSyntaxAllowed = null;      //是否允许使用#{} 模式表达式
    private Boolean isScriptingInvalid = null;         //是否禁用 scriptlet，jspDeclare,jspExpression elements
    private Boolean trimDirectiveWhitespace = null;    //是否去除多余的空格
    private String pageEncoding = null;                //默认页面编码集
    /**
     * Starts as "guess", unlike the other settings, which start unset.
     */
    private String jspSyntax = "guess";                //JSP语法，默认为 guess
    private String[] includePreludeList = null;        //在jsp文件前自动使用%@include引入的功能
    private String[] includeCodaList = null;           //在jsp文件后自动使用%@include引入的功能
    private String defaultContentType = null;           //默认ContentType，未设置pageEncoding时取其中的charset作为页面编码
    private String buffer = null;                      //页面缓冲区设置
    private Boolean errorOnUndeclaredNamespace = null; //是否对未识别的标签空间抛出错误

    public JspPropertyGroup(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
        // The charset is copied only if no page encoding is set yet, so an encoding set earlier
        // wins, while a later setPageEncoding call replaces the derived one. Example: "text/html;
        // charset=UTF-8" gives page encoding "UTF-8"; everything after "charset=" is taken.
        if(this.pageEncoding == null && defaultContentType != null){
            int index = defaultContentType.indexOf("charset=");
            if(index != -1){
                this.pageEncoding = defaultContentType.substring(index+"charset=".length());
            }
        }
    }

    public String getBuffer() {
        return buffer;
    }

    public void setBuffer(String buffer) {
        this.buffer = buffer;
    }


    public String getUrlPattern() {
        return urlPattern;
    }

    public boolean isELIgnored() {
        // Unset counts as false.
        return isELIgnored != null && isELIgnored;
    }

    public void setELIgnored(Boolean v) {
        isELIgnored = v;
    }

    public Boolean getELIgnored() {
        return isELIgnored;
    }

    /**
     * Declared as Boolean but never returns null, unlike getDeferredSyntaxAllowed.
     */
    public Boolean isDeferredSyntaxAllowed() {
        return deferredSyntaxAllowed != null && deferredSyntaxAllowed;
    }

    public void setDeferredSyntaxAllowed(Boolean isDeferredSyntaxAllowed) {
        this.deferredSyntaxAllowed = isDeferredSyntaxAllowed;
    }

    public Boolean getDeferredSyntaxAllowed() {
        return deferredSyntaxAllowed;
    }

    public boolean isScriptingInvalid() {
        return isScriptingInvalid != null && isScriptingInvalid;
    }

    public Boolean getScriptingInvalid() {
        return isScriptingInvalid;
    }

    public void setScriptingInvalid(Boolean v) {
        isScriptingInvalid = v;
    }

    public boolean isTrimDirectiveWhitespaces() {
        return trimDirectiveWhitespace != null && trimDirectiveWhitespace;
    }

    public Boolean getTrimDirectiveWhitespaces() {
        return trimDirectiveWhitespace;
    }

    public void setTrimDirectiveWhitespaces(Boolean v) {
        trimDirectiveWhitespace = v;
    }

    public String getPageEncoding() {
        return pageEncoding;
    }

    public void setPageEncoding(String v) {
        pageEncoding = v;
    }

    public String getJspSyntax() {
        return jspSyntax;
    }

    public void setJspSyntax(String jspSyntax) {
        this.jspSyntax = jspSyntax;
    }

    public String[] getIncludePreludeList() {
        return includePreludeList;
    }

    public void addIncludePrelude(String value) {
        // The first add creates a one-element array. Later adds go through Utils.addToList in call
        // order, so getIncludePreludeList returns null until then.
        if (includePreludeList == null) {
            includePreludeList = new String[1];
            includePreludeList[0] = value;
        } else {
            includePreludeList = Utils.addToList(includePreludeList,
                                                            value);
        }
    }

    public String[] getIncludeCodaList() {
        return includeCodaList;
    }

    public void addIncludeCoda(String value) {
        // Same growth rule as the prelude list; getIncludeCodaList is null before the first add.
        if (includeCodaList == null) {
            includeCodaList = new String[1];
            includeCodaList[0] = value;
        } else {
            includeCodaList = Utils.addToList(includeCodaList, value);
        }
    }
    
    public boolean isErrorOnUndeclaredNamespace(){
        // An unset value counts as false, while getErrorOnUndeclaredNamespace keeps the null.
        return this.errorOnUndeclaredNamespace != null
            && this.errorOnUndeclaredNamespace;
    }
    
    public Boolean getErrorOnUndeclaredNamespace(){
        return this.errorOnUndeclaredNamespace;
    }
    
    public void setErrorOnUndeclaredNamespace(Boolean bool){
        this.errorOnUndeclaredNamespace = bool;
    }
}
