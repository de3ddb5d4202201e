/*
 * Builds the request's parameter map from the client query string and, for POST form-urlencoded
 * requests, the request body, and layers the query strings of nested dispatches on top of it.
 * getParameters parses the original parameters once into requestParams, then derives activeParams,
 * which it returns until preDispatch clears it. preDispatch pushes the current activeParams and
 * dispatchQuery onto a linked State stack, and postDispatch pops them, so the two calls must be
 * paired. The body is read either through AJP13 body chunks or as a plain stream until its end.
 */
package com.fensalor.web.container;

import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpInputStream;
import com.fensalor.web.http.ajp13.AJP13Protocol;
import com.fensalor.web.http.ajp13.AJP13Response;
import com.fensalor.web.http.ajp13.Ajp13InputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 加载Request的parameter
 */
class RequestParameters {
	private Request request;
	private Response response;
	/**
	 * Parsed once from the client query and body; the body stream is read to its end at that
	 * point, so this map is kept and reused for every dispatch.
	 */
	private Map<String, String[]> requestParams;
	/**
	 * Null means getParameters must rebuild it on its next call.
	 */
	private Map<String, String[]> activeParams; // 当前
	/**
	 * Query strings of all active dispatches joined with '&', the newest first.
	 */
	private String dispatchQuery;
	/**
	 * Top of the stack of states saved by preDispatch; each State links to the one below it.
	 */
	private State dispatchStack;
	private static final String FORM_DATA_TYPE = "application/x-www-form-urlencoded";

