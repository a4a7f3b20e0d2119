/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub): the handle that the host passes
 * to install. It resolves installer variables from a map and records the install log.
 */
package com.zerog.ia.api.pub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

	private final Map<String, String> variables;
	private final ByteArrayOutputStream logBytes = new ByteArrayOutputStream();
	private final DataOutput logOutput = new DataOutputStream(logBytes);

	public InstallerProxy(Map<String, String> variables) {
		this.variables = variables;
	}

	/**
	 * Replaces every $NAME$ with the variable's value; an unset $prop.X$ reads the system
	 * property X, and any other unknown variable becomes the empty string.
	 */
	public String substitute(String text) {
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = variables.get(name);
			if (value == null && name.startsWith("prop.")) {
				value = System.getProperty(name.substring("prop.".length()));
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public DataOutput getLogOutput() {
		return logOutput;
	}

	/**
	 * The entries written to the install log with writeUTF, in order.
	 */
	public List<String> getLogEntries() {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(logBytes.toByteArray()));
		List<String> entries = new ArrayList<String>();
		try {
			while (in.available() > 0) {
				entries.add(in.readUTF());
			}
		} catch (IOException ioe) {
			throw new IllegalStateException(ioe);
		}
		return entries;
	}
}
