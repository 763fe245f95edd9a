/*
 * Pairs an attribute path, given as name segments, with an optional caption and an optional
 * converter, both null unless passed to the longer constructors.
 */
package org.evdevia.dmutils.api.exp;

import java.util.List;

/**
 * Data structure that represents an attribute path.  
 *
 */
public class ExportPath {
	private List<String> path;
	private String caption;
	private ExportConverter converter;
	
	public ExportPath(List<String> path) {
		this.path = path;
		this.caption = null;
		this.converter = null;
	}
	
	public ExportPath(List<String> path, String caption) {
		this.path = path;
		this.caption = caption;
		this.converter = null;
	}
	
	public ExportPath(List<String> path, String caption, ExportConverter converter) {
		this.path = path;
		this.caption = caption;
		this.converter = converter;
	}
	
	public List<String> getPath() {
		return path;
	}
	
	public String getPathString() {
		String pathString = "";
		for(int n=0;n<path.size();n++) {
			// Joins the segments with dots and no trailing dot: [a, b, c] gives a.b.c.
			pathString+=path.get(n)+(n<path.size()-1?".":"");
		}
		return pathString;
	}
	
	public String getCaption() {
		return caption;
	}
	
	public ExportConverter getConverter() {
		return converter;
	}
}