	/**
	 * 创建一个RequestParam,关联一对{@code Request}和{@code Response}
	 * @param request 请求
	 * @param response 响应
	 */
	RequestParameters(Request request, Response response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * 获取请求参数的map
	 * @return 请求参数
	 */
	Map<String, String[]> getParameters() {
		if (activeParams != null)
			return activeParams;
		try {
			// Parsing happens on the first call only; later dispatches reuse this map.
			if (requestParams == null)
				requestParams = parseRequestParameters();
			// Dispatch values are parsed first and the original values are appended after them, so
			// with request a=1 and dispatch a=2 the result is a = {"2","1"}.
			if (dispatchQuery != null && dispatchQuery.length() != 0) {
				activeParams = Utils.newMap();
				// The dispatch query is decoded with the request character set, not the protocol's
				// query encoding.
				parseParameters(dispatchQuery.getBytes(getCharacterEncoding()), activeParams, getCharacterEncoding());
				mergeParameters(activeParams, requestParams);
			} else
				activeParams = requestParams;
		} catch (IOException e) {
			// The empty map is cached in activeParams, so later calls return it without trying to
			// parse again.
			activeParams = Utils.newMap();
		}
		return activeParams;
	}

	//保存当前所有请求参数，并将新的参数用来设置
	void preDispatch(String dispatchQuery) {
		State s = new State();
		s.params = activeParams;
		s.query = this.dispatchQuery;
		s.next = dispatchStack;
		dispatchStack = s;
		// Example: a current query "x=1" and a new "y=2" give "y=2&x=1", so the inner dispatch's
		// values come first.
		if (this.dispatchQuery != null && this.dispatchQuery.length() > 0) {
			if (dispatchQuery != null && dispatchQuery.length() >= 0)
				this.dispatchQuery = dispatchQuery + "&" + this.dispatchQuery;
		} else
			this.dispatchQuery = dispatchQuery;
		// Clearing this forces getParameters to rebuild the map with the new query.
		activeParams = null;
	}

	//执行后，恢复为原来
	void postDispatch() {
		State state = dispatchStack;
		// Restores exactly what preDispatch saved; if that was null, getParameters rebuilds it
		// lazily.
		activeParams = state.params;
		dispatchQuery = state.query;
		dispatchStack = state.next;
		// Unlinks the popped state from the rest of the stack.
		state.next = null;
	}

	/**
	 * 转发前保存的参数状态
	 */
	private static class State {
		Map<String, String[]> params;
		String query;
		State next;
	}

	/**
	 * 解析请求参数的map
	 * @return 请求参数
	 * @throws IOException
	 */
	private Map<String, String[]> parseRequestParameters() throws IOException {
		// The query is parsed before the body, so a name that appears in both keeps its query
		// values first in its array.
		Map<String, String[]> params = Utils.newMap();
		//Parameters included in the query string
		//解析GET请求参数
		String query = request.getClientQueryString();
		if (query != null && query.length() != 0) {
			// The query is decoded with the protocol's query encoding; the body uses
			// getCharacterEncoding.
			String encoding = request.getHttpProtocol().getQueryEncoding();
			parseParameters(query.getBytes(encoding), params, encoding);
		}
		// Parameters included for POST requests
		// 解析POST请求参数
		if (hasPostParameters()) {
			parseParameters(getPostFormData(), params, getCharacterEncoding());
		}
		return params;
	}

	/**
	 * 解析请求字符集
	 * @return 字符集名称
	 */
	private String getCharacterEncoding() {
		// request
		String encoding = request.getCharacterEncoding();
		// Each fallback applies when the previous name is null or its charset is unsupported:
		// request, then response, then the context init parameter, then ISO-8859-1.
		if (encoding == null || !Charset.isSupported(encoding)) {
			// response
			encoding = response.getCharacterEncoding();
		}
		if (encoding == null || !Charset.isSupported(encoding)) {
			// context init-parameter
			encoding = request.getContext().getInitParameter("request.charsetencoding");
		}
		if (encoding == null || !Charset.isSupported(encoding)) {
			// default
			encoding = "ISO-8859-1";
		}
		return encoding;
	}

	// 检测是否有POST参数
	private boolean hasPostParameters() {
		if ("POST".equals(request.getMethod())) {
			String type = request.getContentType();
			if (type != null) {
				// Example: "application/x-www-form-urlencoded; charset=UTF-8" is cut at ';' and
				// trimmed before the case-sensitive comparison.
				if (type.indexOf(';') != -1)
					type = type.substring(0, type.indexOf(';'));
				return type.trim().equals(FORM_DATA_TYPE);
			}
		}
		return false;
	}

	/**
	 * 解析POST请求参数，从数据流中读取数据
	 * @return 请求体数据
	 * @throws IOException
	 */
	private byte[] getPostFormData() throws IOException {
		InputStream in = request.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = null;
		// The AJP path is chosen by the response type and relies on the input stream wrapping an
		// Ajp13InputStream.
		if (response instanceof AJP13Response) {
			int len = 0, read = 0;
			// The remaining byte count is taken from the declared content length.
			len = request.getContentLength();
			while (len > 0) {
				Ajp13InputStream ain = (Ajp13InputStream) ((HttpInputStream) in).in;
				ain.readInt(); // prefix code
				ain.readInt(); // message length
				// Each chunk begins with three ints; only the third, the payload length, is used.
				read = ain.readInt(); // yielded data length
				if (read <= 0)
					break;
				// A chunk that is longer than the bytes still expected is rejected.
				if (read > len)
					throw new IOException("Invalid AJP body chunk length: " + read);
				buf = new byte[read];
				int off = 0;
				// The loop is needed because read may return fewer bytes than requested.
				while (off < read) {
					int n = ain.read(buf, off, read - off);
					if (n == -1)
						throw new IOException("Unexpected end of AJP body chunk");
					off += n;
				}
				out.write(buf);
				len -= read;
				// The next chunk is requested only while bytes remain, so none is asked for after
				// the last one.
				if (len > 0) {
					((AJP13Protocol) request.getHttpProtocol()).sendGetBodyChunk();
				}
			}
		} else {
			int ch;
			while ((ch = in.read()) != -1) {
				out.write(ch);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 将请求参数放进params
	 * @param form 请求参数流
	 * @param params 请求参数
	 * @param encoding 解码器
	 * @throws IOException
	 */
	private void parseParameters(byte[] form, Map<String, String[]> params, String encoding) throws IOException {
		// Raw bytes are collected in out and turned into a string only at '=', '&' or the end, so
		// percent-encoded multibyte characters decode correctly in the given encoding.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String name = null;
		String value = null;
		// b0 is copied from b at the bottom of the loop, so the loop ends right after the
		// synthetic -1 for end of input has flushed the last pair.
		for (int i = 0, b0 = -2; b0 != -1;) {
			int b = i < form.length ? (form[i++] & 0xff) : -1;
			switch (b) {
			case -1:
			case '&':
				// name
				if (name == null) {
					name = out.toString(encoding);
					if (name.length() == 0)
						name = null;
					value = "";
				} else
					value = out.size() != 0 ? out.toString(encoding) : "";
				if (name != null) {
					String[] ss;
					// Duplicate names are appended in order: "a=1&a=2" gives a = {"1","2"}.
					if (params.containsKey(name)) {
						String[] oss = params.get(name);
						ss = new String[oss.length + 1];
						System.arraycopy(oss, 0, ss, 0, oss.length);
						ss[oss.length] = value;
					} else {
						ss = new String[1];
						ss[0] = value;
					}
					params.put(name, ss);
				}
				name = null;
				value = null; // same as name
				out.reset();
				break;
			case '=':
				// name
				if (name == null) {
					name = out.toString(encoding);
					if (name.length() == 0)
						name = null;
					out.reset();
				} else {
					// further '=' belongs to the value
					out.write('=');
				}
				break;
			case '+':
				out.write(' ');
				break;
			case '%':
				// A trailing "%" or "%X" with too few digits is written literally.
				if (i == form.length) {
					out.write('%');
				} else if (i + 1 == form.length) {
					out.write('%');
					out.write(form[i++]);
				} else {
					int b1 = form[i++] & 0xff;
					int b2 = form[i++] & 0xff;
					b0 = decode(b1, b2);
					// Invalid hex such as "%zz" is kept as the three literal bytes.
					if (b0 == -1) {
						out.write('%');
						out.write(b1);
						out.write(b2);
					} else
						out.write(b0);
				}
				break;
			default:
				out.write(b);
			}
			b0 = b;
		}
	}

	/**
	 * 从URL编码解码
	 * @param b1 编码前的信息
	 * @param b2 编码前的信息
	 * @return 解码后的字节，无效时为-1
	 */
	private static int decode(int b1, int b2) {
		// Example: the digits 'A' and 'f' give (10 << 4) + 15 = 175.
		int i1, i2, i3;
		if (b1 >= '0' && b1 <= '9')
			i1 = b1 - '0';
		else if (b1 >= 'a' && b1 <= 'f')
			i1 = b1 - 'a' + 10;
		else if (b1 >= 'A' && b1 <= 'F')
			i1 = b1 - 'A' + 10;
		else
			return -1;
		if (b2 >= '0' && b2 <= '9')
			i2 = b2 - '0';
		else if (b2 >= 'a' && b2 <= 'f')
			i2 = b2 - 'a' + 10;
		else if (b2 >= 'A' && b2 <= 'F')
			i2 = b2 - 'A' + 10;
		else
			return -1;
		i3 = (i1 << 4) + i2;
		return i3;
	}

	/**
	 * 合并参数
	 * @param params 目标参数
	 * @param src 要合并进来的参数
	 */
	private void mergeParameters(Map<String, String[]> params, Map<String, String[]> src) {
		// Values from src go after any existing values for the same key; keys found only in src
		// reuse src's array.
		for (Map.Entry<String, String[]> me : src.entrySet()) {
			String key = me.getKey();
			String[] vs = me.getValue();

			if (params.containsKey(key)) {
				String[] oss = params.get(key), nss;
				nss = new String[oss.length + vs.length];
				System.arraycopy(oss, 0, nss, 0, oss.length);
				System.arraycopy(vs, 0, nss, oss.length, vs.length);
				params.put(key, nss);
			} else
				params.put(key, vs);
		}
	}

}
